/*
 * Stream helpers that read a stream or file into a UTF-8 string, copy characters, read all bytes,
 * and convert strings to and from gzip plus Base64. compress and decompress are inverses that
 * swallow every error and return null, while the reading methods pass IOException to the caller.
 */
package com.yandex.metrica;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

final class StreamUtils {

    public static String readStream(final InputStream inputStream) throws IOException {
        final Reader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        final StringWriter writer = new StringWriter();
        copyStream(inputStreamReader, writer);
        return writer.toString();
    }

    public static String readFile(final String filename) throws IOException {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(filename);
            return readStream(fileInputStream);
        } finally {
            // The file stream is closed even when decoding fails, because readStream itself closes
            // nothing.
            CloseUtils.close(fileInputStream);
        }
    }

    /**
     * Returns the number of chars copied and closes neither the Reader nor the Writer.
     */
    public static int copyStream(final Reader input, final Writer output) throws IOException {
        int count = 0;
        final char[] buffer = new char[4096];
        int n;
        while (-1 != (n = input.read(buffer, 0, buffer.length))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static String compress(final String value) {
        String res = null;
        GZIPOutputStream gzip = null;
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(bos);
            gzip.write(value.getBytes("UTF-8"));
            // finish() writes the remaining compressed data and the gzip trailer before the bytes
            // are taken, and without it the encoded output would be cut short.
            gzip.finish();
            // Base64.DEFAULT wraps the output with line breaks; decompress uses the same flag to
            // read it back.
            res = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
        } finally {
            CloseUtils.close(gzip);
            CloseUtils.close(bos);
        }
        // Null when value is null or the encoding fails.
        return res;
    }

    public static String decompress(final String str) {
        String res = null;
        GZIPInputStream zipStream = null;
        ByteArrayInputStream bis = null;
        try {
            final byte[] bytes = Base64.decode(str, Base64.DEFAULT);
            bis = new ByteArrayInputStream(bytes);
            zipStream = new GZIPInputStream(bis);
            res = readStream(zipStream);
        } catch (Exception e) {
        } finally {
            CloseUtils.close(bis);
            CloseUtils.close(zipStream);
        }
        // Null for input that is not valid Base64 or does not decode to gzip data, for example a
        // plain text string.
        return res;
    }

    /**
     * Reads to the end of the stream and returns every byte: a null stream gives null and an empty
     * one a zero-length array. The input stream is left open for the caller to close.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        byte[] result = null;
        if (null != inputStream) {
            final byte[] buffer = new byte[8192];
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                int n;
                while (-1 != (n = inputStream.read(buffer))) {
                    if (n > 0) {
                        byteArrayOutputStream.write(buffer, 0, n);
                    }
                }
                result = byteArrayOutputStream.toByteArray();
            } finally {
                CloseUtils.close(byteArrayOutputStream);
            }
        }
        return result;
    }
}
