/*
 * Central constants for the app: REST endpoint URLs formed by appending fixed paths to one base
 * URL, a default ID string, and two small enums for request status and message type. All URLs are
 * built once, when the class is first loaded.
 */
package rms.printdaily.com.recipeapp.utility;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.RmsApp;

public class Utils {

    /**
     * Read from a string resource through RmsApp.context during static initialization, so that
     * context must already be set when Utils is first used; otherwise getString fails and the
     * class cannot load. Paths are appended with no separator, so the resource value needs a
     * trailing slash.
     */
    public static final String SERVER_URL = RmsApp.context.getString(R.string.apiURL);
    public static final String STOCK_REQUEST_LIST_ACTIVE = SERVER_URL + "stockrequests/list";
    /**
     * Active stock requests use the bare list path, while completed ones add "/1"; sales orders
     * instead use "/0" and "/1".
     */
    public static final String STOCK_REQUEST_LIST_COMPLETE = SERVER_URL + "stockrequests/list/1";

    /**
     * Constants ending in a slash expect the caller to append an ID, e.g. STOCK_REQUEST_CANCEL +
     * id gives ".../stockrequests/cancel/<id>".
     */
    public static final String STOCK_REQUEST_LOAD_DATA = SERVER_URL + "stockrequests/";
    public static final String STOCK_REQUEST_ADD = SERVER_URL + "stockrequests";
    /**
     * Same string as STOCK_REQUEST_LOAD_DATA.
     */
    public static final String STOCK_REQUEST_UPDATE = SERVER_URL + "stockrequests/";
    public static final String STOCK_REQUEST_CANCEL = SERVER_URL + "stockrequests/cancel/";
    public static final String STOCK_REQUEST_SUBMIT = SERVER_URL + "stockrequests/submit/";

    public static final String SALES_ORDER_LIST_ACTIVE = SERVER_URL + "salesorders/list/0";
    public static final String SALES_ORDER_LIST_COMPLETE = SERVER_URL + "salesorders/list/1";
    public static final String SALES_ORDER_LOAD_DATA = SERVER_URL + "salesorders/";
    public static final String SALES_ORDER_ADD = SERVER_URL + "salesorders/add";
    public static final String SALES_ORDER_UPDATE = SERVER_URL + "salesorders/";
    public static final String SALES_ORDER_CANCEL = SERVER_URL + "salesorders/cancel/";
    public static final String SALES_ORDER_CONFIRM = SERVER_URL + "salesorders/confirm/";
    public static final String SALES_ORDER_REQUEST_CREDIT_APPROVAL = SERVER_URL + "salesorders/requestcreditlimitapproval/";
    public static final String SALES_ORDER_REFRESH_PRODUCT = SERVER_URL + "salesorders/refreshsalesorderproduct";

    public static final String INVENTORY_RAW_LIST = SERVER_URL + "inventory/items/list/filter";
    public static final String INVENTORY_SEMI_F_GOODS = SERVER_URL + "inventory/semifgs/list/filter";
    public static final String INVENTORY_FINISHED_GOODS = SERVER_URL + "inventory/products/list/filter";

    public static final String INVENTORY_RAW_MOVEMENT = SERVER_URL + "inventory/items/stockmovementlist/";
    public static final String INVENTORY_SEMI_F_GOODS_MOVEMENT = SERVER_URL + "inventory/semifgs/stockmovementlist/";
    public static final String INVENTORY_FINISHED_GOODS_MOVEMENT = SERVER_URL + "inventory/products/stockmovementlist/";

    public static final String PRODUCTION_JOBs = SERVER_URL + "jobs/";

    public static final String DEFAULT_ID = "00000000-0000-0000-0000-000000000000";


    public enum RequestStatus{
        NEW, CONFIRMED, SUBMITTED
    }

    public enum Message{
        NULL, INFO, WARNING, ERROR, SUCCESS
    }
}
