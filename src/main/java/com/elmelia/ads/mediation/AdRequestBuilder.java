/*
 * Collects ad-request parameters and turns them into a JSON string in toJson. The four constructor
 * values are always written. Each optional field is written only when it is set, meaning non-null
 * for strings and objects and greater than zero for numbers. Six setters return the builder for
 * chaining, while setActiveSessions, setDeviceType and setInAppPurchaseAmount return nothing and
 * must be called as separate statements.
 */
package com.elmelia.ads.mediation;

import org.json.JSONObject;

class AdRequestBuilder {
    private String apiKey;
    private String sdkVersion;
    private String adUnit;
    private String size;

    /**
     * Optional fields start as null or zero, which toJson treats as unset and leaves out of the
     * output.
     */
    private String connectionType = null;
    private String ifa = null;
    private int age = 0;
    private String gender = null;
    private JSONObject customParams = null;
    private JSONObject abTest = null;

    private int activeSessions = 0;
    private float inAppPurchaseAmount = 0;
    private String deviceType = null;

    AdRequestBuilder(String apiKey, String adUnit, String size, String sdkVersion) {
        this.apiKey = apiKey;
        this.sdkVersion = sdkVersion;
        this.adUnit = adUnit;
        this.size = size;
    }

    public AdRequestBuilder setConnectionType(String connectionType) {
        this.connectionType = connectionType;
        return this;
    }

    public AdRequestBuilder setIfa(String IFA) {
        this.ifa = IFA;
        return this;
    }

    public AdRequestBuilder setAge(int age) {
        this.age = age;
        return this;
    }

    public AdRequestBuilder setGender(String gender) {
        this.gender = gender;
        return this;
    }

    public AdRequestBuilder setCustomParams(JSONObject customParams) {
        this.customParams = customParams;
        return this;
    }

    public AdRequestBuilder setAbTest(JSONObject abTest) {
        this.abTest = abTest;
        return this;
    }

    public int getActiveSessions() {
        return activeSessions;
    }

    public void setActiveSessions(int activeSessions) {
        this.activeSessions = activeSessions;
    }

    String getAdUnit() {
        return adUnit;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setInAppPurchaseAmount(float inAppPurchaseAmount) {
        this.inAppPurchaseAmount = inAppPurchaseAmount;
    }

    /**
     * JSONObject.put declares the checked JSONException, which is why this method throws
     * Exception.
     */
    public String toJson() throws Exception {
        JSONObject json = new JSONObject();

        // The three required keys are put without checks; with org.json a null value removes the
        // key instead of storing it, so a null constructor argument drops that key from the
        // output.
        json.put("apikey", apiKey);
        json.put("ad_unit", adUnit);
        json.put("size", size);

        if (this.connectionType != null) {
            json.put("connection_type", connectionType);
        }
        if (this.ifa != null) {
            json.put("ifa", ifa);
        }
        // A zero or negative age is omitted, so setAge(0) has the same effect as never calling
        // setAge.
        if (this.age > 0) {
            json.put("age", age);
        }
        if (this.gender != null) {
            json.put("gender", gender);
        }

        json.put("sdk_version", sdkVersion);

        if (this.customParams != null) {
            json.put("custom", customParams);
        }
        if (this.abTest != null) {
            json.put("ab_test", abTest);
        }

        if (getActiveSessions() > 0) {
            json.put("active_sessions", getActiveSessions());
        }
        // The amount is sent as a string, not a number, so 2.5f becomes "2.5". A zero or negative
        // amount is omitted.
        if (inAppPurchaseAmount > 0) {
            json.put("in_app_purchase_amount", inAppPurchaseAmount + "");
        }

        if (deviceType != null) {
            json.put("devicetype", deviceType);
        }

        return json.toString();
    }
}
