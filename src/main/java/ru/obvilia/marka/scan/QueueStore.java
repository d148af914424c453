/*
 * Keeps each account's scanned marks, and the delivery jobs made from them, in one SQLite database
 * so the work outlives a restart. enqueue drops a repeat of a mark by its MarkIdentity key and
 * otherwise writes, in one transaction, the mark plus one pending job per organization, each with
 * its own request id. pending and pendingCount read the jobs in "pending" or "retry" state.
 * complete, retry and block move a job on through the private update, and releaseBlocked puts jobs
 * blocked for reauthentication back to pending. recentMarks and resultsForMark read stored marks
 * back as JSON.
 */
package ru.obvilia.marka.scan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scanned marks and their delivery jobs, one job per organization in scope, kept in SQLite so the
 * queue survives a restart. A job goes pending → completed, or to retry or blocked with a reason.
 */
public final class QueueStore {
    /**
     * The one block reason that releaseBlocked clears; a job blocked with any other reason stays
     * blocked.
     */
    private static final String REAUTH = "reauthentication_required";

    /**
     * duplicate is true when nothing was written; markId is then the id of the mark stored
     * earlier, otherwise that of the new row.
     */
    public static final class EnqueueResult {
        public final long markId;
        public final boolean duplicate;

        public EnqueueResult(long markId, boolean duplicate) {
            this.markId = markId;
            this.duplicate = duplicate;
        }
    }

    /**
     * One jobs row as pending reads it, so status is "pending" or "retry". requestId is set once
     * at enqueue and never updated, so every read of the job gives the same id.
     */
    public static final class Job {
        public final long id;
        public final String account;
        public final String status;
        public final String raw;
        public final String selectedInn;
        public final String inn;
        public final String requestId;

        public Job(long id, String account, String status, String raw, String selectedInn, String inn, String requestId) {
            this.id = id;
            this.account = account;
            this.status = status;
            this.raw = raw;
            this.selectedInn = selectedInn;
            this.inn = inn;
            this.requestId = requestId;
        }
    }

    private static final class Helper extends SQLiteOpenHelper {
        /**
         * onCreate runs only when the database file does not exist yet, so a schema change here
         * reaches existing installs only through this version number and onUpgrade, which does
         * nothing.
         */
        Helper(Context context) { super(context, "marka_queue.db", null, 1); }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // UNIQUE (account, mark_key) backs the duplicate check in enqueue: a second insert of
            // the same key for the same account makes insertOrThrow throw.
            db.execSQL("CREATE TABLE marks (id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT NOT NULL,"
                    + " mark_key TEXT NOT NULL, raw TEXT NOT NULL, selected_inn TEXT NOT NULL,"
                    + " created_at INTEGER NOT NULL, UNIQUE (account, mark_key))");
            // Each job copies raw and selected_inn from its mark, so reading a job needs no join.
            // result_json stays null until complete, and safe_reason is '' unless retry or block
            // set one.
            db.execSQL("CREATE TABLE jobs (id INTEGER PRIMARY KEY AUTOINCREMENT, mark_id INTEGER NOT NULL,"
                    + " account TEXT NOT NULL, status TEXT NOT NULL, raw TEXT NOT NULL, selected_inn TEXT NOT NULL,"
                    + " inn TEXT NOT NULL, request_id TEXT NOT NULL, result_json TEXT, safe_reason TEXT NOT NULL DEFAULT '')");
            // Covers the account-and-status filter used by pending, pendingCount and
            // releaseBlocked.
            db.execSQL("CREATE INDEX jobs_account_status ON jobs (account, status)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    }

    private final Helper helper;

    /**
     * The application context is used, so the helper keeps no passed-in activity alive.
     */
    public QueueStore(Context context) { helper = new Helper(context.getApplicationContext()); }

    /** A repeat of a stored mark adds nothing and gives the earlier mark as a duplicate. */
    public EnqueueResult enqueue(String account, String selectedInn, List<String> orgs, String raw) {
        // Two scans of one mark that differ only in the crypto tail after the first group
        // separator get the same key, so the second counts as a duplicate.
        String key = MarkIdentity.key(raw);
        SQLiteDatabase db = helper.getWritableDatabase();
        // The lookup and all inserts share one transaction: an exception before
        // setTransactionSuccessful rolls back the mark with its jobs, so no mark is left with only
        // part of its jobs.
        db.beginTransaction();
        try {
            try (Cursor cursor = db.rawQuery("SELECT id FROM marks WHERE account = ? AND mark_key = ?",
                    new String[]{account, key})) {
                // Returning here skips setTransactionSuccessful; the finally block still ends the
                // transaction, and nothing was written.
                if (cursor.moveToFirst()) return new EnqueueResult(cursor.getLong(0), true);
            }
            ContentValues mark = new ContentValues();
            mark.put("account", account);
            mark.put("mark_key", key);
            mark.put("raw", raw);
            mark.put("selected_inn", selectedInn);
            mark.put("created_at", System.currentTimeMillis());
            long markId = db.insertOrThrow("marks", null, mark);
            // One job per entry of orgs: an empty list stores the mark with no jobs, and an INN
            // listed twice gets two jobs.
            for (String inn : orgs) {
                ContentValues job = new ContentValues();
                job.put("mark_id", markId);
                job.put("account", account);
                job.put("status", "pending");
                job.put("raw", raw);
                job.put("selected_inn", selectedInn);
                job.put("inn", inn);
                job.put("request_id", UUID.randomUUID().toString());
                db.insertOrThrow("jobs", null, job);
            }
            db.setTransactionSuccessful();
            return new EnqueueResult(markId, false);
        } finally {
            db.endTransaction();
        }
    }

    /** Pending and retry jobs of the account, oldest first. */
    public List<Job> pending(String account, int limit) {
        // The limit goes in as a bound string argument. Ids only grow under AUTOINCREMENT, so
        // ORDER BY id gives oldest first; blocked and completed jobs are left out.
        List<Job> jobs = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT id, account, status, raw, selected_inn, inn, request_id FROM jobs"
                        + " WHERE account = ? AND status IN ('pending', 'retry') ORDER BY id LIMIT ?",
                new String[]{account, String.valueOf(limit)})) {
            while (cursor.moveToNext()) {
                jobs.add(new Job(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), cursor.getString(5), cursor.getString(6)));
            }
        }
        return jobs;
    }

    public int pendingCount(String account) {
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM jobs WHERE account = ? AND status IN ('pending', 'retry')",
                new String[]{account})) {
            // COUNT(*) returns one row even when no job matches, so the 0 fallback only guards an
            // empty cursor.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * complete clears the reason and stores the answer; retry and block pass null, so a
     * result_json stored earlier is kept.
     */
    public void complete(long id, String resultJson) { update(id, "completed", "", resultJson); }

    public void retry(long id, String reason) { update(id, "retry", reason, null); }

    public void block(long id, String reason) { update(id, "blocked", reason, null); }

    /** Jobs blocked for a lost connection go back to the queue once the phone is connected again. */
    public void releaseBlocked(String account) {
        // Jobs go back to pending with their reason cleared, so pending picks them up on its next
        // call.
        ContentValues values = new ContentValues();
        values.put("status", "pending");
        values.put("safe_reason", "");
        helper.getWritableDatabase().update("jobs", values, "account = ? AND status = 'blocked' AND safe_reason = ?",
                new String[]{account, REAUTH});
    }

    /** The newest marks first, each as {"markId": id}. */
    public JSONArray recentMarks(String account, int count) {
        // Gives only ids, newest first; a mark whose jobs were all blocked or that has no jobs is
        // listed too.
        JSONArray marks = new JSONArray();
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT id FROM marks WHERE account = ? ORDER BY id DESC LIMIT ?",
                new String[]{account, String.valueOf(count)})) {
            while (cursor.moveToNext()) marks.put(new JSONObject().put("markId", cursor.getLong(0)));
        } catch (JSONException unlikely) {
            throw new IllegalStateException(unlikely);
        }
        return marks;
    }

    /** One row per organization: inn, status, result (the stored answer or {}) and safeReason. */
    public JSONArray resultsForMark(String account, long markId) {
        JSONArray rows = new JSONArray();
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT inn, status, result_json, safe_reason FROM jobs WHERE account = ? AND mark_id = ? ORDER BY id",
                new String[]{account, String.valueOf(markId)})) {
            while (cursor.moveToNext()) {
                // result_json is null until the job is completed, shown as an empty object; stored
                // text that fails to parse ends as an IllegalStateException.
                String result = cursor.getString(2);
                rows.put(new JSONObject()
                        .put("inn", cursor.getString(0))
                        .put("status", cursor.getString(1))
                        .put("result", result == null ? new JSONObject() : new JSONObject(result))
                        .put("safeReason", cursor.getString(3)));
            }
        } catch (JSONException broken) {
            throw new IllegalStateException(broken);
        }
        return rows;
    }

    public void close() { helper.close(); }

    /**
     * A null reason is stored as '', and a null resultJson leaves the column unchanged. An id with
     * no row updates nothing, without error.
     */
    private void update(long id, String status, String reason, String resultJson) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("safe_reason", reason == null ? "" : reason);
        if (resultJson != null) values.put("result_json", resultJson);
        helper.getWritableDatabase().update("jobs", values, "id = ?", new String[]{String.valueOf(id)});
    }
}
