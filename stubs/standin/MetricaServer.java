/*
 * Stand-in for the analytics service's servers that com.yandex.metrica talks to: the startup host
 * (hands out device id, uuid and the report URL) and the report host (takes gzip-compressed
 * SessionMessage reports). Listens on loopback only; each report is decompressed and decoded with
 * the project's MetricaMessages and kept, so the events received can be read back.
 * Start alone: java -cp <classes> standin.MetricaServer [port]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.yandex.metrica.MetricaMessages.SessionMessage;
import com.yandex.metrica.MetricaMessages.SessionMessage.EventEntry;
import com.yandex.metrica.MetricaMessages.SessionMessage.EventEntry.EventRecord;
import com.yandex.metrica.ProtoInput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public final class MetricaServer {

    private final HttpServer server;
    private final List<SessionMessage> reports = new ArrayList<>();

    private MetricaServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts on 127.0.0.1; port 0 takes a free one.
     */
    public static MetricaServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        MetricaServer metricaServer = new MetricaServer(http);
        http.createContext("/startup", metricaServer::startup);
        http.createContext("/report", metricaServer::report);
        http.start();
        return metricaServer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The reports received, in order.
     */
    public synchronized List<SessionMessage> reports() {
        return new ArrayList<>(reports);
    }

    /**
     * Names of the events received (the name each record carries), in order.
     */
    public synchronized List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (SessionMessage report : reports) {
            for (EventEntry entry : report.getEventEntriesList()) {
                for (int i = 0; i < entry.getEventRecordsCount(); i++) {
                    EventRecord record = entry.getEventRecords(i);
                    if (record.hasAction() && record.getAction().size() > 0) {
                        names.add(record.getAction().toStringUtf8());
                    }
                }
            }
        }
        return names;
    }

    /**
     * GET /startup?api_key=..&deviceid=..: keeps a device id the client already has, else makes
     * one; a fresh uuid each time.
     */
    private void startup(HttpExchange exchange) throws IOException {
        String deviceId = queryParameter(exchange.getRequestURI(), "deviceid");
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = randomHex();
        }
        String reply = "{\"device_id\":\"" + deviceId + "\",\"uuid\":\"" + randomHex()
                + "\",\"report_url\":\"http://127.0.0.1:" + port() + "/report\"}";
        answer(exchange, 200, reply);
    }

    /**
     * POST /report: a body that does not decode to a complete SessionMessage is refused with 400.
     */
    private void report(HttpExchange exchange) throws IOException {
        SessionMessage message = null;
        try {
            InputStream body = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            message = SessionMessage.PARSER.parsePartialFrom(new ProtoInput(readAll(body)), null);
        } catch (IOException e) {
            // answered 400 below
        }
        if (message == null || !"POST".equals(exchange.getRequestMethod()) || !message.isInitialized()) {
            answer(exchange, 400, "{\"status\":\"bad request\"}");
            return;
        }
        synchronized (this) {
            reports.add(message);
        }
        answer(exchange, 200, "{\"status\":\"accepted\"}");
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String queryParameter(URI uri, String name) {
        String query = uri.getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts[0].equals(name)) {
                    return parts.length > 1 ? java.net.URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
                }
            }
        }
        return null;
    }

    private static String randomHex() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        MetricaServer metricaServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("MetricaServer: startup host http://127.0.0.1:" + metricaServer.port() + "/");
    }
}
