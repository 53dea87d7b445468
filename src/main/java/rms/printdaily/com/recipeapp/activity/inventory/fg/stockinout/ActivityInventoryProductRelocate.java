/*
 * Lets a user move finished products from one storage to another by scanning their QR codes. On
 * create it loads the storage list from the server into two spinners. The user picks a source and
 * a target and confirms, and the selection panel is then swapped for a summary and the scanner.
 * Each scan is checked against the last accepted serial, confirmed in a dialog, and posted with
 * both storage ids to the relocate endpoint. Background tasks report back through the onPost
 * methods, which switch to the UI thread to fill the spinners or show a snack bar. The static
 * context field is shared with those tasks, which point it at this activity.
 */
package rms.printdaily.com.recipeapp.activity.inventory.fg.stockinout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.CustomSpinnerAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonStorageObject;

public class ActivityInventoryProductRelocate extends AppCompatActivity {

    private static final String TAG = "InvFgRelocate";
    private static Context context;

    Button _btnConfirm;
    Spinner _storageFrom, _storageTo;
    List<JsonStorageObject> _storageList;
    TextView _lblStorageFrom, _lblStorageTo;
    TextView _lblStatus;
    RelativeLayout _pnlScanner;
    LinearLayout _pnlStorageInfo;
    LinearLayout _pnlStorageSelect;
    ImageView _imgStatus;

    /**
     * Both ids start empty and are set only by the spinner listeners. Two equal values, including
     * two empty strings before the list arrives, make the confirm button show a warning.
     */
    String mStorageFromId = "", mStorageToId = "";
    String mStorageFromName = "", mStorageToName = "";
    /**
     * Holds the last accepted scan so that a repeat of the same code is rejected; allowRescan
     * clears it after a failed relocation.
     */
    String mSerialNo = "";

    Toolbar toolbar;

    private DecoratedBarcodeView barcodeView;
    private BeepManager beepManager;

    private int currentApiVersion;
    private int flags;

    public ActivityInventoryProductRelocate() {
        HelperLocale.updateConfig(this);
    }

    /**
     * The request tasks put this activity into the static context. Resetting it to the application
     * context stops the static field from holding on to a destroyed activity. The check leaves the
     * field alone if another instance has taken it over since.
     */
    @Override
    protected void onDestroy() {
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: SetFullScreen inflates the layout, InitControls finds views in it, and
        // InitData starts the request whose result fills the spinners that InitControls looked up.
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.title_activity_Inventory_product_relocate);
        context = getApplicationContext();
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onBackPressed() {
        finish();
    }



    /**
     * Resuming and pausing the barcode view together with the activity starts and stops the camera
     * preview along with the screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    /**
     * Keeps list order, so spinner position i shows the description of _storageList.get(i), which
     * the selection listeners depend on. An empty list gives an empty spinner.
     */
    private ArrayList<String> getStorageList(List<JsonStorageObject> _List){
        ArrayList<String> str = new ArrayList<String>();
        for(int i=0; i < _List.size(); i++){
            str.add(_List.get(i).description);
        }
        return str;
    }

    private void SetFullScreen() {
        // The no-title feature has to be requested before setContentView, so the layout is
        // inflated here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_inventory_semifg_relocate);

        currentApiVersion = Build.VERSION.SDK_INT;

        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // This work only for android 4.4+
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            // Re-apply the flags whenever the system bars become visible again
            final View decorView = getWindow().getDecorView();
            // Puts the immersive flags back whenever the fullscreen bit is cleared, for example
            // after the user swipes the bars in.
            decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(flags);
                }
            });
        }
    }

    private void InitControls() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        _storageFrom        = (Spinner)findViewById(R.id.dd_storage_from);
        _storageTo          = (Spinner)findViewById(R.id.dd_storage_to);
        _btnConfirm         = (Button)findViewById(R.id.btn_confirm);
        _lblStorageFrom     = (TextView)findViewById(R.id.lbl_relocate_from);
        _lblStorageTo       = (TextView)findViewById(R.id.lbl_relocate_to);
        _lblStatus          = (TextView)findViewById(R.id.lbl_status);
        _imgStatus          = (ImageView)findViewById(R.id.img_status);
        _pnlStorageSelect   = (LinearLayout)findViewById(R.id.pnl_storage_selection);
        _pnlStorageInfo     = (LinearLayout)findViewById(R.id.pnl_storage_info);
        _pnlScanner         = (RelativeLayout)findViewById(R.id.pnlScanner);

        // The scanner is armed for one decode right away, but its panel stays hidden until the
        // storage choice is confirmed. qrCallback is an instance field, so it is already set when
        // this runs.
        barcodeView = (DecoratedBarcodeView)findViewById(R.id.barcode_scanner);
        barcodeView.setStatusText(getString(R.string.align_qr_code_within_the_frame_to_scan) + "\n ");
        barcodeView.decodeSingle(qrCallback);

        beepManager = new BeepManager(this);


        // The position indexes _storageList directly, because the adapter is built from the
        // descriptions of that same list in the same order.
        _storageFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                JsonStorageObject selObj = _storageList.get(position);
                mStorageFromId = selObj.id;
                mStorageFromName = selObj.description;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        _storageTo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                JsonStorageObject selObj = _storageList.get(position);
                mStorageToId = selObj.id;
                mStorageToName = selObj.description;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        _btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PromptConfirmStorageSelection();
            }
        });

        hideSoftKeyboard();
    }

    /**
     * execute returns at once; the spinners are filled later, when the background request calls
     * onPostSuccess1.
     */
    private void InitData() {
        StorageRequest storageRunner = new StorageRequest(ActivityInventoryProductRelocate.this);
        storageRunner.execute();
        hideSoftKeyboard();
    }

    private void hideSoftKeyboard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when some view has focus, because the window token comes
        // from that view.
        if(getCurrentFocus()!=null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    private void showSnackBar(String message, float textSizeSp, int textColor){
        // The snack bar is anchored to the parent view of the layout, and its own text view is
        // restyled so each caller can pick the size and colour.
        final Snackbar smkMsg = Snackbar.make(findViewById(R.id.parent), message, Snackbar.LENGTH_LONG);
        TextView tv = (TextView)smkMsg.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(textColor);
        tv.setTextSize(textSizeSp);
        smkMsg.show();
    }

    /**
     * Example: before the list loads, both ids are "", so equals is true and only the warning
     * appears. After the user picks two different storages, the confirmation dialog is shown
     * instead.
     */
    private void PromptConfirmStorageSelection(){
        if(mStorageFromId.equals(mStorageToId)){
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_warning)
                    .setTitle(getString(R.string.invalid_selection))
                    .setMessage(getString(R.string.both_storage_must_not_be_same))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
            return;
        }

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.branch)
                .setTitle(getString(R.string.storage))
                .setMessage(getString(R.string.confirm_relocation_storage))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Accepting fixes the choice for the scans that follow: the names are
                        // shown in the summary, and the scanner becomes visible.
                        _lblStorageFrom.setText(mStorageFromName);
                        _lblStorageTo.setText(mStorageToName);
                        _pnlStorageSelect.setVisibility(View.GONE);
                        _pnlStorageInfo.setVisibility(View.VISIBLE);
                        _pnlScanner.setVisibility(View.VISIBLE);
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    private void PromptConfirmScanResult(){
        // The serial is copied now so that a scan made while the dialog is open cannot change
        // which serial is sent. The storage ids, by contrast, are read later.
        final String serialNo = mSerialNo;
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_logoff)
                .setTitle(getString(R.string.scan_qr_code))
                .setMessage(getString(R.string.confirm_relocate_this_serial_number, mSerialNo))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the current from and to values with the serial shown. Declining
                        // here sends nothing.
                        RelocateRequest stockInRunner = new RelocateRequest(ActivityInventoryProductRelocate.this, serialNo);
                        stockInRunner.execute();
                    }
                }).setNegativeButton(getString(R.string.no), null)
                .show();

    }

    /**
     * Each decoded code marks the status as busy and beeps. It is then either rejected as a repeat
     * of mSerialNo or taken as the next serial to relocate.
     */
    private BarcodeCallback qrCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {

            _imgStatus.setBackgroundResource(R.drawable.red_dot);
            _lblStatus.setText(getString(R.string.busy));
            beepManager.playBeepSound();

            // Prevent duplicate scans
            if(result.getText().equals(mSerialNo)){
                showSnackBar(getString(R.string.same_qr_detected), 20.0f, Color.YELLOW);
                delayCallback();
                return;
            }

            // The serial is recorded before the dialog opens, so scanning the same code again
            // while the dialog is open is rejected as a duplicate.
            mSerialNo = result.getText();
            barcodeView.setStatusText(result.getText());

            PromptConfirmScanResult();

            // The scanner is re-armed 1.5 s later whether or not the dialog has been answered.
            delayCallback();
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    /**
     * decodeSingle delivers only one result, so scanning resumes only when this delayed task
     * re-arms it and resets the indicator to ready. The handler posts to the looper of the thread
     * that creates it.
     */
    private void delayCallback(){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                barcodeView.decodeSingle(qrCallback);
                _imgStatus.setBackgroundResource(R.drawable.green_dot);
                _lblStatus.setText(getString(R.string.ready));
            }
        }, 1500);
    }


    /**
     * Called from the storage task's background thread, so all view changes are posted to the UI
     * thread. One adapter instance serves both spinners, and each spinner starts on the first
     * storage.
     */
    private void onPostSuccess1(final List<JsonStorageObject> resObj){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _storageList = resObj;
                CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context, getStorageList(_storageList));
                _storageFrom.setAdapter(adapter);
                _storageTo.setAdapter(adapter);

                try{

                    _storageFrom.setSelection(0);
                    _storageTo.setSelection(0);

                }catch (Exception ex){
                    Snackbar.make(findViewById(R.id.parent), getString(R.string.error) + ": " + ex.getMessage(), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reports a failed storage load. A null error object adds nothing after the prefix.
     */
    private void onPostFailure(final JsonErrorObject errObj){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSnackBar(getString(R.string.failed) + " " + (errObj != null ? errObj.message : ""), 20.0f, Color.YELLOW);
            }
        });
    }

    /**
     * Used when the storage request throws, for example on a network or parse error; it shows the
     * exception's message.
     */
    private void onPostFailure(final String errorMessage){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSnackBar(getString(R.string.failed) + " " + errorMessage, 20.0f, Color.YELLOW);
            }
        });
    }

    /**
     * Reports a successful relocation with the serial in brackets, for example "[X1] " followed by
     * the success text.
     */
    private void onPostSuccess1(final String serialNo){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSnackBar("[" + serialNo + "] " + getString(R.string.relocated_successfully), 20.0f, Color.GREEN);
            }
        });
    }

    /**
     * The overloads ending in 1 report relocation failures with their own prefix; the ones without
     * it report storage-load failures.
     */
    private void onPostFailure1(final JsonErrorObject errObj){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSnackBar(getString(R.string.relocate_failed) + " " + (errObj != null ? errObj.message : ""), 20.0f, Color.YELLOW);
            }
        });
    }

    private void onPostFailure1(final String errorMessage){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSnackBar(getString(R.string.relocate_failed) + " " + errorMessage, 20.0f, Color.YELLOW);
            }
        });
    }

    /**
     * Fetches the storages and hands them to onPostSuccess1 or onPostFailure. Field initializers
     * run before the constructor body, so the URL and the helper use whatever context the static
     * field held beforehand, which is the application context set in onCreate on first use.
     */
    private class StorageRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "storages/listbytypes/2";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        public StorageRequest(Activity activity) {
            // The constructor then points the static context at the activity, since a progress
            // dialog needs an activity window to show in.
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
            // The result is always null; this only closes the blocking dialog, and only while the
            // activity is still alive.
            if (!isDestroyed() && dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                // The stored token goes into the Authorization header of the request.
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                InputStream iStream = entity.getContent();
                InputStreamReader iReader = new InputStreamReader(iStream);

                Gson gson = new GsonBuilder().create();

                // A 200 body is parsed as an array of storages. Any other status is parsed as an
                // error object, and parse or network exceptions go to the string overload.
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    List<JsonStorageObject> storageObj = Arrays.asList(gson.fromJson(iReader, JsonStorageObject[].class));
                    onPostSuccess1(storageObj);
                }else{
                    JsonErrorObject errObj = gson.fromJson(iReader, JsonErrorObject.class);
                    onPostFailure(errObj);
                }

                iStream.close();

            } catch (Exception ex) {
                onPostFailure(ex.getMessage());
            } finally {
                // Runs on every path, closing the connections of this one-off client.
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Posts one relocation for the serial confirmed in the dialog, then reports through
     * onPostSuccess1 or onPostFailure1. Its field initializers and constructor handle the static
     * context the same way as StorageRequest.
     */
    private class RelocateRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "inventory/products/relocate";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.processing) + "...";

        private ProgressDialog dialog;
        private final String scannedSerialNo;

        /**
         * Clears mSerialNo on the UI thread, where it is written, and only if it still holds this
         * request's serial. This lets a failed code be scanned again without wiping a newer scan.
         */
        private void allowRescan() {
            runOnUiThread(() -> {
                if (scannedSerialNo.equals(mSerialNo)) {
                    mSerialNo = "";
                }
            });
        }

        public RelocateRequest(Activity activity, String serialNo) {
            scannedSerialNo = serialNo;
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
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);
                httpPost.setHeader("Content-Type", "application/json");

                // Values are escaped by JSONObject, the serial number comes from a scanned code
                JSONObject body = new JSONObject();
                // The storage ids are read on the worker thread when the request runs, not when
                // the task was created.
                body.put("fromStorageId", mStorageFromId);
                body.put("toStorageId", mStorageToId);
                body.put("serialNo", scannedSerialNo);

                // Example body: {"fromStorageId":"3","toStorageId":"7","serialNo":"X1"}, sent as
                // UTF-8 bytes.
                httpPost.setEntity(new ByteArrayEntity(body.toString().getBytes("UTF8")));

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                InputStream iStream = entity.getContent();
                InputStreamReader iReader = new InputStreamReader(iStream);

                Gson gson = new GsonBuilder().create();

                // On success mSerialNo keeps the serial, so scanning the same code again is
                // rejected as a duplicate. The response body is not read on this path.
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    onPostSuccess1(scannedSerialNo);
                }else{
                    JsonErrorObject errObj = gson.fromJson(iReader, JsonErrorObject.class);
                    allowRescan();
                    onPostFailure1(errObj);
                }

                iStream.close();

            } catch (Exception ex) {
                // Any exception, including one from JSON building or the network, also re-enables
                // rescanning of this serial.
                allowRescan();
                onPostFailure1(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

}
