/*
 * Fetches the mediation config by posting the request builder's JSON to the given URL, then parses
 * the reply into an AdConfig stored in the AdResult. The base NetworkJob calls downloadConfig for
 * the body and passes it to onResponse, which hands it to parseConfig. Result code 0 means success
 * with the config set. Code 2 means failure with SECURITY_ERROR or INTERNAL_ERROR. The request
 * builder is shared by both steps: it supplies the request body, and its ad unit keys any AB test
 * data saved while parsing.
 */
package com.elmelia.ads.mediation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GetConfigJob extends NetworkJob {
	private AdRequestBuilder requestBuilder;

	GetConfigJob(ResponseListener listener, String url, AdRequestBuilder requestBuilder) {
		super(listener, url, LVDOConstants.MEDIATION_OP_CODE);
		ElmeliaLogger.d("testlogs", "First Request To CHOCOLATE Server(GetConfig)");
		this.requestBuilder = requestBuilder;
	}

	/**
	 * A null body or the literal "insecure" (any case) is reported as a security error before any
	 * JSON parsing is tried.
	 */
	private void parseConfig(String rawResponse, AdResult result) {
		if (rawResponse == null || rawResponse.equalsIgnoreCase("insecure")) {
			result.setResultCode(2);
			result.setErrorCode(LVDOConstants.LVDOErrorCode.SECURITY_ERROR);
			return;
		}
		try {
			ElmeliaLogger.v("medlogs", "Start parsing segments and AB response...");
			final AdConfig config = new AdConfig();
			JSONObject jRootObj = new JSONObject(rawResponse);
			// auction_id, secret, tracker_endpoint and partners are read with get calls, so a
			// missing one throws JSONException and the whole result becomes INTERNAL_ERROR. The
			// other keys are optional.
			config.setAuctionId(jRootObj.getString("auction_id"));
			config.setSecret(jRootObj.getString("secret"));
			if (jRootObj.has("coppa"))
				config.setCoppa(jRootObj.getString("coppa"));
			config.setTrackerEndPoint(jRootObj.getString("tracker_endpoint"));
			// The auction and event tracker templates, always sent over https.
			if (jRootObj.has("trk_url"))
				config.setTrackUrl(LVDOAdUtil.httpsUrl(jRootObj.getString("trk_url")));
			if (jRootObj.has("tracker"))
				config.setTracker(LVDOAdUtil.httpsUrl(jRootObj.getString("tracker")));
			if (jRootObj.has("cap")) {
                JSONObject jCap = jRootObj.getJSONObject("cap");
				ElmeliaLogger.d("GetConfigNetworkJobThread", "cap: " + jCap);
				if (jCap.has("limit"))
					config.setCapLimit(getIntOrDefault("limit", jCap));
				// Any interval other than "hour" or "day" leaves the config's cap interval as it
				// was.
				if (jCap.has("interval")) {
					String interval = jCap.getString("interval");
					if (interval.equals("hour")) {
						config.setCapInterval(AdConfig.CapInterval.hour);
					} else if (interval.equals("day")) {
						config.setCapInterval(AdConfig.CapInterval.day);
					}
				}
			}
			if (jRootObj.has("pace"))
				config.setPace(getIntOrDefault("pace", jRootObj));
			if (jRootObj.has("ad_enabled"))
				config.setAdEnabled(getBooleanOrDefault("ad_enabled", jRootObj, true));
			// The AB test is saved before partners are read, so it stays saved even if a later
			// required key makes parsing fail.
			JSONObject abTestJson = jRootObj.optJSONObject("ab_test");
			if (abTestJson != null) {
				if (requestBuilder != null && requestBuilder.getAdUnit() != null) {
					ChocolateInitializer.setABTest(Chocolate.getApplicationContext(), requestBuilder.getAdUnit(), abTestJson);
				}
			}
			if (jRootObj.has("reward_ad_complete_url")) {
				String rewardAdCompleteUrl = jRootObj.getString("reward_ad_complete_url");
				if (rewardAdCompleteUrl.startsWith("http://")) {
					rewardAdCompleteUrl = rewardAdCompleteUrl.replace("http://", "https://");
				}
				config.setRewardAdCompleteUrl(rewardAdCompleteUrl);
			}

			// the key may be "S2S" or "s2s"; values starting with "t" or "y" enable it
			boolean isS2SEnabled = jRootObj.has("S2S");
			// Only the first letter is checked, so "true", "Yes" and "y" all enable S2S and
			// "false" or "no" disable it. If neither key is present, the flag is never set and the
			// config keeps its default.
			if (isS2SEnabled) {
				String enableS2S = jRootObj.getString("S2S");
				if ((enableS2S.toLowerCase()).startsWith("t") || (enableS2S.toLowerCase()).startsWith("y")) {
					config.setS2SEnabled(true);
				} else
					config.setS2SEnabled(false);
			} else {
				isS2SEnabled = jRootObj.has("S2S".toLowerCase());
				if (isS2SEnabled) {
					String enableS2S = jRootObj.getString("S2S".toLowerCase());
					if ((enableS2S.toLowerCase()).startsWith("t") || (enableS2S.toLowerCase()).startsWith("y")) {
						config.setS2SEnabled(true);
					} else
						config.setS2SEnabled(false);
				}
			}

			JSONArray jPartnerArray = jRootObj.getJSONArray("partners");
			config.setPartners(PartnerParser.parsePartners(jPartnerArray));
			ElmeliaLogger.d("testlogs", "Time Taken For Parsing...");
			result.setResultCode(0);
			result.setResult(config);
		} catch (JSONException je) {
			ElmeliaLogger.e("GetConfigNetworkJobThread", "Failed to convert json response to object", je);
			result.setResultCode(2);
			result.setErrorCode(LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
			result.setException(je);
		}
	}

	private boolean getBooleanOrDefault(String key, JSONObject jRootObj, boolean def) {
		try {
			if (!jRootObj.has(key)) {
				return def;
			}
			return jRootObj.getBoolean(key);
		} catch (JSONException je) {
			return def;
		}
	}

	/**
	 * Returns 0 when the key is absent, and also when both the int read and the string parse fail.
	 * For example, "limit": "abc" gives 0.
	 */
	private int getIntOrDefault(String key, JSONObject jObj) {
		try {
			if (!jObj.has(key)) {
				return 0;
			}
			return jObj.getInt(key);
		} catch (JSONException ex) {
			// Try Value Parsing as an alternative
			try {
				return Integer.parseInt(jObj.getString(key));
			} catch (Exception ignore) {
			}
		}
		return 0;
	}

	@Override
	String downloadConfig(String url) throws Exception {
		ElmeliaLogger.d("GetConfigNetworkJobThread", "Get Config URL: " + url);
		HttpClient http = new HttpClient(url);
		// The request body is the builder's JSON, so requestBuilder must be non-null here. parseConfig,
		// by contrast, checks it.
		String jsonString = requestBuilder.toJson();
		HttpClient.HttpResponse response = http.post(jsonString);
		return response.body;
	}

	@Override
	void onResponse(String resString, AdResult result) {
		parseConfig(resString, result);
	}

}
