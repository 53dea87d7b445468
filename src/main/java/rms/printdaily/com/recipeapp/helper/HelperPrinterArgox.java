/*
 * Drives a network label printer through the printer SDK's PPLB emulation. The constructor opens a
 * TCP connection to the given address and port; the four-argument form also parses a JSON array of
 * label templates. PrintTemplate buffers setup commands, one text command per template entry and a
 * print command. It then sends the buffer on a background thread and closes the connection. A
 * state listener keeps the flag IsConnected reports. Most SDK calls sit in try blocks that log and
 * drop exceptions, so failures show only in the log.
 */
package rms.printdaily.com.recipeapp.helper;

import android.content.Context;
import android.util.Log;

import com.argox.sdk.barcodeprinter.BarcodePrinter;
import com.argox.sdk.barcodeprinter.connection.ConnectionState;
import com.argox.sdk.barcodeprinter.connection.IConnectionStateListener;
import com.argox.sdk.barcodeprinter.connection.PrinterConnection;
import com.argox.sdk.barcodeprinter.connection.tcp.TCPConnection;
import com.argox.sdk.barcodeprinter.emulation.pplb.PPLB;
import com.argox.sdk.barcodeprinter.emulation.pplb.PPLBFont;
import com.argox.sdk.barcodeprinter.emulation.pplb.PPLBMediaType;
import com.argox.sdk.barcodeprinter.emulation.pplb.PPLBOrient;
import com.argox.sdk.barcodeprinter.emulation.pplb.PPLBPrintMode;
import com.argox.sdk.barcodeprinter.util.Encoding;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import rms.printdaily.com.recipeapp.object.JsonLabelTemplateObject;

public class HelperPrinterArgox {
    private String TAG = "ArgoxPrinter";
    protected BarcodePrinter<PrinterConnection, PPLB> printer = null;
    Context mContext;
    Boolean mIsConnected;
    String mIpAddress;
    int mPort;
    String mTemplates;
    /**
     * Filled only by the four-argument constructor and left null by the two-argument one, so
     * PrintTemplate needs the former.
     */
    List<JsonLabelTemplateObject> mLabelTemplates;

    public HelperPrinterArgox(Context context,String ipAddress, int port, String templates)
    {
        mContext= context;
        mIpAddress = ipAddress;
        mPort = port;
        mTemplates = templates;

        // Parsing comes before CreatePrinter and is not inside a try block, so invalid template
        // JSON throws from the constructor before any connection is opened.
        DigestTemplate();
        CreatePrinter();
    }

    public HelperPrinterArgox(String ipAddress, int port)
    {
        mIpAddress = ipAddress;
        mPort = port;
        CreatePrinter();
    }

    private void CreatePrinter()
    {
        try {
            printer = new BarcodePrinter<PrinterConnection, PPLB>();
            printer.setEmulation(new PPLB());
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
        }

        // Called by the connection whenever its state changes. Any state other than Connected sets
        // the flag to false.
        IConnectionStateListener listener = state -> {
            mIsConnected = (state == ConnectionState.Connected);
        };

        try {
            TCPConnection connection = new TCPConnection(mIpAddress, mPort);

            printer.setConnection(connection);
            printer.getConnection().setStateListener(listener);
            printer.getConnection().setDataListener((bytes) -> {
                try {
                    Log.d(TAG, "received bytes length=" + bytes.length);

                } catch (Exception e) {
                    Log.e(TAG, String.valueOf(e.getMessage()));
                }
            });
            // The connection attempt starts during construction, so IsConnected can report true
            // only after the listener reports Connected.
            printer.getConnection().open();
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
    }

    public void DisconnetPrinter()
    {
        try {
            printer.getConnection().close();
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
    }

    private void DigestTemplate()
    {
        // Gson parses the text as an array of template objects, and Arrays.asList wraps that array
        // in a fixed-size list.
        mLabelTemplates = Arrays.asList(new Gson().fromJson(mTemplates, JsonLabelTemplateObject[].class));
    }

    public boolean IsConnected() {
        // The state listener may not have fired yet, leaving the flag unset
        return Boolean.TRUE.equals(mIsConnected);
    }

    /**
     * Commands are only built into the emulation's buffer on the calling thread. Setup comes
     * first, then one text command per template, then the print command last, matching the order
     * the printer reads them.
     */
    public void PrintTemplate()
    {
        PrintTextPreSetting();

        for (JsonLabelTemplateObject obj : mLabelTemplates)
        {
            PrintText(obj.pointX, obj.pointY, obj.fontSize, obj.isBold, obj.isItalic, obj.isUnderline, obj.value);
        }

        PrintTextConfirm();

        // Only printOut, which sends the buffered bytes over the socket, runs on a new thread.
        // This keeps network I/O off the caller, which on Android may be the main thread, where
        // network access is not allowed.
        new Thread(() -> {
            try {
                printer.getEmulation().getIOUtil().printOut();
            } catch (Exception e) {
                e.printStackTrace();

                Log.e(TAG, String.valueOf(e.getMessage()));
                e.printStackTrace();
            } finally {
                // The connection is closed after the send attempt and never reopened here, so each
                // instance prints once.
                DisconnetPrinter();
            }
        }).start();
    }

    private void PrintTextPreSetting()
    {
        try {
            printer.getEmulation().getSetUtil()
                    .setHardwareOption(PPLBMediaType.Direct_Thermal_Media,
                            PPLBPrintMode.Tear_Off, 0);
            printer.getEmulation().getSetUtil().setOrientation(false);
            printer.getEmulation().getSetUtil().setClearImageBuffer();
            printer.getEmulation().getSetUtil().setPrintWidth(203);
            printer.getEmulation().getSetUtil().setHomePosition(1, 1);
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
    }

    private void PrintTextConfirm() {
        try {

            printer.getEmulation().getSetUtil().setPrintOut(1, 1);
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Encodes the value as UTF-8 bytes and places it at (x, y) with no rotation and Font_3.
     * fontSize is passed as both the horizontal and the vertical multiplier.
     */
    private void PrintText(int x, int y, int fontSize, boolean isBold, boolean isItalic, boolean isUnderline, String value)
    {
        try {
            byte[] msg = Encoding.UTF_8.getBytes(value);
            printer.getEmulation().getTextUtil().printText(x,
                    y, PPLBOrient.Clockwise_0_Degrees,
                    PPLBFont.Font_3,
                    fontSize,
                    fontSize,
                    false,
                    msg);
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
    }
}
