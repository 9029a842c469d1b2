/*
 * Drives SDK setup from one shared instance. init records the key, request and callback, then
 * starts an InitThread, which calls loadInitConfig to download the config, group partner entries
 * by name and hand each group to a mediator in initPartners. initPartners then reports success,
 * registers a screen-on receiver once per process and starts a prefetch. The state, retryCount and
 * callback fields are written by both init and InitThread, which calls init again after an
 * IOException. The static helpers keep custom segment properties, A/B test objects, session counts
 * and per-key cap and pacing data in the default SharedPreferences.
 */
package com.elmelia.ads.mediation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ChocolateInitializer {
  /**
   * Single shared instance, so every caller of getInstance works on the same state, callback and
   * partner map.
   */
  private static ChocolateInitializer INSTANCE = new ChocolateInitializer();
  /**
   * Process-wide flag set before the first registration attempt, so the screen-on receiver is
   * registered at most once even if that attempt throws.
   */
  private static boolean screenReceiverRegistered;
  private static long HOUR_IN_MILLIS = 60 * 60 * 1000L;
  private static long DAY_IN_MILLIS = HOUR_IN_MILLIS * 24L;
  private LVDOAdRequest adRequest;
  Activity activity;
  InitCallback callback;
  private long initStartTime;

  static boolean testAdsEnabled;

  InitState state = InitState.not_initialized;
  int retryCount;
  /**
   * Partner entries keyed by partner name, each list holding one entry per ad format; cleared and
   * refilled on every config load that parses.
   */
  private Map<String, List<Partner>> partnersByName = new HashMap<String, List<Partner>>(60);

  enum InitState {
    not_initialized, initializing, initialized, failed,
  }

  private ChocolateInitializer() {
  }

  static ChocolateInitializer getInstance() {
    return INSTANCE;
  }

  /**
   * A null callback or request keeps the values from an earlier call, but the InitThread receives
   * the arguments exactly as passed. A call while already initialized is not blocked and loads the
   * config again.
   */
  void init(final Activity activity, final String adKey, final LVDOAdRequest request,
      final InitCallback callback) {

    if (!TextUtils.isEmpty(adKey)) {
      LVDOAdUtil.saveLastApiKey(activity, adKey);
    }
    
    Chocolate.captureContext(activity);
    
    ElmeliaLogger.d("ChocolateInternal", "init()");

    if (null != callback) {
      this.callback = callback;
    }

    this.adRequest = request != null ? request : this.adRequest;
    this.activity = activity;

    // Checked before the initializing guard, so InitThread, after resetting the state, reaches
    // this branch once retryCount is 2, and onError then runs on that background thread.
    if (retryCount >= 2) {
      retryCount = 0;
      this.state = InitState.failed;
      if (null != this.callback) {
        this.callback.onError("init failed. please try again.");
      }
      return;
    }

    if (this.state == InitState.initializing) {
      ElmeliaLogger.w("ChocolateInternal", "init alreadying initializing: " + adKey);
      return;
    }

    // Start time for the 7-second limit checked in loadInitConfig; each retry through init resets
    // it.
    this.initStartTime = System.currentTimeMillis();

    this.state = InitState.initializing;

    // Low-priority background thread, so the network fetch does not run on the caller's thread.
    Thread initThread = new InitThread(this, adKey, request, callback);
    initThread.setPriority(Thread.MIN_PRIORITY);
    initThread.start();
  }

  /**
   * Runs on the InitThread. The timeout is checked only after the download returns, so a slow
   * response is fetched in full before being reported as failed, and that branch leaves retryCount
   * unchanged.
   */
  void loadInitConfig(final Activity activity, final String adKey) throws IOException,
      JSONException, Exception {
    List<JSONObject> partnerList;

    String url =
        LVDOConstants.getConfigUrl(activity) + LVDOConstants.GET_INIT_CONFIG_URI + adKey + "/" + LVDOConstants.SDK_VERSION;

    CachedHttpMessage message = new CachedHttpMessage(activity, adKey, url);
    String configJSON = message.getString();

    if ((System.currentTimeMillis() - this.initStartTime) > 7000L) // 7 seconds
    {
      ElmeliaLogger.e("ChocolateInternal",
          "Chocolate.init() timed out: " + (System.currentTimeMillis() - this.initStartTime));
      this.state = InitState.failed;

      if (null != this.callback) {
        callback.onError("init failed. please try again.");
      }

      return;
    }

    // A JSON error here or in the loop is not an IOException, so InitThread marks the init failed
    // instead of retrying.
    partnerList = parseConfigList(configJSON);

    partnersByName.clear();
    for (int i = 0; i < partnerList.size(); i++) {
      JSONObject jsonObject = partnerList.get(i);

      // Entries carrying this SDK's own partner name are skipped, so no mediator is created for
      // them.
      if (jsonObject.getString("partner_name").equals(LVDOConstants.PARTNER.CHOCOLATE.toString())) {
        continue;
      }

      Partner partner = PartnerParser.parse(jsonObject);
      String type = parseAdFormat(jsonObject.getString("ad_format"));
      partner.setType(type);

      // A partner may appear once per ad format; group its entries by partner name.
      if (partnersByName.containsKey(partner.getPartnerName())) {
        partnersByName.get(partner.getPartnerName()).add(partner);
      } else {
        List<Partner> partnersForName = new ArrayList<Partner>(3);
        partnersForName.add(partner);
        partnersByName.put(partner.getPartnerName(), partnersForName);
      }
    }

    // Reset only after the config parsed, so a later IOException starts a fresh count of two
    // attempts.
    this.retryCount = 0;
    initPartners(activity);
  }
  
  
  @VisibleForTesting
  static List<JSONObject> parseConfigList(String json) throws Exception {
    JSONObject jsonObject = new JSONObject(json);
    List<JSONObject> partnerList = new ArrayList<JSONObject>(60);
    for (int i = 0; jsonObject.has((i + "")); i++) {
      partnerList.add(jsonObject.getJSONObject(i + ""));
    }
    return partnerList;
  }

  private String parseAdFormat(String adFormatString) {
    // Keeps the text before the first '|', e.g. "interstitial|x" gives "interstitial"; with no
    // '|', indexOf returns -1 and substring throws.
    int idx = adFormatString.indexOf('|');
    adFormatString = adFormatString.substring(0, idx);
    return adFormatString;
  }

  private void initPartners(final Activity activity) {
    // With no partners the state becomes initialized and the callback hears of it, but the
    // timestamp, screen receiver and prefetch are all skipped.
    if (partnersByName.size() == 0) {
      ElmeliaLogger.w("ChocolateInternal", "No partners to initialize, but that's ok.");
      state = InitState.initialized;
      if (null != callback) {
        callback.onSuccess();
      }
      return;
    }

    // One mediator per partner name, built from the first entry but initialized with every
    // format's entry; a null mediator is skipped and one that throws is logged without stopping
    // the rest.
    for (String partnerName : partnersByName.keySet()) {
      List<Partner> partnersForName = partnersByName.get(partnerName);
      Mediator mediator = MediatorFactory.createMediator(partnersForName.get(0), activity);
      if (null != mediator) {
        try {
          mediator.init(activity, partnersForName);
        } catch (Throwable t) {
          ElmeliaLogger.e("ChocolateInternal",
              "mediator.init failed: " + MediatorUtils.getPartnerName(mediator), t);
        }
      }
    }

    // Timestamp and state are set before onSuccess, so the callback already sees isInitialized()
    // return true.
    markInitTimestamp(activity);
    this.state = InitState.initialized;
    if (null != callback) {
      callback.onSuccess();
    }

    if (!screenReceiverRegistered) {
      screenReceiverRegistered = true;
      try {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        ScreenStateReceiver receiver = new ScreenStateReceiver();
        // Registered on the application context, so the receiver is not tied to this activity's
        // lifetime.
        activity.getApplicationContext().registerReceiver(receiver, intentFilter);
      } catch (Throwable t) {
        ElmeliaLogger.e("ChocolateInternal", "failed to register receiver: ", t);
      }
    }
    
    if (hasPartnerOfType(partnersByName, "rewardvideo") && hasPartnerOfType(partnersByName, "interstitial")) {
      // When both formats are configured, the interstitial prefetch is issued from the rewarded
      // listener's onPrefetchDone() rather than alongside the rewarded one.
      LVDORewardedAd.internalPrefetch(activity, LVDOAdUtil.getLastApiKey(activity), getOrCreateAdRequest(activity), new DummyRewardedAdListener() {
        @Override
        void onPrefetchDone() {
          LVDOInterstitialAd.internalPrefetch(activity, LVDOAdUtil.getLastApiKey(activity), getOrCreateAdRequest(activity));
        }
      });
    }
    else if (hasPartnerOfType(partnersByName, "rewardvideo")) { 
      LVDORewardedAd.internalPrefetch(activity, LVDOAdUtil.getLastApiKey(activity), getOrCreateAdRequest(activity), new DummyRewardedAdListener());
    }
    else if (hasPartnerOfType(partnersByName, "interstitial")) { 
      LVDOInterstitialAd.internalPrefetch(activity, LVDOAdUtil.getLastApiKey(activity), getOrCreateAdRequest(activity));
    }
    
  }

  private LVDOAdRequest getOrCreateAdRequest(Activity activity) {
    // Builds a fresh request on each call when none was given; the new one is not stored.
    return this.adRequest != null ? this.adRequest : new LVDOAdRequest(activity);
  }

  private void markInitTimestamp(Activity activity) {
    try {
      // apply() writes asynchronously, so the catch covers only errors raised while building the
      // edit.
      PreferenceManager.getDefaultSharedPreferences(activity).edit()
              .putLong("com.elmelia.ads.lw.INIT_TIMESTAMP", System.currentTimeMillis()).apply();
    } catch (Exception e) {
      ElmeliaLogger.e("ChocolateInternal", "markSuccessTimestamp() failed", e);
    }
  }

  /**
   * All properties live as one JSON object string under a single preference key, read, changed and
   * written back whole. A null value drops the key either way, since Android's JSONObject.put with
   * null removes the mapping. Stored text that fails to parse is logged and left unchanged.
   */
  static void setCustomSegmentProperty(Context context, String key, String value) {
    if (key == null || key.isEmpty()) {
      return;
    }

    try {
      JSONObject customProps = null;
      String props =
              PreferenceManager.getDefaultSharedPreferences(context).getString(
                      "com.elmelia.ads.lw.CUSTOM_SEGMENT_PROPS", null);
      if (props != null) {
        customProps = new JSONObject(props);
      } else {
        customProps = new JSONObject();
      }

      if (customProps.has(key) && value == null) {
        customProps.remove(key);
      } else {
        customProps.put(key, value);
      }

      PreferenceManager.getDefaultSharedPreferences(context).edit()
              .putString("com.elmelia.ads.lw.CUSTOM_SEGMENT_PROPS", customProps.toString()).apply();
    } catch (Exception e) {
      ElmeliaLogger.e("ChocolateInternal", "setCustomSegmentProperty() failed", e);
    }
  }

  static void deleteCustomSegmentProperty(Context context, String key) {
    if (key == null || key.isEmpty()) {
      return;
    }

    try {
      JSONObject customProps = null;
      String props =
              PreferenceManager.getDefaultSharedPreferences(context).getString(
                      "com.elmelia.ads.lw.CUSTOM_SEGMENT_PROPS", null);
      if (props != null) {
        customProps = new JSONObject(props);
      } else {
        customProps = new JSONObject();
      }

      if (customProps.has(key)) {
        customProps.remove(key);
      }

      // Written back even when the key was absent, so a delete with nothing stored leaves an empty
      // object "{}".
      PreferenceManager.getDefaultSharedPreferences(context).edit()
              .putString("com.elmelia.ads.lw.CUSTOM_SEGMENT_PROPS", customProps.toString()).apply();
    } catch (Exception e) {
      ElmeliaLogger.e("ChocolateInternal", "deleteCustomSegmentProperty() failed", e);
    }
  }

  static void deleteAllCustomSegmentProperties(Context context) {
    try {
      // Removes the whole property string; later reads return null until a property is set again.
      PreferenceManager.getDefaultSharedPreferences(context).edit()
              .remove("com.elmelia.ads.lw.CUSTOM_SEGMENT_PROPS").apply();
    } catch (Exception e) {
      ElmeliaLogger.e("ChocolateInternal", "deleteAllCustomSegmentProperties() failed", e);
    }
  }

  static String getCustomSegmentProperty(Context context, String key) {
    try {
      JSONObject customProps = null;
      String props =
              PreferenceManager.getDefaultSharedPreferences(context).getString(
                      "com.elmelia.ads.lw.CUSTOM_SEGMENT_PROPS", null);
      if (props != null) {
        customProps = new JSONObject(props);
      } else {
        return null;
      }

      // The null fallback gives null for a missing key; a non-string value comes back as its
      // string form.
      String value = customProps.optString(key, null);
      return value;
    } catch (Exception e) {
      ElmeliaLogger.e("ChocolateInternal", "getCustomSegmentProperty() failed", e);
    }

    return null;
  }

  static JSONObject getAllCustomSegmentProperties(Context context) {
    try {
      JSONObject customProps = null;
      String props =
              PreferenceManager.getDefaultSharedPreferences(context).getString(
                      "com.elmelia.ads.lw.CUSTOM_SEGMENT_PROPS", null);
      if (props != null) {
        customProps = new JSONObject(props);
      } else {
        return null;
      }

      // A newly parsed object, so changes to it are not saved unless passed back through the
      // setters.
      return customProps;
    } catch (Exception e) {
      ElmeliaLogger.e("ChocolateInternal", "getAllCustomSegmentProperties() failed", e);
    }

    return null;
  }

  /**
   * Each test is a separate preference keyed by its name; null when none is stored or the stored
   * text does not parse.
   */
  static JSONObject getABTest(Context context, String testName) {
    try {
      String testString =
              PreferenceManager.getDefaultSharedPreferences(context).getString(
                      "com.elmelia.ads.lw.AB_TEST_" + testName, null);
      if (testString != null) {
        return new JSONObject(testString);
      }
    } catch (Exception e) {
      ElmeliaLogger.e("ChocolateInternal", "getABTest() failed", e);
    }

    return null;
  }

  static void setABTest(Context context, String testName, JSONObject testObject) {
    if (testObject == null) {
      return;
    }

    try {
      String action = testObject.optString("action", "");
      // An object whose "action" is "clear" deletes the stored test; any other object is stored
      // whole, its action field included.
      if (action.equals("clear")) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("com.elmelia.ads.lw.AB_TEST_" + testName).apply();
      } else {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("com.elmelia.ads.lw.AB_TEST_" + testName, testObject.toString()).apply();
      }
    } catch (Exception e) {
      ElmeliaLogger.e("ChocolateInternal", "setABTest() failed", e);
    }
  }

  static void incrementSession(Context context) {
    try {
      long lastSession =
              PreferenceManager.getDefaultSharedPreferences(context).getLong(
                      "com.elmelia.ads.lw.LAST_SESSION", 0);
      // A new session counts only when more than 30 minutes (1800000 ms) have passed since the
      // last counted one, and the timestamp is not refreshed in between, so calls at 0, 20 and 35
      // minutes count two sessions. With nothing stored, lastSession is 0 and the first call
      // counts session 1.
      if (System.currentTimeMillis() - lastSession > 1800000L) {
        // new session

        int sessionCount =
                PreferenceManager.getDefaultSharedPreferences(context).getInt(
                        "com.elmelia.ads.lw.SESSION_COUNT", 0);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("com.elmelia.ads.lw.SESSION_COUNT", ++sessionCount)
                .putLong("com.elmelia.ads.lw.LAST_SESSION", System.currentTimeMillis()).apply();
      }
    } catch (Exception e) {
      ElmeliaLogger.e("ChocolateInternal", "incrementSession() failed", e);
    }
  }

  static int getSessionCount(Context context) {
    try {
      int sessionCount =
              PreferenceManager.getDefaultSharedPreferences(context).getInt(
                      "com.elmelia.ads.lw.SESSION_COUNT", 1);
      return sessionCount;
    } catch (Exception e) {
      ElmeliaLogger.e("ChocolateInternal", "incrementSession() failed", e);
    }

    return 1;
  }

  /**
   * Returns the reason to block the ad, or null to show it. Checks run in order: ad control off,
   * then frequency cap, then pacing; an exception in the cap check returns null without checking
   * pacing.
   */
  static LVDOConstants.TrackingEvent shouldSkipAd(Context context, String adKey,
                                     AdConfig.CapInterval interval, int capLimit,
                                     int pacingLimitMinutes, boolean adControlEnabled) {
    if (!adControlEnabled) {
      return LVDOConstants.TrackingEvent.BLKED_AD_CONTROL;
    }

    try {
      // Frequency cap: block once the impression count within the current interval reaches the limit.
      if (null != interval && capLimit > 0) {
        long intervalInMillis =
                interval == AdConfig.CapInterval.hour ? HOUR_IN_MILLIS : DAY_IN_MILLIS;

        long startTs =
                PreferenceManager.getDefaultSharedPreferences(context).getLong(
                        adKey + "_chocolate_start_ts", 0);
        // The count applies only inside the window recordImpression opened; once it expires the
        // cap stops blocking. E.g. a limit of 3 per hour blocks the fourth ad until an hour after
        // the first.
        if (startTs > 0 && (System.currentTimeMillis() - startTs) < intervalInMillis) {
          int count =
                  PreferenceManager.getDefaultSharedPreferences(context).getInt(
                          adKey + "_chocolate_impr_count", 0);
          if (count >= capLimit) {
            return LVDOConstants.TrackingEvent.BLKED_CAP;
          }
        }
      }
    } catch (Throwable t) {
      ElmeliaLogger.e("ChocolateInternal", "shouldSkipAd() failed", t);
      return null;
    }

    try {
      if (pacingLimitMinutes <= 0) {
        return null;
      }

      // E.g. 5 minutes gives 300000 ms, so a last impression 2 minutes ago blocks; with no
      // impression recorded lastTs is 0 and the gap always passes.
      long pacingLimitMillis = pacingLimitMinutes * 1000 * 60L;

      // Pacing: block while the last impression is more recent than the pacing interval.
      long lastTs =
              PreferenceManager.getDefaultSharedPreferences(context).getLong(
                      adKey + "_last_chocolate_ts", 0);
      getImpressionCount(context, adKey);

      if (System.currentTimeMillis() - lastTs >= pacingLimitMillis) {
        return null;
      }

      return LVDOConstants.TrackingEvent.BLKED_PACING;

    } catch (Throwable t) {
      ElmeliaLogger.e("ChocolateInternal", "shouldSkipAd() failed", t);
    }

    return null;
  }

  static int getImpressionCount(Context context, String adKey) {
    return PreferenceManager.getDefaultSharedPreferences(context).getInt(
            adKey + "_chocolate_impr_count", 0);
  }

  /**
   * Keeps the counters shouldSkipAd reads. With a cap set it opens a window at count 1 when none
   * exists or the old one expired, else adds one; for an hourly cap, impressions at 0, 10 and 70
   * minutes leave counts 1, 2, then 1 with the window restarted at 70. The pacing timestamp is
   * written every time, cap or not.
   */
  static void recordImpression(Context context, String adKey,
                               AdConfig.CapInterval interval, int capLimit) {
    try {
      long now = System.currentTimeMillis();

      if (null != interval && capLimit > 0) {
        long intervalInMillis =
                interval == AdConfig.CapInterval.hour ? HOUR_IN_MILLIS : DAY_IN_MILLIS;

        long startTs =
                PreferenceManager.getDefaultSharedPreferences(context).getLong(
                        adKey + "_chocolate_start_ts", 0);
        if (startTs > 0) {
          if (now - startTs < intervalInMillis) {
            int count =
                    PreferenceManager.getDefaultSharedPreferences(context).getInt(
                            adKey + "_chocolate_impr_count", 0);
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putInt(adKey + "_chocolate_impr_count", ++count)
                    .apply();
          } else {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putLong(adKey + "_chocolate_start_ts", now)
                    .putInt(adKey + "_chocolate_impr_count", 1)
                    .apply();
          }
        } else {
          PreferenceManager.getDefaultSharedPreferences(context).edit()
                  .putLong(adKey + "_chocolate_start_ts", now)
                  .putInt(adKey + "_chocolate_impr_count", 1)
                  .apply();
        }
      }

      PreferenceManager.getDefaultSharedPreferences(context).edit()
              .putLong(adKey + "_last_chocolate_ts", now).apply();
    } catch (Throwable e) {
      ElmeliaLogger.e("ChocolateInternal", "recordImpression() failed", e);
    }
  }


  /**
   * Any exception while scanning, such as a partner whose type is null, counts as not found.
   */
  private static boolean hasPartnerOfType(Map<String, List<Partner>> partnersByName, String type) {
    try {
      for (String partnerName : partnersByName.keySet()) {
        List<Partner> partners =  partnersByName.get(partnerName);
        for (Partner partner : partners) {
          if (partner.getType().equals(type)) {
            return true;
          }
        }
      }
      return false;
    }
    catch (Throwable t) {
      return false;
    }
  }
  
  boolean isInitialized() {
    // True only after initPartners finishes; a failed or timed-out load leaves the state failed
    // and this false.
    return this.state == InitState.initialized;
  }

  boolean isInitializing() {
    return this.state == InitState.initializing;
  }
}
