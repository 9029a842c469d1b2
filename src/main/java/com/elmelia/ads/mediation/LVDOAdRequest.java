package com.elmelia.ads.mediation;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the optional targeting values, the partner list and the COPPA setting for one ad
 * request. The app's name and bundle are read from the Context; every other field starts null.
 */
public class LVDOAdRequest {

    /**
     * Declare the gender of the target audience for this ad.
     */
    public enum LVDOGender {
        MALE, FEMALE, UNKNOWN
    }

    /**
     * toString gives the text sent to partners: "True" for ENABLE and "false" for DISABLE.
     */
    public enum COPPA {
        ENABLE("True"), DISABLE("false");

        private final String value;
        COPPA(String value) {this.value = value;}
        @Override
        public String toString() {return value;}
    }

    private String age;
    private LVDOGender gender;
    private Location location;
    private String geo;
    private Set<String> testDevices;
    private COPPA coppa;
    private List<LVDOConstants.PARTNER> partnerNames = new ArrayList<LVDOConstants.PARTNER>();
    private String userAgent;
    private String requester;
    private String appDomain;
    private String appBundle;
    private String appName;
    private String appStoreUrl;
    private String category;
    private String publisherDomain;

    public LVDOAdRequest(Context context) {
        appBundle = LVDOAdUtil.getBundleName(context);
        try {
            appName = LVDOAdUtil.getAppName(context);
        } catch (Exception e) {
            // The app has no label.
            ElmeliaLogger.info("LVDOAdRequest", e);
        }
    }

    public String getAge() { return age; }
    public LVDOAdRequest setAge(String age) { this.age = age; return this; }
    public LVDOGender getGender() { return gender; }
    public LVDOAdRequest setGender(LVDOGender gender) { this.gender = gender; return this; }
    public Location getLocation() { return location; }
    public LVDOAdRequest setLocation(Location location) { this.location = location; return this; }
    public String getGeo() { return geo; }
    public LVDOAdRequest setGeo(String geo) { this.geo = geo; return this; }

    public Set<String> getTestDevices() { return testDevices; }
    public LVDOAdRequest setTestDevices(Set<String> testDevices) { this.testDevices = testDevices; return this; }
    public LVDOAdRequest addTestDevice(String testDevice) {
        if (testDevices == null) testDevices = new HashSet<String>();
        testDevices.add(testDevice);
        return this;
    }

    /**
     * Test ads are switched on for the whole SDK by Chocolate.enableChocolateTestAds.
     */
    public boolean isTestModeEnabled() { return Chocolate.isTestModeEnabled(); }

    /**
     * Null until set by the app, or by the auction from the server's "coppa" value.
     */
    public String getCOPPAConfig() { return coppa == null ? null : coppa.toString(); }
    public LVDOAdRequest setCOPPAConfig(COPPA coppa) { this.coppa = coppa; return this; }

    /**
     * An empty list, or one holding ALL, lets every partner take part in the auction.
     */
    public List<LVDOConstants.PARTNER> getPartnerNames() { return partnerNames; }
    public LVDOAdRequest setPartnerNames(List<LVDOConstants.PARTNER> partnerNames) { this.partnerNames = partnerNames; return this; }

    boolean isPartnerNameQualified(String partnerName) {
        if (partnerNames == null || partnerNames.isEmpty() || partnerNames.contains(LVDOConstants.PARTNER.ALL))
            return true;
        for (LVDOConstants.PARTNER partner : partnerNames) {
            if (partner.toString().equalsIgnoreCase(partnerName))
                return true;
        }
        return false;
    }

    String getUserAgent() { return userAgent; }
    void setUserAgent(String userAgent) { this.userAgent = userAgent; }

    public String getRequester() { return requester; }
    public LVDOAdRequest setRequester(String requester) { this.requester = requester; return this; }
    public String getAppDomain() { return appDomain; }
    public LVDOAdRequest setAppDomain(String appDomain) { this.appDomain = appDomain; return this; }
    public String getAppBundle() { return appBundle; }
    public String getAppName() { return appName; }
    public String getAppStoreUrl() { return appStoreUrl; }
    public LVDOAdRequest setAppStoreUrl(String appStoreUrl) { this.appStoreUrl = appStoreUrl; return this; }
    public String getCategory() { return category; }
    public LVDOAdRequest setCategory(String category) { this.category = category; return this; }
    public String getPublisherDomain() { return publisherDomain; }
    public LVDOAdRequest setPublisherDomain(String publisherDomain) { this.publisherDomain = publisherDomain; return this; }

    /**
     * The targeting values as "key=value|" entries, e.g. "sex=MALE|age=30|".
     */
    String getTargetParamsInString() {
        StringBuilder params = new StringBuilder();
        if (gender != null)
            params.append("sex=").append(gender).append('|');
        if (age != null)
            params.append("age=").append(age).append('|');
        if (location != null)
            params.append("latlong=").append(location.getLatitude()).append('/').append(location.getLongitude()).append('|');
        return params.toString();
    }
}
