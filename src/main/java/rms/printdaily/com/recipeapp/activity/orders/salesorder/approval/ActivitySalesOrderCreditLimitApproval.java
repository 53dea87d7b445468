/*
 * Shows a sales order that needs a credit-limit decision and records whether the user approves or
 * disapproves it. Intent extras fill the labels first; for an existing order, LoadSalesOrder
 * fetches the order with an HTTP GET in the background, and onPostSuccess stores it in mSalesObj
 * and refreshes the labels on the UI thread. When isDirect is "1", Approve runs ConfirmSalesOrder,
 * which sends an HTTP PUT built from mSalesObj.id, and Disapprove closes the screen with a toast.
 * Otherwise both buttons return RESULT_OK or RESULT_CANCELED to the caller. The static context
 * starts as the application context, is switched to the activity by each task's constructor for
 * dialogs and toasts, and is reset in onDestroy.
 */
package rms.printdaily.com.recipeapp.activity.orders.salesorder.approval;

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
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonSalesOrderObject;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivitySalesOrderCreditLimitApproval extends AppCompatActivity {
    private static final String TAG = "SOCreditLimitApproval";
    /**
     * Kept in a field so the system UI listener can reapply the same immersive flags later.
     */
    private int flags;
    /**
     * Shared by the tasks and the toast calls; it holds the application context until a task
     * constructor replaces it with the activity.
     */
    private static Context context;
    private static final int REQUEST_CODE = 100;

    String mSoId;
    String mSoNo;
    String mDebtorCode;
    String mDebtorName;
    /**
     * The value "1" selects the direct path, where this screen confirms or rejects the order
     * itself; any other value hands the decision back to the caller.
     */
    String mIsDirect;
    /**
     * Set only by onPostSuccess after a successful load; ConfirmSalesOrder and onPostSuccess3 read
     * it, so a confirm needs a completed load first.
     */
    JsonSalesOrderObject mSalesObj;

    TextView lblSoNo;
    TextView lblDebtorCode;
    TextView lblDebtorName;
    Button btnApprove;
    Button btnDisapprove;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Assigned before any task exists, so toasts have a context even if no task has run.
        context = getApplicationContext();

        // Order matters: SetFullScreen calls setContentView, InitControl needs the inflated views,
        // and InitData writes to the labels InitControl found.
        SetFullScreen();
        InitControl();
        InitData();
    }

    @Override
    protected void onDestroy() {
        // Only resets the static field when it points at this instance, so no destroyed activity
        // stays referenced through it.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    public ActivitySalesOrderCreditLimitApproval() {
        // Runs at construction, before onCreate and before any resources are loaded.
        HelperLocale.updateConfig(this);
    }

    private void SetFullScreen() {
        // Android requires requestWindowFeature to be called before setContentView, so these two
        // calls cannot be swapped.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_sales_order_creditlimit_approval);

        // The immersive flags need API 19; older devices keep only the window-level
        // FLAG_FULLSCREEN.
        if (Build.VERSION.SDK_INT >= 19) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE;

            getWindow().getDecorView().setSystemUiVisibility(flags);
            // Re-apply the full screen flags whenever the system bars become visible again
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // A cleared FULLSCREEN bit means the bars were shown, for example
                            // after a swipe, so the flags are set again to hide them.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    private void InitControl() {
        this.lblSoNo = (TextView) this.findViewById(R.id.lbl_so_no);
        this.lblDebtorCode = (TextView) this.findViewById(R.id.lbl_debtor_code);
        this.lblDebtorName = (TextView) this.findViewById(R.id.lbl_debtor_name);
        this.btnApprove = (Button) this.findViewById(R.id.btn_approve);
        this.btnDisapprove = (Button) this.findViewById(R.id.btn_disapprove);

        btnApprove.setOnClickListener(view -> {
            Approve();
        });

        btnDisapprove.setOnClickListener(view -> {
            Disapprove();
        });
    }

    private void InitData() {
        Bundle bundle = getIntent().getExtras();
        // Assumes the extras bundle exists and that soId and isDirect are non-null, since both are
        // later compared with equals.
        this.mSoId = bundle.getString("soId");
        this.mSoNo = bundle.getString("soNo");
        this.mDebtorCode = bundle.getString("debtorCode");
        this.mDebtorName = bundle.getString("debtorName");
        this.mIsDirect = bundle.getString("isDirect");

        // The all-zero id marks an order that is not saved yet, so the labels use the passed
        // debtor values and nothing is loaded. Any other id shows the passed number at once, and
        // the load then overwrites all three labels.
        if (mSoId.equals("00000000-0000-0000-0000-000000000000")) {
            lblSoNo.setText("<NEW SALES ORDER>");
            lblDebtorCode.setText(mDebtorCode);
            lblDebtorName.setText(mDebtorName)
            ;
        }
        else {
            lblSoNo.setText(mSoNo);
            // The constructor switches the static context to this activity before the progress
            // dialog is built.
            new LoadSalesOrder(ActivitySalesOrderCreditLimitApproval.this).execute();
        }
    }

    private void Approve() {
        if (this.mIsDirect.equals("1")) {
            new ConfirmSalesOrder(ActivitySalesOrderCreditLimitApproval.this).execute();
        }
        else {
            // getParent is non-null only when this activity is embedded in a parent activity,
            // which must then carry the result. The original intent is returned so the caller gets
            // its extras back.
            if (getParent() == null) {
                setResult(Activity.RESULT_OK, getIntent());
            } else {
                getParent().setResult(Activity.RESULT_OK, getIntent());
            }
            finish();
        }
    }

    private void Disapprove() {
        if (this.mIsDirect.equals("1")) {
            // finish only requests closing, so the toast still runs with the current context.
            finish();
            DialogUtils.toast(context, Utils.Message.WARNING, "Request has been disapproved.", 1);
        }
        else {
            if (getParent() == null) {
                setResult(Activity.RESULT_CANCELED, getIntent());
            } else {
                getParent().setResult(Activity.RESULT_CANCELED, getIntent());
            }
            finish();
        }
    }

    /* Load Sales Order Data */

    private class LoadSalesOrder extends AsyncTask<String, String, String> {
        /**
         * Built once when the task is constructed, so it uses mSoId as it stands at that moment.
         */
        public final String SERVER_URL = Utils.SALES_ORDER_LOAD_DATA + mSoId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + " " + getString(R.string.sales_order) + "...";
        private ProgressDialog dialog;

        public LoadSalesOrder(ActivitySalesOrderCreditLimitApproval activity) {
            // A ProgressDialog needs an activity window, so the static context is repointed to the
            // activity before the dialog is created.
            ActivitySalesOrderCreditLimitApproval.context = activity;
            dialog = new ProgressDialog(ActivitySalesOrderCreditLimitApproval.context);
        }

        @Override
        protected void onPreExecute()
        {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // Skips the dismiss if the activity was already destroyed, because the dialog's window
            // is gone by then.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // A new client is created for each request, and its connection manager is shut down in
            // finally whether the call succeeds or fails.
            HttpClient client = new DefaultHttpClient();
            InputStream inputStream = null;
            try
            {
                HttpGet get = new HttpGet(SERVER_URL);

                // The stored token is sent as it is after the "basic " prefix.
                get.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = client.execute(get);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                inputStream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                // On 200 the body is parsed as an order; Gson returns null for an empty body,
                // which is reported as "Empty response".
                if (statusLine.getStatusCode() == HttpStatus.SC_OK)
                {
                    JsonSalesOrderObject object = gson.fromJson(reader, JsonSalesOrderObject.class);
                    if (object != null) onPostSuccess(object);
                    else onPostFailure("Empty response");
                }
                else {
                    // For other codes the body is read as an error. Without a message, the status
                    // line text, such as "HTTP/1.1 500 Internal Server Error", is used.
                    JsonErrorObject error = gson.fromJson(reader, JsonErrorObject.class);
                    if (error == null) error = new JsonErrorObject();
                    if (error.message == null) error.message = statusLine.toString();
                    onPostFailure(error);
                }

            }
            catch (Exception e)
            {
                // Network and parse errors end up here; some exceptions have a null message, so
                // toString is the fallback.
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                client.getConnectionManager().shutdown();
            }

            // The return value is unused; results reach the UI only through the onPost callbacks.
            return null;
        }
    }

    /**
     * Runs on the background thread; mSalesObj is assigned there, and only the view updates are
     * posted.
     */
    private void onPostSuccess(final JsonSalesOrderObject resObj) {
        mSalesObj = resObj;

        // Called from the background task, so the labels are updated on the UI thread
        runOnUiThread(() -> {
            this.lblSoNo.setText(resObj.salesOrderNo);
            this.lblDebtorCode.setText(resObj.debtorCode);
            this.lblDebtorName.setText(resObj.debtorName);
        });
    }

    /**
     * Closes the screen after the toast without calling setResult, so a caller waiting for a
     * result receives RESULT_CANCELED.
     */
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));
            DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.loading_failed) + ". " + resObj.message, 1);
            finish();
        });
    }

    private void onPostFailure(final String errorMessage) {
        runOnUiThread(() -> {
            Log.e(TAG, errorMessage);
            DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.loading_failed) + ". " + errorMessage, 1);
            finish();
        });
    }

    /* Confirm Sales Order */

    private class ConfirmSalesOrder extends AsyncTask<String, String, String> {
        /**
         * Not final, because it depends on mSalesObj and is set in onPreExecute rather than at
         * construction.
         */
        public String SERVER_URL;
        HelperPrefs prefs = new HelperPrefs(ActivitySalesOrderCreditLimitApproval.context);
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Confirming Sales Order...";
        private ProgressDialog dialog;

        public ConfirmSalesOrder(ActivitySalesOrderCreditLimitApproval activity) {
            ActivitySalesOrderCreditLimitApproval.context = activity;
            dialog = new ProgressDialog(ActivitySalesOrderCreditLimitApproval.context);
        }

        @Override
        protected void onPreExecute()
        {
            // onPreExecute runs on the UI thread before doInBackground; for example, an order with
            // id "abc" gives SALES_ORDER_CONFIRM + "abc/1".
            SERVER_URL = Utils.SALES_ORDER_CONFIRM + mSalesObj.id + "/1";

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
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            InputStream inputStream = null;
            try
            {
                HttpPut put = new HttpPut(SERVER_URL);

                put.setHeader("Authorization", "basic " + TOKEN);
                // The PUT carries no body; the URL path alone identifies the order and the action.
                put.setHeader("Content-Type", "application/json");

                HttpResponse response = client.execute(put);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                inputStream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == HttpStatus.SC_OK)
                {
                    // A 200 response counts as success without reading its body.
                    onPostSuccess3();
                }
                else {
                    JsonErrorObject error = gson.fromJson(reader, JsonErrorObject.class);
                    if (error == null) error = new JsonErrorObject();
                    if (error.message == null) error.message = statusLine.toString();
                    onPostFailure3(error);
                }

            }
            catch (Exception e)
            {
                onPostFailure3(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                client.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Uses the order number from the loaded mSalesObj and finishes without setting a result.
     */
    private void onPostSuccess3() {
        runOnUiThread(() -> {
            DialogUtils.toast(context, Utils.Message.SUCCESS, "Sales Order [" + mSalesObj.salesOrderNo + "] has been confirmed successfully.", 1);
            finish();
        });
    }

    /**
     * Same flow as the load failure, but with a confirm-specific message; the screen closes either
     * way.
     */
    private void onPostFailure3(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));
            DialogUtils.toast(context, Utils.Message.ERROR, "Failed to confirm the Sales Order. " + resObj.message, 1);
            finish();
        });
    }

    private void onPostFailure3(final String errorMessage) {
        runOnUiThread(() -> {
            Log.e(TAG, errorMessage);
            DialogUtils.toast(context, Utils.Message.ERROR, "Failed to confirm the Sales Order. " + errorMessage, 1);
            finish();
        });
    }
}
