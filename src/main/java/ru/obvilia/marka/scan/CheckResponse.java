package ru.obvilia.marka.scan;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one code's outcome from a /api/scan/check-member answer, for a single code or a batch.
 * The stored result keeps the answer's check_status and reason_code with the code's own item,
 * which is what MainActivity reads.
 */
public final class CheckResponse {
    /** COMPLETE: the code has a verdict. UNAVAILABLE: the check can't be done now, stored as is. DEFERRED: ask again later. */
    public enum Decision { COMPLETE, UNAVAILABLE, DEFERRED }

    public static final class Result {
        public final Decision decision;
        public final String resultJson;
        public final String reason;

        public Result(Decision decision, String resultJson, String reason) {
            this.decision = decision;
            this.resultJson = resultJson;
            this.reason = reason;
        }
    }

    private CheckResponse() {}

    public static Result evaluate(JSONObject response, String raw) {
        String status = response.optString("check_status", "");
        String reasonCode = response.optString("reason_code", "");
        JSONObject item = itemFor(response.optJSONArray("items"), raw);
        JSONObject stored = new JSONObject();
        try {
            stored.put("check_status", status).put("reason_code", reasonCode);
            if (item != null) stored.put("items", new JSONArray().put(item));
        } catch (JSONException unlikely) {
            throw new IllegalStateException(unlikely);
        }
        if ("unavailable".equals(status)) return new Result(Decision.UNAVAILABLE, stored.toString(), reasonCode);
        if (item != null && item.optJSONObject("scanner_verdict") != null) {
            return new Result(Decision.COMPLETE, stored.toString(), "");
        }
        return new Result(Decision.DEFERRED, stored.toString(), reasonCode.isEmpty() ? "result_not_ready" : reasonCode);
    }

    /** The answer's item whose code is this code, group separators aside. */
    private static JSONObject itemFor(JSONArray items, String raw) {
        if (items == null) return null;
        String wanted = withoutSeparators(raw);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && wanted.equals(withoutSeparators(item.optString("code")))) return item;
        }
        return null;
    }

    private static String withoutSeparators(String code) {
        return MarkIdentity.normalizedRaw(code).replace("\u001D", "");
    }
}
