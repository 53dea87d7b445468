/*
 * Shows five product buttons; each tap stores a product code and starts a background POST that
 * asks the server to place that order. PlaceOrderRequest reads the code, the API base URL (through
 * the static application context) and the saved TOKEN when it is constructed. It shows a blocking
 * progress dialog and sends the request, then reports through onPostSuccess or one of the
 * onPostFailure overloads, which post their work to the UI thread. The product code and the static
 * context are the state shared between the screen and the task, so onCreate must have run and the
 * code must be set before a task is created.
 */
package rms.printdaily.com.recipeapp.activity.kiosk;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;

public class ActivityKioskOrderScreen extends AppCompatActivity {
    private static final String TAG = "KioskOrderScreen";

    Button btnAmericano;
    Button btnCafeLatte;
    Button btnCafeRose;
    Button btnCappucino;
    Button btnSoftServe;

    /**
     * Read by PlaceOrderRequest's field initializer, so what counts is the value held when the
     * task object is constructed, not when it runs; a later tap cannot change the URL of a task
     * that already exists.
     */
    public String mProductCode = "";
    /**
     * Application context, set in onCreate; PlaceOrderRequest builds its URL from it and the
     * string-failure toast uses it, so neither works before onCreate has run.
     */
    private static Context context;

    public ActivityKioskOrderScreen() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this.getApplicationContext();

        setContentView(R.layout.activity_kiosk_orderscreen);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow and the system back key both go to GoBack, which only finishes
        // this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GoBack();
            }
        });

        InitControls();
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    private void InitControls() {
        setTitle(this.getString(R.string.robot_kiosk_order_screen));

        btnAmericano = (Button)findViewById(R.id.btn_americano);
        btnCafeLatte = (Button)findViewById(R.id.btn_cafelatte);
        btnCafeRose = (Button)findViewById(R.id.btn_caferose);
        btnCappucino = (Button)findViewById(R.id.btn_cappucino);
        btnSoftServe = (Button)findViewById(R.id.btn_softserve);

        btnAmericano.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Must be set before the task is constructed on the next line; this tap gives a
                // URL ending in kioskorders/mobileorder/americano.
                mProductCode = "americano";
                new PlaceOrderRequest().execute();
            }
        });

        btnCafeLatte.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mProductCode = "cafelatte";
                new PlaceOrderRequest().execute();
            }
        });

        btnCafeRose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mProductCode = "caferose";
                new PlaceOrderRequest().execute();
            }
        });

        btnCappucino.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mProductCode = "cappucino";
                new PlaceOrderRequest().execute();
            }
        });

        btnSoftServe.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mProductCode = "softserve";
                new PlaceOrderRequest().execute();
            }
        });
    }

    private void GoBack() {
        finish();
    }

    /**
     * Called from the worker thread in doInBackground, so the Toast is posted to the UI thread,
     * where it must be shown.
     */
    private void onPostSuccess() {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ActivityKioskOrderScreen.this, "Order sent successfully!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Used for a non-200 reply. It only logs the server's message field, or null when the body
     * parsed to nothing, and shows no toast, unlike the string overload.
     */
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, "Failed to send order.\n" + (resObj != null ? resObj.message : null));
            }
        });
    }

    /**
     * Used when the request throws: logs and shows a long toast with the exception message, which
     * may print as null.
     */
    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));

                Toast.makeText(ActivityKioskOrderScreen.context, "Failed to send order.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private class PlaceOrderRequest extends AsyncTask<String, String, String> {
        /**
         * Field initializers run when the task is constructed on the UI thread, so the URL is
         * apiURL plus kioskorders/mobileorder/ plus the current code, for example softserve.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "kioskorders/mobileorder/" + mProductCode;
        /**
         * Sent as the Authorization header value, after the word basic.
         */
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Sending Order To Robot Kiosk...";

        /**
         * Built on the activity, not the application context, because a dialog needs an activity
         * window to show in.
         */
        private ProgressDialog dialog = new ProgressDialog(ActivityKioskOrderScreen.this);

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // Dismisses only while the activity is alive and the dialog is still up; the task's
            // result is always null and is not used.
            if (!isDestroyed() && dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs on the worker thread; each run makes its own client and shuts down that
            // client's connection manager in finally, whether the request succeeds or throws.
            HttpClient client = new DefaultHttpClient();
            try {
                HttpPost post = new HttpPost(SERVER_URL);

                post.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse httpResponse = client.execute(post);

                HttpEntity entity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                InputStream inStream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(inStream);

                Gson gson = new GsonBuilder().create();

                // Only exactly 200 counts as success. Any other code, including other 2xx codes,
                // has its body parsed as a JsonErrorObject, so the body is read only on this path.
                if (statusLine.getStatusCode() == 200) {
                    onPostSuccess();
                } else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(resObj);
                }

                inStream.close();
            } catch (Exception ex) {
                // Catches network errors and JSON parse failures alike and routes both to the
                // toast-showing overload.
                onPostFailure(ex.getMessage());
            } finally {
                client.getConnectionManager().shutdown();
            }

            return null;
        }
    }
}
