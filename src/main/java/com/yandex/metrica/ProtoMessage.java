package com.yandex.metrica;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

/**
 * Superclass of every message in MetricaMessages.
 */
public abstract class ProtoMessage extends ProtoMessageBase implements Serializable {
    private static final long serialVersionUID = 0L;

    protected ProtoMessage() {
    }

    protected ProtoMessage(byte noInit) {
    }

    /**
     * Skips a field this message does not know. Returns false on an end-group tag, which ends the
     * message being read.
     */
    protected boolean parseUnknownField(ProtoInput input, int tag) throws IOException {
        // The skipped field is not kept, so writing the message again leaves it out.
        return input.skipField(tag);
    }

    /**
     * Messages are written by Java serialization with their own fields.
     */
    protected Object writeReplace() throws ObjectStreamException {
        return this;
    }

    public abstract static class Builder extends ProtoMessageBase.Builder {

        public abstract Builder copyBuilder();

        /**
         * Appends all values to list; a null value throws NullPointerException before anything
         * is added.
         */
        protected static <T> void addAll(Iterable<T> values, Collection<? super T> list) {
            // values is iterated twice, so it must yield the same elements each time. E.g. [a,
            // null, b] leaves list without a.
            for (T value : values) {
                if (value == null) {
                    throw new NullPointerException();
                }
            }
            for (T value : values) {
                list.add(value);
            }
        }
    }
}
