package com.welrovex.terminal.parent;

import android.os.AsyncTask;

import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.util.Registry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс для отправки веб-запросов.
 *
 * Для построения GET и POST запросов можно использовать, соответственно,
 * методы {@link #addParams} и {@link #addPostParams}.
 * Или сразу готовую строку {@link #putPostBody}.
 * Есть возможность указать заголовки через {@link #addHeaders(String, String)}
 */
@SuppressWarnings("UnusedDeclaration")
public class RequestExecutor {

    /**
     * Value stored in code when reading the response times out, so callers can tell it apart from
     * HTTP codes and from the initial -1.
     */
    public static final int SOCKET_TIMEOUT_ERROR = -2;

    public static final String ENCODING_UTF8 = "UTF8";
    public static final String ENCODING_CP1251 = "Cp1251";

    protected static final String DEFAULT_ENCODING = ENCODING_UTF8;

    /**
     * Receives the total file length and the bytes written so far; it is set only when a file is
     * uploaded.
     */
    private interface Updater {
        void update(long length, long overallAmount);
    }

    /** Таймаут соединения */
    protected int connectionTimeout = 5000;
    /** Таймаут чтения */
    protected int readTimeout = 15000;

     /**
     * Обработчик ответов от сервера.
     */
    public static abstract class Callback {
        /**
         * Set by execute before the task starts, so it is null until then.
         */
        protected RequestExecutor requestExecutor;

        public final RequestExecutor getSelfRequest() {
            return requestExecutor;
        }

        public final Callback self() {
            return this;
        }

        public void invalidateUploadingProgress(long overallAmount, long writtenAmount) {}

        public static Callback empty() {
            return new Callback() {
                @Override
                public void handle(boolean isOk) {

                }
            };
        }

        /**
         * Вызывается после завершения запроса.
         * @param isOk true, если запрос прошёл.
         */
        public abstract void handle(boolean isOk);
    }

    /**
     * Accumulates "name=value" pairs joined by '&'. The URL passed in is only prefixed in toString
     * and is never encoded.
     */
    public static class URLBuilder {
        private String url;
        private String encoding = DEFAULT_ENCODING;
        private StringBuilder result;
        private boolean first;
        private boolean noQuestionMark;

        /**
         * Used for request bodies: with no base URL, the first pair gets no leading '?', e.g.
         * "a=1&b=2".
         */
        public URLBuilder() {
            this("");
            noQuestionMark = true;
        }

        public URLBuilder(String url) {
            this.url = url;
            result = new StringBuilder();
            // If the URL already has a query, the first added pair starts with '&' instead of '?',
            // e.g. "x?y=1" plus a=2 gives "x?y=1&a=2".
            first = !url.contains("?");
        }

        public URLBuilder setEncoding(String encoding) {
            this.encoding = encoding;
            return this;
        }

        public URLBuilder addParams(String paramName, Object value) {
            if (first) {
                if (!noQuestionMark) result.append('?');
                first = false;
            } else {
                result.append('&');
            }
            // Only the value is encoded, with this builder's encoding; the name is appended
            // unchanged. A null value becomes the text "null".
            result.append(paramName).append('=').append(encodeParameter(String.valueOf(value), encoding));
            return this;
        }

        public URLBuilder addParams(List<NameValuePair> params) {
            if (params != null && params.size() != 0) {
                for (NameValuePair pair : params) {
                    addParams(pair.getName(), pair.getValue());
                }
            }
            return this;
        }

        /**
         * Appends the string as is, with no encoding. It never adds '?', so on a URL builder the
         * first custom part follows the URL directly.
         */
        public void addCustom(String customParam) {
            if (!first)
                result.append('&');
            else
                first = false;
            result.append(customParam);
        }

        @Override
        public String toString() {
            return url + result.toString();
        }

        public String getParams() {
            return result.toString();
        }

        public int length() {
            return result.length();
        }

    }

    /**
     * Requests started through execute; removing one means its callback is skipped. The list is
     * synchronized because cancel may be called from any thread.
     */
    private final static List<RequestExecutor> onGoing = Collections.synchronizedList(new LinkedList<RequestExecutor>());

    protected boolean executed = false;

    private final String url;
    private final String method;
    protected String host = "";
    private final URLBuilder getBuilder;
    private final URLBuilder postBuilder;
    private final Map<String, String> headers;
    private File fileToUpload;
    protected int code = -1;
    protected String response = "";
    private Updater updater;

    public RequestExecutor(String url, String method) {
        this.method = method;
        this.url = url;
        headers = new HashMap<>();
        getBuilder = new URLBuilder(url);
        postBuilder = new URLBuilder();
    }

    /**
     * Добавление заголовка запроса.
     *
     * @param paramName  имя заголовка
     * @param paramValue значение заголовка
     */
    public RequestExecutor addHeaders(String paramName, String paramValue) {
        // A repeated name replaces the earlier value, so a header cannot be sent twice.
        headers.put(paramName, paramValue);
        return this;
    }

    /**
     * Добавление параметра запроса, он будет указан в GET строке.
     * @param paramName имя параметра
     * @param paramValue значение параметра
     */
    public RequestExecutor addParams(String paramName, Object paramValue) {
        getBuilder.addParams(paramName, paramValue);
        return this;
    }

    /**
     * То же, что и addParams, но добавляется сразу список параметров в GET строку.
     * @param params список параметров
     */
    public RequestExecutor addParams(List<NameValuePair> params) {
        getBuilder.addParams(params);
        return this;
    }

    /**
     * Добавление параметра POST запроса, он будет указан в теле.
     *
     * @param paramName  имя параметра
     * @param paramValue значение параметра
     */
    public RequestExecutor addPostParams(String paramName, Object paramValue) {
        postBuilder.addParams(paramName, paramValue);
        return this;
    }

    public RequestExecutor addPostArray(String paramName, List array) {
        for (Object o : array) {
            // Each element becomes a separate "name[]=value" pair, e.g. ids [1,2] gives
            // "ids[]=1&ids[]=2". An empty list adds nothing.
            postBuilder.addParams(paramName+"[]", o);
        }
        return this;
    }


    public RequestExecutor addPostParams(List<NameValuePair> fields) {
        postBuilder.addParams(fields);
        return this;
    }

    public RequestExecutor putPostBody(String out) {
        // Appended raw, after any pairs already added, and with no '&' separator.
        postBuilder.result.append(out);
        return this;
    }

    /**
     * To upload file in specific request body.
     * So just specify it here, instead of passing it thru postParams.
     * @param file file to upload
     * @return the {@code this} object
     */
    public RequestExecutor uploadFile(File file) {
        // Must be called after construction with POST or PUT; any other method throws at once
        // rather than when the request is sent.
        if (!("POST".equals(method) || "PUT".equals(method))) {
            throw new RuntimeException("Wrong request method");
        }
        fileToUpload = file;
        return this;
    }

    /**
     * Добавление готовой строки параметров в тело запроса
     *
     * @param paramString строка параметров запроса.
     */
    public void setParamStringToPostParams(String paramString) {
        postBuilder.addCustom(paramString);
    }

    /**
     * Отменить все асинхронные запросы.
     */
    public static void cancelAll() {
        // Does not stop the network work; it only keeps callbacks from running in onPostExecute.
        onGoing.clear();
    }

    /**
     * Отменить этот запрос.
     */
    public void cancel() {
        onGoing.remove(this);
    }

    /**
     * Устанавливает кодировку параметров в адресе и теле запроса.
     * Будьте внимательны!
     * <p/>
     * По умолчанию: UTF-8.
     *
     * @param encoding кодировка, строка с названием.ё
     */
    public void setUrlEncoding(String encoding) {
        getBuilder.setEncoding(encoding);
        postBuilder.setEncoding(encoding);
    }

    /**
     * Вернёт HTTP код ответа.
     * @return HTTP код ответа
     */
    public int getCode() {
        return code;
    }

    /**
     * Вернёт необработанный ответ от сервера.
     * @return ответ
     */
    public String getResponse() {
        return response;
    }

    /**
     * Вернёт полученный ответ в виде {@link JSONObject}.
     * @return не {@code null}
     */
    @SuppressWarnings("unused")
    public JSONObject getJson() {
        try {
            // Before execution, response is still "", so an empty object is returned without
            // parsing.
            if (!executed) {
                return new JSONObject();
            }
            return new JSONObject(response);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Вернёт полученный ответ в виде {@link JSONArray}.
     *
     * @return не {@code null}
     */
    @SuppressWarnings("unused")
    public JSONArray getJsonArray() {
        try {
            if (!executed) {
                return new JSONArray();
            }
            return new JSONArray(response);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Основной метод для отправки запроса
     * @param callback обработчик ответа
     */
    @SuppressWarnings("unchecked")
    public final void execute(final Callback callback) {
        // Registered before the task starts, so a cancel that comes before completion still
        // suppresses the callback.
        onGoing.add(this);
        callback.requestExecutor = this;
        (new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                if (fileToUpload != null) {
                    // Progress goes through publishProgress, so invalidateUploadingProgress runs
                    // on the UI thread.
                    updater = new Updater() {
                        @Override
                        public void update(long len, long overall) {
                            publishProgress(len, overall);
                        }
                    };
                }
                if (Registry.optB("request_delay")) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ignored) {}
                }
                return syncExecute();
            }

            @Override
            protected void onPostExecute(Boolean isOk) {
                // Cancelled requests are dropped here, after the request has already finished;
                // handle is not called at all.
                if (!onGoing.contains(RequestExecutor.this)) {
                    Easy.logD("Запрос отменён: "+url);
                    return;
                }
                onGoing.remove(RequestExecutor.this);
                callback.handle(isOk);
            }
            @Override
            protected void onProgressUpdate(Long... values) {
               callback.invalidateUploadingProgress(values[0], values[1]);
            }
        }).execute();
    }

    /**
     * Основной метод для отправки запроса.
     * Будет выполнен в текущем потоке, надо заботиться самостоятельно.
     *
     * @return {@code false}, если запрос уже выполнялся или произошла внутрення ошибка
     */
    public boolean syncExecute() {
        // Если уже произвели запрос,
        // то ничего больше не делаем.
        if (executed)
            return false;
        // Set before any I/O, so a request that fails still cannot be run again.
        executed = true;

        try {
            // host is prepended to the URL with its parameters; when it is empty, url must be
            // absolute.
            URL url = new URL(host + getBuilder.toString());
            HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
            urlCon.setConnectTimeout(connectionTimeout);
            urlCon.setReadTimeout(readTimeout);
            urlCon.setRequestMethod(method);
            if (!headers.isEmpty()) {
                for (String header : headers.keySet()) {
                    urlCon.setRequestProperty(header, headers.get(header));
                }
            }

            OutputStream out = null;
            // The body is encoded with the platform default charset, but the values were already
            // URL-encoded by the builder.
            if (postBuilder.length() > 0) {
                urlCon.setDoOutput(true);
                out = urlCon.getOutputStream();
                out.write(postBuilder.toString().getBytes());
                out.flush();
            }
            // Файл дописывается в тело запроса после POST параметров.
            if (fileToUpload != null) {
                if (out == null) {
                    urlCon.setDoOutput(true);
                    out = urlCon.getOutputStream();
                }
                FileInputStream fis = new FileInputStream(fileToUpload);
                final int BUFFER_SIZE = 1024;
                byte[] buffer = new byte[BUFFER_SIZE];

                // Total size of the file, sent as the first progress value; the second starts at 0
                // and grows by up to 1024 bytes per chunk.
                long fileLength = fileToUpload.length();
                if (updater != null) {
                    updater.update(fileLength, 0);
                }
                Easy.logD("length:", fileLength);


                int len;
                long read = 0;
                while ((len = fis.read(buffer)) != -1) {
                    read += len;
                    out.write(buffer, 0, len);
                    out.flush();
                    if (updater != null) {
                        updater.update(fileLength, read);
                    }
                }
                Easy.logD("Read in file:", read);
                fis.close();
            }

            if (out != null)
                out.close();

            try {
                code = urlCon.getResponseCode();
                // The error stream is checked first because it is non-null only for error
                // responses; on success it falls back to the normal input stream.
                InputStream responseStream = urlCon.getErrorStream();
                if (responseStream == null) {
                    responseStream = urlCon.getInputStream();
                }

                if (responseStream == null) {
                    return false;
                }

                response = convertStreamToString(responseStream);
            } catch (SocketTimeoutException e) {
                // On a timeout, response keeps its previous value and true is still returned.
                code = SOCKET_TIMEOUT_ERROR;
                Easy.logE("Socket timeout. Url:", this.url);
            } catch (IOException ioException) {
                Easy.logE(ioException);
                // Если IOException с данным сообщением,
                // то войти можно только с авторизацией.
                //
                // При нулевом методе авторизации будет именно это сообщение.
                String message = ioException.getMessage();
                // These messages mean the server answered 401 without a usable challenge; the code
                // is set by hand because getResponseCode threw.
                if ("Received authentication challenge is null".equals(message) || "No authentication challenges found".equals(message))
                    code = 401;
            } finally {
                urlCon.disconnect();
            }

            // true means the request was sent, not that it succeeded; check getCode for the
            // status.
            return true;
        } catch (IOException e) {
            Easy.logE(e);
            return false;
        }
    }

    /**
     * Для получения адреса запроса без добавленных параметров.
     * @return строка
     */
    public String getUrl() {
        return url;
    }

    /**
     * Для получения только строки параметров
     * @return строка
     */
    public String getParams() {
        return getBuilder.getParams();
    }

    public static URLBuilder buildUrl(String url) {
        return new URLBuilder(url);
    }

    private static String convertStreamToString(InputStream is) {
        String result = "";
        try {
            // "\A" matches only at the start of input, so next() reads the whole stream. An empty
            // stream throws, so "" is returned instead.
            result = new Scanner(is).useDelimiter("\\A").next();
        } catch (NoSuchElementException ignored) {}
        return result;
    }

    public static String encodeParameter(String raw, String encoding) {
        try {
            return URLEncoder.encode(raw, encoding);
        } catch (UnsupportedEncodingException e) {
            Easy.logE(e.getMessage());
            // On an unknown encoding, the raw value is put into the query without encoding.
            return raw;
        }
    }

}
