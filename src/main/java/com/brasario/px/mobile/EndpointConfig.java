/*
 * Holds the base URL and the two timeouts, and builds JSON HTTP connections from them. setBaseUrl
 * normalises the host so that callers can append a path that begins with "/".
 */
package com.brasario.px.mobile;

import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class EndpointConfig {
   String baseUrl = "https://events.example";
   /**
    * Timeouts are in milliseconds and stay 0 unless set elsewhere; HttpURLConnection treats 0 as
    * no timeout.
    */
   int connectTimeout;
   int readTimeout;

   // Falls back to the default host, adds an https scheme if missing and drops a trailing slash.
   public final EndpointConfig setBaseUrl(String url) {
      if (TextUtils.isEmpty(url)) {
         url = "https://events.example";
      }
      if (!url.startsWith("http")) {
         url = "https://" + url;
      }
      this.baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
      return this;
   }

   final HttpURLConnection openConnection(String url) throws IOException {
      HttpURLConnection connection = (HttpURLConnection)(new URL(url)).openConnection();
      connection.setConnectTimeout(this.connectTimeout);
      connection.setReadTimeout(this.readTimeout);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setDoInput(true);
      return connection;
   }
}
