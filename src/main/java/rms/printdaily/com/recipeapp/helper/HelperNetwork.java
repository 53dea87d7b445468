/*
 * Reports whether the device has an active network that is connected, using the context's
 * ConnectivityManager; a missing service or no active network counts as offline.
 */
package rms.printdaily.com.recipeapp.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class HelperNetwork {
    private Context mContext;

    public HelperNetwork(Context context) {
        mContext = context;
    }

    public boolean IsConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
