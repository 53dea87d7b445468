/*
 * Shows a sales order and its debtor, then asks the user yes or no and returns RESULT_OK or
 * RESULT_CANCELED to the caller, together with the launching intent. InitData fills the labels
 * from intent extras, and the all-zero id shows a placeholder order number. LoadSalesOrder fetches
 * the order with an HTTP GET, stores it in mSalesObj and refreshes the labels through
 * onPostSuccess; a failure goes through onPostFailure, which shows a toast and finishes. The
 * static context is the application context until a task constructor sets it to the activity, and
 * onDestroy resets it.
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
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonSalesOrderObject;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivitySalesOrderRequestCreditApproval extends AppCompatActivity {
    private static final String TAG = "SORequestCreditApproval";
    private int flags;
    /**
     * Used for toasts and dialogs; it holds the application context unless a LoadSalesOrder
     * constructor has set it to the activity.
     */
    private static Context context;

    String mSoId;
    String mSoNo;
    String mDebtorCode;
    String mDebtorName;
    JsonSalesOrderObject mSalesObj;

    TextView lblSoNo;
    TextView lblDebtorCode;
    TextView lblDebtorName;
    Button btnYes;
    Button btnNo;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before any task exists, so the toast calls always have a context.
        context = getApplicationContext();

        SetFullScreen();
        InitControl();
        InitData();
    }

    @Override
    protected void onDestroy() {
        // Resets only when the field still points at this instance, so the destroyed activity is
        // not kept through the static field.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    public ActivitySalesOrderRequestCreditApproval() {
        HelperLocale.updateConfig(this);
    }

    private void SetFullScreen() {
        // requestWindowFeature must come before setContentView, or Android throws at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_sales_order_request_creditlimit_approval);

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
                            // The FULLSCREEN bit is cleared when the system bars reappear, so the
                            // immersive flags are applied again.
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
        this.btnYes = (Button) this.findViewById(R.id.btn_yes);
        this.btnNo = (Button) this.findViewById(R.id.btn_no);

        btnYes.setOnClickListener(view -> {
            Yes();
        });

        btnNo.setOnClickListener(view -> {
            No();
        });
    }

    private void InitData() {
        // Assumes the extras exist and that soId is non-null, because equals is called on it; the
        // debtor labels are set on both branches.
        Bundle bundle = getIntent().getExtras();
        this.mSoId = bundle.getString("soId");
        this.mSoNo = bundle.getString("soNo");
        this.mDebtorCode = bundle.getString("debtorCode");
        this.mDebtorName = bundle.getString("debtorName");

        // This id shows a new-order placeholder. For any other id, the order number from the
        // extras is shown.
        if (mSoId.equals("00000000-0000-0000-0000-000000000000")) {
            lblSoNo.setText("<NEW SALES ORDER>");
        } else {
            lblSoNo.setText(mSoNo);
        }

        lblDebtorCode.setText(mDebtorCode);
        lblDebtorName.setText(mDebtorName);
    }

    private void Yes() {
        // getParent is set only for an embedded activity, which then carries the result. The
        // launching intent is returned unchanged so the caller can read its own extras.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, getIntent());
        } else {
            getParent().setResult(Activity.RESULT_OK, getIntent());
        }

        finish();
    }

    private void No() {
        // Mirrors Yes but reports RESULT_CANCELED; the caller tells the two answers apart only by
        // the result code.
        if (getParent() == null) {
            setResult(Activity.RESULT_CANCELED, getIntent());
        } else {
            getParent().setResult(Activity.RESULT_CANCELED, getIntent());
        }

        finish();
    }

    /* Load Sales Order Data */

    private class LoadSalesOrder extends AsyncTask<String, String, String> {
        /**
         * Fixed when the task is constructed, from the mSoId read in InitData.
         */
        public final String SERVER_URL = Utils.SALES_ORDER_LOAD_DATA + mSoId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + " " + getString(R.string.sales_order) + "...";
        private ProgressDialog dialog;

        public LoadSalesOrder(ActivitySalesOrderRequestCreditApproval activity) {
            // The dialog needs an activity window, so the static context is pointed at the
            // activity first.
            ActivitySalesOrderRequestCreditApproval.context = activity;
            dialog = new ProgressDialog(ActivitySalesOrderRequestCreditApproval.context);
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
            // The progress dialog is dismissed whether the load succeeded or failed.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Each call uses its own client, and finally closes the stream and shuts the client
            // down on every path.
            HttpClient client = new DefaultHttpClient();
            InputStream inputStream = null;
            try
            {
                HttpGet get = new HttpGet(SERVER_URL);

                get.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = client.execute(get);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                inputStream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                // On 200 the body is parsed as an order; an empty body makes Gson return null,
                // which is reported as "Empty response".
                if (statusLine.getStatusCode() == HttpStatus.SC_OK)
                {
                    JsonSalesOrderObject object = gson.fromJson(reader, JsonSalesOrderObject.class);
                    if (object != null) onPostSuccess(object);
                    else onPostFailure("Empty response");
                }
                else {
                    // The error body may be absent or lack a message, so the status line text
                    // fills in, for example "HTTP/1.1 404 Not Found".
                    JsonErrorObject error = gson.fromJson(reader, JsonErrorObject.class);
                    if (error == null) error = new JsonErrorObject();
                    if (error.message == null) error.message = statusLine.toString();
                    onPostFailure(error);
                }

            }
            catch (Exception e)
            {
                // Catches network and parse failures alike; toString covers exceptions whose
                // message is null.
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                client.getConnectionManager().shutdown();
            }

            // The result string is ignored; the callbacks below carry every outcome.
            return null;
        }
    }

    /**
     * Called from doInBackground, so mSalesObj is written on the worker thread while the label
     * updates are posted to the UI thread.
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
     * Closes the screen after the toast; no result is set, so the caller receives RESULT_CANCELED.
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
}
