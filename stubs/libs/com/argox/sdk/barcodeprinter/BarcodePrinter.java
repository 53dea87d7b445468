// Stand-in for the Argox printer SDK's BarcodePrinter: not served by any registry; only the members this app calls.
// It pairs one connection with one emulation; the emulation sends its commands over that connection.
package com.argox.sdk.barcodeprinter;

import com.argox.sdk.barcodeprinter.connection.PrinterConnection;
import com.argox.sdk.barcodeprinter.emulation.pplb.PPLB;

public class BarcodePrinter<C extends PrinterConnection, E extends PPLB> {
    private C mConnection;
    private E mEmulation;

    public void setConnection(C connection) {
        mConnection = connection;
        if (mEmulation != null) mEmulation.setConnection(connection);
    }

    public void setEmulation(E emulation) {
        mEmulation = emulation;
        if (mConnection != null) mEmulation.setConnection(mConnection);
    }

    public C getConnection() {
        return mConnection;
    }

    public E getEmulation() {
        return mEmulation;
    }
}
