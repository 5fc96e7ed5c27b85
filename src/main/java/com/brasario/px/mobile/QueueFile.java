package com.brasario.px.mobile;

import java.io.File;
import java.io.IOException;

/**
 * A FIFO of byte[] entries in one file, kept by tape's QueueFile. Opening a corrupt file throws
 * IOException.
 */
final class QueueFile extends com.squareup.tape.QueueFile {
    QueueFile(File file) throws IOException {
        super(file);
    }
}
