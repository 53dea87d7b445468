/*
 * Robolectric tests drive the raw-material, semi-FG and FG label-printing screens from the main
 * menu against the stub server and check the label records they write to its in-memory database.
 * Each test picks a goods receipt or types a job number, clicks a print button and waits for a
 * toast, then reads back the labels for one item through newLabels. FG labels made here are then
 * scanned at FG stock-in, and the movement they create is checked. Two tests register failing
 * server answers before opening a screen, to show that the screen stays usable afterwards.
 */
package rms.printdaily.com.recipeapp.activity.label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stubs.server.Store.bool;
import static stubs.server.Store.num;
import static stubs.server.Store.str;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.ActivityMain;
import rms.printdaily.com.recipeapp.activity.inventory.Flow;
import rms.printdaily.com.recipeapp.activity.label.rawmat.ActivityLabelPrintingRawMatSelectGRN;
import stubs.server.Server;

/** Label printing for raw materials (from a goods receipt), semi-FG and FG (from a production job). */
@RunWith(RobolectricTestRunner.class)
public class LabelPrintingTest {
    /**
     * Set again by setUp before every test, so each test opens its screens from its own main menu.
     */
    private ActivityMain main;

    @Before
    public void setUp() {
        main = Flow.mainMenu();
    }

    /**
     * Gives the item's labels that have status NEW and a serial that is not RM, SF or FG followed
     * by digits. For example FG0001 matches that form and is left out. The tests count the rest as
     * the labels they just printed.
     */
    private static List<JsonObject> newLabels(String itemId) {
        return Backend.server.db.where("labels", l -> itemId.equals(str(l, "itemId")) && "NEW".equals(str(l, "status")) && !str(l, "serialNo").matches("(RM|SF|FG)\\d+"));
    }

    /**
     * Matches by contains, not equality, so the text only needs to hold the given phrase. The
     * latest toast is null before any toast has shown, and the null check keeps that case from
     * throwing.
     */
    private static void awaitToast(String text) {
        Backend.await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(text));
    }

    /** Loads the job by its typed number; the job's quantity becomes the serving size, one label. The print buttons show only then. */
    private static void loadJob(Activity a, String jobNo) {
        // The single-print button must still be hidden when this is called, so the helper only
        // works on a screen with no job loaded yet.
        assertFalse(a.findViewById(R.id.btn_print_single).isShown());
        ((EditText) a.findViewById(R.id.txt_jobno)).setText(jobNo);
        // After the number is typed, clicking btn_qrcode starts the lookup.
        a.findViewById(R.id.btn_qrcode).performClick();
        // The load ends only when the print button shows, so the helper waits for that.
        Backend.await(() -> a.findViewById(R.id.btn_print_single).isShown());
        assertEquals("1", ((EditText) a.findViewById(R.id.txt_no_of_label)).getText().toString());
    }

    /**
     * Picks receipt GRN00001 from the list screen, prints its first line and checks the split and
     * the printed flag on the receipt.
     */
    @Test
    public void rawMaterialLabelsArePrintedForAGoodsReceiptPickedFromTheList() {
        Activity print = Flow.open(main, R.id.btn_label, R.id.btn_label_rawmat);
        print.findViewById(R.id.btn_grn_list).performClick();
        // The receipt list is the activity that the print screen started.
        Activity grns = Flow.next(print);
        Flow.tapRow(grns, "GRN00001");
        // Tapping a row finishes the list at once; returnTo then passes its result back to the
        // print screen.
        assertTrue(grns.isFinishing());
        Flow.returnTo(print, grns);
        Flow.row(print, "Fresh Milk");
        assertEquals("GRN00001", ((EditText) print.findViewById(R.id.txt_grnno)).getText().toString());

        print.findViewById(R.id.btn_print).performClick();
        awaitToast("label");
        List<JsonObject> made = newLabels("it-milk");
        assertEquals(2, made.size());   // noOfLabel 2 of the 24 L received
        // Each label holds an equal share: 24 L over 2 labels is 12 per label.
        assertEquals(12, num(made.get(0), "quantity"), 1e-9);
        // The first item of receipt grn1 is marked isPrinted once its labels exist.
        assertTrue(bool(Backend.server.db.get("receivings", "grn1").getAsJsonArray("itemList").get(0).getAsJsonObject(), "isPrinted"));
    }

    /**
     * A typed receipt number that the server does not know gives a toast naming it, and the detail
     * panel stays hidden.
     */
    @Test
    public void unknownGoodsReceiptIsRefused() {
        Activity print = Flow.open(main, R.id.btn_label, R.id.btn_label_rawmat);
        ((EditText) print.findViewById(R.id.txt_grnno)).setText("GRN99999");
        print.findViewById(R.id.btn_qrcode).performClick();
        awaitToast("GRN GRN99999");
        assertEquals(View.GONE, print.findViewById(R.id.pnl_detail).getVisibility());
    }

    @Test
    public void finishedGoodsLabelsArePrintedForAJobAndCanBeStockedIn() {
        Activity print = Flow.open(main, R.id.btn_label, R.id.btn_label_fg);
        // The job load selects the job's product in this spinner, so the test waits for its
        // adapter before typing the job.
        Backend.await(() -> ((Spinner) print.findViewById(R.id.dd_product)).getAdapter() != null);
        loadJob(print, "JOB00001");
        assertEquals("20", ((EditText) print.findViewById(R.id.txt_serving_size)).getText().toString());
        Backend.await(() -> ((Spinner) print.findViewById(R.id.dd_uom_1)).getSelectedItem() != null);
        assertEquals("Butter Cake", ((Spinner) print.findViewById(R.id.dd_product)).getSelectedItem().toString());

        ((EditText) print.findViewById(R.id.txt_serving_size)).setText("");
        print.findViewById(R.id.txt_serving_size).onCreateInputConnection(new EditorInfo()).commitText("abc", 1);   // letters are not taken
        print.findViewById(R.id.btn_print_multiple).performClick();
        // The letters were dropped, so the empty field fails with Required and nothing is printed.
        assertEquals("Required", ((EditText) print.findViewById(R.id.txt_serving_size)).getError().toString());
        ((EditText) print.findViewById(R.id.txt_serving_size)).setText("10");
        ((EditText) print.findViewById(R.id.txt_no_of_label)).setText("2");
        // With serving size 10 and 2 labels, two labels are expected.
        print.findViewById(R.id.btn_print_multiple).performClick();
        awaitToast("Print job sent successfully");
        List<JsonObject> made = newLabels("p-cake");
        assertEquals(2, made.size());
        assertEquals("job1", str(made.get(0), "jobId"));
        assertEquals("uom-pcs", str(made.get(0), "uomId"));

        // The second label's serial is reused at FG stock-in to show that a printed label can be
        // received.
        String serial = str(made.get(1), "serialNo");
        Activity in = Flow.open(Flow.open(main, R.id.btn_inventory, R.id.btn_inventory_fg_stockinout), R.id.btn_stock_in);
        // The scan needs the storage list, so the test waits for its adapter first.
        Backend.await(() -> ((Spinner) in.findViewById(R.id.dd_storage)).getAdapter() != null);
        Flow.scan(in, serial);
        Flow.awaitShown(in, "[" + serial + "] Stock in successfully");
        // The stock-in movement takes the label's quantity: the serving size 10 typed before
        // printing.
        assertEquals(10, num(Backend.server.db.where("movements", m -> serial.equals(str(m, "serialNo"))).get(0), "in"), 1e-9);
    }

    /**
     * Loads job JOB00002 on the semi-FG screen, keeps the serving size the job filled in, and
     * prints one label.
     */
    @Test
    public void semiFinishedLabelIsPrintedForAJob() {
        Activity print = Flow.open(main, R.id.btn_label, R.id.btn_label_semifg);
        Backend.await(() -> ((Spinner) print.findViewById(R.id.dd_semifg)).getAdapter() != null);
        loadJob(print, "JOB00002");
        Backend.await(() -> ((Spinner) print.findViewById(R.id.dd_serving_uom)).getSelectedItem() != null);
        // The serving unit comes from the job, KG here.
        assertEquals("KG", ((Spinner) print.findViewById(R.id.dd_serving_uom)).getSelectedItem().toString());
        print.findViewById(R.id.btn_print_single).performClick();
        awaitToast("Print job sent successfully");
        List<JsonObject> made = newLabels("sfg-dough");
        assertEquals(1, made.size());
        // The single label carries the serving size filled in from the job.
        assertEquals(10, num(made.get(0), "quantity"), 1e-9);
    }

    /** The decimal keyboard lets a lone "." through; as a serving size or label count it is refused like zero. */
    @Test
    public void aLoneDecimalPointIsRefusedAsServingSizeOrLabelCount() {
        // Each pair is the menu button that opens a screen and the spinner whose adapter marks
        // that screen as ready.
        int[][] screens = {{R.id.btn_label_fg, R.id.dd_product}, {R.id.btn_label_semifg, R.id.dd_semifg}};
        for (int[] screen : screens) {
            Activity print = Flow.open(main, R.id.btn_label, screen[0]);
            Backend.await(() -> ((Spinner) print.findViewById(screen[1])).getAdapter() != null);
            // The FG screen is loaded with the FG job and the semi-FG screen with the other job.
            loadJob(print, screen[0] == R.id.btn_label_fg ? "JOB00001" : "JOB00002");
            for (int field : new int[]{R.id.txt_serving_size, R.id.txt_no_of_label}) {
                ((EditText) print.findViewById(field)).setText("");
                // Committing through the input connection passes the text through the field's
                // filters, as the keyboard would.
                print.findViewById(field).onCreateInputConnection(new EditorInfo()).commitText(".", 1);
                // The lone point is accepted as typed, so the refusal must come at print time.
                assertEquals(".", ((EditText) print.findViewById(field)).getText().toString());
            }
            // A single click flags both fields at once, not only the first one that fails.
            print.findViewById(R.id.btn_print_single).performClick();
            assertEquals("Must be greater than zero", ((EditText) print.findViewById(R.id.txt_serving_size)).getError().toString());
            assertEquals("Must be greater than zero", ((EditText) print.findViewById(R.id.txt_no_of_label)).getError().toString());
        }
        // No new labels exist for either product after both screens refused.
        assertTrue(newLabels("p-cake").isEmpty() && newLabels("sfg-dough").isEmpty());
    }

    @Test
    public void aFailedGoodsReceiptListShowsTheFailureAndSearchStaysUsable() {
        // The list request answers 500 with a JSON null body.
        Backend.server.on("GET", "receivings/list/new/0", r -> { throw new Server.Fail(500, JsonNull.INSTANCE); });
        Activity print = Flow.open(main, R.id.btn_label, R.id.btn_label_rawmat);
        print.findViewById(R.id.btn_grn_list).performClick();
        ActivityLabelPrintingRawMatSelectGRN grns = Flow.next(print);
        awaitToast("Loading failed");
        // Searching the empty, failed list must not close the screen.
        grns.onQueryTextChange("GRN");
        assertFalse(grns.isFinishing());
    }

    /** The product list fails to load (its records answer an error); a job typed afterwards still loads. */
    @Test
    public void aJobLoadsAfterTheProductListFailedToLoad() {
        // Every read of a products record answers 500, so the product list fails when the screen
        // opens.
        Backend.server.db.view("products", (o, r) -> { throw new Server.Fail(500, JsonNull.INSTANCE); });
        Activity print = Flow.open(main, R.id.btn_label, R.id.btn_label_fg);
        awaitToast("Request failed");
        // The job lookup still fills the form although the product list never loaded.
        loadJob(print, "JOB00001");
        assertEquals("20", ((EditText) print.findViewById(R.id.txt_serving_size)).getText().toString());
    }
}
