/*
 * Holds a supplier's id, name, code and a separate codeName field.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonSupplierObject {

    public String id;
    public String name;
    public String code;
    public String codeName;

}
