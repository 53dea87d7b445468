/*
 * Message part of a transaction; the GHLPymtTrxn constructor creates one as its msg field.
 */
package rms.printdaily.com.recipeapp.object;

public class GHLPymtTrxnMessage {
    public String TxnType;
    public int TxnTraceID;
    public String TxnDateTime;
    public String MerchantID;
    public String AccountNo;
    /**
     * Amount is held as a String, not a number.
     */
    public String Amount;
    public String OrgTxnRef;
    public String RetTxnRef;
    public String TxnRef;
    public String TerminalID;
    public String POSDateTime;
    public String ProductCode;
    public String OperatorID;
    public String MsgType;
    public String ResponseCode;
    public String ResponseMsg;

    /**
     * RespCode and RespMsg are separate fields from ResponseCode and ResponseMsg; nothing here
     * keeps the two pairs in step.
     */
    public String RespCode;
    public String RespMsg;
}
