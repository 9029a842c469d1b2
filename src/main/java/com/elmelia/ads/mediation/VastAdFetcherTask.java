/*
 * Fetches a VAST ad document in the background, follows wrapper documents to a bounded depth, and
 * reports the result to a callback on the UI thread. doInBackground checks connectivity and hands
 * the URL to fetchAndFollowWrappers. That method calls fetchVast for the first document and again
 * for each wrapped one, adding their media and click URLs to the first parser. The flags networkOk
 * and securityOk, the parser field and the first raw XML are written during the background work.
 * onPostExecute reads them and turns them into one error code or an onAdParsed call.
 */
package com.elmelia.ads.mediation;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This task handles fetching VAST from sever. It FIRST makes a request to tag
 * server to get and parse the XML. Then, while the parsed XML is a wrapper,
 * it requests and parses the wrapped XML, a limited number of times. It then
 * returns the MVDOVastXmlParser populated with the Urls and other XML data if
 * any.
 * 
 */
public class VastAdFetcherTask extends AsyncTask<String, Void, MVDOVastXmlParser> {
	
    /**
     * Held weakly so the task does not keep the Context alive; contextRef.get() may return null
     * once it has been collected.
     */
    private WeakReference<Context> contextRef;
    private FetchCallback callback;
    /**
     * Both flags are cleared only by background work and are checked first in onPostExecute,
     * network before security.
     */
    private boolean securityOk = true;
    private boolean networkOk = true;
    private MVDOVastXmlParser vastXmlParser;
    /**
     * Set by the parser's wrapper listener whenever a parsed document reports an ad tag URI, and
     * used as the next URL to fetch.
     */
    private String vastWrapperURL;
    private int wrapperCount;
    
    /**
     * Raw text of the first document fetched, attached to the parser in onPostExecute when the ad
     * has VPAID content.
     */
    private String vastXML;

	public VastAdFetcherTask(Context ctx, FetchCallback callback) {
		contextRef = new WeakReference<Context>(ctx);
	    this.callback = callback;

	    wrapperCount = 0;
	}
	
	private MVDOVastXmlParser fetchVast(String vastUrl) {
        ElmeliaLogger.d ( "MVDOAdFetcherTask", "MVDOAdFetcherTask.fetchVastAd() " + vastUrl );
        
		try {
			// Plain http URLs are refused outright. Clearing securityOk makes onPostExecute report
			// a security error unless the network check already failed.
			if(vastUrl.startsWith("http:")){
			    securityOk = false; 
			    return null;
			}
			String xml;
			// These two literal values load bundled raw resources instead of making a request.
			if(vastUrl.equals("test vast vpaid")){
				xml = LVDOAdUtil.getStringFromRawRes(contextRef.get(), R.raw.vast_vpaid);
			}else if(vastUrl.equals("test vast")){
				xml = LVDOAdUtil.getStringFromRawRes(contextRef.get(), R.raw.vast2);
			}else{
				xml = new HttpClient(vastUrl).getString();
			}
			// Responses of 32 characters or fewer count as no ad and give a null parser.
			if (xml != null && (xml.length() > 32)) {
				// Only the first document fetched is kept, so later wrapped documents never
				// replace it.
				if(this.vastXML == null)
					this.vastXML = xml;
				vastXmlParser = new MVDOVastXmlParser(new MVDOVastXmlParser.WrapperListener() {
					@Override
					public void onAdTagUri(String adTagURI) {
						LVDOAdUtil.log("MVDOAdFetcherTask", "Wrapper URL : " + adTagURI);
						vastWrapperURL = adTagURI;
					}
				},
						xml);
            }else{
				vastXmlParser = null;
			}

        } catch (SocketTimeoutException ste) {
        	
            // Each failure branch leaves both the field and the return value null, which
            // onPostExecute reports as NO_FILL.
            vastXmlParser = null;
            ElmeliaLogger.e("MVDOAdFetcherTask", "SocketTimeoutException : " + ste.getMessage());
             
        } catch (XmlPullParserException xppe) {
        	
            vastXmlParser = null;
        	ElmeliaLogger.e("MVDOAdFetcherTask", "XmlPullParserException : " + xppe.getMessage());
             
        } catch (IOException ioe) {
        	
            vastXmlParser = null;
        	ElmeliaLogger.e("MVDOAdFetcherTask", "IOException : " + ioe.getMessage());
             
        } catch(Exception ex){
        	
            vastXmlParser = null;
        	ElmeliaLogger.e("MVDOAdFetcherTask", "Exception : " + ex.getMessage());
        }
		
		return vastXmlParser;
	}

	/**
	 * Returns the first document's parser, with the media and click URLs of wrapped documents
	 * added to it.
	 */
	MVDOVastXmlParser fetchAndFollowWrappers(String vastUrl) {
		vastXmlParser = fetchVast(vastUrl);
		//Make sure we found vastwrapper else no need to do a fetch again.
		if (!TextUtils.isEmpty(vastWrapperURL)) {
			MVDOVastXmlParser vastWrapperParsed = vastXmlParser;
			final MVDOVastXmlParser outerParser = vastXmlParser;
			// wrapperCount is incremented after the comparison. With VAST_WRAPPER_MAX_LEVEL = 3,
			// the counts 0 to 3 pass, so at most four wrapped documents are fetched. The loop also
			// stops when a fetch fails or the latest document is not a wrapper.
			while(vastWrapperParsed!=null && vastWrapperParsed.isWrapper() && (wrapperCount++ <= LVDOConstants.VAST_WRAPPER_MAX_LEVEL)){
				LVDOAdUtil.log("MVDOAdFetcherTask", "Inside vastWrapperXmlParser.hasWrapper()");
				// vastWrapperURL holds whatever the most recent parse reported, so each pass
				// follows the URI found in the document fetched last.
				vastWrapperParsed = fetchVast(vastWrapperURL);
				// fetchVast also writes the field; the outer document stays the ad, with its own
				// impressions and trackers, and takes the wrapped click and media URLs.
				vastXmlParser = outerParser;
				LVDOAdUtil.log("MVDOAdFetcherTask", "wrapper media file url: " + vastXmlParser.getMediaUrl());

				if(vastWrapperParsed!=null){
					if(vastWrapperParsed.getClickThroughUrl()!=null){
						vastXmlParser.addAdTagUri(vastWrapperParsed.getClickThroughUrl());
					}
					if(vastWrapperParsed.getMediaUrl()!=null){
						vastXmlParser.addMediaFile(vastWrapperParsed.getMediaUrl());
					}
				}
				
			}

		} 
		return vastXmlParser;
	}
	
    @Override
    protected MVDOVastXmlParser doInBackground(String... params) {
        try{
        	
        	if(LVDOAdUtil.isInternetAvailable(contextRef.get())){
        		
            // The field and the return value are the same object. onPostExecute relies on this,
            // since it checks the field but passes the parameter to the callback.
            vastXmlParser = fetchAndFollowWrappers(params[0]);
            return vastXmlParser;
            
        	}else{
        		
        		// Without connectivity nothing is fetched, and the task ends with networkOk false.
        		networkOk = false;
        		
        		vastXmlParser = null;
        		
        		ElmeliaLogger.e("MVDOAdFetcherTask", "isNetworkAvailable : " + networkOk);
        	}
        	
        } catch(Throwable t){
            ElmeliaLogger.e("MVDOAdFetcherTask", "doInBackground failed : ", t);
            
            vastXmlParser = null;
            
            return null;
        }
        return null;
    }
    
    @Override
    protected void onPostExecute(final MVDOVastXmlParser vastParser) {
        super.onPostExecute(vastParser);
        LVDOAdUtil.runOnUiThread(new Runnable() {
            public void run() {
                // The checks run in a fixed order and stop at the first failure: network,
                // security, missing parser, then no media URL without VPAID.
                if (!networkOk) {
                    callback.onError(LVDOConstants.LVDOErrorCode.NETWORK_ERROR);
                    return;
                }
                if (!securityOk) {
                    callback.onError(LVDOConstants.LVDOErrorCode.SECURITY_ERROR);
                    return;
                }
                if (vastXmlParser == null) {
                    callback.onError(LVDOConstants.LVDOErrorCode.NO_FILL);
                    return;
                }
                // A parser with neither a media file nor VPAID content has nothing to play, so it
                // is reported as INTERNAL_ERROR.
                if (vastXmlParser.getMediaUrl() == null && !vastXmlParser.hasVpaid) {
                    callback.onError(LVDOConstants.LVDOErrorCode.INTERNAL_ERROR);
                    return;
                }
                if(vastXmlParser.hasVpaid && vastXML!=null){
                	//keep the first fetched vast xml on the parser when it carries vpaid.
                	vastXmlParser.extraText = vastXML;
                	vastXML = null;
                }
                
                ElmeliaLogger.d("MVDOAdFetcherTask", "Parsed vast response. isVpaid: " + vastXmlParser.hasVpaid);
                callback.onAdParsed(vastParser);
            }
        });
        
        
    }
    
    public interface FetchCallback{
        void onAdParsed(MVDOVastXmlParser vastParser);
        void onError(LVDOConstants.LVDOErrorCode errorType);

    }
}
