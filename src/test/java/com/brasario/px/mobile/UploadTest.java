/*
 * Tests the dispatcher's queue and batch upload. Queued events pass through the builder's Crypto
 * on their way to disk, and the queue falls back to memory when its file cannot be used. The queue
 * holds the newest thousand entries, and batches are capped in bytes. An id from an upload reply
 * is stamped onto later payloads. End-to-end tests use TestSupport.builder, whose one-hour flush
 * interval and queue size of 250 hold events until flush() is called; they watch dispatcher.queue
 * and the server's records. Other tests drive PayloadReader and PayloadWriter directly over byte
 * streams.
 */
package com.brasario.px.mobile;

import static com.brasario.px.mobile.TestSupport.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brasario.px.mobile.integrations.BasePayload;
import com.brasario.px.mobile.integrations.CustomPayload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** The disk queue and the batch upload. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends LoopbackTestBase {
    /** Flips every bit, so nothing readable reaches the disk; reads 64 bytes at most, as cipher streams do. */
    static final class FlipCrypto extends Crypto {
        /**
         * Inverting each byte again undoes encrypt, since ~~b equals b; capping reads at 64 bytes
         * makes the queue reader cope with short reads.
         */
        @Override
        public InputStream decrypt(InputStream data) {
            return new FilterInputStream(data) {
                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    // At end of stream read is -1, so the loop runs zero times and -1 is passed
                    // on.
                    int read = super.read(buffer, offset, Math.min(length, 64));
                    for (int i = offset; i < offset + read; i++) {
                        buffer[i] = (byte) ~buffer[i];
                    }
                    return read;
                }
            };
        }

        @Override
        public OutputStream encrypt(OutputStream data) {
            return new FilterOutputStream(data) {
                @Override
                public void write(int b) throws IOException {
                    // Only the low eight bits of the int are written, so ~b stores the inverted
                    // byte; FilterOutputStream's array writes come through this method one byte at
                    // a time.
                    super.write(~b);
                }
            };
        }
    }

    /**
     * One custom call queues two entries, the session's SESSION_INITIALIZED and the CUSTOM. The
     * queue file is named after the product id. ISO-8859-1 maps each raw byte to one char, so the
     * search sees the stored bytes unchanged.
     */
    @Test
    public void eventsAreQueuedEncryptedAndUploadedDecryptedThenRemoved() throws Exception {
        BrasarioPX client = TestSupport.ready(TestSupport.builder(app, server).crypto(new FlipCrypto()));
        PayloadDispatcher dispatcher = TestSupport.dispatcher(client);
        client.custom("secret-event");
        TestSupport.await(() -> dispatcher.queue.size() == 2);
        File queueFile = new File(app.getDir("brasario-disk", Context.MODE_PRIVATE), "product-1");
        assertFalse(new String(Files.readAllBytes(queueFile.toPath()), StandardCharsets.ISO_8859_1).contains("secret-event"));
        client.flush();
        TestSupport.await(() -> dispatcher.queue.size() == 0);
        assertEquals("secret-event", at(server.event("CUSTOM"), "payload", "customEventData", "name"));
    }

    /**
     * A non-empty directory placed where the queue file should be stops the disk queue from
     * opening, so the dispatcher uses MemoryQueue, and uploads still succeed from memory.
     */
    @Test
    public void theQueueFallsBackToMemoryWhenTheDiskFails() throws Exception {
        File blocked = new File(app.getDir("brasario-disk", Context.MODE_PRIVATE), "product-1");
        assertTrue(new File(blocked, "in-the-way").mkdirs());
        BrasarioPX client = TestSupport.ready(TestSupport.builder(app, server));
        assertTrue(TestSupport.dispatcher(client).queue instanceof PayloadQueue.MemoryQueue);
        client.custom("in-memory");
        client.flush();
        TestSupport.await(() -> server.event("CUSTOM") != null);
    }

    /**
     * Builds a second dispatcher directly on the client's parts and pushes 1,001 events, e0 to
     * e1000. Once the oldest is dropped, the head entry must be e1 and the size 1,000. Matching
     * "\"e1\"" with its quotes keeps e10, e100 and e1000 from matching.
     */
    @Test
    public void theQueueKeepsTheNewestThousand() throws Exception {
        BrasarioPX client = TestSupport.builder(app, server).build();
        PayloadDispatcher dispatcher = PayloadDispatcher.create(app, client.settingsClient, PayloadSerializer.INSTANCE,
                client.fetchExecutor, client.stats, Collections.<String, Boolean>emptyMap(), "cap",
                TimeUnit.HOURS.toMillis(1), 5000, client.logger, Crypto.none(), "cap", 3);
        for (int i = 0; i <= 1000; i++) {
            dispatcher.onCustom(custom("e" + i));
        }
        String[] first = new String[1];
        TestSupport.await(() -> {
            // The callback reads only the head entry and returns false to stop iterating after it.
            dispatcher.queue.forEach((in, length) -> {
                byte[] entry = new byte[length];
                in.read(entry);
                first[0] = new String(entry, StandardCharsets.UTF_8);
                return false;
            });
            return first[0].contains("\"e1\"");
        });
        assertEquals(1000, dispatcher.queue.size());
    }

    /**
     * Builds a CUSTOM payload with fixed ids, no aptrinsicId and autoTracked false.
     */
    private static CustomPayload custom(String name) {
        return (CustomPayload) new CustomPayload.CustomPayloadBuilder(name)
                .build("id", new Date(), Collections.emptyMap(), null, "visitor", "session", false);
    }

    /**
     * Entries of 400,000 and 75,000 bytes, 475,000 in all, are both taken, while one more entry of
     * a single byte is refused. read returns false to end the batch, and count includes only the
     * accepted entries.
     */
    @Test
    public void aBatchStopsBefore475000Bytes() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PayloadDispatcher.PayloadReader reader =
                new PayloadDispatcher.PayloadReader(new PayloadDispatcher.PayloadWriter(out), Crypto.none());
        assertTrue(reader.read(entry(400_000), 400_000));
        assertTrue(reader.read(entry(75_000), 75_000));
        assertFalse(reader.read(entry(1), 1));
        assertEquals(2, reader.count);
    }

    private static InputStream entry(int length) {
        byte[] bytes = new byte[length];
        java.util.Arrays.fill(bytes, (byte) '1');
        return new ByteArrayInputStream(bytes);
    }

    /**
     * With aptrinsicId set, the writer appends it to {"a":1}. The second payload already carries
     * it, and from then on the writer adds nothing, so {"b":2} is written as given. The test opens
     * and closes the array itself because writePayload writes only elements.
     */
    @Test
    public void theWriterAddsTheIdUntilAPayloadCarriesItAlready() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PayloadDispatcher.PayloadWriter writer = new PayloadDispatcher.PayloadWriter(out);
        writer.aptrinsicId = "g";
        writer.jsonWriter.beginArray();
        writer.writePayload("{\"a\":1}").writePayload("{\"aptrinsicId\":\"g\"}").writePayload("{\"b\":2}");
        writer.jsonWriter.endArray();
        writer.close();
        assertEquals("[{\"a\":1,\"aptrinsicId\":\"g\"},{\"aptrinsicId\":\"g\"},{\"b\":2}]", out.toString("UTF-8"));
    }

    /**
     * The reply's aptrinsicId is kept by the client and sent on later uploads. The first batch,
     * made before the reply, lacks it, while the third event overall, the second CUSTOM in the
     * second batch, carries "gid-1".
     */
    @Test
    public void theBrasarioIdInAReplyIsKeptAndCarriedByLaterUploads() throws Exception {
        server.uploadReply = "{\"aptrinsicId\":\"gid-1\"}";
        BrasarioPX client = TestSupport.ready(TestSupport.builder(app, server));
        client.custom("first");
        client.flush();
        // the id is set, then stored
        TestSupport.await(() -> "gid-1".equals(client.sessionManager.preferences.getString("px-brasario-id", null)));
        assertEquals("gid-1", client.sessionManager.brasarioId);
        client.custom("second");
        client.flush();
        TestSupport.await(() -> server.batches.size() == 2);
        assertFalse(server.batches.get(0).contains("gid-1"));
        assertEquals("gid-1", server.events().get(2).getString("aptrinsicId"));
    }

    /**
     * A 500 reply leaves both entries queued. The 100 ms sleep gives the dispatcher time to handle
     * the refusal before the size check, and a later flush with status 200 empties the queue.
     */
    @Test
    public void aRefusedBatchStaysQueuedForTheNextFlush() throws Exception {
        server.uploadStatus = 500;
        BrasarioPX client = TestSupport.ready(TestSupport.builder(app, server));
        PayloadDispatcher dispatcher = TestSupport.dispatcher(client);
        client.custom("retried");
        client.flush();
        TestSupport.await(() -> server.posts.get() == 1);
        Thread.sleep(100);
        assertEquals(2, dispatcher.queue.size());
        server.uploadStatus = 200;
        client.flush();
        TestSupport.await(() -> dispatcher.queue.size() == 0);
        assertEquals("retried", at(server.event("CUSTOM"), "payload", "customEventData", "name"));
    }

    /**
     * No flush() call is made, so the CUSTOM can reach the server only through the 200 ms timer.
     */
    @Test
    public void theFlushTimerUploadsWithoutAFlushCall() throws Exception {
        server.settings = "{\"flush\":{\"interval\":0}}"; // a zero interval keeps the builder's
        BrasarioPX client = TestSupport.ready(TestSupport.builder(app, server).flushInterval(200, TimeUnit.MILLISECONDS));
        client.custom("timed");
        TestSupport.await(() -> server.event("CUSTOM") != null);
    }

    /**
     * With sessionMaxAutoFlush 1, the first two identify calls each upload at once, and the third
     * stays as the only queued entry. After 300 ms there are still two batches, and the last
     * accepted event is an IDENTIFY.
     */
    @Test
    public void identifiesUploadAtOnceUpToSessionMaxAutoFlush() throws Exception {
        server.settings = "{\"flush\":{\"sessionMaxAutoFlush\":1}}";
        BrasarioPX client = TestSupport.ready(TestSupport.builder(app, server));
        PayloadDispatcher dispatcher = TestSupport.dispatcher(client);
        client.identify("a"); // a new user: a new session, which resets the count
        TestSupport.await(() -> server.batches.size() == 1);
        client.identify("a");
        TestSupport.await(() -> server.batches.size() == 2);
        client.identify("a");
        TestSupport.await(() -> dispatcher.queue.size() == 1);
        Thread.sleep(300);
        assertEquals(2, server.batches.size());
        assertEquals(BasePayload.EventType.IDENTIFY.name(), server.events().get(server.events().size() - 1).getString("type"));
    }
}
