/*
 * Drives the conference registration screens end to end under Robolectric. setUp starts the
 * backend, signs in as admin and builds the main menu. Each test then opens its screen with open,
 * fills fields, confirms through yes, and checks the attendees collection of Backend.server's
 * database. Waiting goes through await, awaitText, next and shown from DurianOpsTest, which
 * advance the main looper until a condition holds, so asynchronous server replies can land.
 * Scanner and camera results are handed back with receiveResult against the intent the screen
 * started, so those screens never run.
 */
package rms.printdaily.com.recipeapp.activity.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rms.printdaily.com.recipeapp.activity.durianops.DurianOpsTest.await;
import static rms.printdaily.com.recipeapp.activity.durianops.DurianOpsTest.awaitText;
import static rms.printdaily.com.recipeapp.activity.durianops.DurianOpsTest.next;
import static rms.printdaily.com.recipeapp.activity.durianops.DurianOpsTest.shown;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.ActivityLogin;
import rms.printdaily.com.recipeapp.activity.ActivityLoginTest;
import rms.printdaily.com.recipeapp.activity.ActivityMain;
import rms.printdaily.com.recipeapp.activity.conference.qrreg.ActivityConferenceQrMerchantSignUp;
import rms.printdaily.com.recipeapp.activity.conference.qrreg.ActivityConferenceQrMerchantSignUpNRIC;
import rms.printdaily.com.recipeapp.activity.conference.tradevisitor.ActivityConferenceQrTradeVisitorRegister;
import rms.printdaily.com.recipeapp.activity.conference.walkinvisitor.ActivityConferenceWalkInVisitorRegister;
import stubs.server.Server;
import stubs.server.Store;

/** Conference registration, each screen opened from its main-menu button after admin signs in. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceTest {
    /**
     * The signed-in main menu built in setUp; open reads the intents it starts, so every test
     * depends on setUp having run first.
     */
    ActivityMain main;

    @Before
    public void setUp() {
        // Starts the backend before any screen is built; sign-in, the attendee lookups and the
        // route overrides all go through Backend.server.
        Backend.start();
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // Takes the intent the login screen started while being set up, so it does not get in the
        // way of what sign-in starts.
        shadowOf(login).getNextStartedActivity();
        // signInToMain returns the intent the login screen started for the main menu; building
        // ActivityMain from it carries the signed-in state in.
        main = Robolectric.buildActivity(ActivityMain.class, ActivityLoginTest.signInToMain(login, "admin", "admin123")).setup().get();
    }

    <T extends Activity> T open(Class<T> c, int button) {
        // Clicks the menu button, takes the intent main started and checks that it targets class
        // c. It then builds and sets up that class from the same intent, so its extras reach the
        // screen. If the button started nothing, getComponent throws on the null intent.
        main.findViewById(button).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(c.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(c, next).setup().get();
    }

    static void yes() {
        // Presses the positive button of the most recent alert dialog, then idles the main looper
        // so the work posted by the click runs before the caller asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the attendees record whose key field equals val, or null while none exists; the
     * trade visitor test polls for that null to change.
     */
    static JsonObject attendee(String key, String val) { return Backend.server.db.find("attendees", key, val); }

    @Test
    public void walkInVisitorIsRegisteredOnceWithNameAndPhone() {
        ActivityConferenceWalkInVisitorRegister a = open(ActivityConferenceWalkInVisitorRegister.class, R.id.btn_confmgmt_walkin);
        // Proceeding with both fields empty still shows the confirmation; only after yes does the
        // screen set an error on each missing field.
        shadowOf(a).clickMenuItem(R.id.action_proceed);
        yes();
        assertNotNull(((TextView) a.findViewById(R.id.txt_fullname)).getError());
        assertNotNull(((TextView) a.findViewById(R.id.txt_phone)).getError());

        ((TextView) a.findViewById(R.id.txt_fullname)).setText("Wendy Walker");
        ((TextView) a.findViewById(R.id.txt_phone)).setText("019-8887777");
        shadowOf(a).clickMenuItem(R.id.action_proceed);
        yes();
        // The save is asynchronous, so the test polls for the success toast before reading the
        // database.
        await(() -> "Walk-In Visitor registered successfully.".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject w = attendee("phone", "019-8887777");
        assertEquals("Wendy Walker", Store.str(w, "fullName"));
        // Walk-in registrations are stored with source SPECIAL and a short code that starts with
        // SP.
        assertEquals("SPECIAL", Store.str(w, "source"));
        assertTrue(Store.str(w, "smsShortCode").startsWith("SP"));

        ((TextView) a.findViewById(R.id.txt_fullname)).setText("Wendy Again");
        ((TextView) a.findViewById(R.id.txt_phone)).setText("019-8887777");
        // Same phone again under a different name: the second save must fail, so a phone is
        // registered only once.
        shadowOf(a).clickMenuItem(R.id.action_proceed);
        yes();
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("Failed to register Walk-In Visitor."));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("already registered"));
    }

    @Test
    public void tradeVisitorIsRegisteredWithTheScannedCode() {
        ActivityConferenceQrTradeVisitorRegister a = open(ActivityConferenceQrTradeVisitorRegister.class, R.id.btn_confmgmt_tradevisitor);
        ((TextView) a.findViewById(R.id.txt_fullname)).setText("Tom Trader");
        a.findViewById(R.id.btn_scan).performClick();
        // The scanner's answer carries the code as the intent's data URI; receiveResult returns it
        // to the screen for the request it just started.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("TP-900")));
        assertEquals("TP-900", ((TextView) a.findViewById(R.id.txt_thirdppartycode)).getText().toString());
        shadowOf(a).clickMenuItem(R.id.action_proceed);
        yes();
        // Polls until the record exists, because the save lands on the server after the dialog
        // closes.
        await(() -> attendee("thirdPartyCode", "TP-900") != null);
        assertEquals("Tom Trader", Store.str(attendee("thirdPartyCode", "TP-900"), "fullName"));
        assertEquals("D58AAAD9-7A6D-442B-9B11-4FB08776AC4A", Store.str(attendee("thirdPartyCode", "TP-900"), "conferenceId"));
    }

    @Test
    public void merchantSignUpReportsALookupRefusedWithAnEmptyBody() {
        // Replaces the third-party lookup route for this one code with a 404 failure whose body is
        // JSON null.
        Backend.server.on("GET", "conferenceattendees/thirdparty/TP-404", r -> { throw new Server.Fail(404, JsonNull.INSTANCE); });
        ActivityConferenceQrMerchantSignUp a = open(ActivityConferenceQrMerchantSignUp.class, R.id.btn_confmgmt_merchant);
        a.findViewById(R.id.btn_scan).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("TP-404")));
        // String.valueOf turns a missing toast into "null", so the check never calls startsWith on
        // null while no toast has shown yet.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed to load Attendee details."));
    }

    @Test
    public void merchantSignUpFindsTheScannedAttendeeAndTakesBothNricPhotos() throws Exception {
        ActivityConferenceQrMerchantSignUp a = open(ActivityConferenceQrMerchantSignUp.class, R.id.btn_confmgmt_merchant);
        a.findViewById(R.id.btn_scan).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("TP-777")));
        awaitText(a, "Trade Visitor");                                // not an SMS code: found through the third-party lookup
        a.findViewById(R.id.btn_scan).performClick();
        // The second scan uses the SMS short code V00001, which identifies the attendee whose
        // details the screen then shows.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("V00001")));
        awaitText(a, "Vera Visitor");
        assertTrue(shown(a).contains("900101-14-5555"));

        shadowOf(a).clickMenuItem(R.id.action_proceed);
        ActivityConferenceQrMerchantSignUpNRIC nric = next(a, ActivityConferenceQrMerchantSignUpNRIC.class);
        // Submitting before both photos are taken brings up the confirmation but is refused with a
        // toast.
        shadowOf(nric).clickMenuItem(R.id.action_submit);
        yes();
        assertEquals("You must take picture of MyKad first.", ShadowToast.getTextOfLatestToast());
        // For side 1 then side 2, writes a 40 by 30 JPEG into the cache dir, taps the front or
        // back mask, and answers the started camera intent with imagePath pointing at that file.
        for (int side = 1; side <= 2; side++) {
            File f = new File(nric.getCacheDir(), "nric" + side + ".jpg");
            try (FileOutputStream o = new FileOutputStream(f)) { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o); }
            nric.findViewById(side == 1 ? R.id.img_front_mask : R.id.img_back_mask).performClick();   // the camera screen
            shadowOf(nric).receiveResult(shadowOf(nric).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("imagePath", f.getPath()));
        }
        shadowOf(nric).clickMenuItem(R.id.action_submit);
        yes();
        // The NRIC screen finishes itself once the upload succeeds, so isFinishing is the signal
        // to wait for before checking its result.
        await(nric::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(nric).getResultCode());
        JsonObject v = attendee("smsShortCode", "V00001");
        assertTrue(Store.bool(v, "isMerchantApplicant"));
        // Both images were uploaded: the front path sits under conference_prospect/ and the back
        // one keeps the .jpg ending.
        assertTrue(Store.str(v, "icImage").startsWith("conference_prospect/") && Store.str(v, "icImageBack").endsWith(".jpg"));
    }
}
