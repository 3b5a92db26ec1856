package com.yandex.metrica;

import java.io.IOException;

/**
 * What every wire message offers: its encoded size, writing itself and the required-field check.
 */
public interface MessageApi {

    /**
     * Writes exactly getSerializedSize() bytes; toByteArray sizes its buffer by that count.
     */
    void writeTo(ProtoOutput output) throws IOException;

    int getSerializedSize();

    boolean isInitialized();

    /**
     * The message in wire format, exactly getSerializedSize() bytes long.
     */
    byte[] toByteArray();
}
