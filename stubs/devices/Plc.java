// Plain device stand-in for a PLC: a Modbus TCP server of 65536 holding registers (functions 3 read,
// 6 write one, 16 write many; any unit id). A run or test sets registers (e.g. item counter, weight)
// with set() and reads back what the app wrote with get().
// Usage: java stubs.devices.Plc <port> [address=value]...
package stubs.devices;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class Plc extends TcpDevice {
    private final short[] registers = new short[65536];

    public Plc(int port) {
        super(port);
    }

    public synchronized void set(int address, int value) {
        registers[address] = (short) value;
    }

    public synchronized short get(int address) {
        return registers[address];
    }

    @Override
    protected void serve(Socket client) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        DataOutputStream out = new DataOutputStream(client.getOutputStream());
        while (true) {
            int tid = in.readUnsignedShort();
            in.readUnsignedShort();
            int len = in.readUnsignedShort();
            int unit = in.readUnsignedByte();
            byte[] pdu = new byte[len - 1];
            in.readFully(pdu);
            byte[] res = handle(pdu);
            out.writeShort(tid);
            out.writeShort(0);
            out.writeShort(res.length + 1);
            out.writeByte(unit);
            out.write(res);
            out.flush();
        }
    }

    private synchronized byte[] handle(byte[] p) {
        int fc = p[0] & 0xff;
        int addr = p.length >= 3 ? u16(p, 1) : -1;
        if (fc == 3 && p.length >= 5) {
            int n = u16(p, 3);
            // For a count outside 1 to 125 this stub answers exception code 2, the same as for an
            // address range past the last register, whereas the Modbus standard gives code 3 for a
            // bad quantity and keeps code 2 for bad addresses.
            if (n < 1 || n > 125 || addr + n > 65536) return error(fc, 2);
            byte[] r = new byte[2 + 2 * n];
            r[0] = 3;
            r[1] = (byte) (2 * n);
            for (int i = 0; i < n; i++) {
                r[2 + 2 * i] = (byte) (registers[addr + i] >> 8);
                r[3 + 2 * i] = (byte) registers[addr + i];
            }
            return r;
        }
        if (fc == 6 && p.length >= 5) {
            registers[addr] = (short) u16(p, 3);
            return p.clone();
        }
        if (fc == 16 && p.length >= 6) {
            int n = u16(p, 3);
            if (n < 1 || n > 123 || addr + n > 65536 || p.length < 6 + 2 * n) return error(fc, 2);
            for (int i = 0; i < n; i++) registers[addr + i] = (short) u16(p, 6 + 2 * i);
            return new byte[]{16, p[1], p[2], p[3], p[4]};
        }
        return error(fc, 1);
    }

    private static int u16(byte[] b, int i) {
        return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
    }

    private static byte[] error(int fc, int code) {
        return new byte[]{(byte) (fc | 0x80), (byte) code};
    }

    public static void main(String[] args) throws Exception {
        Plc plc = new Plc(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=");
            plc.set(Integer.parseInt(kv[0]), Integer.parseInt(kv[1]));
        }
        plc.start();
        System.out.println("Plc on 127.0.0.1:" + plc.getPort());
        block();
    }
}
