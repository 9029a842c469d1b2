/*
 * Full-screen activity that shows one fetched ad: it reads an LVDOAdConfig from the launching
 * intent, builds a layout holding a web view chosen by the config's MRAID flag, and loads the
 * config's HTML into it. MRAID ads get an LVDOMraidView whose close is left to the ad and reported
 * through its close listener; other ads get a plain LVDOAdWebView plus a native close button in
 * the top-right corner. Each exit path (ad close, button, back key) calls
 * LVDOInterstitialAd.close() and turns off the transition animation, and onDestroy releases the
 * web view.
 */
package com.elmelia.ads.lw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elmelia.ads.lw.mraid.LVDODrawables;
import com.elmelia.ads.lw.mraid.LVDOMraidView;
import com.elmelia.ads.lw.mraid.LVDOMraidView.ExpansionStyle;
import com.elmelia.ads.lw.mraid.LVDOMraidView.NativeCloseButtonStyle;
import com.elmelia.ads.lw.mraid.LVDOMraidView.PlacementType;
import com.elmelia.ads.lw.mraid.LVDOMraidView.ViewState;

@SuppressLint("SetJavaScriptEnabled")
public class LVDOAdActivity extends Activity
{
    private static String LOG_TAG = LVDOAdActivity.class.getSimpleName();
    private RelativeLayout mLayout;
    private WebView mAdWebView;
    private ImageView mCloseButton;
    /**
     * Decoded from the intent extra in onCreate; later steps read its MRAID flag and HTML.
     */
    private LVDOAdConfig mAdConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Android requires requestWindowFeature before setContentView, which runs inside
        // createLayout, so this must come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The launcher must put the config under EXTRA_AD_CONFIG, since createLayout reads its
        // MRAID flag directly.
        mAdConfig = getIntent().getParcelableExtra(LVDOConstants.EXTRA_AD_CONFIG);
        createLayout();
    }

    private void createLayout()
    {
        mLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mLayout.setLayoutParams(params);

        // The web view is added first so the close button added later is drawn above it.
        createWebView(this);
        mLayout.addView(mAdWebView);
        
        // MRAID ads close themselves through the AD_CONTROLLED style and the close listener, so
        // only plain ads get the native button.
        if (!mAdConfig.isMraid()) {
            addCloseButton();
        }
        setContentView(mLayout);
        
        loadAd();
    }
    
    private void createWebView(Context context) {
        if (mAdConfig.isMraid())
        {
            LVDOAdUtil.log(LOG_TAG, "Mraid createWebView");
            // Interstitial placement with expansion disabled; the ad's own script controls the
            // close button.
            mAdWebView = new LVDOMraidView(this, ExpansionStyle.DISABLED, NativeCloseButtonStyle.AD_CONTROLLED, PlacementType.INTERSTITIAL, false);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            mAdWebView.setLayoutParams(lp);
            
            WebSettings webSettings = mAdWebView.getSettings();
            // MRAID ads talk to the container through JavaScript, so it must be on; LOAD_NO_CACHE
            // makes each display fetch resources fresh.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            
            ((LVDOMraidView)mAdWebView).setOnCloseListener(new LVDOMraidView.OnCloseListener()
            {
                // Callback for the interstitial close button.
                public void onClose(LVDOMraidView view, ViewState newViewState)
                {
                    LVDOAdUtil.log(LOG_TAG, "Mraid onclose called in Interstitial");
                    // overridePendingTransition(0, 0) after finish removes the exit animation.
                    finish();
                    LVDOInterstitialAd.close();
                    overridePendingTransition(0, 0);
                }
            });
        }
        else
        {
            LVDOAdUtil.log(LOG_TAG, "createWebView for Ingterstitial: mAdWebView");
            // Plain ads use the banner web view at SMART_BANNER size, the same size the fetcher
            // maps to the interstitial passback key.
            mAdWebView = new LVDOAdWebView(context, LVDOAdSize.SMART_BANNER, false);
        }
    }

    private void addCloseButton()
    {
        StateListDrawable states = new StateListDrawable();
        // A negated attribute matches the not-pressed state, so the two entries cover both cases
        // and the pressed image shows only while touched.
        states.addState(new int[] { -android.R.attr.state_pressed },
                LVDODrawables.INTERSTITIAL_CLOSE_BUTTON_NORMAL
                        .decodeImage(this));
        states.addState(new int[] { android.R.attr.state_pressed },
                LVDODrawables.INTERSTITIAL_CLOSE_BUTTON_PRESSED
                        .decodeImage(this));

        mCloseButton = new ImageView(this);
        mCloseButton.setImageDrawable(states);
        mCloseButton.setScaleType(ImageView.ScaleType.FIT_XY);
        // Screen density is needed to convert the dp size constant into pixels below.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;
        mCloseButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                LVDOAdUtil.log(LOG_TAG, "click AdActivity close button");
                finish();
                overridePendingTransition(0, 0);
                LVDOInterstitialAd.close();
            }
        });
        // Adding 0.5 before the int cast rounds to the nearest pixel: 30 dp at density 1.5 gives
        // 45.0 + 0.5 = 45.5, truncated to 45; at density 1.33, 39.9 + 0.5 = 40.4 gives 40.
        int buttonSize = (int) (LVDOConstants.CLOSE_BUTTON_SIZE_DP * density + 0.5f); // 30 dp
        RelativeLayout.LayoutParams buttonLayout = new RelativeLayout.LayoutParams(
                buttonSize, buttonSize);
        // No vertical rule is set, so RelativeLayout keeps the button at the top; with
        // ALIGN_PARENT_RIGHT it sits in the top-right corner.
        buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mLayout.addView(mCloseButton, buttonLayout);
    }

    private void loadAd() {
        if(mAdConfig != null) {
            if (mAdConfig.isMraid())
            {
                // LVDOMraidView takes the raw HTML through its own loadHtmlData rather than the
                // plain WebView loader.
                LVDOAdUtil.log(LOG_TAG, "Loading ad in mraid webView");
                ((LVDOMraidView) mAdWebView).loadHtmlData(mAdConfig.getAdHtml());
            }
            else
            {
                LVDOAdUtil.log(LOG_TAG, "Loading ad in simple webView");
                // With a null base URL WebView treats the page as about:blank; the markup is read
                // as UTF-8 HTML.
                mAdWebView.loadDataWithBaseURL(null, mAdConfig.getAdHtml(), "text/html", "UTF-8", null);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // WebView.destroy() is meant to run after the view has left its parent, hence the removal
        // first.
        mLayout.removeView(mAdWebView);
        mAdWebView.destroy();
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed()
    {
        // The interstitial is told of the close before super finishes the activity; the zero
        // transition then removes the exit animation.
        LVDOInterstitialAd.close();
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }
}
