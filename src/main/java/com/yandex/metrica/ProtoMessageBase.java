package com.yandex.metrica;

import java.io.IOException;

/**
 * Base of the wire messages: encoding to a byte array on top of writeTo.
 */
public abstract class ProtoMessageBase implements MessageApi {

    @Override
    public byte[] toByteArray() {
        try {
            // The buffer has exactly the computed size; checkNoSpaceLeft then checks that writeTo
            // filled it.
            final byte[] result = new byte[getSerializedSize()];
            final ProtoOutput output = new ProtoOutput(result);
            writeTo(output);
            output.checkNoSpaceLeft();
            return result;
        } catch (IOException e) {
            // Rethrown unchecked, so toByteArray declares no IOException.
            throw new RuntimeException("Serializing to a byte array threw an IOException", e);
        }
    }

    /**
     * Base of the message builders.
     */
    public abstract static class Builder {

        public abstract Builder copyBaseBuilder();

        public abstract Builder mergeFromInput(ProtoInput input, ProtoExtensions extensionRegistry)
                throws IOException;

        public abstract MessageApi buildPartialMessage();
    }
}
