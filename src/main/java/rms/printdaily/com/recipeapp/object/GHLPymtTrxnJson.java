/*
 * Flat form of a transaction: the message fields of GHLPymtTrxnMessage up to responseMsg in
 * lowerCamel names, plus the three GHLPymtTrxnSignature fields prefixed with signature, all on one
 * level.
 */
package rms.printdaily.com.recipeapp.object;

public class GHLPymtTrxnJson {
    public String txnType;
    public int txnTraceID;
    public String txnDateTime;
    public String merchantID;
    public String accountNo;
    /**
     * Amount is a nullable Double here but a String in GHLPymtTrxnMessage, so moving a value
     * between them needs a conversion.
     */
    public Double amount;
    public String orgTxnRef;
    public String retTxnRef;
    public String txnRef;
    public String terminalID;
    public String posDateTime;
    public String productCode;
    public String operatorID;
    public String msgType;
    public String responseCode;
    public String responseMsg;

    public String signatureType;
    public String signatureParameter;
    public String signatureValue;
}
