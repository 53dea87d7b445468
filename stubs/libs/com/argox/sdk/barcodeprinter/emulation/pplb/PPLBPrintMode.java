// Stand-in for the Argox printer SDK's PPLBPrintMode: not served by any registry; only the members this app calls.
package com.argox.sdk.barcodeprinter.emulation.pplb;

public enum PPLBPrintMode {
    Tear_Off("T");

    final String code;

    PPLBPrintMode(String code) {
        this.code = code;
    }
}
