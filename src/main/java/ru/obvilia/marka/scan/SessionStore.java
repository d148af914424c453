/*
 * Holds the phone's session in the private preferences file "marka.session": cookie, account,
 * selected INN, a pause flag for authentication and the metadata JSON stored as text. Every write
 * uses commit, so it is on disk before the call returns; reads give "" or false when nothing was
 * saved. organizations and scope parse the metadata again on each call and give an empty array
 * when it is missing or unreadable.
 */
package ru.obvilia.marka.scan;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The phone's connection to the shop, kept in the app's preferences. */
public final class SessionStore {
    private static final String COOKIE = "cookie";
    private static final String ACCOUNT = "account";
    private static final String SELECTED_INN = "selected_inn";
    private static final String METADATA = "metadata";
    private static final String AUTH_PAUSED = "auth_paused";

    private final SharedPreferences preferences;

    public SessionStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("marka.session", Context.MODE_PRIVATE);
    }

    public String cookie() { return preferences.getString(COOKIE, ""); }

    /**
     * A null cookie is stored as "", so cookie() gives "" afterwards.
     */
    public void saveCookie(String cookie) { preferences.edit().putString(COOKIE, cookie == null ? "" : cookie).commit(); }

    /** "tenant:INN" once connected, "" before. */
    public String account() { return preferences.getString(ACCOUNT, ""); }

    public String selectedInn() { return preferences.getString(SELECTED_INN, ""); }

    public void selectedInn(String inn) { preferences.edit().putString(SELECTED_INN, inn == null ? "" : inn).commit(); }

    /** meta as ApiClient.refresh builds it: "me", "organizations" and "scopes" by INN. */
    public void saveMetadata(JSONObject meta, String account, String selected) {
        // All three keys go in one commit, so account, selected INN and metadata change together.
        preferences.edit()
                .putString(METADATA, meta.toString())
                .putString(ACCOUNT, account)
                .putString(SELECTED_INN, selected)
                .commit();
    }

    public JSONArray organizations() {
        JSONArray organizations = metadata().optJSONArray("organizations");
        return organizations == null ? new JSONArray() : organizations;
    }

    /** The organizations that a scan for this INN goes to; empty when unknown. */
    public JSONArray scope(String inn) {
        JSONObject scopes = metadata().optJSONObject("scopes");
        // With scopes {"7700": ["7700", "7701"]}, scope("7700") gives that array; an INN not in
        // scopes, or null, gives an empty one.
        JSONArray scope = scopes == null || inn == null ? null : scopes.optJSONArray(inn);
        return scope == null ? new JSONArray() : scope;
    }

    public void pauseAuth() { preferences.edit().putBoolean(AUTH_PAUSED, true).commit(); }

    public void resumeAuth() { preferences.edit().putBoolean(AUTH_PAUSED, false).commit(); }

    public boolean authPaused() { return preferences.getBoolean(AUTH_PAUSED, false); }

    private JSONObject metadata() {
        try {
            // Unreadable stored text gives an empty object instead of an exception, so callers see
            // no organizations and empty scopes.
            return new JSONObject(preferences.getString(METADATA, "{}"));
        } catch (JSONException broken) {
            return new JSONObject();
        }
    }
}
