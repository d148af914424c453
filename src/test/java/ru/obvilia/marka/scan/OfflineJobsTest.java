/*
 * Drives MainActivity through AppDriver with no server running, checking what works from stored
 * state alone. It covers the start screen and its scheduled work, both menu variants, the hand
 * check dialog, choosing an organization, queueing scans, the results pages, and a save that
 * finishes after the screen is gone. Tests that need a connected phone call connected() first,
 * which writes session data straight into SessionStore, and then open a new screen so it reads
 * that data.
 */
package ru.obvilia.marka.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.widget.EditText;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

/** Jobs that need no server: the opening screen, the menu, hand checks and the camera. */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {
    @Test
    public void opensWithItsScreenSyncScheduledAndCameraAsked() throws Exception {
        AppDriver app = AppDriver.open();
        String screen = app.screen();
        for (String part : new String[]{"Моя маркировка", "Экспресс-режим · Подключить магазин   ▾", "Проверка",
                "📦 Снять с полки", "Экспресс-проверка структуры КИЗ", "Наведите на квадратный код",
                "Результаты", "Фонарик", "Подключение и меню"}) {
            assertTrue(part + " in " + screen, screen.contains(part));
        }
        WorkManager work = WorkManager.getInstance(app.activity);
        // One sync entry plus a repair entry still ENQUEUED show that opening the screen schedules
        // both without running the repair.
        assertEquals(1, work.getWorkInfosForUniqueWork("marka.scan.sync").get().size());
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("marka.scan.repair").get().get(0).getState());
        // No camera grant is set up here, so the first permission the activity asks for must be
        // CAMERA.
        assertEquals(Manifest.permission.CAMERA, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * Full code with GS separators and a 93 tail. RulesTest expects it to be batchable, and
     * ServerJobsTest expects the express check to pass it.
     */
    static final String GOOD = "0104603334004155215lgOQPaQYTgjn\u001d17271231\u001d93aNVL";

    /** A connected phone as ApiClient.refresh leaves it: two organizations in the selected one's scope. */
    static void connected() throws Exception {
        JSONArray organizations = new JSONArray()
                .put(new JSONObject().put("inn", "7701000001").put("name", "ООО «Северный магазин»"))
                .put(new JSONObject().put("inn", "7702000002").put("name", "ООО «Южный магазин»"));
        // The selected 7701000001 reaches both organizations while 7702000002 reaches only itself,
        // which is why one scan with the first selected queues two jobs.
        JSONObject scopes = new JSONObject().put("7701000001", organizations)
                .put("7702000002", new JSONArray().put(organizations.get(1)));
        SessionStore session = new SessionStore(RuntimeEnvironment.getApplication());
        session.saveCookie("cookie");
        session.saveMetadata(new JSONObject().put("organizations", organizations).put("scopes", scopes),
                "tenant:7701000001", "7701000001");
    }

    @Test
    public void menuHasItsOfflineAndConnectedVariantsAndOpensThePrivacyPolicy() throws Exception {
        AppDriver app = AppDriver.open();
        app.tap("Подключение и меню");
        assertEquals(Arrays.asList("Проверить код вручную / Демо-пример", "Сканировать QR подключения магазина",
                "Вставить ссылку подключения", "Проверить обновления (v2.3.0)", "Политика конфиденциальности"),
                items());
        AppDriver.tapItem("Политика конфиденциальности");
        // The policy is opened as a started activity that carries its address as data, read back
        // from the activity's shadow.
        assertEquals("https://portal.example/privacy", shadowOf(app.activity).getNextStartedActivity().getDataString());

        // connected() changes only stored data, so a second screen is opened for the menu to show
        // its connected items, in this exact order.
        connected();
        AppDriver online = AppDriver.open();
        online.tap("Подключение и меню");
        assertEquals(Arrays.asList("Сканировать QR подключения", "Вставить ссылку подключения", "Проверить код вручную",
                "Отправить очередь сейчас", "Проверить обновления (v2.3.0)", "Политика конфиденциальности"), items());
    }

    private static java.util.List<String> items() {
        java.util.List<String> items = new java.util.ArrayList<>();
        for (CharSequence item : shadowOf(AppDriver.dialog()).getItems()) items.add(item.toString());
        return items;
    }

    @Test
    public void handCheckFillsTheDemoCodeAndRefusesAShortOne() {
        AppDriver app = AppDriver.open();
        app.tap("Подключение и меню");
        AppDriver.tapItem("Проверить код вручную / Демо-пример");
        AppDriver.tapInDialog("Пример: годная марка");
        assertEquals(GOOD, AppDriver.find(AppDriver.dialog().getWindow().getDecorView(), EditText.class).getText().toString());
        AppDriver.tapButton(AlertDialog.BUTTON_POSITIVE);
        // No server runs in this class, so the express check cannot finish and the screen says so
        // instead of giving a verdict.
        assertTrue(app.screen(), app.shows("Проверка не завершена"));

        app.checkByHand("Проверить код вручную / Демо-пример", "0104603334");
        // A ten-digit fragment gets its own message, distinct from the unfinished check above, so
        // a short read is told apart from a failed request.
        assertTrue(app.screen(), app.shows("Код не считан полностью"));
    }

    @Test
    public void choosingAnOrganizationChangesTheButton() throws Exception {
        connected();
        AppDriver app = AppDriver.open();
        app.tap("ООО «Северный магазин»\nИНН 7701000001   ▾");
        AppDriver.tapItem("ООО «Южный магазин»\nИНН 7702000002");
        assertTrue(app.screen(), app.shows("ООО «Южный магазин»\nИНН 7702000002   ▾"));
        // A fresh SessionStore reads the choice back, so it is stored and not only shown on the
        // button.
        assertEquals("7702000002", new SessionStore(app.activity).selectedInn());
    }

    @Test
    public void connectedScanIsQueuedOncePerOrganizationAndARepeatAddsNothing() throws Exception {
        connected();
        AppDriver app = AppDriver.open();
        app.checkByHand("Проверить код вручную", GOOD);
        assertTrue(app.screen(), app.shows("Проверки в очереди: 2 · отправим автоматически"));
        // Changing only the 93 tail keeps the mark's key, as RulesTest shows for MarkIdentity.key.
        // The repeat is reported and the queue stays at two.
        app.checkByHand("Проверить код вручную", GOOD.replace("93aNVL", "93bXYZ"));
        assertTrue(app.screen(), app.shows("Марка уже сканировалась"));
        assertTrue(app.screen(), app.shows("Проверки в очереди: 2"));
    }

    @Test
    public void aScanStillBeingSavedWhenTheScreenIsDestroyedPlaysNoReleasedTone() throws Exception {
        connected();
        AppDriver app = AppDriver.open();
        // Holds the app's database thread so the scan's answer arrives after onDestroy, as on a rotation.
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        java.lang.reflect.Field database = MainActivity.class.getDeclaredField("dbExecutor");
        database.setAccessible(true);
        ((java.util.concurrent.Executor) database.get(app.activity)).execute(() -> {
            try { hold.await(); } catch (InterruptedException stop) { }
        });
        app.checkByHand("Проверить код вручную", GOOD);
        // The screen is torn down while its save still waits behind the held task.
        app.controller.pause().stop().destroy();
        // Tones from before the teardown are cleared, so the count below sees only what the late
        // answer would play.
        ShadowToneGenerator.reset();
        hold.countDown();
        AppDriver.settle();
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
        // The save itself survives the teardown: both organization jobs still reach the queue.
        assertEquals(2, new QueueStore(app.activity).pendingCount(new SessionStore(app.activity).account()));
    }

    @Test
    public void resultsShowAPagePerOrganization() throws Exception {
        connected();
        AppDriver app = AppDriver.open();
        app.checkByHand("Проверить код вручную", GOOD);
        app.shows("Проверки в очереди: 2");
        app.tap("Результаты");
        // The results dialog shows one page per organization job, in the stored organization
        // order, and its positive button moves to the next page.
        assertTrue(AppDriver.dialogText(), AppDriver.dialogShows("Результат · 1 из 2"));
        assertTrue(AppDriver.dialogText(), AppDriver.dialogText().contains("ООО «Северный магазин»"));
        assertTrue(AppDriver.dialogText(), AppDriver.dialogText().contains("Записана на телефоне · ожидает проверки"));
        AppDriver.tapButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppDriver.dialogText(), AppDriver.dialogShows("Результат · 2 из 2"));
        assertTrue(AppDriver.dialogText(), AppDriver.dialogText().contains("ООО «Южный магазин»"));
    }

    @Test
    public void withoutACameraTheScreenSaysSoAndKeepsWorking() {
        // Granting the permission up front skips the prompt, so the screen goes straight to the
        // camera, which this runner does not supply; the flashlight button must still respond.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppDriver app = AppDriver.open();
        assertTrue(app.screen(), app.shows("Камера недоступна"));
        app.tap("Фонарик");
        assertTrue(app.screen().contains("Фонарик"));
    }
}
