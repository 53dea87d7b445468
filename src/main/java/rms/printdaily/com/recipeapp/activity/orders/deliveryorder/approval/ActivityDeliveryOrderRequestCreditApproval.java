/*
 * Shows a delivery order's number and debtor and returns the user's yes or no to the caller, as
 * RESULT_OK or RESULT_CANCELED, along with the intent it was started with. onCreate sets up a
 * full-screen window, binds the labels and buttons, and fills the labels from the intent extras.
 * LoadDeliveryOrder is a nested task that GETs the order on a worker thread and either fills the
 * labels through onPostSuccess or logs, toasts and closes through onPostFailure. The static
 * context starts as the application context, the task constructor swaps in this activity, and
 * onDestroy swaps it back.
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
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonDeliveryOrderObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivityDeliveryOrderRequestCreditApproval extends AppCompatActivity {
    private static final String TAG = "DORequestCreditApproval";
    /**
     * Visibility mask kept so the visibility listener can apply the same flags again.
     */
    private int flags;
    Button btnYes, btnNo;
    TextView lblDoNo, lblDebtorCode, lblDebtorName;
    String mDoId, mDoNo, mDebtorCode, mDebtorName;
    /**
     * Set only by onPostSuccess when LoadDeliveryOrder succeeds.
     */
    JsonDeliveryOrderObject mDoObj;
    /**
     * Static and shared with LoadDeliveryOrder; onDestroy resets it so it does not keep a
     * destroyed activity.
     */
    private static Context context;

    public ActivityDeliveryOrderRequestCreditApproval()
    {
        // Runs at construction, before onCreate and before any view exists.
        HelperLocale.updateConfig(ActivityDeliveryOrderRequestCreditApproval.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();

        // SetFullScreen calls setContentView, so it must run before InitControl looks up views.
        SetFullScreen();
        InitControl();
        InitData();
    }

    @Override
    protected void onDestroy() {
        // Only reset when the task left this activity in the shared field.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    private void SetFullScreen(){
        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_delivery_order_request_creditlimit_approval);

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
            // When the user swipes the bars in, the fullscreen bit is cleared, and the listener
            // applies the saved mask again.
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
        // In this layout the order number label has the id lbl_so_no.
        lblDoNo = findViewById(R.id.lbl_so_no);
        lblDebtorCode = findViewById(R.id.lbl_debtor_code);
        lblDebtorName = findViewById(R.id.lbl_debtor_name);
        btnYes = findViewById(R.id.btn_yes);
        btnNo = findViewById(R.id.btn_no);

        btnYes.setOnClickListener(v -> Yes());
        btnNo.setOnClickListener(v -> No());
    }

    private void InitData(){
        Bundle bundle = getIntent().getExtras();
        // doId is dereferenced with equals below, so the caller must supply it; the other extras
        // may be null and only blank a label.
        mDoId = bundle.getString("doId");
        mDoNo = bundle.getString("doNo");
        mDebtorCode = bundle.getString("debtorCode");
        mDebtorName = bundle.getString("debtorName");

        // The all-zero GUID marks an unsaved order. For any other id, lblDoNo shows the number
        // the caller hands in.
        if (mDoId.equals("00000000-0000-0000-0000-000000000000")){
            lblDoNo.setText("<NEW DELIVERY ORDER>");
        } else {
            lblDoNo.setText(mDoNo);
        }

        // Unlike the credit-limit screen, both debtor labels always show the caller's values here,
        // even for an existing order.
        lblDebtorCode.setText(mDebtorCode);
        lblDebtorName.setText(mDebtorName);
    }

    private class LoadDeliveryOrder extends AsyncTask<String, String, String>
    {
        /**
         * Field initialisers run before the constructor body, so this URL uses the context held
         * then, normally the application context from onCreate.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "deliveryorders/" + mDoId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + " " + getString(R.string.deliver_order) + "...";
        private ProgressDialog dialog;

        public LoadDeliveryOrder(ActivityDeliveryOrderRequestCreditApproval activity)
        {
            // Replaces the shared static context; onDestroy restores the application context.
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
        protected void onPostExecute(final String result) {
            // The result is ignored; the dismiss is skipped once the activity is destroyed.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /**
         * Worker-thread body; it reports through onPostSuccess or onPostFailure, and the return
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

                if (status.getStatusCode() == 200) {
                    JsonDeliveryOrderObject resObj = gson.fromJson(isr, JsonDeliveryOrderObject.class);
                    onPostSuccess(resObj);
                } else {
                    JsonErrorObject resObj = gson.fromJson(isr, JsonErrorObject.class);
                    if (resObj == null) resObj = new JsonErrorObject();
                    // With no error object or no message, the status line text is used, e.g.
                    // "HTTP/1.1 500 Internal Server Error".
                    if (resObj.message == null) resObj.message = status.toString();
                    onPostFailure(resObj);
                }

            } catch (Exception e) {
                // A null exception message falls back to toString.
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (in != null) in.close();
                } catch (IOException ignored) {
                }
                // Runs on both paths, releasing the stream and the connections of the client
                // created for this call.
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    private void Yes(){
        // When embedded in a parent activity, the result goes to the parent, since that is the
        // activity whose result the caller receives.
        if (getParent() == null) {
            setResult(RESULT_OK, getIntent());
        } else {
            getParent().setResult(RESULT_OK, getIntent());
        }
        finish();
    }

    private void No(){
        if (getParent() == null) {
            setResult(RESULT_CANCELED, getIntent());
        } else {
            getParent().setResult(RESULT_CANCELED, getIntent());
        }
        finish();
    }

    /**
     * Keeps the fetched order in mDoObj and replaces all three labels, including the number, with
     * the server's values.
     */
    private void onPostSuccess(final JsonDeliveryOrderObject resObj){
        mDoObj = resObj;

        lblDoNo.setText(resObj.deliveryOrderNo);
        lblDebtorCode.setText(mDoObj.debtorCode);
        lblDebtorName.setText(mDoObj.debtorName);
    }

    /**
     * Load failed with an HTTP error: logs, toasts the message and closes the screen.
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
}
