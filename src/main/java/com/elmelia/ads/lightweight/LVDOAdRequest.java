package com.elmelia.ads.lightweight;

import android.content.Context;
import android.location.Location;

import java.util.List;

/**
 * One ad request: the app's identity, the user agent, the COPPA setting and an optional partner
 * filter. Unset values are null.
 */
public class LVDOAdRequest {

    /**
     * COPPA setting of the request; DISABLE reads back as "false".
     */
    public enum COPPA {
        ENABLE("true"),
        DISABLE("false");

        private final String value;

        COPPA(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private String userAgent;
    private String coppa;
    private String appBundle;
    private String appName;
    private String requester;
    private String appDomain;
    private String appStoreUrl;
    private String category;
    private String publisherDomain;
    private Location location;
    private String geo;
    private List<LVDOConstants.PARTNER> partnerNames;

    public LVDOAdRequest(Context context) {
        if (context != null) {
            appBundle = context.getPackageName();
            appName = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }
    }

    String getUserAgent() {
        return userAgent;
    }

    void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getCOPPAConfig() {
        return coppa;
    }

    public void setCOPPAConfig(COPPA coppa) {
        this.coppa = coppa.toString();
    }

    String getRequester() {
        return requester;
    }

    String getAppDomain() {
        return appDomain;
    }

    String getAppBundle() {
        return appBundle;
    }

    String getAppName() {
        return appName;
    }

    String getAppStoreUrl() {
        return appStoreUrl;
    }

    String getCategory() {
        return category;
    }

    String getPublisherDomain() {
        return publisherDomain;
    }

    Location getLocation() {
        return location;
    }

    String getGeo() {
        return geo;
    }

    /**
     * Targeting entries, each ending with "|"; the user's location when one is set.
     */
    String getTargetParamsInString() {
        return location == null ? "" : "latlong=" + location.getLatitude() + "/" + location.getLongitude() + "|";
    }

    public List<LVDOConstants.PARTNER> getPartnerNames() {
        return partnerNames;
    }

    /**
     * True when no filter is set, when ALL is in it, or when the named partner is.
     */
    public boolean isPartnerEnabled(String partnerName) {
        if (partnerNames == null || partnerNames.isEmpty() || partnerNames.contains(LVDOConstants.PARTNER.ALL)) {
            return true;
        }
        for (LVDOConstants.PARTNER partner : partnerNames) {
            if (partner.toString().equals(partnerName)) {
                return true;
            }
        }
        return false;
    }
}
