// Stand-in for the Argox printer SDK's IConnectionStateListener: not served by any registry; only the members this app calls.
package com.argox.sdk.barcodeprinter.connection;

public interface IConnectionStateListener {
    void onStateChanged(ConnectionState state);
}
