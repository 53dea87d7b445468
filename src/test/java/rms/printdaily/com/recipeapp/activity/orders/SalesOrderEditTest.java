package rms.printdaily.com.recipeapp.activity.orders;

import static org.junit.Assert.assertEquals;
import static rms.printdaily.com.recipeapp.activity.orders.Screens.*;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.orders.salesorder.ActivitySalesOrderList;
import rms.printdaily.com.recipeapp.activity.orders.salesorder.ActivitySalesOrderManage;

/** Editing an existing sales order opened from the list. Spinners select as on a device: setSelection only schedules the
 * selection event for the next layout (Robolectric's default fires it inside setSelection, and then the order's
 * placeholder-first customer loop would clear the loaded customer, which no device does). */
@RunWith(RobolectricTestRunner.class)
public class SalesOrderEditTest {
    @Before
    public void setUp() { System.setProperty("robolectric.useRealSpinnerSelection", "true"); Backend.start(); }

    @After
    public void tearDown() { System.clearProperty("robolectric.useRealSpinnerSelection"); }

    @Test
    public void anExistingOrderKeepsItsCustomerAndSavesItsNewTitle() {
        signIn("admin", "admin123");
        ActivitySalesOrderList l = start(ActivitySalesOrderList.class, null);
        Backend.await(() -> rows(l, R.id.detail_list) > 0);
        row(l, R.id.detail_list, "SO00002").performClick();                  // Hotel bread, customer d2, NEW
        ActivitySalesOrderManage m = next(l, ActivitySalesOrderManage.class);
        Backend.await(() -> "SO00002".contentEquals(((TextView) m.findViewById(R.id.label_sales_order_no)).getText()));
        ((EditText) m.findViewById(R.id.txt_order_title)).setText("Hotel rolls");
        m.findViewById(R.id.btn_save_temporary).performClick();
        closes(m);
        com.google.gson.JsonObject o = Backend.server.db.find("salesorders", "salesOrderNo", "SO00002");
        assertEquals("Hotel rolls", o.get("name").getAsString());
        assertEquals("d2", o.get("debtorId").getAsString());
    }
}
