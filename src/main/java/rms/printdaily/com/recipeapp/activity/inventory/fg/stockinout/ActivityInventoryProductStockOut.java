/*
 * Runs a finished-goods stock-out screen: the user picks a storage, enters or scans a document
 * number, and then scans item labels one by one against that document. StorageRequest fills the
 * storage spinner at start-up. CheckDocTypeRequest validates the document and, on success, reveals
 * the embedded scanner. Each decoded label starts a StockOutRequest, whose reply is routed by
 * status code to a message, the weight-input screen, or a confirmation dialog that resends the
 * same label with one check waived. The UI thread writes mDocNo, mSerialNo, the three ignore flags
 * and the shared context field; the background requests read them, and every result is pushed back
 * through runOnUiThread.
 */
package rms.printdaily.com.recipeapp.activity.inventory.fg.stockinout;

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

/**
 * Worker threads read the m-prefixed fields when a request actually runs, not when it is created.
 * The exception is the label serial, which StockOutRequest copies at construction, so later scans
 * cannot change which label a pending request posts.
 */
public class ActivityInventoryProductStockOut extends AppCompatActivity {
    private static final String TAG = "InvProdStockOut";
    private Context context;
    /**
     * Matches the reply from ActivityQRScanner in onActivityResult; other request codes pass
     * straight to the superclass.
     */
    private static final int REQUEST_CODE = 1;
    Spinner _storage;
    EditText _docNo;
    TextView _storageId;
    TextView _lblStatus;
    ImageView _imgStatus;
    Button _qrScan;
    Button _clearButton;
    RelativeLayout _pnlScanner;
    /**
     * Set in onPostSuccess1 and indexed by spinner position, so its order must match the adapter's
     * labels, which getStorageList builds in the same order.
     */
    List<JsonStorageObject> _storageList;

    private BeepManager beepManager;
    private DecoratedBarcodeView barcodeView;
    private int currentApiVersion;
    /**
     * Kept as a field so the system-UI listener in SetFullScreen can re-apply exactly the same bit
     * mask later.
     */
    private int flags;

    /**
     * Written by the spinner listener whenever a storage is picked, alongside the id label.
     */
    String mStorageId = "";
    /**
     * Serial of the label most recently posted, used to reject an immediate repeat read of the
     * same code.
     */
    String mSerialNo = "";
    /**
     * Set from the text field or from the scanner result before a request starts, then read by
     * both CheckDocTypeRequest and StockOutRequest on their worker threads.
     */
    String mDocNo = "";
    /**
     * Taken from the type field of the document-check reply in onPostSuccess.
     */
    String mDocType = "";

    /**
     * All three are reset to false for every new label and turned on one at a time by the
     * confirmation dialogs. They are sent with each stock-out and forwarded to the weight-input
     * screen as "1" or "0".
     */
    boolean mIgnoreExp = false;
    boolean mIgnoreFifo = false;
    boolean mIgnoreTolerence = false;

    /**
     * Runs at construction, before onCreate and before any view is inflated.
     */
    public ActivityInventoryProductStockOut() {
        HelperLocale.updateConfig(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.finished_goods_stock_out);
        // The request classes read this field in their field initializers, so it must be
        // set before InitData starts the first request.
        context = getApplicationContext();

        // SetFullScreen comes first because it requests a window feature and inflates the layout,
        // and InitControls needs those views. InitData goes last because its reply fills the
        // spinner that InitControls has wired.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(int RequestCode, int ResultCode, Intent data) {
        // A RESULT_OK reply from the scanner activity is expected to carry the decoded text in its
        // data URI. That text becomes the document number and is checked at once.
        if (RequestCode == REQUEST_CODE) {
            if (ResultCode == RESULT_OK) {
                mDocNo = data.getData().toString();
                _docNo.setText(mDocNo);
                loadDocument();
            }
        }

        super.onActivityResult(RequestCode, ResultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The toolbar's up arrow also routes here, so both ways back simply close the screen.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The embedded camera preview follows the activity lifecycle, resuming here and pausing in
        // onPause, so the camera is released whenever the screen leaves the foreground.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    private void SetFullScreen() {
        // Android requires requestWindowFeature to be called before setContentView, which is why
        // the layout is inflated inside this method.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_inventory_product_stock_out);
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // The immersive flag exists only from API 19 (KITKAT), so older devices keep plain
        // fullscreen.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            // Re-apply immersive mode whenever the system bars come back
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the bars reappear, the system clears the FULLSCREEN bit. The masked
                    // value is then 0, and the stored flags are applied again.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControls() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Safe to dereference because setSupportActionBar has just installed the toolbar as the
        // action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        _pnlScanner = (RelativeLayout) findViewById(R.id.pnlScanner);
        _storage = (Spinner) findViewById(R.id.dd_storage);
        _docNo = (EditText) findViewById(R.id.txt_doc_no);
        _storageId = (TextView) findViewById(R.id.lbl_storage_id);
        _lblStatus = (TextView) findViewById(R.id.lbl_status);
        _imgStatus = (ImageView) findViewById(R.id.img_status);
        _qrScan = (Button) findViewById(R.id.btn_qrcode);

        _clearButton = (Button) findViewById(R.id.btn_clear);

        barcodeView = (DecoratedBarcodeView) findViewById(R.id.barcode_scanner);
        barcodeView.setStatusText(getString(R.string.align_qr_code_within_the_frame_to_scan) + "\n ");
        // decodeSingle delivers one result and then stops, so every result must re-arm decoding;
        // delayCallback does this. The panel holding this view is shown by onPostSuccess.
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
                // The position maps directly into _storageList because the adapter was built from
                // that list in the same order.
                JsonStorageObject item = _storageList.get(position);
                _storageId.setText(item.id);
                mStorageId = item.id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Only acts when some view holds focus; otherwise there is no window token to hide the
        // keyboard from.
        hideSoftKeyboard();

    }

    private void InitData() {
        // The request's constructor stores this activity into context, and its reply arrives
        // through onPostSuccess1 or onPostFailure.
        new StorageRequest(this).execute();
        hideSoftKeyboard();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Styles the Snackbar's built-in message view. Inside this method, the parameter named Color
     * hides the android.graphics.Color class.
     */
    private void showSnackBar(String pMsg, float FontSize, int Color) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.parent),pMsg, Snackbar.LENGTH_LONG);
        TextView snackBarTxt = (TextView) (snackbar.getView().findViewById(R.id.snackbar_text));
        snackBarTxt.setTextColor(Color);
        snackBarTxt.setTextSize(FontSize);
        snackbar.show();
    }

    /**
     * Keeps only each storage's description, in list order, so spinner position i refers to
     * _storageList.get(i). An empty list yields an empty adapter.
     */
    private ArrayList<String> getStorageList(List<JsonStorageObject> resObj) {
        ArrayList<String> items = new ArrayList<String>();
        for (int i = 0; i < resObj.size(); i++) {
            items.add(resObj.get(i).description);
        }
        return items;
    }

    // Escapes backslashes and single quotes for the single-quoted JSON request body
    private static String escapeQuoted(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first, so the ones added for quotes are not doubled again. For
        // example, it's becomes it\'s, and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private void loadDocument() {
        // Validates whatever mDocNo holds, so callers must set it first, as scanQRCode and
        // onActivityResult do.
        new CheckDocTypeRequest(this).execute();
    }

    private void scanQRCode() {
        hideSoftKeyboard();
        // A typed document number takes priority. Only an empty field opens the full-screen camera
        // scanner, whose reply returns through onActivityResult.
        if(!_docNo.getText().toString().equals("")){
            mDocNo = _docNo.getText().toString();
            _docNo.setText(mDocNo);
            loadDocument();
        }
        else {
            Intent iIp = new Intent(this, ActivityQRScanner.class);
            startActivityForResult(iIp, REQUEST_CODE);
        }
    }

    /**
     * Undoes what onPostSuccess did, returning the screen to document entry. mDocNo and mDocType
     * keep their last values until the next check.
     */
    private void clearQRCode() {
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
     * The 1500 ms pause keeps the busy indicator visible and stops the camera from decoding the
     * same label at once. Without this re-arm, scanning would stop after one read because
     * decodeSingle fires only once.
     */
    private void delayCallback() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                barcodeView.decodeSingle(qrCallback);
                _imgStatus.setBackgroundResource(R.drawable.green_dot);
                _lblStatus.setText(getString(R.string.ready));
            }
        },1500);
    }

    private BarcodeCallback qrCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // The indicator switches to busy for every read; delayCallback is what resets it to
            // ready.
            _imgStatus.setBackgroundResource(R.drawable.red_dot);
            _lblStatus.setText(getString(R.string.busy));
            beepManager.playBeepSound();
            // A read equal to the last serial is not posted again. clearQRCode empties mSerialNo,
            // as a failed stock-out does, so the same code can be scanned again after either.
            if(result.getText().equals(mSerialNo)){
                showSnackBar(getString(R.string.same_qr_detected), 20, Color.YELLOW);
                delayCallback();
            }
            else {
                // Each new label starts with every server check enforced; only the dialogs for
                // this label can waive one.
                mIgnoreExp = false;
                mIgnoreFifo = false;
                mIgnoreTolerence = false;

                // The document field is disabled while the scanner is visible, so this re-read
                // returns the number that passed the check.
                mDocNo = _docNo.getText().toString();
                mSerialNo = result.getText();
                barcodeView.setStatusText(result.getText());
                // The request is built after mSerialNo is set, so it captures this label.
                // delayCallback runs alongside it, so the next label can be read after 1.5 seconds
                // even while this post is pending.
                new StockOutRequest(ActivityInventoryProductStockOut.this).execute();
                delayCallback();
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };


    /**
     * Called from the worker thread, so the view changes are posted to the UI thread. It locks the
     * document field, swaps the scan button for the clear button, and shows the scanner.
     */
    private void onPostSuccess(final JsonStockOutObj resObj) {
        runOnUiThread(new Runnable() {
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

    /**
     * A failed document check or storage load clears the document field so a new number can be
     * entered. A missing error body leaves only the failed text.
     */
    private void onPostFailure(final JsonErrorObject errObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                _docNo.setText("");
                showSnackBar(getString(R.string.failed) + " " + (errObj != null ? errObj.message : ""), 20, Color.YELLOW);
            }
        });
    }

    /**
     * Used for exceptions and for empty replies; the message is appended after the failed text.
     */
    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                _docNo.setText("");
                showSnackBar(getString(R.string.failed) + " " + errorMessage, 20, Color.YELLOW);
            }
        });
    }

    /**
     * Replaces the list and adapter together so they stay aligned, then selects the first entry,
     * which the spinner listener turns into mStorageId.
     */
    private void onPostSuccess1(final List<JsonStorageObject> resObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                _storageList = resObj;
                CustomSpinnerAdapter customAdapter = new CustomSpinnerAdapter(context, getStorageList(_storageList));
                _storage.setAdapter(customAdapter);
                try {
                    int position = 0;
                    _storage.setSelection(position);
                } catch (Exception ex) {
                    Snackbar.make(findViewById(R.id.parent), getString(R.string.error) + ": " + ex.getMessage(), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    // Status codes: 100 done, 102 weight input needed, 110 expired, 111 FIFO, 112 tolerance exceeded
    private void _onPostSuccess(JsonStockOutResult result, final String serialNo) {
        // Status codes not listed here produce no feedback at all. The 102 branch forwards the
        // document, label, item, both quantities formatted with the pattern ###0.###, both units
        // and the current overrides to the weight-input screen.
        runOnUiThread(() -> {
            if (result.statusCode.equals("100")) {
                showSnackBar("[" + serialNo + "] " + result.message, 16, Color.GREEN);
            } else if (result.statusCode.equals("102")) {
                Intent iIp = new Intent(this, ActivityCwmWeightInput.class);
                Bundle b = new Bundle();
                b.putString("docNo", mDocNo);
                b.putString("serialNo", serialNo);
                b.putString("message", result.message);
                b.putString("itemCode", result.itemCode);
                b.putString("itemName", result.itemName);
                b.putString("qty1", HelperNumber.Formatter(result.quantity1,"###0.###"));
                b.putString("qty2", HelperNumber.Formatter(result.quantity2,"###0.###"));
                b.putString("uomId1", result.uomId);
                b.putString("uomName1", result.uomName);
                b.putString("uomId2", result.parallelUomId);
                b.putString("uomName2", result.parallelUomName);
                b.putString("ignoreExp", mIgnoreExp ? "1" : "0");
                b.putString("ignoreFifo", mIgnoreFifo ? "1" : "0");
                b.putString("ignoreTolerence", mIgnoreTolerence ? "1" : "0");
                iIp.putExtras(b);
                startActivity(iIp);
            } else if (result.statusCode.equals("110")) {
                onPostQuestion_EXP(result.message, serialNo);
            } else if (result.statusCode.equals("111")) {
                onPostQuestion_FIFO(result.message, serialNo);
            } else if (result.statusCode.equals("112")) {
                onPostQuestion_TOLERENCE(result.message, serialNo);
            }
        });
    }

    private void onPostQuestion_EXP(final String message, final String serialNo) {

        runOnUiThread(() -> {
            // The other two overrides are copied when the dialog opens, because a newer scan
            // resets the fields before the user may answer.
            final boolean fifo = mIgnoreFifo, tolerence = mIgnoreTolerence;
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.inventory)
                    .setTitle("EXPIRED ITEM")
                    .setMessage(message + " " + getString(R.string.do_you_want_to_scan_again))
                    .setPositiveButton(getString(R.string.yes), null)
                    .setNegativeButton(getString(R.string.no), (dialog, which) -> {
                        // "No" to scanning again means continue anyway. The same mDocNo and
                        // serial are resent with this check skipped and its own overrides, even if
                        // another label was scanned meanwhile. "Yes" only closes the dialog, and the
                        // scanner is already re-armed by delayCallback.
                        mSerialNo = serialNo; mIgnoreFifo = fifo; mIgnoreTolerence = tolerence;
                        mIgnoreExp = true;
                        new StockOutRequest(ActivityInventoryProductStockOut.this).execute();
                    })
                    .show();
        });
    }

    private void onPostQuestion_FIFO(final String message, final String serialNo) {

        runOnUiThread(() -> {
            // Copies the other overrides at display time. For example, if the user has already
            // accepted an expired item, mIgnoreExp is true here, and answering No resends the
            // label with both expiry and FIFO waived.
            final boolean exp = mIgnoreExp, tolerence = mIgnoreTolerence;
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.inventory)
                    .setTitle("F.I.F.O")
                    .setMessage(message + " " + getString(R.string.do_you_want_to_scan_again))
                    .setPositiveButton(getString(R.string.yes), null)
                    .setNegativeButton(getString(R.string.no), (dialog, which) -> {
                        mSerialNo = serialNo; mIgnoreExp = exp; mIgnoreTolerence = tolerence;
                        mIgnoreFifo = true;
                        new StockOutRequest(ActivityInventoryProductStockOut.this).execute();
                    })
                    .show();
        });
    }

    private void onPostQuestion_TOLERENCE(final String message, final String serialNo) {

        runOnUiThread(() -> {
            // Same pattern as the other dialogs: the expiry and FIFO overrides are snapshotted so
            // a resend after a tolerance warning keeps any already accepted.
            final boolean exp = mIgnoreExp, fifo = mIgnoreFifo;
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.inventory)
                    .setTitle("TOLERENCE EXCEEDED")
                    .setMessage(message + " " + getString(R.string.do_you_want_to_scan_again))
                    .setPositiveButton(getString(R.string.yes), null)
                    .setNegativeButton(getString(R.string.no), (dialog, which) -> {
                        mSerialNo = serialNo; mIgnoreExp = exp; mIgnoreFifo = fifo;
                        mIgnoreTolerence = true;
                        new StockOutRequest(ActivityInventoryProductStockOut.this).execute();
                    })
                    .show();
        });
    }

    /**
     * Unlike onPostFailure, a failed stock-out leaves the document number in place so scanning can
     * continue, and the message uses a smaller font.
     */
    private void _onPostFailure(final JsonErrorObject errObj) {
        runOnUiThread(() -> {
            showSnackBar(errObj != null ? errObj.message : getString(R.string.failed), 16, Color.YELLOW);
        });
    }

    private void _onPostFailure(final String errorMessage) {
        runOnUiThread(() -> {
            showSnackBar(errorMessage, 16, Color.YELLOW);
        });
    }

    /**
     * Posts one label against the current document. It captures the serial when constructed, but
     * reads mDocNo and the ignore flags on the worker thread when it runs.
     */
    private class StockOutRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "stockmgmts/stockout";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.processing) + "...";

        private ProgressDialog dialog;
        /**
         * Fixed for the life of this request, so a resend from a dialog or a newer scan cannot
         * change which label this post reports.
         */
        private final String serialNo = mSerialNo;

        /**
         * Clears the duplicate guard only if no newer label has replaced it. For example, if label
         * A fails after B has been scanned, mSerialNo is B and stays B, so only A can be
         * rescanned.
         */
        private void allowRescan() {
            runOnUiThread(() -> {
                if (serialNo.equals(mSerialNo)) {
                    mSerialNo = "";
                }
            });
        }

        /**
         * The field initializers above run before this body, so they read context as it was before
         * this assignment. It is this activity from an earlier request, or the application context set in
         * onCreate. The ProgressDialog then gets this activity as its context.
         */
        public StockOutRequest(Activity activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        /**
         * The modal, non-cancelable dialog blocks input until onPostExecute, which runs after
         * doInBackground and all its callbacks have been queued.
         */
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        protected void onPostExecute(final String result) {
            // Dismissing a dialog whose activity is already destroyed throws, so the check covers
            // the user leaving mid-request.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        protected String doInBackground(String... args) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httppost = new HttpPost(SERVER_URL);
                httppost.setHeader("Authorization", "basic " + TOKEN);
                httppost.setHeader("Content-Type", "application/json");

                // For document D1, label S1 and no overrides, this yields { docNo: 'D1', serialNo:
                // 'S1', ignoreExp: false, ignoreFifo: false, ignoreTolerance: false}. Note that
                // the sent key is spelled ignoreTolerance.
                String params = "{ docNo: '" + escapeQuoted(mDocNo) + "', serialNo: '" + escapeQuoted(serialNo) + "', ignoreExp: " + (mIgnoreExp ? "true": "false") + ", ignoreFifo: " + (mIgnoreFifo ? "true": "false") + ", ignoreTolerance: " + (mIgnoreTolerence ?"true": "false") + "}";
                ByteArrayEntity entity = new ByteArrayEntity(params.getBytes("UTF8"));
                httppost.setEntity(entity);

                HttpResponse httpResponse = httpClient.execute(httppost);
                HttpEntity resEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                InputStream is = resEntity.getContent();
                try {
                    InputStreamReader isr = new InputStreamReader(is);
                    Gson gson = new GsonBuilder().create();

                    // Only HTTP 200 is parsed as a stock-out result. Any other status is read as
                    // an error object, which Gson returns as null for an empty body;
                    // _onPostFailure then shows the generic failed text.
                    if (statusLine.getStatusCode() == 200) {
                        JsonStockOutResult result = gson.fromJson(isr, JsonStockOutResult.class);
                        // Only this path keeps the duplicate guard, so a label the server answered
                        // cannot be posted again by rereading it.
                        if (result != null) _onPostSuccess(result, serialNo);
                        else { allowRescan(); _onPostFailure("Empty response"); }
                    } else {
                        JsonErrorObject Error = gson.fromJson(isr, JsonErrorObject.class);
                        allowRescan();
                        _onPostFailure(Error);
                    }
                } finally {
                    // Closes the response stream even if parsing throws. Any exception then still
                    // reaches the outer catch.
                    is.close();
                }

            } catch (Exception ex) {
                // Any network, parsing or stream failure frees the label for rescanning and shows
                // the exception message.
                allowRescan();
                _onPostFailure(ex.getMessage());
            } finally {
                // Each request builds its own client, so its connection manager is shut down on
                // every path.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Loads the storage choices once at start-up. Success fills the spinner through
     * onPostSuccess1, and failures go through onPostFailure, which also clears the document field.
     */
    private class StorageRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "storages/listbytypes/2";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        public StorageRequest(Activity activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        protected void onPostExecute(final String result) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        protected String doInBackground(String... args) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet loginRequest = new HttpGet(SERVER_URL);
                loginRequest.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse httpResponse = httpClient.execute(loginRequest);
                HttpEntity resEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                InputStream is = resEntity.getContent();
                InputStreamReader isr = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200) {
                    // The reply is expected to be a JSON array of storages. An empty body gives
                    // null, and Arrays.asList on a null array throws, which lands in the catch
                    // below.
                    JsonStorageObject[] resObj = gson.fromJson(isr, JsonStorageObject[].class);
                    List<JsonStorageObject> list = Arrays.asList(resObj);
                    ActivityInventoryProductStockOut.this.onPostSuccess1(list);
                } else {
                    JsonErrorObject Error = gson.fromJson(isr, JsonErrorObject.class);
                    ActivityInventoryProductStockOut.this.onPostFailure(Error);
                }

                is.close();

            } catch (Exception ex) {
                ActivityInventoryProductStockOut.this.onPostFailure(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Validates a document number before scanning is allowed. Unlike the stock-out post, it sends
     * mDocNo as a form-encoded DocNo field rather than a JSON body.
     */
    private class CheckDocTypeRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "inventory/products/checkstockouttype";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.checking);

        private ProgressDialog dialog;

        public CheckDocTypeRequest(Activity activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        protected void onPostExecute(final String result) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }

        }

        protected String doInBackground(String... args) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httppost = new HttpPost(SERVER_URL);
                httppost.setHeader("Authorization", "basic " + TOKEN);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("DocNo", mDocNo));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse httpResponse = httpClient.execute(httppost);
                HttpEntity resEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                InputStream is = resEntity.getContent();
                InputStreamReader isr = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();

                // Only a 200 status with a non-null body unlocks scanning. An empty body and error
                // replies both clear the document field through onPostFailure.
                if (statusLine.getStatusCode() == 200) {
                    JsonStockOutObj resObj = gson.fromJson(isr, JsonStockOutObj.class);
                    if (resObj != null) onPostSuccess(resObj);
                    else onPostFailure("Empty response");
                } else {
                    JsonErrorObject Error = gson.fromJson(isr, JsonErrorObject.class);
                    onPostFailure(Error);
                }

                is.close();

            } catch (Exception ex) {
                // Covers connection and parsing errors; the exception message is appended after
                // the failed text.
                onPostFailure(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }


}
