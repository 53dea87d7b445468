/*
 * Each test starts from a fresh Backend.server and a newly built login screen. It drives the
 * screens only by clicks and typed text, then waits with Backend.await for the asynchronous
 * result. Outcomes are checked where they land: the users and mails records in the backend store,
 * HelperPrefs, toasts, field errors, blobs and shown views. openProfile chains three screens:
 * sign-in, main menu, profile. Tests that change the locale rely on tearDown to put it back.
 */
package rms.printdaily.com.recipeapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.service.RmsBackgroundUploadService;
import stubs.server.Store;

/** Profile (photo, language, QR code, password) from the main menu, and sign-up / password reset from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The default locale is captured when the test instance is built, so tearDown can restore it
     * after the language test has switched the app to Korean and back.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * Built anew in setUp for every test, so each test signs in or navigates from a login screen
     * with an empty started-activity queue.
     */
    private ActivityLogin login;

    @Before
    public void setUp() {
        // A new backend per test keeps changed passwords, added users and sent mails from leaking
        // into the next test.
        Backend.start();
        login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // getNextStartedActivity removes the intent from the queue, so later calls to next(login,
        // ...) and signInToMain see only the activity the test itself causes.
        shadowOf(login).getNextStartedActivity(); // the permission request
    }

    @After
    public void tearDown() {
        HelperLocale.setLocale(locale);
    }

    /**
     * Looks a user up in the backend's users collection by loginId, so tests check what was
     * stored, not only what the screen shows.
     */
    private JsonObject user(String loginId) { return Backend.server.db.find("users", "loginId", loginId); }

    /** Signs in as single (one company c2, branch b3) and opens the profile from the main menu's profile button. */
    private ActivityProfile openProfile() {
        Intent main = ActivityLoginTest.signInToMain(login, "single", "single123");
        // The main menu is built from the intent the login screen started, so it receives whatever
        // extras sign-in put there.
        Activity menu = Robolectric.buildActivity(ActivityMain.class, main).setup().get();
        menu.findViewById(R.id.btn_profile).performClick();
        // The profile is built from the intent the profile button started, rather than from a bare
        // intent.
        return Robolectric.buildActivity(ActivityProfile.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    /**
     * Pops the next started activity and fails on a class mismatch before building it. If nothing
     * was started, i is null and getComponent throws.
     */
    private <T extends Activity> T next(Activity from, Class<T> c) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    private static void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

    /**
     * Ends as soon as any toast exists. A test that expects a second toast must call
     * ShadowToast.reset first, or the earlier toast ends the wait at once.
     */
    private static void awaitToast() { Backend.await(() -> ShadowToast.getTextOfLatestToast() != null); }

    @Test
    public void pickedProfilePhotoIsUploadedAndLoadedBack() throws Exception {
        ActivityProfile profile = openProfile();
        profile.findViewById(R.id.fab_camera).performClick();
        // The camera button opens a chooser dialog; taking its gallery button should start a pick
        // intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_gallery).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // The picked file holds the bytes of the seeded blob company/demo-logo.png, so the later
        // blob comparison has known content.
        File photo = File.createTempFile("picked", ".png");
        byte[] png = Backend.server.blobs.get("company/demo-logo.png");
        Files.write(photo.toPath(), png);
        // Hands the file Uri back as the gallery's result, as a picker would.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // peekNextStartedService leaves the intent queued, so the upload service can still be
        // taken at the next step.
        Backend.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        String path = Store.str(user("single"), "imageLocation");
        // The record already holds the relative storage path before any upload: company c2, the
        // profile folder, a hex-and-dash name and the picked file's .png extension.
        assertTrue(path, path.matches("c2/profile/[-0-9a-f]+\\.png"));

        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RmsBackgroundUploadService.class.getName(), upload.getComponent().getClassName());
        // The upload service runs synchronously here; it PUTs the file to the backend under the
        // path the record holds.
        Robolectric.buildIntentService(RmsBackgroundUploadService.class, upload).create().handleIntent();
        // The stored blob must equal the picked bytes exactly.
        assertTrue(java.util.Arrays.equals(png, Backend.server.blobs.get(path)));
        // For the "profile" object type, a successful upload also stores the path in the
        // PROFILEIMAGE pref.
        assertEquals(path, HelperPrefs.GetPref("PROFILEIMAGE"));

        // The profile opened again loads the photo from the media store (company c2 has SERVERMODE 1: blobURL); Picasso
        // batches its results on a delay, hence the clock moves on.
        ImageView img = Robolectric.buildActivity(ActivityProfile.class).setup().get().findViewById(R.id.profile_image);
        // Each pass moves the clock 250 ms so Picasso's delayed batch is delivered. The wait ends
        // only when a BitmapDrawable of width 4 is shown; anything else keeps waiting until
        // Backend.await's 15-second limit.
        Backend.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return img.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth() == 4;
        });
    }

    @Test
    public void languageChoiceIsSavedForTheUser() {
        ActivityProfile profile = openProfile();
        profile.findViewById(R.id.fab_language).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((Spinner) d.findViewById(R.id.dd_language)).setSelection(1); // Korean
        // Runs what the spinner posted on selection before confirming, so the dialog reads the new
        // choice.
        shadowOf(Looper.getMainLooper()).idle();
        d.findViewById(R.id.btn_confirm).performClick();
        awaitToast();
        // The choice is saved both on the backend user record and in the local LANGUAGE pref.
        assertEquals("ko", Store.str(user("single"), "language"));
        assertEquals("ko", HelperPrefs.GetPref("LANGUAGE"));
        // Screens opened after the switch read in Korean, and choosing English brings English back.
        profile = Robolectric.buildActivity(ActivityProfile.class).setup().get();
        // A newly built screen shows the version label in Korean, so the switch applies to screens
        // opened afterwards.
        assertEquals("버전 1.6.16", ((TextView) profile.findViewById(R.id.lbl_version)).getText().toString());
        profile.findViewById(R.id.fab_language).performClick();
        d = ShadowDialog.getLatestDialog();
        ((Spinner) d.findViewById(R.id.dd_language)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        d.findViewById(R.id.btn_confirm).performClick();
        // Waits on the pref, not on a toast: the earlier toast was never reset, so awaitToast
        // would return at once.
        Backend.await(() -> "en".equals(HelperPrefs.GetPref("LANGUAGE")));
        profile = Robolectric.buildActivity(ActivityProfile.class).setup().get();
        assertEquals("Version 1.6.16", ((TextView) profile.findViewById(R.id.lbl_version)).getText().toString());
    }

    @Test
    public void companyQrCodeHoldsTheCompanyId() throws Exception {
        ActivityProfile profile = openProfile();
        profile.findViewById(R.id.fab_qrcode).performClick();
        ActivityProfileQR qr = next(profile, ActivityProfileQR.class);
        Thread.sleep(500); // QRCodeLoader's own thread
        // Advances the main looper by 3 seconds so the QR bitmap the loader thread produced is
        // posted to the view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Bitmap b = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.img_account_qrcode)).getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // Reads the shown bitmap's pixels and decodes them with ZXing, so the test checks the
        // encoded text, not only that an image appeared.
        String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        // c2 is the one company of user single.
        assertEquals("c2", text);
    }

    @Test
    public void passwordChangeChangesWhatSignInAccepts() {
        ActivityProfile profile = openProfile();
        profile.findViewById(R.id.fab_password).performClick();
        ActivityChangePassword cp = next(profile, ActivityChangePassword.class);
        // A wrong old password with matching new ones reaches the backend, which refuses it.
        type(cp, R.id.txt_oldpwd, "wrong");
        type(cp, R.id.txt_newpwd1, "fresh456");
        type(cp, R.id.txt_newpwd2, "fresh456");
        cp.findViewById(R.id.btn_update).performClick();
        awaitToast();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Old password is incorrect"));
        // On refusal the screen stays open for another try.
        assertFalse(cp.isFinishing());

        // Clears the refusal toast, so the next awaitToast waits for the answer to the second
        // request.
        ShadowToast.reset();
        // Only the old password changes; both new fields still hold fresh456.
        type(cp, R.id.txt_oldpwd, "single123");
        cp.findViewById(R.id.btn_update).performClick();
        awaitToast();
        assertTrue(cp.isFinishing());
        // The backend keeps the new password exactly as typed.
        assertEquals("fresh456", Store.str(user("single"), "password"));
    }

    @Test
    public void mismatchedNewPasswordsAreRefusedBeforeAnyCall() {
        // Built without any sign-in. The mismatch is caught on the click itself, so no wait is
        // needed.
        ActivityChangePassword cp = Robolectric.buildActivity(ActivityChangePassword.class).setup().get();
        type(cp, R.id.txt_oldpwd, "single123");
        type(cp, R.id.txt_newpwd1, "a1");
        type(cp, R.id.txt_newpwd2, "a2");
        cp.findViewById(R.id.btn_update).performClick();
        assertNotNull(((EditText) cp.findViewById(R.id.txt_newpwd2)).getError());
        // The stored password is unchanged, showing no request reached the backend.
        assertEquals("single123", Store.str(user("single"), "password"));
    }

    @Test
    public void signedUpUserCanSignIn() {
        login.findViewById(R.id.btn_register).performClick();
        ActivitySignUp su = next(login, ActivitySignUp.class);
        type(su, R.id.txt_firstname, "Nora");
        type(su, R.id.txt_lastname, "Lim");
        type(su, R.id.txt_email, "nora@demo.example");
        type(su, R.id.txt_username, "nora");
        type(su, R.id.txt_password1, "nora789");
        type(su, R.id.txt_password2, "nora789");
        // Last name is filled here; the taken-id test below leaves it empty.
        su.findViewById(R.id.btn_signup).performClick();
        Backend.await(su::isFinishing);
        // The stored userName joins first and last name with one space.
        assertEquals("Nora Lim", Store.str(user("nora"), "userName"));

        Intent main = ActivityLoginTest.signInToMain(login, "nora", "nora789");
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
        // After the new user signs in, the COMPANYNAME pref holds the name given at sign-up.
        assertEquals("Nora Lim", HelperPrefs.GetPref("COMPANYNAME"));
    }

    @Test
    public void signUpWithATakenLoginIdShowsTheBackendsMessage() {
        ActivitySignUp su = Robolectric.buildActivity(ActivitySignUp.class).setup().get();
        type(su, R.id.txt_firstname, "Other");
        type(su, R.id.txt_email, "other@demo.example");
        // single already exists in the backend store, so sign-up must fail there even though every
        // required field is filled.
        type(su, R.id.txt_username, "single");
        type(su, R.id.txt_password1, "x");
        type(su, R.id.txt_password2, "x");
        su.findViewById(R.id.btn_signup).performClick();
        awaitToast();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("already registered"));
        // After the backend refuses, the sign-up screen stays open.
        assertFalse(su.isFinishing());
    }

    @Test
    public void signUpWithoutNameOrEmailIsRefusedBeforeAnyCall() {
        // The user count before the click proves that nothing was added.
        int users = Backend.server.db.col("users").size();
        ActivitySignUp su = Robolectric.buildActivity(ActivitySignUp.class).setup().get();
        type(su, R.id.txt_username, "x");
        su.findViewById(R.id.btn_signup).performClick();
        assertNotNull(((EditText) su.findViewById(R.id.txt_firstname)).getError());
        // Both errors are set by one click, so validation checks every field rather than stopping
        // at the first bad one.
        assertNotNull(((EditText) su.findViewById(R.id.txt_email)).getError());
        assertEquals(users, Backend.server.db.col("users").size());
    }

    @Test
    public void passwordResetMailsANewPasswordThatSignInAccepts() {
        login.findViewById(R.id.btn_reset_pwd).performClick();
        ActivityResetPassword rp = next(login, ActivityResetPassword.class);
        type(rp, R.id.txt_email, "limited@demo.example");
        rp.findViewById(R.id.btn_reset).performClick();
        Backend.await(rp::isFinishing);
        // The first mail in the store is taken as the reset mail.
        JsonObject mail = Backend.server.db.col("mails").get(0);
        assertEquals("limited@demo.example", Store.str(mail, "to"));
        // The greedy pattern removes everything up to the last space, leaving the last word of a
        // one-line body. For example, "Your new password is Ab12" becomes "Ab12".
        String pwd = Store.str(mail, "body").replaceAll(".* ", "");
        // The mailed password is the one now stored for the user.
        assertEquals(pwd, Store.str(user("limited"), "password"));

        Intent main = ActivityLoginTest.signInToMain(login, "limited", pwd);
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void resetOfAnUnknownEmailShowsTheBackendsMessage() {
        ActivityResetPassword rp = Robolectric.buildActivity(ActivityResetPassword.class).setup().get();
        type(rp, R.id.txt_email, "nobody@demo.example");
        rp.findViewById(R.id.btn_reset).performClick();
        awaitToast();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("No account"));
        // An unknown address gets no mail at all.
        assertNull(Backend.server.db.find("mails", "to", "nobody@demo.example"));
    }

    @Test
    public void nonLatinNewPasswordIsKeptAndSignInAcceptsIt() {
        // Signs in first, unlike the mismatch test, because this change has to reach the backend.
        ActivityLoginTest.signInToMain(login, "single", "single123");
        ActivityChangePassword cp = Robolectric.buildActivity(ActivityChangePassword.class).setup().get();
        type(cp, R.id.txt_oldpwd, "single123");
        type(cp, R.id.txt_newpwd1, "비밀번호7");
        type(cp, R.id.txt_newpwd2, "비밀번호7");
        cp.findViewById(R.id.btn_update).performClick();
        Backend.await(cp::isFinishing);
        // The Hangul password is stored exactly as typed, with no change of encoding.
        assertEquals("비밀번호7", Store.str(user("single"), "password"));

        ActivityLogin again = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // A new login screen makes its own permission request, which is popped just like in setUp.
        shadowOf(again).getNextStartedActivity(); // the permission request
        Intent main = ActivityLoginTest.signInToMain(again, "single", "비밀번호7");
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
    }
}
