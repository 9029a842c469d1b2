/*
 * Sends HTTP requests to one fixed URL, either as a GET that returns the body as a string or as a
 * POST with a gzip-compressed body. Both paths open the connection through openConnection, which
 * for https URLs first installs a TLS socket factory for the whole process, then apply caching and
 * timeout settings and a set of device-description headers. The screen size and tablet flag used
 * in those headers are worked out on first use and kept in static fields. A response is
 * decompressed when any of its header values contains "gzip".
 */
package com.elmelia.ads.mediation;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

class HttpClient {
	private URL url;

	private boolean https;
	
	public HttpClient(String url) throws MalformedURLException {
		this.url = new URL(url);
		if (url.toLowerCase().startsWith("https://")) {
			https = true;
		}
	}
	
	private URLConnection openConnection() throws IOException {
		if (https) {
			// make sure SSL is initialized before openConnection() is called
			initializeSsl();
		}
		return url.openConnection();
	}

	private static void initSslContext() throws Exception {
		// Uses the platform's default trust managers and hostname verification
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, null, new SecureRandom());
		// This replaces the default socket factory for every HttpsURLConnection in the process,
		// not only connections made by this client.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}

	/**
	 * No caching, and a fixed 10000 ms read timeout alongside the shared connect timeout.
	 */
	private void configureConnection(URLConnection conn, boolean input, boolean output) {
		conn.setUseCaches(false);
		
		if (input) {
			conn.setDoInput(true);
		}
		
		if (output) {
			conn.setDoOutput(true);
		}

		conn.setConnectTimeout(LVDOConstants.HTTP_CONNECT_TIMEOUT_MILLIS);
		conn.setReadTimeout(10000);
	}

	/**
	 * Every method except DELETE gets a gzip-compressed body; DELETE leaves output disabled and
	 * never writes the payload. The response is read line by line and joined without separators,
	 * so "a\nb" comes back as "ab", and the status code is read after the body.
	 */
	private HttpResponse sendRequest(byte[] payload, String method)
			throws IOException {
		HttpResponse response = null;

		URLConnection conn = openConnection();

		configureConnection(conn, true, !method.equals("DELETE"));

		HttpURLConnection httpConn = (HttpURLConnection) conn;
		httpConn.setRequestMethod(method);
		
		applyDeviceHeaders(conn);
		
		conn.setRequestProperty("Content-Type", "application/gzip");
		conn.setRequestProperty("Content-Encoding", "gzip");
		conn.setRequestProperty("Accept-Encoding", "gzip");

		httpConn.setRequestMethod(method);

		GZIPOutputStream gzipper = null;
		BufferedReader in = null;
		
		try {
			if (!method.equals("DELETE")) {
				gzipper = new GZIPOutputStream(conn.getOutputStream());

				gzipper.write(payload);
				gzipper.flush();

				// Closing writes the gzip trailer; the reference is cleared so the finally block
				// does not close it a second time.
				gzipper.close();
				gzipper = null;
			}

			if (isGzipEncoded(conn) == false) {
				in = new BufferedReader(new InputStreamReader(conn
						.getInputStream(), "UTF-8"), 8192);
			} else {
				in = new BufferedReader(new InputStreamReader(
						new GZIPInputStream(conn.getInputStream()), "UTF-8"),
						8192);
			}

			StringBuilder result = new StringBuilder();
			String line = null;

			while ((line = in.readLine()) != null) {
				result.append(line);
			}

			in.close();
			in = null;

			response = new HttpResponse();
			response.body = result.toString();
			response.responseCode = httpConn.getResponseCode();

			return response;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// no big deal
				}
			}

			if (gzipper != null) {
				try {
					gzipper.close();
				} catch (IOException e) {
					// no big deal
				}
			}
		}
	}

	/**
	 * Reads to end of stream in 8192-byte chunks and decodes the whole body as UTF-8 at the end,
	 * so a character split between two chunks stays whole.
	 */
	private String readStream(InputStream inputStream) throws IOException {
		int bufferSize = 8192;

		ByteArrayOutputStream result = new ByteArrayOutputStream(bufferSize);
		byte[] b = new byte[bufferSize];
		int read = 0;

		while ((read = inputStream.read(b)) != -1) {
			result.write(b, 0, read);
		}

		return result.toString("UTF-8");
	}

	/**
	 * Every header value is scanned, not only Content-Encoding, so any header mentioning "gzip"
	 * (such as a Content-Type of application/gzip) triggers decompression. Each header is logged
	 * until the first match.
	 */
	private boolean isGzipEncoded(URLConnection conn) {
		Map<String, List<String>> headers = conn.getHeaderFields();

		if (headers != null) {
			Set<String> keys = headers.keySet();
			Iterator<String> iterator = keys.iterator();

			while (iterator.hasNext()) {
				String key = iterator.next();
				List<String> headerValues = headers.get(key);

				for (String h : headerValues) {
					ElmeliaLogger.d("HttpMessage", "header: "
							+ key + " / " + h);

					if (h.contains("gzip")) {
						ElmeliaLogger.d("HttpMessage", "Response contains gzip: "
								+ h);
						return true;
					}

				}
			}
		}

		return false;
	}
	
	/**
	 * Set only after a successful init, so a failure leaves it false and the next https request
	 * tries again.
	 */
	private static volatile boolean sslInitialized = false;

	public static void initializeSsl() {
		if (sslInitialized) {
			return;
		}

		try {
			initSslContext();
			sslInitialized = true;
		} catch (Exception e) {
			android.util.Log.e("HttpMessage", "initializeSSL", e);
		}
	}

	// we cache these values so we don't need to call the functions every time
	private static Point screenSize;

	/**
	 * A null value means the tablet check has not run yet.
	 */
	private static Boolean isTablet;

	/**
	 * The screen size and tablet flag are computed on the first call and reused by every later
	 * request from any client.
	 */
	static void applyDeviceHeaders(URLConnection conn) {
		if (screenSize == null) {
			try {
				WindowManager wm = (WindowManager) Chocolate
						.getApplicationContext().getSystemService(
								Context.WINDOW_SERVICE);

				screenSize = new Point();
				wm.getDefaultDisplay().getRealSize(screenSize);
			} catch (Throwable t) {
				ElmeliaLogger.e("HttpMessage",
						"error get screen size. use default 1536/2048. error: "
								+ t);
				// Any failure while reading the real display size falls back to 1536 by 2048.
				screenSize = new Point(); // default x,y = 0
				screenSize.x = 1536;
				screenSize.y = 2048;
			}
		}

		if (isTablet == null) {
			isTablet = LVDOAdUtil.isDeviceRealTablet(Chocolate
					.getApplicationContext());
		}

		// These headers are always sent, but with empty values.
		conn.setRequestProperty("Vdo-Is-Smarttv", "");
		conn.setRequestProperty("Vdo-Form-Factor", "");

		conn.setRequestProperty("vdo-deviceinfo-provider", "sdk");

		// The phone and tablet headers always carry opposite values from the same cached flag.
		conn.setRequestProperty("vdo-is-phone", (!isTablet) ? "true" : "false");
		conn.setRequestProperty("vdo-is-tablet", isTablet ? "true" : "false");
		conn.setRequestProperty("vdo-is-browser", "");

		conn.setRequestProperty("vdo-device-os", "android");
		conn.setRequestProperty("vdo-device-os-version", ""
				+ android.os.Build.VERSION.SDK_INT);
		conn.setRequestProperty("vdo-brand-name", android.os.Build.MANUFACTURER);
		conn.setRequestProperty("vdo-model-name", android.os.Build.MODEL);
		conn.setRequestProperty("vdo-resolution-width", "" + screenSize.x);
		conn.setRequestProperty("vdo-resolution-height", "" + screenSize.y);
		conn.setRequestProperty("vdo-ajax-support-javascript", "true");
	}

	/**
	 * Decompression is decided from the response headers, which are only available once
	 * getInputStream has made the request.
	 */
	public String getString() throws IOException {
		InputStream responseStream = null;
		HttpURLConnection urlConnection = null;

		try {
			URLConnection conn = openConnection();
			HttpURLConnection httpURLConnection = (HttpURLConnection) conn;
			urlConnection = httpURLConnection;

			configureConnection(conn, true, false);

			httpURLConnection.setRequestMethod("GET");

			applyDeviceHeaders(conn);
			conn.setRequestProperty("Accept-Encoding", "gzip");

			responseStream = conn.getInputStream();
			InputStream finalStream = null;

			if (isGzipEncoded(conn)) {
				finalStream = new GZIPInputStream(responseStream);
			} else {
				finalStream = responseStream;
			}

			return readStream(finalStream);
		} catch (IOException e) {
			// the connection is only released when the request fails
			if (urlConnection != null) {
				urlConnection.disconnect();
			}

			throw e;
		} finally {
			if (responseStream != null) {
				try {
					responseStream.close();
				} catch (Exception e) {
					ElmeliaLogger.e("HttpMessage", "getString()", e);
				}
			}
		}
	}

	public HttpResponse post(String payload) throws IOException {
		return sendRequest(payload.getBytes(), "POST");
	}

	/**
	 * Filled in by sendRequest; the body has its line breaks removed.
	 */
	static class HttpResponse {
		String body;
		int responseCode;

		@Override
		public String toString() {
			return "httpResponseCode: " + responseCode + "  response: " + body;
		}
	}
}
