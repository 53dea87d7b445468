// Stand-in for the Argox printer SDK's Encoding: not served by any registry; only the members this app calls.
package com.argox.sdk.barcodeprinter.util;

import java.nio.charset.StandardCharsets;

public enum Encoding {
    UTF_8;

    public byte[] getBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
