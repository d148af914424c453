/*
 * Delivers queued mark-code checks for the logged-in account to the server endpoint and records
 * each outcome in QueueStore. Work starts in three ways. A unique one-time WorkManager job needs a
 * network connection. A periodic job repairs the schedule. A fast path runs on a single background
 * thread when internet is already up. Every route takes the SyncWorker class lock before calling
 * syncInternal, so queue processing never overlaps. syncInternal groups pending jobs with
 * buildBatches and sends each group through syncBatch or syncSingle. The StepOutcome they return
 * decides whether the run continues, ends with success, or ends with a retry.
 */
package ru.obvilia.marka.scan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncWorker extends Worker {
    /**
     * The one-time and periodic jobs use separate unique names, so REPLACE on the sync job never
     * cancels the periodic repair job.
     */
    private static final String UNIQUE_SYNC = "marka.scan.sync";
    private static final String UNIQUE_REPAIR = "marka.scan.repair";
    /**
     * Largest number of codes sent in one batched request for a single selectedInn|inn pair.
     */
    private static final int BATCH_SIZE = 25;
    /**
     * At most this many pending jobs are loaded per run; the final pending check in syncInternal
     * catches any beyond it and asks for a retry.
     */
    private static final int MAX_JOBS_PER_RUN = 5000;
    /**
     * Runs fast-path drains one at a time, off the caller's thread; they still share the class
     * lock with doWork.
     */
    private static final ExecutorService FOREGROUND_DRAIN = Executors.newSingleThreadExecutor();

    /**
     * OK means continue. ITEM_DEFERRED means continue, but end the run with retry. STOP_AUTH ends
     * the run with success because authentication is paused. ABORT_RETRY ends the run at once with
     * retry.
     */
    private enum StepOutcome { OK, ITEM_DEFERRED, STOP_AUTH, ABORT_RETRY }

    public SyncWorker(Context context, WorkerParameters parameters) { super(context, parameters); }

    public static void schedule(Context context) {
        // REPLACE cancels any unfinished job under the same name; a run in progress sees isStopped
        // and returns retry at its next check.
        enqueueWork(context, ExistingWorkPolicy.REPLACE);
    }

    // Немедленная попытка доставки: ставит OneTimeWork и сразу запускает фоновую выгрузку очереди.
    public static void scheduleNow(Context context) {
        enqueueWork(context, ExistingWorkPolicy.REPLACE);
        // The drain may finish the queue first; the enqueued job then finds nothing pending and
        // returns success.
        drainConnectedAsync(context);
    }


    private static void enqueueWork(Context context, ExistingWorkPolicy policy) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncWorker.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build();
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(UNIQUE_SYNC, policy, request);
    }


    // Быстрый путь: выгрузка очереди в фоновом потоке, если сеть уже доступна. OneTimeWork остаётся страховкой.
    public static void drainConnectedAsync(Context context) {
        Context appContext = context.getApplicationContext();
        FOREGROUND_DRAIN.execute(() -> {
            // Checked before taking the lock; without internet the drain does nothing and the
            // enqueued job stays in charge.
            if (!hasActiveInternet(appContext)) return;
            // The stop supplier is always false here, so only the 450-second deadline bounds this
            // run; the Result is discarded.
            synchronized (SyncWorker.class) { syncInternal(appContext, () -> false); }
        });
    }

    /**
     * Only the INTERNET capability of the active network is checked, not whether it is validated;
     * any RuntimeException from the system service counts as offline.
     */
    private static boolean hasActiveInternet(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) return false;
            Network network = manager.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (RuntimeException failed) {
            return false;
        }
    }


    // Периодическая KEEP-задача восстанавливает доставку, не дублируя уже запланированную.
    public static void repairSchedule(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // The 15-minute period keeps sync retrying even if the one-time job was lost; KEEP leaves
        // an existing periodic job and its timing unchanged.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(SyncWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniquePeriodicWork(UNIQUE_REPAIR, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    @Override
    public Result doWork() {
        // Same lock as drainConnectedAsync, so WorkManager and the fast path never process the
        // queue at the same time.
        synchronized (SyncWorker.class) {
            return syncInternal(getApplicationContext(), this::isStopped);
        }
    }


    // Батчим только полный КМ; прочие коды идут одиночными запросами. Пакет собирается по паре
    // selectedInn|inn, не больше BATCH_SIZE кодов и без повторов одного кода.
    static List<List<QueueStore.Job>> buildBatches(List<QueueStore.Job> pending, String account) {
        Map<String, List<QueueStore.Job>> active = new LinkedHashMap<>();
        Map<String, Set<String>> seen = new LinkedHashMap<>();
        List<List<QueueStore.Job>> result = new ArrayList<>();
        for (QueueStore.Job job : pending) {
            if ((!"pending".equals(job.status) && !"retry".equals(job.status)) || !account.equals(job.account)) continue;
            if (!MarkIdentity.isBatchableFullKm(job.raw)) {
                List<QueueStore.Job> single = new ArrayList<>(1);
                single.add(job);
                result.add(single);
                continue;
            }
            String key = job.selectedInn + "|" + job.inn;
            String rawKey = MarkIdentity.normalizedRaw(job.raw).replace("\u001D", "");
            List<QueueStore.Job> current = active.get(key);
            Set<String> currentRaw = seen.get(key);
            if (current == null || current.size() >= BATCH_SIZE || currentRaw.contains(rawKey)) {
                current = new ArrayList<>();
                currentRaw = new HashSet<>();
                active.put(key, current);
                seen.put(key, currentRaw);
                result.add(current);
            }
            current.add(job);
            currentRaw.add(rawKey);
        }
        return result;
    }

    private static Result syncInternal(Context context, BooleanSupplier stopRequested) {
        SessionStore session = new SessionStore(context);
        // При приостановленной авторизации ничего не отправлять.
        if (session.authPaused()) return Result.success();
        String account = session.account();
        if (account == null || account.trim().isEmpty()) return Result.success();
        QueueStore queue = new QueueStore(context);
        try {
            long startedAt = SystemClock.elapsedRealtime();
            // elapsedRealtime is in milliseconds, so 450000 gives each run 450 seconds (7.5
            // minutes) from start.
            long deadline = startedAt + 450000;
            List<QueueStore.Job> pending = queue.pending(account, MAX_JOBS_PER_RUN);
            if (pending.isEmpty()) return Result.success();
            ApiClient api = new ApiClient(context);
            boolean deferredItemSeen = false;
            for (List<QueueStore.Job> group : buildBatches(pending, account)) {
                // Checked before every group, so a stop or timeout leaves the remaining groups for
                // the retried run.
                if (stopRequested.getAsBoolean() || SystemClock.elapsedRealtime() > deadline) return Result.retry();
                StepOutcome outcome = group.size() == 1
                        ? syncSingle(api, queue, session, group.get(0))
                        : syncBatch(api, queue, session, group, stopRequested, deadline);
                // Authentication failure ends the run as success; the job was blocked and the
                // session paused, so retrying would only fail again.
                if (outcome == StepOutcome.STOP_AUTH) return Result.success();
                if (outcome == StepOutcome.ABORT_RETRY) return Result.retry();
                if (outcome == StepOutcome.ITEM_DEFERRED) deferredItemSeen = true;
            }
            // Отложенные коды или оставшиеся в очереди строки требуют повторного запуска.
            if (deferredItemSeen || !queue.pending(account, 1).isEmpty()) return Result.retry();
            return Result.success();
        } finally {
            // Runs on every return path, including the early returns inside the try.
            queue.close();
        }
    }

    /**
     * Sends the whole group in one request. The group shares selectedInn and inn by construction,
     * so the first job supplies them and the client_request_id for all codes. Codes evaluated as
     * COMPLETE are stored. Every other code, including UNAVAILABLE ones, is resent singly. Only on
     * an auth error, an overload status, an IOException or a RuntimeException is the first job
     * alone marked in the queue.
     */
    private static StepOutcome syncBatch(ApiClient api, QueueStore queue, SessionStore session,
                                         List<QueueStore.Job> group, BooleanSupplier stopRequested, long deadline) {
        QueueStore.Job first = group.get(0);
        JSONObject payload;
        try {
            payload = new JSONObject();
            payload.put("selected_inn", first.selectedInn);
            payload.put("inn", first.inn);
            JSONArray codes = new JSONArray();
            for (QueueStore.Job job : group) codes.put(job.raw);
            payload.put("codes", codes);
            payload.put("client_request_id", first.requestId);
            payload.put("scan_purpose", "pre_sale");
        } catch (JSONException broken) {
            return fallbackToSingles(api, queue, session, group, stopRequested, deadline);
        }
        try {
            JSONObject response = api.post("/api/scan/check-member", payload);
            // This combined status and reason make the server's batch answer unusable, so every
            // code is checked on its own instead.
            if ("unavailable".equals(response.optString("check_status"))
                    && "product_group_contract_missing".equals(response.optString("reason_code"))) {
                return fallbackToSingles(api, queue, session, group, stopRequested, deadline);
            }
            List<QueueStore.Job> retry = new ArrayList<>();
            for (QueueStore.Job job : group) {
                CheckResponse.Result result = CheckResponse.evaluate(response, job.raw);
                // Завершённые коды фиксируем, остальные повторяем одиночными запросами.
                if (result.decision == CheckResponse.Decision.COMPLETE) queue.complete(job.id, result.resultJson);
                else retry.add(job);
            }
            if (retry.isEmpty()) return StepOutcome.OK;
            // Only codes not completed by the batch response go into the single-request fallback.
            return fallbackToSingles(api, queue, session, retry, stopRequested, deadline);
        } catch (ApiClient.ApiException apiError) {
            // Blocks only the first job of the group, then pauses the session; the other jobs stay
            // queued.
            if (apiError.status == 401 || apiError.status == 403) {
                queue.block(first.id, "reauthentication_required"); session.pauseAuth(); return StepOutcome.STOP_AUTH;
            }
            if (apiError.status == 502 || apiError.status == 503 || apiError.status == 504 || apiError.status == 429) {
                queue.retry(first.id, "temporary_server_error"); return StepOutcome.ABORT_RETRY;
            }
            // Any other HTTP error status is not treated as fatal for the batch; each code is
            // retried on its own.
            return fallbackToSingles(api, queue, session, group, stopRequested, deadline);
        } catch (IOException offline) {
            queue.retry(first.id, "network_unavailable"); return StepOutcome.ABORT_RETRY;
        } catch (RuntimeException invalidResponse) {
            queue.retry(first.id, "sync_temporarily_unavailable"); return StepOutcome.ABORT_RETRY;
        }
    }

    /**
     * Checks stop and deadline before every job. It returns at once on STOP_AUTH or ABORT_RETRY.
     * Otherwise it reports ITEM_DEFERRED if any job was deferred, or OK.
     */
    private static StepOutcome fallbackToSingles(ApiClient api, QueueStore queue, SessionStore session,
                                                 List<QueueStore.Job> group, BooleanSupplier stopRequested, long deadline) {
        boolean deferred = false;
        for (QueueStore.Job job : group) {
            if (stopRequested.getAsBoolean() || SystemClock.elapsedRealtime() > deadline) return StepOutcome.ABORT_RETRY;
            StepOutcome outcome = syncSingle(api, queue, session, job);
            if (outcome == StepOutcome.STOP_AUTH || outcome == StepOutcome.ABORT_RETRY) return outcome;
            if (outcome == StepOutcome.ITEM_DEFERRED) deferred = true;
        }
        return deferred ? StepOutcome.ITEM_DEFERRED : StepOutcome.OK;
    }

    /**
     * Result rules: a job is completed on COMPLETE or UNAVAILABLE. It is retried with the
     * evaluator's reason, returning ITEM_DEFERRED, on any other decision. It is blocked on a bad
     * payload or a non-transient HTTP error.
     */
    private static StepOutcome syncSingle(ApiClient api, QueueStore queue, SessionStore session, QueueStore.Job job) {
        JSONObject payload;
        try {
            payload = new JSONObject();
            payload.put("selected_inn", job.selectedInn);
            payload.put("inn", job.inn);
            JSONArray codes = new JSONArray();
            codes.put(job.raw);
            payload.put("codes", codes);
            payload.put("client_request_id", job.requestId);
            payload.put("scan_purpose", "pre_sale");
        } catch (JSONException broken) {
            // A payload that cannot be built will not succeed on retry, so the job is blocked and
            // the run goes on with OK.
            queue.block(job.id, "invalid_queued_payload");
            return StepOutcome.OK;
        }

        try {
            JSONObject response = api.post("/api/scan/check-member", payload);
            CheckResponse.Result result = CheckResponse.evaluate(response, job.raw);
            if (result.decision == CheckResponse.Decision.COMPLETE
                    || result.decision == CheckResponse.Decision.UNAVAILABLE) {
                queue.complete(job.id, result.resultJson);
            } else {
                queue.retry(job.id, result.reason);
                return StepOutcome.ITEM_DEFERRED;
            }
        } catch (ApiClient.ApiException apiError) {
            if (apiError.status == 401 || apiError.status == 403) {
                queue.block(job.id, "reauthentication_required");
                session.pauseAuth();
                return StepOutcome.STOP_AUTH;
            } else if (apiError.status == 409) {
                // 409 blocks this job but returns OK, so the run continues with the next job.
                queue.block(job.id, "task_not_applicable");
            } else if (apiError.status == 502 || apiError.status == 503 || apiError.status == 504 || apiError.status == 429) {
                queue.retry(job.id, "temporary_server_error");
                return StepOutcome.ABORT_RETRY;
            } else {
                // The status goes into the reason, so a 400 response is stored as
                // request_rejected_http_400.
                queue.block(job.id, "request_rejected_http_" + apiError.status);
            }
        } catch (IOException offline) {
            queue.retry(job.id, "network_unavailable");
            return StepOutcome.ABORT_RETRY;
        } catch (RuntimeException invalidResponse) {
            queue.retry(job.id, "sync_temporarily_unavailable");
            return StepOutcome.ABORT_RETRY;
        }
        return StepOutcome.OK;
    }

}
