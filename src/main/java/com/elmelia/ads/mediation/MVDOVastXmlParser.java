/*
 * Parses a VAST XML string with Android's pull parser into one object holding media file URLs,
 * impression and tracking URLs, click URLs, skip offset, duration and extension values such as
 * price and priority level, and lets that object travel as a Parcelable. All parsing runs inside
 * the constructor: parse walks VAST, then Ad, then InLine or Wrapper, and each nested parse method
 * consumes exactly its own element, handing unknown children to skipTag so the cursor always ends
 * on that element's end tag. Wrapper ad tag URIs go to the optional WrapperListener, and
 * addAdTagUri and addMediaFile let callers append to the lists afterwards. writeToParcel and the
 * Parcel constructor must handle fields in the same order.
 */
package com.elmelia.ads.mediation;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MVDOVastXmlParser implements Parcelable {
    /**
     * Filled from the children of a Moat extension; each stays null when its element is absent,
     * and a repeated element overwrites the earlier value.
     */
    private String moatOnOffTag,moatPartnerCodeTag,advertiserTag,campaignTag,lineItemTag,creativeTag,siteAppTag,placementTag;
    /**
     * -1 means no Price element was parsed; a non-numeric Price makes Float.parseFloat throw
     * NumberFormatException out of the constructor.
     */
    private float price = -1f;
    private String clickThroughUrl, clickTrackingUrl;
    /**
     * Set when any Ad contains a Wrapper element; it is parcelled as a single byte.
     */
    private boolean wrapper;
    /**
     * Holds the Linear skipoffset attribute as written, an empty string when that attribute is
     * missing or blank, or a SkipAfterSeconds value padded to hh:mm:ss; whichever appears later in
     * the document wins.
     */
    private String skipOffset;
    private WrapperListener listener;
    /**
     * Parsing never adds to this list, because wrapper URIs go to the listener; only addAdTagUri
     * fills it, and getClickThroughUrl falls back to its last element.
     */
    private List<String> adTagUris = new ArrayList<>();
    private String templatesData, bluekaiScriptTag, duration;
    /**
     * Only non-empty MediaFile URLs whose type is video/mp4 (case ignored), in document order;
     * getMediaUrl returns the first.
     */
    private List<String> mediaFiles = new ArrayList<String>(2);
    /**
     * Impressions and trackings accumulate over every InLine and Wrapper in every Ad of the
     * document; the numbers are initial capacities, not limits.
     */
    private List<String> impressions= new ArrayList<String>(20);
    private List<Tracking> trackings= new ArrayList<Tracking>(20);
    /**
     * -1 means no PriorityLevel element was parsed.
     */
    private int priorityLevel = -1;
    /**
     * Set when any MediaFile declares apiFramework VPAID with type application/javascript;
     * writeToParcel does not write it, so a copy rebuilt from a Parcel has false here.
     */
    boolean hasVpaid;
    String extraText;

    /**
     * Parcelable factory; createFromParcel delegates to the private Parcel constructor.
     */
    public static final Parcelable.Creator<MVDOVastXmlParser> CREATOR = new Parcelable.Creator<MVDOVastXmlParser>() {
        public MVDOVastXmlParser createFromParcel(Parcel in) {
            return new MVDOVastXmlParser(in);
        }

        public MVDOVastXmlParser[] newArray(int size) {
            return new MVDOVastXmlParser[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one without the other
     * shifts every later value. readArrayList reads the length-then-values layout that writeArray
     * produces, so the lists come back as new ArrayLists.
     */
    private MVDOVastXmlParser(Parcel in) {
        priorityLevel = in.readInt();
        price = in.readFloat();
        clickThroughUrl = in.readString();
        clickTrackingUrl = in.readString();
        skipOffset = in.readString();
        duration = in.readString();
        templatesData = in.readString();
        bluekaiScriptTag = in.readString();
        moatOnOffTag = in.readString();
        moatPartnerCodeTag = in.readString();
        advertiserTag = in.readString();
        campaignTag = in.readString();
        lineItemTag = in.readString();
        creativeTag = in.readString();
        siteAppTag = in.readString();
        placementTag = in.readString();
        mediaFiles = in.readArrayList(String.class.getClassLoader());
        impressions = in.readArrayList(String.class.getClassLoader());
        // Trackings are appended to the field's initial empty list; a null or empty array leaves
        // it empty.
        Parcelable[] parcelableArray = in.readParcelableArray(Tracking.class.getClassLoader());
        if (parcelableArray != null && parcelableArray.length > 0) {
            for (int i = 0; i < parcelableArray.length; i++)
                trackings.add((Tracking)parcelableArray[i]);
        }
        wrapper = in.readByte() == 1;
        adTagUris = in.readArrayList(String.class.getClassLoader());
    }

    /**
     * Copies trackings into an array because writeParcelableArray takes an array, not a List.
     */
    private Parcelable[] toParcelableArray() {
        Parcelable[] parcelableArray = new Parcelable[trackings.size()];
        for (int i = 0; i < trackings.size(); i++)
            parcelableArray[i] = trackings.get(i);
        return parcelableArray;
    }

    /**
     * This listener can be used to receive adTagUri's from VAST XML wrappers.
     */
    interface WrapperListener {
        void onAdTagUri(String adTagUri);
    }

    /**
     * Create an MVDOVastXmlParser from a given VAST XML string.
     * @param listener A VAST wrapper listener (can be null). The listener is called whenever a
     *                 VAST wrapper is encountered and its ad tag URI is extracted.
     * @param vastXml The given VAST XML string.
     * @throws XmlPullParserException
     * @throws IOException
     */
    MVDOVastXmlParser(WrapperListener listener, String vastXml) throws XmlPullParserException, IOException {
        // The listener must be set before parse, since parseVastAdTagUri calls it during parsing,
        // before the constructor returns.
        this.listener = listener;
        parse(vastXml);
    }

    private void parse(String vastXml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing off, getName returns names as written, so a prefixed element
        // such as v:Ad does not match the tag constants.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(vastXml));
        // nextTag skips the prolog and whitespace to the root element, and require throws
        // XmlPullParserException unless that root is VAST.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, VAST_TAG);
        // Every child is fully consumed by parseAd or skipTag, so the first END_TAG reached at
        // this level is VAST's own and ends the loop.
        while (parser.next() != XmlPullParser.END_TAG) {
            // Text, whitespace and other non-start events between children are passed over.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals(AD_TAG)) {
                parseAd(parser);
            } else {
                skipTag(parser);
            }
        }
    }

    /**
     * An Ad may hold InLine, Wrapper or both; each one found is parsed into the same fields, so
     * values accumulate or overwrite rather than being kept per ad.
     */
    private void parseAd(final XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, AD_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();

            if(tagName.equals(IN_LINE)){
                ElmeliaLogger.i("MVDOVastXmlParser", "VAST file contains inline ad information.");
                parseInLine(parser);
            } else if (tagName.equals(WRAPPER_TAG)) {
                ElmeliaLogger.i("MVDOVastXmlParser", "VAST file contains wrapped ad information.");
                wrapper = true;
                parseWrapper(parser);
            } else {
                skipTag(parser);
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
            if (name != null && name.equals(MEDIA_FILE_TAG)) {
                // Attributes can only be read while the cursor is on the START_TAG, so they are
                // taken before readText moves past it.
                String mediaType = parser.getAttributeValue(null, MEDIA_TYPE_ATTRIBUTE);
                String apiFramework = parser.getAttributeValue(null, API_FRAMEWORK_ATTRIBUTE);
                parser.require(XmlPullParser.START_TAG, null, MEDIA_FILE_TAG);

                final String url = readText(parser);
                // An empty URL is dropped, and a URL of any type other than video/mp4 is only
                // logged.
                if (null != url && !"".equals(url)) {
                    if (mediaType != null && MEDIA_TYPE.equalsIgnoreCase(mediaType))
                        mediaFiles.add(url);
                }

                // This check is independent of the mp4 filter, so a JavaScript VPAID file sets
                // hasVpaid without being added to mediaFiles.
                if (apiFramework != null && apiFramework.equals("VPAID") && "application/javascript".equals(mediaType)) {
                    hasVpaid = true;
                }

                // After readText the cursor must sit on MediaFile's END_TAG; require throws if the
                // element held child elements instead of plain text.
                parser.require(XmlPullParser.END_TAG, null, MEDIA_FILE_TAG);

                ElmeliaLogger.i("MVDOVastXmlParser", "Media File url: " + url);
            } else {
                skipTag(parser);
            }
        }
    }

    /**
     * Handles the direct children of Extensions; Moat and Extension are parsed by their own
     * methods, and anything else is skipped whole.
     */
    private void parseExtensions(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, EXTENSIONS_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            ElmeliaLogger.i("MVDOVastXmlParser","vast extensions tag names : "+name);
            if (name!=null&&name.equals(TEMPLATES_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, TEMPLATES_TAG);
                templatesData = readText(parser);
                ElmeliaLogger.i("MVDOVastXmlParser", "templatesData: " + templatesData);
                parser.require(XmlPullParser.END_TAG, null, TEMPLATES_TAG);
            } else if (name!=null&&name.equals(BLUEKAI_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, BLUEKAI_TAG);
                bluekaiScriptTag = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, BLUEKAI_TAG);
                ElmeliaLogger.i("MVDOVastXmlParser", "bluekai script: " + bluekaiScriptTag);
            } else if (name!=null&&name.equals(SKIP_AFTER_SECONDS)) {
                parser.require(XmlPullParser.START_TAG, null, SKIP_AFTER_SECONDS);
                skipOffset = readText(parser);
                // Pads a seconds-only value to hh:mm:ss, e.g. "5" becomes "00:00:05" and "15"
                // becomes "00:00:15"; longer values, and an empty one, are kept unchanged.
                if(skipOffset.length()==1)
                    skipOffset = "00:00:0"+skipOffset;
                else if(skipOffset.length()==2)
                    skipOffset = "00:00:"+skipOffset;
                parser.require(XmlPullParser.END_TAG, null, SKIP_AFTER_SECONDS);
            } else if (name!=null&&name.equals(MOAT_TAG)) {
                parseMoat(parser);
            } else if (name!=null&&name.equals(EXTENSION_TAG)) {
                parseExtension(parser);
            } else {
                skipTag(parser);
            }
        }
    }
    /**
     * Reads the Price and PriorityLevel values nested inside one Extension element.
     */
    private void parseExtension(XmlPullParser parser) throws IOException, XmlPullParserException{
        parser.require(XmlPullParser.START_TAG, null, EXTENSION_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            ElmeliaLogger.d(TAG, "TAG NAME IN EXTENSION : " + name);
            if (name!=null&&name.equals(PRICE_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, PRICE_TAG);
                String price = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, PRICE_TAG);
                // The local String named price shadows the field, hence this.price.
                this.price = Float.parseFloat(price);
                Log.d(TAG, "Price Tag Value : " + this.price);
            }else if (name!=null&&name.equals(PRIORITY_LEVEL_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, PRIORITY_LEVEL_TAG);
                String prioritylevel = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, PRIORITY_LEVEL_TAG);
                // Empty or non-integer text makes Integer.parseInt throw NumberFormatException,
                // which escapes the constructor.
                this.priorityLevel = Integer.parseInt(prioritylevel);
                ElmeliaLogger.d(TAG, "Priority Tag Value : " + this.priorityLevel);
            }else {
                skipTag(parser);
            }
        }
    }
    /**
     * Stores each known Moat child as trimmed text; unknown children are skipped.
     */
    private void parseMoat(XmlPullParser parser) throws IOException, XmlPullParserException{
        parser.require(XmlPullParser.START_TAG, null, MOAT_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name!=null&&name.equals(MOAT_ON_OFF_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, MOAT_ON_OFF_TAG);
                moatOnOffTag = readText(parser);
                ElmeliaLogger.i("MVDOVastXmlParser", "moatOnOffTag: " + moatOnOffTag);
                parser.require(XmlPullParser.END_TAG, null, MOAT_ON_OFF_TAG);
            } else if (name!=null&&name.equals(MOAT_PARTNER_CODE_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, MOAT_PARTNER_CODE_TAG);
                moatPartnerCodeTag = readText(parser);
                ElmeliaLogger.i("MVDOVastXmlParser", "moatPartnerCodeTag: " + moatPartnerCodeTag);
                parser.require(XmlPullParser.END_TAG, null, MOAT_PARTNER_CODE_TAG);
            } else if (name!=null&&name.equals(ADVERTISER_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, ADVERTISER_TAG);
                advertiserTag = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, ADVERTISER_TAG);
                ElmeliaLogger.i("MVDOVastXmlParser", "advertiserTag: " + advertiserTag);
            } else if (name!=null&&name.equals(CAMPAIGN_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, CAMPAIGN_TAG);
                campaignTag = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, CAMPAIGN_TAG);
                ElmeliaLogger.i("MVDOVastXmlParser", "campaignTag: " + campaignTag);
            } else if (name!=null&&name.equals(LINE_ITEM_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, LINE_ITEM_TAG);
                lineItemTag = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, LINE_ITEM_TAG);
                ElmeliaLogger.i("MVDOVastXmlParser", "lineItemTag: " + lineItemTag);
            } else if (name!=null&&name.equals(CREATIVE_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, CREATIVE_TAG);
                creativeTag = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, CREATIVE_TAG);
                ElmeliaLogger.i("MVDOVastXmlParser", "creativeTag: " + creativeTag);
            } else if (name!=null&&name.equals(SITEAPP_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, SITEAPP_TAG);
                siteAppTag = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, SITEAPP_TAG);
                ElmeliaLogger.i("MVDOVastXmlParser", "siteAppTag: " + siteAppTag);
            } else if (name!=null&&name.equals(PLACEMENT_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, PLACEMENT_TAG);
                placementTag = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, PLACEMENT_TAG);
                ElmeliaLogger.i("MVDOVastXmlParser", "placementTag: " + placementTag);
            } else {
                skipTag(parser);
            }
        }
    }
    /**
     * Each Tracking element becomes a Tracking built from its event attribute, its URL text and an
     * offset; the offset is read only for the "progress" event and is "" for all others.
     */
    private void parseTrackingEvents(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, TRACKING_EVENTS_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name!=null&&name.equals(TRACKING_TAG)) {
                // A missing event attribute gives null, which is passed to Tracking unchanged; a
                // progress event without an offset attribute likewise passes a null offset.
                String event = parser.getAttributeValue(null, EVENT_ATTRIBUTE);
                String offset = "";
                if (event != null && TRACKING_PROGRESS.equals(event))
                    offset = parser.getAttributeValue(null, OFFSET_ATTRIBUTE);

                parser.require(XmlPullParser.START_TAG, null, TRACKING_TAG);
                trackings.add(new Tracking(event, readText(parser), offset));
                parser.require(XmlPullParser.END_TAG, null, TRACKING_TAG);
            } else {
                skipTag(parser);
            }
        }
        ElmeliaLogger.d("TAG", "TRACKING SIZE : " + trackings.size());
    }

    /**
     * Keeps only one ClickThrough and one ClickTracking URL; a repeated element overwrites the
     * earlier one.
     */
    private void parseVideoClicks(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VIDEO_CLICKS_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name!=null&&name.equals(CLICK_THROUGH_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, CLICK_THROUGH_TAG);
                clickThroughUrl = readText(parser);
                LVDOAdUtil.log(TAG,"Video click through url: " + clickThroughUrl);
                parser.require(XmlPullParser.END_TAG, null, CLICK_THROUGH_TAG);
            } else if (name!=null&&name.equals(CLICK_TRACKING_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, CLICK_TRACKING_TAG);
                clickTrackingUrl = readText(parser);
                LVDOAdUtil.log(TAG,"Video click tracking url: " + clickTrackingUrl);
                parser.require(XmlPullParser.END_TAG, null, CLICK_TRACKING_TAG);
            } else {
                skipTag(parser);
            }
        }
    }

    /**
     * Reads a Linear creative's duration text and delegates its tracking events, media files and
     * video clicks to the matching methods.
     */
    private void parseLinear(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, LINEAR_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name!=null&&name.equals(DURATION_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, DURATION_TAG);
                duration = readText(parser);
                parser.require(XmlPullParser.END_TAG, null, DURATION_TAG);
                LVDOAdUtil.log(TAG, "Video duration: " + duration);
            } else if (name!=null&&name.equals(TRACKING_EVENTS_TAG)) {
                parseTrackingEvents(parser);
            } else if (name!=null&&name.equals(MEDIA_FILES_TAG)) {
                parseMediaFiles(parser);
            } else if (name!=null&&name.equals(VIDEO_CLICKS_TAG)) {
                parseVideoClicks(parser);
            } else {
                skipTag(parser);
            }
        }
    }

    /**
     * For each Linear, skipOffset is reset before parsing, so a later Linear without a skipoffset
     * attribute clears a value set by an earlier one.
     */
    private void parseCreative(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, CREATIVE_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (null != name && name.equals(LINEAR_TAG)) {
                // The attribute must be read here, while the cursor is on Linear's START_TAG,
                // before parseLinear moves past it; a non-blank value is stored untrimmed.
                final String temp = parser.getAttributeValue(null, SKIPOFFSET_ATTRIBUTE);
                if(null!=temp && temp.trim().length()>0)
                    skipOffset = temp;
                else
                    skipOffset = "";
                parseLinear(parser);
            } else {
                skipTag(parser);
            }
        }
    }

    /**
     * Only Creative children are parsed; any other child is skipped whole.
     */
    private void parseCreatives(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, CREATIVES_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name!=null&&name.equals(CREATIVE_TAG)) {
                parseCreative(parser);
            } else {
                skipTag(parser);
            }
        }
    }

    /**
     * The URI is handed to the listener at once and is not stored in adTagUris; with no listener
     * it is logged and dropped.
     */
    private void parseVastAdTagUri(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, VAST_AD_TAG_URI_TAG);
        String uri = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, VAST_AD_TAG_URI_TAG);
        if (listener != null) {
            listener.onAdTagUri(uri);
        } else {
            ElmeliaLogger.e("MVDOVastXmlParser", "No listener set for wrapped VAST xml.");
        }
    }

    /**
     * Reads the same children as parseInLine, plus VASTAdTagURI, which goes to the listener.
     */
    private void parseWrapper(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, WRAPPER_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name!=null&&name.equals(IMPRESSION_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, IMPRESSION_TAG);
                String impressionUrl = readText(parser);
                impressions.add(impressionUrl);
                parser.require(XmlPullParser.END_TAG, null, IMPRESSION_TAG);
                LVDOAdUtil.log(TAG,"Impression tracker url: " + impressions);
            } else if (name!=null&&name.equals(CREATIVES_TAG)) {
                parseCreatives(parser);
            } else if (name!=null&&name.equals(EXTENSIONS_TAG)) {
                ElmeliaLogger.d(TAG,"inside VAST_EXTENSIONS_TAG");
                parseExtensions(parser);
            } else if (name!=null&&name.equals(VAST_AD_TAG_URI_TAG)) {
                parseVastAdTagUri(parser);
            } else {
                skipTag(parser);
            }
        }
    }

    /**
     * Reads impressions, creatives and extensions of an inline ad; VASTAdTagURI is skipped here,
     * so only wrappers reach the listener.
     */
    private void parseInLine(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, IN_LINE);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name!=null&&name.equals(IMPRESSION_TAG)) {
                parser.require(XmlPullParser.START_TAG, null, IMPRESSION_TAG);
                String impressionUrl = readText(parser);
                impressions.add(impressionUrl);
                parser.require(XmlPullParser.END_TAG, null, IMPRESSION_TAG);
                LVDOAdUtil.log(TAG,"Impression tracker url: " + impressions);
            } else if (name!=null&&name.equals(CREATIVES_TAG)) {
                parseCreatives(parser);
            } else if (name!=null&&name.equals(EXTENSIONS_TAG)) {
                ElmeliaLogger.d(TAG,"inside VAST_EXTENSIONS_TAG");
                parseExtensions(parser);
            } else {
                skipTag(parser);
            }
        }
    }

    /**
     * Consumes the current element and all its descendants, leaving the cursor on its END_TAG as
     * every calling loop expects. For <A><B/></A>: depth starts at 1, <B> raises it to 2, </B>
     * lowers it to 1, and </A> brings it to 0, so it stops there. Text events leave depth
     * unchanged.
     */
    private void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * next() merges text and CDATA into one TEXT event, so CDATA-wrapped URLs are read too;
     * nextTag then moves to the element's end tag. An element with no text, such as <Duration/>,
     * goes straight to END_TAG and gives "". The result is always trimmed.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        } else {
            ElmeliaLogger.w("MVDOVastXmlParser", "No text: " + parser.getName());
        }
        return result.trim();
    }

    /**
     * Returns null for a null or empty list, or when the first entry is null or empty; later
     * entries are never consulted.
     */
    private String firstOf(List<String> list) {
        if (list == null || list.size() == 0) {
            return null;
        }
        // If string is null or empty then return null
        if (TextUtils.isEmpty(list.get(0))){
            return null;
        }
        return list.get(0);
    }

    /**
     * Converts a tracking offset to whole seconds. With duration 30, "25%" gives 30*25/100 = 7,
     * since integer division drops the .5; "00:01:05" gives 0*3600 + 1*60 + 5 = 65; "01:05" gives
     * 65; "12" gives 12. Four or more colon-separated parts fall through to 0, and parse errors
     * are caught by progressOffsetToSeconds.
     */
    private int toSeconds(final int duration, final String offset){
        if(offset.contains("%")){
            final String temp[] = offset.split("%");
            // A value with nothing before the percent sign counts as 0.
            if(TextUtils.isEmpty(temp[0]))
                return 0;
            final int percent = Integer.parseInt(temp[0]);
            return (duration*percent)/100;
        } else if(offset.contains(":")){
            final String temp[] = offset.split(":");
            // split drops trailing empty strings, so "5:" yields one part and gives 5.
            if(temp.length==1)
                return Integer.parseInt(temp[0]);
            else if(temp.length==2)
                return Integer.parseInt(temp[0])*60 + Integer.parseInt(temp[1]);
            else if(temp.length==3)
                return Integer.parseInt(temp[0])*3600 + Integer.parseInt(temp[1])*60 + Integer.parseInt(temp[2]);
        } else{
            return Integer.parseInt(offset);
        }
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must write fields in the same order the Parcel constructor reads them; listener, hasVpaid
     * and extraText are not written.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(priorityLevel);
        out.writeFloat(price);
        out.writeString(clickThroughUrl);
        out.writeString(clickTrackingUrl);
        out.writeString(skipOffset);
        out.writeString(duration);
        out.writeString(templatesData);
        out.writeString(bluekaiScriptTag);
        out.writeString(moatOnOffTag);
        out.writeString(moatPartnerCodeTag);
        out.writeString(advertiserTag);
        out.writeString(campaignTag);
        out.writeString(lineItemTag);
        out.writeString(creativeTag);
        out.writeString(siteAppTag);
        out.writeString(placementTag);
        out.writeArray(mediaFiles.toArray());
        out.writeArray(impressions.toArray());
        out.writeParcelableArray(toParcelableArray(), 0);
        out.writeByte((byte) (wrapper ? 1 : 0));
        out.writeArray(adTagUris.toArray());
    }

    public float getPrice() {
        return price;
    }

    /**
     * Returns the live list, so changes by a caller affect this object.
     */
    List<String> getImpressions() {
        return impressions;
    }

    String getMediaUrl() {
        return firstOf(mediaFiles);
    }

    List<Tracking> getTrackings() {
        return trackings;
    }

    /**
     * Builds a new list on each call of the URLs whose Tracking event id equals forEvent, in
     * document order; the list is empty when none match.
     */
    List<String> getTrackingUrls(int forEvent) {
        Iterator<Tracking> iterator = trackings.iterator();
        List<String> list = new ArrayList<>();
        while (iterator.hasNext()) {
            Tracking tracking = iterator.next();
            if (tracking.getEventId() == forEvent)
                list.add(tracking.getUrl());
        }

        return list;
    }

    String getSkipOffset() {return skipOffset;}

    void setSkipOffset(String skipOffset) { this.skipOffset = skipOffset; }

    /**
     * Falls back to the last added ad tag URI only when no ClickThrough was parsed; an empty
     * ClickThrough element gives "", which is not null, so no fallback happens.
     */
    String getClickThroughUrl() {
        if (clickThroughUrl == null && adTagUris != null && !adTagUris.isEmpty()) {
            return adTagUris.get(adTagUris.size() - 1);
        }
        return clickThroughUrl;
    }

    /**
     * The returned list holds at most one URL, as only the last ClickTracking is kept.
     */
    List<String> getClickTrackingUrls() {
        List<String> clickTrackingUrls = new ArrayList<String>();
        if (clickTrackingUrl != null) {
            clickTrackingUrls.add(clickTrackingUrl);
        }
        return clickTrackingUrls;
    }

    /**
     * The only way adTagUris grows; the most recently added URI is the click-through fallback.
     */
    void addAdTagUri(String wrapperUri) {
        adTagUris.add(wrapperUri);
    }

    /**
     * No mp4 filter applies here, and the URL goes after any parsed ones, so getMediaUrl still
     * returns the first parsed URL when one exists.
     */
    void addMediaFile(String videoUrl) {
        mediaFiles.add(videoUrl);
    }

    boolean isWrapper() {
        return wrapper;
    }

    String getTemplates() {
        return templatesData;
    }

    int getPriorityLevel() {
        return priorityLevel;
    }

    String getBluekaiTag() {
        return bluekaiScriptTag;
    }

    /**
     * A null or empty offset gives 0; otherwise the trimmed offset goes to toSeconds, and any
     * exception there is logged and also gives 0.
     */
    int progressOffsetToSeconds(final int duration, final String offset) {
        try{
            if(TextUtils.isEmpty(offset))
                return 0;
            return toSeconds(duration, offset.trim());
        } catch(Exception e){
            ElmeliaLogger.e("MVDOVastXmlParser","Exception convertProgressOffsetToSeconds : "+e);
            return 0;
        }
    }

    private static final String TAG = "MVDOVastXmlParser";

    /**
     * Element names are matched with String.equals, so they are case-sensitive; only the media
     * type is compared ignoring case.
     */
    private static final String VAST_TAG = "VAST";
    private static final String AD_TAG = "Ad";
    private static final String WRAPPER_TAG = "Wrapper";
    private static final String VAST_AD_TAG_URI_TAG = "VASTAdTagURI";

    private static final String TEMPLATES_TAG = "Templates";
    private static final String IN_LINE = "InLine";
    private static final String SKIP_AFTER_SECONDS = "SkipAfterSeconds";
    private static final String BLUEKAI_TAG = "BluekaiTag";
    private static final String MOAT_TAG = "Moat";
    private static final String MOAT_ON_OFF_TAG = "MoatOnOff";
    private static final String MOAT_PARTNER_CODE_TAG = "MoatPartnerCode";
    private static final String PLACEMENT_TAG = "Placement";
    private static final String SITEAPP_TAG = "SiteApp";
    private static final String CREATIVE_TAG = "Creative";
    private static final String CAMPAIGN_TAG = "Campaign";
    private static final String LINE_ITEM_TAG = "LineItem";
    private static final String EXTENSION_TAG = "Extension";
    private static final String PRIORITY_LEVEL_TAG = "PriorityLevel";
    private static final String ADVERTISER_TAG = "Advertiser";
    private static final String PRICE_TAG = "Price";

    // Creative Tags
    private static final String CREATIVES_TAG = "Creatives";
    private static final String DURATION_TAG = "Duration";
    private static final String LINEAR_TAG = "Linear";
    private static final String TRACKING_EVENTS_TAG = "TrackingEvents";
    private static final String MEDIA_FILES_TAG = "MediaFiles";
    private static final String VIDEO_CLICKS_TAG = "VideoClicks";
    private static final String CLICK_THROUGH_TAG = "ClickThrough";
    private static final String CLICK_TRACKING_TAG = "ClickTracking";
    private static final String MEDIA_FILE_TAG = "MediaFile";

    // Attributes
    private static final String SKIPOFFSET_ATTRIBUTE = "skipoffset";
    private static final String EVENT_ATTRIBUTE = "event";
    private static final String OFFSET_ATTRIBUTE = "offset";
    private static final String TRACKING_TAG = "Tracking";
    private static final String IMPRESSION_TAG = "Impression";
    private static final String TRACKING_PROGRESS = "progress";
    private static final String MEDIA_TYPE = "video/mp4";
    private static final String MEDIA_TYPE_ATTRIBUTE = "type";
    private static final String API_FRAMEWORK_ATTRIBUTE = "apiFramework";
    private static final String EXTENSIONS_TAG = "Extensions";
}
