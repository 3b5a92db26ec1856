package com.yandex.metrica;

import java.io.IOException;

/**
 * Writes wire-format values into a byte array sized beforehand from getSerializedSize().
 */
public final class ProtoOutput {

    /**
     * The wire type sits in the low three bits of every tag; these three are the only ones this
     * writer emits.
     */
    private static final int WIRETYPE_VARINT = 0;
    private static final int WIRETYPE_FIXED64 = 1;
    private static final int WIRETYPE_LENGTH_DELIMITED = 2;

    private final byte[] buffer;
    /**
     * Index of the next byte to write. Once a message is complete it equals buffer.length, which
     * checkNoSpaceLeft requires.
     */
    private int position;

    ProtoOutput(byte[] buffer) {
        this.buffer = buffer;
    }

    public void writeMessage(int fieldNumber, MessageApi value) throws IOException {
        writeTag(fieldNumber, WIRETYPE_LENGTH_DELIMITED);
        // The length prefix comes from getSerializedSize(). writeTo must then write exactly that
        // many bytes, or every later field lands at the wrong offset.
        writeRawVarint32(value.getSerializedSize());
        value.writeTo(this);
    }

    public void writeBytes(int fieldNumber, ProtoBytes value) throws IOException {
        writeTag(fieldNumber, WIRETYPE_LENGTH_DELIMITED);
        writeRawVarint32(value.size());
        writeRawBytes(value.bytes);
    }

    public void writeInt32(int fieldNumber, int value) throws IOException {
        writeTag(fieldNumber, WIRETYPE_VARINT);
        // Negative values are sign-extended to ten bytes, as int64.
        writeRawVarint64(value);
    }

    public void writeInt64(int fieldNumber, long value) throws IOException {
        writeTag(fieldNumber, WIRETYPE_VARINT);
        writeRawVarint64(value);
    }

    public void writeUInt32(int fieldNumber, int value) throws IOException {
        writeTag(fieldNumber, WIRETYPE_VARINT);
        // The int is written as unsigned, so a negative value takes five bytes here but ten in
        // writeInt32.
        writeRawVarint32(value);
    }

    public void writeEnum(int fieldNumber, int value) throws IOException {
        writeInt32(fieldNumber, value);
    }

    public void writeSInt32(int fieldNumber, int value) throws IOException {
        writeTag(fieldNumber, WIRETYPE_VARINT);
        // ZigZag keeps small negative numbers short. For example, -1 is written as 1, which takes
        // one byte instead of ten.
        writeRawVarint32(encodeZigZag32(value));
    }

    public void writeBool(int fieldNumber, boolean value) throws IOException {
        writeTag(fieldNumber, WIRETYPE_VARINT);
        writeRawByte(value ? 1 : 0);
    }

    public void writeDouble(int fieldNumber, double value) throws IOException {
        writeTag(fieldNumber, WIRETYPE_FIXED64);
        final long bits = Double.doubleToRawLongBits(value);
        // The eight bytes go out low byte first (little-endian). The raw bit pattern is kept,
        // including NaN payloads.
        for (int i = 0; i < 8; i++) {
            writeRawByte((int) (bits >>> (8 * i)));
        }
    }

    public static int computeMessageSize(int fieldNumber, MessageApi value) {
        final int size = value.getSerializedSize();
        return computeTagSize(fieldNumber) + computeRawVarint32Size(size) + size;
    }

    public static int computeBytesSize(int fieldNumber, ProtoBytes value) {
        return computeTagSize(fieldNumber) + computeRawVarint32Size(value.size()) + value.size();
    }

    public static int computeInt32Size(int fieldNumber, int value) {
        // A negative int32 is sign-extended to int64 by writeInt32, so its size is always 10
        // bytes.
        return computeTagSize(fieldNumber) + (value >= 0 ? computeRawVarint32Size(value) : 10);
    }

    public static int computeInt64Size(int fieldNumber, long value) {
        return computeTagSize(fieldNumber) + computeRawVarint64Size(value);
    }

    public static int computeUInt32Size(int fieldNumber, int value) {
        return computeTagSize(fieldNumber) + computeRawVarint32Size(value);
    }

    public static int computeEnumSize(int fieldNumber, int value) {
        return computeInt32Size(fieldNumber, value);
    }

    /**
     * The size covers the value alone; the caller adds the tag.
     */
    public static int computeSInt32SizeNoTag(int value) {
        return computeRawVarint32Size(encodeZigZag32(value));
    }

    public static int computeRawVarint32Size(int value) {
        // The mask stops a negative int from being sign-extended. For example, -1 becomes
        // 0xFFFFFFFF and takes 5 bytes, not 10.
        return computeRawVarint64Size(value & 0xFFFFFFFFL);
    }

    private static int computeRawVarint64Size(long value) {
        int size = 1;
        // Each byte carries seven bits. For example, 127 takes 1 byte and 300 takes 2.
        while ((value & ~0x7FL) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }

    private static int computeTagSize(int fieldNumber) {
        // The wire type only fills the low three bits, so leaving it out does not change the byte
        // count. Field 15 (120) takes 1 byte; field 16 (128) takes 2.
        return computeRawVarint32Size(fieldNumber << 3);
    }

    private static int encodeZigZag32(int n) {
        // Maps 0, -1, 1, -2 to 0, 1, 2, 3: the sign moves into the lowest bit.
        return (n << 1) ^ (n >> 31);
    }

    /**
     * Called once the whole message is written. A gap means the computed sizes and the writes
     * disagree.
     */
    void checkNoSpaceLeft() {
        if (position != buffer.length) {
            throw new IllegalStateException("Did not write as much data as expected.");
        }
    }

    private void writeTag(int fieldNumber, int wireType) throws IOException {
        writeRawVarint32(fieldNumber << 3 | wireType);
    }

    private void writeRawVarint32(int value) throws IOException {
        writeRawVarint64(value & 0xFFFFFFFFL);
    }

    private void writeRawVarint64(long value) throws IOException {
        // Writes the low seven bits first, setting the high bit on every byte but the last. For
        // example, 300 is written as 0xAC 0x02.
        while ((value & ~0x7FL) != 0) {
            writeRawByte((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        writeRawByte((int) value);
    }

    private void writeRawBytes(byte[] value) throws IOException {
        // The check comes before the copy, so a value that does not fit leaves the buffer
        // untouched.
        if (value.length > buffer.length - position) {
            throw new IOException("Out of space while writing a message.");
        }
        System.arraycopy(value, 0, buffer, position, value.length);
        position += value.length;
    }

    private void writeRawByte(int value) throws IOException {
        if (position == buffer.length) {
            throw new IOException("Out of space while writing a message.");
        }
        buffer[position++] = (byte) value;
    }
}
