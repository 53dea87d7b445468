/*
 * Plain data holder of five public result and wallet strings, with no behaviour.
 */
package rms.printdaily.com.recipeapp.object;

public class GHLPymtResult {
    public String ResultCode;
    public String ResultMessage;
    public String WalletTrxnRef;
    public String WalletAccNo;
    public String WalletName;
}
