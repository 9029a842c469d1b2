package com.elmelia.ads.lightweight;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder for one placement and its partners. partners starts empty, so getPartners is non-null
 * until setPartners(null). The getter returns the live list, so caller edits change this
 * placement. s2sEnabled defaults to false.
 */
class Placement {
	private String id;
	private List<Partner> partners = new ArrayList<Partner>();
	private String trackUrl;
	private String tracker;
	private String rewardAdCompleteUrl;

	private String coppa;
	private boolean s2sEnabled;



	String getId() {
		return id;
	}

	void setId(String id) {
		this.id = id;
	}

	List<Partner> getPartners() {
		return partners;
	}

	void setPartners(List<Partner> partners) {
		this.partners = partners;
	}

	String getTrackUrl() {
		return trackUrl;
	}

	void setTrackUrl(String trackUrl) {
		this.trackUrl = trackUrl;
	}

	String getTracker() {
		return tracker;
	}

	void setTracker(String tracker) {
		this.tracker = tracker;
	}

	String getRewardAdCompleteUrl() {
		return rewardAdCompleteUrl;
	}
	void setRewardAdCompleteUrl(String rewardAdCompleteUrl) {
		this.rewardAdCompleteUrl = rewardAdCompleteUrl;
	}

	String getCoppa() {
		return coppa;
	}

	void setCoppa(String coppa) {
		this.coppa = coppa;
	}

	boolean isS2SEnabled() {
		return s2sEnabled;
	}

	void setS2SEnabled(boolean s2sEnabled) {
		this.s2sEnabled = s2sEnabled;
	}
}
