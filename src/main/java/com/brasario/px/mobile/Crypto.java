package com.brasario.px.mobile;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encrypts queue entries on their way to disk and decrypts them before upload.
 */
public abstract class Crypto {
    public abstract InputStream decrypt(InputStream data);

    public abstract OutputStream encrypt(OutputStream data);

    /**
     * Passes the bytes through unchanged.
     */
    public static Crypto none() {
        return new Crypto() {
            @Override
            public InputStream decrypt(InputStream data) {
                return data;
            }

            @Override
            public OutputStream encrypt(OutputStream data) {
                return data;
            }
        };
    }
}
