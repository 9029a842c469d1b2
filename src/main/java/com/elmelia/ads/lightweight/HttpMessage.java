/*
 * Fetches a URL with one HTTP GET and returns the body as UTF-8 text. The constructor parses the
 * URL. getString opens the connection through openConnection, which first makes sure a default TLS
 * socket factory has been installed once per process. It then sets no caching and 10 second
 * timeouts, asks for gzip, and reads the whole stream, unwrapping it with GZIPInputStream when a
 * header mentions gzip. The static sslInitialized flag is shared by all instances.
 */
package com.elmelia.ads.lightweight;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

class HttpMessage {
  private URL url;
  private boolean secure = false;
  private static volatile boolean sslInitialized = false;

  public HttpMessage(String urlTemplate) {
    try {
      // A malformed URL is swallowed here and leaves url null, so such an instance cannot fetch.
      url = new URL(urlTemplate);
      if (urlTemplate.startsWith("https://")) secure = true;
    } catch (MalformedURLException e) {
    }
  }

  public String getString() throws IOException {
    InputStream input = null;
    String responseString = "";
    URLConnection urlConnection;
    HttpURLConnection connection = null;
    boolean gzip = false;
    try {
      urlConnection = openConnection();
      connection = (HttpURLConnection) urlConnection;
      configureConnection(connection, true, false);

      connection.setRequestMethod("GET");
      connection.setRequestProperty("Accept-Encoding", "gzip");

      input = connection.getInputStream();
      // Headers are read after getInputStream, once the response has arrived.
      gzip = isGzipResponse(urlConnection);
      ElmeliaLogger.d("HttpMessage", "getString() isGzip response: " + gzip + " url: " + url);
      if (gzip) {
        input = new GZIPInputStream(input);
      }
      responseString = readStream(input);
    } catch (IOException ex) {

      // The connection is disconnected only on an IOException, which is then rethrown; on success
      // only the stream is closed.
      if (connection != null) {
        connection.disconnect();
      }

      throw ex;
    } finally {
      try {
        if (input != null) {
          input.close();
        }

      } catch (Exception e2) {
        ElmeliaLogger.e("HttpMessage", "getString()", e2);
      }
    }

    return responseString;
  }

  private URLConnection openConnection() throws IOException {
    URLConnection urlConnection;

    ensureSslInitialized();
    if (secure) {
      urlConnection = openHttpsConnection();
    } else urlConnection = url.openConnection();

    return urlConnection;
  }

  private URLConnection openHttpsConnection() throws IOException {
    return (HttpsURLConnection) url.openConnection();
  }

  public static void installDefaultSslSocketFactory() throws Exception {
    SSLContext sc = SSLContext.getInstance("TLS");
    // Null trust managers keep the platform's certificate validation.
    sc.init(null, null, new SecureRandom());
    // This replaces the default factory for every HttpsURLConnection in the process.
    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
  }

  private void configureConnection(URLConnection conn, boolean input, boolean output) {
    conn.setUseCaches(false);
    if (input) conn.setDoInput(true);

    if (output) conn.setDoOutput(true);

    conn.setConnectTimeout(10000);
    conn.setReadTimeout(10000);
  }

  private String readStream(InputStream input) throws IOException {
    ByteArrayOutputStream response = new ByteArrayOutputStream(8192);
    byte[] buffer = new byte[8192];
    int length = 0;
    while ((length = input.read(buffer)) != -1) {
      response.write(buffer, 0, length);
    }

    // The body is decoded as UTF-8 whatever charset the server declares.
    return response.toString("UTF-8");
  }

  private boolean isGzipResponse(URLConnection urlConnection) {
    Map<String, List<String>> headerMap = urlConnection.getHeaderFields();
    if (headerMap != null) {
      Set<String> headerField = headerMap.keySet();

      for (String key : headerField) {
        for (String value : headerMap.get(key)) {
          ElmeliaLogger.d("HttpMessage", "header: " + key + " / " + value);
          // Any header value containing "gzip" counts, not only Content-Encoding.
          if (value.contains("gzip")) {
            ElmeliaLogger.d("HttpMessage", "Response contains gzip: " + value);
            return true;
          }
        }
      }
    }

    return false;
  }

  public static void ensureSslInitialized() {
    if (sslInitialized) {
      return;
    }
    try {
      installDefaultSslSocketFactory();
      // The flag is set only after success, so a failed install is retried on the next call.
      sslInitialized = true;
    } catch (Exception ex) {
      Log.e("HttpMessage", "initializeSSL", ex);
    }
  }
}
