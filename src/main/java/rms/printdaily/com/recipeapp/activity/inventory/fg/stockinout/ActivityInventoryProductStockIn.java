/*
 * Takes finished goods into stock by scanning QR codes. On creation the activity goes full screen,
 * wires its views and starts a StorageRequest, which GETs the storage list and fills the storage
 * spinner; picking an item sets mStorageId. Each new scanned code starts a StockInRequest, a
 * background POST of the chosen storage id and the serial number, and its outcome is shown as a
 * snackbar on the UI thread. The scanner decodes one code at a time, and delayCallback re-arms it
 * 1500 ms after each result. The static context field is shared with both request tasks, and each
 * task sets it to the activity in its constructor.
 */
package rms.printdaily.com.recipeapp.activity.inventory.fg.stockinout;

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
import java.io.Reader;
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

public class ActivityInventoryProductStockIn extends AppCompatActivity {

    private final static String TAG = "InvProdStockIn";

    /**
     * Views are looked up in InitControls, so they stay null until onCreate has set the content
     * view.
     */
    Spinner _storage;
    TextView _storageId;
    TextView _lblStatus;
    ImageView _imgStatus;
    private DecoratedBarcodeView barcodeView;
    private BeepManager beepManager;
    /**
     * Set only by onPostSuccess1, in the same runnable that builds the adapter, so spinner
     * position i always refers to element i of this list.
     */
    List<JsonStorageObject> _storageList;
    /**
     * Stays empty until a spinner item is selected, so a code scanned before the storage list
     * arrives is sent with an empty storageId.
     */
    String mStorageId = "";
    /**
     * Last serial handed to a StockInRequest; qrCallback compares new scans with it, and
     * allowRescan clears it after a failed send.
     */
    String mSerialNo = "";
    private int currentApiVersion;
    private int flags;
    /**
     * Holds the application context after onCreate, then the activity once a request task is
     * constructed; onDestroy swaps it back only while it still points at this activity.
     */
    private static Context context;

    /**
     * Runs when the activity object is built, before onCreate and before any content view exists.
     */
    public ActivityInventoryProductStockIn() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.finished_goods_stock_in);
        context = getApplicationContext();
        // Must come first, because it sets the content view that InitControls then searches with
        // findViewById.
        SetFullScreen();
        InitControls();
        // Runs after InitControls, so the spinner already has its listener when the storage list
        // arrives.
        InitData();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the camera preview again each time the activity returns to the foreground.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the camera while the activity is not visible; onResume starts it again.
        barcodeView.pause();
    }

    @Override
    protected void onDestroy() {
        // Drops the static reference to this activity so that later users of context get the
        // application context instead.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    private void SetFullScreen() {
        // Android requires window features to be requested before setContentView, so this call
        // must stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_inventory_product_stock_in);

        // set the current version
        currentApiVersion = android.os.Build.VERSION.SDK_INT;

        // This work only for android 4.4+
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // The immersive flags are applied only on KitKat (API 19) and later; older versions get
        // just the window fullscreen flag set above.
        if(currentApiVersion >= Build.VERSION_CODES.KITKAT){
            // Hide navigation bar
            getWindow().getDecorView().setSystemUiVisibility(flags);

            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // When the system bars come back, the fullscreen bit is clear, so the
                            // same flags are applied again to hide them.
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
        // The toolbar's up arrow goes through onBackPressed, which finishes the activity.
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        _storage = findViewById(R.id.dd_storage);
        _storageId = findViewById(R.id.lbl_storage_id);
        _lblStatus = findViewById(R.id.lbl_status);
        _imgStatus = findViewById(R.id.img_status);
        barcodeView = findViewById(R.id.barcode_scanner);
        barcodeView.setStatusText(getString(R.string.align_qr_code_within_the_frame_to_scan) + "\n ");
        // decodeSingle delivers only one result, so scanning stops after each code until
        // delayCallback calls it again.
        barcodeView.decodeSingle(qrCallback);
        beepManager = new BeepManager(this);
        _storage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
                // The position maps straight into _storageList because getStorageList builds the
                // spinner items in the same order.
                JsonStorageObject obj = _storageList.get(pos);
                _storageId.setText(obj.id);
                mStorageId = obj.id;
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });
        hideSoftKeyboard();
    }

    /**
     * Copies each storage's description in list order, so item i matches _storageList.get(i); an
     * empty list gives an empty spinner.
     */
    private ArrayList<String> getStorageList(List<JsonStorageObject> list) {
        ArrayList<String> items = new ArrayList<>();
        int count = list.size();
        for (int index = 0; index < count; index++) {
            items.add(list.get(index).description);
        }
        return items;
    }


    private void InitData() {
        new ActivityInventoryProductStockIn.StorageRequest(this).execute();
        hideSoftKeyboard();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hiding the keyboard needs a window token from the focused view; with nothing focused,
        // the call is skipped.
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
        }
    }

    private BarcodeCallback qrCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Shows busy until delayCallback restores ready 1500 ms later. A code equal to the
            // last accepted serial still beeps but is not sent. Because mSerialNo only changes on
            // a new code or a failed send, rescanning the same label stays blocked until a
            // different code is read or its send fails.
            _imgStatus.setBackgroundResource(R.drawable.red_dot);
            _lblStatus.setText(getString(R.string.busy));
            // Beep
            beepManager.playBeepSound();
            // Check is same QR
            if (result.getText().equals(mSerialNo)) {
                showSnackBar(getString(R.string.same_qr_detected), 20, Color.YELLOW);
                delayCallback();
                return;
            }
            // StockInRequest captures mSerialNo and mStorageId when it is created here, so it
            // sends the values they hold at this point.
            mSerialNo = result.getText();
            // Display QR
            barcodeView.setStatusText(result.getText());
            // Send stock-in to server
            new ActivityInventoryProductStockIn.StockInRequest(ActivityInventoryProductStockIn.this).execute();
            // Reset
            delayCallback();
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    /**
     * Anchors the snackbar to the parent view and restyles its text view, so every message uses
     * the colour and size passed in.
     */
    private void showSnackBar(String msg, float fontSize, int col) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.parent), msg, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(col);
        textView.setTextSize(fontSize);
        snackbar.show();
    }

    private void delayCallback() {
        // The Handler is created on the UI thread, so the delayed runnable also runs there and can
        // touch the views.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Rescan
                barcodeView.decodeSingle(qrCallback);
                _imgStatus.setBackgroundResource(R.drawable.green_dot);
                _lblStatus.setText(getString(R.string.ready));
            }
        }, 1500);
    }

    /**
     * Called from a background thread, so the snackbar is posted to the UI thread; a null errObj
     * shows "failed" with an empty message.
     */
    private void onPostFailure(JsonErrorObject errObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSnackBar(getString(R.string.failed) + " " + (errObj != null ? errObj.message : ""), 20, Color.YELLOW);
            }
        });
    }

    /**
     * Overload for a plain message, used after exceptions and by StockInRequest; runs on the UI
     * thread like the other overload.
     */
    private void onPostFailure(String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSnackBar(getString(R.string.failed) + " " + errorMessage, 20, Color.YELLOW);
            }
        });
    }

    /**
     * Builds the adapter from _storageList's descriptions, then selects the first entry so the
     * spinner listener can set mStorageId to that storage.
     */
    private void onPostSuccess1(List<JsonStorageObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _storageList = resObj;
                // Fill storage dropdown
                CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context, getStorageList(_storageList));
                _storage.setAdapter(adapter);
                // setSelection sits in a try block so that any exception is shown as an error
                // snackbar instead of escaping the runnable.
                try {
                    _storage.setSelection(0);
                }
                catch (Exception e) {
                    Snackbar.make(findViewById(R.id.parent), getString(R.string.error) + ": " + e.getMessage(), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shows the serial that was sent, in green, once the server answers 200.
     */
    private void onPostSuccess2(String serialNo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSnackBar("[" + serialNo + "] " + getString(R.string.stock_in_successfully), 20, Color.GREEN);
            }
        });
    }

    /**
     * One task per new scan; it copies mSerialNo and mStorageId when constructed, so later scans
     * or spinner changes do not alter what it sends.
     */
    private class StockInRequest extends AsyncTask<String, String, String> {
        /**
         * Field initializers run before the constructor body, so h and SERVER_URL use whatever
         * context held before the constructor assigns the activity.
         */
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "inventory/products/stockin";
        public final String TOKEN = h.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.processing) + "...";
        private ProgressDialog dialog;
        private final String serialNo = mSerialNo;
        private final String storageId = mStorageId;

        /**
         * Clears mSerialNo only if it still holds this task's serial, so a failed "A1" sent after
         * "B2" was scanned leaves "B2" blocked; it runs on the UI thread, where mSerialNo is
         * otherwise written.
         */
        private void allowRescan() {
            runOnUiThread(() -> {
                if (serialNo.equals(mSerialNo)) {
                    mSerialNo = "";
                }
            });
        }


        public StockInRequest(Activity activity) {
            // The dialog is created with the activity, since a ProgressDialog needs an activity
            // window to be shown.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        /**
         * progress dialog to show user that the request is processing.
         */
        @Override
        protected void onPreExecute() {
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            // The dialog cannot be dismissed by the user, so it stays up until onPostExecute
            // dismisses it.
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        /**
         * dismisses the progress dialog once the request has finished.
         */
        @Override
        protected void onPostExecute(final String result) {
            // The dialog is only dismissed while the activity is alive, because dismissing the
            // dialog of a destroyed activity throws.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            HttpClient client = new DefaultHttpClient();
            try {
                HttpPost post = new HttpPost(SERVER_URL);
                // The token comes from saved preferences under "TOKEN" and is sent after the
                // scheme word "basic".
                post.setHeader("Authorization", "basic " + TOKEN);
                post.setHeader("Content-Type", "application/json");
                JsonObject body = new JsonObject();
                body.addProperty("storageId", storageId);
                // Body example: {"storageId":"5","serialNo":"A1"}, sent as UTF-8 bytes with a JSON
                // content type.
                body.addProperty("serialNo", serialNo);
                String jsonString = body.toString();
                post.setEntity(new ByteArrayEntity(jsonString.toString().getBytes("UTF8")));
                HttpResponse response = client.execute(post);
                HttpEntity entity = response.getEntity();
                StatusLine s1 = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                Reader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();
                int code = s1.getStatusCode();
                // Only status 200 counts as success; any other status reads the body as a
                // JsonErrorObject, and if that parse gives null, reading message throws and the
                // catch reports the exception instead.
                if (code == 200) {
                    onPostSuccess2(serialNo);
                } else {
                    JsonErrorObject errObj = gson.fromJson(reader, JsonErrorObject.class);
                    allowRescan();
                    onPostFailure(errObj.message);
                }
                inputStream.close();
            } catch (Exception e) {
                allowRescan();
                onPostFailure(e.getMessage());
            } finally {
                // Shuts the client down on every path, whether the request succeeded, failed or
                // threw.
                client.getConnectionManager().shutdown();
            }
            // The result is unused; success and failure reach the UI through the onPost callbacks
            // instead.
            return null;
        }
    }

    /**
     * Runs once from InitData and loads the storages offered in the spinner; it captures no scan
     * state.
     */
    private class StorageRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        /**
         * Fixed endpoint that lists storages by type; the type value is part of the path.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "storages/listbytypes/2";
        public final String TOKEN = h.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        public StorageRequest(Activity activity) {
            // Like StockInRequest, it points the shared context at the activity so the progress
            // dialog can be shown.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        /**
         * progress dialog to show user that the request is processing.
         */
        @Override
        protected void onPreExecute() {
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        /**
         * dismisses the progress dialog once the request has finished.
         */
        @Override
        protected void onPostExecute(final String result) {
            // Same guard as the stock-in task: the dialog is dismissed only while the activity is
            // alive.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            HttpClient client = new DefaultHttpClient();
            try {
                HttpGet get = new HttpGet(SERVER_URL);
                get.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = client.execute(get);
                HttpEntity entity = response.getEntity();
                StatusLine s1 = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                Reader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();
                int code = s1.getStatusCode();
                if (code == 200) {
                    // Fill data to dropdown storage
                    List<JsonStorageObject> list = Arrays.asList(gson.fromJson(reader, JsonStorageObject[].class));
                    onPostSuccess1(list);
                } else {
                    JsonErrorObject errObj = gson.fromJson(reader, JsonErrorObject.class);
                    // Uses the overload that accepts a null errObj, so an empty error body still
                    // produces a "failed" snackbar.
                    onPostFailure(errObj);
                }
                inputStream.close();
            } catch (Exception e) {
                // Connection or parse failures leave the spinner empty and show only the exception
                // message.
                onPostFailure(e.getMessage());
            } finally {
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }
}
