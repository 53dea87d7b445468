/*
 * Robolectric tests drive the delivery-order screens against the stub server: status lists and
 * scanning, driver assignment, stock out with its expired, FIFO and tolerance questions, approval
 * under the credit limit rule, cancelling, quick mode built from a sales order or a stock
 * transfer, transporter checks, delivery with a photo, and approvals opened from notifications.
 * The helpers chain screen steps: list loads a filtered list, open goes from a list row to the
 * manage screen, and stockOut and assignDriver run a sub-screen and come back. setUp starts the
 * backend before each test, and every test signs in, directly or through stockOutOfDO00003. The
 * results are read back from the server's records through dO and line.
 */
package rms.printdaily.com.recipeapp.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rms.printdaily.com.recipeapp.activity.orders.Screens.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.inventory.Flow;
import rms.printdaily.com.recipeapp.activity.orders.deliveryorder.ActivityDeliveryOrderList;
import rms.printdaily.com.recipeapp.activity.orders.deliveryorder.ActivityDeliveryOrderManage;
import rms.printdaily.com.recipeapp.activity.orders.deliveryorder.ActivityDeliveryOrderProductList;
import rms.printdaily.com.recipeapp.activity.orders.deliveryorder.ActivityDeliveryOrderSelectDriver;
import rms.printdaily.com.recipeapp.activity.orders.deliveryorder.approval.ActivityDeliveryOrderCreditLimitApproval;
import rms.printdaily.com.recipeapp.activity.orders.deliveryorder.approval.ActivityDeliveryOrderRequestCreditApproval;
import rms.printdaily.com.recipeapp.activity.orders.deliveryorderquickmode.ActivityDOQMManage;
import rms.printdaily.com.recipeapp.activity.orders.deliveryorderquickmode.ActivityDOQMProductList;
import rms.printdaily.com.recipeapp.activity.orders.deliveryorderquickmode.ActivityDOQMSOSTSelectList;
import rms.printdaily.com.recipeapp.activity.orders.deliveryorderquickmode.FragmentDOQMStockTransfer;
import rms.printdaily.com.recipeapp.activity.orders.deliveryordertpt.ActivityDeliveryOrderDeliver;
import rms.printdaily.com.recipeapp.activity.orders.deliveryordertpt.ActivityDeliveryOrderStockOut;
import rms.printdaily.com.recipeapp.activity.orders.deliveryordertpt.ActivityDeliveryOrderTptList;
import rms.printdaily.com.recipeapp.activity.orders.deliveryorderquickmode.approval.ActivityDOQMCreditLimitApproval;
import rms.printdaily.com.recipeapp.activity.orders.deliveryorderquickmode.approval.ActivityDOQMRequestCreditApproval;
import rms.printdaily.com.recipeapp.helper.HelperNotification;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.modules.multipleimageselect.models.Image;
import rms.printdaily.com.recipeapp.service.RmsBackgroundUploadService;
import stubs.server.Server;
import stubs.server.Store;

/** Delivery orders from the logistics menu: status lists, driver, stock out, approval with the credit rule, quick mode, transporter. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryOrderTest {
    /**
     * Runs before every test so each starts with a fresh backend.
     */
    @Before
    public void setUp() { Backend.start(); }

    /**
     * Finds the order record in the deliveryorders collection by its deliveryOrderNo.
     */
    static JsonObject dO(String no) { return Backend.server.db.find("deliveryorders", "deliveryOrderNo", no); }

    /**
     * Returns the order's first product line only; callers check quantityStockedOut on it.
     */
    static JsonObject line(String no) { return dO(no).getAsJsonArray("deliveryOrderProducts").get(0).getAsJsonObject(); }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * Resolves the title string resource and answers the dialog with that title, pressing the
     * given button.
     */
    static void answer(Activity a, int title, int button) { Flow.answer(a.getString(title), button); }

    /** The list with the given status filter (0: its default, today). */
    static ActivityDeliveryOrderList list(int filter) {
        // Started with no intent, as from the menu.
        ActivityDeliveryOrderList l = start(ActivityDeliveryOrderList.class, null);
        // Waits until rows reports a count of zero or more for the default list, before any filter
        // is applied.
        Backend.await(() -> rows(l, R.id.detail_list) >= 0);
        if (filter != 0) {
            // The current adapter is kept so the wait below can tell when the filtered load has
            // replaced it. Comparing instances rather than row counts still works when both lists
            // hold the same number of rows.
            RecyclerView.Adapter<?> before = ((RecyclerView) l.findViewById(R.id.detail_list)).getAdapter();
            shadowOf(l).clickMenuItem(filter);
            Backend.await(() -> ((RecyclerView) l.findViewById(R.id.detail_list)).getAdapter() != before);
        }
        return l;
    }

    /** Opens the order's row from a list (the main list or the transporter's). */
    static ActivityDeliveryOrderManage open(Activity l, String no) {
        // The row may arrive after the list loads, so the helper waits for it before clicking.
        Backend.await(() -> find(l, R.id.detail_list, no) != null);
        row(l, R.id.detail_list, no).performClick();
        ActivityDeliveryOrderManage m = next(l, ActivityDeliveryOrderManage.class);
        // The manage screen counts as loaded once its number label shows the order's number.
        Backend.await(() -> no.equals(text(m, R.id.lbl_do_no)));
        return m;
    }

    /** From a product list: the stock-out screen, one label scanned, its message, back to the list. */
    static String stockOut(Activity products, String serial) {
        // The stock-out menu action is used only once the product list has rows.
        Backend.await(() -> rows(products, R.id.detail_list) > 0);
        shadowOf(products).clickMenuItem(R.id.action_stock_out);
        ActivityDeliveryOrderStockOut s = next(products, ActivityDeliveryOrderStockOut.class);
        Flow.scan(s, serial);
        // The scan ends in one of two labels: the success message or the error message.
        Backend.await(() -> s.findViewById(R.id.lbl_success_msg).getVisibility() == View.VISIBLE || s.findViewById(R.id.lbl_error_msg).getVisibility() == View.VISIBLE);
        // An error is returned prefixed with ERROR, so one string tells callers which label
        // showed. The transporter test expects a result like ERROR Serial FG0001 was not stocked
        // out for this D.O.
        String msg = s.findViewById(R.id.lbl_success_msg).getVisibility() == View.VISIBLE ? text(s, R.id.lbl_success_msg) : "ERROR " + text(s, R.id.lbl_error_msg);
        // Backing out of the stock-out screen and then calling back returns control to the product
        // list for the next scan.
        s.onBackPressed();
        back(products, s);
        return msg;
    }

    /** From a manage screen: the driver list, Dan Driver picked and confirmed, back with the driver shown. */
    static void assignDriver(Activity m) {
        m.findViewById(R.id.btn_assign_driver).performClick();
        ActivityDeliveryOrderSelectDriver d = next(m, ActivityDeliveryOrderSelectDriver.class);
        Backend.await(() -> find(d, R.id.detail_list, "Dan Driver") != null);
        row(d, R.id.detail_list, "Dan Driver").performClick();
        answer(d, R.string.select_driver, AlertDialog.BUTTON_POSITIVE);
        closes(d);
        back(m, d);
        // The manage screen shows the driver's name in capitals, unlike the row that was tapped.
        Backend.await(() -> "DAN DRIVER".equals(text(m, R.id.lbl_driver_name)));
    }

    @Test
    public void listShowsTodaysOrdersAndEachStatusFilter() {
        signIn("admin", "admin123");
        ActivityDeliveryOrderList l = list(0);
        Backend.await(() -> find(l, R.id.detail_list, "DO00001") != null);
        assertNull(find(l, R.id.detail_list, "DO00002"));   // delivers in 2099
        ActivityDeliveryOrderList a = list(R.id.action_show_approved);
        // The approved filter holds exactly one order, DO00002.
        assertEquals(1, rows(a, R.id.detail_list));
        assertTrue(Backend.texts(a.findViewById(R.id.detail_list)).contains("DO00002"));
        // The confirmed filter holds three orders.
        assertEquals(3, rows(list(R.id.action_show_confirmed), R.id.detail_list));
    }

    @Test
    public void listLoadAnsweredWithAnEmptyErrorBodyIsReportedAndSearchAndScanStillWork() {
        signIn("admin", "admin123");
        // The default list request answers 500 with a JSON null body, the empty error body the
        // test name refers to.
        Backend.server.on("GET", "deliveryorders/list/mobile/today", r -> { throw new Server.Fail(500, JsonNull.INSTANCE); });
        ActivityDeliveryOrderList l = start(ActivityDeliveryOrderList.class, null);
        String failed = l.getString(R.string.loading_failed);
        // Matched by prefix, because the toast may carry more text after the loading_failed
        // string.
        Backend.await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(failed));
        // Search must still run on a list that never loaded.
        l.onQueryTextChange("DO");
        shadowOf(l).clickMenuItem(R.id.action_qr_scan);
        Flow.scanned(l, "DO00001");
        // DO00001 opens from a loaded list in another test, but here, after the failed load, its
        // scan is reported as not found.
        assertEquals("Delivery Order (DO00001) cannot be found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void transporterListThatFailedToLoadReportsAScannedOrderAsNotFound() {
        signIn("driver", "driver123");
        HelperPrefs.SetPref("TOKEN", "expired");   // the session has ended: the load is refused
        ActivityDeliveryOrderTptList t = start(ActivityDeliveryOrderTptList.class, null);
        String failed = t.getString(R.string.loading_failed);
        Backend.await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(failed));
        shadowOf(t).clickMenuItem(R.id.action_qr_scan);
        // After the refused load, the transporter list reports even a scanned order as not found.
        Flow.scanned(t, "DO00005");
        assertEquals("Delivery Order (DO00005) cannot be found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannedOrderNumberOpensItsOrderAndAnUnknownOneIsReported() {
        signIn("admin", "admin123");
        ActivityDeliveryOrderList l = list(0);
        shadowOf(l).clickMenuItem(R.id.action_qr_scan);
        // An unknown number gives a toast and no new screen.
        Flow.scanned(l, "DO09999");
        assertEquals("Delivery Order (DO09999) cannot be found.", ShadowToast.getTextOfLatestToast());
        shadowOf(l).clickMenuItem(R.id.action_qr_scan);
        Flow.scanned(l, "DO00001");
        // A known number opens its manage screen straight from the scan.
        ActivityDeliveryOrderManage m = next(l, ActivityDeliveryOrderManage.class);
        Backend.await(() -> "CONFIRMED".equals(text(m, R.id.lbl_status)));
    }

    @Test
    public void driverIsAssignedFromTheOrder() {
        signIn("admin", "admin123");
        ActivityDeliveryOrderManage m = open(list(0), "DO00001");
        assignDriver(m);
        // The driver chosen in assignDriver is stored on the order as user u6.
        assertEquals("u6", Store.str(dO("DO00001"), "driverUserId"));
    }

    @Test
    public void labelStockedOutFromTheProductListCountsOnItsLine() {
        signIn("admin", "admin123");
        ActivityDeliveryOrderManage m = open(list(0), "DO00001");
        shadowOf(m).clickMenuItem(R.id.action_products);
        ActivityDeliveryOrderProductList p = next(m, ActivityDeliveryOrderProductList.class);
        // Stocking out the label FG0001 against the order's line reports 10 PCS.
        assertEquals("[FG0001] Stocked out 10 PCS", stockOut(p, "FG0001"));
        Backend.await(() -> "10".equals(text(p, R.id.lbl_qty_stockout)));   // reloaded
        // The server adds the 10 PCS to the line's stocked-out quantity.
        assertEquals(10.0, line("DO00001").get("quantityStockedOut").getAsDouble(), 0.001);
        // The label itself is marked OUT.
        assertEquals("OUT", Store.str(Backend.server.db.find("labels", "serialNo", "FG0001"), "status"));
    }

    @Test
    public void answeringAStockOutQuestionAfterAnotherLabelWasScannedStocksOutTheAskedLabel() {
        ActivityDeliveryOrderStockOut s = stockOutOfDO00003();
        Flow.scan(s, "RM0013");   // expired: asked
        Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "EXPIRED ITEM".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // The expired question is kept so it can be answered after another scan has come in.
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        Flow.scan(s, "RM9999");   // scanned while the question is open
        // The second scan is handled while the first question is still open and shows its own
        // error.
        Backend.await(() -> "Invalid serial no: RM9999".equals(text(s, R.id.lbl_error_msg)));
        // Answering the earlier dialog must still act on RM0013, not on the serial scanned last.
        expired.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Flow.answer("F.I.F.O", AlertDialog.BUTTON_NEGATIVE);
        Flow.answer("TOLERENCE EXCEEDED", AlertDialog.BUTTON_NEGATIVE);
        // After all three questions are answered No, RM0013 is stocked out.
        Backend.await(() -> "[RM0013] Stocked out 25 KG".equals(text(s, R.id.lbl_success_msg)));
        assertEquals("OUT", Store.str(Backend.server.db.find("labels", "serialNo", "RM0013"), "status"));
    }

    @Test
    public void approvingBeforeEveryLineIsStockedOutShowsThePrecheckAndNoLeavesItConfirmed() {
        signIn("admin", "admin123");
        ActivityDeliveryOrderManage m = open(list(0), "DO00001");
        shadowOf(m).clickMenuItem(R.id.action_approve);
        // Confirming the approve question runs the precheck on the server side.
        answer(m, R.string.approve_delivery_order, AlertDialog.BUTTON_POSITIVE);
        Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && m.getString(R.string.delivery_criteria_not_fulfilled).contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // The precheck message states that not every product is fully stocked out.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Not every product has been stocked out in full."));
        answer(m, R.string.delivery_criteria_not_fulfilled, AlertDialog.BUTTON_NEGATIVE);
        // Answering No leaves the order as it was.
        assertEquals("CONFIRMED", Store.str(dO("DO00001"), "status"));
    }

    @Test
    public void approvingOverTheCreditLimitAsACreditApproverApprovesAfterTheCreditScreen() {
        signIn("admin", "admin123");
        // The order's total is 20 x 6.50 = 130, over the debtor's limit of 100, so approval needs
        // the credit step.
        ActivityDeliveryOrderManage m = open(list(R.id.action_show_confirmed), "DO00004");   // Hotel Beta: limit 100, 20 x 6.50
        shadowOf(m).clickMenuItem(R.id.action_approve);
        answer(m, R.string.approve_delivery_order, AlertDialog.BUTTON_POSITIVE);
        ActivityDeliveryOrderCreditLimitApproval a = next(m, ActivityDeliveryOrderCreditLimitApproval.class);   // httpStatusCode 300
        // Reaching the credit screen has not yet changed the order; the approve button there does.
        assertEquals("CONFIRMED", Store.str(dO("DO00004"), "status"));
        a.findViewById(R.id.btn_approve).performClick();
        back(m, a);   // approve/{id}/1
        Backend.await(() -> "APPROVED".equals(text(m, R.id.lbl_status)));
        // approvedBy holds the display name of the user signed in.
        assertEquals("Admin User", Store.str(dO("DO00004"), "approvedBy"));
    }

    /**
     * Signed in as dispatch, the same over-limit approval ends in a request screen instead of the
     * credit screen; once the limit is raised, a second approval goes through.
     */
    @Test
    public void approvingOverTheCreditLimitWithoutTheCreditRightRequestsApprovalAndStaysConfirmedUntilApprovedAgain() {
        signIn("dispatch", "dispatch123");
        ActivityDeliveryOrderManage m = open(list(R.id.action_show_confirmed), "DO00004");
        shadowOf(m).clickMenuItem(R.id.action_approve);
        answer(m, R.string.approve_delivery_order, AlertDialog.BUTTON_POSITIVE);
        ActivityDeliveryOrderRequestCreditApproval q = next(m, ActivityDeliveryOrderRequestCreditApproval.class);   // httpStatusCode 350
        // The request screen shows the order's debtor and number.
        assertEquals("Hotel Beta", text(q, R.id.lbl_debtor_name));
        assertEquals("DO00004", text(q, R.id.lbl_so_no));
        q.findViewById(R.id.btn_yes).performClick();
        back(m, q);   // confirm/{id}, then requestcreditlimitapproval/{id}
        // Sending the request only sets the flag; the status stays as it was.
        Backend.await(() -> Store.bool(dO("DO00004"), "creditApprovalRequested"));
        assertEquals("CONFIRMED", Store.str(dO("DO00004"), "status"));
        Backend.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Your request for approval has been sent."));
        Backend.server.db.get("debtors", "d2").addProperty("creditLimit", 1000);   // Hotel Beta's limit raised meanwhile
        shadowOf(m).clickMenuItem(R.id.action_approve);
        answer(m, R.string.approve_delivery_order, AlertDialog.BUTTON_POSITIVE);
        // With the limit at 1000 the total of 130 is within it, so the next approval succeeds
        // directly.
        Backend.await(() -> m.getString(R.string.do_approved).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("APPROVED", Store.str(dO("DO00004"), "status"));
    }

    @Test
    public void shippingAQuickModeOrderOverTheCreditLimitWithoutTheCreditRightRequestsApprovalAndStaysWip() {
        signIn("clerk", "clerk123");
        ActivityDeliveryOrderList l = list(R.id.action_show_active);
        Backend.await(() -> find(l, R.id.detail_list, "DO00006") != null);   // W.I.P, Hotel Beta: limit 100, 20 x 6.50
        row(l, R.id.detail_list, "DO00006").performClick();
        ActivityDOQMManage m = next(l, ActivityDOQMManage.class);
        Backend.await(() -> "W.I.P".equals(text(m, R.id.lbl_status)));
        shadowOf(m).clickMenuItem(R.id.action_complete);
        // The Status Update question is confirmed to attempt shipping.
        Flow.answer("Status Update", AlertDialog.BUTTON_POSITIVE);
        // The clerk lacks the credit right, so the over-limit order leads to the request screen.
        ActivityDOQMRequestCreditApproval q = next(m, ActivityDOQMRequestCreditApproval.class);   // httpStatusCode 350
        assertEquals("DO00006", text(q, R.id.lbl_so_no));
        q.findViewById(R.id.btn_yes).performClick();
        back(m, q);   // quickmode/requestcreditlimitapproval/{id}
        Backend.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Your request for approval has been sent."));
        // The request flag is set while the order stays W.I.P.
        assertTrue(Store.bool(dO("DO00006"), "creditApprovalRequested"));
        assertEquals("W.I.P", Store.str(dO("DO00006"), "status"));
    }

    @Test
    public void cancellingMovesTheOrderOutOfTheConfirmedList() {
        // Cancels confirmed order DO00003 and checks that a freshly loaded confirmed list no
        // longer shows it.
        signIn("admin", "admin123");
        ActivityDeliveryOrderManage m = open(list(R.id.action_show_confirmed), "DO00003");
        shadowOf(m).clickMenuItem(R.id.action_cancel);
        answer(m, R.string.cancel_delivery_order, AlertDialog.BUTTON_POSITIVE);
        Backend.await(() -> "CANCELLED".equals(text(m, R.id.lbl_status)));
        // A newly built confirmed list must not show the cancelled order.
        assertNull(find(list(R.id.action_show_confirmed), R.id.detail_list, "DO00003"));
    }

    @Test
    public void quickModeOrderFromASalesOrderIsStockedOutGivenADriverAndShipped() {
        signIn("admin", "admin123");
        ActivityDeliveryOrderList l = list(0);
        shadowOf(l).clickMenuItem(R.id.action_create_quickmode);
        ActivityDOQMSOSTSelectList s = next(l, ActivityDOQMSOSTSelectList.class);
        // The list view exists only once the tabs are built, so its presence is checked before
        // searching it.
        Backend.await(() -> s.findViewById(R.id.detail_list) != null && find(s, R.id.detail_list, "SO00001") != null);   // the tabs come after both lists loaded
        row(s, R.id.detail_list, "SO00001").performClick();
        // The dialog's OK button creates the quick-mode order from the chosen sales order.
        ShadowDialog.getLatestDialog().findViewById(R.id.lil_btn_ok).performClick();
        ActivityDOQMManage q = next(s, ActivityDOQMManage.class);
        Backend.await(() -> "W.I.P".equals(text(q, R.id.lbl_status)));
        // The new order's number is read from the screen, since the server assigns it.
        String no = text(q, R.id.lbl_do_no);
        assertEquals("SO00001", text(q, R.id.lbl_linked_docno));
        // Linking the sales order moves it to IN PROCESS.
        assertEquals("IN PROCESS", Store.str(Backend.server.db.find("salesorders", "salesOrderNo", "SO00001"), "status"));

        shadowOf(q).clickMenuItem(R.id.action_products);
        ActivityDOQMProductList p = next(q, ActivityDOQMProductList.class);
        assertEquals("[FG0001] Stocked out 10 PCS", stockOut(p, "FG0001"));   // docType DOQM
        // Back from the product list to the manage screen, which then assigns the driver and
        // completes the order.
        p.onBackPressed();
        back(q, p);
        assignDriver(q);
        shadowOf(q).clickMenuItem(R.id.action_complete);
        Flow.answer("Status Update", AlertDialog.BUTTON_POSITIVE);
        // With stock out and driver in place, completing ships the order.
        Backend.await(() -> "SHIPPED".equals(text(q, R.id.lbl_status)));
        assertEquals(10.0, line(no).get("quantityStockedOut").getAsDouble(), 0.001);
        assertEquals("u6", Store.str(dO(no), "driverUserId"));
    }

    @Test
    public void quickModeOrderFromAStockTransferStocksOutTheTransfersItem() {
        signIn("admin", "admin123");
        ActivityDeliveryOrderList l = list(0);
        shadowOf(l).clickMenuItem(R.id.action_create_quickmode);
        // A controller is built from the intent that the list started, so the activity can be
        // recreated.
        ActivityController<ActivityDOQMSOSTSelectList> c = Robolectric.buildActivity(ActivityDOQMSOSTSelectList.class, shadowOf(l).getNextStartedActivity()).setup();
        // Waits until the stock-transfer tab has a view before the recreation.
        Backend.await(() -> c.get().getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FragmentDOQMStockTransfer && f.getView() != null));
        c.recreate();   // rotated: the system rebuilds both tabs
        ActivityDOQMSOSTSelectList s = c.get();
        // After recreation the tab is waited for again, since the old fragment views are gone.
        Backend.await(() -> s.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FragmentDOQMStockTransfer && f.getView() != null));
        View tab = s.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof FragmentDOQMStockTransfer).findFirst().get().getView();
        RecyclerView rv = tab.findViewById(R.id.detail_list);
        // Measuring and laying out the list at 1080 by 6000 makes the RecyclerView create views
        // for its rows, which getChildCount and getChildAt read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        assertEquals(1, rv.getChildCount());   // ST00001 has its D.O. already
        assertTrue(Backend.texts(rv).contains("ST00002"));
        // The only row is ST00002, checked above.
        rv.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lil_btn_ok).performClick();
        ActivityDOQMManage q = next(s, ActivityDOQMManage.class);
        Backend.await(() -> "ST00002".equals(text(q, R.id.lbl_linked_docno)));
        // Creating from the transfer makes a W.I.P order linked to ST00002.
        assertEquals("W.I.P", Store.str(Backend.server.db.find("deliveryorders", "stockTransferNo", "ST00002"), "status"));
        shadowOf(q).clickMenuItem(R.id.action_products);
        ActivityDOQMProductList p = next(q, ActivityDOQMProductList.class);
        Backend.await(() -> find(p, R.id.detail_list, "Castor Sugar") != null);   // the transfer's raw material
        // The transfer's raw-material label is stocked out in KG.
        assertEquals("[RM0003] Stocked out 10 KG", stockOut(p, "RM0003"));
        assertEquals("OUT", Store.str(Backend.server.db.find("labels", "serialNo", "RM0003"), "status"));
    }

    @Test
    public void transporterVerifiesTheStockedOutLabelAndTheOrderIsShipped() {
        signIn("admin", "admin123");   // DO00002's driver
        ActivityDeliveryOrderManage m = open(list(R.id.action_show_approved), "DO00002");
        shadowOf(m).clickMenuItem(R.id.action_products);
        // The admin, as warehouse user, stocks out FG0002 for 20 PKT.
        assertEquals("[FG0002] Stocked out 20 PKT", stockOut(next(m, ActivityDeliveryOrderProductList.class), "FG0002"));

        // The transporter list runs under the same sign-in.
        ActivityDeliveryOrderTptList t = start(ActivityDeliveryOrderTptList.class, null);
        ActivityDeliveryOrderManage tm = open(t, "DO00002");
        shadowOf(tm).clickMenuItem(R.id.action_products);
        ActivityDeliveryOrderProductList tp = next(tm, ActivityDeliveryOrderProductList.class);
        // A label not stocked out for this order is rejected at verification.
        assertEquals("ERROR Serial FG0001 was not stocked out for this D.O.", stockOut(tp, "FG0001"));
        // Verifying the stocked-out label is enough to ship the order.
        assertEquals("[FG0002] Serial FG0002 verified.", stockOut(tp, "FG0002"));
        assertEquals("SHIPPED", Store.str(dO("DO00002"), "status"));
        tp.onBackPressed();
        back(tm, tp);
        Backend.await(() -> "SHIPPED".equals(text(tm, R.id.lbl_status)));
        // Once shipped, the manage screen offers the deliver action.
        assertTrue(((androidx.appcompat.widget.Toolbar) tm.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_deliver).isVisible());
    }

    @Test
    public void driverDeliversWithReceiverAndPhotoAndTheOrderIsCompleted() throws Exception {
        signIn("driver", "driver123");
        ActivityDeliveryOrderTptList t = start(ActivityDeliveryOrderTptList.class, null);
        ActivityDeliveryOrderManage m = open(t, "DO00005");
        shadowOf(m).clickMenuItem(R.id.action_deliver);
        ActivityDeliveryOrderDeliver d = next(m, ActivityDeliveryOrderDeliver.class);
        ((EditText) d.findViewById(R.id.txt_receiver_name)).setText("Alice Tan");
        ((EditText) d.findViewById(R.id.txt_receiver_icno)).setText("880101-14-5555");
        shadowOf(d).clickMenuItem(R.id.action_submit);   // no photo yet: refused before any call
        assertEquals(d.getString(R.string.must_take_photo_delivery_document), ShadowToast.getTextOfLatestToast());
        // The refused submit leaves the order SHIPPED.
        assertEquals("SHIPPED", Store.str(dO("DO00005"), "status"));

        // Tapping the image opens a dialog, and its gallery button starts the picker activity.
        d.findViewById(R.id.img_pod_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_gallery).performClick();
        // The picker intent is kept so the result can be delivered against it.
        Intent pick = shadowOf(d).getNextStartedActivity();
        // A temp PNG holds the bytes of a blob the stub server already stores, so the upload can
        // be compared byte for byte.
        File photo = File.createTempFile("pod", ".png");
        byte[] png = Backend.server.blobs.get("company/demo-logo.png");
        Files.write(photo.toPath(), png);
        ArrayList<Image> images = new ArrayList<>();
        images.add(new Image(1, photo.getName(), photo.getPath(), true));
        // The picker result returns the images list under the images extra.
        shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", images));
        shadowOf(d).clickMenuItem(R.id.action_submit);
        closes(d);
        JsonObject o = dO("DO00005");
        assertEquals("COMPLETED", Store.str(o, "status"));
        assertEquals("Alice Tan", Store.str(o, "receiverName"));
        String path = Store.str(o, "podImage");
        // The record holds a server path under deliveryorder/ with a hex-and-dash name and a png
        // extension.
        assertTrue(path, path.matches("deliveryorder/[-0-9a-f]+\\.png"));
        // The upload goes to a started service, which the test runs synchronously with
        // handleIntent.
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(RmsBackgroundUploadService.class, upload).create().handleIntent();
        // The stored blob at the record's path equals the photo's bytes.
        assertTrue(java.util.Arrays.equals(png, Backend.server.blobs.get(path)));

        back(m, d);
        // The manage screen reloads and shows the receiver.
        Backend.await(() -> "Alice Tan".equals(text(m, R.id.lbl_receiver_name)));
        // The completed filter of the transporter list then contains the order.
        shadowOf(t).clickMenuItem(R.id.action_show_completed);
        Backend.await(() -> find(t, R.id.detail_list, "DO00005") != null);
    }

    @Test
    public void approvedOrderIsCompletedFromTheOrderWhenTheCompanyIsNotInAdvancedMode() {
        // The company setting is turned off before sign-in and before the screen opens.
        Backend.server.db.get("companies", "c1").addProperty("setting_DeliveryOrder_AdvancedMode", false);
        signIn("admin", "admin123");
        ActivityDeliveryOrderManage m = open(list(R.id.action_show_approved), "DO00002");
        // Without advanced mode, the complete action is visible on an approved order.
        assertTrue(((androidx.appcompat.widget.Toolbar) m.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_complete).isVisible());
        shadowOf(m).clickMenuItem(R.id.action_complete);
        answer(m, R.string.complete_delivery_order, AlertDialog.BUTTON_POSITIVE);
        Backend.await(() -> "COMPLETED".equals(text(m, R.id.lbl_status)));
        assertEquals("COMPLETED", Store.str(dO("DO00002"), "status"));
        // The order then appears in the completed filter.
        Backend.await(() -> find(list(R.id.action_show_completed), R.id.detail_list, "DO00002") != null);
    }

    /** The screen a tapped notification of the tag opens, with the extras HelperNotification puts in it. */
    static <T extends Activity> T fromNotification(Class<T> cls, String tag, String id) {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // All notifications are cleared first, so the one posted below is the first in the list.
        nm.cancelAll();
        new HelperNotification(app).ShowNotification("Credit approval", "Credit limit exceeded", tag, id);
        // Reads the intent saved in the notification's content PendingIntent.
        Intent i = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // The notification must target the expected screen class.
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // The screen is started with exactly the intent that the notification carries.
        return start(cls, i);
    }

    @Test
    public void creditApprovalsOpenedFromTheirNotificationsApproveAndShip() {
        signIn("admin", "admin123");
        // The tag and the record id do4 select the delivery-order credit approval screen.
        ActivityDeliveryOrderCreditLimitApproval a = fromNotification(ActivityDeliveryOrderCreditLimitApproval.class, "DELIVERY_ORDER_CREDIT_APPROVAL", "do4");
        Backend.await(() -> "DO00004".equals(text(a, R.id.lbl_do_no)) && "Hotel Beta".equals(text(a, R.id.lbl_debtor_name)));
        a.findViewById(R.id.btn_approve).performClick();   // PUT approve/{id}/1
        closes(a);
        // The toast names the order and its new status.
        assertEquals("Delivery Order [DO00004] status has been updated to [APPROVED].", ShadowToast.getTextOfLatestToast());
        assertEquals("APPROVED", Store.str(dO("DO00004"), "status"));

        // The quick-mode tag opens the DOQM approval screen for record do6.
        ActivityDOQMCreditLimitApproval q = fromNotification(ActivityDOQMCreditLimitApproval.class, "DOQM_CREDIT_APPROVAL", "do6");
        Backend.await(() -> "DO00006".equals(text(q, R.id.lbl_do_no)));
        q.findViewById(R.id.btn_approve).performClick();   // PUT quickmode/update/shipped/{id}/1
        closes(q);
        // Approving a quick-mode order ships it.
        assertEquals("SHIPPED", Store.str(dO("DO00006"), "status"));
    }

    @Test
    public void stockOutAsksOnAnExpiredOlderThanFifoAndOverTheLineLabelAndEachNoGoesOn() {
        ActivityDeliveryOrderStockOut s = stockOutOfDO00003();
        // The label is expired and stocked in after RM0001, and it holds more than the line needs,
        // so it raises all three questions in turn.
        Flow.scan(s, "RM0013");   // 25 KG, expired, stocked in after RM0001
        Flow.answer("EXPIRED ITEM", AlertDialog.BUTTON_NEGATIVE);   // 110, sent again with ignoreExp
        Flow.answer("F.I.F.O", AlertDialog.BUTTON_NEGATIVE);   // 111, then ignoreFifo too
        Flow.answer("TOLERENCE EXCEEDED", AlertDialog.BUTTON_NEGATIVE);   // 112, then ignoreTolerance
        Backend.await(() -> "[RM0013] Stocked out 25 KG".equals(text(s, R.id.lbl_success_msg)));
        // The line records the full 25 KG, above the order's 20 KG, after the tolerance question
        // was answered.
        assertEquals(25.0, line("DO00003").get("quantityStockedOut").getAsDouble(), 0.001);
        assertEquals("OUT", Store.str(Backend.server.db.find("labels", "serialNo", "RM0013"), "status"));
    }

    /** Signs in as admin and opens the stock-out screen of DO00003 (20 KG flour) from its product list. */
    private ActivityDeliveryOrderStockOut stockOutOfDO00003() {
        signIn("admin", "admin123");
        ActivityDeliveryOrderManage m = open(list(R.id.action_show_confirmed), "DO00003");   // 20 KG flour
        shadowOf(m).clickMenuItem(R.id.action_products);
        ActivityDeliveryOrderProductList p = next(m, ActivityDeliveryOrderProductList.class);
        // The stock-out action is used only once the product list has rows.
        Backend.await(() -> rows(p, R.id.detail_list) > 0);
        shadowOf(p).clickMenuItem(R.id.action_stock_out);
        return next(p, ActivityDeliveryOrderStockOut.class);
    }
}
