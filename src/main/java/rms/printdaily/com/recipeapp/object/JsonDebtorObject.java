/*
 * Holds a debtor's id, code and name plus seven independent delivery-window flags, each a
 * primitive boolean that defaults to false.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonDebtorObject {
    public String id;
    public String code;
    public String name;

    public boolean deliveryWindow1;
    public boolean deliveryWindow2;
    public boolean deliveryWindow3;
    public boolean deliveryWindow4;
    public boolean deliveryWindow5;
    public boolean deliveryWindow6;
    public boolean deliveryWindow7;
}
