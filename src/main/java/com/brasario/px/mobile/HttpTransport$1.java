package com.brasario.px.mobile;

import com.brasario.px.mobile.utils.Preconditions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Upload side: closing reads the server's reply and turns a status of 300 or more into
 * HttpStatusException after the body is stored in response.
 */
final class HttpTransport$1 extends HttpTransport.AbstractHttpConnection {

   HttpTransport$1(HttpURLConnection connection, OutputStream output) {
      super(connection, null, output);
   }

   @Override
   public final void close() throws IOException {
      try {
         int responseCode = connection.getResponseCode();
         String responseString = null;

         try {
            // Lines are joined without their line breaks. A body that cannot be read becomes an
            // explanatory string, so close still reports the status.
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

         if (responseCode >= 300) {
            throw new HttpTransport.HttpStatusException(responseCode, this.connection.getResponseMessage(), responseString);
         }
      } finally {
         // Disconnect and output close run even when the status exception is thrown.
         super.close();
         this.output.close();
      }

   }
}
