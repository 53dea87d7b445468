/*
 * Moves raw-material items between two storages by scanning their QR codes and posting each scan
 * to the server. On start a background request fetches the storage list, which fills both the From
 * and To spinners; picking two different storages and confirming hides the selection panel and
 * shows the scanner. Each decoded code is checked against mSerialNo, the last serial taken, and
 * confirmed in a dialog before a RelocateRequest posts it with the current From and To ids. The
 * scanner decodes one code at a time and is re-armed 1.5 s after each result, and mSerialNo is
 * cleared again only when a relocation fails, so that code can be retried.
 */
package rms.printdaily.com.recipeapp.activity.inventory.rawmat.stockinout;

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
import java.net.HttpURLConnection;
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

public class ActivityInventoryRawMatRelocate extends AppCompatActivity {

    private static final String TAG = "InvRawMatRelocate";

    Button      _btnConfirm;
    Spinner     _storageFrom;
    TextView    _lblStorageFrom;
    Spinner     _storageTo;
    TextView    _lblStorageTo;
    /**
     * Server list that both spinners draw from; position i in either spinner is element i here. It
     * stays null until the storage request succeeds.
     */
    List<JsonStorageObject> _storageList;
    TextView    _lblStatus;
    ImageView   _imgStatus;

    LinearLayout    _pnlStorageSelect;
    LinearLayout    _pnlStorageInfo;
    RelativeLayout  _pnlScanner;

    Toolbar toolbar;
    /**
     * Static: onCreate puts the application context here and each request's constructor puts the
     * activity here. Request field initializers read it before their constructor reassigns it.
     */
    private static Context context;
    private int currentApiVersion;
    private int flags;
    private DecoratedBarcodeView barcodeView;
    private BeepManager beepManager;

    /**
     * Set by the spinner listeners; the confirm prompt compares the ids, and RelocateRequest reads
     * them when it runs.
     */
    String mStorageFromId   = "";
    String mStorageToId     = "";
    String mStorageFromName = "";
    String mStorageToName   = "";
    /**
     * Last serial accepted from the scanner, used to reject an immediate repeat of the same code.
     */
    String mSerialNo        = "";

    public ActivityInventoryRawMatRelocate(){
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onDestroy() {
        // A request constructor may have left this activity in the static field, so the
        // application context is put back to keep the static from holding the destroyed activity.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_Inventory_item_relocate);

        context = getApplicationContext();
        // SetFullScreen calls setContentView, so it must run before InitControls looks up views.
        // InitData comes last because its callback fills the spinners InitControls found.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The barcode view is resumed and paused together with the activity.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    /**
     * Maps each storage to its description in list order, so adapter position i matches
     * _storageList.get(i); an empty list gives an empty adapter.
     */
    private ArrayList<String> getStorageList(List<JsonStorageObject> list) {
        ArrayList<String> arrayList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            arrayList.add(list.get(i).description);
        }
        return arrayList;
    }

    private void SetFullScreen() {
        // Must come before setContentView; Android rejects feature requests once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_inventory_semifg_relocate);

        // This work only for android 4.4+
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the fullscreen bit drops out, for instance after the user swipes the
                    // bars in, the whole flag set is applied again.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControls(){
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        _storageFrom        = findViewById(R.id.dd_storage_from);
        _storageTo          = findViewById(R.id.dd_storage_to);
        _btnConfirm         = findViewById(R.id.btn_confirm);
        _lblStorageFrom     = findViewById(R.id.lbl_relocate_from);
        _lblStorageTo       = findViewById(R.id.lbl_relocate_to);
        _lblStatus          = findViewById(R.id.lbl_status);
        _imgStatus          = findViewById(R.id.img_status);
        _pnlStorageSelect   = findViewById(R.id.pnl_storage_selection);
        _pnlStorageInfo     = findViewById(R.id.pnl_storage_info);
        _pnlScanner         = findViewById(R.id.pnlScanner);

        // FOR SCANNER
        barcodeView = findViewById(R.id.barcode_scanner);
        barcodeView.setStatusText(getString(R.string.align_qr_code_within_the_frame_to_scan) + "\n ");
        // decodeSingle arms the scanner for one result only; qrCallback then runs once, and
        // delayCallback arms it again.
        barcodeView.decodeSingle(qrCallback);
        beepManager = new BeepManager(this);

        // STORAGE FROM
        _storageFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Uses position i directly as an index into _storageList, so the list must be the
                // one the adapter was built from; onPostSuccess1 sets both together.
                JsonStorageObject s = _storageList.get(i);
                mStorageFromId = s.id;
                mStorageFromName = s.description;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // STORAGE TO
        _storageTo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                JsonStorageObject s = _storageList.get(i);
                mStorageToId = s.id;
                mStorageToName = s.description;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // CONFIRM BUTTON ONCLICK
        _btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PromptConfirmStorageSelection();
            }
        });

        hideSoftKeyboard();
    }

    private void InitData(){
        // The request runs off the UI thread, and its results reach the spinners through
        // onPostSuccess1, which posts back to the UI thread.
        new StorageRequest(ActivityInventoryRawMatRelocate.this).execute();
        hideSoftKeyboard();
    }

    private void hideSoftKeyboard(){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the focused view, so nothing is hidden when no view has
        // focus.
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void showSnackBar(String msg, float textSize, int textColor){
        // Anchored to the parent view; colour and size are applied to the Snackbar's own text
        // view.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.parent), msg, Snackbar.LENGTH_LONG);
        View v = snackbar.getView();
        ((TextView)v.findViewById(R.id.snackbar_text)).setTextColor(textColor);
        ((TextView)v.findViewById(R.id.snackbar_text)).setTextSize(textSize);
        snackbar.show();
    }

    private void PromptConfirmStorageSelection() {
        // WARN USER IF SELECTED BOTH STORAGE ARE SAME
        if(mStorageFromId.equals(mStorageToId)){
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_warning)
                    .setTitle(getString(R.string.invalid_selection))
                    .setMessage(getString(R.string.both_storage_must_not_be_same))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }else{
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.branch)
                    .setTitle(getString(R.string.storage))
                    .setMessage(getString(R.string.confirm_relocation_storage))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes copies the chosen names into the info labels and swaps the
                            // selection panel for the info panel and the scanner; nothing in this
                            // activity shows the selection panel again.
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
    }

    /**
     * Yes sends one relocate request for the serial shown, with the current From and To ids. No
     * sends nothing, but mSerialNo still holds the serial, so scanning the same code again counts
     * as a repeat.
     */
    private void PromptConfirmScanResult() {
        // Captured now, so a scan that changes mSerialNo while this dialog is open does not change
        // which serial this Yes sends.
        final String serialNo = mSerialNo;
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_logoff)
                .setTitle(getString(R.string.scan_qr_code))
                .setMessage(getString(R.string.confirm_relocate_this_serial_number, mSerialNo))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new RelocateRequest(ActivityInventoryRawMatRelocate.this, serialNo).execute();
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    /**
     * Both paths in qrCallback call this, so the scanner is decoding again 1.5 s later even while
     * a confirm dialog is still open.
     */
    private void delayCallback(){
        // RESUME SCANNER AFTER A SHORT PAUSE
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                barcodeView.decodeSingle(qrCallback);
                // Restores the green dot and ready text that barcodeResult switched to red and
                // busy.
                _imgStatus.setBackgroundResource(R.drawable.green_dot);
                _lblStatus.setText(getString(R.string.ready));
            }
        }, 1500);
    }
    //---------------------------------------------------------
    // API REQUESTS TASK CLASSES
    //---------------------------------------------------------
    private class StorageRequest extends AsyncTask<String, String, String> {

        /**
         * Field initializers run before the constructor body, so h and SERVER_URL use whatever
         * context holds at that moment, not the activity passed in.
         */
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL        = context.getString(R.string.apiURL) + "storages/listbytypes/1";
        public final String TOKEN             = h.GetPref("TOKEN");
        public final String DIALOG_MSG        = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        public StorageRequest(Activity activity) {
            context = activity;
            // The progress dialog is built on the activity passed in.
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
            // Dismisses only while the activity is alive and the dialog is still shown, since the
            // task can finish after the activity is gone.
            if (!isDestroyed() && dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... args) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                // The token saved in preferences is sent after the word basic, as it is stored.
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpGet);
                final HttpEntity resEntity = response.getEntity();
                final StatusLine responseStatus = response.getStatusLine();
                InputStream inputStream = resEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                // Only status 200 counts as success: the body is then parsed as a storage array,
                // and otherwise as one error object.
                if(responseStatus.getStatusCode() == HttpURLConnection.HTTP_OK){
                    List<JsonStorageObject> resObj =  Arrays.asList(gson.fromJson(inputStreamReader, JsonStorageObject[].class));
                    onPostSuccess1(resObj);
                } else {
                    JsonErrorObject errObj =  gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(errObj);
                }

                inputStream.close();
            } catch (Exception e) {
                // Network and parsing exceptions alike go to the string failure path with their
                // message; doInBackground still returns normally, so onPostExecute dismisses the
                // dialog.
                onPostFailure(e.getMessage());
            } finally {
                // Shuts the client's connection manager down on every path, success or failure.
                httpClient.getConnectionManager().shutdown();
            }
            // The result is always null; onPostExecute only dismisses the dialog.
            return null;
        }
    }

    /**
     * Posts one relocation of the confirmed serial from mStorageFromId to mStorageToId. It reads
     * those ids when the request runs, not when the dialog was shown.
     */
    private class RelocateRequest extends AsyncTask<String, String, String> {

        /**
         * Same initializer order as StorageRequest: these read context before the constructor sets
         * it to the activity.
         */
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL        = context.getString(R.string.apiURL) + "inventory/items/relocate";
        public final String TOKEN             = h.GetPref("TOKEN");
        public final String DIALOG_MSG        = getString(R.string.processing) + "...";

        private ProgressDialog dialog;
        /**
         * The serial fixed when Yes was pressed; allowRescan compares against it.
         */
        private final String scannedSerialNo;

        private void allowRescan() {
            // Posted to the UI thread; it clears mSerialNo only if it still holds this request's
            // serial, so a newer code scanned meanwhile stays as the repeat guard.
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
        protected String doInBackground(String... args) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);
                httpPost.setHeader("Content-Type", "application/json");

                // Escape the scanned text so it cannot break out of its quoted value
                String serialNo = scannedSerialNo.replace("\\", "\\\\").replace("'", "\\'");

                // Builds unquoted keys with single-quoted values, for example {fromStorageId:'A',
                // toStorageId:'B', serialNo: 'ab\'c'}.
                StringBuilder contentData  = new StringBuilder();
                contentData.append("{");
                contentData.append("fromStorageId:'").append(mStorageFromId).append("', ");
                contentData.append("toStorageId:'").append(mStorageToId).append("', ");
                contentData.append("serialNo: '").append(serialNo).append("'");
                contentData.append("}");

                // The body is sent as UTF-8 bytes, matching the Content-Type header set above.
                httpPost.setEntity(new ByteArrayEntity(contentData.toString().getBytes("UTF8")));
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity resEntity = response.getEntity();
                final StatusLine responseStatus = response.getStatusLine();
                InputStream inputStream = resEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                if(responseStatus.getStatusCode() == HttpURLConnection.HTTP_OK){
                    // The success message shows the serial as scanned, not the escaped text.
                    onPostSuccess1(scannedSerialNo);
                } else {
                    JsonErrorObject errObj =  gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    // Non-200 replies and exceptions both call allowRescan before reporting, so a
                    // failed serial can be scanned again right away.
                    allowRescan();
                    onPostFailure1(errObj);
                }

                inputStream.close();
            } catch (Exception e) {
                allowRescan();
                onPostFailure1(e.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }
    //---------------------------------------------------------
    //REQUEST CALLBACKS
    //---------------------------------------------------------
    private void onPostSuccess1(final List<JsonStorageObject> resObj){
        // doInBackground runs off the UI thread, so the list and adapter are set here on the UI
        // thread; one adapter is shared by both spinners.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _storageList = resObj;
                CustomSpinnerAdapter arrayAdapter = new CustomSpinnerAdapter(
                        context, getStorageList(_storageList));
                _storageFrom.setAdapter(arrayAdapter);
                _storageTo.setAdapter(arrayAdapter);
                // Any exception from setting the selection becomes a short Snackbar instead of
                // ending the callback.
                try{
                    _storageFrom.setSelection(0);
                    _storageTo.setSelection(0);
                }catch (Exception e){
                    Snackbar.make(findViewById(R.id.parent), getString(R.string.error) + ": " + e.getMessage(), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Storage-list failures; a null error object still shows the failed text with nothing after
     * it.
     */
    private void onPostFailure(final JsonErrorObject errObj){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSnackBar(getString(R.string.failed) + " " + (errObj != null ? errObj.message : ""), 20, Color.YELLOW);
            }
        });
    }

    /**
     * Used for exceptions during the storage request, showing the exception message.
     */
    private void onPostFailure(final String errorMessage){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSnackBar(getString(R.string.failed) + " " + errorMessage, 20, Color.YELLOW);
            }
        });
    }
    /**
     * Shows the serial in brackets before the success text, for example [ab'c] followed by the
     * relocated message.
     */
    private void onPostSuccess1(final String serialNo){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSnackBar("[" + serialNo + "] " + getString(R.string.relocated_successfully), 20, Color.GREEN);
            }
        });
    }

    /**
     * Relocation failures use the relocate_failed text, keeping them apart from storage-list
     * failures; a null error object is tolerated here too.
     */
    private void onPostFailure1(final JsonErrorObject errObj){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSnackBar(getString(R.string.relocate_failed) + " " + (errObj != null ? errObj.message : ""), 20, Color.YELLOW);
            }
        });
    }

    private void onPostFailure1(final String errorMessage){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSnackBar(getString(R.string.relocate_failed) + " " + errorMessage, 20, Color.YELLOW);
            }
        });
    }
    //---------------------------------------------------------
    // QR SCANNER callback
    //---------------------------------------------------------
    private BarcodeCallback qrCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {

            // Busy is shown at once; delayCallback restores ready 1.5 s later on both the repeat
            // path and the new-serial path.
            _imgStatus.setBackgroundResource(R.drawable.red_dot);
            _lblStatus.setText(getString(R.string.busy));
            beepManager.playBeepSound();

            // Only the single last serial is compared, so scanning A, then B, then A again accepts
            // A a second time.
            if(result.getText().equals(mSerialNo)){
                showSnackBar(getString(R.string.same_qr_detected), 20, Color.YELLOW);
                delayCallback();
                return;
            }

            // Stored before the prompt, which keeps this serial for its dialog text and request.
            mSerialNo = result.getText();
            // The scanned text replaces the align-code hint as the scanner's status text.
            barcodeView.setStatusText(result.getText());

            PromptConfirmScanResult();
            // Re-arming right after the prompt lets scans continue while the dialog waits for an
            // answer.
            delayCallback();
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };
}
