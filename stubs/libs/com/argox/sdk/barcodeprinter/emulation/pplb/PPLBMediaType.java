// Stand-in for the Argox printer SDK's PPLBMediaType: not served by any registry; only the members this app calls.
package com.argox.sdk.barcodeprinter.emulation.pplb;

public enum PPLBMediaType {
    Direct_Thermal_Media("D");

    final String code;

    PPLBMediaType(String code) {
        this.code = code;
    }
}
