/*
 * Records semi-finished goods into a chosen storage location by scanning QR codes with the camera.
 * On creation the screen goes full screen, wires its views and scanner, and starts StorageRequest,
 * which fetches storage entries over HTTP and fills the spinner; choosing an entry sets
 * mStorageId. Each decoded code starts StockInRequest, which posts the storage id and the scanned
 * text as JSON and reports the outcome in a snackbar. Both request tasks call back into the
 * activity from worker threads, and those callbacks post to the UI thread before touching views or
 * mSerialNo. The scanner decodes a single code at a time and is re-armed after a fixed delay.
 */
package rms.printdaily.com.recipeapp.activity.inventory.semifg.stockinout;

import android.annotation.SuppressLint;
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

public class ActivityInventorySemiFGStockIn extends AppCompatActivity {
    private static final String TAG = "InvSemiFgStockIn";
    private DecoratedBarcodeView barcodeView;
    private BeepManager beepManager;
    Spinner _storage;
    TextView _storageId;
    TextView _lblStatus;
    ImageView _imgStatus;
    List<JsonStorageObject> _storageList;
    /**
     * Shared by the activity and its request tasks: onCreate sets it to the application context,
     * each request constructor replaces it with the activity, and onDestroy swaps it back so the
     * static field does not keep this finished activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context context;
    /**
     * Id of the storage picked in the spinner; it stays empty until onItemSelected runs for an
     * entry, and that empty value is what a scan would send before then.
     */
    String mStorageId = "";
    /**
     * Text of the last code sent for stock-in, compared against each new scan to ignore an
     * immediate repeat.
     */
    String mSerialNo = "";

    private int currentApiVersion;
    private int flags;

    public ActivityInventorySemiFGStockIn() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onDestroy() {
        // Only resets when the static field still points at this instance, since a newer instance
        // may already have replaced it.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.semi_fg_stock_in);
        // The request tasks' field initializers read context before their constructors reassign
        // it, so it must be set before InitData starts StorageRequest.
        context = getApplicationContext();
        // SetFullScreen calls setContentView, so it has to run before InitControls looks up any
        // view.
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
        // The camera preview follows the activity lifecycle, running only while the screen is in
        // the foreground.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    /**
     * Builds the spinner labels from each entry's description in list order, so a spinner position
     * is also the index into _storageList that onItemSelected reads.
     */
    private ArrayList<String> getStorageList(List<JsonStorageObject> data) {
        ArrayList<String> arrayList = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            arrayList.add(data.get(i).description);
        }
        return arrayList;
    }

    private void SetFullScreen() {
        // Android requires requestWindowFeature before setContentView, otherwise it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_inventory_semifg_stock_in);
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        // Immersive flags hide the status and navigation bars and lay content out as if they were
        // absent.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // When the fullscreen bit is cleared, for example after the bars are
                            // revealed by a swipe, the same flags are applied again to hide them.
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
        // getSupportActionBar() is not null here because the toolbar was installed on the line
        // above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        _storage = findViewById(R.id.dd_storage);
        _storageId = findViewById(R.id.lbl_storage_id);
        _lblStatus = findViewById(R.id.lbl_status);
        _imgStatus = findViewById(R.id.img_status);

        barcodeView = findViewById(R.id.barcode_scanner);

        barcodeView.setStatusText(getString(R.string.align_qr_code_within_the_frame_to_scan) + "\n ");
        // decodeSingle delivers one result to qrCallback and then stops decoding; delayCallback
        // re-arms it after each scan.
        barcodeView.decodeSingle(qrCallback);

        beepManager = new BeepManager(this);

        _storage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The position indexes straight into _storageList because the adapter labels were
                // built in the same order.
                JsonStorageObject obj = _storageList.get(position);
                _storageId.setText(obj.id);
                mStorageId = obj.id;
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        hideSoftKeyboard();
    }

    private void InitData() {
        // The storage list loads asynchronously while its progress dialog blocks input until the
        // task ends.
        new StorageRequest(this).execute();
        hideSoftKeyboard();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void showSnackBar(String str, float textSize, int color) {
        // The message view is found through the Material library's snackbar_text id so its colour
        // and size can be changed.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.parent), str, Snackbar.LENGTH_LONG);
        TextView txtv = snackbar.getView().findViewById(R.id.snackbar_text);
        txtv.setTextColor(color);
        txtv.setTextSize(textSize);
        snackbar.show();
    }

    private BarcodeCallback qrCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {

            // The red dot and busy label stay until delayCallback fires, marking the pause between
            // scans.
            _imgStatus.setBackgroundResource(R.drawable.red_dot);
            _lblStatus.setText(getString(R.string.busy));
            beepManager.playBeepSound();

            // A scan whose text equals the last submitted serial is not sent again; it only shows
            // a warning and re-arms the scanner. mSerialNo changes when a different code is read
            // and is cleared when a stock-in fails, so a failed code can be scanned again.
            if (result.getText().equals(mSerialNo)) {
                showSnackBar(getString(R.string.same_qr_detected), 20, Color.YELLOW);
                delayCallback();
                return;
            }

            // StockInRequest captures mStorageId and mSerialNo when it is created here, and
            // onPostSuccess2 shows the serial that request sent.
            mSerialNo = result.getText();
            barcodeView.setStatusText(result.getText());
            new StockInRequest(ActivityInventorySemiFGStockIn.this).execute();

            delayCallback();
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    /**
     * Waits 1500 ms on the main thread, then arms one more single decode and sets the status back
     * to green and ready. Both the repeat branch and the send branch of qrCallback end here, so
     * each scan re-arms the scanner once.
     */
    private void delayCallback() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                barcodeView.decodeSingle(qrCallback);
                _imgStatus.setBackgroundResource(R.drawable.green_dot);
                _lblStatus.setText(getString(R.string.ready));
            }
        }, 1500);
    }

    /**
     * Called from StorageRequest's worker thread, so the list and spinner updates are posted to
     * the UI thread; _storageList is replaced before the adapter is set, which keeps
     * onItemSelected positions in step with the labels.
     */
    private void onPostSuccess1(final List<JsonStorageObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _storageList = resObj;
                CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context, getStorageList(_storageList));
                _storage.setAdapter(adapter);
                try {
                    // Preselects the first storage; an exception here is shown as a short snackbar
                    // instead of propagating.
                    _storage.setSelection(0);
                } catch (Exception ex) {
                    Snackbar.make(findViewById(R.id.parent), (getString(R.string.error) + ": " + ex.getMessage()), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Used for a parsed server error body; a null body still shows the generic failed text with
     * nothing appended.
     */
    private void onPostFailure(final JsonErrorObject errObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSnackBar((getString(R.string.failed) + " " + (errObj != null ? errObj.message : "")), 20, Color.YELLOW);
            }
        });
    }
    /**
     * Used for exception messages and for the stock-in error text.
     */
    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSnackBar((getString(R.string.failed) + " " + errorMessage), 20, Color.YELLOW);
            }
        });
    }
    /**
     * serialNo is the value captured by the request that succeeded, so the message names the code
     * that was sent even if a later scan has changed mSerialNo.
     */
    private void onPostSuccess2(String serialNo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSnackBar(("[" + serialNo + "] " + getString(R.string.stock_in_successfully)), 20, Color.GREEN);
            }
        });
    }


    /**
     * Fetches the storage list with a GET and passes the parsed array to onPostSuccess1, or the
     * error body to onPostFailure; doInBackground always returns null, and onPostExecute only
     * closes the dialog.
     */
    private class StorageRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);
        /**
         * Field initializers run before the constructor body, so this URL is built from the
         * context held at that moment, the application context set in onCreate.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "storages/listbytypes/3";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        /**
         * The dialog is built on the activity that was passed, not on the application context.
         */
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
            // The isDestroyed check skips dismissing a dialog whose window belongs to an activity
            // that is already destroyed.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            try {
                HttpGet get = new HttpGet(SERVER_URL);
                get.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = client.execute(get);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                InputStream is = entity.getContent();
                InputStreamReader isr = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();

                // Only status 200 is parsed as a storage array, and any other code is read as an
                // error object; network or parsing exceptions fall to the catch and report the
                // exception message.
                if (statusLine.getStatusCode() == 200) {
                    JsonStorageObject[] obj = gson.fromJson(isr, JsonStorageObject[].class);
                    List<JsonStorageObject> jsonList = Arrays.asList(obj);
                    onPostSuccess1(jsonList);
                } else {
                    JsonErrorObject errObj = gson.fromJson(isr, JsonErrorObject.class);
                    onPostFailure(errObj);
                }
                is.close();
            }
            catch (Exception ex) {
                onPostFailure(ex.getMessage());
            } finally {
                // The connection manager is shut down in finally, so the client is released on
                // both success and failure.
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }
    /**
     * Posts one stock-in for the serial and storage captured at creation. Success shows that
     * serial; a non-200 response or an exception clears the repeat guard through allowRescan
     * before reporting.
     */
    private class StockInRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "inventory/semifgs/stockin";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.processing) + "...";

        private ProgressDialog dialog;
        private final String serialNo = mSerialNo;
        private final String storageId = mStorageId;

        /**
         * Runs on the UI thread, where the scan callback writes mSerialNo, and clears it only if
         * it still holds this request's serial. Example: after A is scanned and fails, mSerialNo
         * goes from A to empty, so A can be scanned again; if B was scanned before A failed,
         * mSerialNo stays B.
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
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            try {
                HttpPost post = new HttpPost(SERVER_URL);
                post.setHeader("Authorization", "basic " + TOKEN);
                post.setHeader("Content-Type", "application/json");

                // Built with Gson so scanned text is escaped properly
                JsonObject body = new JsonObject();
                body.addProperty("storageId", storageId);
                body.addProperty("serialNo", serialNo);
                // The JSON text is encoded as UTF-8 bytes for the request body.
                HttpEntity entity1 = new ByteArrayEntity(body.toString().getBytes("UTF8"));
                post.setEntity(entity1);

                HttpResponse response = client.execute(post);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                InputStream is = entity.getContent();
                InputStreamReader isr = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();
                // On success the response body is not parsed; only the status code decides the
                // outcome.
                if (statusLine.getStatusCode() == 200) {
                    onPostSuccess2(serialNo);
                } else {
                    JsonErrorObject errObj = gson.fromJson(isr, JsonErrorObject.class);
                    // The guard is cleared before the message is shown, so the same code can be
                    // scanned again once delayCallback re-arms the scanner.
                    allowRescan();
                    onPostFailure(errObj.message);
                }
                is.close();
            }
            catch (Exception ex) {
                // Exceptions reset the guard the same way as a non-200 response.
                allowRescan();
                onPostFailure(ex.getMessage());
            } finally {
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }



}
