// Stand-in for the Argox printer SDK's PPLBOrient: not served by any registry; only the members this app calls.
package com.argox.sdk.barcodeprinter.emulation.pplb;

public enum PPLBOrient {
    Clockwise_0_Degrees("0");

    final String code;

    PPLBOrient(String code) {
        this.code = code;
    }
}
