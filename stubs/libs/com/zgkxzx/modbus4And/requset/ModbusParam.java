// Stand-in for modbus4And's ModbusParam: not served by any registry; only the members this app calls.
// Connection settings for ModbusReq. Only plain Modbus TCP is spoken, so encapsulated is kept but unused.
package com.zgkxzx.modbus4And.requset;

public class ModbusParam {
    String host;
    int port = 502;
    boolean encapsulated;
    boolean keepAlive;
    int timeout = 3000;
    int retries;

    public ModbusParam setHost(String host) {
        this.host = host;
        return this;
    }

    public ModbusParam setPort(int port) {
        this.port = port;
        return this;
    }

    public ModbusParam setEncapsulated(boolean encapsulated) {
        this.encapsulated = encapsulated;
        return this;
    }

    public ModbusParam setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
        return this;
    }

    public ModbusParam setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public ModbusParam setRetries(int retries) {
        this.retries = retries;
        return this;
    }
}
