// Stand-in for the Argox printer SDK's TCPConnection: not served by any registry; only the members this app calls.
// open() connects a TCP socket to the printer (within 3 s) and reports Connected; bytes the
// printer sends back go to the data listener from a reader thread.
package com.argox.sdk.barcodeprinter.connection.tcp;

import com.argox.sdk.barcodeprinter.connection.ConnectionState;
import com.argox.sdk.barcodeprinter.connection.PrinterConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class TCPConnection extends PrinterConnection {
    private final String mHost;
    private final int mPort;
    private volatile Socket mSocket;

    public TCPConnection(String host, int port) {
        mHost = host;
        mPort = port;
    }

    @Override
    public void open() throws IOException {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(mHost, mPort), 3000);
        } catch (IOException e) {
            s.close();
            notifyState(ConnectionState.Disconnected);
            throw e;
        }
        mSocket = s;
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[1024];
            try {
                InputStream in = s.getInputStream();
                for (int n; (n = in.read(buf)) > 0; ) {
                    if (mDataListener != null) mDataListener.onData(Arrays.copyOf(buf, n));
                }
            } catch (IOException ignored) {
            }
        }, "printer-reader");
        reader.setDaemon(true);
        reader.start();
        notifyState(ConnectionState.Connected);
    }

    @Override
    public void close() throws IOException {
        Socket s = mSocket;
        mSocket = null;
        if (s != null) {
            s.close();
            notifyState(ConnectionState.Disconnected);
        }
    }

    @Override
    public void write(byte[] data) throws IOException {
        Socket s = mSocket;
        if (s == null) throw new IOException("printer connection is not open");
        s.getOutputStream().write(data);
        s.getOutputStream().flush();
    }
}
