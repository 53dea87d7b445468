/*
 * Runs a full-screen raw-material stock-in screen: a GET loads the storage list into a spinner
 * whose selection sets mStorageId, and each QR scan posts that storage id with the scanned text to
 * the stock-in endpoint. Scanning takes one result at a time: barcodeResult starts a
 * StockInRequest, and delayCallback re-arms the scanner 1.5 seconds later. Both AsyncTasks do
 * their HTTP work in doInBackground and report through the onPost methods, which hop to the UI
 * thread to change views, while onPostExecute only closes the progress dialog. The static context
 * is pointed at the application in onCreate, at this activity by each request's constructor, and
 * back at the application in onDestroy.
 */
package rms.printdaily.com.recipeapp.activity.inventory.rawmat.stockinout;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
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
import rms.printdaily.com.recipeapp.object.JsonStorageObject;

public class ActivityInventoryRawMatStockIn extends AppCompatActivity{
    ////////////////////////////// Declaration Start //////////////////////////////
    private static final String TAG = "InvRawMatStockIn";
    /**
     * Calls HelperLocale.updateConfig at construction, before any lifecycle callback such as
     * onCreate.
     */
    public ActivityInventoryRawMatStockIn() { HelperLocale.updateConfig(this); }
    /**
     * Static and shared by both request classes: onCreate sets it to the application context, each
     * request constructor replaces it with the activity, and onDestroy restores the application
     * context only if it still refers to this activity.
     */
    private static Context context;

    Spinner _storage;
    ImageView _imgStatus;
    TextView _storageId, _lblStatus;
    List<JsonStorageObject> _storageList;
    /**
     * mStorageId follows the spinner selection and mSerialNo holds the last scanned text; both
     * start empty, and StockInRequest copies them when it is constructed.
     */
    String mStorageId = "", mSerialNo = "";
    ////////////////////////////// Declaration End //////////////////////////////
    private DecoratedBarcodeView barcodeView;
    private BeepManager beepManager;
    /**
     * Passed to decodeSingle, so it receives one scan and must then be registered again by
     * delayCallback.
     */
    private BarcodeCallback qrCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Shows the busy state until the delayed runnable in delayCallback sets ready again,
            // which happens on both the duplicate path and the new-scan path.
            _imgStatus.setBackgroundResource(R.drawable.red_dot);
            _lblStatus.setText(getString(R.string.busy));
            beepManager.playBeepSound();
            // A repeat of the last scanned text is skipped without a request. A failed stock-in
            // clears mSerialNo, so the same label can then be scanned again.
            if (result.getText().equals(mSerialNo)) {
                showSnackBar(getString(R.string.same_qr_detected), 20, Color.YELLOW);
                delayCallback();
                return;
            }
            mSerialNo = result.getText();
            barcodeView.setStatusText(result.getText());
            // The request captures mStorageId and mSerialNo when it is created here.
            StockInRequest s = new StockInRequest(ActivityInventoryRawMatStockIn.this);
            s.execute();
            delayCallback();
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    protected void onDestroy() {
        // A request constructed after onCreate may have set context to this activity; it is
        // switched back so the static field no longer refers to a destroyed activity.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.raw_material_stock_in);
        context = getApplicationContext();
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the camera preview and decoding while the screen is visible; onPause pauses them
        // again.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    /**
     * Keeps the order of list, so spinner position i shows list.get(i).description and
     * onItemSelected can index _storageList with the same position.
     */
    private ArrayList<String> getStorageList(List<JsonStorageObject> list) {
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0, count = list.size(); i < count; i++) {
            items.add(list.get(i).description);
        }
        return items;
    }
    //region Functions->InitData

    private int currentApiVersion, flags;
    private void SetFullScreen() {
        // Android requires requestWindowFeature before setContentView, so the layout is set here,
        // after the window flags, and before InitControls looks up its views.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_inventory_rawmat_stock_in);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // The immersive system UI flags are applied only from KitKat (API 19) on; older devices
        // keep just the window FLAG_FULLSCREEN.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the system bars reappear, the FULLSCREEN bit is clear in visibility,
                    // and the saved flags are reapplied to hide them again.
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
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener((view) -> onBackPressed());

        _storage = findViewById(R.id.dd_storage);
        _storageId = findViewById(R.id.lbl_storage_id);
        _lblStatus = findViewById(R.id.lbl_status);
        _imgStatus = findViewById(R.id.img_status);

        barcodeView = findViewById (R.id.barcode_scanner);
        barcodeView.setStatusText(getString(R.string.align_qr_code_within_the_frame_to_scan) + "\n ");
        // Arms the first scan; every later scan is armed again by delayCallback.
        barcodeView.decodeSingle(qrCallback);

        beepManager = new BeepManager(this);
        _storage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes _storageList directly because the adapter was built from it in
                // the same order; the listener only has items to report after onPostSuccess1 sets
                // the adapter.
                JsonStorageObject item = _storageList.get(position);
                _storageId.setText(item.id);
                mStorageId = item.id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        hideSoftKeyboard();
    }

    private void InitData() {
        // Fetches the storage list once per onCreate; the spinner stays empty until that request
        // succeeds.
        StorageRequest r = new StorageRequest(this);
        r.execute();
        hideSoftKeyboard();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden via the focused view's window token; with no focused view,
        // nothing happens.
        if(getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * font_size goes to TextView.setTextSize(float), so it is in scaled pixels; the message view
     * is found by the Material snackbar_text id.
     */
    private void showSnackBar(String message, float font_size, int font_color){
        Snackbar snackBar = Snackbar.make(findViewById(R.id.parent), message, Snackbar.LENGTH_LONG);
        View snackBarview = snackBar.getView();
        TextView txt = snackBarview.findViewById(R.id.snackbar_text);
        txt.setTextColor(font_color);
        txt.setTextSize(font_size);
        snackBar.show();
    }

    private void delayCallback(){
        // new Handler() binds to the looper of the thread that called delayCallback, and the
        // runnable runs there after 1500 ms.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // decodeSingle stops after one result, so without this call the scanner would not
                // report another code.
                barcodeView.decodeSingle(qrCallback);
                _imgStatus.setBackgroundResource(R.drawable.green_dot);
                _lblStatus.setText(getString(R.string.ready));
            }
        }, 1500);
    }

    //region Function->onPostExecute
    private void onPostSuccess1(final List<JsonStorageObject> resObj){
        // Called from doInBackground on a worker thread, so the adapter and selection changes are
        // posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _storageList = resObj;
                CustomSpinnerAdapter spinner_adapter = new CustomSpinnerAdapter(context, getStorageList(_storageList));
                _storage.setAdapter(spinner_adapter);
                try {
                    // Position 0 becomes the selection, so the first storage's id becomes
                    // mStorageId once the listener reports it.
                    _storage.setSelection(0);
                }
                catch (Exception ex) {
                    Snackbar.make(findViewById(R.id.parent), getString(R.string.error) + ": " + ex.getMessage(), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void onPostFailure(final JsonErrorObject errObj){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // errObj is null when Gson reads an empty error body, and then only the failed
                // text is shown.
                showSnackBar(getString(R.string.failed) + " " + (errObj != null ? errObj.message : ""), 20, Color.YELLOW);
            }
        });
    }

    private void onPostFailure(final String errorMessage){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSnackBar(getString(R.string.failed) + " " + errorMessage, 20, Color.YELLOW);
            }
        });
    }

    private void onPostSuccess2(String serialNo){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSnackBar("[" + serialNo + "] " + getString(R.string.stock_in_successfully), 20, Color.GREEN);
            }
        });
    }
    //endregion Function->onPostExecute

    private class StorageRequest extends AsyncTask<String, String, String> {
        /**
         * Field initializers run before the constructor body, so h, SERVER_URL and TOKEN use
         * whatever context held before this request set it. They run in textual order, so h exists
         * before TOKEN is read.
         */
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "storages/listbytypes/1";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = ActivityInventoryRawMatStockIn.this.getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        public StorageRequest(Activity activity) {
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
            // Dismisses the dialog only while the activity is alive; the dialog was created on the
            // activity passed to the constructor.
            if (!isDestroyed() && dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... arg0) {
            HttpClient client = new DefaultHttpClient();
            try {
                HttpGet get = new HttpGet(SERVER_URL);
                // Sends the stored TOKEN unchanged after the word basic.
                get.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = client.execute(get);
                HttpEntity httpEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = httpEntity.getContent();
                InputStreamReader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                // Only status 200 is parsed as a storage array; any other status is read as a
                // JsonErrorObject and passed to onPostFailure.
                if (statusLine.getStatusCode() == 200) {
                    List<JsonStorageObject> items = Arrays.asList(gson.fromJson(reader, JsonStorageObject[].class));
                    onPostSuccess1(items);
                }
                else {
                    JsonErrorObject errorObject = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(errorObject);
                }
                inputStream.close();
            }
            catch (Exception e) {
                // Network, parsing and UI-dispatch exceptions all end here and are shown with
                // their message.
                onPostFailure(e.getMessage());
            } finally {
                // Shuts down the client's connection manager on every path, including after an
                // exception.
                client.getConnectionManager().shutdown();
            }
            // The result is unused; outcomes are delivered through the onPost methods before
            // onPostExecute runs.
            return null;
        }
    }

    private class StockInRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "inventory/items/stockin";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = ActivityInventoryRawMatStockIn.this.getString(R.string.processing) + "...";
        private ProgressDialog dialog;
        /**
         * Copied when barcodeResult constructs the request, so later scans or spinner changes do
         * not alter what this request sends.
         */
        private final String serialNo = mSerialNo;
        private final String storageId = mStorageId;

        /**
         * Runs on the UI thread, where mSerialNo is written, and clears it only if no newer scan
         * has replaced it. For example, if A fails after B was scanned, mSerialNo stays B, and a
         * repeat of B is still skipped.
         */
        private void allowRescan() {
            runOnUiThread(() -> {
                if (serialNo.equals(mSerialNo)) {
                    mSerialNo = "";
                }
            });
        }

        public StockInRequest(Activity activity) {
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
            if (!isDestroyed() && dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... arg0) {
            HttpClient client = new DefaultHttpClient();
            try {
                HttpPost post = new HttpPost(SERVER_URL);
                post.setHeader("Authorization", "basic " + TOKEN);
                post.setHeader("Content-Type", "application/json");
                // Values are escaped by Gson so scanned text cannot alter the request body
                JsonObject body = new JsonObject();
                body.addProperty("storageId", storageId);
                body.addProperty("serialNo", serialNo);
                String jsonOBj = body.toString();
                post.setEntity(new ByteArrayEntity(jsonOBj.toString().getBytes("UTF8")));
                HttpResponse response = client.execute(post);
                HttpEntity httpEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = httpEntity.getContent();
                InputStreamReader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                // On 200 the response body is not read; the success message names the serial
                // this request sent.
                if (statusLine.getStatusCode() == 200)
                    onPostSuccess2(serialNo);
                else {
                    JsonErrorObject errorObject = gson.fromJson(reader, JsonErrorObject.class);
                    // Clears the duplicate guard before the failure is shown, so the same label
                    // can be scanned again.
                    allowRescan();
                    onPostFailure(errorObject.message);
                }
                inputStream.close();
            }
            catch (Exception e) {
                // Exceptions also reopen the label for rescanning; allowRescan is harmless if
                // mSerialNo was already cleared or replaced.
                allowRescan();
                onPostFailure(e.getMessage());
            } finally {
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }
        //endregion Functions->InitData
}
