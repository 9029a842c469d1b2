/*
 * Fetches an ad response over HTTP on a background thread, wraps it in an LVDOAdConfig, validates
 * it and reports the result to an AdLoadListener on the UI thread. fetchAsync runs
 * fetchAdConfigSync off the UI thread. That method checks connectivity and calls fetchAdHtml, and
 * its result is then posted to onAdConfigReceived. validateAdHtml classifies the response and also
 * records priorityLevel and price, which onAdConfigReceived then forwards to the BidderListener.
 * validateAdHtml sends its own failure callbacks, so its callers only log. The networkAvailable
 * flag written by fetchAdConfigSync is read by onAdConfigReceived, so the background step must
 * finish before the UI step.
 */
package com.elmelia.ads.lightweight;

import android.app.Activity;
import android.support.annotation.VisibleForTesting;

import com.elmelia.ads.lightweight.LVDOConstants.LVDOErrorCode;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Locale;

/**
 * For fetching the ad using a separate thread.
 */
class AdFetcherTask {
    private Activity activity;
    private MediatorMarker adView;
    private AdLoadListener listener;
    private BidderListener priorityCallback;
    /**
     * Starts true and is only cleared by fetchAdConfigSync when no connection is detected;
     * onAdConfigReceived checks it before looking at the config.
     */
    private boolean networkAvailable = true;
    /**
     * Thread returned by runInBackground in fetchAsync; it stays null until fetchAsync has been
     * called, which cancelFetch checks for.
     */
    private Thread fetchThread;
    /**
     * priorityLevel and price are written by validateAdHtml as a side effect, -1 when absent or
     * unparseable, and read afterwards by onAdConfigReceived.
     */
    private int priorityLevel;
    private float price;

    /**
     * Parametrized constructor
     *
     * @param adView   The {Interstitial} maybe ElmeliaBanner
     */
    AdFetcherTask(final Activity activity, MediatorMarker adView, AdLoadListener listener, BidderListener priorityCallback) {
        this.activity = activity;
        this.adView = adView;
        this.listener = listener;
        this.priorityCallback = priorityCallback;
    }

    /**
     * from inputsteam converted to string for return
     *  @param url the ad url
     * @return The response body
     */
    private LVDOAdConfig fetchAdHtml(String url) {
        ElmeliaLogger.d("LVDOAdFetcherTask", "LVDOAdFetcherTask.fetchAdHtml() " + url);
        String response;
        try {
            // Opens a GET connection with NetworkManager's connect and read timeouts; a read that
            // runs past its timeout surfaces as the SocketTimeoutException caught below.
            InputStream inputStream = NetworkManager.openUrlStream(url);
            response = LVDOAdUtil.readStreamToString(inputStream);

            LVDOAdConfig lvdoAdConfig = new LVDOAdConfig();

            lvdoAdConfig.setAdContent(response);

            // Reward support follows MRAID detection: an MRAID response enables reward and any
            // other response disables it.
            if (!LVDOAdUtil.isMraidAd(response)) {
                LVDOAdUtil.log("LVDOAdFetcherTask", "MRAID unsupported Ad.");
                lvdoAdConfig.setRewardEnabled(false);
            } else {
                LVDOAdUtil.log("LVDOAdFetcherTask", "MRAID supported Ad.");
                lvdoAdConfig.setRewardEnabled(true);
            }

            ElmeliaLogger.i("LVDOAdFetcherTask", "Ad Fetch Request Successful.");

            return lvdoAdConfig;

        } catch (SocketTimeoutException e) {
            ElmeliaLogger.info("LVDOAdFetcherTask", e);
            ElmeliaLogger.e("LVDOAdFetcherTask", "Response timed out, during fetching ad.");
            LVDOAdUtil.log("LVDOAdFetcherTask", "SocketTimeoutException in AdFetcherTask");
        } catch (Exception e) {
            ElmeliaLogger.info("LVDOAdFetcherTask", e);
            ElmeliaLogger.e("LVDOAdFetcherTask", "Error during fetching ad.");
            LVDOAdUtil.log("LVDOAdFetcherTask", "Error in AdFetcherTask: " + e.getMessage());
        }
        // Every caught exception ends here as null, which onAdConfigReceived reports as
        // INTERNAL_ERROR when the network was available.
        return null;
    }

    /** Helper method to fetch add config synchronously */
    @VisibleForTesting
    LVDOAdConfig fetchAdConfigSync(String... params) {
        // Only the first argument is read, so callers must pass at least one URL.
        if (NetworkManager.isInternetAvailable(activity)) {
            return fetchAdHtml(params[0]);
        } else {
            // Recording the missing network in a field, rather than only returning null, lets
            // onAdConfigReceived report NETWORK_ERROR instead of the INTERNAL_ERROR used for a
            // failed fetch that also returns null.
            networkAvailable = false;
            return null;
        }
    }

    private void onAdConfigReceived(final LVDOAdConfig config) {

        // Checked first because a null config can mean either no network or a failed fetch, and
        // only this flag tells them apart.
        if (!networkAvailable) {
            LVDOAdUtil.log("LVDOAdFetcherTask", "network not available");
            notifyLoadFailed(LVDOConstants.LVDOErrorCode.NETWORK_ERROR);
            return;
        }

        // The null check short-circuits, so validateAdHtml never sees a null config. When
        // validateAdHtml returns false it has already sent its own failure code.
        if (config == null) {
            LVDOAdUtil.log("LVDOAdFetcherTask", "AdConfig retrieved null value");
            notifyLoadFailed(LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
        } else if (!validateAdHtml(config.getAdContent())) {
            LVDOAdUtil.log("LVDOAdFetcherTask", "Ad html is not right");
        } else {
            //is chocolate ad call priority call back
            if (priorityCallback != null) {
                // priorityLevel and price were just set by validateAdHtml on this same response,
                // so they describe this ad; -1 means none was found.
                LVDOAdUtil.log("LVDOAdFetcherTask", "Chocolate Ad Priority and price CPM : " + priorityLevel + "..." + price);
                priorityCallback.onPriorityReceived(priorityLevel);
                priorityCallback.onCpmReceived(price);
            }

            // Banner listeners hear of success before rendering, which is posted to the UI thread
            // through doAfterFetchAd. Interstitials only get the config stored on the ad and a
            // success callback, with no rendering here.
            if (adView instanceof ElmeliaBanner) {
                if (listener != null) {
                    listener.onBannerLoadAdSuccess((ElmeliaBanner)adView);
                }
                LVDOAdUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ElmeliaBanner)adView).doAfterFetchAd(config);
                    }
                });

            } else if (adView instanceof InterstitialAd) {

                ((InterstitialAd)adView).setAdConfig(config);
                if (listener != null) {
                    listener.onInterstitialLoadAdSuccess((InterstitialAd)adView);
                }
            }
        }
    }

    /**
     * Chooses the banner or interstitial callback by the runtime type of adView; with a null
     * listener, or an adView of neither type, no failure is reported.
     */
    private void notifyLoadFailed(LVDOErrorCode errCode) {
        if (listener != null) {
            if (adView instanceof ElmeliaBanner) {
                listener.onBannerLoadAdFailed((ElmeliaBanner)adView, errCode);
            } else if (adView instanceof InterstitialAd) {
                listener.onInterstitialLoadAdFailed((InterstitialAd)adView, errCode);
            }
        }
    }

    /**
     * Checks whether the response returned is having the Ad html code.
     *
     * @param htmlText The response returned
     * @return {@code true} if it is Ad html and {@code false} otherwise
     */
    @VisibleForTesting
    boolean validateAdHtml(String htmlText) {
        // Every check lowercases the whole text with Locale.ENGLISH, so matching ignores case in
        // every locale. For example, "<AD TYPE='XHTML'>" counts as an xhtml ad.
        boolean isPriorityPresent = htmlText.toLowerCase(Locale.ENGLISH).contains("<prioritylevel>");
        boolean isChocolatePriceBlockPresent = htmlText.toLowerCase(Locale.ENGLISH).contains("\"price\":\"{");
        boolean isAdTypeXhtmlPresent = htmlText.toLowerCase(Locale.ENGLISH).contains("<ad type=\'xhtml\'>") || htmlText.toLowerCase(Locale.ENGLISH).contains("<ad type=\"xhtml\">");
        boolean isAdTypeErrorPresent = htmlText.toLowerCase(Locale.ENGLISH).contains("<ad type=\'error\'>") || htmlText.toLowerCase(Locale.ENGLISH).contains("<ad type=\"error\">");

        // The parse runs when either a PriorityLevel tag or a "price":"{ block appears. The map
        // holds an Integer and a Float, which these casts unbox, and any failure resets both
        // fields to -1.
        if(isPriorityPresent || isChocolatePriceBlockPresent) {
            try {
                HashMap<String, Number> priceMap = AdParser.parsePriorityMap(htmlText);
                priorityLevel = (int)priceMap.get("PriorityLevel");
                price = (float)priceMap.get("Price");
            } catch (Exception e) {
                ElmeliaLogger.e("LVDOAdFetcherTask", "Exception : " + e);
                priorityLevel = -1;
                price = -1.0F;
            }
        } else {
            priorityLevel = -1;
            price = -1.0F;
        }

        // The xhtml type wins even if an error tag is also present, and the priority fields above
        // are set whether or not the ad turns out valid.
        if (isAdTypeXhtmlPresent) {
            LVDOAdUtil.log("LVDOAdFetcherTask", "Ad html is valid");
            return true;
        } else if (isAdTypeErrorPresent) {
            try {
                AdErrorResponse errorResponse = AdParser.parseErrorCode(htmlText);

                // Maps the server code to an error: "201" becomes INVALID_REQUEST, "203" becomes
                // NO_FILL, and anything else becomes INTERNAL_ERROR. That includes a missing code,
                // which is null and so fails both equals checks.
                if ("201".equals(errorResponse.getErrorCode())) {
                    LVDOAdUtil.log("LVDOAdFetcherTask", "Ad html is not valid 201");
                    notifyLoadFailed(LVDOErrorCode.INVALID_REQUEST);
                } else if ("203".equals(errorResponse.getErrorCode())) {
                    LVDOAdUtil.log("LVDOAdFetcherTask", "Ad html is not valid 203");
                    notifyLoadFailed(LVDOErrorCode.NO_FILL);
                } else {
                    LVDOAdUtil.log("LVDOAdFetcherTask", "Ad html is not valid unknown");
                    notifyLoadFailed(LVDOErrorCode.INTERNAL_ERROR);
                }
            } catch (Exception e) {
                ElmeliaLogger.info("LVDOAdFetcherTask", e);
                LVDOAdUtil.log("LVDOAdFetcherTask",  "Ad html is not valid exception");
                notifyLoadFailed(LVDOErrorCode.INTERNAL_ERROR);
            }

            // The failure has already been reported above, so returning false tells
            // onAdConfigReceived only to log.
            return false;
        } else {
            // A response with neither an xhtml nor an error ad type is treated as malformed.
            LVDOAdUtil.log("LVDOAdFetcherTask", "Ad html is not valid other");
            notifyLoadFailed(LVDOErrorCode.INTERNAL_ERROR);
            return false;
        }
    }

    /**
     * Fetches the ad html on a background thread.
     *
     * @param urls The url from which the ad will have to be fetched
     */
    void fetchAsync(final String... urls) {
        fetchThread = LVDOAdUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Blocks this background thread for the network I/O; the listener callbacks are
                // then handed to the UI thread below.
                final LVDOAdConfig config = fetchAdConfigSync(urls[0]);
                // With a null activity, isInternetAvailable has already returned false, so no
                // fetch was made and the task stops here without any callback.
                if (activity == null) {
                    return;
                }
                LVDOAdUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onAdConfigReceived(config);
                    }
                });
            }
        }, 1);
    }

    /**
     * Interrupt only sets the thread's interrupt flag; the background Runnable does not check it,
     * so a fetch already under way can still post its result.
     */
    void cancelFetch() {
        try {
            if (fetchThread != null) {
                fetchThread.interrupt();
            } else {
                ElmeliaLogger.i("LVDOAdFetcherTask", "Thread thread is getting null");
            }

        } catch (Exception e) {
            ElmeliaLogger.info("LVDOAdFetcherTask", e);
            ElmeliaLogger.e("LVDOAdFetcherTask", "Exception : " + e.getMessage());
        }
    }
}
