package com.brasario.px.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Download side: closing disconnects first and then closes the input stream it was given.
 */
final class HttpTransport$2 extends HttpTransport.AbstractHttpConnection {

   HttpTransport$2(HttpURLConnection httpURLConnection, InputStream inputStream) {
      super(httpURLConnection, inputStream, null);
   }

   @Override
   public final void close() throws IOException {
      super.close();
      this.input.close();
   }
}
