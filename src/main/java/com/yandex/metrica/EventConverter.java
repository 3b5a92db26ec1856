/*
 * Turns stored event data, mostly JSON strings for cell, Wi-Fi, location and network info, into
 * protocol message records. EventRecordBuilder.forType picks a builder subclass from the event
 * type id, and that subclass decides what goes out as action and payload. build() then runs the
 * static parse helpers on the stored JSON and puts their results into one EventRecord. The parse
 * helpers catch their own exceptions and return null or an empty list, so bad JSON leaves optional
 * fields unset and does not lose the whole event. buildTimeInfo separately makes a Header with a
 * timestamp and the device timezone offset in seconds.
 */
package com.yandex.metrica;

import android.content.ContentValues;

import com.yandex.metrica.Connectivity.ConnectionType;
import com.yandex.metrica.Event.EventType;
import com.yandex.metrica.JsonUtils.SafeJsonObject;
import com.yandex.metrica.MetricaMessages.Header;
import com.yandex.metrica.MetricaMessages.SessionMessage.AppInfo;
import com.yandex.metrica.MetricaMessages.SessionMessage.EventEntry.EventRecord;
import com.yandex.metrica.MetricaMessages.SessionMessage.EventEntry.NetworkInfo.Connection;
import com.yandex.metrica.MetricaMessages.SessionMessage.EventList;
import com.yandex.metrica.MetricaMessages.SessionMessage.Metric;
import com.yandex.metrica.MetricaMessages.SessionMessage.Timing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EventConverter {

    /**
     * The payload is held compressed and is decompressed only when build() asks for it. The action
     * is not overridden, so it comes out as the base class's empty string.
     */
    static class NativeCrashEventBuilder extends EventRecordBuilder {
        NativeCrashEventBuilder() {
        }

        @Override
        protected String getPayload() {
            return StreamUtils.decompress(this.payload);
        }
    }

    /**
     * Passes both the stored action and the stored payload through unchanged. Used for regular
     * events, user exceptions and both identity types.
     */
    static class RegularEventBuilder extends EventRecordBuilder {
        RegularEventBuilder() {
        }

        @Override
        protected String getPayload() {
            return this.payload;
        }

        @Override
        protected String getAction() {
            return this.action;
        }
    }

    /**
     * Sends the stored action string as the payload, and the action itself comes out empty. Used
     * for referrer events and unhandled exceptions.
     */
    static class ReferrerEventBuilder extends EventRecordBuilder {
        ReferrerEventBuilder() {
        }

        @Override
        protected String getPayload() {
            return this.action;
        }
    }

    static class EventRecordBuilder {
        /**
         * Picks the builder class for each event type. Init, activity start and alive use the base
         * class, so their action and payload are always empty strings.
         */
        private static final Map<EventType, Class<?>> CLASSES_BY_TYPE;
        /**
         * Maps SDK event types to record event types. Unhandled and native crashes both become
         * EVENT_CRASH, and the ad identity type becomes EVENT_AD_CLICK.
         */
        private static final Map<EventType, EventRecord.EventType> EVENT_NAMES_BY_TYPE;
        static {
            Map<EventType, Class<?>> classesByType = new HashMap<>();
            classesByType.put(EventType.EVENT_TYPE_INIT, EventRecordBuilder.class);
            classesByType.put(EventType.EVENT_TYPE_REGULAR, RegularEventBuilder.class);
            classesByType.put(EventType.EVENT_TYPE_REFERRER, ReferrerEventBuilder.class);
            classesByType.put(EventType.EVENT_TYPE_ACTIVITY_START, EventRecordBuilder.class);
            classesByType.put(EventType.EVENT_TYPE_ALIVE, EventRecordBuilder.class);
            classesByType.put(EventType.EVENT_TYPE_EXCEPTION_UNHANDLED, ReferrerEventBuilder.class);
            classesByType.put(EventType.EVENT_TYPE_NATIVE_CRASH, NativeCrashEventBuilder.class);
            classesByType.put(EventType.EVENT_TYPE_EXCEPTION_USER, RegularEventBuilder.class);
            classesByType.put(EventType.EVENT_TYPE_IDENTITY, RegularEventBuilder.class);
            classesByType.put(EventType.EVENT_TYPE_AD_IDENTITY, RegularEventBuilder.class);
            CLASSES_BY_TYPE = Collections.unmodifiableMap(classesByType);
            Map<EventType, EventRecord.EventType> namesByType = new HashMap<>();
            namesByType.put(EventType.EVENT_TYPE_INIT, EventRecord.EventType.EVENT_INIT);
            namesByType.put(EventType.EVENT_TYPE_REGULAR, EventRecord.EventType.EVENT_CLIENT);
            namesByType.put(EventType.EVENT_TYPE_REFERRER, EventRecord.EventType.EVENT_REFERRER);
            namesByType.put(EventType.EVENT_TYPE_ACTIVITY_START, EventRecord.EventType.EVENT_START);
            namesByType.put(EventType.EVENT_TYPE_ALIVE, EventRecord.EventType.EVENT_ALIVE);
            namesByType.put(EventType.EVENT_TYPE_EXCEPTION_UNHANDLED, EventRecord.EventType.EVENT_CRASH);
            namesByType.put(EventType.EVENT_TYPE_NATIVE_CRASH, EventRecord.EventType.EVENT_CRASH);
            namesByType.put(EventType.EVENT_TYPE_EXCEPTION_USER, EventRecord.EventType.EVENT_ERROR);
            namesByType.put(EventType.EVENT_TYPE_IDENTITY, EventRecord.EventType.EVENT_IDENTITY);
            namesByType.put(EventType.EVENT_TYPE_AD_IDENTITY, EventRecord.EventType.EVENT_AD_CLICK);
            EVENT_NAMES_BY_TYPE = Collections.unmodifiableMap(namesByType);
        }
        protected String action;
        protected String cellJson;
        protected EventRecord.EventType eventType;
        protected String locationJson;
        protected String payload;
        protected int sessionNumber;
        protected long timestamp;
        protected String wifiJson;

        /**
         * Looks up the builder class and the record type for the id, makes a new instance by
         * reflection, and stores the record type on it. The caller then chains the with* setters
         * and calls build().
         */
        static EventRecordBuilder forType(int eventTypeId) {
            EventRecordBuilder eventRecordBuilder;
            EventType eventType = EventType.fromId(eventTypeId);
            Class<?> clazz = CLASSES_BY_TYPE.get(eventType);
            EventRecord.EventType recordEventType = EVENT_NAMES_BY_TYPE.get(eventType);
            try {
                // If the id has no entry in the map, clazz is null and this throws. That
                // exception, like any reflection failure, is caught below and a base builder is
                // used instead, so the method always returns a builder.
                eventRecordBuilder = (EventRecordBuilder) clazz.newInstance();
            } catch (Exception e) {
                eventRecordBuilder = new EventRecordBuilder();
            }
            return eventRecordBuilder.withEventType(recordEventType);
        }

        public EventRecordBuilder() {
        }

        EventRecordBuilder withAction(String action) {
            this.action = action;
            return this;
        }

        EventRecordBuilder withPayload(String payload) {
            this.payload = payload;
            return this;
        }

        EventRecordBuilder withSessionNumber(int sessionNumber) {
            this.sessionNumber = sessionNumber;
            return this;
        }

        EventRecordBuilder withTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        EventRecordBuilder withLocationJson(String locationJson) {
            this.locationJson = locationJson;
            return this;
        }

        EventRecordBuilder withWifiJson(String wifiJson) {
            this.wifiJson = wifiJson;
            return this;
        }

        EventRecordBuilder withCellJson(String cellJson) {
            this.cellJson = cellJson;
            return this;
        }

        EventRecordBuilder withEventType(EventRecord.EventType eventType) {
            this.eventType = eventType;
            return this;
        }

        /**
         * Subclasses override this. The base version keeps init, start and alive records free of
         * any action text.
         */
        protected String getAction() {
            return "";
        }

        protected String getPayload() {
            return "";
        }

        protected EventRecord.EventType getEventType() {
            return this.eventType;
        }

        /**
         * Cell JSON becomes a Timing and Wi-Fi JSON becomes a list of access points, and both go
         * into one EventList. Location JSON becomes a Metric, and the fields chosen by the
         * subclass's getAction and getPayload are added last.
         */
        EventRecord build() {
            EventRecord.EventRecordBuilder record = EventRecord.newBuilder();
            EventList.EventListBuilder eventListBuilder = EventList.newBuilder();
            Timing timing = EventConverter.parseCell(this.cellJson);
            List<AppInfo> accessPoints = EventConverter.parseWifiList(this.wifiJson);
            // parseCell returns null when the cell JSON cannot be parsed, and then no timing is
            // set.
            if (timing != null) {
                eventListBuilder.setTiming(timing);
            }
            // parseWifiList gives an empty list, not null, for missing or bad JSON, so this branch
            // always runs.
            if (accessPoints != null) {
                eventListBuilder.addAllAppInfoList(accessPoints);
            }
            EventList eventList = eventListBuilder.build();
            Metric metric = EventConverter.parseLocation(this.locationJson);
            if (eventList != null) {
                record.setEventList(eventList);
            }
            if (metric != null) {
                record.setMetric(metric);
            }
            // Overridden getters can return a null field, for example when withAction was never
            // called. A null value is skipped and not set.
            if (getAction() != null) {
                record.setAction(getAction());
            }
            if (getPayload() != null) {
                record.setPayload(getPayload());
            }
            // These three fields are set on every call, whether or not any JSON parsed.
            record.setSessionNumber(this.sessionNumber);
            record.setTimestamp(this.timestamp);
            record.setEventType(this.eventType);
            return record.build();
        }
    }

    /**
     * Each array element is parsed on its own, and an element that throws is dropped while the
     * others are kept. For example, three entries where the second has no "mac" give a list of
     * two.
     */
    public static List<AppInfo> parseWifiList(String wifiJson) {
        try {
            List<AppInfo> accessPoints = new ArrayList<>();
            JSONArray accessPointsJson = new JSONArray(wifiJson);
            for (int i = 0; i < accessPointsJson.length(); i++) {
                try {
                    accessPoints.add(parseWifiAccessPoint(accessPointsJson.getJSONObject(i)));
                } catch (Exception e) {
                }
            }
            return accessPoints;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Reads the JSON in the "network_info" column. The four cell fields are copied only when
     * present, and conn_type picks the connection kind. Any exception in this process makes the
     * method return null.
     */
    public static Connection parseNetworkInfo(ContentValues values) {
        try {
            String networkJson = values.getAsString("network_info");
            SafeJsonObject networkObject = new SafeJsonObject(networkJson);
            Connection.CellInfo.CellInfoBuilder cellInfo = Connection.CellInfo.newBuilder();
            if (networkObject.has("country_code")) {
                cellInfo.setCountryCode(networkObject.getInt("country_code"));
            }
            if (networkObject.has("net_type")) {
                cellInfo.setNetType(networkObject.getString("net_type"));
            }
            if (networkObject.has("operator_id")) {
                cellInfo.setOperatorId(networkObject.getInt("operator_id"));
            }
            if (networkObject.has("lac")) {
                cellInfo.setLac(networkObject.getInt("lac"));
            }
            Connection.ConnectionBuilder connectionBuilder = Connection.newBuilder();
            int connectionType = networkObject.getInt("conn_type");
            // conn_type 0 means cell and 1 means Wi-Fi. Any other value keeps this default of
            // cell.
            ConnectionType ct = ConnectionType.CONN_CELL;
            switch (connectionType) {
                case 0:
                    ct = ConnectionType.CONN_CELL;
                    break;
                case 1:
                    ct = ConnectionType.CONN_WIFI;
                    break;
            }
            // The SDK ConnectionType is turned into the message enum by its number, so the two
            // enums must use the same numbering.
            connectionBuilder.setKind(Connection.ConnectionKind.forNumber(ct.getValue()));
            connectionBuilder.setCellInfo(cellInfo.build());
            return connectionBuilder.build();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * First tries to build a full entry with mac, signal strength and ssid. If any of these fails,
     * it builds an entry with the mac only. If the mac itself is missing, the JSONException from
     * the fallback goes to the caller.
     */
    public static AppInfo parseWifiAccessPoint(JSONObject accessPointJson) throws JSONException {
        AppInfo build;
        try {
            AppInfo.AppInfoBuilder accessPointBuilder = AppInfo.newBuilder();
            accessPointBuilder.setMac(accessPointJson.getString("mac"));
            accessPointBuilder.setSignalStrength(accessPointJson.getInt("signal_strength"));
            accessPointBuilder.setSsid(accessPointJson.getString("ssid"));
            build = accessPointBuilder.build();
        } catch (Exception e) {
            build = AppInfo.newBuilder().setMac(accessPointJson.getString("mac")).build();
        }
        return build;
    }

    /**
     * The parameter is stored as the header timestamp as given. The timezone offset is the raw
     * offset in seconds, with DST savings added only when the default locale's country is "RU".
     * For example, a raw offset of +1 h with +1 h DST gives 3600 elsewhere and 7200 under "RU".
     */
    public static Header buildTimeInfo(long serverDeviceOffset) {
        Header.HeaderBuilder builder = Header.newBuilder().setTimestamp(serverDeviceOffset);
        GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
        TimeZone timeZone = calendar.getTimeZone();
        return builder.setTimezoneOffset((!Locale.getDefault().getCountry().equals("RU") ? timeZone.getRawOffset() : (timeZone.getRawOffset() + timeZone.getDSTSavings())) / 1000).build();
    }

    /**
     * signal_strength and cell_id are both optional. JSON with neither still gives an empty
     * Timing, and null is returned only when an exception occurs.
     */
    public static Timing parseCell(String json) {
        try {
            SafeJsonObject cellInfo = new SafeJsonObject(json);
            Timing.TimingBuilder timingBuilder = Timing.newBuilder();
            if (cellInfo.has("signal_strength")) {
                timingBuilder.setSignalStrength(cellInfo.getInt("signal_strength"));
            }
            if (cellInfo.has("cell_id")) {
                timingBuilder.setCellId(cellInfo.getInt("cell_id"));
            }
            return timingBuilder.build();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * lon and lat are read without a has() check, while the other fields are read only when
     * present. Altitude, direction, precision and speed are read as ints and timestamp as a long.
     * An exception makes the method return null, which build() treats as no location.
     */
    public static Metric parseLocation(String json) {
        try {
            SafeJsonObject locationJson = new SafeJsonObject(json);
            Metric.MetricBuilder metricBuilder = Metric.newBuilder();
            metricBuilder.setLon(locationJson.getDouble("lon"));
            metricBuilder.setLat(locationJson.getDouble("lat"));
            if (locationJson.has("altitude")) {
                metricBuilder.setAltitude(locationJson.getInt("altitude"));
            }
            if (locationJson.has("direction")) {
                metricBuilder.setDirection(locationJson.getInt("direction"));
            }
            if (locationJson.has("precision")) {
                metricBuilder.setPrecision(locationJson.getInt("precision"));
            }
            if (locationJson.has("speed")) {
                metricBuilder.setSpeed(locationJson.getInt("speed"));
            }
            if (locationJson.has("timestamp")) {
                metricBuilder.setTimestamp(locationJson.getLong("timestamp"));
            }
            return metricBuilder.build();
        } catch (Exception e) {
            return null;
        }
    }
}
