/*
 * Receives a bid's CPM and priority; ElmeliaMediator implements it to update its Partner.
 */
package com.elmelia.ads.lightweight;

interface BidderListener {

	void onCpmReceived(float cpm);
	void onPriorityReceived(int priority);
}
