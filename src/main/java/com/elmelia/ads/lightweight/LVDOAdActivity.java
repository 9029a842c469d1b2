/*
 * Reads the reward flag and an LVDOAdConfig from intent extras, shows a centered spinner, then
 * asks an MraidDataHandler to build the ad view from the config's content. When the view arrives
 * it replaces the spinner. Failure and close remove the views, broadcast the event and finish the
 * activity with no transition animation.
 */
package com.elmelia.ads.lightweight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elmelia.ads.lw.mraid.MraidAdListner;
import com.elmelia.ads.lw.mraid.MraidDataHandler;
import com.elmelia.ads.lw.mraid.ELMELIAMraidView;

/**
 * Full-screen host for an MRAID ad. It reports Load, Click, Close and Fail as the Message extra of
 * a local broadcast named ELMELIA_BROADCAST_NAME.
 */
public class LVDOAdActivity extends Activity implements MraidAdListner {

	private LVDOAdConfig adConfig;
	private RelativeLayout container;
	private boolean rewarded;
	private MraidDataHandler mraidDataHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which happens inside setupContentView, or Android
		// rejects the feature request.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		// Defaults to false when the extra is absent; when true, the back button is ignored
		// entirely.
		rewarded = getIntent().getBooleanExtra("extra_ad_reward", false);
		// If this extra is missing, loadMraidAd does nothing and the spinner stays until back is
		// pressed.
		adConfig = (LVDOAdConfig)getIntent()
		                  .getParcelableExtra("extra_ad_config");
		this.setupContentView();
		
	}
	@Override
	public void onBackPressed(){
		// For rewarded ads the activity can only close through the ad's close or fail callbacks.
		if(!rewarded) {
			super.onBackPressed();
			// super.onBackPressed has already finished the activity; closeWithEvent still
			// broadcasts Close and calls finish again.
			this.closeWithEvent("Close");
			overridePendingTransition(0, 0);
		}     
	}
	private void setupContentView() {
	    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
	            (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

	    ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
	    pb.setLayoutParams(layoutParams);

	    RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams
	            (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    layoutParams1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
	    container = new RelativeLayout(this);
	    container.setLayoutParams(layoutParams1);


	    container.addView(pb);
	    setContentView(container);
	    this.loadMraidAd();
	}
	
	private void loadMraidAd() {
		if (adConfig != null) {
			// The activity is passed twice, once as the context and once as the listener that
			// receives the load, click, close and fail callbacks.
			mraidDataHandler = new MraidDataHandler(adConfig.getAdContent(), null, true, this, this);
			mraidDataHandler.requestMraidView();
		}
	}

	@Override
	public void onAdFailedToLoad(String reason) {
		ElmeliaLogger.d("medlogs", "Ad is failed");
		// Close and fail go through closeWithEventOnUiThread because closeWithEvent changes views
		// and finishes the activity.
		this.closeWithEventOnUiThread("Fail");
	}

	@Override
	public void onAdLoaded(ELMELIAMraidView mraidWebView) {
		ElmeliaLogger.d("medlogs", "Ad is loaded");
		// The spinner is removed first so the MRAID view alone fills the container.
		container.removeAllViews();
        container.addView(mraidWebView);
        this.broadcastEvent("Load");
	}
	@Override
	public void onAdClosed(ELMELIAMraidView mraidWebView) {
		this.closeWithEventOnUiThread("Close");
	}
	@Override
	public void onAdClicked(ELMELIAMraidView mraidWebView) {
		this.broadcastEvent("Click");
	}
	
	private void closeWithEvent(String event) {
		 container.removeAllViews();
		 this.broadcastEvent(event);
         this.finish();
         // Zero resource ids turn off both the enter and exit animations.
         overridePendingTransition(0, 0);
	}
	private void broadcastEvent(String event) {
		Intent intent = new Intent("ELMELIA_BROADCAST_NAME");
        intent.putExtra("Message", event);
        // Only receivers registered with LocalBroadcastManager in this app process get the event.
        LocalBroadcastManager.getInstance(LVDOAdActivity.this).sendBroadcast(intent);
	}
	private void closeWithEventOnUiThread(final String event) {
		runOnUiThread(new Runnable() {
            public void run() {
            	closeWithEvent(event);
             }
        });
	}
	
}
