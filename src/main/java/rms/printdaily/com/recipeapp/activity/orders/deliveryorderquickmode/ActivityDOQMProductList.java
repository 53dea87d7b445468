package rms.printdaily.com.recipeapp.activity.orders.deliveryorderquickmode;

import android.os.Bundle;

import rms.printdaily.com.recipeapp.activity.orders.deliveryorder.ActivityDeliveryOrderProductList;

/**
 * Product lines of one quick-mode delivery order (extras doId, doNo): the delivery-order product list,
 * whose stock-out opens the scanner screen with docType "DOQM" and is offered until the order is
 * shipped or closed.
 */
public class ActivityDOQMProductList extends ActivityDeliveryOrderProductList {

    @Override
    protected boolean isClosed(String status) {
        return status.equals("SHIPPED") || super.isClosed(status);
    }

    @Override
    protected void putStockOutExtras(Bundle extras) {
        extras.putString("docType", "DOQM");
    }
}
