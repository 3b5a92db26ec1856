/*
 * Stand-in for the app's realty server: the host behind the registry keys `host` and `claim_host`
 * (shared/server-api.md). It binds loopback only, loads the small files in stubs/standin/data/ and
 * keeps its state in memory. Billing answers unpaid: a top-up is recorded as pending and credits
 * nothing until a test calls markPaid(login).
 *
 * Alone: mvn -B -q compile && java -cp target/classes standin.RealtyServer 8080
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RealtyServer {
    private static final int PAGE = 10;
    private static final double NEAR_KM = 3;

    private final HttpServer http;
    private final File dataDir;
    private final SecureRandom random = new SecureRandom();

    // data loaded from the files
    private final List<Map<String, String>> agents;
    private final Map<String, Map<String, String>> categories = new LinkedHashMap<>();
    private final Map<Integer, Map<String, String>> objects = new LinkedHashMap<>();
    private final List<Map<String, String>> editions;
    private final List<Map<String, String>> forms;
    private final Map<String, Map<String, String>> codes = new HashMap<>();
    private final Map<String, String[]> streets = new LinkedHashMap<>();
    private final File streetsFile;

    // state
    private final Map<String, Map<String, String>> sessions = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> ledger = new HashMap<>();
    private final List<Map<String, Object>> payments = new ArrayList<>();
    private final Map<Integer, Map<String, Object>> ads = new LinkedHashMap<>();
    private final Map<Integer, byte[]> uploaded = new HashMap<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final List<Map<String, String>> claims = new ArrayList<>();
    private final List<Map<String, String>> bannerTaps = new ArrayList<>();
    private final List<Map<String, String>> errorLog = new ArrayList<>();
    private final Map<String, Map<String, String>> tokens = new HashMap<>();
    private int nextPhoto = 1000;

    private RealtyServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        agents = table("agents.tsv");
        for (Map<String, String> c : table("categories.tsv")) categories.put(c.get("name"), c);
        for (Map<String, String> o : table("objects.tsv")) objects.put(Integer.valueOf(o.get("id")), o);
        editions = table("editions.tsv");
        forms = table("forms.tsv");
        for (Map<String, String> c : table("codes.tsv"))
            codes.computeIfAbsent(c.get("kind"), k -> new LinkedHashMap<>()).put(c.get("code"), c.get("value"));
        streetsFile = new File(dataDir, "streets.txt");
        for (String line : Files.readAllLines(streetsFile.toPath(), StandardCharsets.UTF_8)) {
            String[] s = line.split("#", 3);
            if (s.length == 3) streets.put(s[0], s);
        }
        File[] photos = new File(dataDir, "photos").listFiles();
        for (File f : photos == null ? new File[0] : photos)
            nextPhoto = Math.max(nextPhoto, Integer.parseInt(f.getName().replaceAll("\\D", "")) + 1);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static RealtyServer start(int port, File dataDir) throws IOException {
        return new RealtyServer(port, dataDir);
    }

    public static RealtyServer start(int port) throws IOException {
        return start(port, new File("stubs/standin/data"));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Test-only billing call: marks every pending top-up of the agent paid and credits it.
     *
     * @return the sum credited
     */
    public synchronized double markPaid(String login) {
        double credited = 0;
        for (Map<String, Object> p : payments) {
            if (login.equals(p.get("login")) && "pending".equals(p.get("state"))) {
                p.put("state", "paid");
                double sum = (Double) p.get("sum");
                credit((String) p.get("agent"), sum, "Пополнение (" + p.get("kind") + "), платёж №" + p.get("id"));
                credited += sum;
            }
        }
        return credited;
    }

    /** What the app has sent: "feedback" messages, "log" entries, "claim"s, "banner" taps, or "token" registrations (one per uid). */
    public synchronized List<Map<String, String>> received(String what) {
        return new ArrayList<>(what.equals("feedback") ? feedback : what.equals("log") ? errorLog : what.equals("claim") ? claims
                : what.equals("banner") ? bannerTaps : tokens.values());
    }

    public static void main(String[] args) throws IOException {
        RealtyServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/standin/data"));
        System.out.println("Realty stand-in at " + server.url());
    }

    // ------------------------------------------------------------------ transport

    private static class Reply extends RuntimeException {
        final int code;
        final Object body;

        Reply(int code, Object body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object body;
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
            Map<String, List<String>> p = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            byte[] raw = ex.getRequestBody().readAllBytes();
            if (!path.equals("v1.1/photo")) parse(new String(raw, StandardCharsets.ISO_8859_1), p);
            body = route(ex, ex.getRequestMethod(), path, p, raw);
        } catch (Reply r) {
            code = r.code;
            body = r.body;
        } catch (RuntimeException e) {
            code = 500;
            body = obj("error", 500, "error-message", String.valueOf(e));
        }
        byte[] bytes;
        String type = "application/json; charset=utf-8";
        if (body instanceof byte[]) {
            bytes = (byte[]) body;
            type = bytes.length > 1 && bytes[1] == 'P' ? "image/png" : "image/jpeg";
        } else if (body instanceof String) {
            bytes = ((String) body).getBytes(StandardCharsets.UTF_8);
            type = ((String) body).startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
        } else {
            bytes = json(body).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, code == 304 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (code != 304) os.write(bytes);
        }
    }

    /** Query or form pairs; "name[]" pairs collect under "name". */
    private static void parse(String s, Map<String, List<String>> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq)).replace("[]", "");
            into.computeIfAbsent(name, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    /** Percent-decodes to bytes, then strict UTF-8, falling back to windows-1251 (server-api.md §1.3). */
    private static String decode(String s) {
        ByteBuffer buf = ByteBuffer.allocate(s.length() * 3);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') buf.put((byte) ' ');
            else if (c == '%' && i + 2 < s.length()) {
                buf.put((byte) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else buf.put(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
        }
        buf.flip();
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(buf.duplicate()).toString();
        } catch (CharacterCodingException e) {
            return Charset.forName("windows-1251").decode(buf).toString();
        }
    }

    private static String get(Map<String, List<String>> p, String name) {
        List<String> v = p.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private static List<String> all(Map<String, List<String>> p, String name) {
        List<String> v = p.get(name);
        return v == null ? new ArrayList<>() : v;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private Map<String, String> session(HttpExchange ex) {
        String key = ex.getRequestHeaders().getFirst("Authorization");
        return key == null ? null : sessions.get(key);
    }

    private Map<String, String> signed(HttpExchange ex) {
        Map<String, String> user = session(ex);
        if (user == null) throw new Reply(401, obj("error", 401, "error-message", "Требуется авторизация"));
        return user;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Envelope A: [ { name: body } ] */
    private static List<Object> wrap(String name, Object body) {
        List<Object> l = new ArrayList<>();
        l.add(obj(name, body));
        return l;
    }

    private static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object e : (Collection<?>) o) {
                if (!first) sb.append(',');
                first = false;
                write(sb, e);
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    private List<Map<String, String>> table(String name) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] head = null;
        for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] cells = line.split("\t", -1);
            if (head == null) {
                head = cells;
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < head.length; i++) row.put(head[i], i < cells.length ? cells[i] : "");
            rows.add(row);
        }
        return rows;
    }

    // ------------------------------------------------------------------ routing

    private Object route(HttpExchange ex, String method, String path, Map<String, List<String>> p, byte[] raw) {
        String[] parts = path.split("/");
        switch (path) {
            case "v1.1/auth": return auth(p);
            case "v1.1/billing/balance": return balance(signed(ex));
            case "v1.1/billing/moneyaddmobile": return topUp(signed(ex), "moneyaddmobile", p);
            case "v1.1/billing/moneyaddqiwi": return topUp(signed(ex), "moneyaddqiwi", p);
            case "v1.1/billing/moneyaddassist": return topUp(signed(ex), "moneyaddassist", p);
            case "v1.1/base/fullinfo": return fullInfo(ex, p);
            case "v1.1/base/near": return near(p);
            case "v1.1/base/emlsid": return listing(null, p, session(ex));
            case "v1.1/base/deleted": return deleted(p);
            case "v1.1/base/list/street": return streets(p);
            case "v1.1/base/agent": return agentsList();
            case "v1.1/base/start": return start(p);
            case "v1.1/base/token": return token(p, true);
            case "v1.1/base/tokendelete": return token(p, false);
            case "v1.1/feedback": return feedback(p);
            case "v1.1/log": return log(p);
            case "v1.1/ad/edition": return editions(signed(ex), p);
            case "v1.1/ad/publication": return publications(signed(ex), p);
            case "v1.1/ad/commercialsection": return sections(signed(ex), p);
            case "v1.1/ad/add": return "POST".equals(method) ? adSave(signed(ex), "add", p) : adForm(signed(ex), "add", p);
            case "v1.1/ad/edit":
                if ("PUT".equals(method)) return adSave(signed(ex), "edit", p);
                return "DELETE".equals(method) ? adDelete(signed(ex), p) : adForm(signed(ex), "edit", p);
            case "v1.1/formadd": return objectForm(signed(ex), "formadd", p);
            case "v1.1/formedit": return objectForm(signed(ex), "formedit", p);
            case "v1.1/unarchive": return unarchive(signed(ex), p);
            case "v1.1/photo": return "DELETE".equals(method) ? photoDelete(signed(ex), p) : photoUpload(signed(ex), p, raw);
            case "ajax/badagentadd": return claim(p);
            case "lottery": return "<html><body><h1>Розыгрыш</h1><p>Участник " + (empty(get(p, "uid")) ? "не указан" : get(p, "uid")) + "</p></body></html>";
        }
        if (parts.length == 4 && path.startsWith("v1.1/stat/agent/")) return stat(signed(ex), parts[3]);
        if (parts.length == 2 && parts[0].equals("v1.1") && categories.containsKey(parts[1])) {
            if ("GET".equals(method)) {
                Map<String, String> user = "1".equals(get(p, "archive")) ? signed(ex) : session(ex);
                return listing(parts[1], p, user);
            }
            return objectSave(signed(ex), method, parts[1], p);
        }
        if (parts.length == 2 && parts[0].equals("photos")) return photo(parts[1]);
        if (parts.length == 2 && parts[0].equals("pay")) return payPage(parts[1]);
        if (parts.length == 3 && parts[0].equals("o")) return objectPage(parts[2]);
        if (parts.length == 2 && parts[0].equals("banner")) return bannerPage(parts[1]);
        throw new Reply(404, obj("error", 404, "error-message", "unknown endpoint"));
    }

    // ------------------------------------------------------------------ agents, sessions, billing

    private Map<String, String> agent(String id) {
        for (Map<String, String> a : agents) if (a.get("id").equals(id)) return a;
        return null;
    }

    private static String fio(Map<String, String> a) {
        return (a.get("last_name") + " " + a.get("name") + " " + a.get("second_name")).trim();
    }

    private Object auth(Map<String, List<String>> p) {
        String login = get(p, "login"), salt = get(p, "salt"), password = get(p, "password");
        Map<String, String> found = null;
        for (Map<String, String> a : agents) if (a.get("login").equalsIgnoreCase(String.valueOf(login))) found = a;
        if (found == null || salt == null || !md5(salt + found.get("password")).equals(password))
            throw new Reply(403, obj("error", 403, "error-message", ""));
        if (!"3".equals(found.get("status"))) return wrap("auth", obj("status-id", found.get("status")));
        String key = new java.math.BigInteger(128, random).toString(16);
        sessions.put(key, found);
        return wrap("auth", obj("status-id", "3", "id", found.get("id"), "key", key, "mail", found.get("mail"),
                "fio", fio(found), "agency-id", found.get("agency_id")));
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new java.math.BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private double balanceOf(String agentId) {
        double sum = 0;
        for (Map<String, Object> e : ledger.getOrDefault(agentId, new ArrayList<>())) sum += (Double) e.get("sum");
        return Math.round(sum * 100) / 100.0;
    }

    private void credit(String agentId, double sum, String comment) {
        ledger.computeIfAbsent(agentId, k -> new ArrayList<>())
                .add(obj("time", new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date()), "sum", sum, "comment", comment));
    }

    private Object balance(Map<String, String> user) {
        List<Object> items = new ArrayList<>();
        List<Map<String, Object>> entries = new ArrayList<>(ledger.getOrDefault(user.get("id"), new ArrayList<>()));
        java.util.Collections.reverse(entries);
        for (Map<String, Object> e : entries)
            items.add(obj("item", obj("time", e.get("time"), "sum", String.format(Locale.US, "%.2f", e.get("sum")),
                    "comment", e.get("comment"))));
        return wrap("agent", obj("balance", balanceOf(user.get("id")), "items", items));
    }

    /** Records a pending top-up; nothing is credited until markPaid. */
    private Object topUp(Map<String, String> user, String kind, Map<String, List<String>> p) {
        String error = null;
        double sum = 0;
        try {
            sum = Double.parseDouble(String.valueOf(get(p, "pay_summa")).replace(',', '.').trim());
        } catch (NumberFormatException e) {
            error = "Укажите сумму числом";
        }
        if (error == null && (sum <= 0 || sum > 15000)) error = "Сумма должна быть от 1 до 15000 руб.";
        if (!kind.equals("moneyaddassist") && !String.valueOf(get(p, "pay_phone")).matches("9\\d{9}"))
            error = "Неверный номер телефона";
        if (kind.equals("moneyaddmobile") && !Arrays.asList("1004", "1801", "1800").contains(get(p, "pay_operator")))
            error = "Неизвестный оператор";
        if (kind.equals("moneyaddassist") && (empty(get(p, "pay_name")) || empty(get(p, "pay_last_name"))
                || !String.valueOf(get(p, "pay_email")).matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")))
            error = "Заполните имя, фамилию и e-mail";
        if (error != null) return wrap(kind, obj("error", 1, "error-message", error));
        String id = String.valueOf(payments.size() + 1);
        payments.add(obj("id", id, "agent", user.get("id"), "login", user.get("login"), "kind", kind, "sum", sum,
                "state", "pending"));
        String summa = String.format(Locale.US, "%.2f", sum);
        switch (kind) {
            case "moneyaddqiwi":
                return wrap(kind, obj("error", 0, "url", url() + "pay/" + id, "txn_id", id, "to", get(p, "pay_phone"),
                        "summ", summa));
            case "moneyaddassist":
                return wrap(kind, obj("error", 0, "url", url() + "pay/" + id, "OrderNumber", id, "OrderAmount", summa,
                        "LastName", get(p, "pay_last_name"), "FirstName", get(p, "pay_name"),
                        "Email", get(p, "pay_email"), "URL_RETURN", url()));
            default:
                return wrap(kind, obj("error", 0));
        }
    }

    private Object payPage(String id) {
        for (Map<String, Object> pay : payments)
            if (pay.get("id").equals(id))
                return "<html><body><p>Счёт №" + id + " на " + String.format(Locale.US, "%.2f", pay.get("sum"))
                        + " руб.: " + ("paid".equals(pay.get("state")) ? "оплачен" : "ожидает оплаты") + "</p></body></html>";
        throw new Reply(404, "<html><body>Счёт не найден</body></html>");
    }

    private Object stat(Map<String, String> user, String agentId) {
        if (!user.get("id").equals(agentId)) throw new Reply(403, obj("error", 403, "error-message", "Чужая статистика"));
        Map<String, Object> stat = new LinkedHashMap<>();
        int amount = 0;
        for (String cat : categories.keySet()) {
            int active = 0, archive = 0;
            for (Map<String, String> o : objects.values()) {
                if (!o.get("cat").equals(cat) || !o.get("agent").equals(agentId)) continue;
                if ("active".equals(o.get("state"))) active++;
                else archive++;
            }
            amount += active;
            stat.put(cat + "-active", String.valueOf(active));
            stat.put(cat + "-archive", String.valueOf(archive));
        }
        stat.put("amount-active", String.valueOf(amount));
        return wrap("stat_agent", stat);
    }

    // ------------------------------------------------------------------ objects: rendering

    private String photoUrl(String pid) {
        return url() + "photos/" + pid;
    }

    private List<String> photosOf(Map<String, String> o) {
        List<String> l = new ArrayList<>();
        for (String s : o.getOrDefault("photos", "").split(",")) if (!s.isEmpty()) l.add(s);
        return l;
    }

    private String code(String kind, String c) {
        return c == null ? null : codes.getOrDefault(kind, new HashMap<>()).get(c);
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s.replace(',', '.').trim());
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private static String money(String price) {
        double v = num(price);
        return Double.isNaN(v) ? "" : String.format(Locale.FRANCE, "%,d", (long) v).replace('\u202f', ' ').replace('\u00a0', ' ');
    }

    private String headline(Map<String, String> o) {
        String[] street = streets.get(o.getOrDefault("street", ""));
        String house = o.getOrDefault("house", "");
        String s = street == null ? "" : street[2];
        if (!house.isEmpty()) s = s.isEmpty() ? house : s + ", " + house;
        return s.isEmpty() ? String.valueOf(code("dist", o.get("dist"))) : s;
    }

    private String stationLine(Map<String, String> o) {
        String st = code("station", o.get("station")), dist = code("dist", o.get("dist"));
        if (st != null && dist != null) return dist + ", " + st;
        return st != null ? st : dist == null ? "" : dist;
    }

    private List<Object> details(Map<String, String> o, boolean full) {
        List<Object> d = new ArrayList<>();
        String suffix = !"rent".equals(o.get("cat")) ? " р." : "1".equals(o.get("rtype")) ? " р./сут." : " р./мес.";
        d.add(Arrays.asList("Цена", money(o.get("price")) + suffix));
        if (full && code("rent_type", o.get("type")) != null) d.add(Arrays.asList("Тип", code("rent_type", o.get("type"))));
        if (!empty(o.get("rooms"))) d.add(Arrays.asList("Комнат", "0".equals(o.get("rooms")) ? "студия" : o.get("rooms")));
        if ("country".equals(o.get("cat"))) {
            if (!empty(o.get("sa"))) d.add(Arrays.asList("Площадь дома", o.get("sa") + " м²"));
            if (!empty(o.get("sl"))) d.add(Arrays.asList("Участок", o.get("sl") + " сот."));
        } else if (!empty(o.get("sa"))) {
            d.add(Arrays.asList("Площадь", o.get("sa") + "/" + dash(o.get("sl")) + "/" + dash(o.get("sk"))));
        }
        if (!empty(o.get("floor"))) d.add(Arrays.asList("Этаж", o.get("floor") + "/" + dash(o.get("floors"))));
        if (full) {
            d.add(Arrays.asList("Адрес", headline(o)));
            if (code("reg", o.get("reg")) != null) d.add(Arrays.asList("Регион", code("reg", o.get("reg"))));
            if (!stationLine(o).isEmpty()) d.add(Arrays.asList("Район", stationLine(o)));
            Map<String, String> a = agent(o.get("agent"));
            if (a != null) d.add(Arrays.asList("Агент", fio(a) + ", " + a.get("firm")));
        }
        d.add(Arrays.asList("Размещено", o.get("created")));
        return d;
    }

    private Map<String, Object> shortJson(Map<String, String> o) {
        List<String> photos = photosOf(o);
        return obj("id", o.get("id"), "id_str", o.get("cat"), "headline", headline(o), "description", stationLine(o),
                "detail", details(o, false), "latitude", emptyNull(o.get("lat")), "longitude", emptyNull(o.get("lon")),
                "image_url", photos.isEmpty() ? null : photoUrl(photos.get(0)), "price", money(o.get("price")));
    }

    private static String emptyNull(String s) {
        return empty(s) ? null : s;
    }

    private static String dash(String s) {
        return empty(s) ? "-" : s;
    }

    private Map<String, Object> mapJson(Map<String, String> o) {
        List<String> photos = photosOf(o);
        return obj("id", o.get("id"), "id_base_str", o.get("cat"), "latitude", num(o.get("lat")),
                "longitude", num(o.get("lon")), "address", headline(o), "price", money(o.get("price")),
                "detail", details(o, false).subList(1, details(o, false).size()),
                "image_url", photos.isEmpty() ? null : photoUrl(photos.get(0)));
    }

    private boolean hasCoords(Map<String, String> o) {
        return !Double.isNaN(num(o.getOrDefault("lat", ""))) && !Double.isNaN(num(o.getOrDefault("lon", "")));
    }

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Map<String, String> object(String cat, String id) {
        Map<String, String> o = id == null || !id.matches("\\d{1,9}") ? null : objects.get(Integer.valueOf(id));
        return o != null && (cat == null || o.get("cat").equals(cat)) ? o : null;
    }

    private Map<String, String> ownObject(Map<String, String> user, String cat, String id) {
        Map<String, String> o = object(cat, id);
        if (o == null || !o.get("agent").equals(user.get("id"))) return null;
        return o;
    }

    // ------------------------------------------------------------------ listing, search, map

    /** Thousand roubles for sale prices, roubles for rent (server-api.md §3.2). */
    private boolean thousands(Map<String, String> o) {
        if ("commercial".equals(o.get("cat"))) return "s".equals(o.get("type"));
        return "1".equals(categories.get(o.get("cat")).get("thousands"));
    }

    private Object listing(String cat, Map<String, List<String>> p, Map<String, String> user) {
        List<Map<String, String>> found = new ArrayList<>();
        List<String> text = new ArrayList<>();
        String agentId = get(p, "agent");
        boolean archive = "1".equals(get(p, "archive"));
        if (archive && (user == null || !user.get("id").equals(agentId)))
            return obj("error", 3, "error-message", "Архив доступен только его владельцу");
        double pmin = num(String.valueOf(get(p, "pmin"))), pmax = num(String.valueOf(get(p, "pmax")));
        if (pmin > pmax) return obj("error", 13, "error-message", "Минимальная цена больше максимальной");
        double[] box = null;
        if (get(p, "geo") != null) {
            box = new double[]{90, 180, -90, -180};
            String[] g = get(p, "geo").split(";");
            for (int i = 0; i + 1 < g.length; i += 2) {
                box[0] = Math.min(box[0], num(g[i]));
                box[1] = Math.min(box[1], num(g[i + 1]));
                box[2] = Math.max(box[2], num(g[i]));
                box[3] = Math.max(box[3], num(g[i + 1]));
            }
            text.add("на карте");
        }
        List<String> rooms = new ArrayList<>();
        for (int r = 0; r <= 6; r++) if ("1".equals(get(p, "r" + r))) rooms.add(String.valueOf(r));
        if (!rooms.isEmpty()) text.add("комнат: " + String.join(", ", rooms).replace("0", "студия").replace("6", "6+"));
        String radius = code("radius", get(p, "radius"));
        double lat = num(String.valueOf(get(p, "lat"))), lon = num(String.valueOf(get(p, "lon")));
        if (radius != null && !Double.isNaN(lat)) text.add("в радиусе " + radius + " км");
        String interval = code("interval", get(p, "interval"));
        String since = interval == null ? null : day(-Integer.parseInt(interval));
        if (since != null) text.add("за " + interval + " дн.");
        String floor = get(p, "floor"); // floor_codes: 1 not the first, 2 not the last, 3 neither
        boolean notFirst = "1".equals(floor) || "3".equals(floor), notLast = "2".equals(floor) || "3".equals(floor);
        double landUnit = "2".equals(get(p, "sq")) ? 100 : 1; // сотки in one unit of the land range: 1, or 100 for hectares (sq=2)
        String deal = get(p, "price");
        List<String> deals = new ArrayList<>();
        for (String d : new String[]{"a", "s"}) if ("1".equals(get(p, "price" + d))) deals.add(d);
        for (String[] f : new String[][]{{"reg", "reg"}, {"dept", "dept"}, {"dist", "dist"}, {"tr", "station"}})
            for (String v : all(p, f[0])) if (code(f[1], v) != null) text.add(code(f[1], v));
        for (String v : all(p, "street")) if (streets.containsKey(v)) text.add(streets.get(v)[2]);
        for (Map<String, String> o : objects.values()) {
            if (cat != null && !o.get("cat").equals(cat)) continue;
            if (cat == null && !o.get("id").equals(String.valueOf(get(p, "id")).trim())) continue;
            if (archive != "archive".equals(o.get("state"))) continue;
            if (agentId != null && !o.get("agent").equals(agentId)) continue;
            if (!all(p, "id").isEmpty() && !all(p, "id").contains(o.get("id"))) continue;
            // type: rent's category (2 flats, 1 rooms, 5 country); elsewhere the house or object type
            if (!match(p, "type", o.get("rent".equals(cat) ? "type" : "kind"))) continue;
            if (deal != null && !deal.equals(o.get("type"))) continue;
            if (!deals.isEmpty() && !deals.contains(o.get("type"))) continue;
            if (agentId != null || !all(p, "id").isEmpty() || cat == null) {
                found.add(o);
                continue;
            }
            double price = num(o.get("price")) / (thousands(o) ? 1000 : 1);
            if (price < pmin || price > pmax) continue;
            if (!range(p, "sa", o.get("sa")) || !range(p, "slmin", "slmax", num(String.valueOf(o.get("sl"))) / landUnit)
                    || !range(p, "sk", o.get("sk")) || !range(p, "r", o.get("rooms"))
                    || !range(p, "rtmin", "rtotal", num(String.valueOf(o.get("rtotal")))) || !range(p, "date", o.get("done"))) continue;
            if (!rooms.isEmpty() && !rooms.contains(o.get("rooms"))
                    && !(rooms.contains("6") && num(o.get("rooms")) >= 6)) continue;
            if (!match(p, "reg", o.get("reg")) || !match(p, "dept", o.get("dept")) || !match(p, "dist", o.get("dist"))
                    || !match(p, "tr", o.get("station")) || !match(p, "street", o.get("street"))) continue;
            if (!match(p, "otype", o.get("kind")) || !match(p, "t", o.get("kind")) || !match(p, "c", o.get("country"))
                    || !match(p, "propertytype", o.get("legal")) || !match(p, "rtype", o.get("rtype"))) continue;
            if (notFirst && !(num(String.valueOf(o.get("floor"))) > 1)
                    || notLast && !(num(String.valueOf(o.get("floor"))) < num(String.valueOf(o.get("floors"))))) continue;
            if (!checked(p, o)) continue;
            if (box != null && (!hasCoords(o) || num(o.get("lat")) < box[0] || num(o.get("lat")) > box[2]
                    || num(o.get("lon")) < box[1] || num(o.get("lon")) > box[3])) continue;
            if (radius != null && !Double.isNaN(lat) && (!hasCoords(o)
                    || km(lat, lon, num(o.get("lat")), num(o.get("lon"))) > num(radius))) continue;
            if (since != null && o.get("created").compareTo(since) < 0) continue;
            found.add(o);
        }
        if (!Double.isNaN(pmin) || !Double.isNaN(pmax))
            text.add("цена" + (Double.isNaN(pmin) ? "" : " от " + (long) pmin) + (Double.isNaN(pmax) ? "" : " до " + (long) pmax));
        Comparator<Map<String, String>> order = Comparator.comparing(o -> -Integer.parseInt(o.get("id")));
        for (String n : new String[]{"2", "1"}) {
            String sort = code("sort", get(p, "sort" + n));
            if (sort == null) continue;
            String field = "country".equals(cat) && sort.equals("sa") ? "sl" : sort;
            Comparator<Map<String, String>> c = field.equals("created") ? Comparator.comparing(o -> o.get("created"))
                    : Comparator.comparingDouble(o -> Double.isNaN(num(o.getOrDefault(field, ""))) ? 0 : num(o.get(field)));
            order = ("1".equals(get(p, "dir" + n)) ? c.reversed() : c).thenComparing(order);
        }
        found.sort(order);
        int page = Math.max(1, (int) Math.max(1, num(String.valueOf(get(p, "page")))));
        List<Object> items = new ArrayList<>(), forMap = new ArrayList<>();
        for (int i = (page - 1) * PAGE; i < Math.min(found.size(), page * PAGE); i++) items.add(shortJson(found.get(i)));
        for (Map<String, String> o : found) if (hasCoords(o) && forMap.size() < 500) forMap.add(mapJson(o));
        String label = cat == null ? "Поиск по номеру " + get(p, "id") : categories.get(cat).get("label");
        return obj("error", 0, "error-message", "", "allcount", found.size(),
                "textquery", label + (text.isEmpty() ? "" : ": " + String.join(", ", text)),
                "items", items, "items_for_map", forMap, "items_for_map_amount", forMap.size());
    }

    private static boolean range(Map<String, List<String>> p, String name, String value) {
        return range(p, name + "min", name + "max", num(String.valueOf(value)));
    }

    private static boolean range(Map<String, List<String>> p, String minName, String maxName, double v) {
        double min = num(String.valueOf(get(p, minName))), max = num(String.valueOf(get(p, maxName)));
        if (Double.isNaN(min) && Double.isNaN(max)) return true;
        return !Double.isNaN(v) && !(v < min) && !(v > max);
    }

    /** A multi-selection: name[]=v repeated, or name<v>=1 for each code v. */
    private static boolean match(Map<String, List<String>> p, String name, String value) {
        List<String> wanted = new ArrayList<>(all(p, name));
        for (String k : p.keySet()) {
            String code = k.startsWith(name) ? k.substring(name.length()) : "";
            if (code.matches("\\d+") && "1".equals(get(p, k))) wanted.add(code);
        }
        return wanted.isEmpty() || wanted.contains(value);
    }

    /** Checkboxes: each one sent as name=1 keeps the objects whose column of that name is 1. */
    private static boolean checked(Map<String, List<String>> p, Map<String, String> o) {
        for (String f : new String[]{"bal", "lift", "ipoteka", "fur", "tel", "seller"})
            if ("1".equals(get(p, f)) && !"1".equals(o.get(f))) return false;
        return true;
    }

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    private Object fullInfo(HttpExchange ex, Map<String, List<String>> p) {
        Map<String, String> o = object(get(p, "id_str"), get(p, "id_int"));
        if (o == null) return obj("error", 1, "error-message", "Объект не найден");
        if (!"active".equals(o.get("state"))) {
            Map<String, String> user = signed(ex);
            if (!o.get("agent").equals(user.get("id"))) return obj("error", 2, "error-message", "Объект в архиве");
        }
        List<Object> images = new ArrayList<>();
        for (String pid : photosOf(o)) images.add(obj("id", pid, "url", photoUrl(pid), "url_big", photoUrl(pid)));
        Map<String, Object> full = obj("error", 0, "id", o.get("id"), "id_str", o.get("cat"), "detail", details(o, true),
                "comment", o.get("comment"), "phone", o.get("phone"), "latitude", emptyNull(o.get("lat")),
                "longitude", emptyNull(o.get("lon")), "url", url() + "o/" + o.get("cat") + "/" + o.get("id"), "images", images);
        if ("rent".equals(o.get("cat"))) full.put("category-id", "2".equals(o.get("type")) ? 1 : "1".equals(o.get("type")) ? 2 : 3);
        if ("1".equals(get(p, "show_adv"))) {
            Map<String, String> ad = ofTheDay(o.get("cat"), o.get("id"));
            if (ad != null) {
                Map<String, Object> adJson = shortJson(ad);
                adJson.put("block_headline", "Объект дня");
                adJson.put("block_description", categories.get(ad.get("cat")).get("label") + ", " + headline(ad));
                full.put("object_of_day", adJson);
            }
            List<Map<String, String>> list = activeAgents();
            if (!list.isEmpty()) full.put("banner", banner(list.get(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % list.size())));
        }
        return full;
    }

    /** The agency banner of the card: the agent of the day's firm, its picture the agent's photo at its own size. */
    private Map<String, Object> banner(Map<String, String> a) {
        int[] size = {1, 1};
        try {
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new File(dataDir, "photos/" + a.get("photo") + ".png"));
            size = new int[]{image.getWidth(), image.getHeight()};
        } catch (IOException | RuntimeException ignore) {
        }
        return obj("image", photoUrl(a.get("photo")), "image_width", size[0], "image_height", size[1],
                "url", url() + "banner/" + a.get("id"), "title", "Реклама", "headline", a.get("firm"), "text", fio(a) + ", " + a.get("mail"),
                "phone_for_display", a.get("phone"), "phone_for_call", a.get("phone").replaceAll("[^\\d+]", ""));
    }

    /** A banner tap: the app's counter ping, then the page a browser opens. */
    private Object bannerPage(String agentId) {
        Map<String, String> a = agent(agentId);
        if (a == null) throw new Reply(404, "<html><body>Нет такого баннера</body></html>");
        bannerTaps.add(Map.of("agent", agentId));
        return "<html><body><h1>" + a.get("firm") + "</h1><p>" + a.get("phone") + "</p></body></html>";
    }

    /** One active object per day, preferring the category; null when there is none. */
    private Map<String, String> ofTheDay(String cat, String except) {
        List<Map<String, String>> pool = new ArrayList<>(), any = new ArrayList<>();
        for (Map<String, String> o : objects.values()) {
            if (!"active".equals(o.get("state")) || o.get("id").equals(except)) continue;
            any.add(o);
            if (o.get("cat").equals(cat)) pool.add(o);
        }
        if (pool.isEmpty()) pool = any;
        return pool.isEmpty() ? null : pool.get(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % pool.size());
    }

    private Object objectPage(String id) {
        Map<String, String> o = object(null, id);
        if (o == null || !"active".equals(o.get("state"))) throw new Reply(404, "<html><body>Объект не найден</body></html>");
        return "<html><body><h1>" + headline(o) + "</h1><p>" + money(o.get("price")) + " р.</p><p>"
                + o.getOrDefault("comment", "") + "</p></body></html>";
    }

    private Object near(Map<String, List<String>> p) {
        double lat = num(String.valueOf(get(p, "lat"))), lon = num(String.valueOf(get(p, "lon")));
        if (Double.isNaN(lat) || Double.isNaN(lon)) return obj("error", 1, "error-message", "Не заданы координаты");
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> o : objects.values())
            if ("active".equals(o.get("state")) && hasCoords(o) && km(lat, lon, num(o.get("lat")), num(o.get("lon"))) <= NEAR_KM)
                found.add(o);
        found.sort(Comparator.comparingDouble(o -> km(lat, lon, num(o.get("lat")), num(o.get("lon")))));
        List<Map<String, String>> payed = new ArrayList<>();
        for (Map<String, Object> ad : ads.values())
            if ("active".equals(ad.get("state")) && found.contains(objects.get(ad.get("object"))) && !payed.contains(objects.get(ad.get("object"))))
                payed.add(objects.get(ad.get("object")));
        return obj("error", 0, "items", groups(found), "items_payed", groups(payed));
    }

    private List<Object> groups(List<Map<String, String>> found) {
        List<Object> groups = new ArrayList<>();
        for (String cat : categories.keySet()) {
            List<Object> items = new ArrayList<>();
            for (Map<String, String> o : found) if (o.get("cat").equals(cat)) items.add(shortJson(o));
            if (!items.isEmpty()) groups.add(obj("description", categories.get(cat).get("label"), "items", items));
        }
        return groups;
    }

    private Object deleted(Map<String, List<String>> p) {
        Map<String, Object> items = new LinkedHashMap<>();
        int amount = 0;
        for (String cat : p.keySet()) {
            if (!categories.containsKey(cat)) continue;
            List<String> gone = new ArrayList<>();
            for (String id : String.join(",", p.get(cat)).split(",")) {
                Map<String, String> o = object(cat, id.trim());
                if (!id.trim().isEmpty() && (o == null || !"active".equals(o.get("state")))) gone.add(id.trim());
            }
            if (!gone.isEmpty()) items.put(cat, gone);
            amount += gone.size();
        }
        return obj("amount", amount, "items", items);
    }

    private Object streets(Map<String, List<String>> p) {
        double update = num(String.valueOf(get(p, "update")));
        if (!Double.isNaN(update) && update >= streetsFile.lastModified() / 1000) throw new Reply(304, "");
        StringBuilder sb = new StringBuilder();
        for (String[] s : streets.values()) sb.append(sb.length() == 0 ? "" : "\n").append(String.join("#", s));
        return sb.toString();
    }

    private List<Map<String, String>> activeAgents() {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> a : agents) if ("3".equals(a.get("status"))) l.add(a);
        return l;
    }

    private Map<String, Object> agentJson(Map<String, String> a) {
        return obj("last_name", a.get("last_name"), "name", a.get("name"), "second_name", a.get("second_name"),
                "firm", a.get("firm"), "phone", a.get("phone"), "photo", empty(a.get("photo")) ? "" : photoUrl(a.get("photo")));
    }

    private Object agentsList() {
        List<Object> items = new ArrayList<>();
        for (Map<String, String> a : activeAgents()) items.add(agentJson(a));
        return obj("error", "0", "text_before", "Агентов в базе: " + items.size(),
                "text_after", "Нажмите на агента, чтобы позвонить", "items", items);
    }

    private Object start(Map<String, List<String>> p) {
        List<Map<String, String>> list = activeAgents();
        Map<String, Object> reply = obj("error", "0");
        if (!list.isEmpty())
            reply.put("agent_of_day", agentJson(list.get(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % list.size())));
        Map<String, String> newest = null;
        for (int pass = 0; pass < 2 && newest == null; pass++)
            for (Map<String, String> o : objects.values())
                if ("active".equals(o.get("state")) && (pass == 1 || o.get("cat").equals(get(p, "common")))
                        && (newest == null || o.get("created").compareTo(newest.get("created")) > 0)) newest = o;
        if (newest != null) reply.put("object_of_day", shortJson(newest));
        return reply;
    }

    // ------------------------------------------------------------------ feedback, tokens, log, claim

    private static Map<String, String> flat(Map<String, List<String>> p) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String k : p.keySet()) m.put(k, String.join(",", p.get(k)));
        return m;
    }

    private Object feedback(Map<String, List<String>> p) {
        if (empty(get(p, "message"))) return wrap("feedback", obj("error", 1, "error-message", "Введите текст сообщения"));
        feedback.add(flat(p));
        return wrap("feedback", obj("error", 0));
    }

    private Object token(Map<String, List<String>> p, boolean add) {
        if (empty(get(p, "uid"))) return obj("error", 1, "error-message", "Нет uid");
        if (add) tokens.put(get(p, "uid"), flat(p));
        else tokens.values().removeIf(t -> t.get("uid").equals(get(p, "uid")) || String.valueOf(t.get("token")).equals(get(p, "token")));
        return obj();
    }

    private Object log(Map<String, List<String>> p) {
        errorLog.add(flat(p));
        return obj();
    }

    private Object claim(Map<String, List<String>> p) {
        if (empty(get(p, "name")) || empty(get(p, "text")))
            return obj("error", 1, "error-message", "Укажите имя и текст жалобы");
        claims.add(flat(p));
        return obj("error", 0);
    }

    // ------------------------------------------------------------------ editions and ads

    private Map<String, String> edition(String id) {
        for (Map<String, String> e : editions) if (e.get("id").equals(id)) return e;
        return null;
    }

    private Map<String, String> adObject(Map<String, String> user, Map<String, List<String>> p) {
        Map<String, String> o = ownObject(user, null, get(p, "ID"));
        if (o == null || !"active".equals(o.get("state")))
            throw new Reply(403, obj("error", 403, "error-message", "Объект не принадлежит агенту"));
        return o;
    }

    private Object editions(Map<String, String> user, Map<String, List<String>> p) {
        Map<String, String> o = adObject(user, p);
        Map<String, Object> reply = new LinkedHashMap<>();
        for (Map<String, String> e : editions) {
            List<Object> history = new ArrayList<>();
            for (Map<String, Object> ad : ads.values())
                if (ad.get("object").equals(Integer.valueOf(o.get("id"))) && ad.get("edition").equals(e.get("id")))
                    history.add(obj("row", obj("id_ad", String.valueOf(ad.get("id")), "date", ad.get("date"), "state", ad.get("state"))));
            Map<String, Object> ed = obj("id", e.get("id"), "name", e.get("name"), "price", e.get("price"), "day", e.get("day"),
                    "type", e.get("type"), "with-date", emptyNull(e.get("with_date")), "modul-id", emptyNull(e.get("modul_id")),
                    "modul-name", emptyNull(e.get("modul_name")), "subtype-id", emptyNull(e.get("subtype_id")),
                    "subtype-name", emptyNull(e.get("subtype_name")), "history", json(history),
                    "history-comment", history.isEmpty() ? null : "Подано объявлений: " + history.size());
            reply.put(String.valueOf(reply.size()), obj("edition", ed));
        }
        return reply;
    }

    /** The edition's next issue dates: the days of week listed in with_date (1 = Monday), from tomorrow. */
    private List<String> issueDays(Map<String, String> e) {
        List<String> days = new ArrayList<>();
        List<String> weekdays = Arrays.asList(e.get("with_date").split(","));
        Calendar c = Calendar.getInstance();
        for (int i = 0; i < 28 && days.size() < 4; i++) {
            c.add(Calendar.DAY_OF_MONTH, 1);
            if (weekdays.contains(String.valueOf((c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1)))
                days.add(new SimpleDateFormat("dd/MM/yyyy").format(c.getTime()));
        }
        return days;
    }

    private Object publications(Map<String, String> user, Map<String, List<String>> p) {
        adObject(user, p);
        Map<String, String> e = edition(get(p, "edition"));
        List<Object> l = new ArrayList<>();
        if (e != null && !empty(e.get("with_date")))
            for (String d : issueDays(e))
                l.add(obj("publication", obj("id", d.substring(6) + d.substring(3, 5) + d.substring(0, 2), "date", d)));
        return l;
    }

    private Object sections(Map<String, String> user, Map<String, List<String>> p) {
        adObject(user, p);
        List<Object> l = new ArrayList<>();
        for (Map.Entry<String, String> s : codes.getOrDefault("section", new HashMap<>()).entrySet())
            l.add(obj("commercialsection", obj("id", s.getKey(), "name", s.getValue())));
        return l;
    }

    private Map<String, Object> ad(Map<String, String> user, String id) {
        Map<String, Object> ad = id == null || !id.matches("\\d+") ? null : ads.get(Integer.valueOf(id));
        return ad != null && ad.get("agent").equals(user.get("id")) && !"deleted".equals(ad.get("state")) ? ad : null;
    }

    private List<Map<String, String>> formFields(String cat) {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> f : forms)
            if (Arrays.asList(f.get("cat").split(",")).contains(cat) || f.get("cat").equals("*") && !cat.equals("ad")) l.add(f);
        return l;
    }

    /** A field descriptor; select options under numeric keys, the one equal to value marked selected. */
    private Map<String, Object> field(Map<String, String> f, String value) {
        Map<String, Object> field = obj("id", f.get("id"), "name", f.get("name"), "valuetype", f.get("valuetype"),
                "noempty", Integer.valueOf(f.get("noempty")), "important", Integer.valueOf(f.get("important")),
                "length", Integer.valueOf(f.get("length")), "help", f.get("help"));
        if (!"select".equals(f.get("valuetype"))) {
            field.put("value", value == null ? "" : value);
            return field;
        }
        Map<String, String> options = new LinkedHashMap<>();
        if (f.get("options").startsWith("@")) {
            options.put("", "");
            String kind = f.get("options").substring(1);
            if (kind.equals("street")) for (String[] s : streets.values()) options.put(s[0], s[2]);
            else options.putAll(codes.getOrDefault(kind, new HashMap<>()));
        } else {
            for (String opt : f.get("options").split("\\|")) options.put(opt.split(":", 2)[0], opt.split(":", 2)[1]);
        }
        int i = 0;
        for (Map.Entry<String, String> opt : options.entrySet()) {
            boolean selected = opt.getKey().equals(value);
            // address selectors read only "0" (the label to preselect), so the chosen one goes first
            if (f.get("options").startsWith("@") && !selected) continue;
            field.put(String.valueOf(i++), obj("value", obj("id", opt.getKey(), "value", opt.getValue(), "selected", selected ? true : null)));
        }
        return field;
    }

    private Object adForm(Map<String, String> user, String kind, Map<String, List<String>> p) {
        Map<String, String> o = adObject(user, p);
        Map<String, String> e = edition(get(p, "edition"));
        Map<String, Object> ad = kind.equals("edit") ? ad(user, get(p, "IDad")) : null;
        if (e == null || kind.equals("edit") && ad == null)
            return wrap(kind, obj("error", 1, "error-message", e == null ? "Издание не найдено" : "Объявление не найдено"));
        @SuppressWarnings("unchecked")
        Map<String, String> values = ad == null ? new HashMap<>() : (Map<String, String>) ad.get("fields");
        List<Object> photos = new ArrayList<>();
        for (String pid : photosOf(o)) {
            int selected = ad == null ? 0 : pid.equals(ad.get("photomain")) ? 1 : ((List<?>) ad.get("photoselect")).contains(pid) ? 2 : 0;
            photos.add(obj("id", pid, "url_big", photoUrl(pid), "selected", selected));
        }
        List<Object> nday = new ArrayList<>();
        for (Map.Entry<String, String> d : codes.getOrDefault("nday", new HashMap<>()).entrySet())
            nday.add(obj("id", d.getKey(), "name", d.getValue() + " дн.", "selected", ad != null && d.getKey().equals(ad.get("nday")) ? true : null));
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Map<String, String> f : formFields("ad")) {
            String v = ad != null ? values.get(f.get("id")) : o.get(f.get("value"));
            fields.put(String.valueOf(fields.size()), obj("field", field(f, v)));
        }
        return wrap(kind, obj("photo", photos, "photo-max-count", Math.min(3, photos.size()), "nday", nday, "fields", fields,
                "alert-message", "Стоимость: " + e.get("price") + " руб." + ("1".equals(e.get("day")) ? " в день" : "")));
    }

    private Object adSave(Map<String, String> user, String kind, Map<String, List<String>> p) {
        Map<String, String> o = adObject(user, p);
        Map<String, String> e = edition(get(p, "edition"));
        Map<String, Object> ad = kind.equals("edit") ? ad(user, get(p, "IDad")) : null;
        if (e == null || kind.equals("edit") && ad == null)
            return wrap(kind, obj("error-message", e == null ? "Издание не найдено" : "Объявление не найдено"));
        Map<String, String> values = new LinkedHashMap<>();
        List<String> missing = new ArrayList<>();
        for (Map<String, String> f : formFields("ad")) {
            String v = get(p, "field_" + f.get("id"));
            if ("1".equals(f.get("noempty")) && empty(v)) missing.add(f.get("name"));
            values.put(f.get("id"), v == null ? "" : v.trim());
        }
        if (empty(get(p, "photomain")) && !photosOf(o).isEmpty()) missing.add("главное фото");
        if (!missing.isEmpty()) return wrap(kind, obj("error-message", "Заполните поля:<br>" + String.join("<br>", missing)));
        String nday = get(p, "nday");
        if (kind.equals("add")) {
            double cost = num(e.get("price"));
            if ("1".equals(get(p, "payforallday"))) cost *= num(String.valueOf(code("nday", nday)));
            if (Double.isNaN(cost)) return wrap(kind, obj("error-message", "Выберите длительность"));
            if (balanceOf(user.get("id")) < cost) return wrap(kind, obj("error-message", "Недостаточно средств на балансе"));
            if (cost > 0) credit(user.get("id"), -cost, "Публикация: " + e.get("name"));
            String pub = get(p, "publication");
            String date = pub != null && pub.matches("\\d{8}") ? pub.substring(6) + "/" + pub.substring(4, 6) + "/" + pub.substring(0, 4)
                    : new SimpleDateFormat("dd/MM/yyyy").format(new Date());
            ad = obj("id", ads.size() + 1, "agent", user.get("id"), "object", Integer.valueOf(o.get("id")), "edition", e.get("id"),
                    "date", date, "state", "active", "cost", cost);
            ads.put((Integer) ad.get("id"), ad);
        }
        ad.put("fields", values);
        ad.put("nday", nday);
        ad.put("photomain", get(p, "photomain"));
        ad.put("photoselect", all(p, "photoselect"));
        return wrap(kind, obj("success", String.valueOf(ad.get("id"))));
    }

    private Object adDelete(Map<String, String> user, Map<String, List<String>> p) {
        adObject(user, p);
        Map<String, Object> ad = ad(user, get(p, "IDad"));
        if (ad == null) return wrap("edit", obj("error-message", "Объявление не найдено"));
        ad.put("state", "deleted");
        String d = (String) ad.get("date");
        double cost = (Double) ad.get("cost");
        if (cost > 0 && (d.substring(6) + d.substring(3, 5) + d.substring(0, 2)).compareTo(day(0).replace("-", "")) > 0)
            credit(user.get("id"), cost, "Возврат за снятое объявление №" + ad.get("id"));
        return wrap("edit", obj("success", "1"));
    }

    // ------------------------------------------------------------------ object forms, archive, photos

    private String categoryByCode(String code) {
        for (Map<String, String> c : categories.values()) if (c.get("code").equals(code)) return c.get("name");
        return null;
    }

    private Object objectForm(Map<String, String> user, String kind, Map<String, List<String>> p) {
        String cat = categoryByCode(get(p, "base"));
        Map<String, String> o = kind.equals("formedit") ? ownObject(user, cat, get(p, "ID")) : null;
        if (cat == null || kind.equals("formedit") && o == null)
            return obj("error-message", cat == null ? "Неизвестная категория" : "Объект не найден");
        List<Object> fields = new ArrayList<>();
        for (Map<String, String> f : formFields(cat)) fields.add(obj("field", field(f, o == null ? null : o.get(f.get("id")))));
        Map<String, Object> form = obj("fields", fields);
        int active = 0, limit = Integer.parseInt(user.get("limit"));
        for (Map<String, String> x : objects.values())
            if (x.get("agent").equals(user.get("id")) && "active".equals(x.get("state"))) active++;
        if (o == null && active >= limit) {
            form.put("question-title", "Лимит объектов");
            form.put("question", "У вас " + active + " активных объектов при лимите " + limit + ". Всё равно добавить?");
        }
        return wrap(kind, form);
    }

    private Object objectSave(Map<String, String> user, String method, String cat, Map<String, List<String>> p) {
        if ("DELETE".equals(method)) {
            Map<String, String> o = ownObject(user, cat, get(p, "ID"));
            if (o == null || !"active".equals(o.get("state"))) return wrap(cat, obj("error-message", "Объект не найден"));
            o.put("state", "archive");
            o.put("archive_type", get(p, "archiveType"));
            return wrap(cat, obj("success", "1"));
        }
        Map<String, String> o = "PUT".equals(method) ? ownObject(user, cat, get(p, "id")) : new LinkedHashMap<>();
        if (o == null) return wrap(cat, obj("error-message", "Объект не найден"));
        // fields left unsent (hidden behind "show all fields") keep their values on update
        Map<String, String> values = new LinkedHashMap<>();
        List<String> missing = new ArrayList<>();
        for (Map<String, String> f : formFields(cat)) {
            String v = get(p, f.get("id"));
            values.put(f.get("id"), v != null ? v.trim() : o.getOrDefault(f.get("id"), ""));
            if ("1".equals(f.get("noempty")) && empty(values.get(f.get("id")))) missing.add(f.get("name"));
        }
        if (!missing.isEmpty()) return wrap(cat, obj("error-message", "Заполните поля: " + String.join(", ", missing)));
        o.putAll(values);
        if ("POST".equals(method)) {
            int id = objects.keySet().stream().max(Integer::compare).orElse(0) + 1;
            o.putAll(Map.of("id", String.valueOf(id), "cat", cat, "agent", user.get("id"), "state", "active",
                    "created", day(0), "photos", ""));
            objects.put(id, o);
        }
        return wrap(cat, obj("success", o.get("id")));
    }

    private Object unarchive(Map<String, String> user, Map<String, List<String>> p) {
        Map<String, String> o = ownObject(user, get(p, "id_str"), get(p, "id_int"));
        if (o == null || !"archive".equals(o.get("state"))) return obj("success", 0, "error-message", "Объект не найден в архиве");
        int active = 0, limit = Integer.parseInt(user.get("limit"));
        for (Map<String, String> x : objects.values())
            if (x.get("agent").equals(user.get("id")) && "active".equals(x.get("state"))) active++;
        if (active >= limit && !"1".equals(get(p, "confirm")))
            return obj("success", 2, "question", "У вас " + active + " активных объектов при лимите " + limit
                    + ". Восстановить объект сверх лимита?");
        o.put("state", "active");
        return obj("success", 1);
    }

    private Object photoUpload(Map<String, String> user, Map<String, List<String>> p, byte[] raw) {
        Map<String, String> o = ownObject(user, categoryByCode(get(p, "base")), get(p, "ID"));
        if (o == null) return wrap("photo", obj("error-message", "Объект не найден"));
        if (raw.length < 4 || !(raw[0] == (byte) 0xFF && raw[1] == (byte) 0xD8 || raw[1] == 'P' && raw[2] == 'N'))
            return wrap("photo", obj("error-message", "Файл не является изображением"));
        int pid = nextPhoto++;
        uploaded.put(pid, raw);
        List<String> photos = photosOf(o);
        photos.add(String.valueOf(pid));
        o.put("photos", String.join(",", photos));
        return wrap("photo", obj("success", String.valueOf(pid), "info", obj("file_path", photoUrl(String.valueOf(pid)))));
    }

    private Object photoDelete(Map<String, String> user, Map<String, List<String>> p) {
        String pid = get(p, "ID");
        for (Map<String, String> o : objects.values()) {
            List<String> photos = photosOf(o);
            if (o.get("agent").equals(user.get("id")) && photos.remove(pid)) {
                o.put("photos", String.join(",", photos));
                return wrap("photo", obj("success", pid));
            }
        }
        return wrap("photo", obj("error-message", "Фото не найдено"));
    }

    private Object photo(String name) {
        String pid = name.replaceAll("\\D", "");
        if (!pid.isEmpty() && uploaded.containsKey(Integer.valueOf(pid))) return uploaded.get(Integer.valueOf(pid));
        for (String ext : new String[]{".png", ".jpg"}) {
            File f = new File(dataDir, "photos/" + pid + ext);
            try {
                if (f.isFile()) return Files.readAllBytes(f.toPath());
            } catch (IOException ignore) {
            }
        }
        throw new Reply(404, obj("error", 404, "error-message", "photo not found"));
    }
}
