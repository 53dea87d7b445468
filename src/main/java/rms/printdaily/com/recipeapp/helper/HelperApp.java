/*
 * Runs on a worker thread, fetching the published version from the API's systems/version endpoint
 * and parsing the JSON body with Gson into a JsonSystemVersionObject. Its mobileAppVersion is
 * compared with this build's version name by CompareVersion, which compares each dotted part as a
 * number. Only when the server's version is higher does onPostNewVersion hop to the UI thread to
 * show the dialog. The task returns no result and has no post-execute step, and the response
 * stream and connection manager are released on every path.
 */
package rms.printdaily.com.recipeapp.helper;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.InputStream;
import java.io.InputStreamReader;

import rms.printdaily.com.recipeapp.BuildConfig;
import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.object.JsonSystemVersionObject;

/**
 * Version check run by the login screen: reads the mobile app version the server publishes and,
 * when it is newer than this build, tells the user to update. Any failure is only logged.
 */
public class HelperApp extends AsyncTask<String, String, String> {
    private static final String TAG = "HelperApp";
    /**
     * Used to reach the UI thread and as the dialog's window; mContext only supplies the API base
     * URL resource.
     */
    private Activity mActivity;
    private Context mContext;

    public HelperApp(Activity activity, Context context) {
        mActivity = activity;
        mContext = context;
    }

    /**
     * Build version name, the local side of the comparison and the number shown in the dialog.
     */
    public String GetAppVersion() {
        return BuildConfig.VERSION_NAME;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpClient httpClient = new DefaultHttpClient();
        InputStream inputStream = null;
        try {
            // The path is appended to the resource string with no separator added.
            HttpGet httpGet = new HttpGet(mContext.getString(R.string.apiURL) + "systems/version");

            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            StatusLine statusLine = response.getStatusLine();
            // The stream is kept in a field outside the try so the finally block can close it,
            // even when the status is not 200.
            inputStream = entity.getContent();
            InputStreamReader inputReader = new InputStreamReader(inputStream);

            if (statusLine.getStatusCode() == 200) {
                Gson gson = new GsonBuilder().create();
                JsonSystemVersionObject resObj = gson.fromJson(inputReader, JsonSystemVersionObject.class);
                // resObj can be null, so it is checked first. Example: server "1.6.16" against
                // build "1.6.9" gives 16 > 9, so 1 and a dialog; equal versions give 0 and nothing
                // is shown.
                if (resObj != null && CompareVersion(resObj.mobileAppVersion, GetAppVersion()) > 0) {
                    onPostNewVersion(resObj.mobileAppVersion);
                }
            } else {
                Log.e(TAG, "Version check failed: HTTP " + statusLine.getStatusCode());
            }
        } catch (Exception e) {
            Log.e(TAG, "Version check failed: " + e.getMessage());
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (Exception ignored) { }
            // The client is created per run, so shutting its connection manager down frees that
            // run's connections.
            httpClient.getConnectionManager().shutdown();
        }

        // The result is unused; the alert is raised from inside doInBackground through
        // onPostNewVersion.
        return null;
    }

    private void onPostNewVersion(final String newVersion) {
        mActivity.runOnUiThread(() -> {
            // The check runs inside the posted block, because the activity may have closed while
            // the request was running.
            if (mActivity.isFinishing()) {
                return;
            }
            new AlertDialog.Builder(mActivity)
                    .setTitle("New Version Available")
                    .setMessage("Version " + newVersion + " is available (this is " + GetAppVersion() + "). Please update the app.")
                    .setPositiveButton("OK", null)
                    .show();
        });
    }

    /**
     * Compares dotted versions part by part as numbers, so "1.6.16" is newer than "1.6.9". A
     * missing or non-numeric part counts as 0. Null counts as older than anything.
     */
    private static int CompareVersion(String v1, String v2) {
        if (v1 == null) {
            return -1;
        }
        // The dot is escaped because split takes a regex.
        String[] a = v1.trim().split("\\.");
        String[] b = v2.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Shorter versions are padded with zeros, so "1.6" and "1.6.0" compare equal; a part
            // such as "beta" reads as 0 through ToInt.
            int x = i < a.length ? ToInt(a[i]) : 0;
            int y = i < b.length ? ToInt(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static int ToInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
