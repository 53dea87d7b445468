/*
 * Plain type/value string pair with public fields and no behaviour.
 */
package rms.printdaily.com.recipeapp.object;

public class GHLPymtTrxnInfoObject {
    public String type;
    public String value;
}
