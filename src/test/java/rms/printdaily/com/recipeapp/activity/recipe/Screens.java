package rms.printdaily.com.recipeapp.activity.recipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.activity.ActivityLogin;
import rms.printdaily.com.recipeapp.activity.ActivityLoginTest;
import rms.printdaily.com.recipeapp.activity.ActivityMain;

/** Test support for the recipe and SOP screens: sign in to the main menu, follow the intent a screen starts, tap list rows. */
public final class Screens {
    private Screens() {}

    /** A fresh backend, then sign-in as the user through the login screen; returns the main menu. */
    public static ActivityMain signIn(String user, String password) {
        Backend.start();
        return login(user, password);
    }

    /** Sign-in as the user through the login screen on the running backend; returns the main menu. */
    public static ActivityMain login(String user, String password) {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityMain.class, ActivityLoginTest.signInToMain(login, user, password)).setup().get();
    }

    /** Clicks the view and opens the activity it starts. */
    public static <T extends Activity> T open(Activity from, int viewId, Class<T> cls) {
        from.findViewById(viewId).performClick();
        return next(from, cls);
    }

    /** Opens the activity that `from` started last (it must be of class cls). */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        synchronized (Backend.server.db) {   // the backend answers after the first frame (menus made), as over a network
            return Robolectric.buildActivity(cls, i).setup().get();
        }
    }

    /** Waits until a list of the activity shows a row with the text (case ignored), then taps that row. */
    public static void tap(Activity a, String text) {
        View[] row = new View[1];
        Backend.await(() -> (row[0] = row(a.getWindow().getDecorView(), text)) != null);
        row[0].performClick();
    }

    /** The shown row of a list under v that shows the text, or null. */
    static View row(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) v;
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 4000);
            for (int i = 0; i < rv.getChildCount(); i++)
                if (Backend.texts(rv.getChildAt(i)).toLowerCase().contains(text.toLowerCase())) return rv.getChildAt(i);
        } else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = row(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        return null;
    }

    /** Picks a real PNG file (the seed's logo) from the gallery through the screen's camera button and its dialog. */
    public static void pickPhoto(Activity a) throws java.io.IOException {
        a.findViewById(rms.printdaily.com.recipeapp.R.id.btn_camera).performClick();
        ShadowDialog.getLatestDialog().findViewById(rms.printdaily.com.recipeapp.R.id.button_gallery).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        java.io.File photo = java.io.File.createTempFile("picked", ".png", a.getCacheDir());
        java.nio.file.Files.write(photo.toPath(), Backend.server.blobs.get("company/demo-logo.png"));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
    }

    /** Clicks the options-menu item of the activity. */
    public static void menu(Activity a, int itemId) { shadowOf(a).clickMenuItem(itemId); }

    /** Hands the result the child screen set back to the screen that started it. */
    public static void back(Activity caller, Activity child) {
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Answers "yes" to the confirmation dialog shown last. */
    public static void yes() {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
    }

    /** Waits until the list row showing the text has its checkbox, then clicks that. */
    public static void check(Activity a, String text) {
        View[] row = new View[1];
        Backend.await(() -> (row[0] = row(a.getWindow().getDecorView(), text)) != null);
        row[0].findViewById(rms.printdaily.com.recipeapp.R.id.chk_select).performClick();
    }

    /** Waits until the activity finishes. */
    public static void awaitFinish(Activity a) {
        try {
            Backend.await(a::isFinishing);
        } catch (AssertionError e) {
            throw new AssertionError("still open; last toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Waits for a toast that contains the text. */
    public static void awaitToast(String text) {
        try {
            Backend.await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("no toast \"" + text + "\"; last: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Selects the spinner entry showing the text (case ignored), once the spinner has it. */
    public static void choose(Activity a, int id, String text) {
        Spinner sp = a.findViewById(id);
        int[] at = {-1};
        Backend.await(() -> {
            for (int i = 0; sp.getAdapter() != null && i < sp.getAdapter().getCount(); i++) if (sp.getAdapter().getItem(i).toString().equalsIgnoreCase(text)) at[0] = i;
            return at[0] >= 0;
        });
        sp.setSelection(at[0]);
        Backend.await(() -> true);
    }

    /** Sets the text of an EditText. */
    public static void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

    /** The store's record of the collection with that field value, or null. */
    public static JsonObject record(String col, String key, String value) { return Backend.server.db.find(col, key, value); }

    /** The shown texts of the activity's content, lower-cased. */
    public static String shown(Activity a) { return Backend.texts(a.getWindow().getDecorView()).toLowerCase(); }

    /** Waits until the activity shows the text (case ignored). */
    public static void awaitText(Activity a, String text) {
        try {
            Backend.await(() -> shown(a).contains(text.toLowerCase()));
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + text + "\" in:\n" + shown(a));
        }
    }
}
