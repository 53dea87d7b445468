/*
 * Looks up label details for a scanned code. The toolbar menu opens ActivityQRScanner for a
 * result, and a non-empty returned string is stored in srQrCode. The requestInfo AsyncTask sends
 * it as a JSON POST to the apiURL resource plus stockmgmts/quicklabelinfo. A 200 reply is parsed
 * into JsonQuickLabelInfo and any other status into JsonErrorObject; onPostSuccess or
 * onPostFailure then switch to the UI thread to fill the text views or show a toast. srQrCode,
 * quickLabelInfo and the static context are shared between the activity and the task.
 */
package rms.printdaily.com.recipeapp.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonQuickLabelInfo;

public class ActivityQuickScan extends AppCompatActivity {
    private static final String TAG = "ActivityQRScan";
    /**
     * Request code passed to startActivityForResult; onActivityResult reacts only to results that
     * carry this value.
     */
    private static final int REQUEST_CODE_SrNumber = 1;
    private static Context context;
    private int flags, currentApiVersion;

    private CoordinatorLayout parent;
    private ScrollView scrollView;
    private TextView info_Status;
    private TextView lbl_itemCode;
    private TextView lbl_itemDescription;
    private TextView lbl_serialNo;
    private TextView lbl_batchNo;
    private TextView lbl_balanceQty;
    private TextView lbl_uom1;
    private TextView lbl_balanceQty2;
    private TextView lbl_uom2;
    private TextView lbl_createdDate;
    private TextView lbl_expiryDate;
    private TextView lbl_grnNo;
    private TextView lbl_grnDate;
    private TextView lbl_poNo;
    private TextView lbl_poDate;
    private TextView lbl_jobNo;
    private TextView lbl_jobDate;

    /**
     * Last scanned code. The background request reads it, and error toasts repeat it.
     */
    private String srQrCode = "";
    /**
     * Holds the most recent parsed 200 response; it is written on the background thread.
     */
    private JsonQuickLabelInfo quickLabelInfo;

    /**
     * Runs during construction, before onCreate.
     */
    public ActivityQuickScan() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This Context
        context = getApplicationContext();

        // Initialize
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes fall through with no message. So do canceled scans, such
        // as leaving through the scanner's back button.
        if (requestCode == REQUEST_CODE_SrNumber) {
            if (resultCode == Activity.RESULT_OK) {
                // The scanner returns its text as the data Uri, and toString gives the same string
                // back.
                srQrCode = data.getData().toString();
                // An empty code never reaches the server; only the toast is shown.
                if (!srQrCode.isEmpty()) {
                    // Request Info
                    new requestInfo(ActivityQuickScan.this).execute();
                } else {
                    Toast.makeText(context, "Failed to scan QR Code.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    /******************************************************************************************
     * UI FUNCTIONS
     ******************************************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_qr_scan, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == (R.id.action_qrCode)) {
            Intent qrIntent = new Intent(ActivityQuickScan.this, ActivityQRScanner.class);
            // The result arrives in onActivityResult with REQUEST_CODE_SrNumber.
            startActivityForResult(qrIntent, REQUEST_CODE_SrNumber);
        }
        // Other items go to the default handling; the back arrow is handled by the toolbar's own
        // navigation listener.
        return super.onOptionsItemSelected(item);
    }

    /******************************************************************************************
     * ACTIVITY CONTROLS/DATA
     ******************************************************************************************/
    private void SetFullScreen() {
        // Window features must be requested before setContentView, and every view lookup in
        // InitControls needs the layout set here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_quick_scan);
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // A swipe that reveals the system bars clears the FULLSCREEN bit. The masked test becomes
        // 0, and the listener applies the full flag set again.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControls() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Non-null only because setSupportActionBar has just installed the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> GoBack());

        // These lookups need the layout set by SetFullScreen; ClearInfo and the post handlers use
        // the views later.
        parent = findViewById(R.id.parent);
        scrollView = findViewById(R.id.scroll_view);
        info_Status = findViewById(R.id.lbl_info_Status);
        lbl_itemCode = findViewById(R.id.lbl_item_code);
        lbl_itemDescription = findViewById(R.id.lbl_item_desc);
        lbl_serialNo = findViewById(R.id.lbl_serial_no);
        lbl_batchNo = findViewById(R.id.lbl_batch_no);
        lbl_balanceQty = findViewById(R.id.lbl_bal_qty1);
        lbl_uom1 = findViewById(R.id.lbl_uom1);
        lbl_balanceQty2 = findViewById(R.id.lbl_bal_qty2);
        lbl_uom2 = findViewById(R.id.lbl_uom2);
        lbl_createdDate = findViewById(R.id.lbl_label_date);
        lbl_expiryDate = findViewById(R.id.lbl_exp_date);
        lbl_grnNo = findViewById(R.id.lbl_grn_no);
        lbl_grnDate = findViewById(R.id.lbl_grn_date);
        lbl_poNo = findViewById(R.id.lbl_po_number);
        lbl_poDate = findViewById(R.id.lbl_po_date);
        lbl_jobNo = findViewById(R.id.lbl_job_num);
        lbl_jobDate = findViewById(R.id.lbl_job_date);
    }

    private void InitData() {
        this.setTitle(this.getString(R.string.qr_scan));

        // Animate ScrollView layout changes
        Transition transition = new ChangeBounds();
        transition.setInterpolator(new OvershootInterpolator());
        // Animates the next layout changes inside scrollView with ChangeBounds and an overshoot
        // curve.
        TransitionManager.beginDelayedTransition(scrollView, transition);
    }

    private void GoBack() {
        finish();
    }

    /**
     * Resets every label to a dash placeholder, so no value from an earlier scan survives a reply
     * that lacks that field.
     */
    private void ClearInfo() {
        lbl_itemCode.setText("      -      ");
        lbl_itemDescription.setText("      -      ");
        lbl_serialNo.setText("      -      ");
        lbl_batchNo.setText("      -      ");
        lbl_balanceQty.setText("      -      ");
        // Unit labels get a shorter placeholder than the value labels.
        lbl_uom1.setText(" - ");
        lbl_balanceQty2.setText("      -      ");
        lbl_uom2.setText(" - ");
        lbl_createdDate.setText("      -      ");
        lbl_expiryDate.setText("      -      ");
        lbl_grnNo.setText("      -      ");
        lbl_grnDate.setText("      -      ");
        lbl_poNo.setText("      -      ");
        lbl_poDate.setText("      -      ");
        lbl_jobNo.setText("      -      ");
        lbl_jobDate.setText("      -      ");
    }

    /******************************************************************************************
     * RETURN after AsyncTask
     ******************************************************************************************/
    private void onPostSuccess(final JsonQuickLabelInfo jsonObj) {
        // Called from doInBackground on a worker thread, so all view updates are posted to the UI
        // thread.
        runOnUiThread(() -> {
            // The details panel is shown and the status text hidden on both success and failure.
            scrollView.setVisibility(View.VISIBLE);
            info_Status.setVisibility(View.GONE);

            Log.d(TAG, "onPostSuccess");

            // Clear Info
            ClearInfo();

            // Update new values
            if (jsonObj.itemCode != null && !jsonObj.itemCode.isEmpty()) lbl_itemCode.setText(jsonObj.itemCode);
            // Each field replaces its dash only when it is non-null and non-empty. If the previous
            // scan showed batchNo B1 and this reply has batchNo null or "", the label shows the
            // dash ClearInfo just set.
            if (jsonObj.itemDescription != null && !jsonObj.itemDescription.isEmpty()) lbl_itemDescription.setText(jsonObj.itemDescription);
            if (jsonObj.serialNo != null && !jsonObj.serialNo.isEmpty()) lbl_serialNo.setText(jsonObj.serialNo);
            if (jsonObj.batchNo != null && !jsonObj.batchNo.isEmpty()) lbl_batchNo.setText(jsonObj.batchNo);
            if (jsonObj.balanceQty != null && !jsonObj.balanceQty.isEmpty()) lbl_balanceQty.setText(jsonObj.balanceQty);
            if (jsonObj.uom1 != null && !jsonObj.uom1.isEmpty()) lbl_uom1.setText(jsonObj.uom1);
            if (jsonObj.balanceQty2 != null && !jsonObj.balanceQty2.isEmpty()) lbl_balanceQty2.setText(jsonObj.balanceQty2);
            if (jsonObj.uom2 != null && !jsonObj.uom2.isEmpty()) lbl_uom2.setText(jsonObj.uom2);
            if (jsonObj.createdDate != null && !jsonObj.createdDate.isEmpty()) lbl_createdDate.setText(jsonObj.createdDate);
            if (jsonObj.expiryDate != null && !jsonObj.expiryDate.isEmpty()) lbl_expiryDate.setText(jsonObj.expiryDate);
            if (jsonObj.grnNo != null && !jsonObj.grnNo.isEmpty()) lbl_grnNo.setText(jsonObj.grnNo);
            if (jsonObj.grnDate != null && !jsonObj.grnDate.isEmpty()) lbl_grnDate.setText(jsonObj.grnDate);
            if (jsonObj.poNo != null && !jsonObj.poNo.isEmpty()) lbl_poNo.setText(jsonObj.poNo);
            if (jsonObj.poDate != null && !jsonObj.poDate.isEmpty()) lbl_poDate.setText(jsonObj.poDate);
            if (jsonObj.jobNo != null && !jsonObj.jobNo.isEmpty()) lbl_jobNo.setText(jsonObj.jobNo);
            if (jsonObj.jobDate != null && !jsonObj.jobDate.isEmpty()) lbl_jobDate.setText(jsonObj.jobDate);
        });
    }

    private void onPostFailure(final String errorMessage) {
        // Also called from the background task, so it runs on the UI thread; the labels keep
        // whatever values they already showed.
        runOnUiThread(() -> {
            scrollView.setVisibility(View.VISIBLE);
            info_Status.setVisibility(View.GONE);

            // The toast names the scanned code, for example "(ABC) Error: Empty response"; an
            // exception with no message shows as "Error: null".
            Toast.makeText(context, "(" + srQrCode + ") Error: " + errorMessage, Toast.LENGTH_LONG).show();
            Log.d(TAG, "onPostFailure: " + errorMessage);
        });
    }

    /*******************************************************************************
     * HTTP REQUEST
     ******************************************************************************/
    private class requestInfo extends AsyncTask<String, String, String> {
        /**
         * Field initializers run before the constructor body, so these read the static context
         * that onCreate already set. TOKEN and the URL are fixed when the task is created.
         */
        HelperPrefs prefs = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "stockmgmts/quicklabelinfo";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.processing) + "...";
        private ProgressDialog dialog;
        public requestInfo(Activity activity) {
            // ProgressDialog needs an Activity context. The static context keeps only the
            // application context, which later toasts use.
            context = activity.getApplicationContext();
            dialog = new ProgressDialog(activity);
        }
        @Override
        protected void onPreExecute() {
            // A non-cancelable dialog stops the user from leaving or tapping away until
            // onPostExecute dismisses it.
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        /**
         * Runs on a worker thread and reports through onPostSuccess or onPostFailure rather than
         * its return value; onPostExecute ignores the returned null.
         */
        @Override
        protected String doInBackground(String... args) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(SERVER_URL);
                // The stored token is sent after a basic prefix.
                httpPost.setHeader("Authorization", "basic " + TOKEN);
                httpPost.setHeader("Content-Type", "application/json");

                // Create JSON, escaping the scanned value
                JsonObject requestJson = new JsonObject();
                requestJson.addProperty("serialNo", srQrCode);
                // A scanned ABC gives the body {"serialNo":"ABC"}, which is sent as UTF-8 bytes.
                final String jsonString = requestJson.toString();
                httpPost.setEntity(new ByteArrayEntity(jsonString.getBytes("UTF8")));

                // Post
                final HttpResponse response = httpClient.execute(httpPost);
                final HttpEntity responseEntity = response.getEntity();
                final StatusLine responseStatusLine = response.getStatusLine();

                // The body is read whatever the status, because both branches below parse JSON
                // from it.
                final InputStream inputStream = responseEntity.getContent();
                try {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                    // Parse response
                    Gson gson = new GsonBuilder().create();

                    // Success
                    if (responseStatusLine.getStatusCode() == 200) {
                        // Only status 200 counts as success; a 201 or 204 goes to the error
                        // branch. Gson returns null for an empty body, which is reported as Empty
                        // response.
                        quickLabelInfo = gson.fromJson(inputStreamReader, JsonQuickLabelInfo.class);
                        if (quickLabelInfo != null) {
                            onPostSuccess(quickLabelInfo);
                        } else {
                            onPostFailure("Empty response");
                        }
                    } else {
                        // If this body is empty, Gson gives null and reading message throws; the
                        // outer catch then reports that exception's message.
                        final JsonErrorObject jsonErrorObject = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                        onPostFailure(jsonErrorObject.message);
                    }
                } finally {
                    // Runs on both parse paths, closing the body and shutting down the client's
                    // connection manager.
                    inputStream.close();
                    httpClient.getConnectionManager().shutdown();
                }
            } catch (Exception e) {
                // Network, parsing and I/O failures all land here, and each becomes a toast
                // through onPostFailure.
                onPostFailure(e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismisses only while the activity still exists, so a task that finishes after the
            // screen is destroyed leaves its dialog alone.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
