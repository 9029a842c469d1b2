/*
 * Holds the settings for one ad network partner in mediation: its identifiers, keys, ad URLs and
 * the values used to rank it. Most setters are package-private, so only code in this package fills
 * it, while most getters are public. Yield and floor are kept as text and parsed to float on every
 * read, falling back to 0 when parsing fails. yieldPriorityEquals compares two partners by parsed
 * yield and by priority.
 */
package com.elmelia.ads.mediation;

public class Partner {

    private static final String TAG = "Partner";

    //key/value pairs for the partner:
    private String partnerId;
    private String partnerName;
    private String url;
    private String type;
    private String adUnitId;
    private String accountId;
    private String zoneId;
    private String adSpaceName;
    private String adPlacement;
    private String sdkKey;
    private String apiKey;
    private String appKey;
    private String appId;
    private String adURL;
    private String adURLSecure;
    private String partnerMediatorClassName;

    /**
     * Both default to "0.0" and stay strings until read, so a malformed value given to a setter
     * only shows up later as a logged error and a 0.
     */
    private String yield = "0.0";
    private String floor = "0.0";
    /**
     * Starts at -1 until setEfficiency is called; nothing in this class reads it except
     * getEfficiency.
     */
    private float efficiency=-1f;
    private int priority;
    /**
     * Exposed through getOrder and setOrder rather than under its own name.
     */
    private int multipleInstanceOrder;
    /**
     * This flag defaults to true and is separate from the adURLSecure string field, which holds a
     * URL.
     */
    private boolean isAdURLSecure=true;
    private int adNetworkId;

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

    String getUrl() {
        return url;
    }

    void setUrl(String url) {
        this.url = url;
    }

    
    public String getType() {
		return type;
	}

	void setType(String type) {
		this.type = type;
	}

	void setFloor(String floor) {
        this.floor = floor;
    }

    public float getFloor() {
        // Float.valueOf throws on null as well as on non-numeric text, and both are caught; for
        // example, "1.5" gives 1.5f, while "abc" is logged and gives 0.
        try {
        	return Float.valueOf(floor);
        }catch (Exception e){
            ElmeliaLogger.e(TAG, "Incorrect floor value.");
            return 0;
        }
    }

    void setYield(String yield) {
        this.yield = yield;
    }

    float getYield() {
        // Parsed the same way as the floor: for example, "2" gives 2.0f, while null or unparsable
        // text is logged and gives 0.
        try {
        	return Float.valueOf(yield);
        }
        catch (Exception e){
            ElmeliaLogger.e(TAG, "Incorrect yield value.");
            return 0;
        }
    }
    
    int getPriority() {
        return priority;
    }

    void setPriority(int priority) {
        this.priority = priority;
    }
    
    String getAdURL() {
		return adURL;
	}

	void setAdURL(String url) {
		this.adURL = url;
	}
	
	public boolean isAdURLSecure() {
		return isAdURLSecure;
	}

	void setIsAdURLSecure(boolean isAdURLSecure) {
		this.isAdURLSecure = isAdURLSecure;
	}
	
	//returns true if yield and priority are equal
	public boolean yieldPriorityEquals(Partner that){
        // The parsed floats are compared rather than the strings, so yields "2.5" and "2.50" count
        // as equal when the priorities match. Float.compare also treats NaN as equal to NaN and
        // 0.0 as different from -0.0.
        return Float.compare(that.getYield(), this.getYield()) == 0 && that.getPriority() == this.getPriority();
	}

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getAdURLSecure() {
		return adURLSecure;
	}

	void setAdURLSecure(String URLSecure) {
		this.adURLSecure = URLSecure;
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

    public String getApiKey(){ return apiKey; }

    public String getAppKey(){ return appKey; }

    void setAppKey(String appKey){ this.appKey = appKey; }

    void setAppId(String appId){ this.appId = appId; }

    public String getAppId(){ return appId; }

    void setApiKey(String apiKey){ this.apiKey = apiKey; }

    public float getEfficiency(){ return efficiency; }

    public void setEfficiency(float e){ efficiency = e; }

    void setPartnerMediatorClassName(String className) { partnerMediatorClassName = className;}

    String getPartnerMediatorClassName(){return partnerMediatorClassName;}

    void setAdNetworkId(int id){ adNetworkId = id; }

    public int getAdNetworkId(){return adNetworkId;}

    @Override
    public String toString() {
        // Includes the name, the ids and the keys, but not the URLs, yield, floor, priority or
        // order.
        return partnerName +
                " id: " + partnerId +
                "type: " + type +
                " adUnitId: [" + adUnitId +
                "] accountId ["+accountId +
                "] zoneId [" + zoneId +
                "] adSpaceName [" + adSpaceName +
                "] adPlacement [" + adPlacement +
                "]  sdkKey [" + sdkKey +
                "] apiKey [" + apiKey +
                "] appKey [" + appKey +
                "] appId [" + appId +
                "]";
    }

    public int getOrder() {
        return multipleInstanceOrder;
    }

    void setOrder(int order) {
        this.multipleInstanceOrder = order;
    }

}
