package ru.obvilia.marka.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals(1, work.getWorkInfosForUniqueWork("marka.scan.sync").get().size());
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("marka.scan.repair").get().get(0).getState());
        assertEquals(Manifest.permission.CAMERA, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
