/*
 * ProtoBytes wraps the bytes of a wire string or bytes field, with UTF-8 conversion both ways.
 */
package com.yandex.metrica;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * Immutable byte string, the value of a string or bytes field.
 */
public final class ProtoBytes implements Serializable {
    private static final long serialVersionUID = 0L;

    /**
     * The constructor stores the array it is given without copying it.
     */
    final byte[] bytes;

    ProtoBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ProtoBytes fromString(String text) {
        // Encodes as UTF-8; toStringUtf8 decodes the same way.
        return new ProtoBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    public int size() {
        return bytes.length;
    }

    public String toStringUtf8() {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
