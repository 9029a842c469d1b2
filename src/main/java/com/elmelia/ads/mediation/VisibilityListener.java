package com.elmelia.ads.mediation;

/**
 * Receives the price and the priority level parsed from a VAST response.
 */
interface VisibilityListener {

	public void onPrice(float price);
	
	public void onPriorityLevel(int priorityLevel);

}
