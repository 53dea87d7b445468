// Stand-in for modbus4And's ModbusReq: not served by any registry; only the members this app calls.
// A small Modbus TCP client over java.net.Socket (MBAP header; functions 3, 6 and 16). Every call
// runs on this client's own background thread, in call order, and answers through OnRequestBack on
// that thread. getInstance() gives a new client each time, so each PLC keeps its own connection.
package com.zgkxzx.modbus4And.requset;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each public call hands its work to submit, which runs it on the single executor and turns any
 * thrown exception into onFailed with its message. request frames the PDU with a fresh transaction
 * id and sends it through withRetries, so a broken socket is closed and the next try reconnects. A
 * Modbus exception reply throws a plain Exception, which withRetries does not catch, so it fails
 * at once without a retry.
 */
public class ModbusReq {
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "modbus-req");
        t.setDaemon(true);
        return t;
    });
    private ModbusParam mParam = new ModbusParam();
    private volatile Socket mSocket;
    private int mTransactionId;

    public static ModbusReq getInstance() {
        return new ModbusReq();
    }

    public ModbusReq setParam(ModbusParam param) {
        mParam = param;
        return this;
    }

    public void init(OnRequestBack<String> back) {
        submit(back, () -> {
            withRetries(() -> {
                if (mSocket == null) connect();
                return null;
            });
            return "init success";
        });
    }

    public void readHoldingRegisters(OnRequestBack<short[]> back, int slaveId, int start, int len) {
        submit(back, () -> {
            byte[] res = request(slaveId, new byte[]{3, hi(start), lo(start), hi(len), lo(len)});
            if (res.length < 2 + 2 * len) throw new IOException("short response");
            short[] values = new short[len];
            for (int i = 0; i < len; i++) {
                values[i] = (short) (((res[2 + 2 * i] & 0xff) << 8) | (res[3 + 2 * i] & 0xff));
            }
            return values;
        });
    }

    public void writeRegister(OnRequestBack<String> back, int slaveId, int address, int value) {
        submit(back, () -> {
            request(slaveId, new byte[]{6, hi(address), lo(address), hi(value), lo(value)});
            return "write success";
        });
    }

    public void writeRegisters(OnRequestBack<String> back, int slaveId, int start, short[] values) {
        submit(back, () -> {
            byte[] pdu = new byte[6 + 2 * values.length];
            pdu[0] = 16;
            pdu[1] = hi(start);
            pdu[2] = lo(start);
            pdu[3] = hi(values.length);
            pdu[4] = lo(values.length);
            pdu[5] = (byte) (2 * values.length);
            for (int i = 0; i < values.length; i++) {
                pdu[6 + 2 * i] = hi(values[i]);
                pdu[7 + 2 * i] = lo(values[i]);
            }
            request(slaveId, pdu);
            return "write success";
        });
    }

    public void destory() {
        mExecutor.shutdownNow();
        close();
    }

    private <T> void submit(OnRequestBack<T> back, Callable<T> job) {
        mExecutor.execute(() -> {
            T result;
            try {
                result = job.call();
            } catch (Exception e) {
                back.onFailed(e.getMessage() != null ? e.getMessage() : e.toString());
                return;
            }
            back.onSuccess(result);
        });
    }

    /** Tries once plus mParam.retries more times, reconnecting after an I/O error (not after destory). */
    private <T> T withRetries(Callable<T> job) throws Exception {
        IOException last = null;
        for (int i = 0; i <= Math.max(0, mParam.retries); i++) {
            if (last != null && mExecutor.isShutdown()) break;
            try {
                return job.call();
            } catch (IOException e) {
                last = e;
                close();
            }
        }
        throw last;
    }

    private byte[] request(int unitId, byte[] pdu) throws Exception {
        return withRetries(() -> {
            if (mSocket == null) connect();
            int tid = mTransactionId = (mTransactionId + 1) & 0xffff;
            DataOutputStream out = new DataOutputStream(mSocket.getOutputStream());
            out.writeShort(tid);
            out.writeShort(0);
            out.writeShort(pdu.length + 1);
            out.writeByte(unitId);
            out.write(pdu);
            out.flush();
            DataInputStream in = new DataInputStream(mSocket.getInputStream());
            int rtid = in.readUnsignedShort();
            in.readUnsignedShort();
            int len = in.readUnsignedShort();
            in.readUnsignedByte();
            if (len < 2) throw new IOException("bad response length " + len);
            byte[] res = new byte[len - 1];
            in.readFully(res);
            if (rtid != tid) throw new IOException("transaction id " + rtid + " does not match " + tid);
            if ((res[0] & 0x80) != 0) throw new Exception("Modbus exception code " + (res.length > 1 ? res[1] : 0));
            return res;
        });
    }

    private void connect() throws IOException {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(mParam.host, mParam.port), mParam.timeout);
            s.setSoTimeout(mParam.timeout);
            s.setKeepAlive(mParam.keepAlive);
        } catch (IOException e) {
            s.close();
            throw e;
        }
        mSocket = s;
    }

    private void close() {
        try {
            if (mSocket != null) mSocket.close();
        } catch (IOException ignored) {
        }
        mSocket = null;
    }

    private static byte hi(int v) {
        return (byte) (v >> 8);
    }

    private static byte lo(int v) {
        return (byte) v;
    }
}
