/*
 * Drives the goods-receipt screens under Robolectric and checks what the Backend server's database
 * holds afterwards. The helpers chain the screens in a fixed order. header opens the PO list once
 * and picks a PO. items types the supplier D.O. number and proceeds. add goes through the picker
 * to the item form. confirm hands the form's result back through the picker to the items list.
 * submit answers the confirmation and waits for the success toast. The list and picker fields
 * carry activities from one helper to the next within a test, and tearDown stops the scale that
 * the quick-mode tests start on port 19001.
 */
package rms.printdaily.com.recipeapp.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.Socket;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.ActivityLogin;
import rms.printdaily.com.recipeapp.activity.ActivityLoginTest;
import rms.printdaily.com.recipeapp.activity.ActivityMain;
import rms.printdaily.com.recipeapp.activity.inventory.Flow;
import rms.printdaily.com.recipeapp.activity.label.rawmat.ActivityLabelPrintingRawMat;
import rms.printdaily.com.recipeapp.activity.orders.goodsreceipt.ActivityReceivingHeader;
import rms.printdaily.com.recipeapp.activity.orders.goodsreceipt.ActivityReceivingItemManage;
import rms.printdaily.com.recipeapp.activity.orders.goodsreceipt.ActivityReceivingItems;
import rms.printdaily.com.recipeapp.activity.orders.goodsreceipt.ActivityReceivingPoList;
import rms.printdaily.com.recipeapp.activity.orders.goodsreceipt.ActivityReceivingSelectPoItem;
import rms.printdaily.com.recipeapp.activity.orders.goodsreceiptqm.ActivityReceivingPoListQuickMode;
import rms.printdaily.com.recipeapp.activity.orders.goodsreceiptqm.ActivityReceivingQuickMode;
import rms.printdaily.com.recipeapp.activity.outletops.OutletOpsTest;
import stubs.devices.DigitalScale;
import stubs.server.Store;

/** Goods receipt from the main menu's procurement group, signed in as admin (company c1, branch b1): PO00001 (flour 50, sugar 20,
 *  eggs 360; Fresh Farm Supplies) and PO00002 (durian 200) are approved; GRN00001 (D.O. SDO-1001) is in the seed.
 *  Quick mode weighs on the scale stand-in at 19001 (the seed's "Digital Scale 1"). */
@RunWith(RobolectricTestRunner.class)
public class GoodsReceiptTest {
    /**
     * Set only by the quick-mode tests that need a scale and null in the others, so tearDown stops
     * it only when a test created it.
     */
    DigitalScale scale;
    /**
     * Opened by the first header call in a test and reused by later ones, so a second receipt in
     * the same test must first return the header to this list.
     */
    ActivityReceivingPoList list;
    /**
     * Written by add and read by confirm, so confirm must follow the add that opened the form it
     * is confirming.
     */
    ActivityReceivingSelectPoItem picker;

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void tearDown() {
        // Each quick-mode test starts a new scale on the same port 19001, so the previous one has
        // to be stopped.
        if (scale != null) scale.stop();
        // Undoes the property that quickMode sets, so later tests get Robolectric's default
        // spinner selection again.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Scans po1's purchaseOrderItems for the line with this id and returns that line from the
     * server's data.
     */
    static JsonObject poItem(String id) {
        for (JsonElement e : Backend.server.db.get("purchaseorders", "po1").getAsJsonArray("purchaseOrderItems"))
            if (id.equals(Store.str(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
        // An unknown id fails the test with the id as its message instead of returning null.
        throw new AssertionError(id);
    }

    /**
     * Every test posts under its own D.O. number, so this picks out the GRN that the test created.
     */
    static JsonObject grn(String doNo) { return Backend.server.db.find("receivings", "supplierDoNo", doNo); }

    static List<JsonObject> labelsOf(JsonObject grn) {
        // A label belongs to a GRN when its grnId equals the GRN's id. An empty result means
        // nothing has been stocked in or printed for that GRN.
        return Backend.server.db.col("labels").stream().filter(l -> Store.str(grn, "id").equals(Store.str(l, "grnId"))).collect(Collectors.toList());
    }

    /**
     * Casts to TextView, so the id may also name an EditText; any other kind of view throws
     * ClassCastException.
     */
    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** The PO list's row → the header, which shows the PO's supplier. */
    ActivityReceivingHeader header(ActivityMain main, String poNo) {
        // Only the first call opens the list from the main menu. Later calls reuse it, and their
        // main argument is not used.
        if (list == null) list = Flow.open(main, R.id.btn_procurement, R.id.btn_procurement_grn);
        Flow.tapRow(list, poNo);
        ActivityReceivingHeader h = Flow.next(list);
        // The supplier name fills in only after the PO loads, so callers can read the header's
        // fields as soon as this returns.
        Backend.await(() -> !text(h, R.id.lbl_supplier_name).isEmpty());
        return h;
    }

    /** Header: supplier D.O. number, proceed; once the server accepts the number the items screen opens. */
    static ActivityReceivingItems items(ActivityReceivingHeader h, String doNo) {
        ((EditText) h.findViewById(R.id.txt_supplier_do)).setText(doNo);
        // Proceeding asks the server about the number, and the items screen starts only if the
        // server accepts it. The wait therefore ends only on acceptance.
        shadowOf(h).clickMenuItem(R.id.action_proceed);
        Backend.await(() -> shadowOf(h).peekNextStartedActivity() != null);
        return Flow.next(h);
    }

    /** Items → add → the PO item's row among the unfulfilled ones → the item form. */
    ActivityReceivingItemManage add(ActivityReceivingItems items, String item) {
        // Add opens the picker of the PO's items.
        shadowOf(items).clickMenuItem(R.id.action_add);
        picker = Flow.next(items);
        // An item already fully received is not listed here, as the end of the first test shows.
        Flow.tapRow(picker, item);
        return Flow.next(picker);
    }

    /** Item form → confirm; the result goes back through the picker to the items list. */
    void confirm(ActivityReceivingItems items, ActivityReceivingItemManage m) {
        // Confirm finishes the form only when its checks pass; a field error leaves the form open
        // and fails this assertion.
        shadowOf(m).clickMenuItem(R.id.action_confirm);
        assertTrue(m.isFinishing());
        // Results travel back one level at a time, form to picker and then picker to items, in the
        // reverse order of how the screens were started.
        Flow.returnTo(picker, m);
        Flow.returnTo(items, picker);
    }

    static void set(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

    /** Waits for the items screen's question with the message and presses the button (DialogInterface.BUTTON_POSITIVE / NEGATIVE). */
    static void answer(String message, int button) {
        // Polls until the latest dialog is a showing AlertDialog with exactly this message, so a
        // loading dialog or an earlier question does not match.
        OutletOpsTest.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(button).performClick();
        // Waits for the dialog to close, so the next step sees whatever screen or dialog the
        // answer leads to.
        Backend.await(() -> !d.isShowing());
    }

    /** Items → submit → yes; waits until the GRN is saved. */
    static void submit(ActivityReceivingItems items) {
        shadowOf(items).clickMenuItem(R.id.action_submit);
        answer(items.getString(R.string.confirm_submit_grn), DialogInterface.BUTTON_POSITIVE);
        // The success toast, not the dialog closing, is what marks the GRN as saved on the server.
        OutletOpsTest.await(() -> items.getString(R.string.item_received_grn_successful).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void receiptPostsAGrnShrinksThePoAndItsLabelsArePrinted() {
        // Full path: receive all 50 flour against PO00001, post it, print its labels, then start a
        // second receipt in which flour can no longer be picked.
        ActivityMain main = Flow.mainMenu();
        ActivityReceivingHeader h = header(main, "PO00001");
        assertEquals("Fresh Farm Supplies", text(h, R.id.lbl_supplier_name));
        assertFalse(h.findViewById(R.id.pnl_storage).isShown());   // stock-in on confirmation is off for c1
        ActivityReceivingItems items = items(h, "SDO-2001");

        ActivityReceivingItemManage m = add(items, "Wheat Flour");
        assertEquals("RM001", text(m, R.id.label_item_code));
        m.findViewById(R.id.lbl_quantity).performClick();          // the ordered 50 copied into the received quantity
        // Tapping the ordered quantity copies 50 into the received field, which shows it as a
        // decimal, 50.0.
        assertEquals("50.0", text(m, R.id.txt_quantity_fulfilled));
        set(m, R.id.txt_batch_no, "F-77");
        set(m, R.id.txt_temperature, "21");
        m.findViewById(R.id.btn_expiry_7day).performClick();
        // Worked out from today's date, so the expected value moves with the day the test runs, in
        // ISO yyyy-MM-dd form.
        String expiry = LocalDate.now().plusDays(7).toString();
        assertEquals(expiry, text(m, R.id.txt_expiry_date));
        confirm(items, m);
        // Fails if the confirmed line does not appear in the items list.
        Flow.row(items, "Wheat Flour");

        submit(items);
        JsonObject g = grn("SDO-2001");
        assertEquals("CONFIRMED", Store.str(g, "status"));
        // The GRN has only the flour line, so index 0 is that line.
        JsonObject line = Store.arr(g, "itemList").get(0).getAsJsonObject();
        assertEquals("it-flour", Store.str(line, "itemId"));
        // The 1e-9 delta allows for quantities stored as doubles.
        assertEquals(50, Store.num(line, "quantity"), 1e-9);
        assertEquals("F-77", Store.str(line, "batchNo"));
        assertEquals(expiry, Store.str(line, "expiryDate"));
        // po1's flour line, poi1, now counts the 50 as fulfilled, so nothing is left to receive
        // for it.
        assertEquals(50, Store.num(poItem("poi1"), "quantityFulfilled"), 1e-9);
        assertTrue(labelsOf(g).isEmpty());                           // nothing stocked in at receipt

        // Answering yes finishes the items screen and starts the raw-material label printing
        // screen from it.
        answer("Do you want to print label now?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(items.isFinishing());
        Flow.returnTo(h, items);                                     // the header closes with OK, the PO list reloads
        assertTrue(h.isFinishing());
        // The printing screen was started by the items screen, so it is taken from there even
        // though the header has already returned.
        ActivityLabelPrintingRawMat print = Flow.next(items);
        Flow.row(print, "Wheat Flour");
        // The printing screen is tied to the GRN just posted, through its receiving number.
        assertEquals(Store.str(g, "receivingNo"), text(print, R.id.txt_grnno));
        print.findViewById(R.id.btn_print).performClick();
        // The GRN was posted without labels, so the label appears only once printing creates it;
        // wait for it.
        Backend.await(() -> !labelsOf(g).isEmpty());
        assertEquals("F-77", Store.str(labelsOf(g).get(0), "batchNo"));
        assertEquals(50, Store.num(labelsOf(g).get(0), "quantity"), 1e-9);

        Flow.returnTo(list, h);                                      // flour is fully received: only sugar and eggs are left to pick
        // A second receipt on the same PO needs a new D.O. number, because the header refuses one
        // that was already received.
        ActivityReceivingItems next = items(header(main, "PO00001"), "SDO-2002");
        shadowOf(next).clickMenuItem(R.id.action_add);
        picker = Flow.next(next);
        Flow.row(picker, "Castor Sugar");
        // Once sugar's row has appeared the picker has loaded, and no row in it may read Wheat
        // Flour.
        assertFalse(Backend.texts(picker.findViewById(R.id.detail_list)).contains("Wheat Flour"));
    }

    @Test
    public void withStockInUponConfirmationTheReceivedLineGoesIntoTheChosenStorage() {
        // Turns on stock-in upon confirmation for company c1 before anyone signs in, so the header
        // shows the storage panel.
        Backend.start().db.get("companies", "c1").addProperty("setting_Grn_StockInUponConfirmation", true);
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();   // signs in on this backend (Flow.mainMenu starts a fresh one)
        // Takes the login's own started activity off the queue, so it is not mistaken later for a
        // screen this test opened.
        shadowOf(login).getNextStartedActivity();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, ActivityLoginTest.signInToMain(login, "admin", "admin123")).setup().get();
        ActivityReceivingHeader h = header(main, "PO00001");
        Spinner storage = h.findViewById(R.id.dd_storage);
        assertTrue(h.findViewById(R.id.pnl_storage).isShown());
        storage.setSelection(1);                                     // Chiller HQ
        assertEquals("Chiller HQ", storage.getSelectedItem().toString());
        ActivityReceivingItems items = items(h, "SDO-3001");
        ActivityReceivingItemManage m = add(items, "Castor Sugar");
        set(m, R.id.txt_quantity_fulfilled, "12.5");
        confirm(items, m);

        submit(items);
        JsonObject g = grn("SDO-3001");
        List<JsonObject> in = labelsOf(g);
        // With stock-in on, posting the GRN itself creates one IN label for its single line.
        assertEquals(1, in.size());
        assertEquals("IN", Store.str(in.get(0), "status"));
        // st-rm2 is the id of the storage chosen at index 1 of the spinner.
        assertEquals("st-rm2", Store.str(in.get(0), "storageId"));
        assertEquals(12.5, Store.num(in.get(0), "quantity"), 1e-9);
        assertEquals(12.5, Store.num(poItem("poi2"), "quantityFulfilled"), 1e-9);

        // Answering no skips printing. The items screen still finishes with RESULT_OK, but it
        // starts nothing.
        answer("Do you want to print label now?", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(items.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(items).getResultCode());
        assertNull(shadowOf(items).getNextStartedActivity());
    }

    @Test
    public void headerRefusesAnEmptyOrAlreadyReceivedSupplierDoNumber() {
        ActivityReceivingHeader h = header(Flow.mainMenu(), "PO00001");
        // Proceeding with the D.O. field empty sets an error on the field.
        shadowOf(h).clickMenuItem(R.id.action_proceed);
        assertEquals("Supplier D.O. Number is required.", ((EditText) h.findViewById(R.id.txt_supplier_do)).getError().toString());

        set(h, R.id.txt_supplier_do, "SDO-1001");                  // GRN00001's
        shadowOf(h).clickMenuItem(R.id.action_proceed);
        // The server refuses a number already used by a GRN and the screen shows a toast.
        // String.valueOf turns the null seen before any toast into the text "null", so the wait
        // keeps polling.
        Backend.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("SDO-1001 has been received before"));
        // No items screen was started, and the header stays open for another number.
        assertNull(shadowOf(h).getNextStartedActivity());
        assertFalse(h.isFinishing());
    }

    @Test
    public void itemFormNeedsAQuantityAndARejectReasonAndARejectedLineLeavesThePoOpen() {
        ActivityReceivingItems items = items(header(Flow.mainMenu(), "PO00001"), "SDO-4001");
        shadowOf(items).clickMenuItem(R.id.action_submit);          // nothing received yet
        Backend.await(() -> Flow.shown(items).contains("You must receive at least ONE item."));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());   // the loading dialog, closed: no question asked

        ActivityReceivingItemManage m = add(items, "Wheat Flour");
        // Confirming with the received quantity still empty sets an error and keeps the form open.
        shadowOf(m).clickMenuItem(R.id.action_confirm);
        assertEquals("Quantity Received is required.", ((EditText) m.findViewById(R.id.txt_quantity_fulfilled)).getError().toString());
        set(m, R.id.txt_quantity_fulfilled, "5");
        // Marking the line rejected makes the reject reason a required field.
        m.findViewById(R.id.rb_rejected).performClick();
        shadowOf(m).clickMenuItem(R.id.action_confirm);
        assertEquals("You must enter the Reject Reason", ((EditText) m.findViewById(R.id.txt_reject_remarks)).getError().toString());
        assertFalse(m.isFinishing());
        set(m, R.id.txt_reject_remarks, "Wet bags");
        confirm(items, m);

        submit(items);
        JsonObject line = Store.arr(grn("SDO-4001"), "itemList").get(0).getAsJsonObject();
        assertTrue(Store.bool(line, "isRejected"));
        assertEquals("Wet bags", Store.str(line, "rejectRemark"));
        // A rejected line adds nothing to poi1's fulfilled quantity, so the PO still has the full
        // 50 open.
        assertEquals(0, Store.num(poItem("poi1"), "quantityFulfilled"), 1e-9);
    }

    @Test
    public void itemFormTakesALoneDecimalPointAsNoQuantity() {
        ActivityReceivingItems items = items(header(Flow.mainMenu(), "PO00001"), "SDO-4002");
        ActivityReceivingItemManage m = add(items, "Wheat Flour");
        set(m, R.id.txt_quantity_fulfilled, ".");
        shadowOf(m).clickMenuItem(R.id.action_confirm);
        assertEquals("Quantity Received is required.", ((EditText) m.findViewById(R.id.txt_quantity_fulfilled)).getError().toString());
        assertFalse(m.isFinishing());
    }

    // ---- quick mode ----------------------------------------------------------------------------------------------

    /** Main menu → procurement → GRN quick mode → PO00002 → the quick-mode screen with its scales and PO items loaded. */
    static ActivityReceivingQuickMode quickMode() {
        // as on a device, a spinner tells its listener of a selection at layout and only when it changed (Robolectric's
        // default calls it on every setSelection, and this screen's listener sets the selection again)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Quick mode has its own PO list, reached through a separate procurement button.
        ActivityReceivingPoListQuickMode qlist = Flow.open(Flow.mainMenu(), R.id.btn_procurement, R.id.btn_procurement_grn_qm);
        Flow.tapRow(qlist, "PO00002");
        ActivityReceivingQuickMode q = Flow.next(qlist);
        // The start button shows only after the scales and PO items have loaded.
        OutletOpsTest.await(() -> q.findViewById(R.id.btn_start).isShown());
        assertEquals("Durian Valley Orchard", text(q, R.id.lbl_supplier_name));
        // The first scale and PO item are the ones preselected when the screen opens.
        assertEquals("Digital Scale 1", ((Spinner) q.findViewById(R.id.dd_smartscale)).getSelectedItem().toString());
        assertEquals("Durian Musang King", ((Spinner) q.findViewById(R.id.dd_rawmat)).getSelectedItem().toString());
        return q;
    }

    /** Start: connects to the scale, then the server opens a GRN whose number shows. */
    static JsonObject start(ActivityReceivingQuickMode q, String doNo) {
        set(q, R.id.txt_supplier_do_no, doNo);
        q.findViewById(R.id.btn_start).performClick();
        // The complete button shows once the scale is connected and the server has opened the GRN.
        OutletOpsTest.await(() -> q.findViewById(R.id.btn_complete).isShown());
        JsonObject g = grn(doNo);
        assertEquals(Store.str(g, "receivingNo"), text(q, R.id.lbl_grn_no));
        // A quick-mode GRN stays OPEN until it is completed with no lines, which cancels it.
        assertEquals("OPEN", Store.str(g, "status"));
        return g;
    }

    /**
     * Complete asks for confirmation in a dialog. Its confirm button is pressed straight after the
     * click, without waiting, so the dialog must already be the latest one.
     */
    static void complete(ActivityReceivingQuickMode q) {
        q.findViewById(R.id.btn_complete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void quickModeRecordsEachWeightAsALabelledLineAndCompletes() throws Exception {
        (scale = new DigitalScale(19001, List.of())).start();
        ActivityReceivingQuickMode q = quickMode();
        JsonObject g = start(q, "SDO-5001");

        // Each weight the scale sends becomes one GRN line. Waiting for the first line keeps the
        // two weights from being read together.
        scale.send(12.5);
        OutletOpsTest.await(() -> Store.arr(g, "itemList").size() == 1);
        scale.send(11.25);
        OutletOpsTest.await(() -> Store.arr(g, "itemList").size() == 2 && Backend.texts(q.findViewById(R.id.lst_grn_items)).contains("11.25"));
        JsonObject line = Store.arr(g, "itemList").get(0).getAsJsonObject();
        assertEquals("it-durian", Store.str(line, "itemId"));
        assertEquals(12.5, Store.num(line, "quantity"), 1e-9);
        // Each weighed line is labelled as soon as it is recorded, so two weights give two labels.
        assertEquals(2, labelsOf(g).size());
        assertTrue(Backend.texts(q.findViewById(R.id.lst_grn_items)).contains(Store.str(line, "serialNo")));
        JsonObject poi4 = Backend.server.db.get("purchaseorders", "po2").getAsJsonArray("purchaseOrderItems").get(0).getAsJsonObject();
        // Both weights count against po2's first item: 12.5 + 11.25 = 23.75.
        assertEquals(23.75, Store.num(poi4, "quantityFulfilled"), 1e-9);

        complete(q);
        OutletOpsTest.await(q::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(q).getResultCode());
        assertEquals("OPEN", Store.str(g, "status"));                // completing with lines makes no server call
    }

    @Test
    public void quickModeSkipsAScaleLineThatIsNotAWeight() throws Exception {
        // Adds a method that writes one raw text line, ending in CR LF, to every connected client.
        // It uses the inherited clients list and locks each socket while it writes and flushes.
        class Scale extends DigitalScale {
            Scale() { super(19001, List.of()); }
            void line(String text) throws IOException {
                for (Socket c : clients) synchronized (c) { c.getOutputStream().write((text + "\r\n").getBytes()); c.getOutputStream().flush(); }
            }
        }
        Scale s = new Scale();
        (scale = s).start();
        ActivityReceivingQuickMode q = quickMode();
        JsonObject g = start(q, "SDO-5002");
        // A status line that carries no number must be skipped, so only the 12.5 sent after it
        // makes a line.
        s.line("ST,GS");
        s.send(12.5);
        OutletOpsTest.await(() -> Store.arr(g, "itemList").size() == 1);
        assertEquals(12.5, Store.num(Store.arr(g, "itemList").get(0).getAsJsonObject(), "quantity"), 1e-9);
    }

    @Test
    public void quickModeCompletedWithoutWeightsCancelsItsGrn() throws Exception {
        (scale = new DigitalScale(19001, List.of())).start();
        ActivityReceivingQuickMode q = quickMode();
        JsonObject g = start(q, "SDO-6001");
        // Completing with no weights recorded cancels the GRN on the server, unlike completing
        // with lines.
        complete(q);
        OutletOpsTest.await(q::isFinishing);
        assertEquals("CANCELLED", Store.str(g, "status"));
    }

    @Test
    public void quickModeNeedsASupplierDoNumber() {
        ActivityReceivingQuickMode q = quickMode();
        // Counts receivings before Start, so the check below can show that no GRN was opened.
        int before = Backend.server.db.col("receivings").size();
        q.findViewById(R.id.btn_start).performClick();
        // Start without a D.O. number names the missing field in a toast and stays on the start
        // step.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("- Supplier D/O Number."));
        assertTrue(q.findViewById(R.id.btn_start).isShown());
        Backend.await(() -> true);
        assertEquals(before, Backend.server.db.col("receivings").size());
    }
}
