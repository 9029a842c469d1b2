/*
 * Holds one ad partner's configuration: identity, format type, yield, priority and the ids and
 * keys that a network adapter may need. Most setters are package-private while the getters are
 * public, so code outside the package can change only the ad unit id and the efficiency. Yield is
 * kept as text and parsed on each read.
 */
package com.elmelia.ads.lightweight;

public class Partner {
    private String partnerId;
    private String partnerName;
    private String type;
    /**
     * Stays -1.0 until setEfficiency is called.
     */
    private float efficiency = -1.0f;
    /**
     * Default text, so an unset yield reads as 0.0.
     */
    private String yieldValue ="0.0";
    private int priority;
    /**
     * True until setSecure changes it.
     */
    private boolean secure =true;

    private String adUnitId;
    private String accountId;
    private String zoneId;
    private String adUrl;
    private String adSpaceName;
    private String adPlacement;
    private String sdkKey;
    private String apiKey;
    private String appKey;
    private String appId;
    private String sourceTag;

    public String getPartnerId() {
        return partnerId;
    }

    void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAccountId() {
        return accountId;
    }

    void setAccountId(String accountId) {
        this.accountId = accountId;
    }


    public String getPartnerName() {
        return partnerName;
    }

    void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    public String getType() {
        return type;
    }

    void setType(String type) {
        this.type = type;
    }

    /**
     * Parses the stored text on each call. Text that does not parse, or null, is logged and read
     * as 0.0: "abc" gives 0.0 and "2.5" gives 2.5.
     */
    float getYield() {
        try {
            return Float.valueOf(yieldValue);
        }catch (Exception e){
            ElmeliaLogger.e("Partner","Incorrect yield value.");
        }
        return 0.0f;
    }

    void setYield(String yield) {
       this.yieldValue =yield;
    }

    int getPriority() {
        return priority;
    }

    void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isAdURLSecure() {
        return secure;
    }

    void setSecure(boolean secure) {
        this.secure = secure;
    }

    /**
     * Both yield and priority must match, so 1.0/2 matches "1.00"/2 but not 1.0/3. Float.compare
     * treats NaN as equal to NaN and tells 0.0 from -0.0. A null other throws.
     */
    public boolean yieldPriorityEquals(Partner other){
        return Float.compare(other.getYield(),this.getYield()) ==0 && other.getPriority() ==this.getPriority();
    }

    public String getZoneId() {
        return zoneId;
    }

    void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    /**
     * Returns the ad URL stored by setAdUrl; the secure flag itself comes from isAdURLSecure.
     */
    public String getAdURLSecure() {
        return adUrl;
    }

    void setAdUrl(String adurl) {
        this.adUrl = adurl;
    }

    public String getAdSpaceName() {
        return adSpaceName;
    }

    void setAdSpaceName(String adSpaceName) {
        this.adSpaceName = adSpaceName;
    }

    public String getAdPlacement() {
        return adPlacement;
    }

    void setAdPlacement(String adPlacement) {
        this.adPlacement = adPlacement;
    }

    public String getSdkKey() {
        return sdkKey;
    }

    void setSdkKey(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getAppKey() {
        return appKey;
    }

    void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }



    public float getEfficiency() {
        return efficiency;
    }


    public void setEfficiency(float efficiency) {
        this.efficiency = efficiency;
    }

    void setSourceTag(String sourceTag) {
        this.sourceTag = sourceTag;
    }

    String getSourceTag() {
        return sourceTag;
    }

    @Override
    public String toString() {
        return  partnerName+ " " + type + " adUnitId: [" + adUnitId + "] accountId ["+accountId +"] zoneId [" + zoneId +
                "] adSpaceName [" + adSpaceName + "] adPlacement [" + adPlacement + "]  sdkKey ["+ sdkKey + "] apiKey ["+ apiKey + "] appKey ["+ appKey
                + "] appId [" + appId + "]";
    }
}
