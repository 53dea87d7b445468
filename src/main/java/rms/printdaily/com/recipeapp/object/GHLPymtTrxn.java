package rms.printdaily.com.recipeapp.object;

public class GHLPymtTrxn {
    public int version;
    public int security;

    public GHLPymtTrxnMessage msg;
    public GHLPymtTrxnSignature signature;


    //Merge all the children Model as 1 Json Model

    public GHLPymtTrxn() {

        // Both children are created here, so msg and signature are never null on a new instance.
        msg = new GHLPymtTrxnMessage();
        signature = new GHLPymtTrxnSignature();

    }

}
