/*
 * Turns ad-server XML into objects with an XmlPullParser. Each method walks the event stream,
 * remembers the name of the latest open element, and copies the text found directly inside
 * selected elements into an LVDOAdConfig or LVDOErrorData. Element names match case-insensitively,
 * and each closing tag clears the remembered name, so text after a nested element's end is
 * ignored. Malformed XML makes both methods throw XmlPullParserException or IOException to the
 * caller.
 */
package com.elmelia.ads.lw;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LVDOAdParser
{
    private static String LOG_TAG = LVDOAdParser.class.getSimpleName();

    public static LVDOAdConfig parse(String xml) throws XmlPullParserException, IOException
    {
        LVDOAdConfig adConfig = new LVDOAdConfig();
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Namespace awareness makes getName return the local name, so prefixed tags still match
        // the plain names below.
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        xml.replace("<![CDATA[", "");
        xml.replace("]]>", "");
        parser.setInput(new StringReader(xml));

        int eventType = parser.getEventType();

        String tagName = null;

        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            switch (eventType)
            {

            case XmlPullParser.START_TAG:
                try
                {
                    // Remembers the innermost open element; the text that follows is assigned by
                    // this name.
                    tagName = parser.getName();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;

            case XmlPullParser.TEXT:
                // next() delivers CDATA sections and adjacent text as a single TEXT event, so
                // markup wrapped in CDATA lands here whole.
                if ("xhtml".equalsIgnoreCase(tagName))
                {
                    LVDOAdUtil.log(LOG_TAG, "text: " + parser.getText());
                    adConfig.setAdHtml(parser.getText());
                }
                else if ("isMraid".equalsIgnoreCase(tagName))
                {
                    // Only the exact text 1 turns MRAID on; anything else sets false, so " 1 "
                    // with spaces gives false.
                    if (parser.getText().equals("1"))
                    {
                        adConfig.setMraid(true);
                    }
                    else
                    {
                        adConfig.setMraid(false);
                    }
                }
                break;

            case XmlPullParser.END_TAG:
                // Clearing the name stops whitespace between elements from overwriting values; a
                // repeated element still overwrites, so the last one wins.
                tagName = null;
                break;
            default:
                break;

            }
            eventType = parser.next();
        }
        // Elements that never appear leave the defaults: null HTML and MRAID false.
        return adConfig;
    }

    /**
     * @param xml: input data
     * @return LVDOErrorData: encapsulated error data object
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static LVDOErrorData parseError(String xml) throws XmlPullParserException, IOException
    {
        // Fields stay unset when errorCode or errorReason is absent; validateAd then finds no
        // matching code and falls back to INTERNAL_ERROR.
        LVDOErrorData errorData = new LVDOErrorData();
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xml));

        int eventType = parser.getEventType();

        String tagName = null;

        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            switch (eventType)
            {

            case XmlPullParser.START_TAG:
                try
                {
                    tagName = parser.getName();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;

            case XmlPullParser.TEXT:
                // Same tag-tracking rule as parse: only text directly inside errorCode or
                // errorReason is kept.
                if ("errorCode".equalsIgnoreCase(tagName))
                {
                    errorData.setErrorCode(parser.getText());
                }
                else if ("errorReason".equalsIgnoreCase(tagName))
                {
                    errorData.setErrorMessage(parser.getText());
                }
                break;

            case XmlPullParser.END_TAG:
                tagName = null;
                break;
            default:
                break;

            }
            eventType = parser.next();
        }
        return errorData;
    }
}
