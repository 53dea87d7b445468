/*
 * Covers sign-in through the login screen against a fresh Backend.server per test: the direct path
 * to the main menu, the company form, the backend's error messages, local refusal of empty fields,
 * a storage list that fails once, and the test-notification button. Tests fill the two fields,
 * click login, then wait with Backend.await on a visible form, a toast or a started activity.
 * signInToMain is public and static so other tests can reach the main menu the same way.
 */
package rms.printdaily.com.recipeapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.R;
import stubs.server.Server;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {
    private ActivityLogin login;

    @Before
    public void setUp() {
        Backend.start();
        login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        shadowOf(login).getNextStartedActivity(); // the permission request every start makes
    }

    /**
     * Only fills and clicks; each caller waits for its own result.
     */
    private void signIn(String user, String password) {
        ((EditText) login.findViewById(R.id.txtUsername)).setText(user);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Signs in through the login screen as the given user and returns the intent that opens the main menu. */
    public static Intent signInToMain(ActivityLogin login, String user, String password) {
        ((EditText) login.findViewById(R.id.txtUsername)).setText(user);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] next = new Intent[1];
        Backend.await(() -> {
            // Clicks proceed only once the company form is shown and proceed is enabled. Users who
            // get the form still reach the main menu, and no click lands before proceed is
            // enabled.
            if (login.findViewById(R.id.company_form).getVisibility() == View.VISIBLE && login.findViewById(R.id.btn_proceed).isEnabled()) {
                login.findViewById(R.id.btn_proceed).performClick();
            }
            // Pops the intent, so callers get it from the return value and it is no longer in the
            // queue.
            next[0] = shadowOf(login).getNextStartedActivity();
            return next[0] != null;
        });
        return next[0];
    }

    @Test
    public void singleCompanyAndBranchGoesStraightToTheMainMenu() {
        Intent next = signInToMain(login, "single", "single123");
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        // Going straight to the main menu also finishes the login screen.
        assertTrue(login.isFinishing());
    }

    @Test
    public void severalCompaniesShowTheCompanyFormFirst() {
        signIn("admin", "admin123");
        Backend.await(() -> login.findViewById(R.id.company_form).getVisibility() == View.VISIBLE);
        // While the company form shows, no activity has been started yet.
        assertNull(shadowOf(login).getNextStartedActivity());
        login.findViewById(R.id.btn_proceed).performClick();
        Backend.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(ActivityMain.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheBackendsMessage() {
        signIn("admin", "nope");
        Backend.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast carries the backend's wording, which contains "incorrect".
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("incorrect"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void testNotificationCanBeTappedAgainOnceItsChannelExists() {
        NotificationManager nm = (NotificationManager) login.getSystemService(Context.NOTIFICATION_SERVICE);
        login.findViewById(R.id.btn_pn).performClick();
        // Clears the first notification, so the count below covers only the second tap.
        nm.cancelAll();
        login.findViewById(R.id.btn_pn).performClick();   // deletes the channel the first tap made, which has no group
        // The second tap still posts exactly one notification.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyCall() {
        signIn("", "");
        assertNotNull(((EditText) login.findViewById(R.id.txtUsername)).getError());
        assertNotNull(((EditText) login.findViewById(R.id.txtPassword)).getError());
        // No toast appears, since refusal happens before any request is made.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStorageListThatFailsCanBeRetriedFromTheCompanyForm() {
        boolean[] failed = {false};
        // Replaces the storage-list route: the first call fails with HTTP 500 and a JSON null
        // body, and later calls return the type-1 storages from the store.
        Backend.server.on("GET", "storages/listbytypes/1", r -> {   // first an error with an empty body, then the storages
            if (failed[0]) return Backend.server.db.all("storages", r, o -> "1".equals(Store.str(o, "type")));
            failed[0] = true;
            throw new Server.Fail(500, JsonNull.INSTANCE);
        });
        signIn("single", "single123");
        Backend.await(() -> login.findViewById(R.id.company_form).getVisibility() == View.VISIBLE);
        // The failure is reported by toast, and the company form is still shown.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Loading Storages failed."));
        // Proceed after the failure still reaches the main menu, because the route now answers
        // with the storages.
        login.findViewById(R.id.btn_proceed).performClick();
        Backend.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(ActivityMain.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
