/*
 * Process-wide singleton that initializes mediation for an API key. init starts a low-priority
 * thread that fetches the init config through CachedHttpMessage, cached in a file named after the
 * key. The thread groups the parsed partners by name, and initMediators creates one mediator per
 * name and then reports to the InitCallback. Status, partners and retry count are shared between
 * callers and that thread and are guarded by the instance monitor, which both init and the
 * worker's result handling hold. An IOException re-enters init, which gives three fetch attempts
 * before failure is reported.
 */
package com.elmelia.ads.lightweight;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.elmelia.ads.mediation.InitCallback;

class InitManager {

	enum InitStatus {
		not_initialized,
		initializing,
		initialized,
		failed
	}

	/**
	 * Set before the screen-on receiver is tried, so registration is attempted at most once per
	 * process.
	 */
	private static boolean receiverRegistered;


	// singleton
	private static InitManager instance = new InitManager();

	private Context context;
	private InitCallback initCallback;

	private long initStartTime;
	private InitStatus initStatus = InitStatus.not_initialized;
	/**
	 * Maps a partner name to every Partner parsed under that name, one per config row. It is
	 * cleared and rebuilt on each fetch that passes the time check.
	 */
	private Map<String, List<Partner>> partnersByName = new HashMap<String, List<Partner>>(60);
	/**
	 * Counts fetch failures since the last success or give-up. When it reaches 2, the next init
	 * call reports failure and resets it.
	 */
	private int retryCount;

	private InitManager() {  }

	static InitManager getInstance() {
		return instance;
	}


	synchronized void init(final Context ctx, final String apiKey, final InitCallback callback) {
		if (!TextUtils.isEmpty(apiKey)) {
			LVDOAdUtil.saveLastApiKey(ctx, apiKey);
		}
		Chocolate.setAppContext(ctx);

		ElmeliaLogger.d("ChocolateInternal", "init()");

		// A null callback keeps the previous one, so retries and later callers without a callback
		// still report to it.
		if (callback != null) {
			initCallback = callback;
		}
		// Example: the first fetch throws IOException (count 1) and the retry throws too (count
		// 2). The re-entry then lands here, sets failed and resets the count to 0.
		if (retryCount >= 2) {
			retryCount = 0;
			initStatus = InitStatus.failed;
			if (initCallback != null) {
				initCallback.onError("init failed. please try again.");
			}
			return;
		}
		// A call while a fetch is running is ignored. The retry path sets not_initialized first so
		// that its own re-entry passes this check.
		if (initStatus == InitStatus.initializing) {
			ElmeliaLogger.w("ChocolateInternal", "init alreadying initializing: " + apiKey);
			return;
		}

		try {
			context = ctx.getApplicationContext();
		} catch (Exception e) {
			ElmeliaLogger.e("ChocolateInternal", "init() context failed: " + e);
		}

		// The start time is reset on each attempt, so the 7000 ms limit applies per fetch, not to
		// all retries together.
		initStartTime = System.currentTimeMillis();
		initStatus = InitStatus.initializing;

		Thread thread = new Thread() {
			public void run() {
				try {

					ElmeliaLogger.d("ChocolateInternal", "getInitConfig() retryCount: " + retryCount);

					String initConfigUrl = LVDOConstants.getConfigUrl(context) + "/adserver/ssp/getinitconfig/" + apiKey + "/";
					String initJson = new CachedHttpMessage(context, apiKey, initConfigUrl).getString();
					// The limit is checked only after the fetch returns, so a slow fetch runs to
					// completion before it is reported as a timeout failure.
					synchronized (InitManager.this) {
						if ((System.currentTimeMillis() - initStartTime) > 7000) {
							ElmeliaLogger.e("ChocolateInternal", "Chocolate.init() timed out: " + (System.currentTimeMillis() - initStartTime));
							initStatus = InitStatus.failed;
							if (initCallback != null) {
								initCallback.onError("init failed. please try again.");
							}
							return;
						}

						List<JSONObject> initConfigs = parseJsonList(initJson);

						partnersByName.clear();

						for (int i = 0; i < initConfigs.size(); i++) {
							JSONObject config = initConfigs.get(i);
							// Rows for the CHOCOLATE partner are skipped and get no mediator.
							if (config.getString("partner_name").equals(LVDOConstants.PARTNER.CHOCOLATE.toString())) {
								continue;
							}
							Partner partner = PartnerParser.parsePartner(config);
							partner.setType(parseAdFormat(config.getString("ad_format")));

							if (partnersByName.containsKey(partner.getPartnerName())) {
								partnersByName.get(partner.getPartnerName()).add(partner);
							} else {
								List<Partner> partners = new ArrayList<Partner>(3);
								partners.add(partner);
								partnersByName.put(partner.getPartnerName(), partners);
							}
						}

						retryCount = 0;
						ElmeliaLogger.d("ChocolateInternal", "init() successful");
						initMediators(context);
					}
				} catch (IOException e) {
					synchronized (InitManager.this) {
						retryCount++;
						initStatus = InitStatus.not_initialized;
						// Re-entering init while holding the monitor works because Java monitors
						// are reentrant; the new call starts a fresh worker thread.
						init(context, apiKey, initCallback);
					}
				} catch (Exception e) {
					// Any other error, such as malformed JSON or an ad_format without '|', marks
					// init failed without retrying.
					ElmeliaLogger.e("ChocolateInternal", "Chocolate.init() failed", e);
					synchronized (InitManager.this) {
						initStatus = InitStatus.failed;
						if (callback != null) {
							callback.onError("init failed. please try again.");
						}
					}
				}
			}
		};
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();

	}

	/**
	 * Reads entries under the keys "0", "1", "2" and so on, stopping at the first missing key, so
	 * {"0":a,"2":c} yields only a.
	 */
	private List<JSONObject> parseJsonList(String initJson) throws Exception {
		JSONObject object = new JSONObject(initJson);
		List<JSONObject> list = new ArrayList<JSONObject>(60);
		int i = 0;
		while (object.has(i + "")) {
			list.add(object.getJSONObject(i + ""));
			i++;
		}
		return list;
	}

	/**
	 * Keeps the text before the first '|', e.g. "banner|300x250" gives "banner". Text without '|'
	 * makes substring throw, which init handles as a failure.
	 */
	private String parseAdFormat(String adFormatJson) {
		return adFormatJson.substring(0, adFormatJson.indexOf('|'));
	}

	private void initMediators(Context context) {
		// An empty partner map counts as failure even when the fetch itself succeeded.
		if (partnersByName.size() == 0) {
			initStatus = InitStatus.failed;
			if (initCallback != null) {
				initCallback.onError("init failed. please try again.");
			}
			return;
		}

		for (String key : partnersByName.keySet()) {
			List<Partner> partners = partnersByName.get(key);
			// The first partner of each group selects the mediator type, and the whole group is
			// passed to it. A failing init or prefetch is logged, and the remaining mediators
			// still start.
			Mediator mediator = MediatorFactory.createMediator(partners.get(0), context);
			if (mediator != null) {
				try {
					mediator.init(context, partners);
				} catch (Exception e) {
					ElmeliaLogger.e("ChocolateInternal", "mediator.init failed: " + MediatorUtils.partnerNameOf(mediator), e);
				}
				
				try {
					mediator.nativePrefetch(context, partners);
				} catch (Exception e) {
					ElmeliaLogger.e("ChocolateInternal", "mediator.nativePrefetch failed: " + MediatorUtils.partnerNameOf(mediator), e);
				}
			}
		}
	 	
		// The timestamp is stored, the status becomes initialized and the callback fires even if
		// some mediators failed to initialize.
		markInitTimestamp(context);
		initStatus = InitStatus.initialized;
		if (initCallback != null) {
			initCallback.onSuccess();
		}

		if (!receiverRegistered) {
			receiverRegistered = true;
			try {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(Intent.ACTION_SCREEN_ON);
				context.getApplicationContext().registerReceiver(new ScreenOnReceiver(), intentFilter);
			} catch (Throwable t) {
				ElmeliaLogger.e("ChocolateInternal", "failed to register receiver: ", t);
			}
		}
	}
	private void markInitTimestamp(Context context) {
		try {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("com.elmelia.ads.lw.INIT_TIMESTAMP", System.currentTimeMillis()).apply();
		} catch (Exception e) {
			ElmeliaLogger.e("ChocolateInternal", "markSuccessTimestamp() failed", e);
		}
	}

	Map<String, List<Partner>> getPartners() {
		return partnersByName ;
	}


	/**
	 * Only a status of initialized counts; failed, initializing and not_initialized all return
	 * false.
	 */
	synchronized boolean isInitialized(Context context) {
		try {
			return initStatus == InitStatus.initialized;
		} catch (Exception e) {
			ElmeliaLogger.e("ChocolateInternal", "getInitTime() failed", e);
		}
		return false;
	}

}
