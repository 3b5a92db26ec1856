/*
 * ProtoInput reads wire-format values sequentially from a byte array, tracking position, the
 * current limit and the last tag read. A parser calls readTag in a loop until it returns 0,
 * reading each field with a typed reader or skipping it with skipField. readMessage narrows the
 * limit to a nested message's bytes while its parser runs and then restores it, using lastTag to
 * confirm that the nested parse ended at the limit.
 */
package com.yandex.metrica;

import java.util.Arrays;

/**
 * Reads wire-format values from a byte array. A nested message is read within a limit set from
 * its length prefix; readTag returns 0 at that limit or at the end of the input.
 */
public final class ProtoInput {

    private static final int WIRETYPE_VARINT = 0;
    private static final int WIRETYPE_FIXED64 = 1;
    private static final int WIRETYPE_LENGTH_DELIMITED = 2;
    private static final int WIRETYPE_START_GROUP = 3;
    private static final int WIRETYPE_END_GROUP = 4;
    private static final int WIRETYPE_FIXED32 = 5;

    private final byte[] buffer;
    private int position;
    /**
     * Starts at the buffer length and is narrowed by readMessage for nested messages.
     */
    private int limit;
    /**
     * Zero means the last readTag stopped at the limit; otherwise it holds the tag, such as an
     * end-group tag that ended a loop.
     */
    private int lastTag;

    public ProtoInput(byte[] buffer) {
        this.buffer = buffer;
        this.limit = buffer.length;
    }

    public int readTag() throws ProtoParseException {
        if (position == limit) {
            lastTag = 0;
            return 0;
        }
        lastTag = readRawVarint32();
        // A field number of zero is invalid. For example, a tag byte of 0x07 has number 0 and
        // throws.
        if ((lastTag >>> 3) == 0) {
            throw new ProtoParseException("Protocol message contained an invalid tag (zero).");
        }
        return lastTag;
    }

    /**
     * Skips the field whose tag was just read. Returns false for an end-group tag.
     */
    public boolean skipField(int tag) throws ProtoParseException {
        // The low three bits give the wire type. For example, tag 0x12 is field 2,
        // length-delimited: a varint length is read and that many bytes are skipped.
        switch (tag & 7) {
            case WIRETYPE_VARINT:
                readRawVarint64();
                return true;
            case WIRETYPE_FIXED64:
                readRawBytes(8);
                return true;
            case WIRETYPE_LENGTH_DELIMITED:
                readRawBytes(readRawVarint32());
                return true;
            case WIRETYPE_START_GROUP:
                int next;
                // Fields are skipped until a nested skipField meets an end-group tag or the limit
                // is hit, and lastTag must then be the end-group tag for the same field number.
                // For example, start tag 0x1B for field 3 expects end tag 0x1C.
                do {
                    next = readTag();
                } while (next != 0 && skipField(next));
                if (lastTag != ((tag >>> 3) << 3 | WIRETYPE_END_GROUP)) {
                    throw new ProtoParseException("Protocol message end-group tag did not match expected tag.");
                }
                return true;
            case WIRETYPE_END_GROUP:
                return false;
            case WIRETYPE_FIXED32:
                readRawBytes(4);
                return true;
            default:
                throw new ProtoParseException("Protocol message tag had invalid wire type.");
        }
    }

    /**
     * Reads a length-prefixed message; the parser sees only its bytes.
     */
    public <T extends MessageApi> T readMessage(MessageParser<T> parser, ProtoExtensions extensionRegistry)
            throws ProtoParseException {
        final int length = readRawVarint32();
        // The declared length must fit in the bytes left before the current limit, so a nested
        // message can never read past its parent.
        if (length < 0 || length > limit - position) {
            throw truncated();
        }
        final int oldLimit = limit;
        limit = position + length;
        final T result = parser.parsePartialFrom(this, extensionRegistry);
        // A parser that stopped on an end-group tag leaves a non-zero lastTag, which is an error
        // for a length-delimited message.
        if (lastTag != 0) {
            throw new ProtoParseException("Protocol message end-group tag did not match expected tag.");
        }
        // Restoring the outer limit lets the caller continue reading the fields that follow the
        // nested message.
        limit = oldLimit;
        return result;
    }

    public ProtoBytes readBytes() throws ProtoParseException {
        return new ProtoBytes(readRawBytes(readRawVarint32()));
    }

    public int readInt32() throws ProtoParseException {
        // Reads the full 64-bit varint and keeps the low 32 bits, so a negative int32 encoded in
        // ten bytes, such as -1, still yields -1.
        return (int) readRawVarint64();
    }

    public long readInt64() throws ProtoParseException {
        return readRawVarint64();
    }

    public int readUInt32() throws ProtoParseException {
        return readRawVarint32();
    }

    public int readEnum() throws ProtoParseException {
        return readRawVarint32();
    }

    public int readSInt32() throws ProtoParseException {
        final int n = readRawVarint32();
        // Zigzag decoding maps 0, 1, 2, 3 to 0, -1, 1, -2.
        return (n >>> 1) ^ -(n & 1);
    }

    public boolean readBool() throws ProtoParseException {
        return readRawVarint64() != 0;
    }

    public double readDouble() throws ProtoParseException {
        final byte[] b = readRawBytes(8);
        long bits = 0;
        // Little-endian order: b[7] ends up as the most significant byte.
        for (int i = 7; i >= 0; i--) {
            bits = (bits << 8) | (b[i] & 0xFF);
        }
        return Double.longBitsToDouble(bits);
    }

    private int readRawVarint32() throws ProtoParseException {
        return (int) readRawVarint64();
    }

    private long readRawVarint64() throws ProtoParseException {
        long result = 0;
        // Each byte contributes 7 bits while its 0x80 continuation bit is set, so at most ten
        // bytes are read before a malformed varint throws.
        for (int shift = 0; shift < 64; shift += 7) {
            final byte b = readRawByte();
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
        throw new ProtoParseException("Protocol message contained a malformed varint.");
    }

    private byte readRawByte() throws ProtoParseException {
        if (position == limit) {
            throw truncated();
        }
        return buffer[position++];
    }

    private byte[] readRawBytes(int size) throws ProtoParseException {
        if (size < 0 || size > limit - position) {
            throw truncated();
        }
        position += size;
        // Returns a copy, so callers never share the input buffer.
        return Arrays.copyOfRange(buffer, position - size, position);
    }

    private static ProtoParseException truncated() {
        return new ProtoParseException("While parsing a protocol message, the input ended unexpectedly in the middle of a field.");
    }
}
