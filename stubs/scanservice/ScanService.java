/*
 * STAND-IN for the shop's scan-service server (https://scan-service.example), which can't be had
 * here. Written from the app's own callers: it answers only the endpoints and fields the app uses,
 * working them out from the request and from data.json beside this file (the device's
 * organizations and scopes, products, shelf tasks, the offered update). It serves HTTPS on
 * 127.0.0.1:443 with a self-signed certificate made at its start, and makes the JVM that starts it
 * trust that certificate; the JVM resolves scan-service.example through stubs/hosts.
 */
package scanservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScanService {
    public static final String HOST = "https://scan-service.example";
    private static final String GS = "\u001D";
    private static final String PASSWORD = "stand-in";

    private final JSONObject data;
    private final File stateFile;
    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    /** Connection tokens issued and not yet used. */
    private final Set<String> issued = new HashSet<>();
    private final Set<String> sessions = new HashSet<>();
    /** First check time of each mark, by organization INN and GTIN + serial. */
    private final Map<String, String> history = new HashMap<>();
    private final Set<String> removed = new HashSet<>();
    /** Remaining marks of each shelf task item, by "batch#item". */
    private final Map<String, JSONArray> remainingTails = new HashMap<>();

    /**
     * Starts on 127.0.0.1:443. stateFile, when given, keeps the issued connection links between
     * runs, so a link printed by one start connects the app in the next.
     */
    public ScanService(File stateFile) throws Exception {
        this.stateFile = stateFile;
        try (InputStream in = ScanService.class.getResourceAsStream("data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        if (stateFile != null && stateFile.exists()) {
            for (String token : Files.readAllLines(stateFile.toPath())) if (!token.isBlank()) issued.add(token.trim());
        }
        JSONArray tasks = data.getJSONArray("shelf_tasks");
        for (int t = 0; t < tasks.length(); t++) {
            JSONArray items = tasks.getJSONObject(t).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                remainingTails.put(tasks.getJSONObject(t).getString("batch") + "#" + item.getInt("item_idx"),
                        new JSONArray(item.getJSONArray("tails").toString()));
            }
        }
        SSLContext context = selfSignedContext();
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() { server.stop(0); }

    /** A new connection link, as the cabinet shows it in a QR; it connects one phone once. */
    public synchronized String issueLink() throws IOException {
        String token = token();
        issued.add(token);
        saveState();
        return HOST + "/scan/device/" + token;
    }

    /** Ends every connected phone's session, as the cabinet does when a phone is disconnected. */
    public synchronized void revokeSessions() { sessions.clear(); }

    private static SSLContext selfSignedContext() throws Exception {
        File dir = Files.createTempDirectory("scan-service").toFile();
        File store = new File(dir, "stand-in.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "scan-service", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=scan-service.example", "-ext", "SAN=dns:scan-service.example",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { keys.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("scan-service", keys.getCertificate("scan-service"));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    private String token() {
        byte[] bytes = new byte[30];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private void saveState() throws IOException {
        if (stateFile != null) Files.write(stateFile.toPath(), issued);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.matches("/scan/(device/)?[A-Za-z0-9_-]{30,100}")) {
                connect(exchange, path.substring(path.lastIndexOf('/') + 1));
            } else if (path.equals("/api/public/mark-check")) {
                send(exchange, 200, publicCheck(body(exchange).optString("code")));
            } else if (path.equals("/api/public/apk-version")) {
                send(exchange, 200, apkVersion());
            } else if (path.equals("/download/" + data.getJSONObject("update").getString("file"))) {
                byte[] apk = apk();
                exchange.sendResponseHeaders(200, apk.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(apk); }
            } else if (path.startsWith("/api/") && !signedIn(exchange)) {
                send(exchange, 401, new JSONObject().put("error", "unauthorized"));
            } else if (path.equals("/api/me")) {
                JSONObject device = data.getJSONObject("device");
                send(exchange, 200, new JSONObject().put("role", device.getString("role"))
                        .put("device_inn", device.getString("inn")).put("inns", new JSONArray().put(device.getString("inn"))));
            } else if (path.equals("/api/tenants")) {
                sendText(exchange, 200, tenants().toString());
            } else if (path.equals("/api/scan/check-scope")) {
                send(exchange, 200, new JSONObject().put("organizations", scope(query.getOrDefault("inn", ""))));
            } else if (path.equals("/api/scan/check-member")) {
                JSONObject request = body(exchange);
                if (inScope(request.getString("selected_inn"), request.getString("inn"))) {
                    send(exchange, 200, checkMember(request));
                } else {
                    send(exchange, 409, new JSONObject().put("error", "Организация не входит в мультикабинет выбранной"));
                }
            } else if (path.equals("/api/scan/shelf-remove")) {
                send(exchange, 200, shelfRemove(body(exchange)));
            } else if (path.equals("/api/scan/shelf-remove/target")) {
                send(exchange, 200, shelfTarget(query));
            } else {
                send(exchange, 404, new JSONObject().put("error", "not found"));
            }
        } catch (Exception broken) {
            sendText(exchange, 400, "{\"error\": " + JSONObject.quote(String.valueOf(broken.getMessage())) + "}");
        } finally {
            exchange.close();
        }
    }

    private void connect(HttpExchange exchange, String token) throws Exception {
        if (!issued.remove(token)) {
            sendText(exchange, 410, "Link is unknown or already used");
            return;
        }
        saveState();
        String cookie = token();
        sessions.add(cookie);
        exchange.getResponseHeaders().add("Set-Cookie", "crpt_session=" + cookie + "; Path=/; Secure; HttpOnly");
        exchange.getResponseHeaders().add("Location", "/scan");
        exchange.sendResponseHeaders(302, -1);
    }

    private boolean signedIn(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies == null) return false;
        for (String header : cookies) {
            for (String part : header.split(";")) {
                String value = part.trim();
                if (value.startsWith("crpt_session=") && sessions.contains(value.substring(13))) return true;
            }
        }
        return false;
    }

    private JSONArray tenants() throws JSONException {
        JSONArray tenants = new JSONArray();
        JSONArray organizations = data.getJSONArray("organizations");
        JSONObject scopes = data.getJSONObject("scopes");
        for (int i = 0; i < organizations.length(); i++) {
            JSONObject organization = organizations.getJSONObject(i);
            if (scopes.has(organization.getString("inn"))) tenants.put(organization);
        }
        return tenants;
    }

    private JSONArray scope(String inn) throws JSONException {
        JSONArray scope = new JSONArray();
        JSONArray inns = data.getJSONObject("scopes").optJSONArray(inn);
        for (int i = 0; inns != null && i < inns.length(); i++) scope.put(organization(inns.getString(i)));
        return scope;
    }

    /** Whether a scan for selectedInn reaches the organization inn. */
    private boolean inScope(String selectedInn, String inn) throws JSONException {
        JSONArray inns = data.getJSONObject("scopes").optJSONArray(selectedInn);
        for (int i = 0; inns != null && i < inns.length(); i++) if (inns.getString(i).equals(inn)) return true;
        return false;
    }

    private JSONObject organization(String inn) throws JSONException {
        JSONArray organizations = data.getJSONArray("organizations");
        for (int i = 0; i < organizations.length(); i++) {
            if (organizations.getJSONObject(i).getString("inn").equals(inn)) return organizations.getJSONObject(i);
        }
        return null;
    }

    /** A marking code read into its parts: GTIN (01), expiry (17), serial (21), crypto tail (91/92/93). */
    static final class Mark {
        String gtin = "";
        String serial = "";
        LocalDate expiry;
        boolean cryptoTail;
        Double tobaccoMrc;

        String key() { return gtin + serial; }
    }

    static Mark parse(String code) {
        String raw = code == null ? "" : code.trim();
        Mark mark = new Mark();
        if (raw.length() == 29 && raw.matches("[0-9]{14}[!-~]{15}") && !raw.matches("01[0-9]{14}21.*")) {
            // Tobacco pack: GTIN, 7-character serial, 4-character price and 4-character check code.
            mark.gtin = raw.substring(0, 14);
            mark.serial = raw.substring(14, 21);
            mark.tobaccoMrc = Long.parseLong(raw.substring(21, 25), 36) / 100.0;
            mark.cryptoTail = true;
            return mark;
        }
        int at = 0;
        while (at < raw.length()) {
            if (raw.startsWith(GS, at)) { at++; continue; }
            if (at + 2 > raw.length()) throw new IllegalArgumentException("Код обрывается на идентификаторе");
            String ai = raw.substring(at, at + 2);
            at += 2;
            int end;
            if (ai.equals("01") || ai.equals("17")) {
                end = at + (ai.equals("01") ? 14 : 6);
                if (end > raw.length() || !raw.substring(at, end).matches("[0-9]+")) {
                    throw new IllegalArgumentException("Неверные цифры после (" + ai + ")");
                }
            } else if (ai.equals("21") || ai.matches("9[123]")) {
                end = raw.indexOf(GS, at);
                if (end < 0) end = raw.length();
            } else {
                throw new IllegalArgumentException("Неизвестный идентификатор (" + ai + ")");
            }
            String value = raw.substring(at, end);
            if (ai.equals("01")) mark.gtin = value;
            else if (ai.equals("21")) mark.serial = value;
            else if (ai.equals("17")) mark.expiry = LocalDate.parse("20" + value, DateTimeFormatter.BASIC_ISO_DATE);
            else mark.cryptoTail |= !value.isEmpty();
            at = end;
        }
        if (mark.gtin.isEmpty() || mark.serial.isEmpty()) throw new IllegalArgumentException("Нет GTIN (01) или серийного номера (21)");
        return mark;
    }

    private JSONObject publicCheck(String code) throws JSONException {
        Mark mark;
        try {
            mark = parse(code);
        } catch (RuntimeException unreadable) {
            return new JSONObject().put("ok", false).put("error", "Не удалось разобрать код маркировки: " + unreadable.getMessage());
        }
        JSONArray reasons = reasons(mark);
        String risk = expired(mark) ? "high" : reasons.length() > 0 ? "medium" : "low";
        return new JSONObject().put("ok", true).put("risk_level", risk)
                .put("verdict", risk.equals("high") ? "Нельзя продавать" : risk.equals("low") ? "Код маркировки в порядке" : "Проверьте марку")
                .put("gtin", mark.gtin)
                .put("expiry_date", mark.expiry == null ? "" : mark.expiry.toString())
                .put("has_crypto_tail", mark.cryptoTail)
                .put("tobacco_mrc_rub", mark.tobaccoMrc == null ? JSONObject.NULL : mark.tobaccoMrc)
                .put("reasons", reasons)
                .put("advice", risk.equals("low") ? "" : "Подключите магазин по QR для сверки с Честным знаком");
    }

    private static boolean expired(Mark mark) {
        return mark.expiry != null && mark.expiry.isBefore(LocalDate.now());
    }

    private static JSONArray reasons(Mark mark) {
        JSONArray reasons = new JSONArray();
        if (expired(mark)) reasons.put("Срок годности истёк " + mark.expiry);
        if (!mark.cryptoTail) reasons.put("Нет криптохвоста (91/92/93): код считан не полностью");
        return reasons;
    }

    private String productName(String gtin) throws JSONException {
        return data.getJSONObject("products").optString(gtin, "Товар " + gtin);
    }

    private JSONObject checkMember(JSONObject request) throws JSONException {
        String inn = request.getString("inn");
        JSONArray codes = request.getJSONArray("codes");
        JSONArray items = new JSONArray();
        String now = LocalDateTime.now().withNano(0).toString();
        JSONArray missing = data.getJSONObject("missing_contracts").optJSONArray(inn);
        for (int i = 0; missing != null && i < codes.length(); i++) {
            String gtin = codes.getString(i).matches("01[0-9]{14}.*") ? codes.getString(i).substring(2, 16) : "";
            if (missing.toString().contains("\"" + gtin + "\"")) {
                return new JSONObject().put("ok", true).put("check_status", "unavailable").put("reason_code", "product_group_contract_missing");
            }
        }
        for (int i = 0; i < codes.length(); i++) {
            String code = codes.getString(i);
            JSONObject item = new JSONObject().put("code", code);
            Mark mark;
            try {
                mark = parse(code);
            } catch (RuntimeException unreadable) {
                items.put(item.put("name", "Марка").put("saved", false).put("reasons", new JSONArray().put(unreadable.getMessage()))
                        .put("scanner_verdict", new JSONObject().put("state", "unknown").put("reasons", new JSONArray())));
                continue;
            }
            JSONArray reasons = reasons(mark);
            String first = history.putIfAbsent(inn + "|" + mark.key(), now);
            item.put("name", productName(mark.gtin)).put("gtin", mark.gtin).put("reasons", reasons)
                    .put("scanner_verdict", new JSONObject().put("state", expired(mark) ? "blocked" : "allowed")
                            .put("reasons", expired(mark) ? reasons : new JSONArray()).put("warnings", new JSONArray()))
                    .put("saved", first == null)
                    .put("history_cached", first != null)
                    .put("history_checked_at", first == null ? now : first);
            items.put(item);
        }
        return new JSONObject().put("ok", true).put("check_status", "completed").put("reason_code", "").put("items", items);
    }

    private JSONObject shelfRemove(JSONObject request) throws JSONException {
        String inn = request.getString("inn");
        String reason = request.getString("reason");
        JSONObject result = new JSONObject().put("inn", inn);
        if (!inScope(data.getJSONObject("device").getString("inn"), inn)) {
            return result.put("removed", false).put("warning", "Нет доступа к организации с ИНН " + inn);
        }
        Mark mark = parse(request.getString("code"));
        result.put("product_name", productName(mark.gtin)).put("expire_date", mark.expiry == null ? "" : mark.expiry.toString());
        if (removed.contains(inn + "|" + mark.key())) {
            return result.put("removed", false).put("already_removed", true).put("warning", "Марка уже снята с полки ранее");
        }
        if (mark.expiry != null && !expired(mark) && !request.optBoolean("confirm_good")) {
            return result.put("removed", false).put("needs_confirm", true)
                    .put("warning", "По данным ЧЗ товар ещё годен до " + mark.expiry + ". Снять его с полки?");
        }
        removed.add(inn + "|" + mark.key());
        result.put("removed", true).put("removed_why", reason);
        String batch = request.optString("target_batch", "");
        JSONObject task = task(batch);
        if (task != null) {
            int closed = 0;
            String match = "not_in_task";
            JSONArray items = task.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONArray tails = remainingTails.get(batch + "#" + item.getInt("item_idx"));
                int tail = indexOfTail(tails, mark.serial);
                if (!item.getString("gtin").equals(mark.gtin) || tail < 0) continue;
                tails.remove(tail);
                match = item.getInt("item_idx") == request.optInt("target_item_idx", item.getInt("item_idx")) ? "exact" : "wrong_item";
                if (tails.length() == 0) closed++;
                break;
            }
            result.put("target_match", match).put("closed_find_items", closed);
        }
        return result;
    }

    private static int indexOfTail(JSONArray tails, String serial) {
        for (int i = 0; i < tails.length(); i++) if (serial.endsWith(tails.optString(i))) return i;
        return -1;
    }

    private JSONObject task(String batch) throws JSONException {
        JSONArray tasks = data.getJSONArray("shelf_tasks");
        for (int i = 0; i < tasks.length(); i++) if (tasks.getJSONObject(i).getString("batch").equals(batch)) return tasks.getJSONObject(i);
        return null;
    }

    private JSONObject shelfTarget(Map<String, String> query) throws JSONException {
        String batch = query.getOrDefault("batch", "");
        String inn = query.getOrDefault("inn", "");
        JSONObject task = task(batch);
        JSONObject answer = new JSONObject().put("batch", batch);
        if (!inn.isEmpty() && !inScope(data.getJSONObject("device").getString("inn"), inn)) {
            return answer.put("found", false).put("inn_access_denied", true).put("requested_inn", inn);
        }
        if (task == null) return answer.put("found", false);
        answer.put("dalion_task_number", task.getString("task_number"));
        int wanted = Integer.parseInt(query.getOrDefault("item", "0"));
        JSONArray items = new JSONArray();
        JSONObject target = null;
        JSONArray source = task.getJSONArray("items");
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.getJSONObject(i);
            JSONArray tails = remainingTails.get(batch + "#" + item.getInt("item_idx"));
            JSONObject organization = organization(item.getString("inn"));
            JSONObject shown = new JSONObject().put("item_idx", item.getInt("item_idx")).put("gtin", item.getString("gtin"))
                    .put("inn", item.getString("inn")).put("org_short", organization == null ? "" : organization.optString("short"))
                    .put("product_name", productName(item.getString("gtin"))).put("expire_date", item.getString("expire_date"))
                    .put("total_qty", item.getJSONArray("tails").length()).put("remaining_qty", tails.length())
                    .put("remaining_tails", tails).put("status", tails.length() > 0 ? "pending" : "done");
            items.put(shown);
            if (item.getInt("item_idx") == wanted || target == null && wanted == 0 && tails.length() > 0) target = shown;
        }
        return answer.put("found", true).put("target", target == null ? JSONObject.NULL : target).put("items", items);
    }

    private byte[] apk() throws Exception {
        try (InputStream in = ScanService.class.getResourceAsStream(data.getJSONObject("update").getString("file"))) {
            return in.readAllBytes();
        }
    }

    private JSONObject apkVersion() throws Exception {
        JSONObject update = data.getJSONObject("update");
        byte[] apk = apk();
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", b & 0xff));
        return new JSONObject().put("ok", true).put("version_code", update.getInt("version_code"))
                .put("version_name", update.getString("version_name"))
                .put("apk_url", HOST + "/download/" + update.getString("file"))
                .put("sha256", sha.toString()).put("size_bytes", apk.length);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        sendText(exchange, status, json.toString());
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
