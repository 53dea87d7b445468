/*
 * Shows a delivery order's number and debtor and lets the user approve or disapprove it. For an
 * existing order, onCreate starts LoadDeliveryOrder, which GETs the order on a worker thread;
 * onPostSuccess keeps it in mDoObj and fills the labels. When isDirect is "1", Approve starts
 * ConfirmDeliveryOrder, which PUTs to a URL built from mDoObj.id, so the load has to finish first;
 * otherwise both buttons just return RESULT_OK or RESULT_CANCELED and close. The static context is
 * shared: onCreate sets the application context, each task constructor swaps in this activity, and
 * onDestroy swaps it back. Every failure path logs, toasts and finishes the screen.
 */
package rms.printdaily.com.recipeapp.activity.orders.deliveryorder.approval;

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

/**
 * Approval screen for a delivery order over its credit limit. When isDirect is "1" it approves the
 * order on the server itself. Otherwise it only hands the decision back to the caller as a result
 * code.
 */
public class ActivityDeliveryOrderCreditLimitApproval extends AppCompatActivity {
    private static final String TAG = "DOCreditLimitApproval";
    /**
     * Visibility mask applied in SetFullScreen and kept so the visibility listener can apply the
     * same flags again.
     */
    private int flags;
    Button btnApprove, btnDisapprove;
    TextView lblDoNo, lblDebtorCode, lblDebtorName;
    String mDoId, mDoNo, mDebtorCode, mDebtorName, mIsDirect;
    /**
     * Order returned by LoadDeliveryOrder; it stays null until that GET succeeds, and
     * ConfirmDeliveryOrder reads its id.
     */
    JsonDeliveryOrderObject mDoObj;
    /**
     * Static, so it outlives a single instance; onDestroy resets it so it does not keep pointing
     * at a destroyed activity.
     */
    private static Context context;

    public ActivityDeliveryOrderCreditLimitApproval()
    {
        // Runs at construction, before onCreate and before any view exists.
        HelperLocale.updateConfig(ActivityDeliveryOrderCreditLimitApproval.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts as the application context; the task constructors replace it with this activity,
        // which the ProgressDialog needs as its window owner.
        context = getApplicationContext();

        // Order matters: SetFullScreen calls setContentView, so InitControl's findViewById calls
        // and InitData's label writes must come after it.
        SetFullScreen();
        InitControl();
        InitData();
    }

    @Override
    protected void onDestroy() {
        // Only reset when a task left this activity in the shared field; another instance may have
        // put its own there.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    private void SetFullScreen(){
        // requestWindowFeature has to run before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_delivery_order_creditlimit_approval);

        //NavigationBar Full Screen
        if (Build.VERSION.SDK_INT >= 19) {
            //make fullscreen unless user indicates otherwise
            // This work only for android 4.4+
            getWindow().getDecorView()
                    .setSystemUiVisibility(flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION   // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN    // hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
            // When the user swipes the bars in, the system clears the fullscreen bit; the listener
            // sees that and applies the saved mask again to return to immersive mode.
            final View rootView = getWindow().getDecorView();
            rootView
                    .setOnSystemUiVisibilityChangeListener(visibility -> {
                        // make navbar full screen here.
                        // Note that system bars will only be "visible" if none of the
                        // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            rootView.setSystemUiVisibility(flags);
                        }
                    });
        }
    }

    private void InitControl(){
        lblDoNo = findViewById(R.id.lbl_do_no);
        lblDebtorCode = findViewById(R.id.lbl_debtor_code);
        lblDebtorName = findViewById(R.id.lbl_debtor_name);
        btnApprove = findViewById(R.id.btn_approve);
        btnDisapprove = findViewById(R.id.btn_disapprove);

        btnApprove.setOnClickListener(v -> Approve());
        btnDisapprove.setOnClickListener(v -> Disapprove());
    }

    private void InitData(){
        // Expects the extras doId, doNo, debtorCode, debtorName and isDirect; doId and isDirect
        // are later dereferenced with equals, so both must be present.
        Bundle bundle = getIntent().getExtras();
        mDoId = bundle.getString("doId");
        mDoNo = bundle.getString("doNo");
        mDebtorCode = bundle.getString("debtorCode");
        mDebtorName = bundle.getString("debtorName");
        mIsDirect = bundle.getString("isDirect");

        // In this branch nothing is fetched and the labels come straight from the extras;
        // otherwise only the number is shown until LoadDeliveryOrder fills in the debtor fields
        // from the server.
        if (mDoId.equals("00000000-0000-0000-0000-000000000000")){
            lblDoNo.setText("<NEW DELIVERY ORDER>");
            lblDebtorCode.setText(mDebtorCode);
            lblDebtorName.setText(mDebtorName);
        } else {
            lblDoNo.setText(mDoNo);

            new LoadDeliveryOrder(ActivityDeliveryOrderCreditLimitApproval.this).execute();
        }
    }

    private class LoadDeliveryOrder extends AsyncTask<String, String, String>
    {
        /**
         * Field initialisers run before the constructor body, so this URL is built with whatever
         * context held then, normally the application context set in onCreate.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "deliveryorders/" + mDoId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + " " + getString(R.string.deliver_order) + "...";
        private ProgressDialog dialog;

        public LoadDeliveryOrder(ActivityDeliveryOrderCreditLimitApproval activity)
        {
            // Replaces the shared static context; onDestroy puts the application context back.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            // An indeterminate dialog that cannot be cancelled keeps the screen blocked until
            // doInBackground returns.
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // The result is ignored; the dismiss is skipped once the activity is destroyed.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /**
         * Runs on a worker thread and reports through onPostSuccess or onPostFailure; the return
         * value is always null.
         */
        @Override
        protected String doInBackground(String... args) {

            HttpClient httpclient = new DefaultHttpClient();
            InputStream in = null;
            try {

                HttpGet httpget = new HttpGet(SERVER_URL);
                httpget.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse httpResponse = httpclient.execute(httpget);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine status = httpResponse.getStatusLine();

                // Content Stream
                in = httpEntity.getContent();
                InputStreamReader isr = new InputStreamReader(in);

                Gson gson = new GsonBuilder().create();

                // Only status 200 counts as success; any other status is read as a
                // JsonErrorObject.
                if (status.getStatusCode() == 200) {
                    JsonDeliveryOrderObject resObj = gson.fromJson(isr, JsonDeliveryOrderObject.class);
                    onPostSuccess(resObj);
                } else {
                    JsonErrorObject resObj = gson.fromJson(isr, JsonErrorObject.class);
                    // A body that yields no object, or an object without a message, falls back to
                    // the status line text, e.g. "HTTP/1.1 404 Not Found".
                    if (resObj == null) resObj = new JsonErrorObject();
                    if (resObj.message == null) resObj.message = status.toString();
                    onPostFailure(resObj);
                }

            } catch (Exception e) {
                // Network and parse errors land here; getMessage can be null, so toString is used
                // then.
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (in != null) in.close();
                } catch (IOException ignored) {
                }
                // Runs on both paths: closes the stream and releases the connections of the client
                // created for this call.
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    private void Approve(){

        // With "1" this screen sends the approval itself; with any other value the caller decides,
        // based on the result code.
        if (mIsDirect.equals("1")){
            new ConfirmDeliveryOrder(ActivityDeliveryOrderCreditLimitApproval.this).execute();
        } else {
            // When embedded in a parent activity, the result is set on the parent, since that is
            // the activity whose result the caller receives.
            if (getParent() == null) {
                setResult(RESULT_OK, getIntent());
            } else {
                getParent().setResult(RESULT_OK, getIntent());
            }
            finish();
        }
    }

    private void Disapprove(){
        // In direct mode a disapproval sends nothing to the server; it only closes the screen and
        // shows a warning.
        if (mIsDirect.equals("1")){
            finish();
            DialogUtils.toast(context, Utils.Message.WARNING, "Request has been disapproved.", Toast.LENGTH_LONG);
        } else {
            if (getParent() == null) {
                setResult(RESULT_CANCELED, getIntent());
            } else {
                getParent().setResult(RESULT_CANCELED, getIntent());
            }
            finish();
        }
    }

    private class ConfirmDeliveryOrder extends AsyncTask<String, String, String>
    {
        HelperPrefs h = new HelperPrefs(context);
        /**
         * Unlike the load task's URL this is not final: it needs mDoObj.id, so it is built in
         * onPreExecute, on the UI thread.
         */
        public String SERVER_URL;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Updating D.O. status to [APPROVED]...";
        private ProgressDialog dialog;

        public ConfirmDeliveryOrder(ActivityDeliveryOrderCreditLimitApproval activity)
        {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            // mDoObj must already hold the order fetched by LoadDeliveryOrder when this runs.
            SERVER_URL = context.getString(R.string.apiURL) + "deliveryorders/approve/" + mDoObj.id + "/1";

            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {

            HttpClient httpclient = new DefaultHttpClient();
            InputStream in = null;
            try {

                // The PUT carries no body; the order id in the path is the whole request.
                HttpPut httpput = new HttpPut(SERVER_URL);
                httpput.setHeader("Authorization", "basic " + TOKEN);
                httpput.setHeader("Content-Type", "application/json");

                HttpResponse httpResponse = httpclient.execute(httpput);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine status = httpResponse.getStatusLine();

                // Content Stream
                in = httpEntity.getContent();
                InputStreamReader isr = new InputStreamReader(in);

                Gson gson = new GsonBuilder().create();

                // Any 200 counts as approved; the response body is not read.
                if (status.getStatusCode() == 200) {
                    onPostSuccess3();
                } else {
                    JsonErrorObject resObj = gson.fromJson(isr, JsonErrorObject.class);
                    if (resObj == null) resObj = new JsonErrorObject();
                    if (resObj.message == null) resObj.message = status.toString();
                    onPostFailure3(resObj);
                }

            } catch (Exception e) {
                // As in the load task, a null exception message falls back to toString.
                onPostFailure3(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (in != null) in.close();
                } catch (IOException ignored) {
                }
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Called from doInBackground on the worker thread; mDoObj is set there, and only the view
     * writes are posted to the UI thread.
     */
    private void onPostSuccess(final JsonDeliveryOrderObject resObj){
        mDoObj = resObj;
        final String deliveryOrderNo = resObj.deliveryOrderNo;

        // Views may only be updated on the UI thread
        runOnUiThread(() -> {
            lblDoNo.setText(deliveryOrderNo);
            lblDebtorCode.setText(mDoObj.debtorCode);
            lblDebtorName.setText(mDoObj.debtorName);
        });
    }

    /**
     * Load failed with an HTTP error: logs, toasts the server's message and closes, so the buttons
     * cannot be used on an order that was not loaded.
     */
    private void onPostFailure(final JsonErrorObject resObj){
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));
            DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.loading_failed) + ". " + resObj.message, Toast.LENGTH_LONG);
            finish();
        });
    }

    /**
     * Same handling for exceptions, where only a message string is known.
     */
    private void onPostFailure(final String errorMessage){
        runOnUiThread(() -> {
            Log.e(TAG, errorMessage);
            DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.loading_failed) + ". " + errorMessage, Toast.LENGTH_LONG);
            finish();
        });
    }

    /**
     * Approval stored on the server: shows the order number from mDoObj and closes without setting
     * a result code.
     */
    private void onPostSuccess3(){
        runOnUiThread(() -> {
            DialogUtils.toast(context, Utils.Message.SUCCESS, "Delivery Order [" + mDoObj.deliveryOrderNo + "] status has been updated to [APPROVED].", Toast.LENGTH_LONG);
            finish();
        });
    }

    /**
     * The approval PUT returned a non-200 status; the screen closes, so retrying means opening it
     * again.
     */
    private void onPostFailure3(final JsonErrorObject resObj){
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));
            DialogUtils.toast(context, Utils.Message.ERROR, "Failed to approve the Delivery Order. " + resObj.message, Toast.LENGTH_LONG);
            finish();
        });
    }

    /**
     * Same handling when the PUT threw instead of returning a status.
     */
    private void onPostFailure3(final String errorMessage){
        runOnUiThread(() -> {
            Log.e(TAG, errorMessage);
            DialogUtils.toast(context, Utils.Message.ERROR, "Failed to approve the Delivery Order. " + errorMessage, Toast.LENGTH_LONG);
            finish();
        });
    }
}
