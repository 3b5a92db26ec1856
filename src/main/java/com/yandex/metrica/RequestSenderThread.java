/*
 * A worker thread that sends queued HTTP requests one at a time and stores each response code and
 * body back on the request. enqueue drops a request whose tag matches one still waiting, but the
 * request being sent is no longer in the queue, so a duplicate of it is accepted. run() blocks on
 * the queue, retries each request with short and long pauses, and ends once the thread is
 * interrupted, which stopSending does after clearing the queue.
 */
package com.yandex.metrica;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class RequestSenderThread extends Thread {

    private final BlockingQueue<RequestHolder> queue;
    private final Object lock;

    private RequestHolder current;

    RequestSenderThread() {
        super();
        queue = new LinkedBlockingQueue<RequestHolder>();
        lock = new Object();
    }

    public void enqueue(final HttpRequest request) {
        // Holding the lock makes the contains check and the offer one step, so two threads
        // enqueueing the same tag cannot both add it.
        synchronized (lock) {
            final RequestHolder requestHolder = new RequestHolder(request);
            if (!contains(requestHolder)) {
                queue.offer(requestHolder);
            }
        }
    }

    public void stopSending() {
        current = null;
        queue.clear();
        // The interrupt wakes a blocked take() or a retry sleep, and run() handles the resulting
        // InterruptedException by ending its loop.
        interrupt();
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                current = queue.take();
                final HttpRequest request = current.request;

                // An invalid request makes no attempt at all and is dropped.
                boolean sent = request.isValid();
                int attemptNumber = 0;

                while (!Thread.currentThread().isInterrupted() && sent) {
                    attemptNumber++;
                    HttpURLConnection urlConnection = null;
                    OutputStream out = null;
                    BufferedOutputStream bos = null;
                    InputStream in = null;
                    BufferedInputStream bis = null;
                    try {
                        URL url = new URL(request.getUrl());
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setConnectTimeout(HttpRequest.RetryTimeouts.DEFAULT_TIMEOUT);
                        urlConnection.setReadTimeout(HttpRequest.RetryTimeouts.DEFAULT_TIMEOUT);
                        urlConnection.setDoInput(true);

                        urlConnection.setRequestProperty("Accept", "application/json");
                        urlConnection.setRequestProperty("User-Agent", CloseUtils.buildUserAgent("com.yandex.mobile.metrica.sdk"));

                        // Only method code 2 writes a body, and with a null or empty body the
                        // request goes out without one.
                        if (2 == request.getMethod()) {
                            final byte[] body = request.getBody();
                            if (null != body && body.length > 0) {
                                final String encoding = request.getEncoding();
                                urlConnection.setDoOutput(true);
                                urlConnection.setRequestProperty("Accept-Encoding", encoding);
                                urlConnection.setRequestProperty("Content-Encoding", encoding);
                                out = urlConnection.getOutputStream();
                                bos = new BufferedOutputStream(out, body.length);
                                bos.write(request.getBody());
                                bos.flush();
                                CloseUtils.close(out);
                            }
                        }

                        final int responseCode = urlConnection.getResponseCode();
                        request.setResponseCode(responseCode);
                        // Only 400 and 500 count as failures; for every other code the response
                        // body is read and stored with setData.
                        final boolean success = responseCode != 400 && responseCode != 500;
                        if (success) {
                            in = urlConnection.getInputStream();
                            bis = new BufferedInputStream(in, 8000);
                            final byte[] responseBody = StreamUtils.readBytes(bis);
                            request.setData(responseBody);
                        }
                    } catch (Throwable ignored) {
                    } finally {
                        // Any throwable from the attempt, such as a timeout or a malformed URL, is
                        // swallowed so the retry logic below still runs, and the streams and
                        // connection are released here whatever happened.
                        CloseUtils.close(bos);
                        CloseUtils.close(bis);
                        CloseUtils.close(out);
                        CloseUtils.close(in);
                        if (null != urlConnection) {
                            urlConnection.disconnect();
                        }
                    }
                    // Retry at most three attempts, unless the request is final or the server answered 400
                    final boolean isFinal = request.isComplete();
                    // Trace: after attempts 1 to 3 gotMaxAttempts is false and after attempt 4 it
                    // is true, so a request that never completes and never gets 400 is sent four
                    // times.
                    final boolean gotMaxAttempts = attemptNumber > 3 || isFinal;
                    // A 400 answer ends the retries at once, while a 500 answer is retried like a
                    // network failure.
                    sent = !gotMaxAttempts & 400 != request.getResponseCode();

                    if (sent) {
                        // Attempts 1 and 2 are followed by SHORT_DELAY and attempt 3 by
                        // LONG_DELAY; no pause follows the last attempt.
                        final long delay = attemptNumber % 3 != 0 ? HttpRequest.Timeouts.SHORT_DELAY : HttpRequest.Timeouts.LONG_DELAY;
                        Thread.sleep(delay);
                    }
                }
            } catch (InterruptedException ignored) {
                // Restoring the interrupt flag makes the outer while condition false, so the
                // thread exits instead of taking the next request.
                Thread.currentThread().interrupt();
            } finally {
                current = null;
            }
        }
    }

    /**
     * Checks only waiting requests, matched by tag, so the request in flight gives false.
     */
    public boolean isQueued(final HttpRequest request) {
        final RequestHolder requestHolder = new RequestHolder(request);
        return contains(requestHolder);
    }

    private boolean contains(final RequestHolder requestHolder) {
        return queue.contains(requestHolder);
    }

    /**
     * Wraps a request so that queue lookups compare tags only: two distinct requests with the same
     * tag are equal here.
     */
    private static class RequestHolder {

        private final HttpRequest request;
        private final String key;

        private RequestHolder(final HttpRequest request) {
            this.request = request;
            key = request.getTag();
        }

        @Override
        public boolean equals(final Object object) {
            final boolean res;
            if (this == object) {
                res = true;
            } else {
                if (null == object || getClass() != object.getClass()) {
                    res = false;
                } else {
                    final RequestHolder that = (RequestHolder) object;
                    res = key.equals(that.key);
                }
            }
            return res;
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }
}
