/*
 * Records one movement as in and out amounts in two units each, with remarks, storage name and
 * creator details.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonInventoryMovement {
    public double in;
    public double out;
    public double in2;
    public double out2;
    public String uom;
    public String uom2;
    public String remarks;
    public String storageName;
    public String createdBy;
    public String createdDate;
}
