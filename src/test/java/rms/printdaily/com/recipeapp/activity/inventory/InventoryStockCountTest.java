/*
 * Robolectric tests for the raw-material, semi-finished and finished-goods stock count screens,
 * each starting from a signed-in main menu built by Flow.mainMenu. Each test walks the chain of
 * screens: ready list, then document detail, then counted labels for a line, then the add or edit
 * count screen. Every child screen's result is passed back to its parent by hand with
 * Flow.returnTo, so the parent reloads. The order of steps is fixed: a count is saved back to the
 * labels, the labels are saved back to the detail, and only then is the document submitted.
 * Results are checked on screen and in the records of Backend.server.db.
 */
package rms.printdaily.com.recipeapp.activity.inventory;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.server.Store.bool;
import static stubs.server.Store.num;
import static stubs.server.Store.str;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.ActivityMain;
import stubs.server.Server;

/** Stock counts of RM, semi-FG and FG: ready list, document lines, counted labels, count entry, final submit. */
@RunWith(RobolectricTestRunner.class)
public class InventoryStockCountTest {
    /**
     * Built again for each test by setUp, so no screen state carries over between tests.
     */
    private ActivityMain main;

    @Before
    public void setUp() {
        main = Flow.mainMenu();
    }

    /**
     * Returns the first countlines record matching both ids. get(0) throws if no record matches.
     */
    private static JsonObject line(String docId, String itemId) {
        return Backend.server.db.where("countlines", o -> docId.equals(str(o, "docId")) && itemId.equals(str(o, "itemId"))).get(0);
    }

    /** The add/edit count screen: waits for its units, keys the quantity in and saves back to the counted labels. */
    private static void count(Activity info, String quantity) {
        // The add screen is the last activity that the labels screen started.
        Activity add = Flow.next(info);
        // The units load in the background, so the quantity is keyed only once the unit spinner
        // has an adapter.
        Backend.await(() -> ((Spinner) add.findViewById(R.id.dd_uom)).getAdapter() != null);
        ((EditText) add.findViewById(R.id.txt_quantity)).setText(quantity);
        shadowOf(add).clickMenuItem(R.id.action_save);
        // A valid save finishes the screen at once, without waiting on the server.
        assertTrue(add.isFinishing());
        // Hands the saved count back so the labels screen lists it.
        Flow.returnTo(info, add);
    }

    /** Saves the counted labels, back to the lines, then submits the document and returns to the ready list. */
    private static void saveAndSubmit(Activity list, Activity detail, Activity info) {
        // Saving the labels waits on the server, so finishing is polled.
        shadowOf(info).clickMenuItem(R.id.action_save);
        Backend.await(info::isFinishing);
        Flow.returnTo(detail, info);
        shadowOf(detail).clickMenuItem(R.id.action_submit);
        // Submitting asks for confirmation in a dialog titled "Final submit"; the positive button
        // confirms it.
        Flow.answer("Final submit", BUTTON_POSITIVE);
        Backend.await(detail::isFinishing);
        // Returns to the ready list so it reloads without the submitted document.
        Flow.returnTo(list, detail);
    }

    @Test
    public void rawMaterialCountIsEnteredEditedSavedAndSubmitted() {
        Activity list = Flow.open(main, R.id.btn_inventory, R.id.btn_inventory_rawmat_stockcount);
        Flow.tapRow(list, "SCI00001");
        Activity detail = Flow.next(list);
        Flow.tapRow(detail, "RM001");
        Activity info = Flow.next(detail);

        info.findViewById(R.id.btn_addcount).performClick();
        // The label's item does not match the line's item, so no count screen opens and a toast
        // reports it.
        Flow.scanned(info, "RM0003");   // a sugar label on the flour line
        Backend.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid item!"));

        info.findViewById(R.id.btn_addcount).performClick();
        Flow.scanned(info, "RM0001");
        // A matching label starts the count screen after a server check, so the start is polled.
        Backend.await(() -> shadowOf(info).peekNextStartedActivity() != null);
        count(info, "1500");
        Flow.tapRow(info, "RM0001");   // edit the count just entered
        Activity edit = Flow.next(info);
        assertEquals("1500", ((EditText) edit.findViewById(R.id.txt_quantity)).getText().toString());
        Backend.await(() -> ((Spinner) edit.findViewById(R.id.dd_uom)).getAdapter() != null);
        ((EditText) edit.findViewById(R.id.txt_quantity)).setText("");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        assertEquals("Quantity is required", ((EditText) edit.findViewById(R.id.txt_quantity)).getError().toString());
        ((EditText) edit.findViewById(R.id.txt_quantity)).setText("1250.5");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        Flow.returnTo(info, edit);

        // The line's record on the server now carries the edited quantity 1250.5 with hasCount
        // set.
        shadowOf(info).clickMenuItem(R.id.action_save);
        Backend.await(info::isFinishing);
        JsonObject l = line("sc-rm1", "it-flour");
        assertEquals(1250.5, num(l, "countQuantity"), 1e-9);
        assertTrue(bool(l, "hasCount"));
        Flow.returnTo(detail, info);
        // The detail row shows the count with a thousands separator and the unit, as "1,250.5 KG".
        Flow.row(detail, "1,250.5 KG");

        shadowOf(detail).clickMenuItem(R.id.action_submit);
        Flow.answer("Final submit", BUTTON_POSITIVE);
        Backend.await(detail::isFinishing);
        assertEquals("SUBMITTED", str(Backend.server.db.get("itemstockcount", "sc-rm1"), "status"));
        Flow.returnTo(list, detail);
        // After the submit, the reloaded ready list is empty and no longer shows the document
        // number.
        Backend.await(() -> list.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertFalse(Flow.shown(list).contains("SCI00001"));
    }

    @Test
    public void twoUnitLabelIsCountedInBothUnitsAndBackAsksToSaveAChange() {
        Activity list = Flow.open(main, R.id.btn_inventory, R.id.btn_inventory_rawmat_stockcount);
        Flow.tapRow(list, "SCI00001");
        Activity detail = Flow.next(list);
        Flow.tapRow(detail, "RM007");
        Activity info = Flow.next(detail);
        info.findViewById(R.id.btn_addcount).performClick();
        // For a label with two units, the count screen shows a second quantity row.
        Flow.scanned(info, "RM0011");   // PCS with KG as its second unit
        Backend.await(() -> shadowOf(info).peekNextStartedActivity() != null);
        Activity add = Flow.next(info);
        Backend.await(() -> ((Spinner) add.findViewById(R.id.dd_uom2)).getAdapter() != null);
        assertEquals(View.VISIBLE, add.findViewById(R.id.row_alt_quantity).getVisibility());
        ((EditText) add.findViewById(R.id.txt_quantity)).setText("5");
        ((EditText) add.findViewById(R.id.txt_quantity_2)).setText("11.2");
        shadowOf(add).clickMenuItem(R.id.action_save);
        Flow.returnTo(info, add);

        // Back with only the second quantity changed, then with a lone ".", asks to save
        Flow.tapRow(info, "RM0011");
        Activity edit = Flow.next(info);
        Backend.await(() -> ((Spinner) edit.findViewById(R.id.dd_uom2)).getAdapter() != null);
        ((EditText) edit.findViewById(R.id.txt_quantity_2)).setText("12");
        edit.onBackPressed();
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(asked != null && asked.isShowing() && "Unsaved count".contentEquals(shadowOf(asked).getTitle()));
        assertFalse(edit.isFinishing());
        // Dismissing the dialog leaves the edit screen open with the changed text.
        asked.dismiss();

        ((EditText) edit.findViewById(R.id.txt_quantity)).setText(".");
        edit.onBackPressed();
        // The negative answer closes the screen without saving, so the stored second quantity
        // stays 11.2 and not 12.
        Flow.answer("Unsaved count", BUTTON_NEGATIVE);
        assertTrue(edit.isFinishing());
        Flow.returnTo(info, edit);
        shadowOf(info).clickMenuItem(R.id.action_save);
        Backend.await(info::isFinishing);
        JsonObject c = Backend.server.db.find("countinfos", "serialNo", "RM0011");
        assertEquals(11.2, num(c, "quantity2"), 1e-9);
        // The second unit id saved with the count.
        assertEquals("6c2ccca8-e949-485a-8608-bef7742df1b6", str(c, "uomId2"));
    }

    @Test
    public void countOfAnItemTheServerHasNoUnitsForCanStillBeEntered() {
        // The units endpoint for this item answers with an empty array.
        Backend.server.on("GET", "items/uoms/it-flour", r -> new JsonArray());
        Activity list = Flow.open(main, R.id.btn_inventory, R.id.btn_inventory_rawmat_stockcount);
        Flow.tapRow(list, "SCI00001");
        Activity detail = Flow.next(list);
        Flow.tapRow(detail, "RM001");
        Activity info = Flow.next(detail);
        info.findViewById(R.id.btn_addcount).performClick();
        Flow.scanned(info, "RM0001");
        Backend.await(() -> shadowOf(info).peekNextStartedActivity() != null);
        Activity add = Flow.next(info);
        // With no units, the spinner cannot be waited on, so the test waits until no progress
        // dialog is showing.
        Backend.await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        ((EditText) add.findViewById(R.id.txt_quantity)).setText("3");
        shadowOf(add).clickMenuItem(R.id.action_save);
        // The count still saves and closes the screen with no unit list.
        assertTrue(add.isFinishing());
    }

    @Test
    public void countLinesAnsweredWithAnErrorOrAnEmptyBodyShowTheFailure() {
        // The one-element array lets the handler read a flag that the loop changes.
        boolean[] error = {true};
        Backend.server.on("GET", "productstockcount/sc-fg1", r -> {
            if (error[0]) throw new Server.Fail(500, JsonNull.INSTANCE);
            return JsonNull.INSTANCE;
        });
        // First round: a 500 failure. Second round: a successful reply whose body is JSON null.
        // Both must show "Loading failed".
        for (boolean e : new boolean[] {true, false}) {
            error[0] = e;
            // Clears the previous round's toast so it cannot satisfy this round's wait.
            ShadowToast.reset();
            Activity list = Flow.open(main, R.id.btn_inventory, R.id.btn_inventory_fg_stockcount);
            Flow.tapRow(list, "SCP00001");
            Activity detail = Flow.next(list);
            Backend.await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Loading failed"));
            // The failure leaves the detail screen open.
            assertFalse(detail.isFinishing());
        }
    }

    @Test
    public void semiFinishedCountStartsFromAScannedLabel() {
        Activity list = Flow.open(main, R.id.btn_inventory, R.id.btn_inventory_semifg_stockcount);
        Flow.tapRow(list, "SCS00001");
        Activity detail = Flow.next(list);
        Flow.row(detail, "SF001");
        // Scanning from the detail screen starts the scanner; Flow.scanned answers it.
        shadowOf(detail).clickMenuItem(R.id.action_scan);
        Flow.scanned(detail, "SF0001");
        Backend.await(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Activity info = Flow.next(detail);   // opens the count screen at once with the label's serial
        // The labels screen starts the count screen by itself, so the test waits for it instead of
        // tapping add.
        Backend.await(() -> shadowOf(info).peekNextStartedActivity() != null);
        count(info, "7.5");
        Flow.row(info, "SF0001");
        saveAndSubmit(list, detail, info);

        // The counted label is stored on the server with the entered quantity 7.5, and the line
        // total matches it.
        List<JsonObject> counted = Backend.server.db.where("countinfos", o -> "SF0001".equals(str(o, "serialNo")));
        assertEquals(7.5, num(counted.get(0), "quantity"), 1e-9);
        assertEquals(7.5, num(line("sc-sf1", "sfg-dough"), "countQuantity"), 1e-9);
        assertEquals("SUBMITTED", str(Backend.server.db.get("semifgstockcount", "sc-sf1"), "status"));
        Backend.await(() -> list.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void finishedGoodsCountStartsFromAScannedLabel() {
        Activity list = Flow.open(main, R.id.btn_inventory, R.id.btn_inventory_fg_stockcount);
        Flow.tapRow(list, "SCP00001");
        // The finished-goods ready list leaves out documents that are already submitted.
        assertFalse(Flow.shown(list).contains("SCP00002"));   // already submitted
        Activity detail = Flow.next(list);
        Flow.row(detail, "FG001");
        shadowOf(detail).clickMenuItem(R.id.action_scan);
        Flow.scanned(detail, "FG0001");
        Backend.await(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Activity info = Flow.next(detail);
        Backend.await(() -> shadowOf(info).peekNextStartedActivity() != null);
        count(info, "9");
        saveAndSubmit(list, detail, info);

        // The single count of 9 becomes the line's count quantity.
        assertEquals(9, num(line("sc-fg1", "p-cake"), "countQuantity"), 1e-9);
        assertEquals("SUBMITTED", str(Backend.server.db.get("productstockcount", "sc-fg1"), "status"));
        Backend.await(() -> list.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
    }
}
