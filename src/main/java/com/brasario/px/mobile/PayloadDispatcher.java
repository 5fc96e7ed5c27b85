/*
 * Queues analytics payloads on a background handler thread and uploads them in batches. The
 * visitor callbacks post message 0, which DispatcherHandler serialises through crypto into a disk
 * or memory queue. onComplete, the periodic scheduler and early identifies post message 1; a queue
 * that reaches batchSize also flushes. Both paths reach flushAsync, which submits an UploadTask to
 * the executor when canFlush allows. The task holds queueLock while it streams queued entries into
 * one request, and removes them only after the server accepts it.
 */
package com.brasario.px.mobile;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.JsonWriter;

import com.brasario.px.mobile.integrations.BasePayload;
import com.brasario.px.mobile.integrations.CustomPayload;
import com.brasario.px.mobile.integrations.IdentifyPayload;
import com.brasario.px.mobile.integrations.InnerPayload;
import com.brasario.px.mobile.integrations.Logger;
import com.brasario.px.mobile.integrations.PayloadVisitor;
import com.brasario.px.mobile.integrations.ScreenPayload;
import com.brasario.px.mobile.utils.Preconditions;
import com.squareup.tape.QueueFile;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class PayloadDispatcher extends PayloadVisitor<Void> {

   private final ExecutorService executor;
   final Crypto crypto;
   final String writeKey;
   final PayloadQueue queue;
   final Logger logger;
   final IntegrationStats stats;
   /**
    * Serialises the oldest-entry removal in the handler with the upload, which reads entries from
    * the head and then removes them.
    */
   final Object queueLock = new Object();
   final PayloadSerializer serializer;
   final HttpTransport transport;
   static final Charset UTF8 = Charset.forName("UTF-8");
   private final Handler handler;
   private final HandlerThread handlerThread;
   /**
    * The -1 values are replaced by scheduleFlush in the constructor; any real interval differs
    * from -1, so the first call always starts a scheduler.
    */
   int batchSize = -1;
   private long flushIntervalMillis = -1;
   /**
    * Set by onEvent and copied into each upload's PayloadWriter.
    */
   String brasarioId = null;
   private final Context context;
   private final Map<String, Boolean> enabledIntegrations;
   private ScheduledExecutorService scheduler;
   /**
    * Counts identifies that triggered an immediate flush since the last reset; compared against
    * maxAutoFlush.
    */
   private int flushCount = 0;
   private int maxAutoFlush;
   static final PayloadVisitor.Factory FACTORY = new PayloadVisitor.Factory() {
      @Override
      public final PayloadVisitor<?> create(PropertyMap settings, BrasarioPX brasarioPX) {
         // Defaults come from the builder's flushQueueSize and flushInterval. The server "flush"
         // section overrides them.
         int batchSize = brasarioPX.flushQueueSize;
         long flushIntervalMillis = brasarioPX.flushInterval;
         // Default cap of three early identify flushes per session, unless settings provide
         // sessionMaxAutoFlush.
         int maxAutoFlush = 3;
         if (settings != null) {
            PropertyMap flush = Settings.getSection(new Settings(settings).toMap(), "flush");
            batchSize = flush.getInt("batchSize", batchSize);
            // Interval is in seconds; 30 becomes 30000 ms. As in onPayload, a missing interval or 0
            // keeps the builder's interval.
            flushIntervalMillis = flush.getInt("interval", 0) != 0 ? TimeUnit.SECONDS
                  .toMillis(flush.getInt("interval", 0)) : flushIntervalMillis;
            maxAutoFlush = flush.getInt("sessionMaxAutoFlush", maxAutoFlush);
         }
         // productId is used both as the queue file name and as the write key sent as apiKey.
         return PayloadDispatcher.create(brasarioPX.getApplication(), brasarioPX.settingsClient,
               brasarioPX.jsonSerializer, brasarioPX.fetchExecutor, brasarioPX.stats,
               Collections.unmodifiableMap(brasarioPX.integrationReady), brasarioPX.productId, flushIntervalMillis,
               batchSize, brasarioPX.logger("integration"), brasarioPX.crypto, brasarioPX.productId, maxAutoFlush);
      }

      @Override
      public final String getKey() {
         return "Brasario.px";
      }
   };

   private PayloadDispatcher(Context context, HttpTransport transport, PayloadSerializer serializer,
         ExecutorService executor, PayloadQueue payloadQueue, IntegrationStats stats,
         Map<String, Boolean> enabledIntegrations, long flushIntervalMillis, int batchSize, Logger logger,
         Crypto crypto, String writeKey, int maxAutoFlush) {
      this.context = context;
      this.transport = transport;
      this.executor = executor;
      queue = payloadQueue;
      this.stats = stats;
      this.logger = logger;
      this.enabledIntegrations = enabledIntegrations;
      this.serializer = serializer;
      this.crypto = crypto;
      this.writeKey = writeKey;
      this.maxAutoFlush = maxAutoFlush;
      // The thread is started first because getLooper only returns a looper for a started thread.
      this.handlerThread = new HandlerThread("Analytics-AnalyticsDispatcher", Process.THREAD_PRIORITY_BACKGROUND);
      this.handlerThread.start();
      this.handler = new DispatcherHandler(this.handlerThread.getLooper(), this);

      // Runs last because scheduleFlush reads queue.size(), which needs the queue assigned above.
      this.scheduleFlush(flushIntervalMillis, batchSize);
   }

   // Uses a disk-backed queue, falling back to an in-memory queue if the file cannot be opened.
   static synchronized PayloadDispatcher create(Context application, HttpTransport transport,
         PayloadSerializer serializer, ExecutorService executor, IntegrationStats stats,
         Map<String, Boolean> enabledIntegrations, String productId, long flushIntervalMillis, int batchSize,
         Logger logger, Crypto crypto, String writeKey, int maxAutoFlush) {
      PayloadQueue payloadQueue;
      try {
         // One queue file per productId in the app-private "brasario-disk" directory.
         File folder = application.getDir("brasario-disk", Context.MODE_PRIVATE);
         QueueFile queueFile = openQueueFile(folder, productId);
         payloadQueue = new PayloadQueue.DiskQueue(queueFile);
      } catch (IOException e) {
         logger.error(e, "Could not create disk queue. Falling back to memory queue.");
         payloadQueue = new PayloadQueue.MemoryQueue();
      }
      return new PayloadDispatcher(application, transport, serializer, executor, payloadQueue, stats,
            enabledIntegrations, flushIntervalMillis, batchSize, logger, crypto, writeKey, maxAutoFlush);
   }

   private static QueueFile openQueueFile(File folder, String productId) throws IOException {
      // mkdirs can return false when the directory appeared in the meantime; the isDirectory check
      // accepts that case.
      if (!folder.exists() && !folder.mkdirs() && !folder.isDirectory()) {
         throw new IOException("Could not create directory at " + folder);
      } else {
         File file = new File(folder, productId);
         try {
            return new QueueFile(file);
         } catch (IOException e) {
            // A corrupt file is deleted and recreated once.
            if (!file.delete()) {
               throw new IOException(
                     "Could not create queue file (" + productId + ") in " + folder + ".");
            } else {
               // A second failure propagates to create, which then falls back to the memory queue.
               return new QueueFile(file);
            }
         }
      }
   }

   // Restarts the periodic flush only when the interval changes; flushes at once if the queue is already full.
   private void scheduleFlush(long flushIntervalMillis, int batchSize) {

      this.batchSize = batchSize;
      if (flushIntervalMillis != this.flushIntervalMillis) {
         this.flushIntervalMillis = flushIntervalMillis;
         // Example: with batchSize 20 and 25 queued entries, the first flush runs at once; with 5
         // queued entries, it waits one full interval.
         long initialDelay = this.queue.size() >= batchSize ? 0L : this.flushIntervalMillis;
         // Stopping the old scheduler keeps a changed interval from leaving two schedules posting
         // flush messages.
         if (this.scheduler != null && !this.scheduler.isShutdown()) {
            this.scheduler.shutdownNow();
         }
         this.scheduler = Executors.newScheduledThreadPool(1, new Preconditions.NamedThreadFactory());
         this.scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public final void run() {
               // The task only posts message 1; the flush itself runs on the handler thread and
               // then on the executor.
               PayloadDispatcher.this.logger.subLog("scheduled").debug("Running flush");
               PayloadDispatcher.this.onComplete();
            }
         }, initialDelay, this.flushIntervalMillis, TimeUnit.MILLISECONDS);
      }
   }

   private void enqueue(BasePayload payload) {
      // Message 0 carries the payload as obj; the handler processes messages in order, so callers
      // return without touching disk.
      this.handler.sendMessage(this.handler.obtainMessage(0, payload));
   }

   @Override
   public final void reset() {
      // Lets the next session again flush up to maxAutoFlush identifies immediately.
      this.flushCount = 0;
   }

   @Override
   public final void onCustom(CustomPayload custom) {
      this.enqueue(custom);
   }

   @Override
   public final void onIdentify(IdentifyPayload identify) {
      this.enqueue(identify);
      // Example: with maxAutoFlush 3, the first three identifies after a reset each flush at once;
      // later ones wait for the batch size or the timer.
      if (this.flushCount < this.maxAutoFlush) {
         // Message 1 runs after the enqueue on the handler thread, so the identify is in the queue.
         this.onComplete();
         ++this.flushCount;
      }

   }

   @Override
   public final void onInner(InnerPayload inner) {
      this.enqueue(inner);
   }

   @Override
   public final void onScreen(ScreenPayload screen) {
      this.enqueue(screen);
   }

   @Override
   public final void onPayload(PropertyMap settings) {
      super.onPayload(settings);
      if (settings != null) {
         Settings settingObj = new Settings(settings);
         PropertyMap flush = Settings.getSection(settingObj.toMap(), "flush");
         // A missing batchSize keeps the current one.
         int batchSize = flush.getInt("batchSize", this.batchSize);
         long interval = flush.getLong("interval", 0L);
         // Example: interval 45 gives 45000 ms, while 0 or a missing value keeps the current
         // interval and so keeps the scheduler running.
         long intervalMillis = interval == 0L ? this.flushIntervalMillis : TimeUnit.SECONDS.toMillis(interval);
         this.scheduleFlush(intervalMillis, batchSize);
         // The new cap applies to later identifies; flushCount is not reset here.
         this.maxAutoFlush = flush.getInt("sessionMaxAutoFlush", this.maxAutoFlush);
      }

   }

   @Override
   public final void onEvent(String brasarioId) {
      this.brasarioId = brasarioId;
   }

   @Override
   public final void onComplete() {
      this.handler.sendMessage(this.handler.obtainMessage(1));
   }

   final void flushAsync() {
      if (this.canFlush()) {
         // The upload runs on the executor, so the handler thread keeps accepting payloads during
         // network I/O.
         this.executor.submit(new UploadTask(this));
      }
   }

   // True when the queue has payloads and the network is available (assumed if the state cannot be read).
   final boolean canFlush() {

      if (this.queue.size() <= 0) {
         return false;
      } else {
         boolean connected = true;
         // Without this permission, connectivity cannot be queried, so connected stays true and an
         // upload is attempted.
         if (Preconditions.hasPermission(this.context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            ConnectivityManager connectivityManager =
                  (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A null active network means there is no connection.
            connected = networkInfo != null && networkInfo.isConnectedOrConnecting();
         }

         return connected;
      }
   }

   static final class DispatcherHandler extends Handler {
      private final PayloadDispatcher dispatcher;

      DispatcherHandler(Looper looper, PayloadDispatcher dispatcher) {
         super(looper);
         this.dispatcher = dispatcher;
      }

      // Message 0 enqueues a payload, message 1 triggers a flush.
      @Override
      public final void handleMessage(Message msg) {
         BasePayload payload;
         switch(msg.what) {
         case 0:
            payload = (BasePayload)msg.obj;
            // putAll copies the entries into a separate map, and that map is what gets serialised
            // and logged.
            PropertyMap egressPayload = new PropertyMap();
            egressPayload.putAll(payload);
            // Drop the oldest payload once the queue is full.
            if (dispatcher.queue.size() >= 1000) {
               synchronized(dispatcher.queueLock) {
                  if (dispatcher.queue.size() >= 1000) {
                     dispatcher.logger.info("Queue is at max capacity (%s), removing oldest payload.", dispatcher.queue.size());

                     try {
                        // remove(1) drops one entry from the head, the oldest. If that fails, the
                        // new payload is dropped as well.
                        dispatcher.queue.remove(1);
                     } catch (IOException e) {
                        dispatcher.logger.error(e, "Unable to remove oldest payload from queue.");
                        return;
                     }
                  }
               }
            }

            try {
               ByteArrayOutputStream out = new ByteArrayOutputStream();
               // The JSON passes through crypto.encrypt into a memory buffer, so the queue stores
               // the encrypted form and PayloadReader decrypts it on upload.
               OutputStream outputStream = dispatcher.crypto.encrypt(out);
               dispatcher.serializer.toJson(egressPayload, new OutputStreamWriter(outputStream));
               byte[] payloadData = out.toByteArray();
               // An empty result or one above 32000 bytes is handled as a serialisation failure;
               // for example, a 40000-byte entry is logged and never enters the queue.
               if (payloadData != null && payloadData.length != 0 && payloadData.length <= 32000) {
                  dispatcher.queue.add(payloadData);
               } else {
                  throw new IOException("Could not serialize payload " + egressPayload);
               }
            } catch (IOException e) {
               dispatcher.logger.error(e, "Could not add payload %s to queue: %s.", egressPayload, dispatcher.queue);
               return;
            }

            dispatcher.logger.verbose("Enqueued %s payload. %s elements in the queue.", payload, dispatcher.queue.size());
            // Example: with batchSize 20, the twentieth queued payload starts a flush without
            // waiting for the timer.
            if (dispatcher.queue.size() >= dispatcher.batchSize) {
               dispatcher.flushAsync();
            }
            return;
         case 1:
            this.dispatcher.flushAsync();
            return;
         default:
            // The dispatcher posts only what values 0 and 1.
            throw new AssertionError("Unknown dispatcher message: " + msg.what);
         }

      }
   }

   static final class PayloadWriter implements Closeable {
      private final BufferedWriter buffer;
      final JsonWriter jsonWriter;
      /**
       * Stays false until the first payload is written, so commas go only between items.
       */
      boolean needsComma = false;
      /**
       * The id to stamp on payloads; it is cleared once a payload already carries it, so later
       * payloads are written unchanged.
       */
      String aptrinsicId;

      PayloadWriter(OutputStream out) {
         this.buffer = new BufferedWriter(new OutputStreamWriter(out));
         this.jsonWriter = new JsonWriter(this.buffer);
      }

      // Writes a comma-separated payload, adding aptrinsicId until a payload already carries the same id.
      final PayloadWriter writePayload(String payload) throws IOException {
         if (this.needsComma) {
            // Character 44 is ','.
            this.buffer.write(44);
         } else {
            this.needsComma = true;
         }
         if (this.aptrinsicId != null) {
            try {
               JSONObject jsonObj = new JSONObject(payload);
               if (!jsonObj.has("aptrinsicId") || !this.aptrinsicId.equals(jsonObj.optString("aptrinsicId"))) {
                  jsonObj.put("aptrinsicId", this.aptrinsicId);
               } else {
                  this.aptrinsicId = null;
               }

               payload = jsonObj.toString();
            } catch (JSONException e) {
               // A payload that is not a JSON object is written unchanged.
            }
         }
         // The payload is already JSON text, so it goes straight to the buffer that jsonWriter
         // also writes to, which keeps it inside the array jsonWriter opened.
         this.buffer.write(payload);
         return this;
      }

      @Override
      public final void close() throws IOException {
         // Closing the JsonWriter also closes the BufferedWriter and the connection output beneath
         // it.
         jsonWriter.close();
      }
   }

   static final class PayloadReader implements PayloadQueue.QueueReader {
      final PayloadWriter writer;
      final Crypto crypto;
      /**
       * totalBytes sums the stored entry lengths read so far; count is the number of entries
       * written, which is how many UploadTask removes.
       */
      int totalBytes;
      int count;

      PayloadReader(PayloadWriter writer, Crypto crypto) {
         this.writer = writer;
         this.crypto = crypto;
      }

      // Stops reading once the batch would exceed 475000 bytes.
      @Override
      public final boolean read(InputStream in, int length) throws IOException {
         in = this.crypto.decrypt(in);
         // Example: with 470000 bytes already taken, a 6000-byte entry returns false, is not
         // counted, and stays queued for a later batch.
         if (this.totalBytes + length > 475000) {
            return false;
         } else {
            this.totalBytes += length;
            byte[] buffer = new byte[length];
            new DataInputStream(in).readFully(buffer);
            this.writer.writePayload(new String(buffer, UTF8));
            ++this.count;
            return true;
         }
      }
   }

   /**
    * The upload that flushAsync runs on the executor: one {"batch":[...]} request with the queued
    * payloads, which are removed once the server accepts them and kept otherwise. A brasario id in
    * the reply goes to the session manager.
    */
   static final class UploadTask implements Runnable {
      final PayloadDispatcher dispatcher;

      UploadTask(PayloadDispatcher dispatcher) {
         this.dispatcher = dispatcher;
      }

      @Override
      public final void run() {
         // Held for the whole upload, so two flushes never send or remove the same entries.
         synchronized (dispatcher.queueLock) {
            HttpTransport.UploadConnection connection = null;
            try {
               connection = dispatcher.transport.upload(dispatcher.writeKey);
               PayloadWriter writer = new PayloadWriter(connection.output);
               // Set before the first write so the first payload can receive the id.
               writer.aptrinsicId = dispatcher.brasarioId;
               writer.jsonWriter.beginObject().name("batch").beginArray();
               PayloadReader reader = new PayloadReader(writer, dispatcher.crypto);
               dispatcher.queue.forEach(reader);
               writer.jsonWriter.endArray().endObject();
               // The body must be complete and its stream closed before connection.close asks for
               // the status.
               writer.close();
               // Throws HttpStatusException for codes of 300 and above, which skips the removal
               // below so the entries stay queued for the next flush.
               connection.close();
               // The handler only appends meanwhile, and its head removal takes this same lock, so
               // the first count entries are exactly the ones sent.
               dispatcher.queue.remove(reader.count);
               keepBrasarioId(connection.response);
               dispatcher.logger.verbose("Uploaded %s payloads. %s remain in the queue.", reader.count, dispatcher.queue.size());
            } catch (IOException e) {
               dispatcher.logger.error(e, "Error while uploading payloads.");
            } finally {
               if (connection != null) {
                  // Also covers failures before close, such as an error while writing the body.
                  connection.connection.disconnect();
               }
            }
         }
      }

      private void keepBrasarioId(String response) {
         SessionManager sessionManager = SessionManager.getInstance();
         // Nothing is stored for an empty reply or before any SessionManager exists.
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
         // Only a string that differs from the current id is stored; it is persisted under
         // px-brasario-id, which the SessionManager constructor reads back on a later start.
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
}
