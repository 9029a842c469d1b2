package com.elmelia.ads.lightweight;

/**
 * Marker interface with no methods.
 */
interface MediatorMarker {
	// marker interface
}
