package rms.printdaily.com.recipeapp.activity.inventory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.ActivityLogin;
import rms.printdaily.com.recipeapp.activity.ActivityLoginTest;
import rms.printdaily.com.recipeapp.activity.ActivityMain;
import rms.printdaily.com.recipeapp.activity.ActivityQRScanner;

/** Test support for the inventory and label screens: sign in, follow started screens, scan, tap rows, answer dialogs. */
public final class Flow {
    private Flow() {}

    /** A fresh backend, admin signed in through the login screen (company c1, branch b1), on the main menu. */
    public static ActivityMain mainMenu() {
        Backend.start();
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityMain.class, ActivityLoginTest.signInToMain(login, "admin", "admin123")).setup().get();
    }

    /** Clicks the buttons in turn on the menu screen and opens the screen the last one starts. */
    public static <T extends Activity> T open(Activity from, int... buttons) {
        for (int b : buttons) from.findViewById(b).performClick();
        return next(from);
    }

    /** Builds the activity that from started last, with its intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        if (i == null) throw new AssertionError("no screen started by " + from.getClass().getSimpleName());
        try {
            return Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** What the embedded scanner delivers when it reads text. Its beep plays as a short sound. */
    public static void scan(Activity a, String text) {
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(100, 0));
        try {
            Field f = a.getClass().getDeclaredField("qrCallback");
            f.setAccessible(true);
            ((BarcodeCallback) f.get(a)).barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Answers the ActivityQRScanner that a started for result with the scanned text. */
    public static void scanned(Activity a, String text) {
        Intent i = shadowOf(a).getNextStartedActivity();
        shadowOf(a).getNextStartedActivityForResult();
        if (!i.getComponent().getClassName().equals(ActivityQRScanner.class.getName())) throw new AssertionError("not a scanner: " + i);
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.parse(text)));
    }

    /** Passes the result a child screen set back to the screen that started it. */
    public static void returnTo(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Waits until the list (R.id.detail_list) shows a row with the text, and returns that row. */
    public static View row(Activity a, String text) {
        RecyclerView rv = a.findViewById(R.id.detail_list);
        View[] found = new View[1];
        await(() -> {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 6000);
            for (int i = 0; i < rv.getChildCount() && found[0] == null; i++) if (Backend.texts(rv.getChildAt(i)).contains(text)) found[0] = rv.getChildAt(i);
            return found[0] != null;
        }, () -> rv.getAdapter() == null ? "no list" : rv.getAdapter().getItemCount() + " rows:\n" + Backend.texts(rv));
        return found[0];
    }

    /** Taps the list row that shows the text. */
    public static void tapRow(Activity a, String text) {
        View row = row(a, text), c = row.findViewById(R.id.container);
        (row.hasOnClickListeners() || c == null ? row : c).performClick();
    }

    private static void await(java.util.function.BooleanSupplier done, java.util.function.Supplier<String> seen) {
        try {
            Backend.await(done);
        } catch (AssertionError e) {
            throw new AssertionError("timed out; seen " + seen.get());
        }
    }

    /** The visible texts of the screen, dialogs aside. */
    public static String shown(Activity a) {
        return Backend.texts(a.getWindow().getDecorView());
    }

    /** Waits until the screen shows the text, letting the clock run so a message replacing a shown snackbar appears once that one is animated out. */
    public static void awaitShown(Activity a, String text) {
        await(() -> { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); return shown(a).contains(text); }, () -> shown(a));
    }

    /** Waits for an alert dialog with the title and presses the button (AlertDialog.BUTTON_POSITIVE / NEGATIVE). */
    public static void answer(String title, int button) {
        Backend.await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && title.contentEquals(shadowOf(d).getTitle());
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Backend.await(() -> true);
    }
}
