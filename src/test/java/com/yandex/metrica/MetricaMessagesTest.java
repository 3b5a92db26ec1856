/*
 * Checks the message classes. A full SessionMessage, built from nested builders, must serialize
 * and parse back to identical bytes and field values. A message cut short must fail to parse, and
 * building an EventRecord without all its fields set must throw.
 */
package com.yandex.metrica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.yandex.metrica.MetricaMessages.Header;
import com.yandex.metrica.MetricaMessages.SessionMessage;
import com.yandex.metrica.MetricaMessages.SessionMessage.ClientInfo;
import com.yandex.metrica.MetricaMessages.SessionMessage.EventEntry;
import com.yandex.metrica.MetricaMessages.SessionMessage.EventEntry.EventRecord;
import com.yandex.metrica.MetricaMessages.SessionMessage.EventEntry.NetworkInfo;
import com.yandex.metrica.MetricaMessages.SessionMessage.Metric;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class MetricaMessagesTest {

    /**
     * Base record with session number, timestamp, type and action. session() adds a metric to it,
     * while buildWithoutRequiredFieldFails builds its own record without timestamp or action.
     */
    private static EventRecord.EventRecordBuilder record() {
        return EventRecord.newBuilder().setSessionNumber(3).setTimestamp(1500L)
                .setEventType(EventRecord.EventType.EVENT_CLIENT).setAction("Поиск");
    }

    private static SessionMessage session() {
        // The negative timezone offset, latitude and speed make the round trip check that negative
        // values survive encoding.
        Header header = Header.newBuilder().setTimestamp(1700000000000L).setTimezoneOffset(-10800).build();
        EventRecord eventRecord = record()
                .setMetric(Metric.newBuilder().setLon(37.6).setLat(-55.7).setSpeed(-120).build())
                .build();
        EventEntry entry = EventEntry.newBuilder().setTimestamp(1700000000L)
                .setNetworkInfo(NetworkInfo.newBuilder().setHeader(header).setLocale("ru").build())
                .addEventRecords(eventRecord).build();
        return SessionMessage.newBuilder().setHeader(header)
                .addAllEventEntries(Collections.singletonList(entry))
                .setClientInfo(ClientInfo.newBuilder().setStringValue1("1.0").setBoolValue(true).build())
                .build();
    }

    @Test
    public void sessionMessageReadsBackEqual() throws Exception {
        byte[] bytes = session().toByteArray();

        SessionMessage read = SessionMessage.PARSER.parsePartialFrom(new ProtoInput(bytes), null);

        // Comparing the re-serialized bytes with the originals catches a lost or reordered field
        // that the getter checks below would miss.
        assertArrayEquals(bytes, read.toByteArray());
        assertEquals(-10800, read.getHeader().getTimezoneOffset());
        EventRecord readRecord = read.getEventEntries(0).getEventRecords(0);
        assertEquals("Поиск", readRecord.getAction().toStringUtf8());
        assertEquals(EventRecord.EventType.EVENT_CLIENT, readRecord.getEventType());
        assertEquals(-120, readRecord.getMetric().getSpeed());
        // A delta of 0 requires the double to come back exactly.
        assertEquals(-55.7, readRecord.getMetric().getLat(), 0);
        assertEquals(true, read.getClientInfo().getBoolValue());
    }

    @Test(expected = ProtoParseException.class)
    public void truncatedMessageFailsToParse() throws Exception {
        byte[] bytes = session().toByteArray();

        // Dropping the last three bytes leaves the final field incomplete, so parsing must throw
        // ProtoParseException instead of returning a partial message.
        SessionMessage.PARSER.parsePartialFrom(new ProtoInput(Arrays.copyOf(bytes, bytes.length - 3)), null);
    }

    @Test(expected = MessageNotInitializedException.class)
    public void buildWithoutRequiredFieldFails() {
        // Timestamp and action are left unset, so build() must throw; the test does not check
        // which field is reported.
        EventRecord.newBuilder().setSessionNumber(3).setEventType(EventRecord.EventType.EVENT_CLIENT).build();
    }
}
