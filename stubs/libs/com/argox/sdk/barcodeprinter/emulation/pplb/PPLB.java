// Stand-in for the Argox printer SDK's PPLB emulation: not served by any registry; only the members this app calls.
// The set and text calls append plain PPLB-style command lines to a buffer; printOut sends the
// buffer over the printer's connection and empties it. Commands:
//   O<media>,<mode>,<value>  hardware option     Z<T|B>  orientation       N  clear image buffer
//   q<width>  print width    R<x>,<y>  home position    A<x>,<y>,<rot>,<font>,<h>,<v>,<N|R>,"<text>"  text
//   P<labels>,<copies>  print
package com.argox.sdk.barcodeprinter.emulation.pplb;

import com.argox.sdk.barcodeprinter.connection.PrinterConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PPLB {
    private final ByteArrayOutputStream mBuffer = new ByteArrayOutputStream();
    private PrinterConnection mConnection;
    private final SetUtil mSetUtil = new SetUtil();
    private final TextUtil mTextUtil = new TextUtil();
    private final IOUtil mIOUtil = new IOUtil();

    /** Called by BarcodePrinter to give this emulation the connection it sends on. */
    public void setConnection(PrinterConnection connection) {
        mConnection = connection;
    }

    public SetUtil getSetUtil() {
        return mSetUtil;
    }

    public TextUtil getTextUtil() {
        return mTextUtil;
    }

    public IOUtil getIOUtil() {
        return mIOUtil;
    }

    private synchronized void line(String command) {
        byte[] b = (command + "\n").getBytes(StandardCharsets.UTF_8);
        mBuffer.write(b, 0, b.length);
    }

    public class SetUtil {
        public void setHardwareOption(PPLBMediaType media, PPLBPrintMode mode, int value) {
            line("O" + media.code + "," + mode.code + "," + value);
        }

        public void setOrientation(boolean bottomFirst) {
            line(bottomFirst ? "ZB" : "ZT");
        }

        public void setClearImageBuffer() {
            line("N");
        }

        public void setPrintWidth(int width) {
            line("q" + width);
        }

        public void setHomePosition(int x, int y) {
            line("R" + x + "," + y);
        }

        public void setPrintOut(int labels, int copies) {
            line("P" + labels + "," + copies);
        }
    }

    public class TextUtil {
        public void printText(int x, int y, PPLBOrient orient, PPLBFont font, int hMul, int vMul, boolean reverse, byte[] data) {
            String text = new String(data, StandardCharsets.UTF_8).replace("\\", "\\\\").replace("\"", "\\\"");
            line("A" + x + "," + y + "," + orient.code + "," + font.code + "," + hMul + "," + vMul + ","
                    + (reverse ? "R" : "N") + ",\"" + text + "\"");
        }
    }

    public class IOUtil {
        public void printOut() throws IOException {
            byte[] data;
            synchronized (PPLB.this) {
                data = mBuffer.toByteArray();
                mBuffer.reset();
            }
            if (mConnection == null) throw new IOException("no printer connection");
            mConnection.write(data);
        }
    }
}
