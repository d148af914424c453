/*
 * The start: does the Android host's part for the app, here under Robolectric, and no more. It
 * starts the scan-service stand-in, the content providers that the manifest declares (as Android
 * does before the first activity), launches MainActivity, lets its looper run and prints what the
 * screen shows. Each line of -Dstart.args is then handed to the app in turn: a https:// link as
 * the intent's data (the first one at launch), "tap:LABEL" as a tap on the open dialog's item or
 * button or on the screen's view with that text, anything else as a code typed by hand in the
 * menu ("<GS>" stands for the group separator that a scanner reads).
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.google.mlkit.common.internal.MlKitInitProvider;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import ru.obvilia.marka.scan.MainActivity;
import scanservice.ScanService;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ScanService service = new ScanService(new File("target/stand-in-links.txt"));
        System.out.println("Stand-in scan-service started. Connection link (the cabinet's QR):\n  " + service.issueLink());
        // The device is online, as WorkManager's network constraint and the app's fast drain ask.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Android names the app's process after its package; WorkManager runs work only there.
        RuntimeEnvironment.getApplication().getApplicationInfo().processName = RuntimeEnvironment.getApplication().getPackageName();
        Robolectric.setupContentProvider(InitializationProvider.class, "ru.obvilia.marka.scan.androidx-startup");
        Robolectric.setupContentProvider(MlKitInitProvider.class, "ru.obvilia.marka.scan.mlkitinitprovider");
        List<String> values = new ArrayList<>(Arrays.asList(System.getProperty("start.args", "").split("\n")));
        values.removeIf(String::isEmpty);
        Intent launch = new Intent(Intent.ACTION_MAIN);
        if (!values.isEmpty() && values.get(0).startsWith("https://")) launch = new Intent(Intent.ACTION_VIEW, Uri.parse(values.remove(0)));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launch).setup();
        print(app, "opened" + (launch.getData() == null ? "" : " with " + launch.getData()));
        for (String value : values) {
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (value.startsWith("https://")) {
                app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
            } else if (value.startsWith("tap:") && dialog != null && dialog.isShowing()) {
                CharSequence[] items = dialog.getListView() == null ? new CharSequence[0] : shadowOf(dialog).getItems();
                for (int i = 0; i < items.length; i++) if (items[i].toString().equals(value.substring(4))) shadowOf(dialog).clickOnItem(i);
                tap(dialog.getWindow().getDecorView(), value.substring(4));
            } else if (value.startsWith("tap:")) {
                tap(app.get().getWindow().getDecorView(), value.substring(4));
            } else {
                tap(app.get().getWindow().getDecorView(), "Подключение и меню");
                AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
                CharSequence[] items = shadowOf(menu).getItems();
                for (int i = 0; i < items.length; i++) if (items[i].toString().startsWith("Проверить код вручную")) shadowOf(menu).clickOnItem(i);
                AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
                ((EditText) find(form.getWindow().getDecorView())).setText(value.replace("<GS>", "\u001D"));
                form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(print(app, "after " + value))) {
                // Android's settings page: the user allows installs from this app and goes back.
                shadowOf(app.get().getPackageManager()).setCanRequestPackageInstalls(true);
                app.pause().resume();
                print(app, "after allowing installs in Android's settings");
            }
        }
        app.pause().stop().destroy();
        service.stop();
    }

    /**
     * Runs the looper for three seconds of app time while the app's threads answer, then prints the
     * screen, an open dialog and the activities that the app started; gives the last one's action.
     */
    private static String print(ActivityController<MainActivity> app, String step) throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("\n=== Screen " + step + " ===\n" + texts(app.get().getWindow().getDecorView()).trim());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- Dialog: " + shadowOf(dialog).getTitle() + " ---");
            if (dialog.getListView() != null) for (CharSequence item : shadowOf(dialog).getItems()) System.out.println(item);
            System.out.println(texts(dialog.getWindow().getDecorView()).trim());
        }
        String action = null;
        for (Intent started; (started = shadowOf(app.get()).getNextStartedActivity()) != null; action = started.getAction()) {
            System.out.println("--- Started: " + started);
        }
        return action;
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    private static void tap(View view, String label) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) view.performClick();
        else if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) tap(((ViewGroup) view).getChildAt(i), label);
    }

    private static View find(View view) {
        if (view instanceof EditText) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
