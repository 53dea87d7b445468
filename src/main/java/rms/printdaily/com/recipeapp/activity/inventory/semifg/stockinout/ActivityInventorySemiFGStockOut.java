/*
 * Runs a semi-finished-goods stock-out screen: a document number is typed or read by a separate QR
 * scanner activity, checked against the server, and then each serial read by the embedded barcode
 * view is posted as a stock-out against that document. Start-up fills the storage spinner from a
 * GET request, and the document check and each stock-out run as background POST tasks that hand
 * their parsed replies to the UI thread through runOnUiThread. The document check has to succeed
 * first, since only its success reveals the scanner panel and locks the document field. A
 * stock-out reply leads to a snackbar, a weight-input screen, or a confirmation dialog whose No
 * answer resends the serial with one more check overridden. The tasks share mDocNo, mSerialNo and
 * a static context that each task's constructor points at this activity.
 */
package rms.printdaily.com.recipeapp.activity.inventory.semifg.stockinout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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

public class ActivityInventorySemiFGStockOut extends AppCompatActivity {

    private static final String TAG = "InvSemiFgStockOut";
    /**
     * Links the QR scanner activity started from scanQRCode to the branch in onActivityResult that
     * reads its document number.
     */
    private static final int REQUEST_CODE = 1;

    /**
     * Static, so it outlives any one activity. onCreate sets it to the application context, and
     * each request constructor replaces it with this activity so its progress dialog has a window.
     * onDestroy swaps it back so the field no longer holds a destroyed activity.
     */
    private static Context context;

    EditText _docNo;
    Spinner _storage;
    TextView _storageId, _lblStatus;
    ImageView _imgStatus;
    Button _qrScan, _clearButton;
    RelativeLayout _pnlScanner;
    private DecoratedBarcodeView barcodeView;
    private BeepManager beepManager;
    private int currentApiVersion;
    /**
     * Kept in a field so the visibility listener can reapply the same immersive flags whenever the
     * system bars come back.
     */
    private int flags;

    /**
     * Same order as the spinner entries built by getStorageList, so a spinner position indexes
     * straight into this list.
     */
    List<JsonStorageObject> _storageList;

    String mStorageId = "";
    /**
     * Serial of the last code sent for stock-out. A scan equal to it is refused.
     */
    String mSerialNo = "";
    /**
     * mDocNo is the document used by the type check and by every stock-out body; mDocType holds
     * the type the check returned.
     */
    String mDocNo = "", mDocType = "";

    public ActivityInventorySemiFGStockOut() {
        // Runs in the constructor, so the locale helper gets the instance before onCreate inflates
        // any view.
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onDestroy() {
        // Resets the field only while it still holds this activity; a value set by another
        // instance is left alone.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.semi_fg_stock_out);

        // Request tasks read this in their field initializers, which run before their constructors
        // assign the activity, so the first task builds its URL and prefs helper from this
        // application context.
        context = getApplicationContext();

        // Runs first because it inflates the layout that InitControls then searches for views.
        SetFullScreen();

        InitControls();

        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The scanner activity returns the read text as the intent's data URI. Its string
                // form becomes the document number that loadDocument posts.
                mDocNo = data.getData().toString();
                _docNo.setText(mDocNo);

                loadDocument();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the screen directly; the toolbar's up arrow is routed here too.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The embedded camera preview follows the activity lifecycle: it starts here and stops in
        // onPause.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    /**
     * Keeps list order, so the spinner entry at position i describes objList.get(i).
     */
    private ArrayList<String> getStorageList(List<JsonStorageObject> objList) {
        ArrayList<String> listStorage = new ArrayList<>();

        for (int i = 0; i < objList.size(); i++) {
            listStorage.add(objList.get(i).description);
        }

        return listStorage;
    }

    //region METHOD
    private void SetFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Inflated after requestWindowFeature, because window features can't be requested once
        // content is set.
        setContentView(R.layout.activity_inventory_semifg_stock_out);

        currentApiVersion = Build.VERSION.SDK_INT;
        // Immersive mode hides the status and navigation bars and lays the content out as if they
        // were absent, so showing the bars does not resize the layout.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener
                    (new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // A cleared fullscreen bit means the bars were brought back, for
                            // example by a swipe, so the saved flags hide them again.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    private void InitControls() {
        // Set toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Enable back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Sends the toolbar's up arrow to the same finish as the hardware back key.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        _pnlScanner = findViewById(R.id.pnlScanner);
        _storage = findViewById(R.id.dd_storage);
        _docNo = findViewById(R.id.txt_doc_no);
        _storageId = findViewById(R.id.lbl_storage_id);
        _lblStatus = findViewById(R.id.lbl_status);
        _imgStatus = findViewById(R.id.img_status);
        _qrScan = findViewById(R.id.btn_qrcode);
        _clearButton = findViewById(R.id.btn_clear);

        barcodeView = findViewById(R.id.barcode_scanner);
        barcodeView.setStatusText(getString(R.string.align_qr_code_within_the_frame_to_scan) + "\n ");
        // decodeSingle delivers one result and then stops decoding. So qrCallback is armed here
        // once and re-armed by delayCallback after every read.
        barcodeView.decodeSingle(qrCallback);
        beepManager = new BeepManager(this);

        _qrScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanQRCode();
            }
        });

        _clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearQRCode();
            }
        });

        _storage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Looks up the chosen storage by position and shows its id. This relies on
                // onPostSuccess1 having stored _storageList before it set the adapter.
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
        // Fetches the storages in the background; onPostSuccess1 fills the spinner later.
        new StorageRequest(ActivityInventorySemiFGStockOut.this).execute();

        hideSoftKeyboard();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    private void showSnackBar(String message, float textSize, int textColor) {
        // Anchored to the view with id parent. The snackbar's own text view is looked up to apply
        // the caller's size and color.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.parent), message, Snackbar.LENGTH_LONG);
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(textColor);
        textView.setTextSize(textSize);
        snackbar.show();
    }

    private void loadDocument() {
        // Posts mDocNo, so callers must set that field first; both scanQRCode and onActivityResult
        // do.
        new CheckDocTypeRequest(ActivityInventorySemiFGStockOut.this).execute();
    }

    private void scanQRCode() {
        hideSoftKeyboard();

        // One button has two uses. With a typed number it checks that document; with an empty
        // field it opens the camera scanner activity, whose result comes back through
        // onActivityResult.
        if (!_docNo.getText().toString().equals("")) {
            mDocNo = _docNo.getText().toString();
            _docNo.setText(mDocNo);

            loadDocument();
        } else {
            startActivityForResult(new Intent(ActivityInventorySemiFGStockOut.this, ActivityQRScanner.class), REQUEST_CODE);
        }
    }

    private void clearQRCode() {
        // Emptying the serial lets the same code be sent again. The lines below undo the locked
        // state that onPostSuccess set and hide the embedded scanner until another document check
        // succeeds.
        mSerialNo = "";

        _docNo.setText("");

        _docNo.setEnabled(true);
        _qrScan.setEnabled(true);
        _qrScan.setVisibility(View.VISIBLE);
        _clearButton.setVisibility(View.GONE);
        _pnlScanner.setVisibility(View.GONE);

        _docNo.requestFocus();
    }

    private void delayCallback() {
        // After 1500 ms the single-shot decoder is armed again and the status goes from the red
        // busy dot back to the green ready dot. No code is read during that delay.
        new android.os.Handler().postDelayed(new Runnable() {
            public void run() {
                barcodeView.decodeSingle(qrCallback);
                _imgStatus.setBackgroundResource(R.drawable.green_dot);
                _lblStatus.setText(getString(R.string.ready));
            }
        }, 1500);
    }

    // Escapes a value for use inside a single-quoted string of the request body
    private static String escapeJsonValue(String value) {
        if (value == null)
            return null;

        // Backslashes are doubled before quotes are escaped; in the other order, the backslash
        // added before each quote would itself be doubled. For example a'b becomes a\'b and a\b
        // becomes a\\b. A null comes back as null, which the concatenation in StockOutRequest
        // writes as the text null.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    //endregion

    //region CALLBACK
    private BarcodeCallback qrCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Marks the screen busy until delayCallback restores the ready state. Both branches
            // below call it, so the decoder is re-armed either way.
            _imgStatus.setBackgroundResource(R.drawable.red_dot);
            _lblStatus.setText(getString(R.string.busy));

            beepManager.playBeepSound();

            // A repeat of the last accepted serial is not sent again. The scanner is still
            // re-armed for the next code. clearQRCode empties mSerialNo, as a failed stock-out
            // does, so after Clear or a failure the same code is accepted once more.
            if (result.getText().equals(mSerialNo)) {
                showSnackBar(getString(R.string.same_qr_detected), 20, Color.YELLOW);

                delayCallback();

                return;
            }

            // A new serial starts with all three overrides off. The dialog retries resend the serial
            // and overrides of the request that asked, so the overrides add up. For example,
            // answering No to an expiry prompt and then to a FIFO prompt sends both ignoreExp and
            // ignoreFifo as true.
            mSerialNo = result.getText();
            // Shows the accepted serial under the viewfinder in place of the alignment hint.
            barcodeView.setStatusText(result.getText());

            // The short constructor copies mSerialNo now. A later scan that changes the field does
            // not alter the serial this request sends, or the one it compares in allowRescan.
            new StockOutRequest(ActivityInventorySemiFGStockOut.this).execute();

            delayCallback();
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };
    //endregion

    //region POST
    private void onPostSuccess(final JsonStockOutObj resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stores the type the server gave the document. The rest unlocks scanning and
                // locks the document field and scan button until clearQRCode reverses it.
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
                // Also reached from a failed storage load, so that failure empties the document
                // field as well.
                _docNo.setText("");                 //CLEAR DOC NO

                // A null error object, which Gson returns for an empty body, leaves just the
                // failed text followed by a space.
                showSnackBar(getString(R.string.failed) + " " + (errObj != null ? errObj.message : ""), 20, Color.YELLOW);
            }
        });
    }

    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _docNo.setText("");                  //CLEAR DOC NO

                showSnackBar(getString(R.string.failed) + " " + errorMessage, 20, Color.YELLOW);
            }
        });
    }

    private void onPostSuccess1(final List<JsonStorageObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The list is stored before the adapter is set, so the item-selected listener,
                // which indexes _storageList, never reads an older list.
                _storageList = resObj;

                CustomSpinnerAdapter customAdapter = new CustomSpinnerAdapter(context, getStorageList(_storageList));
                _storage.setAdapter(customAdapter);

                try {
                    // Picks the first storage so the spinner starts on it. Any exception is
                    // reported in a short error snackbar rather than thrown.
                    _storage.setSelection(0);
                } catch (Exception e) {
                    Snackbar.make(findViewById(R.id.parent), getString(R.string.error) + ": " + e.getMessage(), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }
    //endregion

    //region POST
    private void _onPostSuccess(final JsonStockOutResult result, final StockOutRequest request) {
        runOnUiThread(() -> {
            // 100 shows the server message in green, prefixed by the serial. 102 opens
            // ActivityCwmWeightInput, and 110, 111 and 112 open the expiry, FIFO and tolerance
            // dialogs. Any other code shows nothing. None of these paths clears mSerialNo, so
            // rescanning the same serial is refused until Clear. Until then it can only be resent
            // through a dialog's No button.
            if (result.statusCode.equals("100")) {
                showSnackBar("[" + request.serialNo + "] " + result.message, 16, Color.GREEN);
            }else if (result.statusCode.equals("102")) {
                Intent intent = new Intent(ActivityInventorySemiFGStockOut.this, ActivityCwmWeightInput.class);
                Bundle bundle = new Bundle();

                bundle.putString("docNo", mDocNo);
                // Uses the request's own serial, not mSerialNo, because a newer scan may have
                // replaced the field while the request ran.
                bundle.putString("serialNo", request.serialNo);
                bundle.putString("message", result.message);
                bundle.putString("itemCode", result.itemCode);
                bundle.putString("itemName", result.itemName);
                bundle.putString("qty1", HelperNumber.Formatter(result.quantity1,"###0.###"));
                bundle.putString("qty2", HelperNumber.Formatter(result.quantity2,"###0.###"));
                bundle.putString("uomId1", result.uomId);
                bundle.putString("uomName1", result.uomName);
                bundle.putString("uomId2", result.parallelUomId);
                bundle.putString("uomName2", result.parallelUomName);
                // The three overrides of the request that got 102 are passed on as strings 1 or 0.
                bundle.putString("ignoreExp", request.ignoreExp?"1":"0");
                bundle.putString("ignoreFifo", request.ignoreFifo?"1":"0");
                bundle.putString("ignoreTolerence", request.ignoreTolerence?"1":"0");

                intent.putExtras(bundle);
                startActivity(intent);
            }else if (result.statusCode.equals("110")) {
                onPostQuestion_EXP(result.message, request);
            }else if (result.statusCode.equals("111")) {
                onPostQuestion_FIFO(result.message, request);
            }else if (result.statusCode.equals("112")) {
                onPostQuestion_TOLERENCE(result.message, request);
            }
        });
    }

    private void onPostQuestion_EXP(final String message, final StockOutRequest request) {
        runOnUiThread(() ->{
            // Yes only closes the dialog, leaving the scanner to read another code. No resends the
            // same serial with ignoreExp set and the other two overrides kept from the asking
            // request.
            AlertDialog dialog=new AlertDialog.Builder(this)
                    .setIcon(R.drawable.inventory)
                    .setTitle("EXPIRED ITEM")
                    .setMessage(message+" "+getString(R.string.do_you_want_to_scan_again))
                    .setPositiveButton(getString(R.string.yes),null)
                    .setNegativeButton(getString(R.string.no), (dialog1, which) -> {
                        // The retry runs as a new task with its own progress dialog. Its reply
                        // comes back through _onPostSuccess, so a further prompt can add one more
                        // override.
                        new StockOutRequest(ActivityInventorySemiFGStockOut.this, request.serialNo, true, request.ignoreFifo, request.ignoreTolerence).execute();
                    })
                    .show();
        });
    }

    private void onPostQuestion_FIFO(final String message, final StockOutRequest request) {
        runOnUiThread(() ->{
            // Same as the expiry prompt, except that No sets ignoreFifo. Answered No first, it
            // sends ignoreExp false, ignoreFifo true and ignoreTolerence false.
            AlertDialog dialog=new AlertDialog.Builder(this)
                    .setIcon(R.drawable.inventory)
                    .setTitle("F.I.F.O")
                    .setMessage(message+" "+getString(R.string.do_you_want_to_scan_again))
                    .setPositiveButton(getString(R.string.yes),null)
                    .setNegativeButton(getString(R.string.no), (dialog1, which) -> {
                        new StockOutRequest(ActivityInventorySemiFGStockOut.this, request.serialNo, request.ignoreExp, true, request.ignoreTolerence).execute();
                    })
                    .show();
        });
    }

    private void onPostQuestion_TOLERENCE(final String message, final StockOutRequest request) {
        runOnUiThread(() ->{
            // Same again for tolerance. After earlier No answers to expiry and FIFO, a No here
            // sends all three overrides as true.
            AlertDialog dialog=new AlertDialog.Builder(this)
                    .setIcon(R.drawable.inventory)
                    .setTitle("TOLERENCE EXCEEDED")
                    .setMessage(message+" "+getString(R.string.do_you_want_to_scan_again))
                    .setPositiveButton(getString(R.string.yes),null)
                    .setNegativeButton(getString(R.string.no), (dialog1, which) -> {
                        new StockOutRequest(ActivityInventorySemiFGStockOut.this, request.serialNo, request.ignoreExp, request.ignoreFifo, true).execute();
                    })
                    .show();
        });
    }

    private void _onPostFailure(final JsonErrorObject errObj) {
        runOnUiThread(() ->{
            // A null error object, as from an empty error body, falls back to the generic failed
            // text.
            showSnackBar(errObj != null ? errObj.message : getString(R.string.failed), 16, Color.YELLOW);
        });
    }

    private void _onPostFailure(final String errorMessage) {
        runOnUiThread(() ->{
            showSnackBar(errorMessage, 16, Color.YELLOW);
        });
    }
    //endregion

    //region ASYNC
    private class StorageRequest extends AsyncTask<String, String, String> {
        /**
         * Initializers like this and SERVER_URL run before the constructor body. They read the
         * static context left by onCreate or by an earlier task, not the activity passed in.
         */
        HelperPrefs h = new HelperPrefs(context);

        public final String SERVER_URL = context.getString(R.string.apiURL) + "storages/listbytypes/3";
        /**
         * Read once when the task is built and sent in the Authorization header after the word
         * basic.
         */
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        public StorageRequest(Activity activity) {
            // The progress dialog is built on this activity, since an application context has no
            // window to show it in.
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
            // doInBackground delivers the results through runOnUiThread, so this only closes the
            // dialog, and skips that once the activity is destroyed.
            if (!isDestroyed() && dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            try {

                HttpGet request = new HttpGet(SERVER_URL);
                request.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpclient.execute(request);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = entity.getContent();

                InputStreamReader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();
                // A 200 body is a JSON array of storages. Any other status is parsed as an error
                // object and reported through onPostFailure, which also empties the document
                // field.
                if (statusLine.getStatusCode() == 200) {
                    JsonStorageObject[] gsonResp = gson.fromJson(reader, JsonStorageObject[].class);
                    List<JsonStorageObject> objResp = Arrays.asList(gsonResp);

                    onPostSuccess1(objResp);
                } else {
                    JsonErrorObject gsonResp = gson.fromJson(reader, JsonErrorObject.class);

                    onPostFailure(gsonResp);
                }
                inputStream.close();
            } catch (Exception e) {
                // Network and parse errors both end here and are reported with the exception's
                // message.
                onPostFailure(e.getMessage());
            } finally {
                // Runs on every path and releases the connections of this one-off client.
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    private class CheckDocTypeRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);

        public final String SERVER_URL = context.getString(R.string.apiURL) + "inventory/semifgs/checkstockouttype";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.checking);

        private ProgressDialog dialog;

        public CheckDocTypeRequest(Activity activity) {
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
        protected String doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                // create a new HttpClient

                HttpPost request = new HttpPost(SERVER_URL);
                request.setHeader("Authorization", "basic " + TOKEN);

                // Sent form-encoded with the single field DocNo; the capacity of 2 only sizes the
                // list.
                List<BasicNameValuePair> postParam = new ArrayList<>(2);
                postParam.add(new BasicNameValuePair("DocNo", mDocNo));
                request.setEntity(new UrlEncodedFormEntity(postParam, "UTF-8"));

                HttpResponse response = httpclient.execute(request);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = entity.getContent();

                InputStreamReader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == 200) {
                    JsonStockOutObj gsonResp = gson.fromJson(reader, JsonStockOutObj.class);

                    // A 200 reply with an empty body parses to null and is reported as a failure,
                    // so the scanner stays locked.
                    if (gsonResp != null) onPostSuccess(gsonResp);
                    else onPostFailure("Empty response");
                } else {
                    JsonErrorObject gsonResp = gson.fromJson(reader, JsonErrorObject.class);

                    onPostFailure(gsonResp);
                }
                inputStream.close();
            } catch (Exception e) {
                onPostFailure(e.getMessage());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    private class StockOutRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);

        public final String SERVER_URL = context.getString(R.string.apiURL) + "stockmgmts/stockout";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.processing) + "...";
        private final String serialNo;
        private final boolean ignoreExp, ignoreFifo, ignoreTolerence;

        /**
         * Runs on the UI thread, so mSerialNo is changed only on the thread where the scan
         * callback reads it. It clears the field only while it still holds this request's serial.
         * If A is scanned, then B, and A's request fails, mSerialNo stays B and B is still
         * refused.
         */
        private void allowRescan() {
            runOnUiThread(() -> {
                if (serialNo.equals(mSerialNo)) {
                    mSerialNo = "";
                }
            });
        }

        private ProgressDialog dialog;

        public StockOutRequest(Activity activity) {
            // A first attempt: the serial is copied from mSerialNo and every override starts
            // false.
            this(activity, mSerialNo, false, false, false);
        }

        public StockOutRequest(Activity activity, String serialNo, boolean ignoreExp, boolean ignoreFifo, boolean ignoreTolerence) {
            this.serialNo = serialNo;
            this.ignoreExp = ignoreExp;
            this.ignoreFifo = ignoreFifo;
            this.ignoreTolerence = ignoreTolerence;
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
        protected String doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                // create a new HttpClient

                HttpPost request = new HttpPost(SERVER_URL);
                request.setHeader("Authorization", "basic " + TOKEN);
                request.setHeader("Content-Type", "application/json");

                // The body is built by hand. Values go in single quotes after escapeJsonValue,
                // keys are bare, and the tolerance flag is sent under the key ignoreTolerance. For
                // example, document D1 and serial S'1 with no overrides give { docNo: 'D1',
                // serialNo: 'S\'1', ignoreExp: false, ignoreFifo: false, ignoreTolerance: false}.
                String jsonStr = "{ docNo: '" + escapeJsonValue(mDocNo) + "', serialNo: '" + escapeJsonValue(serialNo) + "', ignoreExp: " + (ignoreExp?"true":"false") + ", ignoreFifo: " + (ignoreFifo?"true":"false") + ", ignoreTolerance: " + (ignoreTolerence?"true":"false") + "}";

                // UTF8 names the UTF-8 charset for getBytes.
                request.setEntity(new ByteArrayEntity(jsonStr.getBytes("UTF8")));

                HttpResponse response = httpclient.execute(request);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = entity.getContent();

                InputStreamReader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == 200) {
                    JsonStockOutResult gsonResp = gson.fromJson(reader, JsonStockOutResult.class);

                    // An HTTP 200 still leaves the outcome to the status code inside the body,
                    // which _onPostSuccess reads. An empty body instead reopens the serial for
                    // rescanning.
                    if (gsonResp != null) _onPostSuccess(gsonResp, this);
                    else { allowRescan(); _onPostFailure("Empty response"); }
                } else {
                    JsonErrorObject gsonResp = gson.fromJson(reader, JsonErrorObject.class);

                    // Each failure path reopens the serial before reporting, so the same code can
                    // be scanned again.
                    allowRescan();
                    _onPostFailure(gsonResp);
                }
                inputStream.close();
            } catch (Exception e) {
                allowRescan();
                _onPostFailure(e.getMessage());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }
    }
}
//endregion
