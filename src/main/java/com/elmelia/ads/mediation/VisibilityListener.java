package com.elmelia.ads.mediation;

/**
 * Receives visibility both as a fraction and as a whole percentage.
 */
interface VisibilityListener {

	public void onVisibleFraction(float fractionVisible);
	
	public void onPercentVisible(int percentVisible);

}
