/*
 * Lets the user approve or disapprove a delivery order, shown with its number and debtor. InitData
 * reads the intent extras. Unless the order id matches one fixed value, it runs LoadDeliveryOrder,
 * an HTTP GET that fills the labels and mDoObj. When isDirect is "1", Approve runs
 * MarkDeliveryOrderAsShipped, an HTTP PUT built from mDoObj.id, so the load must have succeeded
 * first. Otherwise both buttons return RESULT_OK or RESULT_CANCELED with the incoming intent. Each
 * task reports through helpers that post to the UI thread, and each failure helper toasts the
 * message and finishes the activity.
 */
package rms.printdaily.com.recipeapp.activity.orders.deliveryorderquickmode.approval;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonDeliveryOrderObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivityDOQMCreditLimitApproval extends AppCompatActivity {
    private static final String TAG = "DOCreditLimitApproval";
    private static final int REQUEST_CODE = 100;
    /**
     * The immersive flag set is kept in a field so the visibility listener can reapply exactly the
     * same flags.
     */
    private int flags;
    /**
     * Static context shared with the tasks. onCreate sets the application context, each task
     * constructor swaps in this activity for its dialog and toasts, and onDestroy restores the
     * application context.
     */
    private static Context context;
    /**
     * Order loaded by LoadDeliveryOrder. It stays null on the fixed-id path, where nothing is
     * fetched.
     */
    JsonDeliveryOrderObject mDoObj;

    String mDoId;
    String mDoNo;
    String mDebtorCode;
    String mDebtorName;
    /**
     * The "isDirect" extra. "1" makes Approve mark the order shipped on the server and makes
     * Disapprove just close, while any other value returns a result to the caller.
     */
    String mIsDirect;

    TextView lblDoNo, lblDebtorCode, lblDebtorName;
    Button btnApprove, btnDisapprove;

    /**
     * HelperLocale.updateConfig is called in the constructor, ahead of every lifecycle callback.
     */
    public ActivityDOQMCreditLimitApproval() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is the starting value, and the task constructors later replace
        // it with the activity.
        context = getApplicationContext();
        SetFullScreen();
        InitControl();
        InitData();
    }

    @Override
    protected void onDestroy() {
        // The application context is restored only when this instance still holds the static
        // field. The activity is then no longer referenced from it, and a value set by another
        // instance is left alone.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    private void SetFullScreen() {
        // requestWindowFeature must come before content is added, which is why setContentView is
        // called here, after it, rather than in onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_delivery_order_creditlimit_approval);

        flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // SYSTEM_UI_FLAG_IMMERSIVE exists from API 19, so older devices keep only the fullscreen
        // window flag.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            // Hide the system bars again whenever they become visible
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
                // Only the FULLSCREEN bit is checked. Once the system clears it, for example when
                // the user swipes the bars in, the whole flag set is applied again.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                    decorView.setSystemUiVisibility(flags);
            });
        }
    }

    private void InitControl() {
        lblDoNo = (TextView) findViewById(R.id.lbl_do_no);
        lblDebtorCode = (TextView) findViewById(R.id.lbl_debtor_code);
        lblDebtorName = (TextView) findViewById(R.id.lbl_debtor_name);

        btnApprove = (Button) findViewById(R.id.btn_approve);
        btnDisapprove = (Button) findViewById(R.id.btn_disapprove);

        btnApprove.setOnClickListener(view -> Approve());
        btnDisapprove.setOnClickListener(view -> Disapprove());
    }

    private void InitData() {
        Bundle extras = getIntent().getExtras();
        // Every extra is read without a null check, so the caller must supply doId and isDirect.
        mDoId = extras.getString("doId");
        mDoNo = extras.getString("doNo");
        mDebtorCode = extras.getString("debtorCode");
        mDebtorName = extras.getString("debtorName");
        mIsDirect = extras.getString("isDirect");

        // For this one fixed id nothing is fetched. The placeholder title and the debtor extras
        // are shown, and mDoObj stays null.
        if (mDoId.equals("00000000-0000-0000-0000-000000000000")) {
            lblDoNo.setText("<NEW DELIVERY ORDER>");
            lblDebtorCode.setText(mDebtorCode);
            lblDebtorName.setText(mDebtorName);
        } else {
            lblDoNo.setText(mDoNo);
            // Any other id is fetched from the server, and a successful load overwrites all three
            // labels with the server's values.
            new LoadDeliveryOrder(this).execute();
        }
    }

    /**
     * With isDirect "1", the server call decides the outcome and its callbacks finish the
     * activity. Otherwise RESULT_OK with the incoming intent goes to the parent activity when
     * there is one, or else to this one, and the activity finishes.
     */
    private void Approve() {
        if (mIsDirect.equals("1")) {
            new MarkDeliveryOrderAsShipped(this).execute();
        } else {
            if (getParent() == null) {
                setResult(Activity.RESULT_OK, getIntent());
            } else {
                getParent().setResult(Activity.RESULT_OK, getIntent());
            }
            finish();
        }
    }

    private void Disapprove() {
        // Direct mode only closes with a warning toast, sending nothing to the server and setting
        // no result.
        if (mIsDirect.equals("1")) {
            finish();
            DialogUtils.toast(context, Utils.Message.WARNING, "Request has been disapproved.",
                    Toast.LENGTH_LONG);
        } else {
            if (getParent() == null) {
                setResult(Activity.RESULT_CANCELED, getIntent());
            } else {
                getParent().setResult(Activity.RESULT_CANCELED, getIntent());
            }
            finish();
        }
    }

    /**
     * Field initializers run before the constructor body, so SERVER_URL and TOKEN are built from
     * the application context and the current mDoId when the task is created.
     */
    private class LoadDeliveryOrder extends AsyncTask<String, String, String> {
        public final String SERVER_URL = context.getString(R.string.apiURL) + "deliveryorders/" + mDoId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + " " + getString(R.string.deliver_order) + "...";
        private ProgressDialog dialog;

        public LoadDeliveryOrder(ActivityDOQMCreditLimitApproval activity) {
            // Swaps the static context to the activity before the ProgressDialog is built, because
            // a dialog needs an activity window to show in.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissal is skipped once the activity is destroyed, so the dialog is not touched
            // after its window has gone.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /**
         * Runs off the UI thread and reports only through onPostSuccess or onPostFailure. It
         * always returns null, so onPostExecute does nothing beyond closing the dialog.
         */
        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream in = null;
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);

                httpGet.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entityResponse =  response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                in =  entityResponse.getContent();
                InputStreamReader reader = new InputStreamReader(in);
                Gson gson = new GsonBuilder().create();

                // Only status 200 is parsed as an order. Any other status is parsed as an error
                // body, and when that body is empty or has no message, the status line text, such
                // as "HTTP/1.1 404 Not Found", is used instead.
                if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    JsonDeliveryOrderObject resObj = gson.fromJson(reader, JsonDeliveryOrderObject.class);
                    if (resObj != null) onPostSuccess(resObj);
                    else onPostFailure("Empty response");
                } else {
                    JsonErrorObject errObj = gson.fromJson(reader, JsonErrorObject.class);
                    if (errObj == null) errObj = new JsonErrorObject();
                    if (errObj.message == null) errObj.message = statusLine.toString();
                    onPostFailure(errObj);
                }
            } catch (Exception ex) {
                // Exceptions without a message fall back to toString, so the toast always carries
                // some text.
                onPostFailure(ex.getMessage() != null ? ex.getMessage() : ex.toString());
            } finally {
                try {
                    if (in != null) in.close();
                } catch (IOException ignored) {
                }
                // Each call creates its own client, and shutting down its connection manager
                // releases that client's connections.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * mDoObj is assigned on the background thread, and only the label updates are posted to the UI
     * thread.
     */
    private void onPostSuccess(JsonDeliveryOrderObject resObj) {
        mDoObj = resObj;
        runOnUiThread(() -> {
            lblDoNo.setText(resObj.deliveryOrderNo);
            lblDebtorCode.setText(resObj.debtorCode);
            lblDebtorName.setText(resObj.debtorName);
        });
    }

    /**
     * Both failure variants log the message, toast it after the loading-failed text, and close the
     * screen instead of showing an order that did not load.
     */
    private void onPostFailure(JsonErrorObject resObj) {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));
            DialogUtils.toast(context, Utils.Message.ERROR,
                    getString(R.string.loading_failed) + ". " + resObj.message,
                    Toast.LENGTH_LONG);
            finish();
        });
    }
    private void onPostFailure(final String errorMessage) {
        runOnUiThread(() -> {
            Log.e(TAG, errorMessage);
            DialogUtils.toast(context, Utils.Message.ERROR,
                    getString(R.string.loading_failed) + ". " + errorMessage,
                    Toast.LENGTH_LONG);
            finish();
        });
    }

    /**
     * A PUT with no request body. Its URL is built in onPreExecute on the UI thread, after the
     * load, from mDoObj.id with "/1" appended.
     */
    private class MarkDeliveryOrderAsShipped extends AsyncTask<String, String, String> {
        public String SERVER_URL;
        HelperPrefs prefs = new HelperPrefs(context);
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Updating D.O. status to [SHIPPED]...";
        private ProgressDialog dialog;

        public MarkDeliveryOrderAsShipped(ActivityDOQMCreditLimitApproval activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            // mDoObj must be non-null here, which holds only after LoadDeliveryOrder has
            // succeeded.
            SERVER_URL = context.getString(R.string.apiURL) + "deliveryorders/quickmode/update/shipped/" + mDoObj.id + "/1";

            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream in = null;
            try {
                HttpPut httpPut = new HttpPut(SERVER_URL);

                httpPut.setHeader("Authorization", "basic " + TOKEN);
                httpPut.setHeader("Content-Type","application/json");

                HttpResponse response = httpClient.execute(httpPut);
                HttpEntity entityResponse =  response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                in =  entityResponse.getContent();
                InputStreamReader reader = new InputStreamReader(in);
                Gson gson = new GsonBuilder().create();

                // Status 200 alone counts as success, and the response body is not read in that
                // case.
                if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    onPostSuccess3();
                } else {
                    JsonErrorObject errObj = gson.fromJson(reader, JsonErrorObject.class);
                    if (errObj == null) errObj = new JsonErrorObject();
                    if (errObj.message == null) errObj.message = statusLine.toString();
                    onPostFailure3(errObj);
                }
            } catch (Exception ex) {
                onPostFailure3(ex.getMessage() != null ? ex.getMessage() : ex.toString());
            } finally {
                try {
                    if (in != null) in.close();
                } catch (IOException ignored) {
                }
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * The success toast uses the number from the loaded order, then the activity closes without
     * setting a result.
     */
    private void onPostSuccess3() {
        runOnUiThread(() -> {
            DialogUtils.toast(context, Utils.Message.SUCCESS,
                    "Delivery Order [" + mDoObj.deliveryOrderNo + "] status has been updated to [SHIPPED].",
                    Toast.LENGTH_LONG);

            finish();
        });
    }

    /**
     * Both failure variants toast the approval-failed text with the server or exception message
     * and then close the activity.
     */
    private void onPostFailure3(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));
            DialogUtils.toast(context, Utils.Message.ERROR,
                    "Failed to approve the Delivery Order. " + resObj.message,
                    Toast.LENGTH_LONG);
            finish();
        });
    }
    private void onPostFailure3(final String errorMessage) {
        runOnUiThread(() -> {
            Log.e(TAG, errorMessage);
            DialogUtils.toast(context, Utils.Message.ERROR,
                    "Failed to approve the Delivery Order. " + errorMessage,
                    Toast.LENGTH_LONG);
            finish();
        });
    }
}
