package com.elmelia.ads.lw.mraid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elmelia.ads.lw.LVDOAdWebViewClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A WebView for MRAID ads. loadHtmlData puts the MRAID bridge (window.mraid) in front of the ad
 * markup; the bridge sends the ad's calls back as "mraid://command?name=value" navigations, which
 * handleCommand carries out: close, expand, open and useCustomClose. Other links go through
 * LVDOAdWebViewClient, to the in-app browser.
 */
public class LVDOMraidView extends WebView {

    private static final String LOG_TAG = "LVDOMraidView";

    public enum ExpansionStyle {
        ENABLED, DISABLED
    }

    public enum NativeCloseButtonStyle {
        ALWAYS_VISIBLE, ALWAYS_HIDDEN, AD_CONTROLLED
    }

    public enum PlacementType {
        INLINE, INTERSTITIAL
    }

    /** The MRAID states; the bridge reports them in lower case. */
    public enum ViewState {
        LOADING, DEFAULT, EXPANDED, HIDDEN
    }

    public interface OnCloseListener {
        void onClose(LVDOMraidView view, ViewState newViewState);
    }

    /** The scheme of the bridge's calls to the native side. */
    protected static final String MRAID_SCHEME = "mraid";

    /** The JavaScript side of the bridge (MRAID 1.0); _init and _setState are called from Java. */
    protected static final String MRAID_BRIDGE_JS = "(function(){if(window.mraid)return;"
            + "var state='loading',placement='inline',listeners={};"
            + "function fire(e,a){var l=(listeners[e]||[]).slice();for(var i=0;i<l.length;i++)l[i].apply(null,a||[]);}"
            + "function call(c,q){window.location='mraid://'+c+(q?'?'+q:'');}"
            + "window.mraid={getVersion:function(){return '1.0';},"
            + "getState:function(){return state;},"
            + "getPlacementType:function(){return placement;},"
            + "isViewable:function(){return state=='default'||state=='expanded';},"
            + "addEventListener:function(e,f){(listeners[e]=listeners[e]||[]).push(f);},"
            + "removeEventListener:function(e,f){var l=listeners[e]||[];for(var i=l.length-1;i>=0;i--)if(!f||l[i]===f)l.splice(i,1);},"
            + "open:function(u){call('open','url='+encodeURIComponent(u));},"
            + "close:function(){call('close');},"
            + "expand:function(u){call('expand',u?'url='+encodeURIComponent(u):'');},"
            + "useCustomClose:function(b){call('usecustomclose','shouldUseCustomClose='+!!b);},"
            + "_init:function(p){placement=p;},"
            + "_setState:function(s){var o=state;state=s;if(o=='loading')fire('ready');else if(o!=s)fire('stateChange',[s]);}};"
            + "})();";

    private final ExpansionStyle mExpansionStyle;
    private final PlacementType mPlacementType;
    private final MraidWebViewClient mWebViewClient;
    /**
     * Starts as LOADING and changes only in loadHtmlData and setViewState.
     */
    private ViewState mViewState = ViewState.LOADING;
    private OnCloseListener mOnCloseListener;
    /** The size before expand(), put back by close(). */
    private ViewGroup.LayoutParams mDefaultLayoutParams;

    /** An inline (banner) MRAID view that may expand. */
    public LVDOMraidView(Context context, boolean isFromBanner) {
        // Same as the full constructor with expansion enabled, ad-controlled close and inline
        // placement.
        this(context, ExpansionStyle.ENABLED, NativeCloseButtonStyle.AD_CONTROLLED, PlacementType.INLINE, isFromBanner);
    }

    /**
     * @param closeButtonStyle the callers ask for AD_CONTROLLED: the ad closes itself through
     *            mraid.close(), and this view draws no close button of its own
     * @param isFromBanner true in a banner: clicks then report present and click to LVDOAdView,
     *            as LVDOAdWebViewClient does
     */
    @SuppressLint("SetJavaScriptEnabled")
    public LVDOMraidView(Context context, ExpansionStyle expansionStyle, NativeCloseButtonStyle closeButtonStyle,
            PlacementType placementType, boolean isFromBanner) {
        super(context);
        mExpansionStyle = expansionStyle;
        mPlacementType = placementType;
        // Both the bridge and the ad's scripts need JavaScript; without it, no mraid call would
        // ever reach handleCommand.
        getSettings().setJavaScriptEnabled(true);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // Kept in a field so that open() still reaches this client after a subclass installs a
        // different WebViewClient. Only an Activity context is passed on; any other Context gives
        // null.
        mWebViewClient = new MraidWebViewClient(context instanceof Activity ? (Activity) context : null, isFromBanner);
        setWebViewClient(mWebViewClient);
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mOnCloseListener = listener;
    }

    public ViewState getViewState() {
        return mViewState;
    }

    /** Loads the ad markup with the MRAID bridge in front of it. */
    public void loadHtmlData(String html) {
        // The reset lets onPageLoaded, which only acts in LOADING, initialise the bridge again for
        // the new page.
        mViewState = ViewState.LOADING;
        loadDataWithBaseURL(null, buildHtml(html), "text/html", "UTF-8", null);
    }

    /** The markup loadHtmlData hands to the WebView: the bridge script, then the ad. */
    protected String buildHtml(String html) {
        // The bridge comes first, so window.mraid already exists when the ad's scripts run. A null
        // html loads the bridge alone.
        return "<script type=\"text/javascript\">" + MRAID_BRIDGE_JS + "</script>" + (html == null ? "" : html);
    }

    /** Runs JavaScript in the page. */
    protected void injectJavaScript(String js) {
        // A javascript: URL runs the script in the current page without navigating away from it.
        loadUrl("javascript:" + js);
    }

    /** The page has loaded: tells the bridge its placement and moves it to "default" (ready). */
    protected void onPageLoaded() {
        // The guard makes repeated onPageFinished calls do nothing until the next loadHtmlData.
        // Trace: INLINE injects mraid._init('inline'), then _setState('default'); because the
        // bridge's state leaves 'loading', it fires 'ready'.
        if (mViewState == ViewState.LOADING) {
            injectJavaScript("mraid._init('" + mPlacementType.name().toLowerCase(Locale.ENGLISH) + "');");
            setViewState(ViewState.DEFAULT);
        }
    }

    protected void setViewState(ViewState state) {
        mViewState = state;
        injectJavaScript("mraid._setState('" + state.name().toLowerCase(Locale.ENGLISH) + "');");
    }

    /**
     * Carries out one call of the bridge. Returns false for a command this view does not know, so
     * a subclass can add commands.
     */
    protected boolean handleCommand(String command, Map<String, String> params) {
        Log.d(LOG_TAG, "mraid command: " + command + " " + params);
        if ("close".equals(command)) {
            close();
        } else if ("expand".equals(command)) {
            // mraid.expand() without a URL sends no query, so the URL here is null.
            expand(params.get("url"));
        } else if ("open".equals(command)) {
            open(params.get("url"));
        } else if ("usecustomclose".equals(command)) {
            // The ad draws its own close control (AD_CONTROLLED); this view draws none.
        } else {
            // shouldOverrideUrlLoading ignores this result and consumes the navigation either way.
            return false;
        }
        return true;
    }

    /**
     * mraid.close(): an expanded view goes back to its default size, any other becomes hidden; the
     * OnCloseListener then gets the new state.
     */
    protected void close() {
        // EXPANDED returns to DEFAULT with the saved size, DEFAULT or LOADING becomes HIDDEN, and
        // HIDDEN stays HIDDEN.
        if (mViewState == ViewState.EXPANDED) {
            if (mDefaultLayoutParams != null) {
                setLayoutParams(mDefaultLayoutParams);
            }
            setViewState(ViewState.DEFAULT);
        } else if (mViewState != ViewState.HIDDEN) {
            setViewState(ViewState.HIDDEN);
        }
        // The listener is told on every call, even when the view was already hidden and nothing
        // changed.
        if (mOnCloseListener != null) {
            mOnCloseListener.onClose(this, mViewState);
        }
    }

    /**
     * mraid.expand(): an inline view with expansion enabled fills its parent. The url of a
     * two-part expand is not loaded.
     */
    protected void expand(String url) {
        // An interstitial view, disabled expansion, or any state other than DEFAULT (already
        // expanded, hidden or still loading) returns with no change.
        if (mExpansionStyle == ExpansionStyle.DISABLED || mPlacementType == PlacementType.INTERSTITIAL
                || mViewState != ViewState.DEFAULT) {
            return;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            mDefaultLayoutParams = params;
            // A new object, so that mDefaultLayoutParams keeps the old width and height for
            // close().
            ViewGroup.LayoutParams expanded = new ViewGroup.LayoutParams(params);
            expanded.width = ViewGroup.LayoutParams.MATCH_PARENT;
            expanded.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(expanded);
        }
        // Also reached when the view has no layout params, as when it has no parent; the state
        // then becomes EXPANDED with no size change.
        setViewState(ViewState.EXPANDED);
    }

    /** mraid.open(url): the same path as a link in the ad, LVDOAdWebViewClient's. */
    protected void open(String url) {
        if (url != null) {
            // openUrl calls LVDOAdWebViewClient's handler directly and skips the mraid scheme
            // check below.
            mWebViewClient.openUrl(this, url);
        }
    }

    /** Bridge calls go to handleCommand; other links to LVDOAdWebViewClient. */
    protected class MraidWebViewClient extends LVDOAdWebViewClient {

        public MraidWebViewClient(Activity activity, boolean isFromBanner) {
            super(activity, isFromBanner);
        }

        void openUrl(WebView view, String url) {
            super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if (MRAID_SCHEME.equals(uri.getScheme())) {
                Map<String, String> params = new HashMap<String, String>();
                for (String name : uri.getQueryParameterNames()) {
                    // For a repeated name, getQueryParameter returns the first value.
                    params.put(name, uri.getQueryParameter(name));
                }
                handleCommand(uri.getHost(), params);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            onPageLoaded();
        }
    }
}
