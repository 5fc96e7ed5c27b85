/*
 * Abstracts the upload queue over two stores: DiskQueue delegates to a tape QueueFile, and
 * MemoryQueue keeps byte arrays in a LinkedList. Entries are added at the tail, read oldest first
 * through a QueueReader and removed from the head by count. A caller therefore reads a batch with
 * forEach and then removes that many once the batch is sent.
 */
package com.brasario.px.mobile;

import com.squareup.tape.QueueFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * The encrypted payloads waiting for upload, oldest first.
 */
abstract class PayloadQueue {
    abstract int size();

    abstract void add(byte[] data) throws IOException;

    /**
     * Removes the n oldest entries.
     */
    abstract void remove(int n) throws IOException;

    /**
     * Reads the entries oldest first until the reader returns false.
     */
    abstract void forEach(QueueReader reader) throws IOException;

    interface QueueReader {
        /**
         * Gets each entry as a stream with its byte length; returning false asks for no further
         * entries.
         */
        boolean read(InputStream in, int length) throws IOException;
    }

    static final class DiskQueue extends PayloadQueue {
        final QueueFile queueFile;

        DiskQueue(QueueFile queueFile) {
            this.queueFile = queueFile;
        }

        @Override
        int size() {
            return queueFile.size();
        }

        @Override
        void add(byte[] data) throws IOException {
            queueFile.add(data);
        }

        @Override
        void remove(int n) throws IOException {
            for (int i = 0; i < n; i++) {
                queueFile.remove();
            }
        }

        @Override
        void forEach(final QueueReader reader) throws IOException {
            queueFile.forEach(new QueueFile.ElementReader() {
                // QueueFile's reader returns nothing and so cannot end the walk. After the first
                // false, this flag keeps later entries from reaching the caller's reader.
                boolean reading = true;

                @Override
                public void read(InputStream in, int length) throws IOException {
                    reading = reading && reader.read(in, length);
                }
            });
        }
    }

    /**
     * Used when the queue file cannot be opened; its entries are lost with the process.
     */
    static final class MemoryQueue extends PayloadQueue {
        /**
         * The methods synchronize on the instance, so an add from one thread and a read from
         * another do not interleave.
         */
        private final LinkedList<byte[]> queue = new LinkedList<>();

        @Override
        synchronized int size() {
            return queue.size();
        }

        @Override
        synchronized void add(byte[] data) {
            queue.add(data);
        }

        @Override
        synchronized void remove(int n) {
            for (int i = 0; i < n; i++) {
                // Asking for more entries than are held throws NoSuchElementException once the
                // held ones are gone.
                queue.remove();
            }
        }

        @Override
        synchronized void forEach(QueueReader reader) throws IOException {
            for (byte[] data : queue) {
                if (!reader.read(new ByteArrayInputStream(data), data.length)) {
                    return;
                }
            }
        }
    }
}
