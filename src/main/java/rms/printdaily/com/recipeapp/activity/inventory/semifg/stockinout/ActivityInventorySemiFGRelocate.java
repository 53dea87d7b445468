/*
 * Lets a user move scanned semi-finished items from one storage to another. On start a background
 * task loads storages from the server and fills two dropdowns with their descriptions. The user
 * picks a source and a different destination and confirms, which swaps the selection panel for an
 * info panel and the QR scanner. Each scan is checked against the last serial and confirmed in a
 * dialog, then a second background task posts it with both storage ids and the result appears in a
 * snackbar. The storage list, the chosen ids and names, the last serial and a static context that
 * both tasks overwrite are shared activity fields.
 */
package rms.printdaily.com.recipeapp.activity.inventory.semifg.stockinout;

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

public class ActivityInventorySemiFGRelocate extends AppCompatActivity {
    Toolbar toolbar;
    Button _btnConfirm;
    Spinner _storageFrom;
    Spinner _storageTo;
    TextView _lblStatus;
    TextView _lblStorageFrom;
    TextView _lblStorageTo;
    ImageView _imgStatus;
    LinearLayout _pnlStorageSelect, _pnlStorageInfo;
    private DecoratedBarcodeView barcodeView;
    RelativeLayout _pnlScanner;
    private BeepManager beepManager;

    private static final String TAG = "InvSemiFgRelocate";

    private int currentApiVersion;
    private int flags;
    /**
     * Static, so it is shared by all instances. onCreate sets it to the application context, each
     * request constructor replaces it with this activity, and onDestroy sets it back.
     */
    private static Context context;
    /**
     * Holds the storages in server order and stays null until the storage request succeeds.
     * Spinner positions index straight into it because getStorageList keeps the same order.
     */
    List<JsonStorageObject> _storageList;

    /**
     * All start empty, so until storages load the source and destination ids compare equal and
     * confirmation is refused. mSerialNo is the last accepted scan and is used to reject an
     * immediate repeat.
     */
    String mStorageFromId = "", mStorageToId = "",
            mStorageFromName = "", mStorageToName = "",
            mSerialNo = "";

    public ActivityInventorySemiFGRelocate() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onDestroy() {
        // Resets the static field only while it still points to this activity, so a context stored
        // by another instance is left alone.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_Inventory_semifg_relocate);
        context = getApplicationContext();

        // The order matters: SetFullScreen inflates the layout that InitControls looks up, and
        // InitData comes last because its result fills the spinners created there.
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
        // The scanner's camera preview follows the activity lifecycle: it is resumed here and
        // paused in onPause.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    /**
     * Maps each storage to its description in list order, so spinner position i shows list item i.
     * An empty list yields an empty dropdown.
     */
    private ArrayList<String> getStorageList(List<JsonStorageObject> list) {
        ArrayList<String> listArr = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            listArr.add(list.get(i).description);
        }
        return listArr;
    }

    private void SetFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_inventory_semifg_relocate);

        // Full Screen Mode
        this.currentApiVersion = android.os.Build.VERSION.SDK_INT;

        // Same full-screen setup as the menu screen: window flags go before setContentView, then
        // immersive system UI flags are applied from API 19 (KITKAT) on.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            // Re-apply the full screen flags whenever the system bars become visible again
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);

                            }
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
            public void onClick(View view) {
                onBackPressed();
            }
        });

        _storageFrom = findViewById(R.id.dd_storage_from);
        _storageTo = findViewById(R.id.dd_storage_to);
        _btnConfirm = findViewById(R.id.btn_confirm);

        _lblStorageFrom = findViewById(R.id.lbl_relocate_from);
        _lblStorageTo = findViewById(R.id.lbl_relocate_to);
        _lblStatus = findViewById(R.id.lbl_status);
        _imgStatus = findViewById(R.id.img_status);

        _pnlStorageSelect = findViewById(R.id.pnl_storage_selection);
        _pnlStorageInfo = findViewById(R.id.pnl_storage_info);
        _pnlScanner = findViewById(R.id.pnlScanner);

        // configure barcode scanner
        barcodeView = (DecoratedBarcodeView) findViewById(R.id.barcode_scanner);
        barcodeView.setStatusText(getString(R.string.align_qr_code_within_the_frame_to_scan) + "\n ");

        // decodeSingle delivers one result and then stops decoding, so each scan must be re-armed
        // through delayCallback. qrCallback is a field initialised at construction, so it is
        // already set here.
        barcodeView.decodeSingle(qrCallback);
        beepManager = new BeepManager(this);

        // listeners
        _storageFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // pos indexes _storageList directly because the adapter was built from it in the
                // same order. The listeners only record the id and name; nothing is sent until a
                // scan is confirmed.
                final JsonStorageObject selectedItem = _storageList.get(pos);
                mStorageFromId = selectedItem.id;
                mStorageFromName = selectedItem.description;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        _storageTo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                final JsonStorageObject selectedItem = _storageList.get(pos);
                mStorageToId = selectedItem.id;
                mStorageToName = selectedItem.description;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The button only validates the choice and shows a dialog. The recorded ids are read later
        // by each relocation request.
        _btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PromptConfirmStorageSelection();
            }
        });

        // hide keyboard
        hideSoftKeyboard();
    }

    private void InitData() {
        new StorageRequest(this).execute();

        // Runs right after the request starts and the loading dialog opens. It has an effect only
        // if some view has focus.
        hideSoftKeyboard();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
        // With no focused view there is no window token to use, so the keyboard is left as it is.
        if (getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private class StorageRequest extends AsyncTask<String, String, String> {
        /**
         * Field initialisers run before the constructor body. These therefore read the static
         * context as it was before this task was built (the application context set in onCreate),
         * not the activity passed in.
         */
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "storages/listbytypes/3";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        /**
         * Stores the activity in the shared static context, which the progress dialog uses here
         * and the spinner adapter uses later in onPostSuccess1.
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
            // The dialog is dismissed only while the activity is alive, so a request that finishes
            // after the screen is destroyed does not touch its window.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /**
         * Runs off the UI thread and returns null. Results go back through onPostSuccess1 or
         * onPostFailure, which post to the UI thread themselves.
         */
        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet post = new HttpGet(SERVER_URL);
                post.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse httpResponse = httpClient.execute(post);
                HttpEntity httpEntity = httpResponse.getEntity();

                StatusLine statusLine = httpResponse.getStatusLine();
                InputStream inputStream = httpEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                Gson g = new GsonBuilder().create();
                // Only status 200 counts as success, and then the body is read as a JSON array of
                // storages. Any other status reads the body as an error object, and a network or
                // parse exception is reported with its message.
                if (statusLine.getStatusCode() == 200) {
                    // successful
                    JsonStorageObject[] data = g.fromJson(inputStreamReader, JsonStorageObject[].class);
                    List<JsonStorageObject> list = Arrays.asList(data);

                    onPostSuccess1(list);
                } else {
                    // failed
                    JsonErrorObject error = g.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(error);
                }
                inputStream.close();
            } catch (Exception e) {
                onPostFailure(e.getMessage());
            } finally {
                // Done in finally, so the client's connections are shut down after success, an
                // error status and an exception alike.
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    private class RelocateRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "inventory/semifgs/relocate";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.processing) + "...";

        private ProgressDialog dialog;
        private final String scannedSerialNo;

        /**
         * Clears mSerialNo only if it still holds this request's serial, so the same code can be
         * scanned and tried again after a failure while a newer scan is kept. The write is posted
         * to the UI thread rather than made from the background thread.
         */
        private void allowRescan() {
            runOnUiThread(() -> {
                if (scannedSerialNo.equals(mSerialNo)) {
                    mSerialNo = "";
                }
            });
        }

        /**
         * The serial is fixed when the user confirms it. The storage ids, by contrast, are read
         * from the fields when doInBackground runs.
         */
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
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost post = new HttpPost(SERVER_URL);
                post.setHeader("Authorization", "basic " + TOKEN);
                post.setHeader("Content-Type", "application/json");

                // build json object; values are escaped since the serial number comes from a scanned code
                JSONObject json = new JSONObject();
                // These are the ids confirmed before the scanner appeared. The selection panel
                // stays hidden from then on, so they are the same for every scan.
                json.put("fromStorageId", mStorageFromId);
                json.put("toStorageId", mStorageToId);
                // The serial confirmed in the dialog, not the last code scanned by then.
                json.put("serialNo", scannedSerialNo);
                String jsonStr = json.toString();
                post.setEntity(new ByteArrayEntity(jsonStr.toString().getBytes("UTF8")));


                HttpResponse httpResponse = httpClient.execute(post);
                HttpEntity httpEntity = httpResponse.getEntity();

                StatusLine statusLine = httpResponse.getStatusLine();
                InputStream inputStream = httpEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                Gson g = new GsonBuilder().create();
                // On 200 the body is not read, and success is reported with the serial that was
                // sent. mSerialNo is not cleared, so an immediate rescan of the same code is
                // rejected as a duplicate.
                if (statusLine.getStatusCode() == 200) {
                    // successful
                    onPostSuccess1(scannedSerialNo);
                } else {
                    // failed
                    JsonErrorObject error = g.fromJson(inputStreamReader, JsonErrorObject.class);
                    allowRescan();
                    onPostFailure1(error.message);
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

    /**
     * Shows a long snackbar anchored on the view with id parent. The colour argument is applied to
     * the message text, not the bar: yellow for failures and green for success.
     */
    private void showSnackBar(String msg, float fontSize, int backColor) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.parent), msg, Snackbar.LENGTH_LONG);

        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(backColor);
        textView.setTextSize(fontSize);
        snackbar.show();
    }

    private void PromptConfirmStorageSelection() {

        // Ids are compared as strings. Both spinners still on their first item (as set after
        // loading), or both ids empty before loading, produce this warning, and OK only closes it.
        if (mStorageFromId.equals(mStorageToId)) {
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_warning).setTitle(getString(R.string.invalid_selection))
                    .setMessage(getString(R.string.both_storage_must_not_be_same))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    }).show();
        } else {
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.branch).setTitle(getString(R.string.storage))
                    .setMessage(getString(R.string.confirm_relocation_storage))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Accepting locks in the choice: the chosen names are shown, the
                            // selection panel is hidden and the scanner appears. Nothing in this
                            // class makes the selection panel visible again.
                            _lblStorageFrom.setText(mStorageFromName);
                            _lblStorageTo.setText(mStorageToName);

                            _pnlStorageSelect.setVisibility(View.GONE);
                            _pnlStorageInfo.setVisibility(View.VISIBLE);
                            _pnlScanner.setVisibility(View.VISIBLE);
                        }
                    })
                    .setNegativeButton(getString(R.string.no), null).show();
        }
    }

    private void PromptConfirmScanResult() {
        // Copied into a local so the dialog message and the request both use this serial, whatever
        // mSerialNo holds when Yes is tapped.
        final String serialNo = mSerialNo;
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_logoff).setTitle(getString(R.string.scan_qr_code))
                .setMessage(getString(R.string.confirm_relocate_this_serial_number, serialNo))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Tapping No does nothing else, and mSerialNo keeps this serial. The same
                        // code is then rejected as a repeat until a different one has been
                        // scanned.
                        new RelocateRequest(ActivityInventorySemiFGRelocate.this, serialNo).execute();
                    }
                })
                .setNegativeButton(getString(R.string.no), null).show();
    }

    /**
     * Waits 1500 ms before arming the next single decode and turning the indicator back to green
     * with "ready", which spaces scans apart. The Handler posts to the looper of the thread that
     * created it.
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

    private BarcodeCallback qrCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {

            // change ui
            _imgStatus.setBackgroundResource(R.drawable.red_dot);
            _lblStatus.setText(getString(R.string.busy));

            // beep
            beepManager.playBeepSound();

            // check result
            if (result.getText().equals(mSerialNo)) {
                showSnackBar(getString(R.string.same_qr_detected), 20, Color.YELLOW);
                delayCallback();
                return;
            }

            mSerialNo = result.getText();
            // Shows the scanned text in the scanner's status line in place of the alignment
            // prompt.
            barcodeView.setStatusText(result.getText());

            // confirm dialog
            PromptConfirmScanResult();
            // Scanning is re-armed while the confirm dialog is still open. A new scan can
            // therefore replace mSerialNo before Yes is tapped; the dialog keeps its own serial.
            delayCallback();
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    private void onPostSuccess1(final List<JsonStorageObject> resObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Stored before the adapters are set, so the item-selected listeners, which can
                // fire after setSelection, can index the list.
                _storageList = resObj;

                // init dropdown
                CustomSpinnerAdapter customAdapter =
                        new CustomSpinnerAdapter(context, getStorageList(_storageList));
                _storageFrom.setAdapter(customAdapter);
                _storageTo.setAdapter(customAdapter);

                try {
                    // Position 0 on both makes source and destination equal, so the user must
                    // change one of them before confirmation is accepted.
                    _storageFrom.setSelection(0);
                    _storageTo.setSelection(0);
                } catch (Exception ex) {
                    Snackbar snackBar = Snackbar.make(findViewById(R.id.parent), getString(R.string.error) + ": " + ex.getMessage(), Snackbar.LENGTH_SHORT);
                    snackBar.show();
                }
            }
        });
    }

    /**
     * Accepts a null error object, as when an error body parses to nothing, and then shows only
     * the failed label.
     */
    private void onPostFailure(final JsonErrorObject errObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                showSnackBar(getString(R.string.failed) + " " + (errObj != null ? errObj.message : ""), 20.0f, Color.YELLOW);
            }
        });
    }

    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                showSnackBar(getString(R.string.failed) + " " + errorMessage, 20.0f, Color.YELLOW);
            }
        });
    }

    /**
     * Runs once for each successful relocation, with the serial taken from the request. The text
     * size is 18 here against 20 for the failure messages.
     */
    private void onPostSuccess1(final String serialNo) {
        runOnUiThread(new Runnable() {
            public void run() {
                showSnackBar("[" + serialNo + "] " + getString(R.string.relocated_successfully), 18.0f, Color.GREEN);

            }
        });
    }

    private void onPostFailure1(final JsonErrorObject errObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                showSnackBar(getString(R.string.relocate_failed) + " " + (errObj != null ? errObj.message : ""), 20.0f, Color.YELLOW);
            }
        });
    }

    /**
     * RelocateRequest calls this overload on both failure paths, passing the server's message or
     * the exception's message.
     */
    private void onPostFailure1(final String errorMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                showSnackBar(getString(R.string.relocate_failed) + " " + errorMessage, 20.0f, Color.YELLOW);
            }
        });
    }
}
