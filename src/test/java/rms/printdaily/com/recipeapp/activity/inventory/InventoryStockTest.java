/*
 * Drives the inventory screens under Robolectric against the in-process stub server, then checks
 * both what the screens show and what the server stored for labels, movements and delivery orders.
 * Helpers open a group's screen from the main menu, wait for storage spinners, load a document for
 * stock out, pick and confirm a relocation target, and collect the open alert dialogs with a given
 * title. Tests cover stock in, refused and resent posts, stock out with its expiry, FIFO,
 * tolerance and catch-weight steps, relocation, and searching and filtering the balance lists.
 * Several tests open a second prompt before answering the first, to check that each answer acts on
 * the label it was asked about.
 */
package rms.printdaily.com.recipeapp.activity.inventory;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.server.Store.num;
import static stubs.server.Store.str;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.ActivityMain;
import rms.printdaily.com.recipeapp.activity.ActivityQRScanner;
import rms.printdaily.com.recipeapp.activity.common.ActivityCwmWeightInput;

/** Inventory: stock in, stock out (and its status answers), relocate, balances and movements, for RM, semi-FG and FG. */
@RunWith(RobolectricTestRunner.class)
public class InventoryStockTest {
    /**
     * Built fresh by setUp before every test; all screens in a test are opened from this menu
     * instance.
     */
    private ActivityMain main;

    @Before
    public void setUp() {
        main = Flow.mainMenu();
    }

    /**
     * Reads the stub server's stored record for the serial; tests assert its status and storageId,
     * and some edit the returned object to set up a case.
     */
    private static JsonObject label(String serial) { return Backend.server.db.find("labels", "serialNo", serial); }

    /**
     * Matches movements by serialNo; index 0 is the opening balance, so after one successful stock
     * out the new movement sits at index 1.
     */
    private static List<JsonObject> moves(String serial) { return Backend.server.db.where("movements", m -> serial.equals(str(m, "serialNo"))); }

    /** The stock in / out / relocate screen of a group (menu button of the group, then the screen's button). */
    private Activity screen(int groupButton, int button) {
        return Flow.open(Flow.open(main, R.id.btn_inventory, groupButton), button);
    }

    private static void awaitStorages(Activity a, int spinner) {
        // Tests treat a set adapter as the sign that the storage list has arrived from the
        // backend, and wait for it before scanning or confirming.
        Backend.await(() -> ((Spinner) a.findViewById(spinner)).getAdapter() != null);
    }

    /** Types the document number and loads it; the scanner panel shows once the backend accepts it. */
    private Activity stockOut(int groupButton, String docNo) {
        Activity out = screen(groupButton, R.id.btn_stock_out);
        ((EditText) out.findViewById(R.id.txt_doc_no)).setText(docNo);
        // With a number typed in, this button sends it to the backend; with the field empty it
        // opens the QR scanner instead, as a later test shows.
        out.findViewById(R.id.btn_qrcode).performClick();
        // A visible scanner panel marks that the backend accepted the document; an unknown number
        // leaves the panel GONE.
        Backend.await(() -> out.findViewById(R.id.pnlScanner).getVisibility() == View.VISIBLE);
        return out;
    }

    private static Activity relocate(Activity r, String toStorage) {
        awaitStorages(r, R.id.dd_storage_to);
        Spinner to = r.findViewById(R.id.dd_storage_to);
        // Compares each entry's text with the wanted name; if none matches, the spinner keeps its
        // current item, which for a fresh screen equals the source storage and leads to the
        // "Invalid selection" answer.
        for (int i = 0; i < to.getCount(); i++) if (to.getItemAtPosition(i).toString().equals(toStorage)) to.setSelection(i);
        // The condition is already true, so this only gives pending work one turn before Confirm
        // is pressed.
        Backend.await(() -> true);
        r.findViewById(R.id.btn_confirm).performClick();
        // Confirm asks for a yes in a dialog titled "Storage"; only after that answer does the
        // scanner panel show, which the next line checks.
        Flow.answer("Storage", BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, r.findViewById(R.id.pnlScanner).getVisibility());
        return r;
    }

    /** The alert dialogs with the title that are showing, oldest first. */
    private static List<AlertDialog> prompts(String title) {
        List<AlertDialog> l = new ArrayList<>();
        // Keeps only AlertDialogs still showing whose title equals the given text; dialogs already
        // answered drop out, so index 0 is the oldest prompt still waiting.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && title.contentEquals(shadowOf((AlertDialog) d).getTitle())) l.add((AlertDialog) d);
        return l;
    }

    @Test
    public void stockInShowsInTheBalanceListAndItsMovements() {
        Activity in = screen(R.id.btn_inventory_rawmat_stockinout, R.id.btn_stock_in);
        // Stock in books labels to the storage shown here; waiting for st-rm1 makes sure the scan
        // below lands there, as the storageId check confirms.
        Backend.await(() -> "st-rm1".contentEquals(((TextView) in.findViewById(R.id.lbl_storage_id)).getText()));
        Flow.scan(in, "RM0007");
        Flow.awaitShown(in, "[RM0007] Stock in successfully");
        assertEquals("IN", str(label("RM0007"), "status"));
        assertEquals("st-rm1", str(label("RM0007"), "storageId"));

        Activity list = Flow.open(main, R.id.btn_inventory_raw_material);
        String row = Backend.texts(Flow.row(list, "CASTOR SUGAR"));
        assertTrue(row, row.contains("Dry Store HQ") && row.contains("20") && row.contains("KG"));   // RM0003 and RM0007, 10 KG each
        Flow.tapRow(list, "CASTOR SUGAR");
        // Tapping a balance row opens that item's movement list, where the new stock in appears as
        // a row tagged with its serial.
        Activity movement = Flow.next(list);
        String mv = Backend.texts(Flow.row(movement, "STOCK IN [RM0007]"));
        assertTrue(mv, mv.contains("10"));
    }

    @Test
    public void stockInOfALabelAlreadyInStockIsRefused() {
        Activity in = screen(R.id.btn_inventory_rawmat_stockinout, R.id.btn_stock_in);
        awaitStorages(in, R.id.dd_storage);
        Flow.scan(in, "RM0001");
        Flow.awaitShown(in, "Failed Serial RM0001 is already in stock.");
        // The refusal must add no movement, so the opening balance stays the label's only one.
        assertEquals(1, moves("RM0001").size());   // the opening balance only
    }

    @Test
    public void aStockInOrOutThatFailedIsSentAgainWhenTheSameLabelIsRescanned() throws Exception {
        Activity in = screen(R.id.btn_inventory_fg_stockinout, R.id.btn_stock_in);
        awaitStorages(in, R.id.dd_storage);
        // With the server stopped the scan's post fails and the screen shows a failure message.
        Backend.server.stop();   // the network drops
        Flow.scan(in, "FG0003");
        Flow.awaitShown(in, "Failed");
        Backend.server.start(18080);
        // The same serial scanned again after the restart must be posted anew rather than dropped
        // as already handled.
        Flow.scan(in, "FG0003");
        Flow.awaitShown(in, "[FG0003] Stock in successfully");

        Activity out = stockOut(R.id.btn_inventory_fg_stockinout, "DO00001");
        // The same check for stock out: a failed post shows "refused", and the rescan after the
        // restart stocks the label out.
        Backend.server.stop();
        Flow.scan(out, "FG0001");
        Flow.awaitShown(out, "refused");
        Backend.server.start(18080);
        Flow.scan(out, "FG0001");
        Flow.awaitShown(out, "[FG0001] Stocked out 10 PCS");
    }

    @Test
    public void stockOutTakesTheLabelOutOfTheBalanceAndRecordsTheMovement() {
        Activity out = stockOut(R.id.btn_inventory_rawmat_stockinout, "JOB00001");
        Flow.scan(out, "RM0003");
        Flow.awaitShown(out, "[RM0003] Stocked out 10 KG");
        assertEquals("OUT", str(label("RM0003"), "status"));
        // Movement 1 is the stock out; its out quantity of 10 matches the "10 KG" message, with a
        // delta of 0 for an exact match.
        assertEquals(10, num(moves("RM0003").get(1), "out"), 0);

        Activity list = Flow.open(main, R.id.btn_inventory_raw_material);
        // Waiting for another item's row first shows the list has loaded, so a missing CASTOR
        // SUGAR row means RM0003, its only label in stock here, left the balance.
        Flow.row(list, "WHEAT FLOUR");
        assertFalse(Flow.shown(list).contains("CASTOR SUGAR"));
    }

    @Test
    public void emptyDocumentNumberOpensTheScannerAndAnUnknownOneIsRefused() {
        Activity out = screen(R.id.btn_inventory_rawmat_stockinout, R.id.btn_stock_out);
        EditText doc = out.findViewById(R.id.txt_doc_no);
        doc.setText("NOPE1");
        out.findViewById(R.id.btn_qrcode).performClick();
        // An unknown document is refused: the field is cleared and the scanner panel stays hidden.
        Flow.awaitShown(out, "Failed Document NOPE1 not found.");
        assertEquals("", doc.getText().toString());
        assertEquals(View.GONE, out.findViewById(R.id.pnlScanner).getVisibility());

        out.findViewById(R.id.btn_qrcode).performClick();
        // The field is now empty, so the same button launches ActivityQRScanner for a result
        // instead of looking up a typed number.
        assertEquals(ActivityQRScanner.class.getName(), shadowOf(out).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        // Delivers DO00003 as the scanner's result; once the document loads, the panel shows and
        // the number field is locked.
        Flow.scanned(out, "DO00003");
        Backend.await(() -> out.findViewById(R.id.pnlScanner).getVisibility() == View.VISIBLE);
        assertFalse(doc.isEnabled());
    }

    @Test
    public void expiredLabelAsksAndNoStocksItOutAnyway() {   // 110
        Activity out = stockOut(R.id.btn_inventory_rawmat_stockinout, "JOB00001");
        Flow.scan(out, "RM0004");
        // Answering No on the expiry prompt still stocks the label out.
        Flow.answer("EXPIRED ITEM", BUTTON_NEGATIVE);
        Flow.awaitShown(out, "[RM0004] Stocked out 5 KG");
        assertEquals("OUT", str(label("RM0004"), "status"));
    }

    @Test
    public void anExpiryAnsweredAfterAnotherLabelWasScannedStocksOutTheLabelAsked() {   // 110
        Activity out = stockOut(R.id.btn_inventory_rawmat_stockinout, "JOB00001");
        Flow.scan(out, "RM0004");
        Backend.await(() -> prompts("EXPIRED ITEM").size() == 1);
        Flow.scan(out, "RM0013");   // another expired label, read while the RM0004 prompt is open
        Backend.await(() -> prompts("EXPIRED ITEM").size() == 2);
        // Index 0 is RM0004's prompt; answering it must stock out RM0004 alone, leaving RM0013 IN
        // with only its opening movement.
        prompts("EXPIRED ITEM").get(0).getButton(BUTTON_NEGATIVE).performClick();   // RM0004's
        Flow.awaitShown(out, "[RM0004] Stocked out 5 KG");
        assertEquals("IN", str(label("RM0013"), "status"));
        assertEquals(1, moves("RM0013").size());
    }

    @Test
    public void newerLabelWhileAnOlderIsInStockAsksAndYesLeavesIt() {   // 111
        Activity out = stockOut(R.id.btn_inventory_rawmat_stockinout, "JOB00001");
        Flow.scan(out, "RM0002");
        // Yes on the FIFO prompt leaves the newer label in stock, so no stock out movement is
        // added.
        Flow.answer("F.I.F.O", BUTTON_POSITIVE);
        assertEquals("IN", str(label("RM0002"), "status"));
        assertEquals(1, moves("RM0002").size());
    }

    @Test
    public void moreThanTheDocumentNeedsAsksAndNoStocksItOut() {   // 112
        Activity out = stockOut(R.id.btn_inventory_rawmat_stockinout, "DO00003");
        Flow.scan(out, "RM0001");
        // No on the tolerance prompt still stocks out the whole 25 KG, and the first product line
        // of DO00003 then reads 25 stocked out.
        Flow.answer("TOLERENCE EXCEEDED", BUTTON_NEGATIVE);
        Flow.awaitShown(out, "[RM0001] Stocked out 25 KG");
        JsonObject line = Backend.server.db.find("deliveryorders", "deliveryOrderNo", "DO00003").getAsJsonArray("deliveryOrderProducts").get(0).getAsJsonObject();
        assertEquals(25, num(line, "quantityStockedOut"), 0);
    }

    @Test
    public void catchWeightLabelOpensTheWeightInputWhichStocksItOut() {   // 102
        Activity out = stockOut(R.id.btn_inventory_rawmat_stockinout, "JOB00001");
        Flow.scan(out, "RM0008");
        // A catch-weight label starts the weight input screen instead of posting straight away.
        Backend.await(() -> shadowOf(out).peekNextStartedActivity() != null);
        Activity cwm = Flow.next(out);
        assertEquals(ActivityCwmWeightInput.class, cwm.getClass());
        assertEquals("Durian Musang King", ((TextView) cwm.findViewById(R.id.lbl_item_name)).getText().toString());
        // The second quantity comes prefilled with 6; it becomes the movement's out2 once the
        // weight is posted.
        assertEquals("6", ((EditText) cwm.findViewById(R.id.txt_quantity2)).getText().toString());

        shadowOf(cwm).clickMenuItem(R.id.action_proceed);   // no weight keyed in yet
        // With no weight typed, Proceed only sets an error on the field and posts nothing.
        assertEquals("Please enter a weight first.", ((EditText) cwm.findViewById(R.id.txt_quantity1)).getError().toString());
        ((EditText) cwm.findViewById(R.id.txt_quantity1)).setText("12.4");
        shadowOf(cwm).clickMenuItem(R.id.action_proceed);
        // The screen finishes once the post has gone through; the movement then records the typed
        // weight 12.4 as out and the prefilled 6 as out2.
        Backend.await(cwm::isFinishing);
        assertEquals("OUT", str(label("RM0008"), "status"));
        JsonObject m = moves("RM0008").get(1);
        assertEquals(12.4, num(m, "out"), 1e-9);
        assertEquals(6, num(m, "out2"), 1e-9);
    }

    @Test
    public void catchWeightInputRefusesALoneDotAndIsEditableAgainAfterAFailedPost() {
        Activity out = stockOut(R.id.btn_inventory_rawmat_stockinout, "JOB00001");
        Flow.scan(out, "RM0008");
        Backend.await(() -> shadowOf(out).peekNextStartedActivity() != null);
        Activity cwm = Flow.next(out);
        EditText qty = cwm.findViewById(R.id.txt_quantity1);
        View scale = cwm.findViewById(R.id.btn_digital_scale_1);

        qty.setText(".");
        shadowOf(cwm).clickMenuItem(R.id.action_proceed);
        // A lone dot is refused with the greater-than-zero error and both inputs stay usable.
        assertEquals("Weight must be greater than zero.", qty.getError().toString());
        assertTrue(qty.isEnabled() && scale.isEnabled());

        // The label is marked OUT in the store, so the next post is refused with "is not in
        // stock".
        label("RM0008").addProperty("status", "OUT");   // stocked out elsewhere meanwhile: the post fails
        qty.setText("12.4");
        shadowOf(cwm).clickMenuItem(R.id.action_proceed);
        Backend.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("is not in stock"));
        // After the failed post the weight field, scale button and screen stay usable for another
        // try.
        assertTrue(qty.isEnabled());
        assertEquals(View.VISIBLE, scale.getVisibility());
        assertTrue(scale.isEnabled());
        assertFalse(cwm.isFinishing());
    }

    @Test
    public void relocateMovesTheLabelToTheOtherStorage() {
        Activity r = screen(R.id.btn_inventory_rawmat_stockinout, R.id.btn_stock_relocate);
        awaitStorages(r, R.id.dd_storage_to);
        // With both spinners on the first storage, Confirm shows "Invalid selection" and the
        // scanner stays hidden.
        r.findViewById(R.id.btn_confirm).performClick();   // both spinners on the first storage
        Flow.answer("Invalid selection", BUTTON_POSITIVE);
        assertEquals(View.GONE, r.findViewById(R.id.pnlScanner).getVisibility());

        relocate(r, "Chiller HQ");
        Flow.scan(r, "RM0003");
        // Each relocation scan asks for a yes in a "Scan QR code" dialog before it posts; Chiller
        // HQ is stored as st-rm2.
        Flow.answer("Scan QR code", BUTTON_POSITIVE);
        Flow.awaitShown(r, "Relocated successfully");
        assertEquals("st-rm2", str(label("RM0003"), "storageId"));

        Activity list = Flow.open(main, R.id.btn_inventory_raw_material);
        String row = Backend.texts(Flow.row(list, "CASTOR SUGAR"));
        assertTrue(row, row.contains("Chiller HQ"));
    }

    @Test
    public void relocateSendsTheSerialOfTheConfirmationAnswered() {
        Activity r = relocate(screen(R.id.btn_inventory_rawmat_stockinout, R.id.btn_stock_relocate), "Chiller HQ");
        Flow.scan(r, "RM0003");
        Flow.scan(r, "RM0001");   // read while the first confirmation is still open
        Backend.await(() -> prompts("Scan QR code").size() == 2);
        // Index 0 is RM0003's confirmation; answering it moves RM0003 alone, while RM0001 stays in
        // st-rm1.
        prompts("Scan QR code").get(0).getButton(BUTTON_POSITIVE).performClick();   // RM0003's
        Flow.awaitShown(r, "[RM0003] Relocated successfully");
        assertEquals("st-rm2", str(label("RM0003"), "storageId"));
        assertEquals("st-rm1", str(label("RM0001"), "storageId"));
    }

    @Test
    public void semiFinishedGoodsGoInAcrossAndOut() {
        Activity in = screen(R.id.btn_inventory_semifg_stockinout, R.id.btn_stock_in);
        awaitStorages(in, R.id.dd_storage);
        Flow.scan(in, "SF0002");
        Flow.awaitShown(in, "[SF0002] Stock in successfully");

        Activity r = relocate(screen(R.id.btn_inventory_semifg_stockinout, R.id.btn_stock_relocate), "Semi-FG Chiller HQ");
        Flow.scan(r, "SF0002");
        Flow.answer("Scan QR code", BUTTON_POSITIVE);
        Flow.awaitShown(r, "Relocated successfully");

        Activity list = Flow.open(main, R.id.btn_inventory_semi_f_goods);
        assertTrue(Backend.texts(Flow.row(list, "BUTTER CREAM")).contains("Semi-FG Chiller HQ"));
        Flow.tapRow(list, "BUTTER CREAM");
        // The semi-FG movement list must show the relocation as a row naming the storage the label
        // came from.
        Flow.row(Flow.next(list), "RELOCATE FROM SEMI-FG FREEZER HQ [SF0002]");

        // Stock out against JOB00002 of the label just relocated.
        Activity out = stockOut(R.id.btn_inventory_semifg_stockinout, "JOB00002");
        Flow.scan(out, "SF0002");
        Flow.awaitShown(out, "[SF0002] Stocked out 3 KG");
        assertEquals("OUT", str(label("SF0002"), "status"));
    }

    @Test
    public void aLabelScannedWhileAnotherAwaitsItsAnswerLeavesTheAnswerToTheFirst() {
        // Puts SF0002 in stock at st-sfg1 of branch b1 directly in the store, so it can be scanned
        // without a stock in first.
        JsonObject sf2 = label("SF0002");
        sf2.addProperty("status", "IN");
        sf2.addProperty("storageId", "st-sfg1");
        sf2.addProperty("branchId", "b1");
        Activity r = relocate(screen(R.id.btn_inventory_semifg_stockinout, R.id.btn_stock_relocate), "Semi-FG Chiller HQ");
        Flow.scan(r, "SF0001");
        // Keeps SF0001's confirmation before SF0002's scan can open another dialog; answering it
        // must relocate SF0001 to st-sfg4, not the later scan.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        Flow.scan(r, "SF0002");
        confirm.getButton(BUTTON_POSITIVE).performClick();
        Flow.awaitShown(r, "[SF0001] Relocated successfully");
        assertEquals("st-sfg4", str(label("SF0001"), "storageId"));
        assertEquals("st-sfg1", str(sf2, "storageId"));

        // A past expiry date makes the stock out of SF0001 ask EXPIRED ITEM.
        label("SF0001").addProperty("expiryDate", "2020-01-01");
        Activity out = stockOut(R.id.btn_inventory_semifg_stockinout, "JOB00002");
        Flow.scan(out, "SF0001");
        Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "EXPIRED ITEM".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        // SF0002, scanned while SF0001's expiry prompt is open, is stocked out straight away.
        Flow.scan(out, "SF0002");
        Flow.awaitShown(out, "[SF0002] Stocked out 3 KG");
        // No on the older prompt then stocks out SF0001, the label it was asked for, at 8 KG.
        expired.getButton(BUTTON_NEGATIVE).performClick();
        Flow.awaitShown(out, "[SF0001] Stocked out 8 KG");
        assertEquals("OUT", str(label("SF0001"), "status"));
    }

    @Test
    public void finishedGoodsGoInAcrossAndOut() {
        Activity in = screen(R.id.btn_inventory_fg_stockinout, R.id.btn_stock_in);
        awaitStorages(in, R.id.dd_storage);
        Flow.scan(in, "FG0003");
        Flow.awaitShown(in, "[FG0003] Stock in successfully");

        Activity r = relocate(screen(R.id.btn_inventory_fg_stockinout, R.id.btn_stock_relocate), "FG Chiller HQ");
        Flow.scan(r, "FG0003");
        Flow.answer("Scan QR code", BUTTON_POSITIVE);
        Flow.awaitShown(r, "Relocated successfully");
        // FG Chiller HQ is stored as st-fg4; the FG balance row and movement list below must
        // reflect this relocation.
        assertEquals("st-fg4", str(label("FG0003"), "storageId"));

        Activity out = stockOut(R.id.btn_inventory_fg_stockinout, "DO00001");
        Flow.scan(out, "FG0001");
        Flow.awaitShown(out, "[FG0001] Stocked out 10 PCS");

        Activity list = Flow.open(main, R.id.btn_inventory_finished_goods);
        String row = Backend.texts(Flow.row(list, "BUTTER CAKE"));
        assertTrue(row, row.contains("FG Chiller HQ") && row.contains("6"));
        Flow.tapRow(list, "BUTTER CAKE");
        Activity movement = Flow.next(list);
        Flow.row(movement, "RELOCATE FROM FINISHED GOODS HQ [FG0003]");
        // The movement screen also shows the item name in mixed case, apart from the row labels.
        assertTrue(Flow.shown(movement).contains("Butter Cake"));
    }

    /** Types the query into the raw material balance list and waits until it shows that many rows. */
    private static void search(Activity list, String query, int rows) {
        RecyclerView rv = list.findViewById(R.id.detail_list);
        ((SearchView.OnQueryTextListener) list).onQueryTextChange(query);
        // Waits until the adapter holds exactly that many rows; a count that never matches leaves
        // the wait unmet.
        Backend.await(() -> rv.getAdapter().getItemCount() == rows);
    }

    @Test
    public void aSecondSearchOfTheBalanceListLooksAtEveryRow() {
        Activity list = Flow.open(main, R.id.btn_inventory_raw_material);
        Flow.row(list, "CASTOR SUGAR");
        search(list, "sugar", 1);
        // If the second search filtered the sugar results instead of all rows, "butter" would
        // match nothing and this wait for 1 row would not be met.
        search(list, "butter", 1);
        Flow.row(list, "SALTED BUTTER");
    }

    @Test
    public void aRowWithOneUnitShowsNoSecondQuantityAfterASearchIsCleared() {
        Activity list = Flow.open(main, R.id.btn_inventory_raw_material);
        Flow.row(list, "CASTOR SUGAR");
        RecyclerView rv = list.findViewById(R.id.detail_list);
        int all = rv.getAdapter().getItemCount();
        // Filters to the two durian rows, then clears the search back to the full count taken
        // before.
        search(list, "durian", 2);
        Flow.row(list, "WHOLE DURIAN");
        search(list, "", all);
        Flow.row(list, "CASTOR SUGAR");
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            String texts = Backend.texts(row);
            // Every bound row other than a durian one must hide the second quantity panel once the
            // search is cleared.
            if (!texts.contains("DURIAN")) assertEquals(texts, View.GONE, row.findViewById(R.id.pnl_qty_2).getVisibility());
        }
    }

    @Test
    public void aFilterChangedJustBeforeLeavingABalanceListLoadsNothingOnTheClosedScreen() {
        // The same check runs for the semi-FG and FG balance lists.
        for (int button : new int[] {R.id.btn_inventory_semi_f_goods, R.id.btn_inventory_finished_goods}) {
            Activity list = Flow.open(main, button);
            Spinner storage = list.findViewById(R.id.filter_warehouse);
            // More than one entry is needed so that selection 1 is a real change of filter.
            Backend.await(() -> storage.getCount() > 1);
            // Runs the main looper 600 ms ahead so the list's first filter pass finishes before
            // the change below.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));   // the first filter pass
            storage.setSelection(1);
            // Leaves at once after changing the filter, while its pass is still pending.
            list.onBackPressed();
            Dialog shown = ShadowDialog.getLatestDialog();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
            assertTrue(list.isFinishing());
            // After the same 600 ms the latest dialog must still be the one captured at leaving,
            // so the pending filter opened no loading dialog on the finished screen.
            assertTrue(shown == ShadowDialog.getLatestDialog());   // no loading dialog on the screen left
        }
    }
}
