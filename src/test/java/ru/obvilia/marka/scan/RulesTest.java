/*
 * Checks the pieces the job tests rest on: MarkIdentity keys and batchability,
 * SyncWorker.buildBatches, CheckResponse.evaluate, QueueStore's per-account queue and its block
 * and release handling, and AppUpdater's version, URL and checksum rules. Inputs are built in
 * memory; only the queue test opens a real QueueStore on the Robolectric application.
 */
package ru.obvilia.marka.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on: mark identity, batching, answers, the queue and updates. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static final String FULL = OfflineJobsTest.GOOD;

    @Test
    public void markKeyIgnoresTheTailAndOnlyFullCodesBatch() {
        assertEquals(MarkIdentity.key(FULL), MarkIdentity.key(FULL.replace("93aNVL", "93zzzz")));
        // Dropping both the separators and the tail still gives the same key, so a partial read of
        // a mark already seen counts as a repeat.
        assertEquals(MarkIdentity.key(FULL), MarkIdentity.key("0104603334004155215lgOQPaQYTgjn17271231"));
        assertFalse(MarkIdentity.key(FULL).equals(MarkIdentity.key(FULL.replace("Tgjn", "Tgjm"))));
        assertEquals(FULL, MarkIdentity.normalizedRaw("  " + FULL + "\n"));
        assertTrue(MarkIdentity.isBatchableFullKm(FULL));
        // Batching needs both the GS separators and the crypto tail; a code missing either is sent
        // singly, as job 102 below shows.
        assertFalse(MarkIdentity.isBatchableFullKm("0104603334004155215lgOQPaQYTgjn\u001d17271231"));
        assertFalse(MarkIdentity.isBatchableFullKm("0104603334004155215lgOQPaQYTgjn93aNVL"));
    }

    private static QueueStore.Job job(long id, String status, String raw, String inn) {
        return new QueueStore.Job(id, "tenant:1", status, raw, "7701000001", inn, "r" + id);
    }

    @Test
    public void batchesGroupFullCodesByOrganizationWithoutRepeatsAndSendTheRestSingly() {
        List<QueueStore.Job> pending = new ArrayList<>();
        for (int i = 0; i < 27; i++) pending.add(job(i, "pending", FULL.replace("Tgjn", String.format("T%03d", i)), "7701000001"));
        pending.add(job(100, "retry", FULL, "7702000002"));
        pending.add(job(101, "pending", FULL, "7702000002"));
        pending.add(job(102, "pending", "0104603334004155215lgOQPaQYTgjn", "7701000001"));
        pending.add(job(103, "blocked", FULL, "7701000001"));
        pending.add(new QueueStore.Job(104, "tenant:2", "pending", FULL, "7701000001", "7701000001", "r"));
        List<Integer> sizes = new ArrayList<>();
        for (List<QueueStore.Job> batch : SyncWorker.buildBatches(pending, "tenant:1")) sizes.add(batch.size());
        // Expected sizes trace as follows. The 27 distinct full codes for 7701000001 split into 25
        // and 2. Jobs 100 and 101 carry the same code for 7702000002 and may not share a batch, so
        // they go one each. Job 102 lacks separators and tail, so it goes alone. That makes 30
        // jobs, leaving the blocked job and the other account's job out.
        assertEquals(Arrays.asList(25, 2, 1, 1, 1), sizes);
    }

    @Test
    public void answerIsReadPerCodeAndUnfinishedOnesAreDeferred() throws Exception {
        // The answer's item holds the code without separators while evaluate is asked about FULL
        // with them, so a COMPLETE decision means the lookup must tolerate the missing separators.
        JSONObject item = new JSONObject().put("code", FULL.replace("\u001d", "")).put("scanner_verdict", new JSONObject().put("state", "allowed"));
        CheckResponse.Result done = CheckResponse.evaluate(new JSONObject().put("check_status", "completed")
                .put("items", new JSONArray().put(item)), FULL);
        assertEquals(CheckResponse.Decision.COMPLETE, done.decision);
        assertEquals("allowed", new JSONObject(done.resultJson).getJSONArray("items").getJSONObject(0)
                .getJSONObject("scanner_verdict").getString("state"));

        CheckResponse.Result missing = CheckResponse.evaluate(new JSONObject().put("check_status", "completed")
                .put("items", new JSONArray().put(item)), FULL.replace("Tgjn", "Tgjm"));
        // A completed answer that does not mention this code is not taken as final: the job is
        // deferred with result_not_ready.
        assertEquals(CheckResponse.Decision.DEFERRED, missing.decision);
        assertEquals("result_not_ready", missing.reason);

        CheckResponse.Result unavailable = CheckResponse.evaluate(new JSONObject().put("check_status", "unavailable")
                .put("reason_code", "product_group_contract_missing"), FULL);
        assertEquals(CheckResponse.Decision.UNAVAILABLE, unavailable.decision);
        assertEquals("product_group_contract_missing", new JSONObject(unavailable.resultJson).getString("reason_code"));
    }

    @Test
    public void queueKeepsMarksPerAccountAndReleasesOnlyAuthBlockedJobs() {
        QueueStore queue = new QueueStore(RuntimeEnvironment.getApplication());
        List<String> orgs = Arrays.asList("7701000001", "7702000002");
        QueueStore.EnqueueResult first = queue.enqueue("tenant:1", "7701000001", orgs, FULL);
        // The same mark with another tail is a duplicate within tenant:1 but not in tenant:2, so
        // marks are tracked per account.
        assertTrue(queue.enqueue("tenant:1", "7701000001", orgs, FULL.replace("aNVL", "bbbb")).duplicate);
        assertFalse(queue.enqueue("tenant:2", "7701000001", orgs, FULL).duplicate);
        List<QueueStore.Job> jobs = queue.pending("tenant:1", 10);
        assertEquals(2, jobs.size());
        queue.block(jobs.get(0).id, "reauthentication_required");
        queue.block(jobs.get(1).id, "task_not_applicable");
        assertEquals(0, queue.pendingCount("tenant:1"));
        // releaseBlocked returns only the reauthentication_required job to pending; the
        // task_not_applicable one stays blocked and keeps its reason as safeReason.
        queue.releaseBlocked("tenant:1");
        assertEquals(1, queue.pendingCount("tenant:1"));
        queue.complete(jobs.get(0).id, "{\"items\":[]}");
        JSONArray rows = queue.resultsForMark("tenant:1", first.markId);
        assertEquals("completed", rows.optJSONObject(0).optString("status"));
        assertEquals("task_not_applicable", rows.optJSONObject(1).optString("safeReason"));
        assertEquals(first.markId, queue.recentMarks("tenant:1", 1).optJSONObject(0).optLong("markId"));
        queue.close();
    }

    @Test
    public void updateIsTakenOnlyWhenNewerFromTheOwnServerAndWithAMatchingChecksum() {
        ApiClient.UpdateInfo info = new ApiClient.UpdateInfo(6, "2.4.0", "", "", "", 0);
        // An update counts only when its version code is strictly greater than the installed one,
        // and a null UpdateInfo is never an update.
        assertTrue(AppUpdater.isUpdateAvailable(5, info));
        assertFalse(AppUpdater.isUpdateAvailable(6, info));
        assertFalse(AppUpdater.isUpdateAvailable(5, null));
        // Only https on the exact update host with the default port passes. Plain http, a longer
        // host that merely begins with the same name, and an explicit port are each refused.
        assertTrue(AppUpdater.isTrustedApkUrl("https://scan-service.example/download/a.apk"));
        assertFalse(AppUpdater.isTrustedApkUrl("http://scan-service.example/download/a.apk"));
        assertFalse(AppUpdater.isTrustedApkUrl("https://scan-service.example.evil.example/a.apk"));
        assertFalse(AppUpdater.isTrustedApkUrl("https://scan-service.example:8443/a.apk"));
        String sha = "ab".repeat(32);
        // The hex comparison ignores letter case; 64 hex characters is the length of a SHA-256
        // digest.
        assertTrue(AppUpdater.matchesSha256(sha.toUpperCase(), sha));
        assertFalse(AppUpdater.matchesSha256(sha, "cd".repeat(32)));
        assertFalse(AppUpdater.matchesSha256("", ""));
    }
}
