package com.yandex.metrica;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Asks the startup host for the device id, uuid and report URL of an API key and stores them in
 * the startup preferences, where DeviceEnvironment and the report request read them. The host
 * answers JSON: {"device_id": ..., "uuid": ..., "report_url": ...}.
 */
class StartupLoader {

    private final Context context;
    private final String apiKey;
    private final String hostUrl;
    private final RequestSenderThread sender;

    StartupLoader(Context context, String apiKey, String hostUrl, RequestSenderThread sender) {
        // Only the application context is kept, so an Activity passed in is not held.
        this.context = context.getApplicationContext();
        this.apiKey = apiKey;
        this.hostUrl = hostUrl;
        this.sender = sender;
    }

    /**
     * Queues the request on the sender thread; requests queued after it are sent once it is done.
     */
    void loadStartup() {
        sender.enqueue(new StartupRequest());
    }

    private class StartupRequest extends HttpRequest {

        StartupRequest() {
            // The tag is unique per API key.
            setTag("startup_" + apiKey);
        }

        @Override
        public String getUrl() {
            // The device id already known is sent along so that the host keeps it.
            String deviceId = PreferenceStorage.StartupKey.getPreferences(context)
                    .getString(PreferenceStorage.StartupKey.KEY_STARTUP_DEVICE_ID.getPrefix(), "");
            return Uri.parse(hostUrl).buildUpon().appendPath("startup")
                    .appendQueryParameter("api_key", apiKey)
                    .appendQueryParameter("deviceid", deviceId)
                    .build().toString();
        }

        @Override
        public boolean isValid() {
            // With no host there is nothing to send.
            return !EmptyStringChecker.isEmpty(hostUrl);
        }

        @Override
        public boolean isComplete() {
            // Content is set only after the answer has been committed, so a completed request
            // always has stored preferences.
            return getState() == 2 && getContent() != null;
        }

        /**
         * The answer is stored as soon as it is read; content keeps the report URL once stored.
         */
        @Override
        public void setData(byte[] data) {
            super.setData(data);
            try {
                // getString throws on a missing field, before commit. A partial answer therefore
                // stores nothing and leaves content unset.
                JSONObject startup = new JSONObject(new String(data, "UTF-8"));
                String reportUrl = startup.getString("report_url");
                SharedPreferences.Editor editor = PreferenceStorage.StartupKey.getPreferences(context).edit();
                // The device id is stored under the bare prefix, so all API keys share one value.
                // The other fields are stored per key.
                editor.putString(PreferenceStorage.StartupKey.KEY_STARTUP_DEVICE_ID.getPrefix(), startup.getString("device_id"));
                editor.putString(PreferenceStorage.StartupKey.KEY_STARTUP_UUID.getKey(apiKey), startup.getString("uuid"));
                editor.putString(PreferenceStorage.StartupKey.KEY_STARTUP_REPORT_URL.getKey(apiKey), reportUrl);
                editor.putString(PreferenceStorage.StartupKey.KEY_STARTUP_HOST_URL.getKey(apiKey), hostUrl);
                // The obtain time is in seconds, not milliseconds.
                editor.putLong(PreferenceStorage.StartupKey.KEY_STARTUP_OBTAIN_TIME.getKey(apiKey), System.currentTimeMillis() / 1000);
                // commit writes synchronously, so readers see the values before content marks the
                // request complete.
                editor.commit();
                setContent(reportUrl);
            } catch (Exception e) {
            }
        }
    }
}
