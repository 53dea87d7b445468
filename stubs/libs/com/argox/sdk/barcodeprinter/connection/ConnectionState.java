// Stand-in for the Argox printer SDK's ConnectionState: not served by any registry; only the members this app calls.
package com.argox.sdk.barcodeprinter.connection;

public enum ConnectionState {
    Connected, Disconnected
}
