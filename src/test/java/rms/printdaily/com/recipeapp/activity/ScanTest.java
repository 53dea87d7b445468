/*
 * Signs in as single before each test, then checks quick scan reached from the main menu and the
 * digital scale screen. Quick scan goes through three activities: the menu starts quick scan, its
 * QR item starts the scanner, and the scanner's result is handed back by hand. A decode is faked
 * by posting a success message to the barcode view's private result handler. The scale tests start
 * ActivityDigitalScaleScreen with the extras its caller sends, read the weights a DigitalScale
 * supplies and check the JSON the screen returns.
 */
package rms.printdaily.com.recipeapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.object.JsonDigitalScaleItemObject;
import stubs.devices.DigitalScale;

/** Quick scan with the QR scanner from the main menu, and the digital scale screen reading the TCP scale stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * The menu activity of single, built in setUp; each quick-scan test starts from its button.
     */
    private Activity menu;

    /** Signs in as single (company c2, branch b3, raw-material inventory read) and opens the main menu. */
    @Before
    public void setUp() {
        Backend.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the scanner's beep plays
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        shadowOf(login).getNextStartedActivity(); // the permission request
        menu = Robolectric.buildActivity(ActivityMain.class, ActivityLoginTest.signInToMain(login, "single", "single123")).setup().get();
    }

    /**
     * Trimmed, so the assertions compare bare values.
     */
    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString().trim(); }

    /** Opens the quick scan from the menu, scans the text with the scanner it starts and hands the scanner's result back. */
    private ActivityQuickScan quickScan(String scanned) throws Exception {
        menu.findViewById(R.id.btn_quickscan).performClick();
        ActivityQuickScan qs = Robolectric.buildActivity(ActivityQuickScan.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        // The QR item starts the scanner; its intent is kept to build the scanner and later to
        // match the result back to it.
        shadowOf(qs).clickMenuItem(R.id.action_qrCode);
        Intent scan = shadowOf(qs).getNextStartedActivity();
        ActivityQRScanner scanner = Robolectric.buildActivity(ActivityQRScanner.class, scan).setup().get();
        // What the decoder thread does on a decode: post the result to the barcode view's result handler.
        BarcodeView view = ((DecoratedBarcodeView) scanner.findViewById(R.id.barcode_scanner)).getBarcodeView();
        // resultHandler is a private field of BarcodeView, read by reflection, so renaming it in
        // the library breaks this helper.
        Field f = BarcodeView.class.getDeclaredField("resultHandler");
        f.setAccessible(true);
        // A zxing_decode_succeeded message with a QR_CODE Result holding the scanned text makes
        // the scanner act as on a real decode: it sets RESULT_OK and finishes.
        Message.obtain((Handler) f.get(view), com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result(scanned, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget();
        // The message goes through the handler, so the test waits for the finish.
        Backend.await(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // Robolectric does not carry results between activities built separately; receiveResult
        // gives the scanner's result intent to quick scan's onActivityResult.
        shadowOf(qs).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        return qs;
    }

    @Test
    public void scannedSerialShowsItsLabelInfo() throws Exception {
        ActivityQuickScan qs = quickScan("RM0010");
        // The label info loads after the scan, and the serial showing means the reply has been
        // applied.
        Backend.await(() -> text(qs, R.id.lbl_serial_no).equals("RM0010"));
        assertEquals("RM001", text(qs, R.id.lbl_item_code));
        assertEquals("Wheat Flour", text(qs, R.id.lbl_item_desc));
        assertEquals("25", text(qs, R.id.lbl_bal_qty1));
        assertEquals("KG", text(qs, R.id.lbl_uom1));
        assertEquals("-", text(qs, R.id.lbl_grn_no));
    }

    @Test
    public void unknownSerialShowsTheBackendsMessage() throws Exception {
        quickScan("NOPE1");
        Backend.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast puts the scanned text in parentheses before the backend's error message.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("(NOPE1) Error: Invalid serial no"));
    }

    @Test
    public void scaleWeightsAreCollectedAndReturned() throws Exception {
        // Three readings are supplied: 12.34, 0.0 and 2.5.
        DigitalScale scale = new DigitalScale(19001, Arrays.asList(12.34, 0.0, 2.5));
        scale.start();
        try {
            // The extras ActivityCwmWeightInput sends for a slot weighed in KG.
            Intent i = new Intent(menu, ActivityDigitalScaleScreen.class).putExtra("title", "DO00001").putExtra("subtitle", "RM0008").putExtra("weightJson", "[]");
            ActivityDigitalScaleScreen ds = Robolectric.buildActivity(ActivityDigitalScaleScreen.class, i).setup().get();
            Spinner dd = ds.findViewById(R.id.dd_scale);
            // The scale list loads asynchronously; the adapter stays null until it arrives.
            Backend.await(() -> dd.getAdapter() != null);
            assertEquals("Digital Scale SK", dd.getAdapter().getItem(0).toString());
            // Select connects to the scale chosen in dd_scale, which reads from the DigitalScale
            // started above.
            ds.findViewById(R.id.btn_select).performClick();
            RecyclerView list = ds.findViewById(R.id.detail_list);
            // The three readings give only two rows, so the 0.0 reading is not collected; 12.34 +
            // 2.5 = 14.84, shown with three decimals as 14.840.
            Backend.await(() -> list.getAdapter().getItemCount() == 2);
            assertEquals("14.840", text(ds, R.id.lbl_total_weight));
            shadowOf(ds).clickMenuItem(R.id.action_confirm);
            // Confirm returns RESULT_OK with the collected weights as a JSON array under
            // weightJson, the extra the screen was started with.
            assertEquals(Activity.RESULT_OK, shadowOf(ds).getResultCode());
            JsonDigitalScaleItemObject[] w = new Gson().fromJson(shadowOf(ds).getResultIntent().getStringExtra("weightJson"), JsonDigitalScaleItemObject[].class);
            assertEquals(2, w.length);
            assertEquals(12.34, w[0].weight, 1e-9);
            assertEquals("KG", w[1].uomName);
        } finally {
            // Stopped in finally, so a failed assertion does not leave it running into the next
            // test.
            scale.stop();
        }
    }

    @Test
    public void scaleThatCannotBeReachedShowsTheError() {
        // No DigitalScale runs in this test, so selecting the scale has nothing to read from.
        Intent i = new Intent(menu, ActivityDigitalScaleScreen.class).putExtra("title", "DO00001").putExtra("subtitle", "RM0008").putExtra("weightJson", "[]");
        ActivityDigitalScaleScreen ds = Robolectric.buildActivity(ActivityDigitalScaleScreen.class, i).setup().get();
        Backend.await(() -> ((Spinner) ds.findViewById(R.id.dd_scale)).getAdapter() != null);
        ds.findViewById(R.id.btn_select).performClick();
        Backend.await(() -> text(ds, R.id.lbl_message).startsWith("Error"));
        // The select button stays shown, so the user can retry.
        assertTrue(ds.findViewById(R.id.btn_select).isShown());
    }
}
