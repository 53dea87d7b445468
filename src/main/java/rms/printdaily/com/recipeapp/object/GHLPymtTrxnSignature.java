/*
 * Signature type, parameter and value strings; GHLPymtTrxn creates one as its signature field.
 */
package rms.printdaily.com.recipeapp.object;

public class GHLPymtTrxnSignature {
    public String type;
    public String parameter;
    public String value;
}
