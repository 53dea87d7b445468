// Stand-in for modbus4And's OnRequestBack: not served by any registry; only the members this app calls.
package com.zgkxzx.modbus4And.requset;

public interface OnRequestBack<T> {
    void onSuccess(T t);

    void onFailed(String msg);
}
