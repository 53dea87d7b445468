/*
 * Robolectric tests that drive the outlet-operations screens against the stub backend. They cover
 * stock requests, their chosen items and catalogue, and receiving a delivery order. Each test
 * signs in through fromMenu, builds every following screen with open from the intent its caller
 * recorded, and hands results back with returnTo, so each step must run in the order the app's
 * navigation would. Between steps, await keeps advancing the main looper until an asynchronous
 * load or close shows up. Assertions read the screens' texts, the latest toast and the records the
 * stub server stored in Backend.server.db.
 */
package rms.printdaily.com.recipeapp.activity.outletops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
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
import rms.printdaily.com.recipeapp.activity.orders.goodsreceipt.ActivityReceivingItemManage;
import rms.printdaily.com.recipeapp.activity.outletops.stockreceiving.ActivityOutletDeliveryOrderList;
import rms.printdaily.com.recipeapp.activity.outletops.stockreceiving.ActivityOutletDeliveryOrderManage;
import rms.printdaily.com.recipeapp.activity.outletops.stockreceiving.ActivityOutletReceivingOrderItems;
import rms.printdaily.com.recipeapp.activity.outletops.stockrequest.ActivityStockRequestItemSelector;
import rms.printdaily.com.recipeapp.activity.outletops.stockrequest.ActivityStockRequestList;
import rms.printdaily.com.recipeapp.activity.outletops.stockrequest.ActivityStockRequestManage;
import rms.printdaily.com.recipeapp.activity.outletops.stockrequest.ActivityStockRequestSelectedItems;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import stubs.server.Server;
import stubs.server.Store;

/** Outlet operations from the main menu, signed in as admin (company c1, branch b1). */
@RunWith(RobolectricTestRunner.class)
public class OutletOpsTest {
    /**
     * Runs before each test. The tests expect request SR00002 and delivery orders DO00001 and
     * DO00002 to exist, and the next new request to be numbered SR00003.
     */
    @Before
    public void setUp() { Backend.start(); }

    /** Signs in as admin, clicks the main-menu button and returns the intent it starts. */
    public static Intent fromMenu(int button) {
        // Whatever the login screen starts on creation is taken off its queue here, so it is not
        // mistaken for the result of signing in.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        shadowOf(login).getNextStartedActivity();
        // signInToMain returns the intent that login started, so main is built exactly as login
        // would open it.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, ActivityLoginTest.signInToMain(login, "admin", "admin123")).setup().get();
        // Drains anything main starts on its own, so the intent read after the click is the
        // button's.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        // performClick also works on a hidden view, so this separate check is what shows that the
        // admin's menu offers the button.
        assertEquals(View.VISIBLE, main.findViewById(button).getVisibility());
        main.findViewById(button).performClick();
        // Returns null if the click started nothing; open would then fail on getComponent.
        return shadowOf(main).getNextStartedActivity();
    }

    public static <T extends Activity> T open(Class<T> c, Intent i) {
        // A wrong navigation fails here with both class names, instead of later as a wrong screen
        // or cast.
        assertEquals(c.getName(), i.getComponent().getClassName());
        // setup runs create, start and resume. Later network answers are left to await.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Lays the list out once it holds row i and clicks that row (its "container" when it has one). */
    public static void clickRow(Activity a, int list, int i) {
        RecyclerView rv = a.findViewById(list);
        // The list fills only after its asynchronous load, so this waits until the adapter holds
        // at least i + 1 rows.
        await(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > i);
        // An exact 1080 by 6000 layout makes the RecyclerView bind holders for every row that
        // fits. A row lying below 6000 pixels has no holder, and the next line would throw a
        // NullPointerException.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        // The click goes to the row's R.id.container view when its layout has one, otherwise to
        // the whole row.
        View row = rv.findViewHolderForAdapterPosition(i).itemView, c = row.findViewById(R.id.container);
        (c != null ? c : row).performClick();
    }

    /** Like Backend.await, and lets the screens' delayed closes (postDelayed) fall due. */
    public static void await(BooleanSupplier c) {
        try {
            // Each poll advances the main looper's clock by 100 ms, so posted answers and
            // postDelayed closes run between checks. A timeout is rethrown with the latest toast,
            // because the screens report server errors through toasts.
            Backend.await(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); return c.getAsBoolean(); });
        } catch (AssertionError e) { throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast(), e); }
    }

    /**
     * All text under the screen's content root, so contains checks cover every visible label and
     * field.
     */
    static String texts(Activity a) { return Backend.texts(a.findViewById(android.R.id.content)); }

    /**
     * The stub database's stockrequests record whose stockRequestNo matches. The tests expect null
     * when none exists.
     */
    static JsonObject request(String no) { return Backend.server.db.find("stockrequests", "stockRequestNo", no); }

    /** Hands the result the started screen gave back to the screen that started it. */
    public static void returnTo(Activity caller, Activity child) {
        // The child must have finished, so that its result code and intent are final.
        assertTrue(child.isFinishing());
        // The child was built from the intent the caller started, so its getIntent matches the
        // caller's recorded request and the result reaches that request.
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** From the request form: chosen items -> catalogue -> the first two items picked; returns the chosen items screen. */
    static ActivityStockRequestSelectedItems chooseTwoItems(ActivityStockRequestManage manage) {
        // The form opens the chosen-items screen, which in turn opens the catalogue.
        manage.findViewById(R.id.add_product).performClick();
        ActivityStockRequestSelectedItems chosen = open(ActivityStockRequestSelectedItems.class, shadowOf(manage).getNextStartedActivity());
        chosen.findViewById(R.id.add_items).performClick();
        ActivityStockRequestItemSelector selector = open(ActivityStockRequestItemSelector.class, shadowOf(chosen).getNextStartedActivity());
        // Picks catalogue rows 0 and 1. clickRow waits for the catalogue to load first.
        clickRow(selector, R.id.detail_list, 0);
        clickRow(selector, R.id.detail_list, 1);
        // Saving finishes the selector with the picks as its result, which returnTo then delivers
        // to the chosen-items screen.
        selector.findViewById(R.id.toolbar_save).performClick();
        returnTo(chosen, selector);
        return chosen;
    }

    @Test
    public void newRequestWithItemsIsSavedThenSubmitted() {
        ActivityStockRequestList list = open(ActivityStockRequestList.class, fromMenu(R.id.btn_outletops_stockorder));
        // Waiting for the existing request confirms the list has loaded before the menu action
        // runs.
        await(() -> texts(list).contains("SR00002"));
        shadowOf(list).clickMenuItem(R.id.action_new);
        ActivityStockRequestManage manage = open(ActivityStockRequestManage.class, shadowOf(list).getNextStartedActivity());
        // A new form shows this placeholder until the server assigns a number.
        assertTrue(texts(manage).contains("<AUTONUMBER>"));
        ((EditText) manage.findViewById(R.id.txt_delivery_date)).setText("2099-03-05");
        ((EditText) manage.findViewById(R.id.txt_description)).setText("Weekend stock");

        ActivityStockRequestSelectedItems chosen = chooseTwoItems(manage);
        // Both picks arrive in the chosen-items list.
        assertEquals(2, ((RecyclerView) chosen.findViewById(R.id.detail_list)).getAdapter().getItemCount());
        clickRow(chosen, R.id.detail_list, 0);   // a tap on a chosen item adds one
        // Backing out finishes the screen with its items as the result.
        chosen.onBackPressed();
        returnTo(manage, chosen);
        // The form now lists the same two items.
        assertEquals(2, ((RecyclerView) manage.findViewById(R.id.recyclerview_items)).getAdapter().getItemCount());

        manage.findViewById(R.id.btn_save).performClick();   // save for later: a NEW request
        // In the save dialog, lil_btn_save keeps the request as NEW, while lil_btn_save_confirm
        // submits it (as later in this test).
        ShadowDialog.getLatestDialog().findViewById(R.id.lil_btn_save).performClick();
        // Both conditions are needed, because the record is stored before the screen's delayed
        // close comes due.
        await(() -> request("SR00003") != null && manage.isFinishing());
        JsonObject sr = request("SR00003");
        assertEquals("NEW", Store.str(sr, "status"));
        // The typed date is sent as an ISO date-time at midnight.
        assertEquals("2099-03-05T00:00:00", Store.str(sr, "deliveryDate"));
        assertEquals("Weekend stock", Store.str(sr, "remarks"));
        JsonArray lines = sr.getAsJsonArray("stockRequestDetails");
        assertEquals(2, lines.size());
        assertEquals(Store.num(lines.get(1).getAsJsonObject(), "quantity") + 1, Store.num(lines.get(0).getAsJsonObject(), "quantity"), 1e-9);   // the tapped one

        returnTo(list, manage);   // the list reloads with it; opening it again and submitting moves it on
        await(() -> texts(list).contains("SR00003"));
        // After the reload, SR00003 is expected at position 1.
        clickRow(list, R.id.detail_list, 1);
        ActivityStockRequestManage edit = open(ActivityStockRequestManage.class, shadowOf(list).getNextStartedActivity());
        // Waits until the stored record has filled the form. Submitting earlier would send an
        // empty delivery date.
        await(() -> texts(edit).contains("SR00003") && "2099-03-05".equals(((EditText) edit.findViewById(R.id.txt_delivery_date)).getText().toString()));
        edit.findViewById(R.id.btn_save).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lil_btn_save_confirm).performClick();
        await(edit::isFinishing);
        // Submitting changes only the status; the next line checks that the date survived the
        // reload.
        assertEquals("SUBMITTED", Store.str(request("SR00003"), "status"));
        assertEquals("2099-03-05T00:00:00", Store.str(request("SR00003"), "deliveryDate"));
        returnTo(list, edit);
        await(() -> texts(list).contains("SUBMITTED"));
    }

    @Test
    public void cancelledRequestMovesToTheCompletedList() {
        ActivityStockRequestList list = open(ActivityStockRequestList.class, fromMenu(R.id.btn_outletops_stockorder));
        // Row 0 is SR00002, as the check on its status below shows.
        clickRow(list, R.id.detail_list, 0);
        ActivityStockRequestManage manage = open(ActivityStockRequestManage.class, shadowOf(list).getNextStartedActivity());
        // Cancel is shown only once the loaded request allows it, so the test waits for it.
        await(() -> manage.findViewById(R.id.btn_cancel).getVisibility() == View.VISIBLE);
        manage.findViewById(R.id.btn_cancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lil_btn_ok).performClick();
        await(manage::isFinishing);
        assertEquals("CANCELLED", Store.str(request("SR00002"), "status"));
        returnTo(list, manage);
        // With its only request cancelled, the open list is empty and hides its RecyclerView.
        await(() -> ((RecyclerView) list.findViewById(R.id.detail_list)).getVisibility() == View.GONE);
        // The completed list is where cancelled requests appear.
        shadowOf(list).clickMenuItem(R.id.action_complete);
        await(() -> texts(list).contains("SR00002"));
    }

    @Test
    public void savingNeedsADeliveryDateAndSubmittingAnItem() {
        ActivityStockRequestList list = open(ActivityStockRequestList.class, fromMenu(R.id.btn_outletops_stockorder));
        shadowOf(list).clickMenuItem(R.id.action_new);
        ActivityStockRequestManage manage = open(ActivityStockRequestManage.class, shadowOf(list).getNextStartedActivity());
        manage.findViewById(R.id.btn_save).performClick();
        // The toast is read without await, so the missing delivery date is refused before any
        // server call.
        ShadowDialog.getLatestDialog().findViewById(R.id.lil_btn_save).performClick();
        assertEquals(manage.getString(R.string.please_add_delivery), ShadowToast.getTextOfLatestToast());
        ((EditText) manage.findViewById(R.id.txt_delivery_date)).setText("2099-03-05");
        manage.findViewById(R.id.btn_save).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lil_btn_save_confirm).performClick();
        // Submitting with a date but no items is refused in the same way.
        assertEquals(manage.getString(R.string.add_one_item), ShadowToast.getTextOfLatestToast());
        // Neither attempt created a request.
        assertNull(request("SR00003"));
        assertTrue(!manage.isFinishing());
    }

    @Test
    public void aNewRequestOpenedAfterBackingOutOfAnotherStartsEmpty() {
        ActivityStockRequestList list = open(ActivityStockRequestList.class, fromMenu(R.id.btn_outletops_stockorder));
        clickRow(list, R.id.detail_list, 0);
        ActivityStockRequestManage manage = open(ActivityStockRequestManage.class, shadowOf(list).getNextStartedActivity());
        // A non-empty date shows that the existing request has loaded into the form.
        await(() -> ((EditText) manage.findViewById(R.id.txt_delivery_date)).getText().length() > 0);
        manage.onBackPressed();   // the back key, not the toolbar arrow
        shadowOf(list).clickMenuItem(R.id.action_new);
        ActivityStockRequestManage fresh = open(ActivityStockRequestManage.class, shadowOf(list).getNextStartedActivity());
        // The new form opened after backing out must not keep the old request's date.
        assertEquals("", ((EditText) fresh.findViewById(R.id.txt_delivery_date)).getText().toString());
    }

    @Test
    public void outletReceivesADeliveryOrdersProducts() {
        ActivityOutletDeliveryOrderList list = open(ActivityOutletDeliveryOrderList.class, fromMenu(R.id.btn_outletops_delivery_order));
        // The list has loaded the delivery order.
        await(() -> texts(list).contains("DO00001"));
        clickRow(list, R.id.detail_list, 0);
        ActivityOutletDeliveryOrderManage manage = open(ActivityOutletDeliveryOrderManage.class, shadowOf(list).getNextStartedActivity());
        // The form shows the order's outlet and its remarks.
        await(() -> texts(manage).contains("Cafe Alpha") && texts(manage).contains("Morning delivery"));
        shadowOf(manage).clickMenuItem(R.id.action_receiving);
        ActivityOutletReceivingOrderItems receiving = open(ActivityOutletReceivingOrderItems.class, shadowOf(manage).getNextStartedActivity());
        Flow.row(receiving, "Butter Cake");
        shadowOf(receiving).clickMenuItem(R.id.action_submit);   // nothing received yet: refused before any call
        await(() -> texts(receiving).contains("You must receive at least ONE item."));

        shadowOf(receiving).clickMenuItem(R.id.action_add);     // a code not in the delivery, then the cake's
        // FG999 is not in this delivery, so it is refused with a toast.
        Flow.scanned(receiving, "FG999");
        assertEquals("Item (FG999) cannot be found in this delivery.", ShadowToast.getTextOfLatestToast());
        shadowOf(receiving).clickMenuItem(R.id.action_add);
        // FG001 is the cake's code, so a scan opens that line's quantity screen.
        Flow.scanned(receiving, "FG001");
        ActivityReceivingItemManage item = Flow.next(receiving);
        ((EditText) item.findViewById(R.id.txt_quantity_fulfilled)).setText("9");
        shadowOf(item).clickMenuItem(R.id.action_confirm);
        Flow.returnTo(receiving, item);
        shadowOf(receiving).clickMenuItem(R.id.action_submit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> receiving.getString(R.string.item_received_grn_successful).equals(ShadowToast.getTextOfLatestToast()));

        // The receiving record is stored with the delivery order number as supplierDoNo.
        JsonObject grn = Backend.server.db.find("receivings", "supplierDoNo", "DO00001");
        assertEquals("DO00001", Store.str(grn, "deliveryOrderNo"));
        JsonObject line = grn.getAsJsonArray("itemList").get(0).getAsJsonObject();
        assertEquals("p-cake", Store.str(line, "itemId"));
        // The stored line carries the cake's item id and the quantity typed above.
        assertEquals(9, Store.num(line, "quantity"), 1e-9);
    }

    @Test
    public void failedStockRequestListLoadsLeaveTheScreenUsable() {
        // The menu intent is taken while the sign-in token is still valid.
        Intent menu = fromMenu(R.id.btn_outletops_stockorder);
        // The real token is kept so it can be put back after the refused load.
        String token = HelperPrefs.GetPref("TOKEN");
        HelperPrefs.SetPref("TOKEN", "expired");   // the first load is refused
        ActivityStockRequestList list = open(ActivityStockRequestList.class, menu);
        // The refusal reaches the user as a toast; String.valueOf guards against no toast yet.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Authorization has been denied"));
        list.onQueryTextChange("SR");   // a search before any list has come

        HelperPrefs.SetPref("TOKEN", token);   // the completed list answers an error with no message body
        // The route override fails the completed-list request with status 500 and a null body.
        Backend.server.on("GET", "stockrequests/list/1", r -> { throw new Server.Fail(500, JsonNull.INSTANCE); });
        shadowOf(list).clickMenuItem(R.id.action_complete);
        // With no message in the body, the toast shows the status code.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("500"));
        // Neither failure closes the list.
        assertTrue(!list.isFinishing());
    }

    @Test
    public void aQuantityTypedFromItsDecimalPointIsSaved() {
        ActivityStockRequestList list = open(ActivityStockRequestList.class, fromMenu(R.id.btn_outletops_stockorder));
        clickRow(list, R.id.detail_list, 0);
        ActivityStockRequestManage manage = open(ActivityStockRequestManage.class, shadowOf(list).getNextStartedActivity());
        RecyclerView rv = manage.findViewById(R.id.recyclerview_items);
        // SR00002 holds exactly one item.
        await(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1);
        // Laying the list out binds a holder for that item, so its quantity field can be typed
        // into.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        EditText qty = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_quantity);
        qty.setText("1,250");   // as a quantity of a thousand or more is shown
        // The adapter reads the typed text as it changes, so the grouping comma gives 1250.
        assertEquals(1250, ((rms.printdaily.com.recipeapp.adapter.StockRequestProductReviewRecyclerViewAdapter) rv.getAdapter()).getItem(0).quantity, 1e-9);
        // A lone decimal point comes first, as when typing from the point. Then ".5" must be read
        // as 0.5.
        qty.setText(".");
        qty.setText(".5");
        manage.findViewById(R.id.btn_save).performClick();
        // Saves as NEW; the saved line must carry 0.5.
        ShadowDialog.getLatestDialog().findViewById(R.id.lil_btn_save).performClick();
        await(manage::isFinishing);
        JsonObject line = request("SR00002").getAsJsonArray("stockRequestDetails").get(0).getAsJsonObject();
        assertEquals(0.5, Store.num(line, "quantity"), 1e-9);
    }

    @Test
    public void aDeliveryOrderWithoutADriverShowsNoDriverAfterASearch() {
        ActivityOutletDeliveryOrderList list = open(ActivityOutletDeliveryOrderList.class, fromMenu(R.id.btn_outletops_delivery_order));
        RecyclerView rv = list.findViewById(R.id.detail_list);
        await(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 1);   // DO00002 has a driver, DO00001 none
        // Laying out before the search binds holders to the unfiltered rows, DO00002's driver row
        // among them.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        // A search on DO00001's remarks leaves only that order.
        list.onQueryTextChange("Morning delivery");
        await(() -> rv.getAdapter().getItemCount() == 1);
        // A second layout rebinds position 0 to the filtered row.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("DO00001", ((TextView) row.findViewById(R.id.lbl_do_no)).getText().toString());
        // The filtered row may reuse a holder that showed a driver, yet its driver panel must be
        // hidden.
        assertEquals(View.GONE, row.findViewById(R.id.pnl_driver).getVisibility());
    }

    /** In the chosen items, a shorter query widens the search again, and a row deleted during a search stays out of the request. */
    @Test
    public void chosenItemsSearchWidensAndADeletedRowStaysOut() throws Exception {
        ActivityStockRequestList list = open(ActivityStockRequestList.class, fromMenu(R.id.btn_outletops_stockorder));
        await(() -> texts(list).contains("SR00002"));
        shadowOf(list).clickMenuItem(R.id.action_new);
        ActivityStockRequestManage manage = open(ActivityStockRequestManage.class, shadowOf(list).getNextStartedActivity());
        ((EditText) manage.findViewById(R.id.txt_delivery_date)).setText("2099-03-05");
        ActivityStockRequestSelectedItems chosen = chooseTwoItems(manage);
        RecyclerView rv = chosen.findViewById(R.id.detail_list);
        rms.printdaily.com.recipeapp.adapter.StockRequestSelectedItemRecyclerViewAdapter adapter = (rms.printdaily.com.recipeapp.adapter.StockRequestSelectedItemRecyclerViewAdapter) rv.getAdapter();
        String code = adapter.getItems().get(0).itemCode;   // RM00n
        // The full code matches only its own row.
        chosen.onQueryTextChange(code);
        await(() -> adapter.getItemCount() == 1);
        // The first four characters match both items, so the shorter query must bring the second
        // row back.
        chosen.onQueryTextChange(code.substring(0, 4));
        await(() -> adapter.getItemCount() == 2);

        chosen.onQueryTextChange(code);
        await(() -> adapter.getItemCount() == 1);
        // deleteItem is looked up by reflection and made accessible before the call.
        java.lang.reflect.Method delete = ActivityStockRequestSelectedItems.class.getDeclaredMethod("deleteItem", int.class);   // the row's swipe Delete
        delete.setAccessible(true);
        // Deletes position 0 of the filtered list, that is, the searched item.
        delete.invoke(chosen, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.lil_btn_ok).performClick();
        // The list instance is kept, because after clearing the query only a new list shows that
        // the refresh has happened; the count alone would not.
        Object shown = adapter.getItems();
        chosen.onQueryTextChange("");
        await(() -> adapter.getItems() != shown);
        // The deleted item does not come back when the search is cleared.
        assertEquals(1, adapter.getItemCount());
        chosen.onBackPressed();
        returnTo(manage, chosen);
        manage.findViewById(R.id.btn_save).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lil_btn_save).performClick();
        await(() -> request("SR00003") != null && manage.isFinishing());
        // The saved request holds only the row that was not deleted.
        assertEquals(1, request("SR00003").getAsJsonArray("stockRequestDetails").size());
    }
}
