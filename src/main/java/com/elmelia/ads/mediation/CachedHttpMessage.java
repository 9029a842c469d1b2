/*
 * Serves an HTTP response from a file in the app's files directory. When the file exists, its
 * content is returned at once and a background thread fetches the remote response and rewrites the
 * file. When it does not, the remote response is fetched on the calling thread and written to the
 * file before returning.
 */
package com.elmelia.ads.mediation;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;

class CachedHttpMessage extends HttpClient {
	private String cacheFileName;
	private Context appContext;
	
	CachedHttpMessage(Context context, String cacheFileName, String urlStr) throws MalformedURLException {
		super(urlStr);
		this.cacheFileName = cacheFileName;
		this.appContext = context;
	}
	
	private String saveToCache(File cacheFile, String cachedMessage) throws IOException {
		String str = super.getString();
		if (cachedMessage!=null && str!=null && cachedMessage.equals(str)) {
			ElmeliaLogger.d("CachedHttpMessage", "no need to save response again (same as cache): "+cachedMessage.length());
			return cachedMessage;
		}	
		// FileWriter truncates the file, so the new response replaces the old one rather than
		// being appended.
		FileWriter fw =  new FileWriter(cacheFile);
		try {
			fw.write(str);
			fw.flush();
		} finally {
			fw.close();
		}
		ElmeliaLogger.d("CachedHttpMessage", "saved response into cache: "+(str!=null? str.length(): 0));
		return str;
	}
	
	@Override
	public String getString() throws IOException {
		String cacheFileStr = this.appContext.getFilesDir().getAbsolutePath()+"/"+this.cacheFileName;
		final File cacheFile = new File(cacheFileStr);
		FileReader fr = null;
		BufferedReader br = null;
		final StringBuilder b = new StringBuilder(12*1000);
		if (cacheFile.exists()) {
			fr = new FileReader(cacheFile);
			br = new BufferedReader(fr);
			String line = null;
			// Lines are joined without their line breaks, so the returned text is the file content
			// minus its line terminators.
			while ((line = br.readLine())!=null) {
				b.append(line);				
			}
			br.close();
			// The refresh only affects later calls; this call returns the copy already on disk.
			new Thread() {
				@Override
				public void run() {
					try {
						CachedHttpMessage.this.saveToCache(cacheFile, b.toString());						
					} catch (Exception e) {
						ElmeliaLogger.e("CachedHttpMessage", "getString() failed: ", e);
					}
				}				
			}.start();
			ElmeliaLogger.d("CachedHttpMessage", "returning cached response: "+b.length());
			return b.toString();
		} else {
			ElmeliaLogger.d("CachedHttpMessage", "fetching remote data");
			return this.saveToCache(cacheFile, null);
		}
		
	}
}
