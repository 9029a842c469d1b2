/*
 * Serves an HTTP response from a file in the app's files directory. When the file exists, its text
 * is returned at once, and a background thread refetches the URL and rewrites the file if the text
 * changed. Otherwise the request runs on the calling thread and its result is saved before being
 * returned. As a result, a caller can get the previous response, with the newer one appearing on
 * the next call.
 */
package com.elmelia.ads.lightweight;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

class CachedHttpMessage extends HttpMessage {

	private String fileName;
	private Context context;

	CachedHttpMessage(Context ctx, String filename, String url) {
		super(url);
		fileName = filename;
		context = ctx;
	}

	@Override
	public String getString() throws IOException {
		final String finalFilename = context.getFilesDir().getAbsolutePath() + "/" + fileName;
		final File file = new File(finalFilename);

		// Lines are appended without their terminators, so the returned text has its line breaks
		// removed. The value 12000 is only the starting capacity.
		final StringBuilder supplementalConfigBuilder = new StringBuilder(12000);
		if (file.exists()) {
			final BufferedReader reader = new BufferedReader(new FileReader(file));

			String line;
			while ((line = reader.readLine()) != null) {
				supplementalConfigBuilder.append(line);
			}
			reader.close();
			// return local file contents immediately and save remote contents to file in background
			new Thread() {
				@Override
				public void run() {
					try {
						saveToCache(file, supplementalConfigBuilder.toString());
					} catch (Exception e) {
						ElmeliaLogger.e("CachedHttpMessage", "getString() failed: ", e);
					}
				}
			}.start();
			ElmeliaLogger.d("CachedHttpMessage", "returning cached response: " + supplementalConfigBuilder.length());
			return supplementalConfigBuilder.toString();
		} else {
			ElmeliaLogger.d("CachedHttpMessage", "fetching remote data");
			return saveToCache(file, null);
		}
	}

	private String saveToCache(File file, String cache) throws IOException {
		// The remote fetch always happens here. When its text equals the cached text, nothing is
		// written and the cached string is returned.
		String remote = super.getString();
		if (cache != null && remote != null && cache.equals(remote)) {
			ElmeliaLogger.d("CachedHttpMessage", "no need to save response again (same as cache): " + cache.length());
			return cache;
		}

		// Written beside the cache and then renamed over it, so a concurrent read sees the old or
		// the new text whole.
		File tempFile = new File(file.getPath() + ".tmp");
		FileWriter fileWriter = new FileWriter(tempFile);
		try {
			fileWriter.write(remote);
			fileWriter.flush();
		} finally {
			fileWriter.close();
		}
		tempFile.renameTo(file);
		ElmeliaLogger.d("CachedHttpMessage", "saved response into cache: " + (remote != null ? remote.length() : 0));

		return remote;
	}
}
