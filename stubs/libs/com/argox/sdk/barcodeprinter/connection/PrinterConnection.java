// Stand-in for the Argox printer SDK's PrinterConnection: not served by any registry; only the members this app calls.
// The base of a connection: it keeps the listeners; a subclass opens, writes and closes.
package com.argox.sdk.barcodeprinter.connection;

import java.io.IOException;

public abstract class PrinterConnection {
    public interface DataListener {
        void onData(byte[] bytes);
    }

    protected IConnectionStateListener mStateListener;
    protected DataListener mDataListener;

    public void setStateListener(IConnectionStateListener listener) {
        mStateListener = listener;
    }

    public void setDataListener(DataListener listener) {
        mDataListener = listener;
    }

    public abstract void open() throws IOException;

    public abstract void close() throws IOException;

    /** Sends raw bytes to the printer (used by the emulation's printOut). */
    public abstract void write(byte[] data) throws IOException;

    protected void notifyState(ConnectionState state) {
        if (mStateListener != null) mStateListener.onStateChanged(state);
    }
}
