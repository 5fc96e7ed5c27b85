/*
 * Opens the batch upload request and wraps HttpURLConnection so that closing the wrapper finishes
 * the exchange. upload builds a POST to the base URL plus the events path, with the key as a query
 * parameter. The caller writes the body to the returned output and then calls close. close reads
 * the status and the body, keeps the body in response, and throws HttpStatusException for codes of
 * 300 and above. Every close disconnects the underlying connection.
 */
package com.brasario.px.mobile;

import com.brasario.px.mobile.utils.Preconditions;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

final class HttpTransport {

   final String apiKey;
   final EndpointConfig config;

   HttpTransport(String apiKey, EndpointConfig config) {
      this.apiKey = apiKey;
      this.config = config;
   }

   /**
    * Opens the batch upload for the given API key; the payloads go to the returned output.
    */
   final UploadConnection upload(String writeKey) throws IOException {
      HttpURLConnection connection = config.openConnection(config.baseUrl + "/rte/v1/mobile/events?apiKey=" + writeKey);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      // getOutputStream connects at this point, so a network failure shows up as an IOException
      // from upload before any payload is written.
      return new UploadConnection(connection, connection.getOutputStream());
   }

   abstract static class AbstractHttpConnection implements Closeable {
      final HttpURLConnection connection;
      final InputStream input;
      final OutputStream output;
      /**
       * Null until UploadConnection.close fills it with the reply body or a read-error note.
       */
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
    * Carries the status code, message and body so callers can tell a rejected batch from a
    * transport failure. As an IOException, it also reaches catch blocks for IOException.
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

   static final class UploadConnection extends AbstractHttpConnection {

      UploadConnection(HttpURLConnection connection, OutputStream output) {
         super(connection, null, output);
      }

      @Override
      public final void close() throws IOException {
         try {
            // getResponseCode sends the request if needed and blocks until the status line
            // arrives, so it must come after the body is fully written.
            int responseCode = connection.getResponseCode();
            String responseString = null;

            // A failure while reading the body does not abort close; its message replaces the body
            // and the status check below still runs.
            try {
               BufferedReader reader = Preconditions.buffer(Preconditions.getInputStream(connection));

               StringBuilder builder = new StringBuilder();

               String line;
               while((line = reader.readLine()) != null) {
                  builder.append(line);
               }
               responseString = builder.toString();
            } catch (IOException e) {
               responseString = "Could not read response body for rejected message: " + e.toString();
            } catch (Throwable e) {
            }
            response = responseString;

            // Example: 200 and 201 pass, while 302 and 500 throw; response has already been set in
            // each case.
            if (responseCode >= 300) {
               throw new HttpStatusException(responseCode, this.connection.getResponseMessage(), responseString);
            }
         } finally {
            super.close();
            this.output.close();
         }

      }
   }

   /**
    * Read-only counterpart of UploadConnection; close disconnects first, then closes the input.
    */
   static final class DownloadConnection extends AbstractHttpConnection {

      DownloadConnection(HttpURLConnection httpURLConnection, InputStream inputStream) {
         super(httpURLConnection, inputStream, null);
      }

      @Override
      public final void close() throws IOException {
         super.close();
         this.input.close();
      }
   }
}
