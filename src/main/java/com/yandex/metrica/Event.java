/*
 * Holds one event as a numeric type id plus a name and a value. EventType pairs each id with a
 * text name, and fromId maps an id back to its constant. The constructor that takes an EventType
 * keeps only the id, and setType takes any int, including ids that fromId does not know. The copy
 * constructor duplicates all three fields, which stay mutable through the setters.
 */
package com.yandex.metrica;

/**
 * One reported event: its type id, name and value, as SessionManager hands it to EventSender.
 */
class Event {

    /**
     * Event types with the ids stored in the events table; EventConverter maps them back with
     * fromId.
     */
    enum EventType {
        /**
         * Ids run from 1 to 14 without gaps; they are stored in the events table, so an existing
         * constant's id must not change.
         */
        EVENT_TYPE_INIT(1, "init"),
        EVENT_TYPE_REGULAR(2, "regular"),
        EVENT_TYPE_REFERRER(3, "referrer"),
        EVENT_TYPE_ACTIVITY_START(4, "activity_start"),
        EVENT_TYPE_ACTIVITY_END(5, "activity_end"),
        EVENT_TYPE_ALIVE(6, "alive"),
        EVENT_TYPE_EXCEPTION_UNHANDLED(7, "exception_unhandled"),
        EVENT_TYPE_NATIVE_CRASH(8, "native_crash"),
        EVENT_TYPE_EXCEPTION_USER(9, "exception_user"),
        EVENT_TYPE_IDENTITY(10, "identity"),
        EVENT_TYPE_AD_IDENTITY(11, "ad_identity"),
        EVENT_TYPE_PURGE_BUFFER(12, "purge_buffer"),
        EVENT_TYPE_SESSION_START_MANUALLY(13, "session_start_manually"),
        EVENT_TYPE_INIT_BACKGROUND(14, "init_background");

        private final int typeId;
        private final String name;

        EventType(int typeId, String name) {
            this.typeId = typeId;
            this.name = name;
        }

        public int getTypeId() {
            return typeId;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns null for an unknown id.
         */
        static EventType fromId(int typeId) {
            // A linear search over all constants; any id outside 1..14 returns null, so a caller
            // must handle null.
            for (EventType type : values()) {
                if (type.typeId == typeId) {
                    return type;
                }
            }
            return null;
        }
    }

    private int type;
    private String name;
    private String value;

    Event(String name, String value, EventType type) {
        this.name = name;
        this.value = value;
        // Only the id is kept, so getType returns the int, not the enum.
        this.type = type.getTypeId();
    }

    Event(Event event) {
        // Copies the references; String is immutable, so the copy cannot change the original's
        // name or value.
        this.type = event.type;
        this.name = event.name;
        this.value = event.value;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
