/*
 * Runs the app end to end against a ScanService started fresh for each test. It covers express
 * checks, joining by link, refreshing and choosing organizations, queue delivery and auth pauses,
 * shelf removal with and without a task, and app updates. connectedApp opens the screen with a new
 * one-time link, and pasteLink enters a link through whichever button is showing. runQueuedWork
 * lets queued sync work run at a point the test chooses.
 */
package ru.obvilia.marka.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import scanservice.ScanService;

/** Jobs that talk to the scan-service stand-in, each through the app as it is joined. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    static final String GOOD = OfflineJobsTest.GOOD;
    /**
     * Differs from GOOD only in the serial's last character and in an expiry that ScanService
     * reports as past.
     */
    static final String EXPIRED = "0104603334004155215lgOQPaQYTgjm\u001d17250101\u001d93aNVL";
    private ScanService service;

    @Before
    public void startStandIn() throws Exception { service = new ScanService(null); }

    @After
    public void stopStandIn() { service.stop(); }

    private AppDriver connectedApp() throws Exception {
        AppDriver app = AppDriver.open(service.issueLink());
        assertTrue(app.screen(), app.shows("Телефон подключён"));
        return app;
    }

    private static int colorOf(AppDriver app, String text) {
        // Waits for the text to appear before reading its colour, since the verdict lands on
        // screen only after the check returns.
        AppDriver.until(() -> app.screen().contains(text));
        return ((TextView) AppDriver.findText(app.activity.getWindow().getDecorView(), text)).getCurrentTextColor();
    }

    @Test
    public void expressCheckGivesAVerdictColourAndDetails() {
        AppDriver app = AppDriver.open();
        // The app is not connected here, yet the check succeeds, because ScanService answers the
        // public mark-check path before it looks for a session.
        app.checkByHand("Проверить код вручную / Демо-пример", GOOD);
        assertEquals(0xff18683c, colorOf(app, "Код маркировки в порядке"));
        app.checkByHand("Проверить код вручную / Демо-пример", EXPIRED);
        assertEquals(0xffa32f29, colorOf(app, "Нельзя продавать"));
        assertTrue(app.screen(), app.shows("Срок годности истёк 2025-01-01"));
        app.tap("Результаты");
        String details = AppDriver.dialogText();
        assertTrue(details, details.contains("GTIN: 04603334004155"));
        assertTrue(details, details.contains("Срок годности: 2025-01-01"));
        assertTrue(details, details.contains("Криптохвост (91/92/93): Есть"));
    }

    private static void pasteLink(AppDriver app, String link) {
        // After an auth pause the screen offers a reconnect button in place of the menu button, so
        // the helper taps whichever one is shown.
        app.tap(app.screen().contains("Обновить подключение") ? "Обновить подключение" : "Подключение и меню");
        AppDriver.tapItem("Вставить ссылку подключения");
        AppDriver.find(AppDriver.dialog().getWindow().getDecorView(), EditText.class).setText(link);
        AppDriver.tapButton(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void pastedLinkConnectsOnceAndOtherLinksAreRefused() throws Exception {
        AppDriver app = AppDriver.open();
        // Its path and 40-character token have the shape ScanService accepts, so only the host
        // sets this link apart, and the app must refuse it on that ground.
        pasteLink(app, "https://other.example/scan/device/" + "a".repeat(40));
        assertTrue(app.screen(), app.shows("Нужен QR подключения"));
        String link = service.issueLink();
        pasteLink(app, link);
        assertTrue(app.screen(), app.shows("Телефон подключён"));
        assertTrue(app.screen(), app.shows("ООО «Северный магазин»\nИНН 7701000001   ▾"));
        // ScanService drops a token on its first use and answers 410 after that, which the app
        // shows as invalid or already used.
        pasteLink(app, link);
        assertTrue(app.screen(), app.shows("QR недействителен или уже использован"));
    }

    @Test
    public void savedConnectionIsRefreshedWhenTheAppOpens() throws Exception {
        connectedApp();
        SessionStore session = new SessionStore(RuntimeEnvironment.getApplication());
        // Wipes the stored organizations and scopes but keeps account and selection, so anything
        // the reopened screen shows must come from a fresh fetch at start.
        session.saveMetadata(new JSONObject(), session.account(), "7701000001");
        AppDriver app = AppDriver.open();
        assertTrue(app.screen(), app.shows("ООО «Северный магазин»\nИНН 7701000001   ▾"));
        assertEquals(2, session.scope("7701000001").length());
    }

    @Test
    public void organizationDialogListsTheTenants() throws Exception {
        AppDriver app = connectedApp();
        app.tap("ООО «Северный магазин»\nИНН 7701000001   ▾");
        assertTrue(AppDriver.dialogText(), AppDriver.dialogText().contains("ООО «Южный магазин»\nИНН 7702000002"));
        AppDriver.tapItem("ООО «Южный магазин»\nИНН 7702000002");
        assertTrue(app.screen(), app.shows("ООО «Южный магазин»\nИНН 7702000002   ▾"));
    }

    private static void runQueuedWork(Context context) throws Exception {
        for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosForUniqueWork("marka.scan.sync").get()) {
            // Queued sync work waits on its constraints under the WorkManager test driver;
            // declaring them met runs each ENQUEUED entry, and entries in other states are
            // skipped.
            if (info.getState() == WorkInfo.State.ENQUEUED) WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(info.getId());
        }
    }

    @Test
    public void queueIsDeliveredAndAnAuthErrorPausesItUntilReconnected() throws Exception {
        AppDriver app = connectedApp();
        app.checkByHand("Проверить код вручную", GOOD);
        runQueuedWork(app.activity);
        assertTrue(app.screen(), app.shows("Можно продать · сохранено"));
        assertTrue(app.screen(), app.shows("Очередь отправлена"));

        // With all sessions cleared, ScanService answers 401 to every session-only call, so the
        // next sync meets an auth error.
        service.revokeSessions();
        app.checkByHand("Проверить код вручную", EXPIRED);
        runQueuedWork(app.activity);
        assertTrue(app.screen(), app.shows("Обновить подключение"));
        assertTrue(new SessionStore(app.activity).authPaused());

        pasteLink(app, service.issueLink());
        assertTrue(app.screen(), app.shows("Телефон подключён"));
        // The queued check is not lost in the pause: after the new link it is delivered and its
        // expired verdict appears.
        runQueuedWork(app.activity);
        assertTrue(app.screen(), app.shows("Нельзя продать"));
        assertTrue(app.screen(), app.shows("Срок годности истёк 2025-01-01"));
    }

    @Test
    public void menuSendsTheQueueNowAndResultsShowEachOrganization() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The active network gets the internet capability before the screen opens; send-now is
        // expected to deliver with only this setup, without runQueuedWork.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        AppDriver app = connectedApp();
        app.checkByHand("Проверить код вручную", EXPIRED);
        app.tap("Подключение и меню");
        AppDriver.tapItem("Отправить очередь сейчас");
        assertTrue(app.screen(), app.shows("Нельзя продать"));
        app.tap("Результаты");
        assertTrue(AppDriver.dialogText(), AppDriver.dialogShows("Результат · 1 из 2"));
        // The mark's two jobs end differently: the first page holds the selected organization's
        // refusal, the second the other organization's saved result.
        assertTrue(AppDriver.dialogText(), AppDriver.dialogText().contains("⛔ Нельзя продать"));
        AppDriver.tapButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppDriver.dialogText(), AppDriver.dialogShows("ООО «Южный магазин»"));
        assertTrue(AppDriver.dialogText(), AppDriver.dialogText().contains("✓ Сохранено"));
    }

    @Test
    public void shelfRemovalConfirmsAGoodProductAndCountsRemovals() throws Exception {
        AppDriver offline = AppDriver.open();
        offline.tap("📦 Снять с полки");
        offline.checkByHand("Проверить код вручную / Демо-пример", GOOD);
        // Without a connection shelf mode asks for one instead of removing anything.
        assertTrue(offline.screen(), offline.shows("Подключите магазин по QR"));

        AppDriver app = connectedApp();
        app.tap("📦 Снять с полки");
        assertTrue(app.screen(), app.shows("Снятие с полки · Просрочка"));
        app.tap("Брак");
        app.checkByHand("Проверить код вручную", GOOD);
        // GOOD's expiry has not passed and the first request carries no confirm_good, so
        // ScanService asks for confirmation; accepting is expected to complete the removal.
        assertTrue(AppDriver.dialogText(), AppDriver.dialogShows("Подтвердите снятие"));
        AppDriver.tapButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(app.screen(), app.shows("✓ Снята с полки"));
        assertTrue(app.screen(), app.shows("Снято: 1"));
        app.tap("Результаты");
        String last = AppDriver.dialogText();
        assertTrue(last, last.contains("✓ Марка снята с полки"));
        assertTrue(last, last.contains("Причина: Брак"));
        AppDriver.tapButton(AlertDialog.BUTTON_POSITIVE);
        app.checkByHand("Проверить код вручную", GOOD);
        // ScanService remembers removals by INN and mark key, so the same mark is refused as
        // already removed.
        assertTrue(app.screen(), app.shows("Уже снята ранее"));
    }

    @Test
    public void shelfTaskLinkOpensItsCardAndRemovalsCloseTheItem() throws Exception {
        AppDriver app = connectedApp();
        // The counts shown come from the remaining tails of batch A-17 in ScanService's data,
        // which every test starts afresh.
        app.newIntent("https://scan-service.example/scan?mode=remove&batch=A-17&item=1");
        assertTrue(app.screen(), app.shows("#1 · Молоко 3,2% 1 л · осталось 2 из 2"));
        app.tap("Следующая →");
        assertTrue(app.screen(), app.shows("#2 · Кефир 1% 0,9 л · осталось 1 из 1"));
        app.tap("✕ Сбросить");
        assertTrue(app.screen(), app.shows("Фильтр по позиции сброшен · сканируйте любую марку"));
        assertFalse(app.screen().contains("Кефир"));

        app.newIntent("https://scan-service.example/scan?batch=A-17&item=1");
        // Both codes carry a past expiry, so no confirmation interrupts them. ScanService matches
        // a removal to an item by GTIN and by the serial ending in one of the item's remaining
        // tails, using each tail once. So the two serials are expected to use up item 1's two
        // tails.
        app.checkByHand("Проверить код вручную", EXPIRED);
        assertTrue(app.screen(), app.shows("#1 · Молоко 3,2% 1 л · осталось 1 из 2"));
        app.checkByHand("Проверить код вручную", EXPIRED.replace("QYTgjm", "QYTgjn"));
        assertTrue(app.screen(), app.shows("✓ Позиция закрыта!"));

        app.newIntent("https://scan-service.example/scan?batch=A-17&inn=7703000003");
        // An INN outside the device's scope is refused before the batch is looked up, and an
        // unknown batch finds nothing.
        assertTrue(app.screen(), app.shows("Позиция относится к другому юрлицу (ИНН 7703000003)"));
        app.newIntent("https://scan-service.example/scan?batch=Z-404");
        assertTrue(app.screen(), app.shows("Открытых позиций по вашим магазинам не найдено."));
    }

    @Test
    public void updateShowsTheBannerAndHandsAVerifiedFileToTheInstaller() throws Exception {
        AppDriver app = AppDriver.open();
        assertTrue(app.screen(), app.shows("⬆️ Обновите приложение до v2.4.0"));
        app.tap("Подключение и меню");
        AppDriver.tapItem("Проверить обновления (v2.3.0)");
        assertTrue(AppDriver.dialogText(), AppDriver.dialogShows("Доступно обновление v2.4.0"));
        AppDriver.tapButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppDriver.dialogText(), AppDriver.dialogShows("Разрешите установку обновлений"));
        AppDriver.tapButton(AlertDialog.BUTTON_POSITIVE);
        // With installs from unknown sources not yet allowed for the app, the second confirmation
        // opens that settings page.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app.activity).getNextStartedActivity().getAction());

        while (shadowOf(app.activity).getNextStartedActivity() != null) continue;
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once installs are allowed, a pause and resume alone is expected to download, verify and
        // hand the file to the installer, with no further tap.
        app.controller.pause().resume();
        AppDriver.until(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("content://ru.obvilia.marka.scan.apkupdate/updates/marka-scan-update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());

        ApiClient.UpdateInfo forged = new ApiClient(app.activity).fetchApkVersion();
        // Same version and file, but with a checksum that differs from the file's, so startUpdate
        // must end in onError and leave no file in the cache.
        forged = new ApiClient.UpdateInfo(forged.versionCode, forged.versionName, forged.apkUrl, "", "0".repeat(64), 0);
        UpdateInstaller.startUpdate(app.activity, forged, new AppUpdater.InstallCallback() {
            public void onNeedInstallPermission() {}
            public void onProgress(int percent, long downloaded, long total) {}
            public void onReadyToInstall() {}
            // onError shows the message as a toast so the test can read it through ShadowToast.
            public void onError(String message) { android.widget.Toast.makeText(app.activity, message, 0).show(); }
        });
        assertTrue(AppDriver.until(() -> "Контрольная сумма APK не совпала. Повторите позже.".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(new File(app.activity.getCacheDir(), "updates/marka-scan-update.apk").exists());
    }
}
