/*
 * Turns the config server's JSON reply into a Placement and reports the outcome through the
 * WebServiceResult handed in by the NetworkHandler base class. A null body or the word "insecure"
 * in any letter case gives result code 2 with a security error. A JSON failure gives code 2 with
 * an internal error. Success gives code 0 with the Placement as data. Only auction_id and partners
 * are required.
 */
package com.elmelia.ads.lightweight;

import org.json.JSONException;
import org.json.JSONObject;

class ConfigRequest extends NetworkHandler{

    ConfigRequest(AdResponseListener adResponseListener, String urlBase){
        super(adResponseListener, urlBase, 777);
        ElmeliaLogger.d("testlogs","First Request To CHOCOLATE Server(GetConfig)");
    }

    @Override
    void handleResponse (String response, WebServiceResult result) {
    	if (response != null && !response.equalsIgnoreCase("insecure")) {

    		try {
    			ElmeliaLogger.v("medlogs","Start parsing response...");
    			final Placement placement = new Placement();
    			final JSONObject jObjResponse = new JSONObject(response);
    			placement.setId(jObjResponse.getString("auction_id"));
    			if(jObjResponse.has("trk_url"))
    			{
    				String trackUrl = jObjResponse.getString("trk_url");
    				if(trackUrl.startsWith("http://")){
    					trackUrl = trackUrl.replace("http://", "https://");
    				}
    				placement.setTrackUrl(trackUrl);
    			}
    			if(jObjResponse.has("coppa"))
    				placement.setCoppa(jObjResponse.getString("coppa"));
    			if(jObjResponse.has("tracker"))
    			{
    				String trackerUrl = jObjResponse.getString("tracker");
    				if(trackerUrl.startsWith("http://")){
    					trackerUrl = trackerUrl.replace("http://", "https://");
    				}
    				placement.setTracker(trackerUrl); 

    			}
    			if(jObjResponse.has("reward_ad_complete_url"))
    			{
    				String rewardurl = jObjResponse.getString("reward_ad_complete_url");
    				if(rewardurl.startsWith("http://")){
    					rewardurl = rewardurl.replace("http://","https://");
    				}
    				placement.setRewardAdCompleteUrl(rewardurl);
    			}
    			// The flag is true when it starts with t or y in any case, so "True" or "yes"
    			// count and "no" or "1" give false. The upper-case key wins when both keys exist,
    			// and with neither key the setter is never called.
    			if(jObjResponse.has("S2S")){
    				String s2sFlag = jObjResponse.getString("S2S");
    				if(s2sFlag.toLowerCase().startsWith("t") || s2sFlag.toLowerCase().startsWith("y")){
    					placement.setS2SEnabled(true);
    				} else {
    					placement.setS2SEnabled(false);
    				}
    			} else if(jObjResponse.has("S2S".toLowerCase())){
    				String s2sFlag = jObjResponse.getString("S2S".toLowerCase());
    				if(s2sFlag.toLowerCase().startsWith("t") || s2sFlag.toLowerCase().startsWith("y")){
    					placement.setS2SEnabled(true);
    				} else {
    					placement.setS2SEnabled(false);
    				}

    			}

    			// getJSONArray throws JSONException when partners is missing or is not an array,
    			// so the whole placement is dropped and reported as an internal error.
    			placement.setPartners(PartnerParser.parsePartners(jObjResponse.getJSONArray("partners")));

    			ElmeliaLogger.d("testlogs","Time Taken For Parsing...");

    			result.setResultCode(0);
    			result.setData(placement);
    		} catch (JSONException e) {
    			ElmeliaLogger.e("MediationHandler", "Failed to convert json response to object : " + response);
    			result.setResultCode(2);
    			result.setErrorCode(LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
    			result.setError(e);
    		}
    	} else {
    		result.setResultCode(2);
    		result.setErrorCode(LVDOConstants.LVDOErrorCode.SECURITY_ERROR);
    	}
    }
}
