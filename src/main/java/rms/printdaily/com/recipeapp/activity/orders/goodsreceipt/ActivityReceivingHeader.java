/*
 * Runs the header step of receiving goods against one purchase order. On create it sets up a
 * fullscreen layout, reads poId and poNo from the launching intent, and shows a storage dropdown
 * filled from stored preferences when a setting asks for it. It then fetches the purchase order in
 * the background to show the supplier name. The proceed action checks that a supplier D.O. number
 * was typed, posts it to the server, and on HTTP 200 opens the items screen with the collected
 * header values. Both background tasks report through the onPost* callbacks, which hop onto the UI
 * thread, and a RESULT_OK from the items screen is passed up to this activity's caller.
 */
package rms.printdaily.com.recipeapp.activity.orders.goodsreceipt;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.CustomSpinnerAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonPurchaseOrderObject;
import rms.printdaily.com.recipeapp.object.JsonStorageObject;

public class ActivityReceivingHeader extends AppCompatActivity {

    private static final String TAG = "GrnHeader";
    /**
     * Shared by the activity and both request tasks. onCreate sets it to the application context,
     * each request constructor replaces it with the activity, and onDestroy puts the application
     * context back. It is used for toasts, the spinner adapter, the dialogs and the API URL
     * lookup.
     */
    private static Context context;

    /**
     * onActivityResult only reacts to results that carry this code, which onPostSuccess1 uses to
     * start the items screen.
     */
    private static final int REQUEST_CODE = 1;
    /**
     * Kept as a field so the system UI visibility listener can reapply exactly the same flag set
     * later.
     */
    private int flags;
    private int currentApiVersion;

    /**
     * Only loaded when the stock-in-upon-confirmation setting is on. The spinner listener indexes
     * it by position, so its order must match the strings built by getStorageList.
     */
    List<JsonStorageObject> storageList;

    LinearLayout _pnlStorage = null;
    TextView _supplierName = null;
    EditText _supplierDo = null;
    EditText _remarks = null;
    Spinner _storage = null;

    /**
     * These header values are forwarded to the items screen. The storage fields stay "" when the
     * storage panel is hidden or no storage has been selected.
     */
    String mPoId = "";
    String mPoNo = "";
    String mSupplierDo = "";
    String mStorageId = "";
    String mStorageName = "";
    String mRemarks = "";

    public ActivityReceivingHeader()
    {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();

        // SetFullScreen calls setContentView, so it must run before InitControls looks views up
        // and before InitData uses them.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    protected void onDestroy() {
        // The request constructors point the static context at this activity, so it is reset here
        // to stop the static field holding a destroyed activity.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the items screen finishes with RESULT_OK, this screen reports RESULT_OK to its own
        // caller and closes as well. Any other result leaves it open.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            setResult(RESULT_OK, new Intent()); // Notify parent activity
            finish();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v = getCurrentFocus();
        // Only acts on up or move events while an EditText outside a WebView has focus.
        if ( v != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText &&  !v.getClass().getName().startsWith("android.webkit.") ) {
            int[] scrcoords = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Converts the raw screen touch into the focused view's parent coordinates. Example: a
            // view at screen x 100 with left 20 and a touch at raw x 150 gives x = 70. When the
            // point falls outside the view's left/right/top/bottom box, the keyboard is hidden.
            // The event is still dispatched in every case.
            float x = event.getRawX() + v.getLeft() - scrcoords[0];
            float y = event.getRawY() + v.getTop() - scrcoords[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom() )
                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getWindow().getDecorView().getApplicationWindowToken(), 0);
        }
        return super.dispatchTouchEvent( event );
    }

    @Override
    public void onBackPressed() {
        // Back is routed through GoBack, so the caller always receives RESULT_CANCELED.
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_receiving_header, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_proceed) {
            Proceed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void SetFullScreen() {
        // The window feature has to be requested before setContentView, which comes next.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_receiving_header);

        currentApiVersion = Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // The immersive flags are only applied on KitKat and newer.
        if(currentApiVersion >= Build.VERSION_CODES.KITKAT){
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {

                    // When the system shows the bars again (the fullscreen bit is cleared), the
                    // same flags are reapplied so the bars hide again.
                    if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControls() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow behaves the same as the back button.
        toolbar.setNavigationOnClickListener(v -> { GoBack(); });

        _pnlStorage = findViewById(R.id.pnl_storage);
        _supplierName = findViewById(R.id.lbl_supplier_name);
        _supplierDo = findViewById(R.id.txt_supplier_do);
        _remarks = findViewById(R.id.txt_remarks);

        _storage = findViewById(R.id.dd_storage);
        _storage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner only gets an adapter when storageList was loaded in InitData, so any
                // selected position maps into that list.
                JsonStorageObject s = storageList.get(position);
                mStorageId = s.id;
                mStorageName = s.description;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void InitData() {

        // Caller passes poId, poNo
        Bundle bundle = getIntent().getExtras();
        // poId builds the purchase-order URL and, together with poNo, is passed on to the items
        // screen.
        mPoId = bundle.getString("poId");
        mPoNo = bundle.getString("poNo");

        setTitle("GRN: " + mPoNo);

        // HelperPrefs is constructed with the context before its static getters are used below.
        new HelperPrefs(context);
        boolean stockInUponConfirm = HelperPrefs.GetPrefBool("SETTING_GRN_STOCKINUPONCONFIRMATION");
        if (stockInUponConfirm) {
            _pnlStorage.setVisibility(View.VISIBLE);
            storageList = HelperPrefs.GetPrefStorages();
            CustomSpinnerAdapter storageAdapter = new CustomSpinnerAdapter(context, getStorageList(storageList));
            _storage.setAdapter(storageAdapter);
        }

        // Query PURCHASE ORDER
        PurchaseOrderRequest esr = new PurchaseOrderRequest(this);
        // Runs asynchronously. Success fills in the supplier name, while failure shows a toast and
        // closes this screen with RESULT_CANCELED.
        esr.execute();
    }

    /**
     * Validation stops here when the D.O. field is empty. Otherwise the typed values are captured
     * and the server check decides whether the items screen opens.
     */
    private void Proceed() {
        hideSoftKeyboard();

        // Perform validations
        if (!validate()) {
            return;
        }

        // Copied into fields before the task starts, because doInBackground reads mSupplierDo off
        // the UI thread.
        mSupplierDo = _supplierDo.getText().toString();
        mRemarks = _remarks.getText().toString();

        CheckDONumberRequest cmi = new CheckDONumberRequest(this);
        cmi.execute();

    }

    private void GoBack() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * Rejects an empty D.O. number by setting an error on the field. It clears the error again
     * once text is present.
     */
    public boolean validate() {
        boolean valid = true;

        String supplierDo = _supplierDo.getText().toString();

        if (supplierDo.isEmpty() || supplierDo == "") {
            _supplierDo.setError("Supplier D.O. Number is required.");
            valid = false;
        } else {
            _supplierDo.setError(null);
        }

        return valid;
    }

    /**
     * Does nothing when no view has focus, since there is then no window token to hide the
     * keyboard from.
     */
    private void hideSoftKeyboard() {
        InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (this.getCurrentFocus() != null) {
            mgr.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
    }

    // Convert list of storages to list of strings
    private ArrayList<String> getStorageList(List<JsonStorageObject> data) {
        // Keeps the same order as the input so spinner positions match the list. Example: storages
        // with descriptions "A" and "B" become ["A", "B"].
        ArrayList<String> list = new ArrayList<String>();
        for (int i=0; i<data.size(); i++) {
            JsonStorageObject s = data.get(i);
            list.add(s.description);
        }
        return list;
    }

    /**
     * Called from doInBackground on a worker thread, so the view update is posted to the UI
     * thread.
     */
    private void onPostSuccess(JsonPurchaseOrderObject resObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                _supplierName.setText(resObj.supplierName);
            }
        });
    }

    /**
     * A failed purchase-order load logs the error, shows the server's message and leaves via
     * GoBack, because the header cannot be filled in without the order.
     */
    private void onPostFailure(JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(resObj.message));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + resObj.message, Toast.LENGTH_LONG).show();
                GoBack();
            }
        });
    }

    /**
     * Used for an empty 200 body or a thrown exception. It has the same toast-then-close behaviour
     * as the JsonErrorObject variant.
     */
    private void onPostFailure(String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, msg);
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + msg, Toast.LENGTH_LONG).show();
                GoBack();
            }
        });
    }

    /**
     * Runs after the D.O. check returns 200. It bundles every header value and starts the items
     * screen for a result under REQUEST_CODE, which is what lets onActivityResult chain a
     * RESULT_OK back.
     */
    private void onPostSuccess1() {
        runOnUiThread(() -> {
            Intent intent = new Intent(ActivityReceivingHeader.this, ActivityReceivingItems.class);
            Bundle bundle = new Bundle();
            bundle.putString("poId", mPoId);
            bundle.putString("poNo", mPoNo);
            bundle.putString("supplierDo", mSupplierDo);
            bundle.putString("storageId", mStorageId);
            bundle.putString("storageName", mStorageName);
            bundle.putString("remarks", mRemarks);

            // Set input data to bundle
            intent.putExtras(bundle);

            // Start the activity
            startActivityForResult(intent, REQUEST_CODE);
        });
    }

    /**
     * Unlike the load failures, a failed D.O. check keeps this screen open so the user can correct
     * the number and proceed again.
     */
    private void onPostFailure1(JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(resObj.message));
                Toast.makeText(context, getString(R.string.unable_to_proceed) + '\n' + resObj.message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Receives exception messages from the D.O. check, with the same stay-open behaviour.
     */
    private void onPostFailure1(String msg) {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Log.e(TAG, msg);
                Toast.makeText(context, getString(R.string.unable_to_proceed) + '\n' + msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fetches one purchase order with a GET request. It delivers results through the activity
     * callbacks rather than onPostExecute, and onPostExecute only closes the progress dialog.
     */
    private class PurchaseOrderRequest extends AsyncTask<String, String, String> {

        /**
         * Field initializers run when the task is constructed, so mPoId must already be set, as
         * InitData does before creating the task. The URL is read from the context as it stands
         * before the constructor body swaps in the activity.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) +  "purchaseorders/" + mPoId;
        /**
         * The stored token is sent as "basic " plus the token in the Authorization header.
         */
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        /**
         * The progress dialog is built with the activity rather than the application context.
         */
        PurchaseOrderRequest(ActivityReceivingHeader activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final String success) {
            // Skips dismissing once the activity is destroyed, since its window may already be
            // gone.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... strings) {

            HttpClient httpClient = new DefaultHttpClient();
            InputStream stream = null;
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);

                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity httpEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                stream = httpEntity.getContent();
                InputStreamReader reader = new InputStreamReader(stream);

                Gson gson = new GsonBuilder().create();

                // A 200 status is parsed as a purchase order. Any other status is parsed as an
                // error body, and its message falls back to the status line, for example "HTTP/1.1
                // 404 Not Found".
                switch (statusLine.getStatusCode()) {

                    case 200: {
                        JsonPurchaseOrderObject rslt = gson.fromJson(reader, JsonPurchaseOrderObject.class);

                        // Success...
                        if (rslt != null) onPostSuccess(rslt);
                        else onPostFailure("Empty response");
                        break;
                    }
                    default: {
                        JsonErrorObject err = gson.fromJson(reader, JsonErrorObject.class);
                        if (err == null) err = new JsonErrorObject();
                        if (err.message == null) err.message = statusLine.toString();

                        // Failed...
                        onPostFailure(err);
                    }
                }

            } catch (Exception e) {
                // Network and JSON parse failures both end here, using the exception's message or,
                // when that is null, its toString.
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                // Runs on every path: the response stream is closed and the client's connection
                // manager is shut down.
                try {
                    if (stream != null) stream.close();
                } catch (IOException ignored) {
                }
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Posts the typed D.O. number to the server as JSON {"supplierDoNo": ...}. Only an HTTP 200
     * reply lets the flow continue to the items screen.
     */
    private class CheckDONumberRequest extends AsyncTask<String, String, String> {

        /**
         * Built at construction time, like PurchaseOrderRequest, from the context current at that
         * moment.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) +  "receivings/check/donumber";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.validating_suppliers_do_no);

        private ProgressDialog dialog;

        CheckDONumberRequest(ActivityReceivingHeader activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final String success) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... strings) {

            HttpClient httpClient = new DefaultHttpClient();
            InputStream stream = null;
            try {

                ByteArrayEntity postData;

                HttpPost httpPost = new HttpPost(SERVER_URL);

                httpPost.setHeader("Authorization", "basic " + TOKEN);
                httpPost.setHeader("Content-Type", "application/json");

                // Build the payload with proper JSON escaping of the user input
                JsonObject payloadObj = new JsonObject();
                payloadObj.addProperty("supplierDoNo", mSupplierDo);
                String payload = payloadObj.toString();
                // Encoded as UTF-8 bytes to go with the JSON Content-Type header set above.
                postData = new ByteArrayEntity(payload.getBytes("UTF8"));
                //attach the payload to the httpPost object
                httpPost.setEntity(postData);

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                stream = httpEntity.getContent();
                InputStreamReader reader = new InputStreamReader(stream);

                Gson gson = new GsonBuilder().create();

                // A 200 response counts as a pass without reading its body. Any other status is
                // parsed as an error, with the status line as the fallback message.
                switch (statusLine.getStatusCode()) {

                    case 200: {
                        // Success...
                        onPostSuccess1();
                        break;
                    }
                    default: {
                        JsonErrorObject err = gson.fromJson(reader, JsonErrorObject.class);
                        if (err == null) err = new JsonErrorObject();
                        if (err.message == null) err.message = statusLine.toString();

                        // Failed...
                        onPostFailure1(err);
                    }
                }

            } catch (Exception e) {
                // Any exception is reported through the string variant, which keeps the screen
                // open.
                onPostFailure1(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (stream != null) stream.close();
                } catch (IOException ignored) {
                }
                // The client is shut down after each request, because every execution creates a
                // new DefaultHttpClient.
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

}
