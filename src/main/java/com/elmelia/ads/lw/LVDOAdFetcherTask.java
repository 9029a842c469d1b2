/*
 * Fetches one ad's markup off the main thread and reports the outcome to an LVDOAdListener on the
 * UI thread. execute runs doInBackground on a background thread, then posts onPostExecute to the
 * activity's UI thread unless cancel was called. The background step checks connectivity,
 * downloads the HTML and marks it MRAID or not; the UI step validates the markup, hands accepted
 * configs to the ad's doAfterFetchAd and maps error responses to LVDOErrorCode values. A 203 error
 * code also starts a separate passback download whose result goes straight to doAfterFetchAd. The
 * two steps share only the returned config and the isNetworkAvailable flag.
 */
package com.elmelia.ads.lw;

import android.app.Activity;
import android.util.Log;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Locale;

import org.apache.http.conn.ConnectTimeoutException;

import com.elmelia.ads.lw.LVDOAdRequest.LVDOErrorCode;
import com.elmelia.ads.lw.LVDOConstants.TrackerType;

class LVDOAdFetcherTask
{
	private static String LOG_TAG = LVDOAdFetcherTask.class.getSimpleName();

	private LVDOAdListener mAdlistener;
	private Activity mActivity;
    /**
     * Cleared only when the connectivity check fails; onPostExecute then reports NETWORK_ERROR
     * instead of judging the null config.
     */
    private boolean isNetworkAvailable = true;
	private LVDOAdSize mAdSize;
	private LVDOAd mAd;
	private Thread mThread;
	/**
	 * Set by cancel and read by the runnable posted to the UI thread; volatile so the write is
	 * seen across threads.
	 */
	private volatile boolean mCancelled = false;

	public LVDOAdFetcherTask(Activity activity, LVDOAd ad, LVDOAdListener adListener, LVDOAdSize adSize) {
		this.mAdlistener = adListener;
		this.mActivity = activity;
		this.mAd = ad;
		this.mAdSize = adSize;
	}

	private LVDOAdConfig fetchAdHtml(String url) {
		Log.i(LOG_TAG, "start loading ad...");
		Log.i(LOG_TAG, "Ad fetch url: " + url);
		LVDOAdConfig adConfig = null;
		try {
			
		    // When the test flag is on, the caller's URL is replaced with the fixed fetch URL
		    // constant.
		    if (LVDOConstants.isTestAdFetchURL) {
		        url = LVDOConstants.URL_AD_FETCHER;
		    }

			InputStream is = LVDONetworkManager.doGet(url);
			String adHtml = LVDOAdUtil.getStringFromIs(is);
			adConfig = new LVDOAdConfig();
			
			adConfig.setAdHtml(adHtml);
			// An MRAID marker in the markup, or the always-MRAID flag, selects the MRAID web view
			// later; everything else is treated as plain HTML.
			if(LVDOAdUtil.isMraidTag(adHtml) || LVDOConstants.isAlwaysMraid) {
			    LVDOAdUtil.log(LOG_TAG, "Ad is supported mraid.");
				adConfig.setMraid(true);
			} else {
			    LVDOAdUtil.log(LOG_TAG, "Ad is not supported mraid.");
				adConfig.setMraid(false);
			}
			Log.i(LOG_TAG, "Ad fetch  request successful.");
			LVDOAdUtil.log(LOG_TAG, "ads html data: " + adConfig.getAdHtml());
		} catch (ConnectTimeoutException cte) {
			Log.e(LOG_TAG, "Response timed out, during fetching ad.");
			LVDOAdUtil.log(LOG_TAG, "ConnectTimeoutException in AdFetcherTask");
            // Timeouts are tracked here and still return null, so the UI step also reports
            // INTERNAL_ERROR.
            LVDOAdUtil.updateTracker(mAd, TrackerType.AD_FETCH_TIMEOUT, mActivity);
		} catch (SocketTimeoutException ste) {
			Log.e(LOG_TAG, "Response timed out, during fetching ad.");
            LVDOAdUtil.log(LOG_TAG, "SocketTimeoutException in AdFetcherTask");
            LVDOAdUtil.updateTracker(mAd, TrackerType.AD_FETCH_TIMEOUT, mActivity);
        } catch (Exception e) {
            // The null result makes onPostExecute report INTERNAL_ERROR, once.
			LVDOAdUtil.log(LOG_TAG, "error in AdFetcherTask: " + (e == null ? "" : e.getMessage()));
		}
		return adConfig;
	}

	protected LVDOAdConfig doInBackground(String... params)
	{
		// Only params[0] is used; with no connectivity no request is made and the flag tells
		// onPostExecute why the result is null.
		if(LVDONetworkManager.isInternetAvailable(mActivity)) {
			return fetchAdHtml(params[0]);
		}else {
		    isNetworkAvailable = false;
		}
		return null;
	}

	protected void onPostExecute(LVDOAdConfig result)
	{
	    // Decision order: no network gives NETWORK_ERROR, a null config gives INTERNAL_ERROR,
	    // otherwise validateAd decides; it reports its own failures to the listener, so the
	    // invalid branch here only logs.
	    if(isNetworkAvailable) {
			if (result != null)
			{
				if(validateAd(result.getAdHtml())) {
					// Only LVDOAdView and LVDOInterstitialAd receive the config; any other LVDOAd
					// type still gets onReceiveAd.
					if (mAd instanceof LVDOAdView){ 
						((LVDOAdView)mAd).doAfterFetchAd(result);
					} else if (mAd instanceof LVDOInterstitialAd){
						((LVDOInterstitialAd)mAd).doAfterFetchAd(result);
					}
					if (mAdlistener != null)
						mAdlistener.onReceiveAd(mAd);
				} else {
					LVDOAdUtil.log(LOG_TAG, "ad validation failed");
				    Log.e(LOG_TAG, "Invalid ad response: Ad validation failed");
                }
			}
			else {
			    LVDOAdUtil.log(LOG_TAG, "AdConfig retrieved null value");
			    if (mAdlistener != null) {
                    mAdlistener.onFailedToReceiveAd(mAd, LVDOErrorCode.INTERNAL_ERROR);
			    }
			}
	    } else {
            LVDOAdUtil.log(LOG_TAG, "network not available");	        
            if (mAdlistener != null) {
                mAdlistener.onFailedToReceiveAd(mAd, LVDOErrorCode.NETWORK_ERROR);
            }
	    }
	}

	private boolean validateAd(String html)
	{
		// Parse the ad XML here to get parameter values.
		if (html.toLowerCase(Locale.ENGLISH).contains("<ad type='xhtml'>") || html.toLowerCase(Locale.ENGLISH).contains("<ad type=\"xhtml\">") || LVDOConstants.isTestAdFetchURL) {
		    LVDOAdUtil.log(LOG_TAG, "ad html is valid");
			return true;
		} else if (html.toLowerCase(Locale.ENGLISH).contains("<ad type='error'>") || html.toLowerCase(Locale.ENGLISH).contains("<ad type=\"error\">")) {
			try {
                LVDOErrorData errorData = LVDOAdParser.parseError(html);
                if (mAdlistener != null) {
    	            if("201".equals(errorData.getErrorCode())) {
					    mAdlistener.onFailedToReceiveAd(mAd, LVDOErrorCode.INVALID_REQUEST);    	                
    	            } else if("203".equals(errorData.getErrorCode())) {
                        mAdlistener.onFailedToReceiveAd(mAd, LVDOErrorCode.NO_FILL);
                        LVDOAdUtil.updateTracker(mAd, TrackerType.INVENTORY_UNAVAILABLE, mActivity);
    	            } else {
                        mAdlistener.onFailedToReceiveAd(mAd, LVDOErrorCode.INTERNAL_ERROR);  	                
    	            }
                }
    	        // The passback runs even with no listener, since it depends only on the error
    	        // code.
    	        if("203".equals(errorData.getErrorCode())) {
    	        	executePassBackUrl();
    	        }
			} catch (Exception e) {
				// A parse failure is reported as INTERNAL_ERROR and the method still returns
				// false.
				e.printStackTrace();
				if (mAdlistener != null) {
					mAdlistener.onFailedToReceiveAd(mAd, LVDOErrorCode.INTERNAL_ERROR);
				}
			}
			return false;
		} else {
		    LVDOAdUtil.log(LOG_TAG, "ad html is not valid");
            if (mAdlistener != null) {
                mAdlistener.onFailedToReceiveAd(mAd, LVDOErrorCode.INTERNAL_ERROR);
            }
			return false;
		}
	}
	
	private void executePassBackUrl() {
		// Runs on its own thread because it downloads; the result is handed back on the UI thread.
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				final LVDOAdConfig adConfig = new LVDOAdConfig();
				try 
				{
					String url = "";
					Log.i(LOG_TAG, "start getting passback url...");
					// The ad size picks the passback configuration key, with SMART_BANNER used for
					// interstitials; any other size leaves url empty so nothing is fetched.
					if(mAdSize == LVDOAdSize.BANNER 
							|| mAdSize == LVDOAdSize.EXPANDABLE_BANNER) {
						url = LVDOAppResolverData.getConfiguration("passbackURLs.banner");
					} else if(mAdSize == LVDOAdSize.IAB_MRECT ) {
						url = LVDOAppResolverData.getConfiguration("passbackURLs.banner_mrec");
					} else if(mAdSize == LVDOAdSize.IAB_LEADERBOARD) {
						url = LVDOAppResolverData.getConfiguration("passbackURLs.banner_leader");
					} else if(mAdSize == LVDOAdSize.SMART_BANNER) {
						url = LVDOAppResolverData.getConfiguration("passbackURLs.interstitial");
					} 
					
					Log.i(LOG_TAG, "passback url is: " + url);
					// A blank or missing URL skips the download; a passback result is always
					// marked non-MRAID and no listener callback follows it.
					if (url != null && !url.trim().equals("")){
						InputStream is = LVDONetworkManager.doGet(url);
						String adHtml = LVDOAdUtil.getStringFromIs(is);
						adConfig.setAdHtml(adHtml);
						adConfig.setMraid(false);
						 
						// doAfterFetchAd runs on the UI thread, matching how onPostExecute calls
						// it.
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(mAd instanceof LVDOAdView)
									((LVDOAdView)mAd).doAfterFetchAd(adConfig);
								else if (mAd instanceof LVDOInterstitialAd)
									((LVDOInterstitialAd)mAd).doAfterFetchAd(adConfig);
							}
						});
					} 
				} catch (Exception e) {
					// Download errors are only printed; the listener has already received NO_FILL.
					e.printStackTrace();
				}
			}
		};
		new Thread(runnable).start();
	}

	public void execute(final String ...params) {		
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Only the first argument reaches doInBackground; calling execute with no
				// arguments throws ArrayIndexOutOfBoundsException on this thread.
				final LVDOAdConfig adConfig = doInBackground(params[0]);
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The flag is read at delivery time, so cancel takes effect up to the
						// moment the posted runnable runs.
						if (!mCancelled) {
							onPostExecute(adConfig);
						}
					}
				});
			}
		});
		// Minimum priority keeps the fetch from competing with the app's other threads.
		mThread.setPriority(Thread.MIN_PRIORITY);
		mThread.start();
	}

	public void cancel(boolean mayInterruptIfRunning) {
		// Depends on execute having assigned mThread; the mayInterruptIfRunning argument is ignored.
		// A cancelled fetch reports nothing.
		mCancelled = true;
		mThread.interrupt();
    }
}
