/*
 * Fetches the mediation config for an API key, groups its partner entries by partner name, and
 * hands each group to a mediator built from its first entry. init drives a small state machine
 * (not_initialized, initializing, initialized, failed) on one shared instance, so the callback,
 * application, retry count and partner map carry over between calls. An IOException during the
 * fetch makes init call itself again, and after two failed fetches the next pass reports onError.
 * A successful fetch ends in initMediators, which records a timestamp in default shared
 * preferences when any partner is present and then calls onSuccess.
 */
package com.elmelia.ads.mediation;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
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

/**
 * The constructor is private, so the eagerly created instance is the only one and callers reach it
 * through getInstance.
 */
class InitManager {

    private static final String LOG_TAG = "ChocolateInternalNonActivity";
    private static final String LVDO_INIT_ERROR_MESSAGE = "init failed. please try again.";
    private static final String LVDO_INIT_TIMESTAMP_NON_ACTIVITY = "com.elmelia.ads.lw.INIT_TIMESTAMP_NON_ACTIVITY";

    private static InitManager instance = new InitManager();

    /**
     * Partner entries keyed by Partner.getPartnerName(), each list in config order; cleared and
     * refilled on every fetch that passes the timeout check, and returned as-is by getPartners.
     */
    private Map<String, List<Partner> > partnersByName = new HashMap<>(60);
    /**
     * Set just before each fetch; loadConfig gives up when its response arrives more than 7000 ms
     * after this time.
     */
    private long initStartTime;
    private InitState state = InitState.not_initialized;
    private Application application;
    private Context context;
    /**
     * Counts fetches that ended in IOException within one chain of init calls; init fails once it
     * reaches 2, and both that failure and a fetch that passes the timeout check set it back to 0.
     */
    private int retryCount;
    /**
     * Holds the last non-null callback passed to init, so a later init with a null callback still
     * reports to the earlier one.
     */
    private InitCallback callback;

    private InitManager() {

    }

    static InitManager getInstance() {
        return instance;
    }

    private enum InitState {
        not_initialized,
        initializing,
        initialized,
        failed
    }

    /**
     * Waits for the HTTP response, and only then checks the timeout: a start at 0 answered at 7200
     * ms gives 7200 > 7000, so the state becomes failed, onError fires and the partner map keeps
     * its previous content. IOException and JSON errors propagate to init, which chooses between
     * retry and failure.
     */
    private void loadConfig(final Context context, String apiKey) throws IOException, JSONException, Exception {
        CachedHttpMessage http = new CachedHttpMessage(
                context,
                apiKey,
                LVDOConstants.getConfigUrl(context) + LVDOConstants.GET_INIT_CONFIG_URI + apiKey + '/' + LVDOConstants.SDK_VERSION);
        final String responseJson = http.getString();

        // Check timeout
        long now = System.currentTimeMillis();
        if (now - initStartTime > 7000L) {
            ElmeliaLogger.e(LOG_TAG, "Chocolate.init() timed out: " + (now - initStartTime));
            state = InitState.failed;
            if (callback != null) {
                callback.onError(LVDO_INIT_ERROR_MESSAGE);
            }
            return;
        }
        // Only the objects under keys "0", "1", and so on count as partner entries; see
        // parseJsonArray.
        List<JSONObject> jsonList = parseJsonArray(responseJson);

        // store partners
        partnersByName.clear();
        for (int i = 0; i < jsonList.size(); i++) {

            JSONObject jsonObject = jsonList.get(i);
            String partnerName = jsonObject.getString("partner_name");
            // The skip tests the raw partner_name field, so entries for the CHOCOLATE partner
            // never reach the map and get no mediator.
            if (partnerName.equals(LVDOConstants.PARTNER.CHOCOLATE.toString())) {
                continue;
            }

            // Parse the JSON and add it to our Map of arrays grouped by partner name
            Partner partner = PartnerParser.parse(jsonObject);
            String adFormat = jsonObject.getString("ad_format");
            // The part of ad_format before the first '|' becomes the partner type, e.g.
            // "banner|320x50" gives "banner".
            String type = extractFormatPrefix(adFormat);
            partner.setType(type);

            // Grouping uses the name the parsed Partner reports, not the raw partner_name field
            // read above.
            if (partnersByName.containsKey(partner.getPartnerName())) {
                partnersByName.get(partner.getPartnerName()).add(partner);
            } else {
                List<Partner> partners = new ArrayList<>(3);
                partners.add(partner);
                partnersByName.put(partner.getPartnerName(), partners);
            }
        }

        // A successful fetch resets the retry budget for later init calls.
        retryCount = 0;
        initMediators(context);
    }

    /**
     * Reads a JSON object whose members are named by consecutive indices from "0" and returns them
     * in index order, stopping at the first missing index: {"0":a,"1":b,"3":c} yields [a, b]. A
     * member that is not an object, or text that is not a JSON object, throws JSONException.
     */
    @VisibleForTesting
    static List<JSONObject> parseJsonArray(String jsonArrayString) throws Exception {
        JSONObject jsonObject = new JSONObject(jsonArrayString);
        List<JSONObject> results = new ArrayList<>(60);

        for (int i = 0; jsonObject.has(i + ""); i++) {
            results.add(jsonObject.getJSONObject(i + ""));
        }

        return results;
    }

    /**
     * With no '|' in the format, indexOf returns -1 and substring throws, which init's general
     * catch turns into the failed state.
     */
    private String extractFormatPrefix(String adFormat) {
        int pipe = adFormat.indexOf('|');
        return adFormat.substring(0, pipe);
    }

    /**
     * An empty map marks the state initialized and calls onSuccess without saving a timestamp.
     */
    private void initMediators(Context context) {
        if (partnersByName.size() == 0) {
            ElmeliaLogger.w(LOG_TAG, "No partners to initialize, but that's ok.");
            state = InitState.initialized;
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }

        // Each partner name gets one mediator, built by MediatorFactory from the first entry of
        // its group and given the whole group; a null mediator leaves that group without one.
        for (String partnerName : partnersByName.keySet()) {
            List<Partner> partners = partnersByName.get(partnerName);
            Partner partner = partners.get(0);
            Mediator mediator = MediatorFactory.createMediator(partner, context);
            if (mediator != null) {
                // A Throwable from one mediator is logged and the loop moves on, so one partner
                // that throws does not stop the others or the success callback.
                try {
                    mediator.application = this.application;
                    mediator.init(context, partners);
                } catch (Throwable e) {
                    ElmeliaLogger.e(LOG_TAG, "mediator.init failed: " + MediatorUtils.getPartnerName(mediator), e);
                }
            }
        }

        markInitTimestamp(context);

        // The state becomes initialized and onSuccess runs even when some mediators threw or were
        // null.
        state = InitState.initialized;

        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * Stores the time of the last successful init.
     */
    private void markInitTimestamp(Context context) {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            long now = System.currentTimeMillis();
            // apply() writes to disk in the background, so a failed write is not seen by the catch
            // below.
            editor.putLong(LVDO_INIT_TIMESTAMP_NON_ACTIVITY, now).apply();
        } catch (Exception e) {
            // Just catch in order not to crash
            ElmeliaLogger.e(LOG_TAG, "markSuccessTimestamp() failed", e);
        }
    }

    /**
     * Runs the fetch on the calling thread, since loadConfig is called directly. A call made while
     * another is initializing still updates the stored callback, context and application before it
     * returns. Failures other than IOException set the state to failed and post onError to the UI
     * thread, but only to the callback passed to this call.
     */
    void init(final Application application, Context context, final String apiKey, final InitCallback initCallback) {
        if (!TextUtils.isEmpty(apiKey)) {
            LVDOAdUtil.saveLastApiKey(context, apiKey);
        }

        ElmeliaLogger.d(LOG_TAG, "init()");

        if (initCallback != null) {
            this.callback = initCallback;
        }

        this.context = context;

        if (application != null) {
            this.application = application;
        }

        // Reached on the third pass of a chain that hit IOException twice: the first fetch fails
        // (count 1), the second fails (count 2), and the recursive call lands here, reporting
        // onError on the calling thread and clearing the count so a fresh init starts over.
        if (retryCount >= 2) {
            retryCount = 0;
            state = InitState.failed;
            if (callback != null) {
                callback.onError(LVDO_INIT_ERROR_MESSAGE);
            }
        } else {
            if (state == InitState.initializing) {
                ElmeliaLogger.w(LOG_TAG, "init alreadying initializing: " + apiKey);
                return;
            }

            initStartTime = System.currentTimeMillis();
            state = InitState.initializing;
            try {
                ElmeliaLogger.d(LOG_TAG, "getInitConfig() retryCount: " + retryCount);
                loadConfig(this.context, apiKey);
            } catch (IOException e) {
                retryCount++;
                // The state must leave initializing before recursing, or the recursive init would
                // take the busy branch and return without retrying.
                state = InitState.not_initialized;
                init(this.application, this.context, apiKey, callback);
            } catch (Exception e) {
                ElmeliaLogger.e(LOG_TAG, "Chocolate.init() failed", e);
                state = InitState.failed;
                LVDOAdUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (initCallback != null) {
                            initCallback.onError(LVDO_INIT_ERROR_MESSAGE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns the live map, which the next fetch that passes the timeout check clears and refills.
     */
    Map<String, List<Partner>> getPartners() {
        return partnersByName;
    }

    boolean isInitialized() {
        return state == InitState.initialized;
    }

    boolean isInitializing() {
        return state == InitState.initializing;
    }

}
