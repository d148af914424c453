/*
 * Talks HTTP/JSON to one fixed server and turns its replies into small immutable value objects,
 * and also parses scan deep links and enrollment QR links locally without any network call.
 * Unauthenticated calls (public mark check, update version) open their own connections.
 * Cookie-authenticated calls go through request(), apart from tenants(). Enrollment follows the QR
 * link, takes the session cookie from the redirect into SessionStore, then refresh() reloads
 * account metadata and per-organization scopes, restoring the earlier cookie if that fails. Every
 * response body passes through read(), which caps its size and decodes it as UTF-8.
 */
package ru.obvilia.marka.scan;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Client for the scanner server API. */
public final class ApiClient {
    /**
     * Used both as the URL prefix and as the Origin header value. request() appends the path
     * directly, so paths must start with a slash.
     */
    public static final String BASE = "https://scan-service.example";
    public static final String PRIVACY_URL = BASE + "/privacy";
    public static final String USER_AGENT = "MarkaNative/2.3";

    /**
     * Carries the HTTP status so callers can branch on it. The one-argument constructor picks one
     * of two fixed user messages: 401 and 403 get the reconnect-phone text, and every other status
     * gets the generic one.
     */
    public static final class ApiException extends IOException {
        public final int status;

        public ApiException(int status) {
            this(status, status == 401 || status == 403
                ? "Подключение телефона требует обновления"
                : "Сервер временно не подтвердил проверку");
        }

        public ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Holds the session cookie and account metadata shared by every authenticated call and by
     * enroll/refresh.
     */
    private final SessionStore session;
    private final Context context;

    public ApiClient(Context context) {
        // Keeping only the application context means the client does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.session = new SessionStore(this.context);
    }

    public static final class UpdateInfo {
        public final int versionCode;
        public final String versionName;
        public final String apkUrl;
        public final String playUrl;
        public final String sha256;
        public final long sizeBytes;

        public UpdateInfo(int versionCode, String versionName, String apkUrl, String playUrl, String sha256, long sizeBytes) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apkUrl = apkUrl;
            this.playUrl = playUrl;
            this.sha256 = sha256;
            this.sizeBytes = sizeBytes;
        }

        /**
         * Strictly greater, so an equal version code means no update.
         */
        public boolean isNewerThan(int installedVersionCode) {
            return versionCode > installedVersionCode;
        }
    }

    /**
     * Returns null unless "ok" is true, version_code is positive and version_name is non-blank;
     * for example {"ok":true,"version_code":0} gives null. sha256 is lowercased with Locale.US so
     * hex comparison does not depend on the device locale. size_bytes defaults to 0.
     */
    public static UpdateInfo parseUpdateInfo(JSONObject root) {
        if (root == null || !root.optBoolean("ok", false)) return null;
        int version = root.optInt("version_code", 0);
        String name = root.optString("version_name", "").trim();
        // Fallback store page used when the server omits play_url.
        String playUrl = root.optString("play_url", "https://play.google.com/store/apps/details?id=com.example.marka.scan").trim();
        if (version <= 0 || name.isEmpty()) return null;
        return new UpdateInfo(
                version,
                name,
                root.optString("apk_url", "").trim(),
                playUrl,
                root.optString("sha256", "").trim().toLowerCase(Locale.US),
                root.optLong("size_bytes", 0)
        );
    }

    /**
     * Empty strings and an itemIdx of 0 mean "not given"; parseScanDeepLink never passes null
     * strings.
     */
    public static final class DeepLinkTarget {
        public final boolean removeMode;
        public final String inn;
        public final String batchId;
        public final int itemIdx;
        public final String gtin;
        public final String reason;

        public DeepLinkTarget(boolean removeMode, String inn, String batchId, int itemIdx, String gtin, String reason) {
            this.removeMode = removeMode;
            this.inn = inn;
            this.batchId = batchId;
            this.itemIdx = itemIdx;
            this.gtin = gtin;
            this.reason = reason;
        }

        /**
         * Only batch, item and GTIN count as a batch target; inn and reason do not.
         */
        public boolean hasBatchTarget() {
            return !batchId.isEmpty() || itemIdx > 0 || !gtin.isEmpty();
        }
    }

    /**
     * Whitelists four reasons after trimming and lowercasing, so "  DEFECT " becomes "defect".
     * Null, empty or unknown values such as "lost" all become "expired".
     */
    public static String normalizeShelfReason(String value) {
        String reason = value == null ? "" : value.trim().toLowerCase(Locale.US);
        return "expired".equals(reason)
            || "written_off".equals(reason)
            || "defect".equals(reason)
            || "return".equals(reason)
            ? reason
            : "expired";
    }

    /**
     * Accepts only https links on the service host with the exact path /scan, and any parse
     * exception yields null. Remove mode is on when mode=remove or when any of batch, item or
     * reason is present. For example ?batch=B7&item=3 gives removeMode true, itemIdx 3 and reason
     * "expired".
     */
    public static DeepLinkTarget parseScanDeepLink(String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        try {
            URI uri = new URI(raw.trim());
            if (!"https".equals(uri.getScheme()) || !"scan-service.example".equals(uri.getHost())) return null;
            if (!"/scan".equals(uri.getPath())) return null;
            Map<String, String> params = parseQueryParams(uri.getRawQuery());
            String mode = params.containsKey("mode") ? params.get("mode").trim().toLowerCase(Locale.US) : "";
            boolean removeMode = "remove".equals(mode)
                || params.containsKey("batch") || params.containsKey("item") || params.containsKey("reason");
            String inn = params.containsKey("inn") ? params.get("inn").trim() : "";
            // An INN must be 10 to 12 digits; anything else is cleared instead of rejecting the
            // link.
            if (!inn.matches("[0-9]{10,12}")) inn = "";
            String batch = params.containsKey("batch") ? params.get("batch").trim() : "";
            String itemRaw = params.containsKey("item") ? params.get("item").trim() : "";
            int itemIdx = 0;
            // At most six digits, so parseInt cannot overflow; item=1234567 leaves itemIdx at 0,
            // which means no item.
            if (itemRaw.matches("[0-9]{1,6}")) {
                try { itemIdx = Integer.parseInt(itemRaw); } catch (NumberFormatException ignored) { itemIdx = 0; }
            }
            String gtin = params.containsKey("gtin") ? params.get("gtin").trim() : "";
            String reason = normalizeShelfReason(params.containsKey("reason") ? params.get("reason") : "");
            return new DeepLinkTarget(removeMode, inn, batch, itemIdx, gtin, reason);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Splits the raw query before decoding, so encoded '&' or '=' inside a value survive.
     * URLDecoder also turns '+' into a space. A pair without '=' gets an empty value, a pair that
     * fails to decode is skipped, empty keys are dropped, and a repeated key keeps its last value.
     */
    private static Map<String, String> parseQueryParams(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) return params;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            try {
                key = URLDecoder.decode(key, "UTF-8");
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception ignored) {
                continue;
            }
            if (!key.isEmpty()) params.put(key, value);
        }
        return params;
    }

    /**
     * Ready-to-show result of a public check; tobaccoMrcRub is null when the server gave no usable
     * price.
     */
    public static final class PublicSummary {
        public final boolean ok;
        public final String state;
        public final String title;
        public final String subtitle;
        public final String gtin;
        public final String expiryDate;
        public final boolean hasCryptoTail;
        public final Double tobaccoMrcRub;
        public final String reasonsText;
        public final String advice;

        public PublicSummary(
            boolean ok,
            String state,
            String title,
            String subtitle,
            String gtin,
            String expiryDate,
            boolean hasCryptoTail,
            Double tobaccoMrcRub,
            String reasonsText,
            String advice
        ) {
            this.ok = ok;
            this.state = state;
            this.title = title;
            this.subtitle = subtitle;
            this.gtin = gtin;
            this.expiryDate = expiryDate;
            this.hasCryptoTail = hasCryptoTail;
            this.tobaccoMrcRub = tobaccoMrcRub;
            this.reasonsText = reasonsText;
            this.advice = advice;
        }
    }

    /**
     * Maps risk_level to a state: "high" gives blocked, "low" gives allowed, and anything else,
     * including the "medium" default, gives warning. Non-blank reasons become a bullet list, and
     * the first one is the subtitle. For example ["", "A", "B"] gives the subtitle "A" and the
     * text "• A\n• B".
     */
    public static PublicSummary summarizePublicCheck(JSONObject root) {
        // A missing "ok" counts as false. The error summary uses the error text both as the
        // subtitle and as reasonsText.
        if (root == null || !root.optBoolean("ok")) {
            String err = root == null ? "Пустой ответ сервера" : root.optString("error", "Не удалось разобрать код маркировки");
            return new PublicSummary(false, "error", "Код не прошёл проверку", err, "", "", false, null, err, "");
        }
        String risk = root.optString("risk_level", "medium");
        String state = "high".equals(risk) ? "blocked" : ("low".equals(risk) ? "allowed" : "warning");
        String verdict = root.optString("verdict", "Проверка завершена");
        String gtin = root.optString("gtin", "");
        String expiry = root.optString("expiry_date", "");
        boolean cryptoTail = root.optBoolean("has_crypto_tail", false);
        // isNull covers a missing key and JSON null. optDouble gives NaN for non-numeric values,
        // and the next line turns that into null as well.
        Double mrc = root.isNull("tobacco_mrc_rub") ? null : root.optDouble("tobacco_mrc_rub");
        if (mrc != null && Double.isNaN(mrc)) mrc = null;
        JSONArray reasons = root.optJSONArray("reasons");
        StringBuilder reasonsText = new StringBuilder();
        String firstReason = "";
        if (reasons != null) {
            for (int i = 0; i < reasons.length(); i++) {
                String reason = reasons.optString(i, "").trim();
                if (!reason.isEmpty()) {
                    if (firstReason.isEmpty()) firstReason = reason;
                    reasonsText.append(reasonsText.length() > 0 ? "\n• " : "• ");
                    reasonsText.append(reason);
                }
            }
        }
        // With no usable reason the subtitle becomes a hint, which mentions the GTIN when one is
        // known.
        if (firstReason.isEmpty()) {
            firstReason = gtin.isEmpty()
                ? "Нажмите «Результаты» для подробностей"
                : "GTIN " + gtin + " · нажмите «Результаты»";
        }
        return new PublicSummary(
            true,
            state,
            verdict,
            firstReason,
            gtin,
            expiry,
            cryptoTail,
            mrc,
            reasonsText.toString(),
            root.optString("advice", "")
        );
    }

    /**
     * Unauthenticated check that sends no cookie. The code is normalized first, and anything
     * shorter than 14 characters is rejected before any network I/O.
     */
    public JSONObject publicCheck(String readableCode) throws IOException {
        String value = MarkIdentity.normalizedRaw(readableCode);
        if (value.length() < 14) throw new IOException("Строка слишком короткая для кода маркировки");
        HttpURLConnection con = (HttpURLConnection) new URL(BASE + "/api/public/mark-check").openConnection();
        try {
            JSONObject json = new JSONObject()
                .put("code", value)
                .put("source", "android_app");
            // Redirects are not followed, so any 3xx counts as a non-200 error.
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(10_000);
            con.setReadTimeout(20_000);
            con.setRequestMethod("POST");
            con.setRequestProperty("Origin", BASE);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = con.getResponseCode();
            // Rate limiting gets its own message; every other non-200 status becomes an
            // ApiException.
            if (status == 429) {
                throw new IOException("Слишком много проверок подряд. Подождите минуту или подключите магазин.");
            }
            if (status != 200) throw new ApiException(status);
            return new JSONObject(read(con.getInputStream()));
        } catch (JSONException ex) {
            throw new IOException("Сервер не подтвердил результат", ex);
        } finally {
            con.disconnect();
        }
    }

    /**
     * A null body is what makes request() send a GET.
     */
    public JSONObject get(String path) throws IOException {
        return request(path, null);
    }

    public JSONObject post(String path, JSONObject json) throws IOException {
        return request(path, json);
    }

    /**
     * The path must start with /api/ and contain no "://", so the request always goes to BASE. The
     * read timeout rises from 25 s to 45 s when the body has a "codes" array with more than one
     * entry; three codes, for example, get 45000 ms.
     */
    private JSONObject request(String path, JSONObject json) throws IOException {
        if (!path.startsWith("/api/") || path.contains("://")) throw new IOException("Недопустимый адрес");
        HttpURLConnection con = (HttpURLConnection) new URL(BASE + path).openConnection();
        try {
            JSONArray codes = json == null ? null : json.optJSONArray("codes");
            int readTimeout = codes != null && codes.length() > 1 ? 45_000 : 25_000;
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(10_000);
            con.setReadTimeout(readTimeout);
            // The session cookie is sent on GETs as well as POSTs.
            con.setRequestProperty("Cookie", "crpt_session=" + session.cookie());
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("User-Agent", USER_AGENT);
            if (json != null) {
                con.setRequestMethod("POST");
                con.setRequestProperty("Origin", BASE);
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                con.setDoOutput(true);
                try (OutputStream out = con.getOutputStream()) { out.write(json.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int status = con.getResponseCode();
            // For 401 and 403 the error body is ignored, so the fixed reconnect message is shown.
            // Otherwise the JSON "detail" field is preferred, then "error". Any read or parse
            // failure is swallowed and falls back to the status-based message.
            if (status != 200) {
                String detail = "";
                if (status != 401 && status != 403) {
                    InputStream errorStream = con.getErrorStream();
                    if (errorStream != null) {
                        try {
                            JSONObject errorJson = new JSONObject(read(errorStream));
                            detail = errorJson.optString("detail", errorJson.optString("error", "")).trim();
                        } catch (Exception ignored) {
                        }
                    }
                }
                if (!detail.isEmpty()) throw new ApiException(status, detail);
                throw new ApiException(status);
            }
            // Any failure to parse a 200 body is wrapped as an IOException.
            try { return new JSONObject(read(con.getInputStream())); }
            catch (Exception ex) { throw new IOException("Сервер не подтвердил результат", ex); }
        } finally { con.disconnect(); }
    }

    /**
     * Unauthenticated and uses shorter timeouts than the other calls. Both a malformed body and a
     * reply that parseUpdateInfo rejects end in the same IOException message.
     */
    public UpdateInfo fetchApkVersion() throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(BASE + "/api/public/apk-version").openConnection();
        try {
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(8_000);
            con.setReadTimeout(12_000);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("User-Agent", USER_AGENT);
            int status = con.getResponseCode();
            if (status != 200) throw new ApiException(status);
            JSONObject json = new JSONObject(read(con.getInputStream()));
            UpdateInfo info = parseUpdateInfo(json);
            if (info == null) throw new IOException("Некорректный ответ о версии приложения");
            return info;
        } catch (JSONException ex) {
            throw new IOException("Некорректный ответ о версии приложения", ex);
        } finally {
            con.disconnect();
        }
    }

    /**
     * A null inn becomes "", and the code and reason are normalized. Target fields are added only
     * when set: a non-empty batch or GTIN, or a positive item index. Sending through post() brings
     * the cookie, path check and error mapping.
     */
    public JSONObject shelfRemove(String inn, String code, String reason, boolean confirmGood, String targetBatch, int targetItemIdx, String targetGtin) throws IOException {
        try {
            JSONObject payload = new JSONObject()
                .put("inn", inn == null ? "" : inn)
                .put("code", MarkIdentity.normalizedRaw(code))
                .put("reason", normalizeShelfReason(reason))
                .put("confirm_good", confirmGood);
            if (targetBatch != null && !targetBatch.isEmpty()) payload.put("target_batch", targetBatch);
            if (targetItemIdx > 0) payload.put("target_item_idx", targetItemIdx);
            if (targetGtin != null && !targetGtin.isEmpty()) payload.put("target_gtin", targetGtin);
            return post("/api/scan/shelf-remove", payload);
        } catch (JSONException ex) {
            throw new IOException("Не удалось сформировать запрос снятия", ex);
        }
    }

    /**
     * Blank values are skipped and the item only goes in when positive, while the returned flag
     * decides the separators. For example batch "B7", item 0, gtin "" and inn "7700000000" give
     * ...target?batch=B7&inn=7700000000. If every value is blank, the path ends in a bare '?'.
     */
    public JSONObject shelfRemoveTarget(String batchId, int itemIdx, String gtin, String inn) throws IOException {
        StringBuilder path = new StringBuilder("/api/scan/shelf-remove/target?");
        boolean first = true;
        first = appendParam(path, first, "batch", batchId);
        if (itemIdx > 0) first = appendParam(path, first, "item", String.valueOf(itemIdx));
        first = appendParam(path, first, "gtin", gtin);
        // The flag is not needed after the last parameter.
        appendParam(path, first, "inn", inn);
        return get(path.toString());
    }

    /**
     * Returns the updated "first" flag: unchanged when the value is blank, otherwise false. The
     * value is trimmed, and both key and value are URL-encoded.
     */
    private static boolean appendParam(StringBuilder path, boolean first, String key, String value) {
        if (value == null || value.trim().isEmpty()) return first;
        try {
            if (!first) path.append('&');
            path.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value.trim(), "UTF-8"));
            return false;
        } catch (UnsupportedEncodingException unlikely) {
            return first;
        }
    }

    /**
     * The body is a JSON array, and request() parses only objects, so this call keeps its own
     * connection. It sends the cookie, and non-200 replies carry no server detail.
     */
    public JSONArray tenants() throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(BASE + "/api/tenants").openConnection();
        try {
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(10_000);
            con.setReadTimeout(20_000);
            con.setRequestProperty("Cookie", "crpt_session=" + session.cookie());
            con.setRequestProperty("User-Agent", USER_AGENT);
            int status = con.getResponseCode();
            if (status != 200) throw new ApiException(status);
            return new JSONArray(read(con.getInputStream()));
        } catch (JSONException ex) {
            throw new IOException("Не получен список организаций", ex);
        } finally { con.disconnect(); }
    }

    /**
     * Strict shape check: https, the service host, no explicit port, no user info, query or
     * fragment. The path must be /scan/<token> or /scan/device/<token>, with a token of 30–100
     * characters from [A-Za-z0-9_-]. Null or malformed input ends up in the catch and returns
     * false.
     */
    public static boolean isEnrollment(String value) {
        try {
            URI uri = new URI(value.trim());
            return "https".equals(uri.getScheme())
                && "scan-service.example".equals(uri.getHost())
                && uri.getPort() == -1
                && uri.getUserInfo() == null
                && uri.getQuery() == null
                && uri.getFragment() == null
                && uri.getPath().matches("/scan/(device/)?[A-Za-z0-9_-]{30,100}");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The current cookie is kept first so it can be restored if refresh() fails. The link is
     * opened without any cookie.
     */
    public void enroll(String link) throws Exception {
        if (!isEnrollment(link)) throw new IOException("Нужен QR подключения телефона из кабинета «Марка»");
        String previous = session.cookie();
        HttpURLConnection con = (HttpURLConnection) new URL(link.trim()).openConnection();
        try {
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(10_000);
            con.setReadTimeout(20_000);
            int status = con.getResponseCode();
            // Only a 302 or 303 redirect is success; with redirects off, its Set-Cookie headers
            // stay visible here.
            if (status != 302 && status != 303) {
                throw new IOException("QR недействителен или уже использован. Создайте новое подключение телефона в кабинете.");
            }
            String cookie = "";
            // The status line appears under a null key in HttpURLConnection's header map, hence
            // the null check. Header names are matched case-insensitively.
            for (Map.Entry<String, List<String>> header : con.getHeaderFields().entrySet()) {
                if (header.getKey() != null && header.getKey().equalsIgnoreCase("Set-Cookie")) {
                    for (String value : header.getValue()) {
                        // substring(13) drops the 13-character "crpt_session=" prefix, and the
                        // split keeps the text up to the first ';'. So "crpt_session=abc; Path=/"
                        // gives "abc". If there are several, the last matching cookie wins.
                        if (value.startsWith("crpt_session=")) cookie = value.substring(13).split(";", 2)[0];
                    }
                }
            }
            if (cookie.isEmpty()) throw new IOException("Сервер не подтвердил подключение");
            session.saveCookie(cookie);
            // refresh() runs with the new cookie; on any failure the previous cookie is saved back
            // and the error is rethrown.
            try { refresh(); }
            catch (Exception metadataError) { session.saveCookie(previous); throw metadataError; }
        } finally { con.disconnect(); }
    }

    /**
     * Loads /api/me and requires the scanner role, derives the INN and builds the account key
     * "tenant:<INN>". It then blocks an account switch while the old account's queue has pending
     * items. After that it fetches tenants and each tenant's check scope. Nothing is saved until
     * every step succeeds, so a failed refresh leaves the stored metadata unchanged.
     */
    public void refresh() throws Exception {
        JSONObject me = get("/api/me");
        if (!"scanner".equals(me.optString("role"))) throw new IOException("Подключите телефон через QR сканера");
        String deviceInn = me.optString("device_inn");
        // Falls back to the first entry of "inns"; an empty array yields "", which the INN check
        // then rejects.
        if (deviceInn.isEmpty() && me.optJSONArray("inns") != null) deviceInn = me.optJSONArray("inns").optString(0);
        if (!deviceInn.matches("[0-9]{10,12}")) throw new IOException("Не подтверждён аккаунт телефона");
        String newAccount = "tenant:" + deviceInn;
        String oldAccount = session.account();
        // An empty stored account, as on the first enrollment, skips the pending-queue check.
        if (!oldAccount.isEmpty() && !oldAccount.equals(newAccount)) {
            QueueStore oldQueue = new QueueStore(context);
            try {
                // The queue is closed in finally even when the pending-items error is thrown.
                if (oldQueue.pendingCount(oldAccount) > 0) throw new IOException("На телефоне есть очередь другого подключения. Сначала отправьте её.");
            } finally { oldQueue.close(); }
        }
        JSONArray tenants = tenants();
        if (tenants.length() == 0) throw new IOException("Телефону не назначены организации");
        JSONObject meta = new JSONObject();
        meta.put("me", me); meta.put("organizations", tenants);
        JSONObject scopes = new JSONObject();
        String selected = session.selectedInn(); boolean found = false;
        // The saved selection is kept only if it still names one of the tenants, otherwise the
        // first tenant is selected. getString throws if a tenant has no "inn", which aborts the
        // refresh.
        for (int index = 0; index < tenants.length(); index++) if (tenants.getJSONObject(index).getString("inn").equals(selected)) found = true;
        if (!found) selected = tenants.getJSONObject(0).getString("inn");
        for (int index = 0; index < tenants.length(); index++) {
            String inn = tenants.getJSONObject(index).getString("inn");
            // One sequential request per tenant; an empty or missing organizations list for any
            // tenant aborts the whole refresh.
            JSONArray organizations = get("/api/scan/check-scope?inn=" + URLEncoder.encode(inn, "UTF-8")).optJSONArray("organizations");
            if (organizations == null || organizations.length() == 0) throw new IOException("Не подтверждён состав мультикабинета");
            scopes.put(inn, organizations);
        }
        meta.put("scopes", scopes);
        // Runs only after all scopes are fetched, then queue items blocked for this account are
        // released and authentication resumes.
        session.saveMetadata(meta, newAccount, selected);
        QueueStore queue = new QueueStore(context);
        try { queue.releaseBlocked(newAccount); } finally { queue.close(); }
        session.resumeAuth();
    }

    /**
     * The try-with-resources alias closes the passed stream as well. The size check runs before
     * each chunk is written, so a body over 4 MiB (4194304 bytes) fails without being buffered
     * whole. The bytes are decoded as UTF-8.
     */
    private static String read(InputStream stream) throws IOException {
        try (InputStream ignoredCloser = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int total = 0, read;
            while ((read = stream.read(buffer)) != -1) {
                total += read;
                if (total > 4 * 1024 * 1024) throw new IOException("Слишком большой ответ сервера");
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        }
    }
}
