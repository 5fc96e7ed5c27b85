package com.brasario.px.mobile;

import com.brasario.px.mobile.utils.Preconditions;

import java.io.IOException;

/**
 * The upload that flushAsync runs on the executor: one {"batch":[...]} request with the queued
 * payloads, which are removed once the server accepts them and kept otherwise. A brasario id in
 * the reply goes to the session manager.
 */
final class PayloadDispatcher$3 implements Runnable {
   final PayloadDispatcher dispatcher;

   PayloadDispatcher$3(PayloadDispatcher dispatcher) {
      this.dispatcher = dispatcher;
   }

   @Override
   public final void run() {
      PayloadDispatcher dispatcher = this.dispatcher;
      // Held for the whole upload, so two flushes never send or remove the same entries.
      synchronized (dispatcher.queueLock) {
         HttpTransport$1 connection = null;
         try {
            connection = dispatcher.transport.upload(dispatcher.writeKey);
            PayloadDispatcher.PayloadWriter writer = new PayloadDispatcher.PayloadWriter(connection.output);
            writer.aptrinsicId = dispatcher.anonymousId;
            writer.jsonWriter.beginObject().name("batch").beginArray();
            PayloadDispatcher.PayloadReader reader = new PayloadDispatcher.PayloadReader(writer, dispatcher.crypto);
            dispatcher.queue.forEach(reader);
            writer.jsonWriter.endArray().endObject();
            writer.close();
            connection.close();
            dispatcher.queue.remove(reader.count);
            keepBrasarioId(connection.response);
            dispatcher.logger.verbose("Uploaded %s payloads. %s remain in the queue.", reader.count, dispatcher.queue.size());
         } catch (IOException e) {
            dispatcher.logger.error(e, "Error while uploading payloads.");
         } finally {
            if (connection != null) {
               connection.connection.disconnect();
            }
         }
      }
   }

   private void keepBrasarioId(String response) {
      SessionManager sessionManager = SessionManager.getInstance();
      if (Preconditions.isNullOrEmpty(response) || sessionManager == null) {
         return;
      }
      Object brasarioId;
      try {
         brasarioId = dispatcher.serializer.fromJson(response).get("aptrinsicId");
      } catch (IOException e) {
         dispatcher.logger.debug("Upload reply is not JSON: %s", response);
         return;
      }
      if (brasarioId instanceof String && !brasarioId.equals(sessionManager.brasarioId)) {
         String previous = sessionManager.brasarioId;
         sessionManager.brasarioId = (String) brasarioId;
         sessionManager.preferences.edit().putString("px-brasario-id", sessionManager.brasarioId).apply();
         if (sessionManager.listener != null) {
            sessionManager.listener.onIdentityChanged(sessionManager.brasarioId, previous);
         }
      }
   }
}
