package rms.printdaily.com.recipeapp.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.activity.ActivityLogin;
import rms.printdaily.com.recipeapp.activity.ActivityLoginTest;

/** Test support for the order screens: sign-in, handing a started screen its intent and its result back, list rows. */
final class Screens {
    private Screens() {}

    /** Signs in through the login screen (prefs as login sets them); what login started is dropped. */
    static void signIn(String user, String pwd) {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        shadowOf(login).getNextStartedActivity();
        ActivityLoginTest.signInToMain(login, user, pwd);
        while (shadowOf(login).getNextStartedActivityForResult() != null) { }
        while (shadowOf(login).getNextStartedActivity() != null) { }
    }

    /** Starts the screen the caller started (for a result or not) with the intent it sent. */
    static <T extends Activity> T next(Activity caller, Class<T> cls) {
        Backend.await(() -> shadowOf(caller).peekNextStartedActivity() != null);
        Intent i = shadowOf(caller).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return start(cls, i);
    }

    /** Builds the screen; the backend holds its answers until the first layout's callbacks ran, as on a device where the first frame comes before any answer. */
    static <T extends Activity> T start(Class<T> cls, Intent i) {
        synchronized (Backend.server.db) {
            T a = Robolectric.buildActivity(cls, i).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return a;
        }
    }

    /** Hands the finished child's result back to the caller that started it. */
    static void back(Activity caller, Activity child) {
        assertTrue(child.isFinishing());
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the screen closes itself, letting its delayed close (a Handler's postDelayed) come due. */
    static void closes(Activity a) {
        Backend.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
            return a.isFinishing();
        });
    }

    static int rows(Activity a, int id) { RecyclerView rv = a.findViewById(id); return rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount(); }

    /** Lays the whole list out and returns the row whose texts contain text. */
    static View row(Activity a, int listId, String text) {
        View v = find(a, listId, text);
        if (v == null) throw new AssertionError("no row with " + text + " in\n" + Backend.texts(a.findViewById(listId)));
        return v;
    }

    static View find(Activity a, int listId, String text) {
        RecyclerView rv = a.findViewById(listId);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        for (int i = 0; i < rv.getChildCount(); i++) if (Backend.texts(rv.getChildAt(i)).contains(text)) return rv.getChildAt(i);
        return null;
    }
}
