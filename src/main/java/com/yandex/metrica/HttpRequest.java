/*
 * Base class for queued HTTP requests. It holds the request content and body bytes, the response
 * data and code, an attempt counter, a tag and a numeric state. Subclasses supply the URL and
 * decide completeness and validity. By default a request is a GET with gzip encoding.
 */
package com.yandex.metrica;

import java.util.concurrent.TimeUnit;

abstract class HttpRequest {
    protected int attempts;
    protected String content;
    protected byte[] data;
    protected byte[] extraData;
    protected String tag;
    /**
     * Starts at 1, and setData moves it to 2. No other member changes it.
     */
    protected int state = 1;
    protected int responseCode;

    static final class RetryTimeouts {
        /**
         * 30 seconds, stored as 30000 ms.
         */
        static final int DEFAULT_TIMEOUT = ((int) TimeUnit.SECONDS.toMillis(30));
    }

    HttpRequest() {
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getState() {
        return this.state;
    }

    public byte[] getData() {
        return this.data;
    }

    public void setData(byte[] data) {
        // The state becomes 2 whenever data is stored, even if the array is null or empty.
        this.state = 2;
        this.data = data;
    }

    public int getAttempts() {
        return this.attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public void setExtraData(byte[] extraData) {
        this.extraData = extraData;
    }

    public String getTag() {
        return this.tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTypeName() {
        return getClass().getName();
    }

    public abstract String getUrl();

    /**
     * 1 is GET, 2 is POST; RequestSenderThread writes a body only for POST.
     */
    public int getMethod() {
        return 1;
    }

    /**
     * A POST sends the extra data as its body.
     */
    public byte[] getBody() {
        return this.extraData;
    }

    public String getEncoding() {
        return "gzip";
    }

    public int getResponseCode() {
        return this.responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public abstract boolean isComplete();

    public abstract boolean isValid();

    static final class Timeouts {
        /**
         * 15000 ms and 5000 ms.
         */
        static final long LONG_DELAY = TimeUnit.SECONDS.toMillis(15);
        static final long SHORT_DELAY = TimeUnit.SECONDS.toMillis(5);
    }
}
