/*
 * Runs a QR scanning loop that posts each scanned serial for one delivery order to the server and
 * shows the outcome. Each scan result starts one of two background requests, chosen by whether the
 * isTransporter extra was given. Each request parses the reply and passes it to the success or
 * failure handlers, which switch to the UI thread. A stock-out reply may show a message, open a
 * weight-entry screen, or ask a question whose "No" answer resends the serial with an override
 * flag. The scanner decodes one code at a time and is re-armed 1.5 s after every request ends; the
 * exit result tells the caller whether any success was shown.
 */
package rms.printdaily.com.recipeapp.activity.orders.deliveryordertpt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.common.ActivityCwmWeightInput;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonStockOutResult;

public class ActivityDeliveryOrderStockOut extends AppCompatActivity {
    private static final String TAG = "DeliveryStockOut";
    /**
     * Holds the application context after onCreate. Each request's constructor replaces it with
     * the activity, and onDestroy restores the application context only if it still points at this
     * instance. The request classes read it for their URL and progress dialog.
     */
    private static Context context;

    TextView _lblSuccessMsg, _lblErrorMsg, _lblStatus;
    RelativeLayout _pnlScanner;
    ImageView _imgStatus;

    private int currentApiVersion;
    /**
     * Kept in a field so the visibility listener can re-apply exactly the same set.
     */
    private int flags;

    String mDoId;
    String mDoNo;
    String mDocType = "";
    /**
     * Last serial sent, compared against each new scan to reject an identical rescan; emptied on
     * failure so the same label can be retried.
     */
    String mSerialNo  = "";
    /**
     * Only nullness matters: any value, even an empty one, routes scans to the verify request
     * instead of the stock-out request.
     */
    String mIsTransporter = "";
    private DecoratedBarcodeView barcodeView;
    private BeepManager beepManager;

    /**
     * Set by every success message, including verify replies, and decides the result code returned
     * on exit.
     */
    Boolean mHasMovement = false;
    /**
     * Override flags sent with a stock-out. They are cleared for each new serial and set one at a
     * time when the user answers No to a question, so they accumulate across follow-up replies for
     * the same serial.
     */
    boolean mIgnoreExp = false;
    boolean mIgnoreFifo = false;
    boolean mIgnoreTolerence = false;

    /**
     * Calls the locale helper from the constructor, so it runs before onCreate.
     */
    public ActivityDeliveryOrderStockOut(){
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();
        // Order matters: SetFullScreen sets the content view, which InitControls needs to find its
        // views, and InitData then titles the screen.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    protected void onDestroy() {
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restarts the camera preview and decoding that onPause stopped.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        barcodeView.pause();
    }

    //region "Private Methods"
    private void SetFullScreen() {
        // Android requires window features to be requested before content is added, so this must
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//will hide the title bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //hide the Status Bar set the content view to fullscreen
        setContentView(R.layout.activity_deliveryorder_stockout);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        //This work only for android 4.4+
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            // Hide the system bars again whenever they become visible
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // The fullscreen bit being cleared means the bars were revealed, for
                            // example by a swipe, so the immersive flags are applied again.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    private void InitControls() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        _pnlScanner = (RelativeLayout) findViewById(R.id.pnlScanner);
        _lblStatus = (TextView) findViewById(R.id.lbl_status);
        _lblSuccessMsg = (TextView) findViewById(R.id.lbl_success_msg);
        _lblErrorMsg = (TextView) findViewById(R.id.lbl_error_msg);
        _imgStatus = (ImageView) findViewById(R.id.img_status);
        barcodeView = findViewById(R.id.barcode_scanner);
        barcodeView.setStatusText(getString(R.string.align_qr_code_within_the_frame_to_scan) + "\n ");
        // Arms the scanner for exactly one result; later scans depend on delayCallback re-arming
        // it.
        barcodeView.decodeSingle(qrCallback);
        beepManager = new BeepManager(this);

        hideSoftKeyboard();
    }

    private void InitData() {
        // Reads the extras "doId", "doNo", "docType" and "isTransporter" supplied by the launching
        // screen; doNo also becomes the screen title.
        final Bundle extras = getIntent().getExtras();
        mDoId = extras.getString("doId");
        mDoNo = extras.getString("doNo");
        mDocType = extras.getString("docType");
        mIsTransporter = extras.getString("isTransporter");

        setTitle(mDoNo);
        hideSoftKeyboard();
    }

    private void hideSoftKeyboard(){
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if(getCurrentFocus()!=null)
            mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    private void GoBack() {
        // RESULT_OK whenever at least one success message was shown in this session, otherwise
        // RESULT_CANCELED.
        int resultStatus = (mHasMovement==false) ?  RESULT_CANCELED : RESULT_OK;

        if(getParent()==null) {
            // Returns the launching intent itself as the result data.
            setResult(resultStatus, getIntent());
        } else {
            getParent().setResult(resultStatus, getIntent());
        }

        finish();
    }

    private void ShowSuccessMessage(String aMessage){
        _lblSuccessMsg.setText(aMessage);
        _lblSuccessMsg.setVisibility(View.VISIBLE);
        _lblErrorMsg.setVisibility(View.GONE);

        // Marks that stock moved, which GoBack turns into RESULT_OK.
        mHasMovement = true;
    }

    private void ShowErrorMessage(String aMessage){
        _lblErrorMsg.setText(aMessage);
        _lblErrorMsg.setVisibility(View.VISIBLE);
        _lblSuccessMsg.setVisibility(View.GONE);
    }

    private void delayCallback(){
        // The Handler binds to the calling thread's looper; both callers run on the UI thread, so
        // the re-arm and label updates happen there. The 1500 ms pause keeps the result message
        // readable before the next scan.
        new Handler().postDelayed(() -> {
            barcodeView.decodeSingle(qrCallback);
            _imgStatus.setBackgroundResource(R.drawable.green_dot);
            _lblStatus.setText(getString(R.string.ready));
        }, 1500);
    }

    // Escapes a value for use inside a single-quoted string of the request payload
    private static String escapeJsonValue(String value){
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added for a quote would be doubled again. Example: a'b becomes a\'b. A null comes back
        // as null, which string concatenation writes as the text null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }
    //endregion

    //region "BarcodeCallback Listener"
    private BarcodeCallback qrCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            _imgStatus.setBackgroundResource(R.drawable.red_dot);
            _lblStatus.setText(getString(R.string.busy));

            beepManager.playBeepSound();

            // Scanning the same code again is rejected here without any request, and the scanner
            // is re-armed. Only a different serial, or one whose request failed, reaches the server.
            if(result.getText().equals(mSerialNo)){
                ShowErrorMessage(getString(R.string.same_qr_detected));

                delayCallback();
                return;
            }

            // Overrides granted for the previous serial must not carry over to a different one.
            mIgnoreExp = false;
            mIgnoreFifo = false;
            mIgnoreTolerence = false;
            mSerialNo = result.getText();
            barcodeView.setStatusText(result.getText());


            // Verify path posts only the serial; the stock-out path also sends the document and
            // override flags.
            if(mIsTransporter != null) {
                new VerifyStockRequest(ActivityDeliveryOrderStockOut.this).execute();
            } else {
                new StockOutRequest(ActivityDeliveryOrderStockOut.this).execute();
            }

            // decodeSingle delivers one result and then stops, so scanning only continues because
            // of the re-arm, which the request schedules once it finishes.
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
            // Nothing here
        }
    };
    //endregion

    //region "Http Actions"
    private void _onPostSuccess(final String strMsg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShowSuccessMessage("[" + mSerialNo + "] " + strMsg);
            }
        });
    }

    private void _onPostSuccess(final JsonStockOutResult aResult){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Status codes arrive as strings: 100 shows the message, 102 opens weight entry,
                // and 110, 111 and 112 ask about expiry, FIFO and tolerance. Any other code
                // changes nothing on screen, though the scanner is still re-armed.
                if(aResult.statusCode.equals("100")) {
                    ShowSuccessMessage("[" + mSerialNo + "] " + aResult.message);
                } else if(aResult.statusCode.equals("102")) {
                    // Started without expecting a result and without setting mHasMovement, so a
                    // weight-entry round alone does not make the exit result RESULT_OK.
                    Intent i = new Intent(ActivityDeliveryOrderStockOut.this, ActivityCwmWeightInput.class);
                    Bundle b = new Bundle();
                    b.putString("docNo", mDoNo);
                    b.putString("serialNo", mSerialNo);
                    b.putString("message", aResult.message);
                    b.putString("itemCode", aResult.itemCode);
                    b.putString("itemName", aResult.itemName);
                    b.putString("qty1", HelperNumber.Formatter(Double.valueOf(aResult.quantity1), "###0.###"));
                    b.putString("uomId1", aResult.uomId);
                    b.putString("uomName1", aResult.uomName);
                    b.putString("qty2", HelperNumber.Formatter(Double.valueOf(aResult.quantity2), "###0.###"));
                    b.putString("uomId2", aResult.parallelUomId);
                    b.putString("uomName2", aResult.parallelUomName);
                    // The current override flags are passed as "1" or "0" text alongside the item
                    // and both units' quantities.
                    b.putString("ignoreExp", mIgnoreExp ? "1" : "0");
                    b.putString("ignoreFifo", mIgnoreFifo ? "1" : "0");
                    b.putString("ignoreTolerence", mIgnoreTolerence ? "1" : "0");
                    i.putExtras(b);
                    startActivity(i);
                } else if(aResult.statusCode.equals("110")){
                    onPostQuestion_EXP(aResult.message);
                } else if(aResult.statusCode.equals("111")){
                    onPostQuestion_FIFO(aResult.message);
                } else if(aResult.statusCode.equals("112")){
                    onPostQuestion_TOLERENCE(aResult.message);
                }
            }
        });
    }

    private void onPostQuestion_EXP(final String strMsg){
        // The answer resends this serial with its own overrides, even if another label is scanned
        // while the question is open.
        final String serialNo = mSerialNo; final boolean fifo = mIgnoreFifo, tolerence = mIgnoreTolerence;
        runOnUiThread(new Runnable() {
            public void run() {
                // The Yes button only closes the dialog. Because mSerialNo is kept, rescanning the
                // same label is then refused as a duplicate until another code is scanned.
                new AlertDialog.Builder(ActivityDeliveryOrderStockOut.this)
                        .setIcon(R.drawable.inventory)
                        .setTitle("EXPIRED ITEM")
                        .setMessage(strMsg + " " + getString(R.string.do_you_want_to_scan_again))
                        .setPositiveButton(getString(R.string.yes), null)
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Restores the captured serial and flags before adding this
                                // override. Example: a 110 reply answered No resends with
                                // ignoreExp true; if the server then replies 111, that dialog
                                // captures ignoreExp true, so its No sends both ignoreExp and
                                // ignoreFifo true.
                                mSerialNo = serialNo; mIgnoreFifo = fifo; mIgnoreTolerence = tolerence;
                                mIgnoreExp = true;
                                new StockOutRequest(ActivityDeliveryOrderStockOut.this).execute();
                            }
                        })
                        .show();
            }
        });
    }

    private void onPostQuestion_FIFO(final String strMsg){
        final String serialNo = mSerialNo; final boolean exp = mIgnoreExp, tolerence = mIgnoreTolerence;
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(ActivityDeliveryOrderStockOut.this)
                        .setIcon(R.drawable.inventory)
                        .setTitle("F.I.F.O")
                        .setMessage(strMsg + " " + getString(R.string.do_you_want_to_scan_again))
                        .setPositiveButton(getString(R.string.yes), null)
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mSerialNo = serialNo; mIgnoreExp = exp; mIgnoreTolerence = tolerence;
                                mIgnoreFifo = true;
                                new StockOutRequest(ActivityDeliveryOrderStockOut.this).execute();
                            }
                        })
                        .show();
            }
        });
    }

    private void onPostQuestion_TOLERENCE(final String strMsg){
        final String serialNo = mSerialNo; final boolean exp = mIgnoreExp, fifo = mIgnoreFifo;
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(ActivityDeliveryOrderStockOut.this)
                        .setIcon(R.drawable.inventory)
                        .setTitle("TOLERENCE EXCEEDED")
                        .setMessage(strMsg + " " + getString(R.string.do_you_want_to_scan_again))
                        .setPositiveButton(getString(R.string.yes), null)
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mSerialNo = serialNo; mIgnoreExp = exp; mIgnoreFifo = fifo;
                                mIgnoreTolerence = true;
                                new StockOutRequest(ActivityDeliveryOrderStockOut.this).execute();
                            }
                        })
                        .show();
            }
        });
    }

    private void _onPostFailure(final JsonErrorObject errObj){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing the serial lets the same label be scanned again after a failure instead
                // of being rejected as a duplicate.
                mSerialNo = "";
                ShowErrorMessage(errObj.message);
            }
        });
    }

    private void _onPostFailure(final String errorMessage){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same reset as the object variant, used for exceptions and empty replies.
                mSerialNo = "";
                ShowErrorMessage(errorMessage);
            }
        });
    }
    //endregion

    //region "AsyncTask"
    private class VerifyStockRequest extends AsyncTask<String, String, String> {
        /**
         * Field initializers run before the constructor body, so the URL and prefs read context as
         * it stood before this constructor reassigns it.
         */
        HelperPrefs prefs = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "deliveryorders/" + mDoId + "/verifystock";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.verifying) + "...";

        private ProgressDialog dialog;

        public VerifyStockRequest(Activity activity) {
            context = activity;
            // The progress dialog needs the activity as its context, so the shared field is
            // switched to it first.
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // Not cancelable, so the user cannot dismiss it before the request finishes.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String success) {
            // dismiss the dialog  progress bar once the data is loaded
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Runs after every request, success or failure, which is what keeps scanning going.
            delayCallback();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                HttpPost http_post = new HttpPost(SERVER_URL);
                http_post.setHeader("Authorization", "basic " + TOKEN);
                http_post.setHeader("Content-Type", "application/json");

                // The body uses unquoted keys and single-quoted strings rather than strict JSON,
                // which is why values pass through escapeJsonValue. Serial ABC gives { serialNo:
                // 'ABC' }.
                String payload = "{ " +
                        "serialNo: '" + escapeJsonValue(mSerialNo) + "' " +
                        "}";
                http_post.setEntity(new ByteArrayEntity(payload.getBytes("UTF8")));

                HttpResponse httpResponse = httpclient.execute(http_post);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                inputStream = httpEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson =  new GsonBuilder().create();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    JsonErrorObject errObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    // A 200 reply is read with the error-object shape only to take its message
                    // field.
                    _onPostSuccess(errObj.message);
                } else {
                    JsonErrorObject errObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    if (errObj == null) errObj = new JsonErrorObject();
                    // Falls back to the status line text, such as HTTP/1.1 404 Not Found, when the
                    // body carries no message.
                    if (errObj.message == null) errObj.message = statusLine.toString();
                    _onPostFailure(errObj);
                }

            } catch (Exception e) {
                // Any exception, including connection and parse errors, becomes a failure message,
                // using the class name when the exception has no message.
                _onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                // Each request creates its own client, so shutting its connection manager here
                // releases only this request's connections.
                httpclient.getConnectionManager().shutdown();
            }

            // The return value is not used; onPostExecute only dismisses the dialog and re-arms.
            return null;
        }
    }

    /**
     * Posts the serial, document number and override flags to the stock-out endpoint, then
     * dispatches the reply by status code.
     */
    private class StockOutRequest extends AsyncTask<String, String, String> {
        /**
         * As in the verify request, these initializers read context before the constructor
         * replaces it.
         */
        HelperPrefs prefs = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "stockmgmts/stockout";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.processing) + "...";

        private ProgressDialog dialog;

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
        protected void onPostExecute(final String success) {
            // dismiss the dialog  progress bar once the data is loaded
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
            delayCallback();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                HttpPost http_post = new HttpPost(SERVER_URL);
                http_post.setHeader("Authorization", "basic " + TOKEN);
                http_post.setHeader("Content-Type", "application/json");

                // Example with all flags false: { docNo: 'DO1', serialNo: 'ABC', ignoreExp: false,
                // ignoreFifo: false, ignoreTolerance: false, docType: 'DO' }.
                String payload = "{ " +
                        "docNo: '" + escapeJsonValue(mDoNo) + "', " +
                        "serialNo: '" + escapeJsonValue(mSerialNo) + "', " +
                        "ignoreExp: " + (mIgnoreExp ? "true" : "false") + ", " +
                        "ignoreFifo: " + (mIgnoreFifo ? "true" : "false") + ", " +
                        "ignoreTolerance: " + (mIgnoreTolerence ? "true" : "false") + ", ";
                // The docType value itself is never sent; any value the helper does not treat as
                // null or empty sends 'DOQM', and otherwise 'DO' is sent.
                if(!HelperString.IsNullOrEmpty(mDocType)) { // DOQM
                    payload += "docType: 'DOQM' }";
                } else {
                    payload += "docType: 'DO' }";
                }

                http_post.setEntity(new ByteArrayEntity(payload.getBytes("UTF8")));

                HttpResponse httpResponse = httpclient.execute(http_post);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                inputStream = httpEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson =  new GsonBuilder().create();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    JsonStockOutResult result = gson.fromJson(inputStreamReader, JsonStockOutResult.class);
                    // Gson returns null for an empty body, which is reported as a failure so the
                    // serial is cleared.
                    if (result != null) _onPostSuccess(result);
                    else _onPostFailure("Empty response");
                } else {
                    JsonErrorObject errObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    if (errObj == null) errObj = new JsonErrorObject();
                    // The same fallback to the status line applies when the error body has no
                    // message.
                    if (errObj.message == null) errObj.message = statusLine.toString();
                    _onPostFailure(errObj);
                }

            } catch (Exception e) {
                _onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                // Closing the stream before shutting down the manager releases this request's
                // connection in order.
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }
    }
    //endregion
}
