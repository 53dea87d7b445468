/*
 * Runs a raw-material stock-out screen. On start it loads a storage list into a spinner; a
 * document number is then typed or scanned and checked with the server, and after that each label
 * read by the embedded barcode view is posted as one stock-out line against that document. Three
 * AsyncTask inner classes do the HTTP work on background threads and hand their results to helper
 * methods that switch to the UI thread with runOnUiThread. The fields mDocNo, mSerialNo and the
 * three ignore flags are shared: the scan callback and the question dialogs write them, and
 * StockOutRequest reads them when it builds its body. onPostSuccess makes the scanner panel
 * visible after the document check, and clearQRCode hides it again so another document can be
 * entered.
 */
package rms.printdaily.com.recipeapp.activity.inventory.rawmat.stockinout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.ActivityQRScanner;
import rms.printdaily.com.recipeapp.activity.common.ActivityCwmWeightInput;
import rms.printdaily.com.recipeapp.adapter.CustomSpinnerAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonStockOutObj;
import rms.printdaily.com.recipeapp.object.JsonStockOutResult;
import rms.printdaily.com.recipeapp.object.JsonStorageObject;

public class ActivityInventoryRawMatStockOut extends AppCompatActivity {

    EditText _docNo;
    TextView _lblStatus, _storageId;
    ImageView _imgStatus;
    Button _qrScan, _clearButton;
    RelativeLayout _pnlScanner;
    Spinner _storage;

    List<JsonStorageObject> _storageList;

    /**
     * Shared by the scan callback, the dialogs and the requests. mSerialNo holds the last label
     * sent so that a repeated read of that label is skipped; while it is empty, any label is
     * accepted.
     */
    String mStorageId = "", mSerialNo = "",  mDocNo = "", mDocType = "";
    /**
     * Override flags sent with each stock-out post. A new label resets all three to false, and
     * answering No on a question dialog sets one of them to true before the label is reposted.
     */
    boolean mIgnoreExp = false, mIgnoreFifo = false, mIgnoreTolerence = false;

    private int currentApiVersion;
    private int flags;
    private DecoratedBarcodeView barcodeView;
    private BeepManager beepManager;

    /**
     * Set to the application context in onCreate, but each request constructor replaces it with
     * the activity so its ProgressDialog can attach to a window.
     */
    private static Context context;

    /**
     * Tags the ActivityQRScanner launch so onActivityResult can pick out its result.
     */
    private static final int REQUEST_CODE = 1;
    private static final String TAG = "InvRawMatStockOut";

    /**
     * Calls HelperLocale.updateConfig as soon as the instance exists, before onCreate runs.
     */
    public ActivityInventoryRawMatStockOut() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onDestroy() {
        // Replaces the static reference only while it still points at this activity, so a
        // reference set by another instance is left alone.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.raw_material_stock_out);

        context = getApplicationContext();

        // Order matters. SetFullScreen calls setContentView, so InitControls can only find views
        // after it, and InitData needs _storage in place for the list it loads.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The scanner returns the document number as the Intent's data URI. Its string
                // form becomes mDocNo and is checked with the server at once.
                mDocNo = data.getData().toString();
                _docNo.setText(mDocNo);
                loadDocument();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Closes the screen directly; the toolbar's up arrow also comes here.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The embedded camera view follows the activity lifecycle: it is paused in onPause and
        // resumed here.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    /**
     * Maps each storage to its description in the same order, so a spinner position indexes the
     * same entry in _storageList.
     */
    private ArrayList<String> getStorageList(List<JsonStorageObject> list) {
        ArrayList<String> stringsArray = new ArrayList<>();

        for (int i =0; i < list.size(); i++) {
            stringsArray.add(list.get(i).description);
        }


        return stringsArray;
    }

    private void SetFullScreen() {
        // requestWindowFeature must run before setContentView, which is why the layout is inflated
        // in this method and not in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_inventory_rawmat_stock_out);
        currentApiVersion = Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // The flag set includes SYSTEM_UI_FLAG_IMMERSIVE, which needs KitKat (API 19) or later.
        // Older devices keep only the window's fullscreen flag.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the system bars come back, the fullscreen bit clears, and the same
                    // flags are applied again to hide them.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControls() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        _pnlScanner = findViewById(R.id.pnlScanner);
        _storage = findViewById(R.id.dd_storage);
        _docNo = findViewById(R.id.txt_doc_no);
        _storageId = findViewById(R.id.lbl_storage_id);
        _lblStatus = findViewById(R.id.lbl_status);
        _imgStatus = findViewById(R.id.img_status);
        _qrScan = findViewById(R.id.btn_qrcode);
        _clearButton = findViewById(R.id.btn_clear);

        barcodeView = findViewById(R.id.barcode_scanner);
        barcodeView.setStatusText(this.getString(R.string.align_qr_code_within_the_frame_to_scan) + "\n ");
        // decodeSingle reads one code and then stops; delayCallback arms the view again after each
        // result.
        barcodeView.decodeSingle(qrCallback);
        beepManager = new BeepManager(this);

        _qrScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanQRCode();
            }
        });

        _clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearQRCode();
            }
        });

        _storage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes _storageList because the adapter was built from that list
                // in the same order. The chosen id is kept in mStorageId and shown in _storageId.
                JsonStorageObject obj = _storageList.get(position);
                _storageId.setText(obj.id);
                mStorageId = obj.id;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        hideSoftKeyboard();
    }

    private void InitData() {
        // Starts the storage list load. The spinner is filled later by onPostSuccess1 on the UI
        // thread.
        StorageRequest getRequest = new StorageRequest(ActivityInventoryRawMatStockOut.this);
        getRequest.execute();

        hideSoftKeyboard();
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // getCurrentFocus is null when no view has focus, and hiding the keyboard needs that
        // view's window token.
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void showSnackBar(String message, float fontSize, int color){
        Snackbar snackbar =
                Snackbar.make(findViewById(R.id.parent), message, Snackbar.LENGTH_LONG);
        View snackBarView = snackbar.getView();
        // Reaches the Snackbar's own text view through the material library id snackbar_text to
        // set its colour and its size in sp.
        TextView textView =  snackBarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(color);
        textView.setTextSize(fontSize);
        snackbar.show();
    }

    private void loadDocument() {
        CheckDocTypeRequest getRequest = new CheckDocTypeRequest(ActivityInventoryRawMatStockOut.this);
        getRequest.execute();
    }

    private void scanQRCode() {
        hideSoftKeyboard();

        // With a typed document number, the server check runs directly. With an empty field, the
        // scanner activity opens and its result arrives in onActivityResult.
        if (!_docNo.getText().toString().equals("")) {
            mDocNo = _docNo.getText().toString();
            _docNo.setText(mDocNo);

            loadDocument();
        }
        else {
            Intent intent = new Intent(this, ActivityQRScanner.class);
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    private void clearQRCode()
    {
        // Clearing mSerialNo lets the first label scanned for the next document go through even if
        // it matches the last one sent.
        mSerialNo = "";

        _docNo.setText("");
        _docNo.setEnabled(true);
        _qrScan.setEnabled(true);
        _qrScan.setVisibility(View.VISIBLE);
        _clearButton.setVisibility(View.GONE);
        _pnlScanner.setVisibility(View.GONE);
        _docNo.requestFocus();
    }

    /**
     * Runs for each code the embedded view reads. A repeat of mSerialNo only shows a warning; a
     * new code resets the overrides, becomes mSerialNo and is posted. In both cases the view is
     * armed again 1.5 s later.
     */
    private BarcodeCallback qrCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            _imgStatus.setBackgroundResource(R.drawable.red_dot);
            _lblStatus.setText(getString(R.string.busy));

            beepManager.playBeepSound();

            // Example: scanning label A twice in a row gives one post and one same-QR warning. If
            // the post for A fails, allowRescan empties mSerialNo, so a third read of A is posted
            // again.
            if (result.getText().equals(mSerialNo)) {
                showSnackBar(getString(R.string.same_qr_detected), 20, Color.YELLOW);
                delayCallback();
            }
            else {
                // A new label starts with no overrides, so answers given for the previous label
                // never carry over to it.
                mIgnoreExp = false;
                mIgnoreFifo = false;
                mIgnoreTolerence = false;
                mSerialNo = result.getText();

                barcodeView.setStatusText(result.getText());

                // StockOutRequest copies mSerialNo into its own field when it is built, so this
                // label stays tied to the request even if mSerialNo changes while it runs.
                StockOutRequest getRequest = new StockOutRequest(ActivityInventoryRawMatStockOut.this);
                getRequest.execute();

                delayCallback();
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    private void delayCallback() {
        // Waits 1500 ms before reading the next code and setting the status back to ready, which
        // spaces out reads of a label held in front of the camera.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                barcodeView.decodeSingle(qrCallback);
                _imgStatus.setBackgroundResource(R.drawable.green_dot);
                _lblStatus.setText(getString(R.string.ready));
            }
        }, 1500);
    }

    private void onPostSuccess(final JsonStockOutObj resObj){
        // Called from the background thread, so the UI changes go through runOnUiThread. mDocType
        // keeps the type the server returned, and the document field stays locked until
        // clearQRCode runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDocType = resObj.type;

                _pnlScanner.setVisibility(View.VISIBLE);
                _docNo.setEnabled(false);
                _qrScan.setEnabled(false);
                _qrScan.setVisibility(View.GONE);
                _clearButton.setVisibility(View.VISIBLE);
            }
        });
    }

    private void onPostFailure(final JsonErrorObject errObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears the document number so a rejected one must be entered again.
                // StorageRequest failures also come here and clear the field too. A null error
                // object, which Gson gives for an empty body, shows only the failed text.
                _docNo.setText("");
                showSnackBar(getString(R.string.failed) + " " + (errObj != null ? errObj.message : ""), 20, Color.YELLOW);
            }
        });
    }

    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Carries exception messages and the Empty response text from the document check
                // and the storage load.
                _docNo.setText("");
                showSnackBar(getString(R.string.failed) + " " + errorMessage, 20, Color.YELLOW);
            }
        });
    }

    //----------------------------------------------------------
    //  ON POST SUCCESS
    //----------------------------------------------------------
    private void onPostSuccess1(final List<JsonStorageObject> resObj){
        // Stores the list before building the adapter, because the spinner's selection listener
        // reads _storageList by position.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _storageList = resObj;

                CustomSpinnerAdapter customAdapter = new CustomSpinnerAdapter(context, getStorageList(_storageList));
                _storage.setAdapter(customAdapter);

                try {
                    // Selecting position 0 makes the first storage the selection, and its id
                    // reaches mStorageId through the listener. Any exception is reported in a
                    // short Snackbar instead of ending the screen.
                    _storage.setSelection(0);
                }
                catch (Exception e) {
                    Snackbar.make(findViewById(R.id.parent), getString(R.string.error) + ": " + e.getMessage(), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    // Escapes a value placed inside a single-quoted string of the request body
    private static String escapeJsonValue(String value) {
        // A null value is returned unchanged.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. Example: a'b\c first becomes a'b\\c and then a\'b\\c. In the reverse
        // order, the result would be a\\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    //STEP 1: SCAN NEW
    //-------------------------------------
    // CHECK STOCK OUT TYPE
    //-------------------------------------
    private class CheckDocTypeRequest extends AsyncTask<String, String, String> {
        /**
         * Field initializers run before the constructor body, so prefs and SERVER_URL use the
         * context held before this task was built (the application context on the first call).
         */
        HelperPrefs prefs = new HelperPrefs(context);
        private ProgressDialog dialog;
        public final String SERVER_URL = context.getString(R.string.apiURL) + "inventory/items/checkstockouttype";
        /**
         * The stored token is sent as a basic Authorization header with each call.
         */
        public final String TOKEN = prefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.checking);

        /**
         * Points the static context at the activity, because a ProgressDialog needs an activity
         * window and cannot use the application context.
         */
        public CheckDocTypeRequest(Activity activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // The dialog cannot be cancelled, so it blocks input until onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        @Override
        protected void onPostExecute(final String result) {
            // isDestroyed guards the dismiss when the screen has already gone by the time the
            // request ends.
            if (!isDestroyed() && dialog.isShowing())
                dialog.dismiss();
        }
        @Override
        protected String doInBackground(String... args) {
            // Runs off the UI thread. Results go through onPostSuccess or onPostFailure, which
            // post to the UI thread themselves. The method always returns null, so onPostExecute
            // only closes the dialog.
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost request = new HttpPost(SERVER_URL);
                request.setHeader("Authorization", "basic " + TOKEN);

                List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                // DocNo is sent as a single form field, URL-encoded as UTF-8.
                nameValuePairs.add(new BasicNameValuePair("DocNo", mDocNo));
                request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = httpClient.execute(request);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                final InputStream input = entity.getContent();
                final InputStreamReader reader = new InputStreamReader(input);

                final Gson gson = new GsonBuilder().create();

                // Only HTTP 200 counts as success; for any other status, the body is read as an
                // error object.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    final JsonStockOutObj resObj = gson.fromJson(reader, JsonStockOutObj.class);
                    // Gson returns null for an empty body, and that case is reported as Empty
                    // response.
                    if (resObj != null) onPostSuccess(resObj);
                    else onPostFailure("Empty response");
                } else {
                    final JsonErrorObject res = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(res);
                }
                input.close();
            } catch (Exception e) {
                // Network and parse errors land here with the exception's message.
                onPostFailure(e.getMessage());
            } finally {
                // Shuts down the connection manager on every path; each request builds a fresh
                // DefaultHttpClient.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    //STEP 2: SCAN CONTINUOUS
    //-------------------------------------
    // STOCK OUT
    //-------------------------------------
    private class StockOutRequest extends AsyncTask<String, String, String> {
        /**
         * As in CheckDocTypeRequest, these initializers run before the constructor and see the
         * earlier static context.
         */
        HelperPrefs prefs = new HelperPrefs(context);
        private ProgressDialog dialog;
        public final String SERVER_URL = context.getString(R.string.apiURL) + "stockmgmts/stockout";
        public final String TOKEN = prefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.processing) + "...";
        /**
         * Snapshot of mSerialNo taken when the task is built. The request body and allowRescan use
         * this copy, not the live field.
         */
        private final String serialNo = mSerialNo;

        /**
         * On failure, forgets the last label only if no newer label has replaced it, so that label
         * can be scanned again. Example: if label A fails after B was read, mSerialNo stays B. The
         * write runs on the UI thread, like the scan callback's.
         */
        private void allowRescan() {
            runOnUiThread(() -> {
                if (serialNo.equals(mSerialNo)) {
                    mSerialNo = "";
                }
            });
        }

        public StockOutRequest(Activity activity) {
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
        protected String doInBackground(String... args) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost request = new HttpPost(SERVER_URL);
                request.setHeader("Authorization", "basic " + TOKEN);
                request.setHeader("Content-Type", "application/json");

                // Unquoted keys and single-quoted strings, with escapeJsonValue applied to both
                // text values. The flags are read from the shared fields when the task runs.
                // Example: D1, S9 and only FIFO set give { docNo: 'D1', serialNo: 'S9', ignoreExp:
                // false, ignoreFifo: true, ignoreTolerance: false}.
                final String postData = "{ docNo: '" + escapeJsonValue(mDocNo) + "', serialNo: '" + escapeJsonValue(serialNo) + "', ignoreExp: " + ( (mIgnoreExp) ? "true" : "false") +
                                                    ", ignoreFifo: " + ( (mIgnoreFifo) ? "true" : "false") +
                                                    ", ignoreTolerance: " + ( (!mIgnoreTolerence) ? "false" : "true") + "}";
                request.setEntity(new ByteArrayEntity(postData.getBytes("UTF8")));

                HttpResponse response = httpClient.execute(request);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                final InputStream input = entity.getContent();
                final InputStreamReader reader = new InputStreamReader(input);

                final Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    final JsonStockOutResult res = gson.fromJson(reader, JsonStockOutResult.class);
                    // The snapshot serial goes along so that messages and prompts name the label
                    // this reply is for. A 200 reply leaves mSerialNo as it is; allowRescan runs
                    // only on the empty, error and exception paths.
                    if (res != null) _onPostSuccess(res, serialNo);
                    else { allowRescan(); _onPostFailure("Empty response"); }
                } else {
                    final JsonErrorObject res = gson.fromJson(reader, JsonErrorObject.class);
                    allowRescan();
                    _onPostFailure(res);
                }
                input.close();
            } catch (Exception e) {
                // Exceptions also free the label for another scan before the message is shown.
                allowRescan();
                _onPostFailure(e.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }
    //----------------------------------------------------------
    //  ON POST SUCCESS
    //----------------------------------------------------------
    private void _onPostSuccess(final JsonStockOutResult result, final String serialNo){
        // Dispatches on the statusCode string. 100 shows the message in green; 110, 111 and 112
        // open the expiry, FIFO and tolerance questions; 102 opens ActivityCwmWeightInput. Any
        // other code shows nothing.
        runOnUiThread(() -> {
            if (result.statusCode.equals("100")) {
                showSnackBar("[" + serialNo + "] " + result.message, 16, Color.GREEN);
            }
            else if (result.statusCode.equals("110")) {
                onPostQuestion_EXP(result.message, serialNo);
            }
            else if (result.statusCode.equals("111")) {
                onPostQuestion_FIFO(result.message, serialNo);
            }
            else if (result.statusCode.equals("112")) {
                onPostQuestion_TOLERENCE(result.message, serialNo);
            }
            else if (result.statusCode.equals("102")) {
                // Passes the document, label, item, both quantities and both units to the weight
                // screen, with the current overrides as "1" or "0" strings.
                Intent intent = new Intent(this, ActivityCwmWeightInput.class);
                Bundle bundle = new Bundle();

                bundle.putString("docNo", mDocNo);
                bundle.putString("serialNo", serialNo);
                bundle.putString("message", result.message);
                bundle.putString("itemCode", result.itemCode);
                bundle.putString("itemName", result.itemName);
                bundle.putString("qty1", HelperNumber.Formatter(Double.valueOf(result.quantity1), "###0.###"));
                bundle.putString("qty2", HelperNumber.Formatter(Double.valueOf(result.quantity2), "###0.###"));
                bundle.putString("uomId1", result.uomId);
                bundle.putString("uomName1", result.uomName);
                bundle.putString("uomId2", result.parallelUomId);
                bundle.putString("uomName2", result.parallelUomName);
                bundle.putString("ignoreExp", (mIgnoreExp) ? "1" : "0");
                bundle.putString("ignoreFifo", (mIgnoreFifo) ? "1" : "0");
                bundle.putString("ignoreTolerence", (!mIgnoreTolerence) ? "0" : "1");

                intent.putExtras(bundle);

                startActivity(intent);
            }
        });
    }

    /**
     * Yes keeps the label rejected and sends nothing. No reposts the same label with mIgnoreExp
     * set.
     */
    private void onPostQuestion_EXP(final String message, final String serialNo){
        runOnUiThread(() -> {
            // Captured when the dialog opens, because the scan callback may reset the shared flags
            // before the user answers.
            final boolean fifo = mIgnoreFifo, tolerence = mIgnoreTolerence;
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.inventory)
                    .setTitle("EXPIRED ITEM")
                    .setMessage(message + " " + getString(R.string.do_you_want_to_scan_again))
                    .setPositiveButton(getString(R.string.yes),
                            (dialog, which) -> { })
                    .setNegativeButton(getString(R.string.no),
                            (dialog, whichButton) -> {
                                // Overrides accumulate. If a later answer raises the FIFO or
                                // tolerance prompt, this flag stays set for that repost too.
                                // The answer resends this serial with its own overrides, even
                                // if another label was scanned while the question was open.
                                mSerialNo = serialNo; mIgnoreFifo = fifo; mIgnoreTolerence = tolerence;
                                mIgnoreExp = true;

                                // A new task is built because an AsyncTask runs only once; it
                                // snapshots the mSerialNo restored just above.
                                StockOutRequest getRequest = new StockOutRequest(ActivityInventoryRawMatStockOut.this);
                                getRequest.execute();
                            }).show();
        });
    }

    /**
     * Same flow as the expiry question, for status 111: No reposts with mIgnoreFifo set and the
     * other two flags as they stood when the prompt opened.
     */
    private void onPostQuestion_FIFO(final String message, final String serialNo){
        runOnUiThread(() -> {
            final boolean exp = mIgnoreExp, tolerence = mIgnoreTolerence;
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.inventory)
                    .setTitle("F.I.F.O")
                    .setMessage(message + " " + getString(R.string.do_you_want_to_scan_again))
                    .setPositiveButton(getString(R.string.yes),
                            (dialog, which) -> { })
                    .setNegativeButton(getString(R.string.no),
                            (dialog, whichButton) -> {
                                // mSerialNo must be restored before the new task is built, since
                                // the task's snapshot is what gets sent.
                                mSerialNo = serialNo; mIgnoreExp = exp; mIgnoreTolerence = tolerence;
                                mIgnoreFifo = true;

                                StockOutRequest getRequest = new StockOutRequest(ActivityInventoryRawMatStockOut.this);
                                getRequest.execute();
                            }).show();
        });
    }

    /**
     * Same flow for status 112: No reposts the label with mIgnoreTolerence set.
     */
    private void onPostQuestion_TOLERENCE(final String message, final String serialNo){
        runOnUiThread(() -> {
            final boolean exp = mIgnoreExp, fifo = mIgnoreFifo;
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.inventory)
                    .setTitle("TOLERENCE EXCEEDED")
                    .setMessage(message + " " + getString(R.string.do_you_want_to_scan_again))
                    .setPositiveButton(getString(R.string.yes),
                            (dialog, which) -> { })
                    .setNegativeButton(getString(R.string.no),
                            (dialog, whichButton) -> {
                                // Example: if label S9 already had FIFO answered No, fifo is
                                // captured as true here, and the repost sends ignoreFifo true
                                // together with ignoreTolerance true.
                                mSerialNo = serialNo; mIgnoreExp = exp; mIgnoreFifo = fifo;
                                mIgnoreTolerence = true;

                                StockOutRequest getRequest = new StockOutRequest(ActivityInventoryRawMatStockOut.this);
                                getRequest.execute();
                            }).show();
        });
    }

    /**
     * Used for non-200 replies. Unlike onPostFailure it leaves the document field alone, so
     * scanning continues on the same document.
     */
    private void _onPostFailure(final JsonErrorObject errObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSnackBar(errObj != null ? errObj.message : getString(R.string.failed), 16, Color.YELLOW);
            }
        });
    }

    private void _onPostFailure(final String errorMessage) {
        // Shows exception text or Empty response in the same smaller yellow style.
        runOnUiThread(() -> showSnackBar(errorMessage, 16, Color.YELLOW));
    }

    //-------------------------------------
    // GET STORAGE LIST
    //-------------------------------------
    private class StorageRequest extends AsyncTask<String, String, String> {
        /**
         * These initializers also run before the constructor, so they see the context set by
         * onCreate.
         */
        HelperPrefs prefs = new HelperPrefs(context);
        private ProgressDialog dialog;
        public final String SERVER_URL = context.getString(R.string.apiURL) + "storages/listbytypes/1";
        public final String TOKEN = prefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + "...";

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
            if (!isDestroyed() && dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... args) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet request = new HttpGet(SERVER_URL);
                request.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(request);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                final InputStream input = entity.getContent();
                final InputStreamReader reader = new InputStreamReader(input);

                final Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    // A 200 body is read as a JSON array, and Arrays.asList wraps it in a
                    // fixed-size list in the order the spinner will show. An empty body gives a
                    // null array, which makes Arrays.asList throw and ends in the catch below.
                    final JsonStorageObject[] resObj = gson.fromJson(reader, JsonStorageObject[].class);
                    final List<JsonStorageObject> list = Arrays.asList(resObj);
                    onPostSuccess1(list);
                } else {
                    final JsonErrorObject res = gson.fromJson(reader, JsonErrorObject.class);
                    // Uses the document-screen failure handler, which also clears the document
                    // field.
                    onPostFailure(res);
                }
                input.close();
            } catch (Exception e) {
                onPostFailure(e.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }
}
