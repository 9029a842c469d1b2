/*
 * Reads a VAST document from a string with an Android pull parser and collects what it holds for
 * one video ad: media file URLs, tracking and impression URLs, click URLs, duration, skip offset,
 * price, priority and several extension values. All parsing runs in the constructor, which walks
 * VAST, Ad, InLine or Wrapper, Creatives, Creative, Linear and their children. Each parse method
 * consumes its own element through to its end tag and skips any child it does not handle. Media,
 * tracking and impression results are appended to lists the caller hands in, and the other values
 * are stored in fields that getters return later. For a Wrapper, the VASTAdTagURI text is passed
 * to the WrapperListener during construction, and parsers for wrapped documents can be attached
 * with addWrapperParser so that a missing click-through URL is taken from the last one attached.
 */
package com.elmelia.ads.lightweight;

import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class MVDOVastXmlParser {
    private static final String LOG_TAG = "MVDOVastXmlParser";

    private WrapperListener listener;
    private String clickThroughUrl;
    private String clickTrackingUrl;
    /**
     * Holds either a Linear skipoffset attribute as written or a SkipAfterSeconds extension padded
     * to hh:mm:ss. Whichever is parsed last wins, and a Linear without skipoffset resets it to an
     * empty string.
     */
    private String skipAfterSeconds;
    private String duration;

    /**
     * These three lists belong to the caller and are appended to in place, never replaced, so
     * passing the same lists to several parsers accumulates entries across documents.
     */
    private List<Tracking> trackings;
    private List<String> mediaFileUrls;
    private List<String> impressionUrls;
    /**
     * Parsers for wrapped documents, in the order they were added. getClickThroughUrl reads only
     * the last one.
     */
    private volatile List<MVDOVastXmlParser> nestedVastXmlParserHandlerList = new ArrayList<MVDOVastXmlParser>();
    private volatile boolean isWrapper;

    private String templates;
    private String bluekaiScript;
    private String moatOnOff;
    private String moatPartnerCode;
    private String advertiser;
    private String campaign;
    private String lineItem;
    private String creative;
    private String siteApp;
    private String placement;
    /**
     * The value -1 in priorityLevel or pricing means no PriorityLevel or Price element was parsed.
     * A parsed value replaces it.
     */
    private int priorityLevel = -1;
    private float pricing = -1;

    /**
     * The whole document is parsed before the constructor returns. An XML or IO error, or a
     * NumberFormatException from a non-numeric Price or PriorityLevel, escapes from here and the
     * caller gets no parser. The listener may be called from inside this constructor while later
     * parts of the document are still unread.
     */
    MVDOVastXmlParser(final WrapperListener listener, final String input, final List<Tracking> trackings, final List<String> mediaFileUrls,
            final List<String> impressionTrackerUrl) throws XmlPullParserException, IOException {
        this.listener = listener;
        this.trackings = trackings;
        this.mediaFileUrls = mediaFileUrls;
        this.impressionUrls = impressionTrackerUrl;

        parseVast(input);
    }

    private static final String VAST_TAG = "VAST";
    private static final String INLINE_TAG = "InLine";
    private static final String WRAPPER_TAG = "Wrapper";
    private static final String VASTAD_TAG_URI = "VASTAdTagURI";
    private static final String PRICING_TAG = "Price";
    private static final String PRIORITY_LEVEL_TAG = "PriorityLevel";
    private static final String TRACKING_EVENTS_TAG = "TrackingEvents";
    private static final String MEDIA_FILES_TAG = "MediaFiles";
    private static final String VIDEO_CLICKS_TAG = "VideoClicks";
    private static final String CLICK_THROUGH_TAG = "ClickThrough";
    private static final String VAST_CLICK_TRACKING_TAG = "ClickTracking";
    private static final String VAST_IMPRESSION_TAG = "Impression";
    private static final String CREATIVE_TAG = "Creative";
    private static final String CREATIVES_TAG = "Creatives";
    private static final String LINEAR_TAG = "Linear";
    private static final String AD_TAG = "Ad";
    private static final String DURATION_TAG = "Duration";
    private static final String VAST_EXTENSIONS_TAG = "Extensions";
    private static final String VAST_TEMPLATE_TAG = "Templates";
    private static final String VAST_BLUEKAI_TAG = "BluekaiTag";
    private static final String VAST_SKIP_AFTER_TAG = "SkipAfterSeconds";
    private static final String VAST_MOAT_TAG = "Moat";
    private static final String VAST_MOAT_ON_OFF_TAG = "MoatOnOff";
    private static final String VAST_MOAT_PARTNER_CODE_TAG = "MoatPartnerCode";
    private static final String VAST_ADVERTISER_TAG = "Advertiser";
    private static final String VAST_CAMPAIGN_TAG = "Campaign";
    private static final String VAST_LINEITEM_TAG = "LineItem";
    private static final String VAST_CREATIVE_TAG = "Creative";
    private static final String VAST_SITE_APP_TAG = "SiteApp";
    private static final String VAST_PLACEMENT_TAG = "Placement";
    private static final String VAST_EXTENSION_TAG = "Extension";

    private void parseVast(String input) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, tag names are compared exactly as written, including any prefix.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(input));
        parser.nextTag();

        // As this is the first tag (after possible XML headers).
        parser.require(XmlPullParser.START_TAG, null, VAST_TAG);

        // Every handled child is consumed through its own end tag by the method that handles it,
        // so the END_TAG that ends this loop is the one closing VAST. Every parse method below
        // follows the same pattern.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals(AD_TAG)) {
                parseAd(parser);
            } else {
                skipElement(parser);
            }
        }
    }

    /**
     * An Ad may contain both InLine and Wrapper, and each one is parsed. Any other child is
     * skipped.
     */
    private void parseAd(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, AD_TAG);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals(INLINE_TAG)) {
                ElmeliaLogger.i(LOG_TAG, "VAST file contains inline ad information.");
                parseInLine(parser);
            }

            // The else-if stops a just-parsed InLine from reaching skipElement. The parser now
            // sits on InLine's end tag, and skipElement throws IllegalStateException when it is
            // not on a start tag.
            if (name.equals(WRAPPER_TAG)) {
                ElmeliaLogger.i(LOG_TAG, "VAST file contains wrapped ad information.");
                // This is set before the wrapper is parsed, so isWrapper() already returns true
                // when the listener receives the ad tag URI.
                isWrapper = true;
                parseWrapper(parser);
            } else if (!name.equals(INLINE_TAG)) {
                skipElement(parser);
            }
        }
    }

    private void parseMediaFiles(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, MEDIA_FILES_TAG);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            // A MediaFile is added only if its type is video/mp4, compared ignoring case, and its
            // trimmed text is non-empty. For example, type="VIDEO/MP4" is kept and
            // type="video/webm" is dropped, but both are still read through and logged.
            if (name != null && name.equals("MediaFile")) {
                // The attribute has to be read while the parser is on the start tag, before
                // readText moves past it.
                String type = parser.getAttributeValue(null, "type");
                parser.require(XmlPullParser.START_TAG, null, MediaFileUrl.TAG);
                String url = readText(parser);
                if (!"".equals(url) && type != null && MediaFileUrl.VIDEO_MP4.equalsIgnoreCase(type)) {
                    mediaFileUrls.add(url);
                }
                parser.require(XmlPullParser.END_TAG, null, MediaFileUrl.TAG);
                ElmeliaLogger.i(LOG_TAG, "Media File url: " + url);
            } else {
                skipElement(parser);
            }
        }
    }

    /**
     * Constants used by parseMediaFiles. TAG must equal the literal "MediaFile" that is checked
     * there.
     */
    class MediaFileUrl {
        static final String TAG = "MediaFile";
        static final String VIDEO_MP4 = "video/mp4";
    }

    /**
     * If the same child name appears more than once, the later element overwrites the earlier
     * value.
     */
    private void parseExtensions(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_EXTENSIONS_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            ElmeliaLogger.i(LOG_TAG, "vast extensions tag names : " + name);

            if (name != null && name.equals(VAST_TEMPLATE_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_TEMPLATE_TAG);
                templates = readText(parser);
                ElmeliaLogger.i(LOG_TAG, "templatesData: " + templates);
                parser.require(XmlPullParser.END_TAG, null, VAST_TEMPLATE_TAG);
            } else if (name != null && name.equals(VAST_BLUEKAI_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_BLUEKAI_TAG);
                bluekaiScript = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, VAST_BLUEKAI_TAG);
                ElmeliaLogger.i(LOG_TAG, "bluekai script: " + bluekaiScript);
            } else if (name != null && name.equals(VAST_SKIP_AFTER_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_SKIP_AFTER_TAG);
                skipAfterSeconds = readText(parser);
                // Short whole-second values are widened to hh:mm:ss form: "5" becomes "00:00:05"
                // and "15" becomes "00:00:15". Longer text such as "00:00:10" is kept as given.
                if (skipAfterSeconds.length() == 1) {
                    skipAfterSeconds = "00:00:0" + skipAfterSeconds;
                } else if (skipAfterSeconds.length() == 2) {
                    skipAfterSeconds = "00:00:" + skipAfterSeconds;
                }
                parser.require(XmlPullParser.END_TAG, null, VAST_SKIP_AFTER_TAG);

            } else if (name != null && name.equals(VAST_MOAT_TAG)) {
                parseMoat(parser);
            } else if (name != null && name.equals(VAST_EXTENSION_TAG)) {
                parseExtension(parser);
            } else {
                skipElement(parser);
            }
        }
    }

    /**
     * Reads Price into pricing and PriorityLevel into priorityLevel. The NumberFormatException
     * from text like "abc", or from an empty element, is not caught here and propagates out of the
     * constructor.
     */
    private void parseExtension(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_EXTENSION_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            ElmeliaLogger.d(LOG_TAG, "TAG NAME IN EXTENSION : " + name);

            if (name != null && name.equals(PRICING_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, PRICING_TAG);
                String priceElementValue = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, PRICING_TAG);
                setPrice(Float.parseFloat(priceElementValue));
                android.util.Log.d(LOG_TAG, "Price Tag Value : " + pricing);
            } else if (name != null && name.equals(PRIORITY_LEVEL_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, PRIORITY_LEVEL_TAG);
                String priorityElementValue = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, PRIORITY_LEVEL_TAG);
                priorityLevel = Integer.parseInt(priorityElementValue);

                ElmeliaLogger.d(LOG_TAG, "Priority Tag Value : " + priorityLevel);
            } else {
                skipElement(parser);
            }
        }

    }

    public float getPrice() {
        return pricing;
    }

    public void setPrice(float pricing) {
        this.pricing = pricing;
    }

    /**
     * Each recognised child's trimmed text goes into its own field. The Creative name here is the
     * same string as CREATIVE_TAG, but it is matched only inside Moat, so it never reaches
     * parseCreative.
     */
    private void parseMoat(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_MOAT_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name != null && name.equals(VAST_MOAT_ON_OFF_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_MOAT_ON_OFF_TAG);
                moatOnOff = readText(parser);
                ElmeliaLogger.i(LOG_TAG, "moatOnOffTag: " + moatOnOff);
                parser.require(XmlPullParser.END_TAG, null, VAST_MOAT_ON_OFF_TAG);
            } else if (name != null && name.equals(VAST_MOAT_PARTNER_CODE_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_MOAT_PARTNER_CODE_TAG);
                moatPartnerCode = readText(parser);
                ElmeliaLogger.i(LOG_TAG, "moatPartnerCodeTag: " + moatPartnerCode);
                parser.require(XmlPullParser.END_TAG, null, VAST_MOAT_PARTNER_CODE_TAG);
            } else if (name != null && name.equals(VAST_ADVERTISER_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_ADVERTISER_TAG);
                advertiser = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, VAST_ADVERTISER_TAG);
                ElmeliaLogger.i(LOG_TAG, "advertiserTag: " + advertiser);
            } else if (name != null && name.equals(VAST_CAMPAIGN_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_CAMPAIGN_TAG);
                campaign = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, VAST_CAMPAIGN_TAG);
                ElmeliaLogger.i(LOG_TAG, "campaignTag: " + campaign);
            } else if (name != null && name.equals(VAST_LINEITEM_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_LINEITEM_TAG);
                lineItem = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, VAST_LINEITEM_TAG);
                ElmeliaLogger.i(LOG_TAG, "lineItemTag: " + lineItem);
            } else if (name != null && name.equals(VAST_CREATIVE_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_CREATIVE_TAG);
                creative = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, VAST_CREATIVE_TAG);
                ElmeliaLogger.i(LOG_TAG, "creativeTag: " + creative);
            } else if (name != null && name.equals(VAST_SITE_APP_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_SITE_APP_TAG);
                siteApp = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, VAST_SITE_APP_TAG);
                ElmeliaLogger.i(LOG_TAG, "siteAppTag: " + siteApp);
            } else if (name != null && name.equals(VAST_PLACEMENT_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_PLACEMENT_TAG);
                placement = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, VAST_PLACEMENT_TAG);
                ElmeliaLogger.i(LOG_TAG, "placementTag: " + placement);
            } else {
                skipElement(parser);
            }
        }
    }

    private void parseTrackingEvents(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, TRACKING_EVENTS_TAG);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            // Each Tracking element becomes one entry, even when its URL is empty or its event is
            // unknown; an unknown event is stored as index -1.
            if (name != null && name.equals("Tracking")) {
                String event = parser.getAttributeValue(null, "event");
                String offset = "";

                // Only progress events read the offset, and it is kept raw, such as "00:00:10" or
                // "25%", for convertProgressOffsetToSeconds to resolve later. A missing attribute
                // gives null, which that method converts to 0. All other events keep an empty
                // offset.
                if (event != null && "progress".equals(event)) {
                    offset = parser.getAttributeValue(null, "offset");
                }

                parser.require(XmlPullParser.START_TAG, null, Tracking.TAG);
                String url = readText(parser);
                trackings.add(new Tracking(event, url, offset));
                parser.require(XmlPullParser.END_TAG, null, Tracking.TAG);
            } else {
                skipElement(parser);
            }
        }
        ElmeliaLogger.d("LOG_TAG", "TRACKING SIZE : " + trackings.size());
    }

    /**
     * Only one click-through URL and one click-tracking URL are kept. A repeated element replaces
     * the earlier one, so with two ClickTracking elements only the second survives.
     */
    private void parseVideoClicks(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VIDEO_CLICKS_TAG);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name != null && name.equals(CLICK_THROUGH_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, CLICK_THROUGH_TAG);
                clickThroughUrl = readText(parser);
                LVDOAdUtil.log(LOG_TAG, "Video click through url: " + clickThroughUrl);
                parser.require(XmlPullParser.END_TAG, null, CLICK_THROUGH_TAG);
            } else if (name != null && name.equals(VAST_CLICK_TRACKING_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_CLICK_TRACKING_TAG);
                clickTrackingUrl = readText(parser);
                LVDOAdUtil.log(LOG_TAG, "Video click tracking url: " + clickTrackingUrl);
                parser.require(XmlPullParser.END_TAG, null, VAST_CLICK_TRACKING_TAG);
            } else {
                skipElement(parser);
            }
        }
    }

    /**
     * Duration is stored as raw text, for example "00:00:30". Tracking, media and click children
     * go to their own parsers, which fill the shared lists.
     */
    private void parseLinear(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, LINEAR_TAG);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name != null && name.equals(DURATION_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, DURATION_TAG);
                duration = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, DURATION_TAG);
                LVDOAdUtil.log(LOG_TAG, "Video duration: " + duration);
            } else if (name != null && name.equals(TRACKING_EVENTS_TAG)) {
                parseTrackingEvents(parser);
            } else if (name != null && name.equals(MEDIA_FILES_TAG)) {
                parseMediaFiles(parser);
            } else if (name != null && name.equals(VIDEO_CLICKS_TAG)) {
                parseVideoClicks(parser);
            } else {
                skipElement(parser);
            }
        }
    }

    private void parseCreative(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, CREATIVE_TAG);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name != null && name.equals(LINEAR_TAG)) {
                // The attribute is read before parseLinear moves off the Linear start tag. A
                // missing or blank skipoffset clears skipAfterSeconds to an empty string, which
                // also discards a value set earlier by a SkipAfterSeconds extension.
                String offset = parser.getAttributeValue(null, "skipoffset");
                if (offset != null && offset.trim().length() > 0)
                    skipAfterSeconds = offset;
                else
                    skipAfterSeconds = "";

                parseLinear(parser);
            } else {
                skipElement(parser);
            }
        }
    }

    /**
     * Creatives are parsed in document order. Several Linear creatives all append to the shared
     * lists, while single-valued fields such as duration end up holding the last creative's
     * values.
     */
    private void parseCreatives(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, CREATIVES_TAG);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name != null && name.equals(CREATIVE_TAG)) {
                parseCreative(parser);
            } else {
                skipElement(parser);
            }
        }
    }

    /**
     * The trimmed URI is passed to the listener synchronously. When there is no listener, it is
     * only logged and not stored.
     */
    private void parseVastAdTagUri(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VASTAD_TAG_URI);
        final String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, VASTAD_TAG_URI);
        if (listener != null)
            listener.onAdTagUri(text);
        else
            ElmeliaLogger.e(LOG_TAG, "No listener set for wrapped VAST xml.");
    }

    /**
     * Works like parseInLine but also handles VASTAdTagURI. Impressions, tracking and media found
     * in the wrapper are collected exactly as inline ones are.
     */
    private void parseWrapper(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, WRAPPER_TAG);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name != null && name.equals(VAST_IMPRESSION_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_IMPRESSION_TAG);
                String text = readText(parser);
                // An empty Impression element adds an empty string, because readText returns ""
                // for it.
                impressionUrls.add(text);
                parser.require(XmlPullParser.END_TAG, null, VAST_IMPRESSION_TAG);
                LVDOAdUtil.log(LOG_TAG, "Impression tracker url: " + impressionUrls);
            } else if (name != null && name.equals(CREATIVES_TAG)) {
                parseCreatives(parser);
            } else if (name != null && name.equals(VAST_EXTENSIONS_TAG)) {
                ElmeliaLogger.d(LOG_TAG, "inside VAST_EXTENSIONS_TAG");
                parseExtensions(parser);
            } else if (name != null && name.equals(VASTAD_TAG_URI)) {
                parseVastAdTagUri(parser);
            } else {
                skipElement(parser);
            }
        }
    }

    private void parseInLine(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, INLINE_TAG);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name != null && name.equals(VAST_IMPRESSION_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, VAST_IMPRESSION_TAG);
                String text = readText(parser);
                impressionUrls.add(text);
                parser.require(XmlPullParser.END_TAG, null, VAST_IMPRESSION_TAG);
                LVDOAdUtil.log(LOG_TAG, "Impression tracker url: " + impressionUrls);
            } else if (name != null && name.equals(CREATIVES_TAG)) {
                parseCreatives(parser);
            } else if (name != null && name.equals(VAST_EXTENSIONS_TAG)) {
                ElmeliaLogger.d(LOG_TAG, "inside VAST_EXTENSIONS_TAG");
                parseExtensions(parser);
            } else {
                skipElement(parser);
            }
        }
    }

    /**
     * Counts nesting so that the whole subtree is consumed. For <A><B/></A>, depth goes 1, then 2
     * when B opens, 1 when B closes and 0 when A closes. That leaves the parser on A's end tag,
     * which is where the callers' loops expect it.
     */
    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            int next = parser.next();
            if (next == XmlPullParser.END_TAG) {
                --depth;
            } else if (next == XmlPullParser.START_TAG) {
                ++depth;
            }
        }
    }

    /**
     * The parser must be on a start tag. If text follows, it is returned trimmed and the parser
     * moves to the next tag, normally the element's end tag. For an empty element, next() already
     * lands on the end tag, so "" is returned and the callers' END_TAG checks still pass.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        } else {
            ElmeliaLogger.w(LOG_TAG, "No text: " + parser.getName());
        }
        return result.trim();
    }

    List<String> getImpressionUrls() {
        waitForWrapper();
        return impressionUrls;
    }

    /**
     * Returns the first collected URL, or null when none was collected. Only the first entry is
     * checked.
     */
    String getMediaFileUrl() {
        waitForWrapper();
        return firstNonEmpty(mediaFileUrls);
    }

    private String firstNonEmpty(List<String> list) {
        if (list == null || list.isEmpty() || TextUtils.isEmpty(list.get(0))) {
            return null;
        } else {
            return list.get(0);
        }
    }

    List<Tracking> getTrackings() {
        waitForWrapper();
        return trackings;
    }


    /**
     * Matches on the event index that Tracking stores, for example 2 for start or 6 for complete.
     * Entries with unknown events are returned only when -1 is passed.
     */
    List<String> getTrackingUrls(int event) {
        waitForWrapper();
        List<String> urls = new ArrayList<String>();
        for (Tracking tracking : trackings) {
            if (tracking.getEvent() == event) {
                urls.add(tracking.getUrl());
            }
        }
        return urls;
    }

    String getSkipAfterSeconds() {
        return skipAfterSeconds;
    }

    /**
     * Falls back to the most recently added nested parser, which applies the same rule in turn.
     * The result is the first non-null URL along the chain of last-added parsers.
     */
    String getClickThroughUrl() {
        waitForWrapper();
        String url = this.clickThroughUrl;
        if (url == null && nestedVastXmlParserHandlerList != null && !nestedVastXmlParserHandlerList.isEmpty()) {
            url = nestedVastXmlParserHandlerList.get(nestedVastXmlParserHandlerList.size() - 1).getClickThroughUrl();
        }
        return url;
    }

    /**
     * Returns a new list with at most one URL, from the last ClickTracking element read.
     */
    List<String> getClickTrackingUrls() {
        waitForWrapper();
        List<String> urls = new ArrayList<String>();
        if (clickTrackingUrl != null) {
            urls.add(clickTrackingUrl);
        }
        return urls;
    }


    private void waitForWrapper() {
        ElmeliaLogger.i(LOG_TAG, "waitForWrapper");
    }

    /**
     * Order matters here, because getClickThroughUrl consults only the last parser added.
     */
    void addWrapperParser(MVDOVastXmlParser xmlParser) {
        nestedVastXmlParserHandlerList.add(xmlParser);
    }

    boolean isWrapper() {
        return this.isWrapper;
    }

    /**
     * Called once for each VASTAdTagURI element, from inside the parser's constructor.
     */
    interface WrapperListener {
        void onAdTagUri(String url);
    }

    /**
     * Stores the event as its index in eventNames rather than as its name.
     */
    public class Tracking {
        final static String TAG = "Tracking";
        final String[] eventNames = {"finalReturn", "impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "mute", "unmute", "pause", "resume", "fullscreen", "close", "skip", "progress"};
        private int event;
        private String url;
        private String offset;

        public Tracking(String event, String url) {
            this.event = indexOfEvent(event);
            this.url = url;
            this.offset = "";
            LVDOAdUtil.log(LOG_TAG, "EVENT = " + this.event + "   URL = " + this.url + "   OFFSET = " + this.offset);
        }

        Tracking(String event, String url, String offset) {
            this.event = indexOfEvent(event);
            this.url = url;
            this.offset = offset;
            LVDOAdUtil.log(LOG_TAG, "EVENT = " + this.event + "   URL = " + this.url + "   OFFSET = " + this.offset);
        }

        /**
         * For example, "start" gives 2, "midpoint" gives 4 and "progress" gives 14. A null or
         * unknown name gives -1, because equals(null) is false.
         */
        int indexOfEvent(String event) {
            for (int i = 0; i < eventNames.length; i++) {
                if (eventNames[i].equals(event)) {
                    return i;
                }
            }
            return -1;
        }

        int getEvent() {
            return this.event;
        }

        String getUrl() {
            return url;
        }

        String getOffset() {
            return this.offset;
        }
    }

    String getTemplates() {
        return templates;
    }

    int getPriorityLevel() {
        return priorityLevel;
    }

    String getBluekaiScript() {
        return bluekaiScript;
    }

    String getMoatOnOff() {
        return moatOnOff;
    }

    String getMoatPartnerCode() {
        return moatPartnerCode;
    }

    String getAdvertiser() {
        return advertiser;
    }

    String getCampaign() {
        return campaign;
    }

    String getLineItem() {
        return lineItem;
    }

    String getCreative() {
        return creative;
    }

    String getSiteApp() {
        return siteApp;
    }

    String getPlacement() {
        return placement;
    }

    /**
     * Offsets resolve to 0 when they are null, empty or fail to parse, because any exception is
     * caught here. With duration 30, "25%" gives 7 (30*25/100, integer division). "01:30" gives
     * 90, "00:01:05" gives 65, "00:00:05.500" gives 5 and "45" gives 45.
     */
    int convertProgressOffsetToSeconds(int duration, String offset) {
        try {
            if (TextUtils.isEmpty(offset))
                return 0;
            offset = offset.trim();
            return parseOffset(duration, offset);
        } catch (Exception ex) {
            ElmeliaLogger.e(LOG_TAG, "Exception convertProgressOffsetToSeconds : " + ex);
            return 0;
        }
    }

    /**
     * Chooses the format by content: a percent sign first, then a colon, and otherwise a plain
     * whole number of seconds.
     */
    private int parseOffset(int duration, String offset) {
        if (offset.contains("%")) {
            String[] split = offset.split("%");
            // With a duration of 0, every percentage gives 0.
            if (!TextUtils.isEmpty(split[0])) {
                int percentage = Integer.parseInt(split[0]);
                return ((duration * percentage) / 100);
            }
            return 0;
        } else if (offset.contains(":")) {
            String[] split = offset.split(":");
            // String.split drops trailing empty parts, so "5:" gives one part and returns 5. Four
            // or more parts, such as "1:2:3:4", return 0.
            switch (split.length) {
                case 1: {
                    return Integer.parseInt(split[0]);
                }
                case 2: {
                    return 60 * Integer.parseInt(split[0]) + Integer.parseInt(split[1]);
                }
                case 3: {
                    // The seconds part may carry milliseconds, as in "00:00:05.500"; they are dropped.
                    return 3600 * Integer.parseInt(split[0]) + 60 * Integer.parseInt(split[1]) + (int) Float.parseFloat(split[2]);
                }
                default:
                    return 0;
            }
        } else {
            // Non-numeric text such as "abc" throws here, and convertProgressOffsetToSeconds turns
            // that into 0.
            return Integer.parseInt(offset);
        }
    }
}
