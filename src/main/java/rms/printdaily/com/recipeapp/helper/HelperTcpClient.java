/*
 * Line-based TCP client that reports events through listener callbacks. run connects, calls
 * connectSuccess, and then blocks reading lines. It passes each line to messageReceived until
 * stopClient clears the run flag or the server closes the stream. Errors go to socketError.
 * sendMessage writes on its own short-lived thread through the writer that run creates. The shared
 * fields link the threads: the writer, the reader and the run flag.
 */
package rms.printdaily.com.recipeapp.helper;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class HelperTcpClient {
    public static final String TAG = "HelperTcpClient";
    public String SERVER_IP; // server IP address
    public int SERVER_PORT;
    /**
     * Set by run and cleared by stopClient; the read loop checks it only between lines.
     */
    private boolean mRun = false;

    /**
     * Stays null until run connects, so sendMessage silently drops messages sent before that or
     * after stopClient.
     */
    private PrintWriter mBufferOut;
    private BufferedReader mBufferIn;

    private String mServerMessage;

    private OnConnectSuccess mConnectSuccessListener = null;
    private OnConnectFailed mConnectFailedListener = null;
    private OnMessageReceived mmessageReceivedListener = null;
    private OnSocketError mSocketErrorListener = null;

    public HelperTcpClient(String serverIp, int serverPort, OnConnectSuccess connectSuccessListener, OnConnectFailed connectFailedListener, OnMessageReceived messageReceivedListener, OnSocketError socketErrorListener) {
        SERVER_IP = serverIp;
        SERVER_PORT = serverPort;
        mConnectSuccessListener = connectSuccessListener;
        mConnectFailedListener = connectFailedListener;
        mmessageReceivedListener = messageReceivedListener;
        mSocketErrorListener = socketErrorListener;
    }

    /**
     * Each call starts a separate thread, so the send order of several quick calls is not
     * guaranteed.
     */
    public void sendMessage(final String message) {
        Runnable runnable = () -> {
            // The field is read once so that a concurrent stopClient cannot null it between the
            // check and the write.
            PrintWriter out = mBufferOut;
            if (out != null) {
                Log.d(TAG, "Sending: " + message);
                out.println(message);
                out.flush();
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    public void stopClient() {
        mRun = false;

        if (mBufferOut != null) {
            mBufferOut.flush();
            // Closing the writer closes the socket's output stream, which closes the socket; a
            // read blocked in run then fails with an exception and reaches socketError.
            mBufferOut.close();
        }

        mmessageReceivedListener = null;
        mBufferIn = null;
        mBufferOut = null;
        mServerMessage = null;
    }

    /**
     * Blocks until the connection ends, so it must run on a background thread; on Android, network
     * calls on the main thread are rejected.
     */
    public void run() {
        mRun = true;

        try {
            Log.d(TAG, "TCP Client connecting...");

            InetSocketAddress socketAddr = new InetSocketAddress(SERVER_IP, SERVER_PORT);
            Socket socket = new Socket();
            // Waits up to 5000 ms; a timeout or a refusal goes to the outer catch and is reported
            // through socketError.
            socket.connect(socketAddr, 5000);
            socket.setKeepAlive(true);

            try {
                // Auto-flush is on, so println sends each line right away.
                mBufferOut = new PrintWriter(new BufferedWriter(new OutputStreamWriter
                        (socket.getOutputStream())), true);
                mBufferIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                // Called after both streams exist, so the listener can call sendMessage
                // immediately.
                mConnectSuccessListener.connectSuccess();

                while (mRun) {
                    String message = mBufferIn.readLine();
                    mServerMessage = message;

                    // end of stream: the server closed the connection
                    if (message == null) {
                        break;
                    }

                    // local copy, stopClient may clear the listener meanwhile
                    OnMessageReceived listener = mmessageReceivedListener;
                    if (listener != null) {
                        listener.messageReceived(message);
                    }
                    Log.d(TAG, "TCP Server Response : " + mServerMessage);
                }

            } catch (Exception ex) {
                Log.e(TAG, "TCP Client Error: ", ex);
                mSocketErrorListener.socketError(ex.getMessage());
            } finally {
                // Closes the socket whether the loop ended normally, by stop, or by error.
                socket.close();
            }

        } catch (Exception ex) {
            Log.e(TAG, "TCP Client Error: ", ex);
            mSocketErrorListener.socketError(ex.getMessage());
        }
    }


    public interface OnConnectSuccess {
        void connectSuccess();
    }

    public interface OnConnectFailed {
        void connectFailed();
    }

    public interface OnMessageReceived {
        void messageReceived(String message);
    }

    public interface OnSocketError {
        void socketError(String message);
    }

}
