package com.brasario.px.mobile;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

final class HttpTransport {

   final String url;
   final EndpointConfig config;

   HttpTransport(String url, EndpointConfig config) {
      this.url = url;
      this.config = config;
   }

   /**
    * Opens the batch upload for the given API key; the payloads go to the returned output.
    */
   final HttpTransport$1 upload(String writeKey) throws IOException {
      HttpURLConnection connection = config.openConnection(config.baseUrl + "/rte/v1/mobile/events?apiKey=" + writeKey);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      return new HttpTransport$1(connection, connection.getOutputStream());
   }

   /**
    * Holds one request's connection and its single stream. Only the connection is required.
    * Subclasses pass null for the stream they do not use, and close always disconnects before the
    * subclass closes its own stream.
    */
   abstract static class AbstractHttpConnection implements Closeable {
      final HttpURLConnection connection;
      final InputStream input;
      final OutputStream output;
      String response;

      AbstractHttpConnection(HttpURLConnection connection, InputStream input, OutputStream output) {
         if (connection == null) {
            throw new IllegalArgumentException("connection == null");
         }
         this.connection = connection;
         this.input = input;
         this.output = output;
         this.response = null;
      }

      @Override
      public void close() throws IOException {
         this.connection.disconnect();
      }
   }

   /**
    * Thrown for any status of 300 or more. The message joins code, status text and body, so the
    * log line alone shows why the server refused.
    */
   static final class HttpStatusException extends IOException {
      final int statusCode;
      final String statusMessage;
      final String responseBody;

      HttpStatusException(int statusCode, String statusMessage, String responseBody) {
         super("HTTP " + statusCode + ": " + statusMessage + ". Response: " + responseBody);
         this.statusCode = statusCode;
         this.statusMessage = statusMessage;
         this.responseBody = responseBody;
      }
   }

}
