/*
 * Runs a durian receiving screen that links a network scale to a GRN task on the server. On start
 * it loads the scale list, then the active suppliers, then the durian types, each one started by
 * the success callback of the one before. Start opens a TCP socket to the chosen scale, creates a
 * GRN task, and then starts a reader thread; each weight line opens the type panel, and tapping a
 * type posts the weight. The server returns the item list, which fills a grid where items can be
 * accepted or rejected. Background results reach the UI through the numbered onPostSuccess and
 * onPostFailure methods, which post to the UI thread, and they share state through fields such as
 * mGrnId, mWeight and rejectGrnItem.
 */
package rms.printdaily.com.recipeapp.activity.durianops.receiving;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mancj.slideup.SlideUp;
import com.mancj.slideup.SlideUpBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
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
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.ActivityQRScanner;
import rms.printdaily.com.recipeapp.adapter.CustomSpinnerAdapter;
import rms.printdaily.com.recipeapp.adapter.DurianGrnItemRecylerViewAdapter;
import rms.printdaily.com.recipeapp.adapter.DurianRawMatRecylerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperMisc;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperTcpClient;
import rms.printdaily.com.recipeapp.object.JsonDigitalHardwareObject;
import rms.printdaily.com.recipeapp.object.JsonDurianGrnItemObject;
import rms.printdaily.com.recipeapp.object.JsonDurianGrnResultObject;
import rms.printdaily.com.recipeapp.object.JsonDurianLabelObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonRawMatObject;
import rms.printdaily.com.recipeapp.object.JsonSupplierObject;

public class ActivityDurianCollection extends AppCompatActivity {

    /**
     * Request code for the QR scanner; onActivityResult acts only on a result carrying this code
     * and RESULT_OK.
     */
    private static final int REQUEST_CODE = 1;
    private static final String TAG = "DurianCollect";
    /**
     * At zero the simulate menu item is hidden and StartTask opens a real scale socket. Any other
     * value shows the item and skips the socket, creating the GRN task straight away.
     */
    private int IS_DEBUG = 0;

    /**
     * Holds the most recent connect thread; the reader thread replaces it when it reconnects.
     */
    Thread CommThread = null;
    /**
     * Scale address, filled from the first list entry, from a spinner selection or from a
     * scanned-scale lookup, and read by ScaleConnectThread when it opens the socket.
     */
    String SERVER_IP;
    int SERVER_PORT;
    HelperTcpClient mTcpClient;
    /**
     * Current scale socket, set by ScaleConnectThread and closed and nulled by closeScaleSocket.
     */
    Socket mSocket;
    private int currentApiVersion;
    private int flags;

    /**
     * Static and shared by every inner request. Each request constructor points it at the
     * activity, while onCreate and onDestroy point it back at the application context; toasts and
     * adapters use whichever value it holds at the time.
     */
    private static Context context;

    Spinner _ddScale;
    TextView lblRejectItemName, lblRejectSerialNo, lblRejectWeight,
            lblWeight, txtLog;
    Button btnStart, btnComplete, btnCloseLog, btnAccept, btnReject, btnCloseRejection, btnWeightRetry;

    List<JsonDigitalHardwareObject> _scaleList;
    List<JsonSupplierObject> _supplierList;
    List<JsonRawMatObject> _rawmatList;

    RecyclerView _rawMatRV = null, _grnItemRV = null;

    DurianRawMatRecylerViewAdapter _rawMatAdapter = null;
    DurianGrnItemRecylerViewAdapter _grnItemAdapter = null;

    SlideUp _activityLogSlideUpPanel, _rawMatSlideUpPanel, _rejectionSlideUpPanel;
    RelativeLayout _activityLogSlideView;
    LinearLayout _rawMatSlideView, _rejectionSlideView, _grnItemPanel;

    /**
     * True from LockControl to UnlockControl; GoBack refuses to leave while it is set.
     */
    boolean isStarted = false;
    Spinner _ddSupplier;

    /**
     * An empty string means "not set". An empty mGrnId means no GRN task is open, which the
     * reader, connect and error paths all check before reconnecting or completing.
     */
    String mDeviceId = "", mSupplierId = "", mRawMatId = "", mGrnId = "",
            mGrnNo = "", mWeight = "0.0";
    Boolean mAccept = true, mIsConnected = false, mIsConnecting = false;
    /**
     * The grid item tapped last, set before the rejection panel opens and cleared when it closes.
     * The accept and reject requests build their URL from its id.
     */
    JsonDurianGrnItemObject rejectGrnItem = null;

    public ActivityDurianCollection() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned before initData, because the first request's field initializers read context
        // before its constructor runs.
        context = getApplicationContext();

        // SetFullScreen also calls setContentView, so it must run before initControl looks up
        // views.
        SetFullScreen();
        initControl();
        // Starts the load chain: scales, then suppliers, then durian types.
        initData();
    }

    @Override
    protected void onDestroy() {
        // Closing the socket ends the reader's blocking readLine, so the reader thread stops
        // instead of outliving the screen.
        closeScaleSocket();
        context = getApplicationContext();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            // The scanner hands back the scanned value as the result's data URI, and its string
            // form becomes the device id that DigitalScaleRequest puts in its URL.
            mDeviceId = data.getData().toString();
            // Looks up the scanned scale so that its IP address and port replace SERVER_IP and
            // SERVER_PORT.
            new DigitalScaleRequest(ActivityDurianCollection.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_durian_collection, menu);

        MenuItem _itemTrigger = menu.findItem(R.id.action_trigger);
        // The simulate-weight item appears only when IS_DEBUG is non-zero.
        if (IS_DEBUG == 0) {
            _itemTrigger.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_log:
                ShowActivityLog();
                break;
            case R.id.action_trigger:
                SimulateDetectedWeight();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void SetFullScreen() {
        // requestWindowFeature has to come before setContentView below, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_durianops_collection);

        currentApiVersion = Build.VERSION.SDK_INT;
        // Combined immersive flags: they hide the navigation and status bars and keep the layout
        // stable while those bars appear and disappear.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // Immersive flags exist only from KitKat on; older devices keep only the fullscreen window
        // flag.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // When the system clears the fullscreen bit (for example, after a
                            // swipe shows the bars), the same flags are applied again to hide
                            // them.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    private void initControl() {
        setTitle("Durian Collection");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Back navigation goes through GoBack, which refuses while a task is running.
        toolbar.setNavigationOnClickListener(v -> GoBack());

        lblRejectItemName = (TextView) findViewById(R.id.lbl_reject_itemname);
        lblRejectSerialNo = (TextView) findViewById(R.id.lbl_reject_serialno);
        lblRejectWeight = (TextView) findViewById(R.id.lbl_reject_weight);
        lblWeight = (TextView) findViewById(R.id.lbl_weight);
        txtLog = (TextView) findViewById(R.id.txt_activity_log);
        // Lets the activity log scroll as the appended lines grow past its height.
        txtLog.setMovementMethod(new ScrollingMovementMethod());

        btnStart = (Button) findViewById(R.id.btn_start);
        btnComplete = (Button) findViewById(R.id.btn_complete);
        btnCloseLog = (Button) findViewById(R.id.btn_close_log);
        btnAccept = (Button) findViewById(R.id.btn_accept);
        btnReject = (Button) findViewById(R.id.btn_reject);
        btnCloseRejection = (Button) findViewById(R.id.btn_close_rejection);
        btnWeightRetry = (Button) findViewById(R.id.btn_weight_retry);

        _rawMatRV = (RecyclerView) findViewById(R.id.lst_rawmat);
        _grnItemRV = (RecyclerView) findViewById(R.id.lst_grn_items);

        _ddScale = (Spinner) findViewById(R.id.dd_smartscale);
        _ddSupplier = (Spinner) findViewById(R.id.dd_supplier);

        _activityLogSlideView = (RelativeLayout) findViewById(R.id.activityLogSlideView);
        _rawMatSlideView = (LinearLayout) findViewById(R.id.rawMatSlideView);
        _rejectionSlideView = (LinearLayout) findViewById(R.id.rejectionSlideView);
        _grnItemPanel = (LinearLayout) findViewById(R.id.pnl_grn_items);

        btnStart.setOnClickListener((view) -> StartTask());
        btnComplete.setOnClickListener((view) -> ShowCompleteConfirmation());
        btnCloseLog.setOnClickListener((view) -> CloseActivityLog());
        btnAccept.setOnClickListener((view) -> AcceptGrnItem());
        btnReject.setOnClickListener((view) -> RejectGrnItem());
        btnCloseRejection.setOnClickListener((view) -> CloseRejectionPanel());
        // Retry only hides the type panel and drops the current reading; the next scale line opens
        // the panel again.
        btnWeightRetry.setOnClickListener((view) -> CloseRawMatPanel());

        // Choosing a scale copies its id and address into the fields ScaleConnectThread reads.
        // Once LockControl runs the spinner is disabled, so this cannot change during a task.
        _ddScale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // _scaleList is assigned before the adapter is set, so the position lines up with
                // the list index.
                JsonDigitalHardwareObject obj = _scaleList.get(position);
                mDeviceId = obj.id;
                SERVER_IP = obj.ipAddress;
                SERVER_PORT = obj.port;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        _ddSupplier.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The supplier id chosen here is what CreateNewTaskRequest sends as supplierId.
                JsonSupplierObject obj = _supplierList.get(position);
                mSupplierId = obj.id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // All three panels start hidden at the bottom; show and hide toggle them from the buttons
        // and callbacks.
        _activityLogSlideUpPanel = new SlideUpBuilder(_activityLogSlideView)
                .withStartState(SlideUp.State.HIDDEN)
                .withStartGravity(Gravity.BOTTOM)
                .withHideSoftInputWhenDisplayed(true)
                .build();

        _rawMatSlideUpPanel = new SlideUpBuilder(_rawMatSlideView)
                .withStartState(SlideUp.State.HIDDEN)
                .withStartGravity(Gravity.BOTTOM)
                .withHideSoftInputWhenDisplayed(true)
                .build();

        _rejectionSlideUpPanel = new SlideUpBuilder(_rejectionSlideView)
                .withStartState(SlideUp.State.HIDDEN)
                .withStartGravity(Gravity.BOTTOM)
                .withHideSoftInputWhenDisplayed(true)
                .build();
    }

    private void initData() {
        // The first request of the load chain; the others start from its success callback.
        new SmartScaleRequest(ActivityDurianCollection.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void LaunchQrScanner() {
        startActivityForResult(new Intent(this, ActivityQRScanner.class), REQUEST_CODE);
    }

    private void ShowActivityLog() {
        _activityLogSlideUpPanel.show();
    }

    private void CloseActivityLog() {
        _activityLogSlideUpPanel.hide();
    }

    private void ShowRawMatPanel() {
        CloseActivityLog();
        _rawMatSlideUpPanel.show();
    }

    private void CloseRawMatPanel() {
        _rawMatSlideUpPanel.hide();
    }

    private void SimulateDetectedWeight() {
        // Feeds the same path a real scale line takes: it sets mWeight, updates the label, appends
        // to the log and opens the type panel.
        mWeight = String.valueOf(HelperMisc.GetRandomDecimal(80.0, 100.0));
        lblWeight.setText(mWeight + " KG");
        txtLog.append(mWeight + " KG\n");
        ShowRawMatPanel();
    }

    private void AcceptGrnItem() {
        // Requires rejectGrnItem to be set, which happens when a grid item is tapped to open this
        // panel. Accepting an item that is not rejected only closes the panel; a rejected item is
        // sent to the server.
        if(rejectGrnItem.isRejected == false)
            CloseRejectionPanel();
        else
            new AcceptGrnItemRequest(ActivityDurianCollection.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void RejectGrnItem() {
        // The mirror of AcceptGrnItem: rejecting an item that is already rejected only closes the
        // panel; otherwise a reject request is sent.
        if(rejectGrnItem.isRejected == true)
            CloseRejectionPanel();
        else
            new RejectGrnItemRequest(ActivityDurianCollection.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void CloseRejectionPanel() {
        // Clearing the selected item here means a later accept or reject needs a new tap on the
        // grid.
        rejectGrnItem = null;
        _rejectionSlideUpPanel.hide();
    }

    private void ShowCompleteConfirmation() {
        final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        dialog.setContentView(R.layout.dialog_confirmation);

        TextView _lblTitle = (TextView) dialog.findViewById(R.id.lbl_title);
        Button btnConfirm = (Button) dialog.findViewById(R.id.btn_confirm);
        Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

        _lblTitle.setText("Confirm Complete?");

        // Dismisses the dialog before CompleteTask changes the screen, so the dialog is not left
        // on top.
        btnConfirm.setOnClickListener((view) -> {
            dialog.dismiss();
            CompleteTask();
        });

        btnCancel.setOnClickListener((view) -> {
            dialog.dismiss();
        });

        dialog.show();
    }

    private void StartTask() {
        // mDeviceId is filled from the first scale when the list loads, so this message appears
        // only when no scale has been loaded or scanned.
        if (mDeviceId.equals("")) {
            Toast.makeText(context, "You have to scan a Digital Scale QR Code first.", Toast.LENGTH_LONG).show();
        } else {
            // Lock first so the scale and supplier cannot change while the connect and create-task
            // steps read them.
            LockControl();
            txtLog.append("Connecting to Smart Scale...\n");
            if (IS_DEBUG == 0) {
                // A new Socket blocks, and Android forbids network calls on the main thread, so
                // the connect runs on its own thread.
                CommThread = new Thread(new ScaleConnectThread());
                CommThread.start();
            } else {
                txtLog.append("Connected to JWI-700W successfully.\n\n");
                txtLog.append("Creating new GRN Task...\n");
                new CreateNewTaskRequest(ActivityDurianCollection.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private void CompleteTask() {
        UnlockControl();
        // Closes the socket so that the reader's readLine stops.
        closeScaleSocket();
        _grnItemPanel.setVisibility(View.GONE);
        txtLog.append("GRN Task (" + mGrnNo + ") is completed.\n\n");
        txtLog.append("--------------------------------------------------------------\n\n");
        // A null adapter empties the item grid until the next task's label response fills it
        // again.
        _grnItemRV.setAdapter(null);
        Toast.makeText(context, "GRN Task (" + mGrnNo + ") is completed.", Toast.LENGTH_LONG).show();
        // Clearing mGrnId marks that no task is open, so the reader and connect paths will not
        // reconnect for it or treat it as open.
        mGrnId = "";
        mGrnNo = "";
    }

    private void LockControl() {
        // Both spinners feed the connect and create-task requests, so they stay disabled for the
        // whole task.
        _ddScale.setEnabled(false);
        _ddSupplier.setEnabled(false);
        btnStart.setVisibility(View.GONE);
        isStarted = true;
    }

    private void UnlockControl() {
        _ddScale.setEnabled(true);
        _ddSupplier.setEnabled(true);
        // Start is hidden on lock rather than disabled; enabling it here as well as showing it
        // leaves it ready either way.
        btnStart.setEnabled(true);
        btnStart.setVisibility(View.VISIBLE);
        btnComplete.setVisibility(View.GONE);
        isStarted = false;
    }

    private void GoBack() {
        // Leaving is blocked only while isStarted is true, that is, from StartTask until
        // CompleteTask or a failure unlocks the controls.
        if(isStarted == false)
            ActivityDurianCollection.this.finish();
        else
            Toast.makeText(context, "GRN Task in progress, cannot navigate away.", Toast.LENGTH_LONG).show();
    }

    /**
     * Builds spinner labels in list order, so spinner position i maps to input.get(i); the same
     * holds for the two methods below.
     */
    private ArrayList<String> getScaleList(List<JsonDigitalHardwareObject> input) {
        ArrayList<String> items = new ArrayList<String>();
        for (int i = 0; i < input.size(); i++) {
            items.add(input.get(i).description);
        }
        return items;
    }

    private ArrayList<String> getSupplierList(List<JsonSupplierObject> input) {
        ArrayList<String> items = new ArrayList<String>();
        for (int i = 0; i < input.size(); i++) {
            items.add(input.get(i).name);
        }
        return items;
    }

    private ArrayList<String> getRawMatList(List<JsonRawMatObject> input) {
        ArrayList<String> items = new ArrayList<String>();
        for (int i = 0; i < input.size(); i++) {
            items.add(input.get(i).description);
        }
        return items;
    }

    /**
     * Looks up the label for the spinner's current position in _scaleList.
     */
    private String getSelectedScale() {
        return _scaleList.get(_ddScale.getSelectedItemPosition()).description;
    }

    private void onPostSuccess(final List<JsonDigitalHardwareObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stored before the adapter is attached, so the selection listener's get(position)
                // always sees the list that matches the adapter.
                _scaleList = resObj;
                CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context, getScaleList(_scaleList),
                        35, 20, "#0000FF", 35, 20, "#000000");
                _ddScale.setAdapter(adapter);

                try {
                    // With an empty list nothing is selected and mDeviceId and the address keep
                    // their earlier values, while the chain still goes on to suppliers.
                    if (_scaleList.size() > 0) {
                        _ddScale.setSelection(0);
                        mDeviceId = _scaleList.get(0).id;
                        SERVER_IP = _scaleList.get(0).ipAddress;
                        SERVER_PORT = _scaleList.get(0).port;
                    }

                    // The next load in the chain runs only when this one succeeds. A failure shows
                    // a toast and ends the chain, so no later lists load.
                    new SupplierRequest(ActivityDurianCollection.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception ex) {

                }

            }
        });
    }

    private void onPostFailure(final JsonErrorObject errObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Failed to load Smart Scale list.\n" + errObj.message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Failed to load Smart Scale list.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostSuccess1(final List<JsonSupplierObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _supplierList = resObj;
                CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context, getSupplierList(_supplierList),
                        35, 20, "#0000FF", 35, 20, "#000000");
                _ddSupplier.setAdapter(adapter);

                try {
                    // As with scales, an empty supplier list leaves mSupplierId unchanged and the
                    // chain still continues.
                    if (_supplierList.size() > 0) {
                        _ddSupplier.setSelection(0);
                        mSupplierId = _supplierList.get(0).id;
                    }

                    // The last request in the chain; its success callback unlocks the controls.
                    new RawMatRequest(ActivityDurianCollection.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception ex) {

                }

            }
        });
    }

    private void onPostFailure1(final JsonErrorObject errObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Failed to load Supplier list.\n" + errObj.message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure1(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Failed to load Supplier list.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostSuccess2(final List<JsonRawMatObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _rawmatList = resObj;
                // Tapping a durian type records its id, closes the panel, logs the choice and
                // posts the current weight. PostWeightRequest captures mWeight and mGrnId when it
                // is built here.
                _rawMatAdapter = new DurianRawMatRecylerViewAdapter(resObj, context, (obj, i) -> {
                    mRawMatId = obj.id;
                    CloseRawMatPanel();
                    txtLog.append("[ " + obj.shortDescription + " ] selected\n");
                    new PostWeightRequest(ActivityDurianCollection.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                });
                _rawMatRV.setAdapter(_rawMatAdapter);
                // Types are shown three per row.
                _rawMatRV.setLayoutManager(new GridLayoutManager(context, 3));

                // End of the load chain: the scale and supplier spinners and the Start button
                // become usable.
                UnlockControl();
            }
        });
    }

    private void onPostFailure2(final JsonErrorObject errObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Failed to load Durian Types.\n" + errObj.message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure2(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Failed to load Durian Types.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostSuccess3(final JsonDigitalHardwareObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the address changes. The spinner selection is left alone, and mDeviceId
                // already holds the scanned value.
                SERVER_IP = resObj.ipAddress;
                SERVER_PORT = resObj.port;
            }
        });
    }

    private void onPostFailure3(final JsonErrorObject errObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Failed to find Digital Scale.\n" + errObj.message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure3(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Failed to find Digital Scale.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostSuccess4(final JsonDurianGrnResultObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // From here on mGrnId is non-empty, which turns on the reconnect branches in the
                // reader and connect threads and enables weight posting.
                mGrnId = resObj.id;
                mGrnNo = resObj.receivingNo;
                txtLog.append("New GRN Task created - " + mGrnNo + "\n\n");
                Toast.makeText(context, "New GRN Task created - " + mGrnNo, Toast.LENGTH_LONG).show();
                btnComplete.setVisibility(View.VISIBLE);
                _grnItemPanel.setVisibility(View.VISIBLE);

                // Reading starts only after the task exists, so every weight that is read has a
                // GRN to post to. It reads from the input stream that ScaleConnectThread set.
                Thread rt = new Thread(new ScaleReaderThread());
                rt.start();
            }
        });
    }

    private void onPostFailure4(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Releases the controls locked by StartTask, because no task was created to
                // complete.
                UnlockControl();
                Toast.makeText(context, "Failed to create new GRN Task.\n" + resObj.message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure4(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnlockControl();
                Toast.makeText(context, "Failed to create new GRN Task.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostSuccess5(final JsonDurianLabelObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each successful weight post returns a label with a serial number and the task's
                // full item list.
                txtLog.append("Label Generated - S/N: " + resObj.serialNo + "\n\n");
                // Rebuilds the grid from the returned list. Tapping an item selects it for the
                // accept/reject panel and fills the panel's three labels.
                _grnItemAdapter = new DurianGrnItemRecylerViewAdapter(resObj.grnItems, context, (obj, i) -> {
                    rejectGrnItem = obj;
                    lblRejectItemName.setText(obj.itemName);
                    lblRejectSerialNo.setText(obj.serialNo);
                    lblRejectWeight.setText(obj.quantity + " " + obj.uomName);
                    _rejectionSlideUpPanel.show();
                });
                _grnItemRV.setAdapter(_grnItemAdapter);
                _grnItemRV.setLayoutManager(new GridLayoutManager(context, 4));
                // Scrolls to the newest item, the last in the returned list. For example, with 5
                // items it scrolls to position 4.
                _grnItemRV.scrollToPosition(_grnItemAdapter.getItemCount() -1);
            }
        });
    }

    private void onPostFailure5(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Failed to record weight.\n" + resObj.message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure5(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Failed to record weight.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostSuccess6(List<JsonDurianGrnItemObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The log line reads rejectGrnItem before it is cleared below; the server call
                // itself used the id captured when the request was built.
                txtLog.append("GRN Item accepted - S/N: " + rejectGrnItem.serialNo + "\n\n");
                rejectGrnItem = null;
                _grnItemAdapter = new DurianGrnItemRecylerViewAdapter(resObj, context, (obj, i) -> {
                    rejectGrnItem = obj;
                    lblRejectItemName.setText(obj.itemName);
                    lblRejectSerialNo.setText(obj.serialNo);
                    lblRejectWeight.setText(obj.quantity + " " + obj.uomName);
                    _rejectionSlideUpPanel.show();
                });
                _grnItemRV.setAdapter(_grnItemAdapter);
                _grnItemRV.setLayoutManager(new GridLayoutManager(context, 4));
                _grnItemRV.scrollToPosition(_grnItemAdapter.getItemCount() -1);
                // Also clears rejectGrnItem and hides the panel, so the next action needs a new
                // tap.
                CloseRejectionPanel();
            }
        });
    }

    private void onPostFailure6(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Failed to accept GRN Item.\n" + resObj.message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure6(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Failed to accept GRN Item.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostSuccess7(List<JsonDurianGrnItemObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same order as the accept path: log with the selected serial, then rebuild the
                // grid from the returned list and close the panel.
                txtLog.append("GRN Item rejected - S/N: " + rejectGrnItem.serialNo + "\n\n");
                rejectGrnItem = null;
                _grnItemAdapter = new DurianGrnItemRecylerViewAdapter(resObj, context, (obj, i) -> {
                    rejectGrnItem = obj;
                    lblRejectItemName.setText(obj.itemName);
                    lblRejectSerialNo.setText(obj.serialNo);
                    lblRejectWeight.setText(obj.quantity + " " + obj.uomName);
                    _rejectionSlideUpPanel.show();
                });
                _grnItemRV.setAdapter(_grnItemAdapter);
                _grnItemRV.setLayoutManager(new GridLayoutManager(context, 4));
                _grnItemRV.scrollToPosition(_grnItemAdapter.getItemCount() -1);
                CloseRejectionPanel();
            }
        });
    }

    private void onPostFailure7(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Failed to reject GRN Item.\n" + resObj.message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure7(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Failed to reject GRN Item.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    // region SCALE
    private BufferedReader input;
    /**
     * input and output are set together by ScaleConnectThread for each new socket; the reader uses
     * input.
     */
    private PrintWriter output;

    /**
     * mSocket is set to null even when close throws, so a later call does nothing. The input and
     * output fields keep their old values.
     */
    private void closeScaleSocket() {
        try {
            if (mSocket != null)
                mSocket.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        mSocket = null;
    }

    /**
     * Reads newline-ended weight lines from the scale socket and hands each one to the UI thread
     * as a separate runnable, so mWeight and the views change only on the UI thread.
     */
    class ScaleReaderThread implements Runnable {
        @Override
        public void run() {
            String message;

            // Stops reading after an I/O error; reconnects once the stream ends while a GRN is open
            while (true) {
                try {
                    // readLine blocks until a full line arrives. It returns null when the scale
                    // closes the stream and throws IOException when the socket fails or is closed
                    // here.
                    while ((message = input.readLine()) != null) {
                        // A final copy for the runnable, since message is reassigned on the next
                        // loop.
                        final String msg = message;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // trim runs first so padding after the unit doesn't block the
                                // match. For example, "  85.40 kg \r" trims to "85.40 kg" and
                                // becomes "85.40". A blank line becomes "" and is not logged, but
                                // it still opens the durian type panel.
                                mWeight = msg.trim().replace(" kg", "");
                                if (!mWeight.equals("")) {
                                    txtLog.append(mWeight + " KG\n");
                                }

                                try {
                                    lblWeight.setText(mWeight + " KG");
                                    // Every reading, including a blank one, opens the durian type
                                    // panel. The chosen type is then posted with whatever mWeight
                                    // holds when the type is tapped.
                                    ShowRawMatPanel();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    if (mTcpClient != null)
                                        mTcpClient.stopClient();

                                    // Marks the link as down and then releases the screen: an open
                                    // task is completed, which also closes the socket, and without
                                    // one the controls are only unlocked.
                                    mIsConnected = false;
                                    if (!mGrnId.equals(""))
                                        CompleteTask();
                                    else
                                        UnlockControl();
                                    txtLog.append("Error getting reading from Digital Scale. " + ex.getMessage());
                                }
                            }
                        });
                    }
                    // When the stream ends while a GRN is open, a new connection is opened and this
                    // reader exits, so only the reader started for the new socket keeps reading.
                    // The reconnect runs the connect path again, which keeps the open GRN task.
                    closeScaleSocket();
                    // The reconnect runs only while a task is open. After CompleteTask clears
                    // mGrnId, the end of the stream simply ends this thread.
                    if (!mGrnId.equals("")) {
                        CommThread = new Thread(new ScaleConnectThread());
                        CommThread.start();
                    }
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    return;
                }
            }
        }
    }

    class ScaleConnectThread implements Runnable {
        public void run() {
            try {
                // Blocks until the TCP connection is made or fails; any failure goes to the
                // IOException handler below.
                Socket socket = new Socket(SERVER_IP, SERVER_PORT);
                mSocket = socket;
                output = new PrintWriter(socket.getOutputStream());
                // The reader started from the UI runnable below reads this stream, so it must be
                // set before that runnable is posted.
                input = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Connection state and the log change on the UI thread. The branch
                            // below tells a reconnect for an open task apart from a fresh start.
                            mIsConnected = true;
                            mIsConnecting = false;
                            txtLog.append("Connected to " + getSelectedScale() + " successfully.\n\n");
                            // A reconnect for an open GRN only restarts reading on the new socket.
                            if (!mGrnId.equals("")) {
                                new Thread(new ScaleReaderThread()).start();
                                return;
                            }
                            txtLog.append("Creating new GRN Task...\n");
                            // A fresh start creates the GRN task only after the socket is up, and
                            // its success callback starts the reader.
                            new CreateNewTaskRequest(ActivityDurianCollection.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                } catch (Exception ex) {
                    txtLog.append("Error: " + ex.getMessage());
                    Log.e(TAG, "Error", ex);
                    ex.printStackTrace();
                }

            } catch (IOException ex) {
                // A failed connect is printed and shown, and the controls locked in StartTask are
                // released; an open GRN is completed first.
                ex.printStackTrace();
                // ex is effectively final here, so the lambda can read its message after the
                // thread's catch block has run.
                runOnUiThread(() -> {
                    mIsConnecting = false;
                    if (!mGrnId.equals(""))
                        CompleteTask();
                    else
                        UnlockControl();
                    txtLog.append("Failed to connect to Digital Scale. " + ex.getMessage() + "\n");
                    Toast.makeText(context, "Failed to connect to Digital Scale.\n" + ex.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }
    }
    //endregion

    private class DigitalScaleRequest extends AsyncTask<String, String, String> {
        /**
         * Field initializers run before the constructor body, so h, SERVER_URL and TOKEN use
         * whatever context held before the constructor points it at the activity. The same holds
         * for every request class below.
         */
        HelperPrefs h = new HelperPrefs(context);
        /**
         * mDeviceId is read once here when the task is built, so it uses the value
         * onActivityResult set just before.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "digitalscales/" + mDeviceId;
        public final String TOKEN = h.GetPref("TOKEN");
        public final String DIALOG_MSG = "Retrieving Digital Scale data ...";

        private ProgressDialog dialog;

        public DigitalScaleRequest(Activity activity) {
            // The ProgressDialog needs an activity context to show a window, so context is pointed
            // at the activity before the dialog is created.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // The dialog cannot be dismissed by the user; it stays until onPostExecute runs.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String success) {
            // Results are delivered from doInBackground through the callbacks, so this only hides
            // the dialog. Skipping a destroyed activity avoids dismissing a dialog whose window
            // has already gone.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                // Every request sends the stored token in the same "basic " Authorization header.
                httpGet.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                InputStream in = httpEntity.getContent();
                InputStreamReader reader = new InputStreamReader(in);
                Gson gson = new GsonBuilder().create();
                // Only 200 is parsed as the success type. Any other status is parsed as an error
                // object and passed to the failure callback.
                if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    final JsonDigitalHardwareObject response
                            = gson.fromJson(reader, JsonDigitalHardwareObject.class);
                    // Gson returns null for an empty body, which is reported as "Empty response"
                    // rather than treated as a scale.
                    if (response != null)
                        onPostSuccess3(response);
                    else
                        onPostFailure3("Empty response");
                } else {
                    final JsonErrorObject response
                            = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure3(response);
                }
                in.close();
            } catch (Exception ex) {
                // Any exception, from network, parsing or the callbacks, ends up here, and its
                // message (which may be null) goes to the same failure toast.
                onPostFailure3(ex.getMessage());
            } finally {
                // Releases the client's connections whether the request succeeded or threw.
                httpClient.getConnectionManager().shutdown();
            }
            // The return value is not used; onPostExecute only closes the dialog.
            return null;
        }
    }

    private class SmartScaleRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        /**
         * Loads every digital hardware entry shown in the scale spinner; its result starts the
         * supplier load.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "digitalhardwares/list";
        public final String TOKEN = h.GetPref("TOKEN");
        public final String DIALOG_MSG = "Loading Digital Scales ...";

        private ProgressDialog dialog;

        public SmartScaleRequest(Activity activity) {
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
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                InputStream in = httpEntity.getContent();
                InputStreamReader reader = new InputStreamReader(in);
                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    final List<JsonDigitalHardwareObject> response
                            = Arrays.asList(gson.fromJson(reader, JsonDigitalHardwareObject[].class));
                    onPostSuccess(response);
                } else {
                    final JsonErrorObject response
                            = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(response);
                }
                in.close();
            } catch (Exception ex) {
                onPostFailure(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private class SupplierRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        /**
         * Loads the active suppliers; its success callback starts the durian type load.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "suppliers/list/active";
        public final String TOKEN = h.GetPref("TOKEN");
        public final String DIALOG_MSG = "Loading Suppliers ...";

        private ProgressDialog dialog;

        public SupplierRequest(Activity activity) {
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
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                InputStream in = httpEntity.getContent();
                InputStreamReader reader = new InputStreamReader(in);
                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    final List<JsonSupplierObject> response
                            = Arrays.asList(gson.fromJson(reader, JsonSupplierObject[].class));
                    onPostSuccess1(response);
                } else {
                    final JsonErrorObject response
                            = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure1(response);
                }
                in.close();
            } catch (Exception ex) {
                onPostFailure1(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private class RawMatRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        /**
         * Loads the item list shown as durian types in the raw material panel.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "items/list";
        public final String TOKEN = h.GetPref("TOKEN");
        public final String DIALOG_MSG = "Loading Durian Types ...";

        private ProgressDialog dialog;

        public RawMatRequest(Activity activity) {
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
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                InputStream in = httpEntity.getContent();
                InputStreamReader reader = new InputStreamReader(in);
                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    final List<JsonRawMatObject> response
                            = Arrays.asList(gson.fromJson(reader, JsonRawMatObject[].class));
                    onPostSuccess2(response);
                } else {
                    final JsonErrorObject response
                            = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure2(response);
                }
                in.close();
            } catch (Exception ex) {
                onPostFailure2(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private class CreateNewTaskRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        /**
         * Creates a GRN task on the server for the selected supplier; success stores its id and
         * number and starts the reader.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "durianops/duriancollections/newtask";
        public final String TOKEN = h.GetPref("TOKEN");
        public final String DIALOG_MSG = "Creating GRN Task...";

        private ProgressDialog dialog;

        public CreateNewTaskRequest(ActivityDurianCollection activity) {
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
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);
                List<NameValuePair> nameValuePairs
                        = new ArrayList<NameValuePair>(2);
                // mSupplierId is read when the request runs, but the spinner is locked by then, so
                // it matches the selection at Start.
                nameValuePairs.add(new BasicNameValuePair("supplierId", mSupplierId));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                InputStream in = httpEntity.getContent();
                InputStreamReader reader = new InputStreamReader(in);
                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    final JsonDurianGrnResultObject response =
                            gson.fromJson(reader, JsonDurianGrnResultObject.class);
                    if (response != null)
                        onPostSuccess4(response);
                    else
                        onPostFailure4("Empty response");
                } else {
                    final JsonErrorObject response =
                            gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure4(response);
                }
                in.close();
            } catch (Exception ex) {
                onPostFailure4(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private class PostWeightRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        /**
         * mGrnId and mWeight are fixed at construction, so a scale line that arrives between the
         * tap and the request run changes neither; mRawMatId is read later in doInBackground.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "durianops/duriancollections/collect/" + mGrnId;
        public final String TOKEN = h.GetPref("TOKEN");
        public final String DIALOG_MSG = "Recording Weight...";
        private final String quantity = mWeight;

        private ProgressDialog dialog;

        public PostWeightRequest(ActivityDurianCollection activity) {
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
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                // Unlike the URL, this form field reads mGrnId again when the request runs.
                nameValuePairs.add(new BasicNameValuePair("grnId", mGrnId));
                // mRawMatId was set by the type tap that built this request, just before it was
                // started.
                nameValuePairs.add(new BasicNameValuePair("itemId", mRawMatId));
                // The stripped scale text, sent as is, for example "85.40".
                nameValuePairs.add(new BasicNameValuePair("quantity", quantity));
                nameValuePairs.add(new BasicNameValuePair("labelSerialNo", ""));
                // The unit is always sent as KG, with the fixed id on the next line; the weight
                // itself carries no unit once the " kg" suffix is stripped.
                nameValuePairs.add(new BasicNameValuePair("unitOfMeasurement", "KG"));
                nameValuePairs.add(new BasicNameValuePair("unitOfMeasurementId", "6c2ccca8-e949-485a-8608-bef7742df1b6"));
                // Sent as the text "true" or "false"; mAccept starts as true and nothing in this
                // class changes it.
                nameValuePairs.add(new BasicNameValuePair("accept", String.valueOf(mAccept)));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                InputStream in = httpEntity.getContent();
                InputStreamReader reader = new InputStreamReader(in);
                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    final JsonDurianLabelObject response =
                            gson.fromJson(reader, JsonDurianLabelObject.class);
                    if (response != null)
                        onPostSuccess5(response);
                    else
                        onPostFailure5("Empty response");
                } else {
                    final JsonErrorObject response =
                            gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure5(response);
                }
                in.close();
            } catch (Exception ex) {
                onPostFailure5(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private class AcceptGrnItemRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        /**
         * Built when the object is created, so rejectGrnItem must be non-null then. AcceptGrnItem
         * creates this only after the check that reads rejectGrnItem.isRejected.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "durianops/duriancollections/accept/" + rejectGrnItem.id;
        public final String TOKEN = h.GetPref("TOKEN");
        public final String DIALOG_MSG = "Processing Acceptance...";
        private ProgressDialog dialog;

        public AcceptGrnItemRequest(ActivityDurianCollection activity) {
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
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);

                // The accept call sends no body; the item is named only by the id in the URL.
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                InputStream in = httpEntity.getContent();
                InputStreamReader reader = new InputStreamReader(in);
                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    // On success the server returns the task's whole item list, which replaces the
                    // grid.
                    final List<JsonDurianGrnItemObject> response =
                            Arrays.asList(gson.fromJson(reader, JsonDurianGrnItemObject[].class));
                    onPostSuccess6(response);
                } else {
                    final JsonErrorObject response =
                            gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure6(response);
                }
                in.close();
            } catch (Exception ex) {
                onPostFailure6(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private class RejectGrnItemRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        /**
         * As with acceptance, the item id is fixed when the object is built from rejectGrnItem.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "durianops/duriancollections/reject/" + rejectGrnItem.id;
        public final String TOKEN = h.GetPref("TOKEN");
        public final String DIALOG_MSG = "Processing Rejection...";
        private ProgressDialog dialog;

        public RejectGrnItemRequest(ActivityDurianCollection activity) {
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
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);
                List<NameValuePair> nameValuePairs
                        = new ArrayList<NameValuePair>(2);
                // The reject remark is always sent as an empty string.
                nameValuePairs.add(new BasicNameValuePair("rejectRemark", ""));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                InputStream in = httpEntity.getContent();
                InputStreamReader reader = new InputStreamReader(in);
                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    final List<JsonDurianGrnItemObject> response =
                            Arrays.asList(gson.fromJson(reader, JsonDurianGrnItemObject[].class));
                    // The returned list replaces the grid, and onPostSuccess7 then closes the
                    // rejection panel.
                    onPostSuccess7(response);
                } else {
                    final JsonErrorObject response =
                            gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure7(response);
                }
                in.close();
            } catch (Exception ex) {
                onPostFailure7(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

}
