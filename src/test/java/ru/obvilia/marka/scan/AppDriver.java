/*
 * Drives MainActivity under Robolectric for tests. The constructor puts WorkManager on a
 * synchronous executor and starts ML Kit, then launches the activity, with a VIEW intent when a
 * link is given, and settles. until, on which settle and the shows checks rest, advances the main
 * looper in 20 ms steps while real time passes, so posted main-thread work and the app's own
 * threads both move on. Reads and taps walk the view tree of the activity or of the newest
 * AlertDialog, and each tap ends with settle.
 */
package ru.obvilia.marka.scan;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper: starts MainActivity as Android would, and reads and taps its screen and dialogs. */
final class AppDriver {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    private AppDriver(String data) {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // With SynchronousExecutor, WorkManager runs enqueued work right away on the calling
        // thread; this is set up before the activity is built so the app's work goes through it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // initializeIfNeeded does nothing when ML Kit is already started, so building a driver in
        // every test is harmless.
        MlKitContext.initializeIfNeeded(context);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (data != null) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        settle();
    }

    static AppDriver open() { return new AppDriver(null); }

    static AppDriver open(String data) { return new AppDriver(data); }

    /** Runs the main looper until the condition holds, letting the app's background threads work. */
    static boolean until(BooleanSupplier condition) {
        // The limit is 15 seconds of real time. A timeout or an interrupt gives false instead of
        // throwing, so the caller decides whether to fail.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            // idleFor moves the paused main looper's clock by 20 ms and runs what became due. The
            // condition is checked after each step, so even a condition that already holds costs
            // one step.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException stop) { return false; }
        }
        return false;
    }

    /** Lets already started background work finish and its answers reach the screen. */
    static void settle() {
        // The condition only waits for 400 ms of real time, about ten rounds of looper step and
        // sleep.
        long end = System.currentTimeMillis() + 400;
        until(() -> System.currentTimeMillis() > end);
    }

    String screen() { return texts(activity.getWindow().getDecorView()); }

    /**
     * The screen text is rebuilt each round, for up to 15 seconds.
     */
    boolean shows(String text) { return until(() -> screen().contains(text)); }

    /**
     * The latest dialog may already be closed, so callers check isShowing, as dialogText does.
     */
    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    /** Title, items and views of the open dialog. */
    static String dialogText() {
        AlertDialog dialog = dialog();
        if (dialog == null || !dialog.isShowing()) return "";
        // A dialog without a title gives the text "null" here.
        StringBuilder out = new StringBuilder(String.valueOf(shadowOf(dialog).getTitle())).append('\n');
        // List items come from the shadow, and only when the dialog has a list view; the decor
        // view adds its buttons and other text views.
        if (dialog.getListView() != null) for (CharSequence item : shadowOf(dialog).getItems()) out.append(item).append('\n');
        return out.append(texts(dialog.getWindow().getDecorView())).toString();
    }

    static boolean dialogShows(String text) { return until(() -> dialogText().contains(text)); }

    static void tapItem(String label) {
        // Matches the whole label and clicks the first match; no match throws an AssertionError
        // that shows the dialog's text.
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(label)) {
                shadowOf(dialog()).clickOnItem(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no item " + label + " in " + dialogText());
    }

    static void tapButton(int which) {
        // A dialog without that button gives null here, and the click then throws.
        dialog().getButton(which).performClick();
        settle();
    }

    void tap(String label) { click(activity.getWindow().getDecorView(), label); }

    static void tapInDialog(String label) { click(dialog().getWindow().getDecorView(), label); }

    /** Opens the menu and checks a code by hand, as the user types it. */
    void checkByHand(String item, String code) {
        // The menu opens a dialog; the chosen item opens a form whose first EditText gets the
        // code, and the positive button sends it. The code is set exactly as given, so a group
        // separator must already be in it.
        tap("Подключение и меню");
        tapItem(item);
        android.widget.EditText input = find(dialog().getWindow().getDecorView(), android.widget.EditText.class);
        input.setText(code);
        tapButton(AlertDialog.BUTTON_POSITIVE);
    }

    void newIntent(String data) {
        // Delivers the link to the running activity, as a second link would arrive.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
        settle();
    }

    private static void click(View root, String label) {
        View view = findText(root, label);
        if (view == null) throw new AssertionError("no " + label + " in " + texts(root));
        view.performClick();
        settle();
    }

    static View findText(View view, String label) {
        // isShown needs the view and all its ancestors visible, so a hidden view with the same
        // text is skipped; the first match in depth-first order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T> T find(View view, Class<T> type) {
        // Depth-first: returns the first view of the type, or null.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The text of every shown TextView (buttons too), one per line. */
    static String texts(View view) {
        // An invisible or gone view hides its whole subtree. Buttons are TextViews, so their
        // labels are included; a null view gives "".
        if (view == null || view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
