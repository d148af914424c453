/*
 * Downloads an application update APK on a background thread into the cache directory and computes
 * its SHA-256 while streaming. It checks the hash with AppUpdater.matchesSha256 and only then
 * renames the file and opens the system package installer through a FileProvider URI. Every
 * callback is posted to the main looper. Failures delete the partial file and report a message.
 */
package ru.obvilia.marka.scan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

final class UpdateInstaller {
    private UpdateInstaller() {}

    /**
     * Reports whether the user lets this app install packages; without it, startUpdate asks for
     * permission instead of downloading.
     */
    static boolean canInstall(Context context) { return context.getPackageManager().canRequestPackageInstalls(); }

    static void openInstallSettings(Activity activity) {
        // Opens the per-app "install unknown apps" settings page for this package.
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
    }

    static void startUpdate(Activity activity, ApiClient.UpdateInfo update, AppUpdater.InstallCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        // A null update and an untrusted URL are rejected the same way, before any thread or file
        // work.
        if (update == null || !AppUpdater.isTrustedApkUrl(update.apkUrl)) {
            main.post(() -> callback.onError("Недопустимый адрес обновления"));
            return;
        }
        if (!canInstall(activity)) { main.post(callback::onNeedInstallPermission); return; }
        new Thread(() -> {
            File dir = new File(activity.getCacheDir(), "updates");
            if (!dir.exists() && !dir.mkdirs()) {
                main.post(() -> callback.onError("Нет места в кеше для загрузки обновления"));
                return;
            }
            File part = new File(dir, "marka-scan-update.apk.part");
            File apk = new File(dir, "marka-scan-update.apk");
            // Leftover files from earlier attempts are removed, so a stale APK is never installed.
            if (part.exists()) part.delete();
            if (apk.exists()) apk.delete();

            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(update.apkUrl).openConnection();
                // Redirects are not followed, so any 3xx response fails the status check below.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("User-Agent", ApiClient.USER_AGENT);
                int status = connection.getResponseCode();
                if (status != 200) {
                    main.post(() -> callback.onError("Сервер вернул код " + status + " при загрузке APK"));
                    return;
                }
                long total = connection.getContentLengthLong();
                // Falls back to the advertised size when the server sends no length; if both are
                // unknown, progress is reported as -1.
                if (total <= 0 && update.sizeBytes > 0) total = update.sizeBytes;
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream in = connection.getInputStream();
                     FileOutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    long done = 0; int read; int lastPercent = -1;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        done += read;
                        // Capped at 99 so 100 is never shown before verification; 5 MB of 10 MB
                        // gives 50. A callback is posted only when the percent changes.
                        int percent = total > 0 ? (int) Math.min(99, done * 100 / total) : -1;
                        if (percent != lastPercent) {
                            final long bytes = done; final long all = total;
                            lastPercent = percent;
                            main.post(() -> callback.onProgress(percent, bytes, all));
                        }
                    }
                }
                StringBuilder sb = new StringBuilder(64);
                // Two lowercase hex digits per byte give the 64-character digest string.
                for (byte b : digest.digest()) sb.append(String.format("%02x", b & 0xff));
                if (!AppUpdater.matchesSha256(update.sha256, sb.toString())) {
                    part.delete();
                    main.post(() -> callback.onError("Контрольная сумма APK не совпала. Повторите позже."));
                    return;
                }
                // The final file name exists only after the hash matched.
                if (!part.renameTo(apk)) {
                    part.delete();
                    main.post(() -> callback.onError("Не удалось подготовить файл обновления"));
                    return;
                }
                // The authority must match a FileProvider declared for this package, or
                // getUriForFile throws and the catch below reports the error.
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".apkupdate", apk);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // NEW_TASK allows starting from this context; the read grant lets the installer
                // open the cache file.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                main.post(() -> { callback.onReadyToInstall(); activity.startActivity(intent); });
            } catch (Exception error) {
                if (part.exists()) part.delete();
                // Exceptions without a message fall back to a generic text.
                String message = error.getMessage() == null ? "Ошибка загрузки обновления" : error.getMessage();
                main.post(() -> callback.onError(message));
            } finally {
                // Disconnect runs on every path, including early returns after a non-200 status.
                if (connection != null) connection.disconnect();
            }
        }, "MarkaApkUpdate").start();
    }
}
