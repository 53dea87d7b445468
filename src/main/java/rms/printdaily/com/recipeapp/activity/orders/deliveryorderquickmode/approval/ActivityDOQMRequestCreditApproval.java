/*
 * Shows a confirmation screen asking whether to request credit approval for a delivery order,
 * fills it from intent extras, and hands the user's answer back to the caller as RESULT_OK or
 * RESULT_CANCELED with the caller's own intent. onCreate sets up the window and content view, then
 * binds the labels and buttons, then fills the labels; each step needs the one before it. A nested
 * background task can fetch the order by id, and its handlers either update the same labels on the
 * UI thread or close the screen with an error toast.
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
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.orders.deliveryorder.approval.ActivityDeliveryOrderRequestCreditApproval;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonDeliveryOrderObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivityDOQMRequestCreditApproval extends AppCompatActivity {
    private static final String TAG = "DORequestCreditApproval";
    /**
     * Shared static context used for toasts and for building the task's URL; onCreate sets it to
     * the application context, and the task constructor replaces it with the activity it is given.
     */
    private static Context context;

    String mDoId, mDoNo, mDebtorCode, mDebtorName;
    JsonDeliveryOrderObject mDoObj;

    TextView lblDoNo, lblDebtorCode, lblDebtorName;
    Button btnYes, btnNo;

    public ActivityDOQMRequestCreditApproval()
    {
        // The saved locale configuration is applied at construction, before onCreate inflates the
        // layout, so resource strings resolve in the chosen language.
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set first, since the error toasts and the task's field initializers read this static.
        context = getApplicationContext();

        SetFullScreen();
        InitControl();
        InitData();
    }

    @Override
    protected void onDestroy() {
        // The static is reset only when it points at this instance, so after destruction it no
        // longer refers to this activity.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    /**
     * Kept as a field so the visibility listener can apply the same combination again later.
     */
    private int flags;
    private void SetFullScreen() {
        // Removes title bar and notification bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature above must run before setContentView, so the layout is set only
        // here, after the window features.
        setContentView(R.layout.activity_delivery_order_request_creditlimit_approval);

        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // The immersive flags need KitKat or later; older versions get only the window fullscreen
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            // Re-apply the immersive flags whenever the system bars become visible again
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
                    {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility)
                        {
                            // A missing FULLSCREEN bit means the system bars have come back, for
                            // example after a swipe, so the stored flags are set again.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                            {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    private void InitControl()
    {
        // The views come from the layout set in SetFullScreen, so this method must run after it or
        // findViewById returns null.
        this.lblDoNo = (TextView) findViewById(R.id.lbl_so_no);
        this.lblDebtorCode = (TextView) findViewById(R.id.lbl_debtor_code);
        this.lblDebtorName = (TextView) findViewById(R.id.lbl_debtor_name);
        this.btnYes = (Button) findViewById(R.id.btn_yes);
        this.btnNo = (Button) findViewById(R.id.btn_no);

        btnYes.setOnClickListener(v -> {
            Yes();
        });

        btnNo.setOnClickListener(v -> {
            No();
        });
    }

    /**
     * Expects extras with "doId"; a missing bundle or id throws before any label is set.
     */
    private void InitData()
    {
        Bundle dataBundle = getIntent().getExtras();
        mDoId = dataBundle.getString("doId");
        mDoNo = dataBundle.getString("doNo");
        mDebtorCode =  dataBundle.getString("debtorCode");
        mDebtorName = dataBundle.getString("debtorName");

        // The check is exact string equality, so any other form of the id, even in different
        // letter case, takes the else branch and shows mDoNo.
        if (mDoId.equals("00000000-0000-0000-0000-000000000000"))
        {
            lblDoNo.setText("<NEW DELIVERY ORDER>");
        }
        else
        {
            lblDoNo.setText(mDoNo);
        }

        // A missing extra gives null here, which the TextView shows as empty text.
        lblDebtorCode.setText(mDebtorCode);
        lblDebtorName.setText(mDebtorName);
    }

    /**
     * The caller's own intent, with all its extras, is returned as result data, so the caller gets
     * back the same doId it sent. When hosted in a parent activity, the result is set on the
     * parent instead.
     */
    private void Yes()
    {
        if(getParent() == null) {
            setResult(Activity.RESULT_OK, getIntent());
        } else {
            getParent().setResult(Activity.RESULT_OK, getIntent());
        }

        finish();
    }

    /**
     * Mirrors Yes but reports RESULT_CANCELED.
     */
    private void No()
    {
        if(getParent() == null) {
            setResult(Activity.RESULT_CANCELED, getIntent());
        } else {
            getParent().setResult(Activity.RESULT_CANCELED, getIntent());
        }

        finish();
    }

    /**
     * Runs on the background thread, so the label updates are posted to the UI thread. The
     * server's values replace the ones taken from the extras.
     */
    private void onPostSuccess(final JsonDeliveryOrderObject resObj)
    {
        this.mDoObj = resObj;

        runOnUiThread(() -> {
            lblDoNo.setText(resObj.deliveryOrderNo);
            lblDebtorCode.setText(resObj.debtorCode);
            lblDebtorName.setText(resObj.debtorName);
        });
    }

    /**
     * Logs and toasts the server message, then finishes. No result is set here, so the caller
     * receives the default RESULT_CANCELED.
     */
    private void onPostFailure(final JsonErrorObject resObj)
    {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));
            DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.loading_failed) + ". " + resObj.message, Toast.LENGTH_LONG);
            finish();
        });
    }

    /**
     * Same handling for exceptions, where only a message string is available.
     */
    private void onPostFailure(final String errorMessage)
    {
        runOnUiThread(() -> {
            Log.e(TAG, errorMessage);
            DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.loading_failed) + ". " + errorMessage, Toast.LENGTH_LONG);
            finish();
        });
    }

    /**
     * Shows the dialog in onPreExecute, runs the request on a worker thread and dismisses the
     * dialog in onPostExecute. Outcomes reach the activity through its onPost methods; the return
     * value is always null.
     */
    private class LoadDeliveryOrder extends AsyncTask<String, String, String> {

        /**
         * Field initializers run before the constructor body, so these read the static context and
         * mDoId as they are when the task is created, giving the apiURL string followed by
         * "deliveryorders/" and the id.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "deliveryorders/" + mDoId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + " " + getString(R.string.deliver_order) + "...";

        private ProgressDialog dialog;

        public LoadDeliveryOrder(final ActivityDeliveryOrderRequestCreditApproval activity) {
            // The dialog is built with the activity that was passed in rather than the application
            // context.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // Neither back nor an outside touch closes the dialog, so it stays up until
            // onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream content = null;
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);

                // The token stored in preferences is sent after the word "basic".
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();

                StatusLine statusLine = response.getStatusLine();

                content = entity.getContent();
                InputStreamReader streamReader = new InputStreamReader(content);

                final Gson gson = new GsonBuilder().create();

                // Only status 200 counts as success; any other status, including other 2xx codes,
                // is parsed as an error body.
                if (statusLine.getStatusCode() == 200) {
                    JsonDeliveryOrderObject resObj = gson.fromJson(streamReader, JsonDeliveryOrderObject.class);
                    onPostSuccess(resObj);
                } else {
                    JsonErrorObject err = gson.fromJson(streamReader, JsonErrorObject.class);
                    // Gson returns null for an empty body, so an empty error object is made, and a
                    // missing message falls back to the status line, for example "HTTP/1.1 404 Not
                    // Found".
                    if (err == null) err = new JsonErrorObject();
                    if (err.message == null) err.message = statusLine.toString();
                    onPostFailure(err);
                }

            } catch (Exception e) {
                // Some exceptions carry no message; toString then gives at least the class name.
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    // Done in finally so the stream is closed and the connection manager shut down
                    // on both success and failure.
                    if (content != null) content.close();
                } catch (IOException ignored) {
                }
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }
}
