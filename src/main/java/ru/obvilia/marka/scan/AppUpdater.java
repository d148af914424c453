package ru.obvilia.marka.scan;

import android.app.Activity;
import android.content.Context;

import java.net.URI;
import java.util.Locale;

/** The app's update rules, and the hand-off to UpdateInstaller in this directly downloaded build. */
final class AppUpdater {
    /** This build is downloaded from the app's own server, not from a store. */
    private static final boolean DIRECT_FLAVOR = true;

    interface InstallCallback {
        void onNeedInstallPermission();

        void onProgress(int percent, long downloaded, long total);

        void onReadyToInstall();

        void onError(String message);
    }

    private AppUpdater() {}

    static boolean isDirectFlavor() { return DIRECT_FLAVOR; }

    static boolean canInstall(Context context) { return UpdateInstaller.canInstall(context); }

    static void openInstallSettings(Activity activity) { UpdateInstaller.openInstallSettings(activity); }

    static void triggerUpdate(Activity activity, ApiClient.UpdateInfo info, InstallCallback callback) {
        UpdateInstaller.startUpdate(activity, info, callback);
    }

    static boolean isUpdateAvailable(int installedVersionCode, ApiClient.UpdateInfo info) {
        return info != null && info.isNewerThan(installedVersionCode);
    }

    static String bannerLabel(ApiClient.UpdateInfo info) {
        return "⬆️ Обновите приложение до v" + info.versionName;
    }

    /** Only the app's own server, over https on its default port, may serve the APK. */
    static boolean isTrustedApkUrl(String url) {
        if (url == null || url.trim().isEmpty()) return false;
        try {
            URI uri = new URI(url.trim());
            URI base = new URI(ApiClient.BASE);
            return "https".equals(uri.getScheme())
                    && base.getHost().equals(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getUserInfo() == null;
        } catch (Exception invalid) {
            return false;
        }
    }

    /** Both must be a 64-character hex SHA-256; case is ignored. */
    static boolean matchesSha256(String expected, String actual) {
        if (expected == null || actual == null) return false;
        String want = expected.trim().toLowerCase(Locale.US);
        return want.matches("[0-9a-f]{64}") && want.equals(actual.trim().toLowerCase(Locale.US));
    }
}
