/*
 * Mutable holder for one mediation configuration: auction id, partner list, tracking URLs,
 * server-to-server and privacy settings, and the frequency cap and pacing values. Setters store
 * what they are given, except setCapLimit, which applies an upper bound.
 */
package com.elmelia.ads.mediation;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one parsed getconfig response. Fields the response omits keep their defaults: adEnabled
 * true, capLimit and pace 0, capInterval null, partners an empty list.
 */
class AdConfig {

	/**
	 * Constant names are lowercase, so Enum.valueOf matches only the exact text hour or day.
	 */
	enum CapInterval {
		hour, day
	}

	private String auctionId;
	private List<Partner> partners = new ArrayList<>();
	private String trackUrl;
	private String tracker;
	private String trackerEndPoint;
	private boolean s2sEnabled;
	private String rewardAdCompleteUrl;
	private String coppa;
	private String secret;
	private int capLimit;
	private AdConfig.CapInterval capInterval;
	private int pace;
	private boolean adEnabled = true;

	@Override
    public String toString() {
        // Every field except partners is printed, and a null field prints as null.
        return "auctionId: " + auctionId + " trkUrl: " + trackUrl + " tracker: " + tracker + " trackerEndPoint: " + trackerEndPoint + " isS2SEnabled: " + s2sEnabled + " rewardAdCompleteUrl: " + rewardAdCompleteUrl + " mCoppa: " + coppa + " secret: " + secret
                + " capLimit: " + capLimit + " capInterval: " + capInterval + " pace: " + pace + " ad_enabled: " + adEnabled;
    }

	String getAuctionId() {
		return auctionId;
	}

	void setAuctionId(String auctionId) {
		this.auctionId = auctionId;
	}

	/**
	 * Returns the stored list itself, so a caller that adds or removes partners changes this
	 * config.
	 */
	List<Partner> getPartners() {
		return partners;
	}

	void setPartners(List<Partner> partners) {
		// The given list reference is stored as is, with no copy made.
		this.partners = partners;
	}

	String getTrackUrl() {
		return trackUrl;
	}

	String getTracker() {
		return tracker;
	}

	void setTrackUrl(String trackUrl) {
		this.trackUrl = trackUrl;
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

	/**
	 * False unless set, the default for a boolean field.
	 */
	boolean isS2SEnabled() {
		return s2sEnabled;
	}

	void setS2SEnabled(boolean s2sEnabled) {
		this.s2sEnabled = s2sEnabled;
	}

	void setCoppa(String coppa) {
		this.coppa = coppa;
	}

	String getCoppa() {
		return coppa;
	}

	public String getTrackerEndPoint() {
		return trackerEndPoint;
	}

	public void setTrackerEndPoint(String trackerEndPoint) {
		this.trackerEndPoint = trackerEndPoint;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public int getCapLimit() {
		return capLimit;
	}

	public void setCapLimit(int capLimit) {
		// Upper bound only. For example, 50000 is stored as 43000, while negative values are kept.
		if (capLimit > 43000) capLimit = 43000;
		this.capLimit = capLimit;
	}

	public CapInterval getCapInterval() {
		return capInterval;
	}

	public void setCapInterval(CapInterval capInterval) {
		this.capInterval = capInterval;
	}

	public int getPace() {
		return pace;
	}

	public void setPace(int pace) {
		this.pace = pace;
	}

	public boolean isAdEnabled() {
		return adEnabled;
	}

	public void setAdEnabled(boolean adEnabled) {
		this.adEnabled = adEnabled;
	}

}
