/*
 * Holds one kiosk order's receipt, location, and integer order and robot status codes, with a
 * product list that starts empty.
 */
package rms.printdaily.com.recipeapp.object;

import java.util.ArrayList;
import java.util.List;

public class JsonKioskOrderObject {
    public String id;
    public String kioskId;
    public String receiptNo;
    public String location;
    public int orderStatus;
    public int robotStatus;
    public List<JsonKioskOrderProductObject> products = new ArrayList<>();
}
