/*
 * Runs one SyncWorker pass against a live ScanService and checks the job states it leaves in
 * QueueStore for three answers: a batch refused for a missing product-group contract, a 409 on one
 * of a mark's jobs, and no server at all. Each test gets a new server and an ApiClient enrolled
 * with a fresh one-time link. It then queues marks under tenant:7701000001, runs sync() and reads
 * the stored rows back by mark id.
 */
package ru.obvilia.marka.scan;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import java.util.Arrays;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import scanservice.ScanService;

/** How SyncWorker treats the server's answers, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryRulesTest {
    static final String KEFIR = "0104607009040013215Kx81Qa\u001d17250301\u001d93kf01";
    private ScanService service;
    private Context context;
    private QueueStore queue;

    @Before
    public void connect() throws Exception {
        service = new ScanService(null);
        context = RuntimeEnvironment.getApplication();
        new ApiClient(context).enroll(service.issueLink());
        queue = new QueueStore(context);
    }

    @After
    public void stop() {
        queue.close();
        service.stop();
    }

    private ListenableWorker.Result sync() {
        // doWork is called directly on the built worker, so the pass runs on the test thread with
        // no WorkManager scheduling or constraints.
        return TestWorkerBuilder.from(context, SyncWorker.class, Executors.newSingleThreadExecutor()).build().doWork();
    }

    private JSONArray rows(QueueStore.EnqueueResult mark) { return queue.resultsForMark("tenant:7701000001", mark.markId); }

    @Test
    public void missingContractBatchFallsBackToSinglesThatAreStored() {
        QueueStore.EnqueueResult first = queue.enqueue("tenant:7701000001", "7702000002", Arrays.asList("7702000002"), KEFIR);
        // Only the serial differs, so this is a second mark rather than a repeat, and both full
        // codes for 7702000002 can go to the server together.
        queue.enqueue("tenant:7701000001", "7702000002", Arrays.asList("7702000002"), KEFIR.replace("Kx81Qa", "Kx81Qb"));
        assertEquals(ListenableWorker.Result.success(), sync());
        // ScanService returns this reason_code for a whole request when any code's GTIN is listed
        // as missing a contract for the INN. The job still ends completed, with that answer stored
        // as its result.
        assertEquals("completed", rows(first).optJSONObject(0).optString("status"));
        assertEquals("product_group_contract_missing", rows(first).optJSONObject(0).optJSONObject("result").optString("reason_code"));
    }

    @Test
    public void conflictBlocksThatJobAndTheRunGoesOn() {
        QueueStore.EnqueueResult mark = queue.enqueue("tenant:7701000001", "7702000002",
                Arrays.asList("7701000001", "7702000002"), "0104603334004155215lgOQPaQYTgjn");
        assertEquals(ListenableWorker.Result.success(), sync());
        // ScanService answers 409 when a job's INN is outside the selected INN's scope. Only that
        // job is expected to be blocked, while the mark's other job completes and the run still
        // succeeds.
        assertEquals("blocked", rows(mark).optJSONObject(0).optString("status"));
        assertEquals("task_not_applicable", rows(mark).optJSONObject(0).optString("safeReason"));
        assertEquals("completed", rows(mark).optJSONObject(1).optString("status"));
    }

    @Test
    public void unreachableServerLeavesTheJobForARetry() {
        QueueStore.EnqueueResult mark = queue.enqueue("tenant:7701000001", "7701000001", Arrays.asList("7701000001"), OfflineJobsTest.GOOD);
        // With the server stopped every request fails to connect, and both the run and the job
        // must come out as retry.
        service.stop();
        assertEquals(ListenableWorker.Result.retry(), sync());
        assertEquals("retry", rows(mark).optJSONObject(0).optString("status"));
        assertEquals("network_unavailable", rows(mark).optJSONObject(0).optString("safeReason"));
    }
}
