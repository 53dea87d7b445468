/*
 * Drives the sales-order screens under Robolectric, signing in through the Screens helpers and
 * checking the orders stored in the Backend server's database. setUp starts the backend before
 * each test. list waits for the order list to fill, and open loads an existing order from it.
 * newOrder fills a new order through the manage, selected-items and item-selector screens in turn,
 * and returns to the form with the items on it. In the credit tests the customer at index 2 has a
 * limit below the two products' total, so confirming leads to approval or to a request, depending
 * on the user who is signed in.
 */
package rms.printdaily.com.recipeapp.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static rms.printdaily.com.recipeapp.activity.orders.Screens.*;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.orders.salesorder.ActivitySalesOrderItemSelector;
import rms.printdaily.com.recipeapp.activity.orders.salesorder.ActivitySalesOrderList;
import rms.printdaily.com.recipeapp.activity.orders.salesorder.ActivitySalesOrderManage;
import rms.printdaily.com.recipeapp.activity.orders.salesorder.ActivitySalesOrderSelectedItems;
import rms.printdaily.com.recipeapp.activity.orders.salesorder.approval.ActivitySalesOrderCreditLimitApproval;
import rms.printdaily.com.recipeapp.activity.orders.salesorder.approval.ActivitySalesOrderRequestCreditApproval;

/** Sales orders from the procurement menu: create with items, the credit rule (300 approve now / 350 request), cancel. */
@RunWith(RobolectricTestRunner.class)
public class SalesOrderTest {
    @Before
    public void setUp() { Backend.start(); }

    /**
     * Looks up a stored order by its number.
     */
    static JsonObject so(String no) { return Backend.server.db.find("salesorders", "salesOrderNo", no); }

    ActivitySalesOrderList list() {
        ActivitySalesOrderList l = start(ActivitySalesOrderList.class, null);
        // The list loads from the server, so this waits for rows before any row is tapped.
        Backend.await(() -> rows(l, R.id.detail_list) > 0);
        return l;
    }

    /** Opens the row of the given order number from the list. */
    ActivitySalesOrderManage open(ActivitySalesOrderList l, String no) {
        row(l, R.id.detail_list, no).performClick();
        ActivitySalesOrderManage m = next(l, ActivitySalesOrderManage.class);
        // The order-number label fills in once the order has loaded, so the caller never reads a
        // half-loaded form.
        Backend.await(() -> no.equals(((android.widget.TextView) m.findViewById(R.id.label_sales_order_no)).getText().toString()));
        return m;
    }

    /** From the list's New: customer (index in the login's debtor list), title, delivery date and one of each product named, through the item screens. */
    static ActivitySalesOrderManage newOrder(ActivitySalesOrderList l, int debtor, String title, String... products) {
        shadowOf(l).clickMenuItem(R.id.action_new);
        ActivitySalesOrderManage m = next(l, ActivitySalesOrderManage.class);
        ((Spinner) m.findViewById(R.id.dd_debtor)).setSelection(debtor);   // then its branches load
        // The branch spinner fills only after a customer is chosen, so this waits for at least one
        // branch.
        Backend.await(() -> ((Spinner) m.findViewById(R.id.dd_branch_debtor)).getCount() > 0);
        ((EditText) m.findViewById(R.id.txt_order_title)).setText(title);
        m.findViewById(R.id.btn_delivery_date).performClick();
        // Runs the main looper so that the date-picker fragment exists before it is found by tag.
        // onDateSet is then called with month index 2, which is saved as 2099-03-07 because
        // DatePicker counts months from 0.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((DatePickerDialog.OnDateSetListener) m.getFragmentManager().findFragmentByTag("deliveryDatePicker")).onDateSet(null, 2099, 2, 7);

        // Adding products passes through two screens: the order's selected items, then the
        // selector.
        m.findViewById(R.id.add_product).performClick();
        ActivitySalesOrderSelectedItems sel = next(m, ActivitySalesOrderSelectedItems.class);
        sel.findViewById(R.id.add_items).performClick();
        ActivitySalesOrderItemSelector pick = next(sel, ActivitySalesOrderItemSelector.class);
        Backend.await(() -> rows(pick, R.id.detail_list) > 0);   // searchengine/search/forsaleitems
        // Taps each named product once; a name with no row fails the test.
        for (String p : products) row(pick, R.id.detail_list, p).findViewById(R.id.container).performClick();
        pick.findViewById(R.id.toolbar_save).performClick();
        // Hands the chosen products back to the selected-items screen.
        back(sel, pick);
        Backend.await(() -> rows(sel, R.id.detail_list) == products.length);   // priced by salesorders/refreshsalesorderproduct
        // Pressing back on the selected-items screen returns its rows to the order form, which
        // should then show one row per product.
        sel.onBackPressed();
        back(m, sel);
        assertEquals(products.length, rows(m, R.id.recyclerview_items));
        return m;
    }

    @Test
    public void newOrderWithItemsIsSavedAndShownInTheList() {
        signIn("admin", "admin123");
        ActivitySalesOrderList l = list();
        ActivitySalesOrderManage m = newOrder(l, 1, "Party cakes", "BUTTER CAKE");   // Cafe Alpha
        m.findViewById(R.id.btn_save_temporary).performClick();
        closes(m);
        JsonObject o = Backend.server.db.find("salesorders", "name", "Party cakes");
        // Save temporary stores the order with status NEW.
        assertEquals("NEW", o.get("status").getAsString());
        assertEquals("d1", o.get("debtorId").getAsString());
        assertEquals("db1", o.get("debtorBranchId").getAsString());
        assertEquals("2099-03-07", o.get("deliveryDate").getAsString());
        assertEquals(1, o.getAsJsonArray("salesOrderProducts").size());
        String no = o.get("salesOrderNo").getAsString();
        // Order numbers are SO followed by five digits; the number is shown in the failure
        // message.
        assertTrue(no, no.matches("SO\\d{5}"));
        back(l, m);
        // After returning, the list reloads and shows the new order.
        Backend.await(() -> find(l, R.id.detail_list, no) != null);
    }

    /** Leaving an order with the system back key does not carry its customer's contact into the next new order. */
    @Test
    public void aNewOrderAfterLeavingAnotherWithTheBackKeyKeepsNoneOfItsFields() {
        signIn("admin", "admin123");
        ActivitySalesOrderList l = list();
        ActivitySalesOrderManage old = open(l, "SO00002");   // Hotel Beta: contact Bob
        // Leaving by the system back key, with no save, is the case this test is about.
        old.onBackPressed();
        back(l, old);
        ActivitySalesOrderManage m = newOrder(l, 1, "Party cakes", "BUTTER CAKE");   // Cafe Alpha
        m.findViewById(R.id.btn_save_temporary).performClick();
        closes(m);
        JsonObject o = Backend.server.db.find("salesorders", "name", "Party cakes");
        assertEquals("d1", o.get("debtorId").getAsString());
        // The new order's customer, d1, has no contact person, so any contact found here could
        // only have come from the old order.
        assertFalse(o.toString(), o.has("debtorContactPerson"));
    }

    @Test
    public void confirmingOverTheCreditLimitAsAnApproverAsksForApprovalThenConfirms() {
        signIn("admin", "admin123");
        ActivitySalesOrderManage m = newOrder(list(), 2, "Banquet", "BUTTER CAKE", "DURIAN BOX");   // Hotel Beta: limit 100, 25 + 80
        m.findViewById(R.id.btn_save_confirm).performClick();
        ActivitySalesOrderCreditLimitApproval a = next(m, ActivitySalesOrderCreditLimitApproval.class);   // httpStatusCode 300
        // Nothing is stored before approval is given.
        assertEquals(null, Backend.server.db.find("salesorders", "name", "Banquet"));
        // Compared in upper case, so only the name's letters have to match.
        assertEquals("HOTEL BETA", ((android.widget.TextView) a.findViewById(R.id.lbl_debtor_name)).getText().toString().toUpperCase());
        a.findViewById(R.id.btn_approve).performClick();
        back(m, a);   // saved again with /1
        closes(m);
        JsonObject o = Backend.server.db.find("salesorders", "name", "Banquet");
        assertEquals("CONFIRMED", o.get("status").getAsString());
        // The grand total is 25 + 80 = 105.
        assertEquals(105.0, o.get("grandTotal").getAsDouble(), 0.001);
    }

    @Test
    public void confirmingOverTheCreditLimitWithoutApprovalRightRequestsItAndAnApproverConfirmsFromTheNotification() {
        signIn("clerk", "clerk123");
        ActivitySalesOrderManage m = newOrder(list(), 2, "Banquet", "BUTTER CAKE", "DURIAN BOX");
        m.findViewById(R.id.btn_save_confirm).performClick();
        ActivitySalesOrderRequestCreditApproval q = next(m, ActivitySalesOrderRequestCreditApproval.class);   // httpStatusCode 350
        q.findViewById(R.id.btn_yes).performClick();
        back(m, q);   // saved as NEW, then salesorders/requestcreditlimitapproval
        closes(m);
        JsonObject o = Backend.server.db.find("salesorders", "name", "Banquet");
        assertEquals("NEW", o.get("status").getAsString());
        // The order stays NEW but is flagged as waiting for credit approval.
        assertTrue(o.get("creditApprovalRequested").getAsBoolean());

        signIn("admin", "admin123");   // the SALES_ORDER_CREDIT_APPROVAL notification opens the approval directly
        // soId and isDirect "1" are the extras used to open the approval screen straight from the
        // notification.
        Intent i = new Intent().putExtra("soId", o.get("id").getAsString()).putExtra("isDirect", "1");
        ActivitySalesOrderCreditLimitApproval a = start(ActivitySalesOrderCreditLimitApproval.class, i);
        // Waits until the approval screen has loaded this order's number.
        Backend.await(() -> o.get("salesOrderNo").getAsString().equals(((android.widget.TextView) a.findViewById(R.id.lbl_so_no)).getText().toString()));
        a.findViewById(R.id.btn_approve).performClick();
        closes(a);
        assertEquals("CONFIRMED", o.get("status").getAsString());
    }

    @Test
    public void cancellingMovesTheOrderToTheCompletedList() {
        signIn("admin", "admin123");
        ActivitySalesOrderList l = list();
        ActivitySalesOrderManage m = open(l, "SO00002");
        // Cancel first asks for confirmation in a dialog.
        m.findViewById(R.id.btn_cancel).performClick();
        // Lets the dialog show before its OK button is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.lil_btn_ok).performClick();
        closes(m);
        assertEquals("CANCELLED", so("SO00002").get("status").getAsString());
        // The completed list also holds cancelled orders.
        shadowOf(l).clickMenuItem(R.id.action_complete);
        Backend.await(() -> find(l, R.id.detail_list, "SO00002") != null);
    }

    @Test
    public void savingWithoutATitleIsRefusedBeforeAnyCall() {
        signIn("admin", "admin123");
        ActivitySalesOrderList l = list();
        shadowOf(l).clickMenuItem(R.id.action_new);
        ActivitySalesOrderManage m = next(l, ActivitySalesOrderManage.class);
        // Counts orders before saving, to show that no call stored one.
        int before = Backend.server.db.col("salesorders").size();
        m.findViewById(R.id.btn_save_temporary).performClick();
        // Runs pending main-thread work so that any toast or closing would already have happened.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(m.isFinishing());
        assertEquals(before, Backend.server.db.col("salesorders").size());
        // Only checks that a toast appeared, not its text.
        assertTrue(String.valueOf(ShadowToast.getLatestToast()), ShadowToast.getLatestToast() != null);
    }

    /** The order's item list opened again from the order form. */
    static ActivitySalesOrderSelectedItems items(ActivitySalesOrderManage m, int count) {
        m.findViewById(R.id.add_product).performClick();
        ActivitySalesOrderSelectedItems sel = next(m, ActivitySalesOrderSelectedItems.class);
        // The list reloads when it is opened again, so this waits for the expected number of rows.
        Backend.await(() -> rows(sel, R.id.detail_list) == count);
        return sel;
    }

    /** A row deleted while a search narrows the list stays deleted when the search is cleared and when the order is saved. */
    @Test
    public void aRowDeletedDuringASearchStaysOutOfTheOrder() throws Exception {
        signIn("admin", "admin123");
        ActivitySalesOrderManage m = newOrder(list(), 1, "Party cakes", "BUTTER CAKE", "MILK BREAD");
        ActivitySalesOrderSelectedItems sel = items(m, 2);
        // The search narrows the two rows to MILK BREAD, so filtered position 0 is that row.
        sel.onQueryTextChange("milk");
        Backend.await(() -> rows(sel, R.id.detail_list) == 1);
        java.lang.reflect.Method delete = ActivitySalesOrderSelectedItems.class.getDeclaredMethod("deleteItem", int.class);   // the row's swipe Delete
        // deleteItem is not public, so reflection is needed to call it.
        delete.setAccessible(true);
        delete.invoke(sel, 0);
        // Confirms the deletion in its dialog.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.lil_btn_ok).performClick();
        // Clearing the search must not bring MILK BREAD back.
        sel.onQueryTextChange("");
        Backend.await(() -> find(sel, R.id.detail_list, "BUTTER CAKE") != null);
        assertEquals(1, rows(sel, R.id.detail_list));
        sel.onBackPressed();
        back(m, sel);
        m.findViewById(R.id.btn_save_temporary).performClick();
        closes(m);
        assertEquals(1, Backend.server.db.find("salesorders", "name", "Party cakes").getAsJsonArray("salesOrderProducts").size());
    }

    /** A cleared remark and a quantity typed with a thousands comma are what the order saves. */
    @Test
    public void aClearedRemarkAndAQuantityWithAThousandsCommaAreSaved() {
        signIn("admin", "admin123");
        ActivitySalesOrderManage m = newOrder(list(), 1, "Party cakes", "BUTTER CAKE");
        ActivitySalesOrderSelectedItems sel = items(m, 1);
        // The remark is typed and then cleared, so finding no nuts in the saved product would show
        // that the clearing was lost.
        android.view.View r = row(sel, R.id.detail_list, "BUTTER CAKE");
        ((EditText) r.findViewById(R.id.txt_remark)).setText("no nuts");
        ((EditText) r.findViewById(R.id.txt_remark)).setText("");
        ((EditText) r.findViewById(R.id.txt_quantity)).setText("1,500");
        // Leaving the list hands the edited rows back to the form; 1,500 must be saved as the
        // number 1500.
        sel.onBackPressed();
        back(m, sel);
        m.findViewById(R.id.btn_save_temporary).performClick();
        closes(m);
        JsonObject p = Backend.server.db.find("salesorders", "name", "Party cakes").getAsJsonArray("salesOrderProducts").get(0).getAsJsonObject();
        assertEquals(1500.0, p.get("quantity").getAsDouble(), 0.001);
        assertFalse(p.toString(), p.toString().contains("no nuts"));
    }
}
