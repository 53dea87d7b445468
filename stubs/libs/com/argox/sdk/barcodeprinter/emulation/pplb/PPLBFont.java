// Stand-in for the Argox printer SDK's PPLBFont: not served by any registry; only the members this app calls.
package com.argox.sdk.barcodeprinter.emulation.pplb;

public enum PPLBFont {
    Font_3("3");

    final String code;

    PPLBFont(String code) {
        this.code = code;
    }
}
