package rms.printdaily.com.recipeapp.utility;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class DialogUtils {
    private static final String TAG = "DialogUtils";

    /**
     * Shows message as a toast for duration (Toast.LENGTH_SHORT or LENGTH_LONG). The type is
     * logged with it; the toast itself looks the same for every type.
     */
    public static void toast(Context context, Utils.Message type, String message, int duration) {
        Log.d(TAG, type + ": " + message);
        Toast.makeText(context, message, duration).show();
    }
}
