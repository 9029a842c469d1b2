package com.elmelia.ads.mediation;

/**
 * Marker interface without members.
 */
interface EmptyMarker {
}
