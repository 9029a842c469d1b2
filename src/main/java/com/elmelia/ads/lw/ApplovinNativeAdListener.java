/*
 * Takes one native ad from load to display and reports the outcome to the banner listener through
 * BaseAdListener. onNativeAdsLoaded takes the first ad, inflates the layout, saves a white
 * container on the mediator and starts precaching. When the video precache finishes, a main-thread
 * task fills title, description, icon, rating and media view. It then gives the ad to
 * AppLovinMediator for impression tracking and fires onNativeLoaded. Load failures, video precache
 * failures and render exceptions all go through sendErrorCodes, while image precache results are
 * only logged.
 */
package com.elmelia.ads.lw;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.nativeAds.AppLovinNativeAdLoadListener;
import com.applovin.nativeAds.AppLovinNativeAdPrecacheListener;
import com.applovin.sdk.AppLovinPostbackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.elmelia.ads.lw.applovin.R;

import com.elmelia.ads.mediation.BaseAdListener;
import com.elmelia.ads.mediation.ElmeliaLogger;
import com.elmelia.ads.mediation.LVDOConstants;
import com.elmelia.ads.mediation.MediationBannerListener;
import com.elmelia.ads.mediation.Mediator;
import com.elmelia.ads.mediation.Partner;

import java.util.List;

class ApplovinNativeAdListener extends BaseAdListener implements AppLovinNativeAdLoadListener, AppLovinNativeAdPrecacheListener,
        AppLovinPostbackListener {

    private static final String TAG = "ApplovinNativeAd";
    /**
     * It matches none of the three mapped codes, so a render failure is reported as
     * INTERNAL_ERROR.
     */
    private static final int RENDER_ERROR_CODE = 0;
    private ApplovinNativeMediaView mNativeMediaView;
    private AppLovinNativeAd mNativeAd;
    private AppLovinSdk mAppLovinSdk;
    private TextView mAdDescription;
    private TextView mAdTitle;
    private ImageView mRating;
    private ImageView mAdIcon;
    private Activity mActivity;

    ApplovinNativeAdListener(Mediator mediator, Partner partner, MediationBannerListener listener, AppLovinSdk sdk, Context context) {

        super(mediator, partner, listener);

        mAppLovinSdk = sdk;
        // Must be an Activity, since it supplies the main looper, the inflater, the resources, the
        // theme and the context for launching the click target.
        mActivity = (Activity) context;
    }

    /**
     * Completion is only logged; rendering waits for the video callback instead.
     */
    @Override
    public void onNativeAdImagesPrecached(AppLovinNativeAd nativeAd) {

        ElmeliaLogger.v(TAG, "Native ad pre cached images..");
    }

    /**
     * Rendering starts from this callback, so an ad is displayed only after its video resources
     * are precached.
     */
    @Override
    public void onNativeAdVideoPreceached(AppLovinNativeAd nativeAd) {

        ElmeliaLogger.v(TAG, "Native ad pre cached videos..");

        // View updates are posted to the Activity's main looper, because Android requires view
        // changes on the UI thread.
        Handler mainHandler = new Handler(mActivity.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                ElmeliaLogger.v(TAG, "Native ad rendered..");

                // Any exception here, such as a missing star drawable, goes to
                // onNativeAdVideoPrecachingFailed, which reports the ad failed.
                try {
                    // Now render the assets in the view
                    mAdTitle.setText(mNativeAd.getTitle());

                    mAdDescription.setText(mNativeAd.getDescriptionText());

                    // Icon view
                    AppLovinSdkUtils.safePopulateImageView(mAdIcon, Uri.parse(mNativeAd.getIconUrl()),
                            AppLovinSdkUtils.dpToPx(mActivity, ApplovinNativeSettings.ICON_IMAGE_MAX_SCALE_SIZE));

                    // For example, a rating of 4.5 resolves to the drawable named
                    // applovin_star_sprite_4_5.
                    Drawable starRatingDrawable = getStarRatingDrawable(mNativeAd.getStarRating());
                    mRating.setImageDrawable(starRatingDrawable);

                    mNativeMediaView.setAd(mNativeAd);
                    mNativeMediaView.setCustomViewState(new ApplovinCustomViewState());
                    mNativeMediaView.setSdk(mAppLovinSdk);
                    mNativeMediaView.setUiHandler(new Handler(Looper.getMainLooper()));
                    mNativeMediaView.setUpView(mActivity);
                    mNativeMediaView.autoplayVideo();

                    ((AppLovinMediator) mMediator).setNativeAd(mNativeAd);

                    // setNativeAd runs before this, so an impression fired in response to the
                    // loaded event finds the ad.
                    onNativeLoaded(mMediator.getView());
                } catch (Exception e) {
                    ElmeliaLogger.e(TAG, "onNativeAdVideoPreceached() failed: " + e.getMessage());
                    // Reuses the video failure callback so that render errors reach the listener
                    // through sendErrorCodes.
                    onNativeAdVideoPrecachingFailed(mNativeAd, RENDER_ERROR_CODE);
                }
            }
        };

        mainHandler.post(myRunnable);
    }

    /**
     * An image precache failure is only logged; it neither stops rendering nor reports a failure.
     */
    @Override
    public void onNativeAdImagePrecachingFailed(AppLovinNativeAd nativeAd, int errorCode) {

        ElmeliaLogger.e(TAG, "Native ad failed to pre cache images with error code " + errorCode);
    }

    @Override
    public void onNativeAdVideoPrecachingFailed(AppLovinNativeAd nativeAd, int errorCode) {

        ElmeliaLogger.e(TAG, "Native ad failed to pre cache video with error code " + errorCode);
        sendErrorCodes(errorCode);
    }

    /**
     * Only the first ad is used, matching the mediator's request for one; get(0) on an empty list
     * throws IndexOutOfBoundsException.
     */
    @Override
    public void onNativeAdsLoaded(List nativeAds) {

        ElmeliaLogger.v(TAG, "Native ad is loaded but assets not retrieved yet..");
        mNativeAd = (AppLovinNativeAd) nativeAds.get(0);

        // The view must exist before precacheResources, because the precache callback writes into
        // the view fields created there.
        setUpNativeAdView();

        mAppLovinSdk.getNativeAdService().precacheResources(mNativeAd, this);
    }

    private void setUpNativeAdView() {

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent, so its layout params are set by hand below.
        View nativeView = inflater.inflate(R.layout.applovin_native_ad_view, null, false);

        mNativeMediaView = (ApplovinNativeMediaView) nativeView.findViewById(R.id.mediaView);
        mAdDescription = (TextView) nativeView.findViewById(R.id.adDescription);
        mAdTitle = (TextView) nativeView.findViewById(R.id.adTitle);
        mRating = (ImageView) nativeView.findViewById(R.id.adRating);
        mAdIcon = (ImageView) nativeView.findViewById(R.id.adIcon);

        setOnClickListeners();

        DisplayMetrics displaymetrics = mActivity.getResources().getDisplayMetrics();
        // A fixed 300x250 dp box converted to pixels; at density 2.0, for example, it becomes
        // 600x500 px.
        int width = Math.round(300 * displaymetrics.density);
        int height = Math.round(250 * displaymetrics.density);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        nativeView.setLayoutParams(lp);

        RelativeLayout layout = new RelativeLayout(mActivity);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.END_OF);
        layout.setLayoutParams(layoutParams);
        layout.setBackgroundColor(Color.WHITE);
        layout.addView(nativeView);

        // The mediator receives the white full-width container through saveView, not nativeView
        // itself.
        mMediator.saveView(layout);
    }

    /**
     * Title, description and rating get empty click handlers, so taps on them do nothing. Only the
     * icon and the media view open the click target.
     */
    private void setOnClickListeners() {

        mAdDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Do not handle this
            }
        });

        mAdTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Do not handle this
            }
        });

        mRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Do not handle this
            }
        });

        mAdIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                launchTarget();
            }
        });

        mNativeMediaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                launchTarget();
            }
        });
    }

    /**
     * Ignores taps before an ad has loaded, and reports the click to the listener before
     * launchClickTarget opens the target.
     */
    private void launchTarget() {

        if (mNativeAd != null) {

            onNativeAdClicked(mMediator.getView());

            mNativeAd.launchClickTarget(mActivity);

        }
    }

    @Override
    public void onNativeAdsFailedToLoad(int errorCode) {

        ElmeliaLogger.e(TAG, "Native ad is failed to load with error code.." + errorCode);

        sendErrorCodes(errorCode);
    }

    /**
     * For example, 204 maps to NO_FILL and RENDER_ERROR_CODE (0) maps to INTERNAL_ERROR.
     */
    private void sendErrorCodes(int errorCode) {

        // Map AppLovin error codes to LVDO error codes
        switch (errorCode) {

            case -900:
                onNativeAdFailed(mMediator.getView(), LVDOConstants.LVDOErrorCode.INVALID_REQUEST);
                break;

            case -103:
                onNativeAdFailed(mMediator.getView(), LVDOConstants.LVDOErrorCode.NETWORK_ERROR);
                break;

            case 204:
                onNativeAdFailed(mMediator.getView(), LVDOConstants.LVDOErrorCode.NO_FILL);
                break;

            default:
                onNativeAdFailed(mMediator.getView(), LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                break;
        }
    }

    /**
     * Postback results are only logged; the mediator's impression postback uses its own anonymous
     * listener instead of this one.
     */
    @Override
    public void onPostbackSuccess(String url) {

        ElmeliaLogger.d(TAG, "on Post back Success with url : " + url);
    }

    @Override
    public void onPostbackFailure(String url, int errorCode) {

        ElmeliaLogger.e(TAG, "on Post back Failure with url : " + url);
        ElmeliaLogger.e(TAG, "on Post back Failure with err : " + errorCode);
    }

    /**
     * Builds a resource name from the rating's float text with the dot replaced by an underscore,
     * then looks it up among the app's drawables; a whole rating such as 3.0 gives
     * applovin_star_sprite_3_0.
     */
    private Drawable getStarRatingDrawable(float starRating) {

        String drawableName = "applovin_star_sprite_" + Float.toString(starRating).replace(".", "_");

        ElmeliaLogger.e(TAG, "Resource Name ::::::::::: " + drawableName);

        int id = mActivity.getResources().getIdentifier(drawableName, "drawable", mActivity.getPackageName());

        Drawable drawable = null;

        // The theme-aware getDrawable overload is used on API 22 (LOLLIPOP_MR1) and above, and the
        // single-argument form below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            drawable = mActivity.getResources().getDrawable(id, mActivity.getTheme());
        } else {
            drawable = mActivity.getResources().getDrawable(id);
        }

        return drawable;
    }

}
