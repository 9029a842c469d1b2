/*
 * Parses ad server responses: it reads an errorCode from an XML error response, and a priority
 * level plus a CPM price from an ad response. The XML methods walk the document with an
 * XmlPullParser and remember the last opened tag, so that a TEXT event is credited to that tag;
 * each end tag clears it. The price is not read as XML. It is cut out of the raw text as a JSON
 * fragment after "price":" and passed to org.json. Parser exceptions propagate, and AdFetcherTask
 * catches them.
 */
package com.elmelia.ads.lightweight;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class AdParser {

    static AdErrorResponse parseErrorCode(String responseBack) throws XmlPullParserException, IOException {
        AdErrorResponse response = new AdErrorResponse();
        int eventType;
        // Name of the open tag whose text is being read; it is reset to null on END_TAG, so text
        // after a closing tag is not taken as that tag's content.
        String currentTagName = null;

        // A new factory and parser are made on each call, so no parse state carries over between
        // calls.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(responseBack));
        eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:
                    //assigning current tag to a variable
                    currentTagName = getTagName(parser);
                    break;

                case XmlPullParser.END_TAG:
                    currentTagName = null;
                    break;

                case XmlPullParser.TEXT:
                    // The tag match ignores case; if errorCode appears more than once, the last
                    // text read wins.
                    if ("errorCode".equalsIgnoreCase(currentTagName)) {
                        response.setErrorCode(parser.getText());
                    }
                    break;

                default:
                    ElmeliaLogger.e("LVDOAdParser", "Invalid event type.");
            }
            eventType = parser.next();
        }

        // If no errorCode tag is found, the returned object's code stays null.
        return response;
    }

    /**
     * This method returns the name of the tag while parsing the document.
     *
     * @param parser the parser reading the document
     * @return {@code String} representing the name of the tag being parsed
     */
    private static String getTagName(XmlPullParser parser) {
        // Returns "" rather than null when getName throws, so the equalsIgnoreCase checks simply
        // fail.
        String tmpName = "";
        try {
            tmpName = parser.getName();
        } catch (Exception e) {
            ElmeliaLogger.info("LVDOAdParser", e);
        }
        return tmpName;
    }


    static HashMap<String, Number> parsePriorityMap(String adHtml) throws XmlPullParserException, IOException {
        float price;
        HashMap<String, Number> priceMap = new HashMap<>();

        int eventType;
        String currentTagName = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(adHtml));
        eventType = parser.getEventType();

        // Stays -1 when no PriorityLevel tag exists; non-numeric text, including surrounding
        // whitespace such as " 5", makes Integer.parseInt throw out of this method.
        int priorityLevel = -1;
        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:
                    //assigning current tag to a variable
                    currentTagName = getTagName(parser);
                    break;

                case XmlPullParser.END_TAG:
                    currentTagName = null;
                    break;

                case XmlPullParser.TEXT:
                    if ("PriorityLevel".equalsIgnoreCase(currentTagName)) {
                        priorityLevel = Integer.parseInt(parser.getText());
                    }
                    break;

                default:
                    Log.e("LVDOAdParser", "Invalid event type.");
            }
            eventType = parser.next();
        }
        //price
        price = parsePrice(adHtml);
        // Zero, negative values and failures, which come back as 0 or -1, all become -1.
        if (price <= 0) {
            price = -1;
        }

        // Autoboxing stores an Integer under "PriorityLevel" and a Float under "Price", the types
        // AdFetcherTask casts back to.
        priceMap.put("PriorityLevel", priorityLevel);
        priceMap.put("Price", price);

        return priceMap;
    }

    private static float parsePrice(String xhtml) {
        float price;
        String priceJson;
        String part1;
        try {
            //parse price
            Log.v("LVDOAdParser", "xhtml ..." + xhtml);
            // Only the first price block is used. Example: a response containing
            // "price":"{\"value\":\"2.5\"}" splits to {\"value\":\"2.5\"} here; the text is cut at
            // the first "}", the brace is restored and the backslashes are stripped, giving
            // {"value":"2.5"}, which parses to 2.5. Without the marker there is no element [1], so
            // the result is -1.
            part1 = xhtml.split("\"price\":\"")[1];
            Log.v("LVDOAdParser", "part1 xhtml..." + part1);
            // Pattern.quote makes split treat the brace as a literal character rather than regex
            // syntax.
            String[] pricePart = part1.split(Pattern.quote("}"));
            priceJson = pricePart[0] + "}";
            priceJson = priceJson.replace("\\", "");
            Log.v("LVDOAdParser", "PriceJson..." + priceJson);
            price = parsePriceJson(priceJson);
        } catch (ArrayIndexOutOfBoundsException e) {
            ElmeliaLogger.e("LVDOAdParser", "ArrayIndexOutOfBoundsException : " + e);
            price = -1;
        }

        return price;
    }

    private static float parsePriceJson(String priceJson) {
        float price;
        if (TextUtils.isEmpty(priceJson)) {
            // An empty fragment yields 0, which parsePriorityMap turns into -1.
            return 0;
        }

        try {
            JSONObject jsonPrice = new JSONObject(priceJson);
            Log.v("LVDOAdParser", "jsonPrice object.." + jsonPrice);
            // A missing "value" key throws JSONException and returns 0. A non-numeric value makes
            // Float.parseFloat throw NumberFormatException, which is not caught here and so leaves
            // parsePriorityMap.
            price = Float.parseFloat(jsonPrice.getString("value").toLowerCase());
            Log.v("LVDOAdParser", "Price Value in Json.." + price);
        } catch (JSONException e) {
            ElmeliaLogger.e("LVDOAdParser", "JSONException : " + e);
            return 0;
        }

        return price;
    }

}
