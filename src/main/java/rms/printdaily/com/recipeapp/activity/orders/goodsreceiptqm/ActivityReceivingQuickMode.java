/*
 * Runs a quick-mode goods receipt against one purchase order. It loads the digital scales and the
 * order's unfulfilled items, opens a TCP link to the chosen scale, creates a GRN on the server,
 * and requests one GRN item for each non-zero weight the scale reports. Loading is chained: the
 * scale list request binds its spinner and then starts the item request, and only the item
 * request's success shows the Start button. Start validates input, locks the form and runs
 * SocketTask; its connect callback creates the GRN, and each reading passes through
 * onProgressUpdate into CreateNewGrnItemRequest. Completing either discards an empty GRN through
 * CancelGrnRequest and then leaves, or leaves at once; both paths set mHasCompleted so the caller
 * gets RESULT_OK, while isStarted blocks leaving mid-session.
 */
package rms.printdaily.com.recipeapp.activity.orders.goodsreceiptqm;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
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
import rms.printdaily.com.recipeapp.adapter.CustomSpinnerAdapter;
import rms.printdaily.com.recipeapp.adapter.GrnItemQuickModeAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperTcpClient;
import rms.printdaily.com.recipeapp.object.JsonDigitalHardwareObject;
import rms.printdaily.com.recipeapp.object.JsonDurianGrnItemObject;
import rms.printdaily.com.recipeapp.object.JsonDurianLabelObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonGrnObject;
import rms.printdaily.com.recipeapp.object.JsonPurchaseOrderItemObject;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivityReceivingQuickMode extends AppCompatActivity {

    /**
     * Log tag for each raw response line received from the scale in onProgressUpdate.
     */
    private static final String TAG = "GrnQuickMode";
    Button btnStart, btnComplete;
    TextView lblGrnNo, lblSupplierName;
    EditText txtSupplierDoNo;
    Spinner _ddScale, _ddRawMat;
    RecyclerView _grnItemRV = null;
    LinearLayout _grnItemPanel, _lblEmpty;

    /**
     * Static and reassigned: each request task constructor points it at this activity so its
     * ProgressDialog has a window, and onDestroy resets it to the application context if it still
     * refers to this instance; toasts, adapters and resource lookups use whatever value it holds
     * at the time.
     */
    private static Context context;
    /**
     * Created in initData; the preference reads in this class go through the static
     * HelperPrefs.GetPref and SetPref calls rather than this instance.
     */
    private static HelperPrefs helperPrefs;
    /**
     * True from LockControl until UnlockControl; while it is true GoBack only shows a warning, so
     * any path that must finish the activity has to unlock first.
     */
    boolean isStarted = false;

    int SERVER_PORT;    // port of the selected digital scale
    String SERVER_IP;   // IP address of the selected digital scale

    // tcp client for communication with the server
    HelperTcpClient mTcpClient;

    // Items and Digital Scales that bind to the spinners
    List<JsonPurchaseOrderItemObject> _rawmatList;
    /**
     * Filled by onPostSuccess; the scale spinner's position N maps to element N of this list,
     * which the selection listener, getSelectedScale and setDefaultScale all rely on.
     */
    List<JsonDigitalHardwareObject> _scaleList;

    GrnItemQuickModeAdapter _grnItemAdapter = null;
    /**
     * Item last tapped in a grid built by onPostSuccess6 or onPostSuccess7, reset to null whenever
     * those rebuild the grid; AcceptGrnItem, RejectGrnItem and the URLs of their request tasks
     * dereference it, so it must be set before either runs.
     */
    JsonDurianGrnItemObject rejectGrnItem = null;
    /**
     * Starts empty in initData and is replaced by the server's full list in onPostSuccess3;
     * CompleteTask uses its size to choose between discarding the GRN and finishing directly.
     */
    List<JsonDurianGrnItemObject> grnItems;

    // properties for communication
    String mPoId = "";
    String mPoNo = "";
    /**
     * Id of the selected scale; it stays empty until a scale is chosen, which ValidateInput
     * reports, and it is the value saved under LAST_USE_DIGITALSCALE.
     */
    String mDeviceId = "";
    String mSupplierId = "";
    String mSupplierName = "";
    /**
     * Copied from the text field by ValidateInput and sent as supplierDoNo when the GRN document
     * is created.
     */
    String mSupplierDoNo = "";
    /**
     * Set only by the item spinner's selection listener, so it is empty until that listener first
     * fires.
     */
    String mRawMatId = "";
    /**
     * Empty until onPostSuccess2 stores the created GRN's id; the item and cancel request URLs
     * embed it, onProgressUpdate's error path checks it to choose between completing and
     * unlocking, and both completion paths reset it to empty.
     */
    String mGrnId = "";
    String mGrnNo = "";
    /**
     * Last scale reading with the unit text removed, kept as a string and sent as the item
     * quantity; the initial value fails isNonZeroNumber, so it alone never creates an item.
     */
    String mWeight = "0.0";
    Boolean mAccept = true;
    /**
     * Chooses RESULT_OK over RESULT_CANCELED in GoBack; StartTask clears it and the two completion
     * paths set it.
     */
    Boolean mHasCompleted = false;
    /**
     * Written by SocketTask's callbacks as the scale link opens, fails or stops.
     */
    Boolean mIsConnected = false;
    Boolean mIsConnecting = false;

    /**
     * flags is kept in a field so the visibility listener in SetFullScreen can reapply the same
     * immersive set later.
     */
    private int currentApiVersion, flags;

    /**
     * HelperLocale.updateConfig runs at construction, before onCreate and before any view is
     * inflated.
     */
    public ActivityReceivingQuickMode() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts as the application context; each request task constructor later replaces it with
        // this activity.
        context = getApplicationContext();
        // Must come first: SetFullScreen is what calls setContentView, so initControl's
        // findViewById calls need it, and initData needs the views and toolbar that initControl
        // sets up.
        SetFullScreen();

        initControl();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only if it still points at this activity, so a value set by
        // another instance is left alone.
        if (context == this) {
            context = getApplicationContext();
        }
        // Leaving other than through GoBack must not keep the scale connection open.
        if (mTcpClient != null) {
            mTcpClient.stopClient();
        }
        super.onDestroy();
    }

    /**
     * Hides the soft keyboard when a touch is released or moved outside the focused EditText;
     * editors whose class name starts with android.webkit are skipped.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        if ( v != null &&
                (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) &&
                v instanceof EditText &&
                !v.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Converts raw screen coordinates into the view's parent coordinates: with the field
            // at screen x 100 and left 20, a touch at raw x 50 gives 50 + 20 - 100 = -30, which is
            // left of 20, so the keyboard closes.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
        }
        // The event is always passed on, so the touched view still receives it after the keyboard
        // is hidden.
        return super.dispatchTouchEvent( ev );
    }

    /**
     * Removes the title bar, makes the window fullscreen and inflates the layout, then keeps the
     * system bars hidden on KitKat and later.
     */
    private void SetFullScreen(){

        // requestWindowFeature has to run before setContentView, so the title bar is dropped
        // before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_grn_quickmode);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                 View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                 View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // The immersive flag exists from KitKat on; older devices keep only the window-level
        // FLAG_FULLSCREEN.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT){
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override public void onSystemUiVisibilityChange(int visibility) {
                    // When the system clears the fullscreen bit, for example after the user swipes
                    // in from an edge, the saved flags are applied again so the bars hide once
                    // more.
                    if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) { decorView.setSystemUiVisibility(flags); }
                }
            });
        }
    }

    private void initControl(){

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The navigation arrow goes through GoBack, so it is refused while a session is running.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> GoBack());

        lblGrnNo = (TextView) findViewById(R.id.lbl_grn_no);
        lblSupplierName = (TextView) findViewById(R.id.lbl_supplier_name);
        txtSupplierDoNo = (EditText) findViewById(R.id.txt_supplier_do_no);
        btnStart = (Button) findViewById(R.id.btn_start);
        btnComplete = (Button) findViewById(R.id.btn_complete);
        _ddScale = (Spinner) findViewById(R.id.dd_smartscale);
        _ddRawMat = (Spinner) findViewById(R.id.dd_rawmat);
        _grnItemRV = (RecyclerView) findViewById(R.id.lst_grn_items);
        _grnItemPanel = (LinearLayout) findViewById(R.id.pnl_grn_items);
        _lblEmpty = (LinearLayout) findViewById(R.id.empty_view);

        // Start runs validation and opens the scale session; Complete asks for confirmation before
        // anything is sent.
        btnStart.setOnClickListener(view -> StartTask());
        btnComplete.setOnClickListener(view -> ShowCompleteConfirmation());

        _ddScale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Copies the chosen scale's id, IP and port into the connection fields and saves
                // its id as the preferred scale.
                JsonDigitalHardwareObject smartScale = _scaleList.get(arg2);
                mDeviceId = smartScale.id;
                SERVER_IP = smartScale.ipAddress;
                SERVER_PORT = smartScale.port;
                HelperPrefs.SetPref("LAST_USE_DIGITALSCALE", mDeviceId);
                // setDefaultScale finds the id just saved and settles on the same position and
                // connection values.
                setDefaultScale();
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        _ddRawMat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // mRawMatId stays empty until this fires; ValidateInput reports that as a missing
                // Receiving Item.
                JsonPurchaseOrderItemObject rawmat = _rawmatList.get(arg2);
                mRawMatId = rawmat.itemId;
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    private void initData(){
        // The launching intent must carry extras with poId, poNo, supplierId and supplierName;
        // these drive the title, the item URL and the GRN request.
        Bundle arguments = getIntent().getExtras();
        mPoId = arguments.getString("poId");
        mPoNo = arguments.getString("poNo");
        mSupplierId = arguments.getString("supplierId");
        mSupplierName = arguments.getString("supplierName");
        grnItems = new ArrayList<>();
        lblSupplierName.setText(mSupplierName);

        helperPrefs = new HelperPrefs(context);
        getSupportActionBar().setTitle("GRN: "+ mPoNo);
        getSupportActionBar().setSubtitle("(Quick Mode)");

        // Starts the loading chain: scales first, then unfulfilled items from onPostSuccess, and
        // only then the Start button.
        SmartScaleRequest req = new SmartScaleRequest(this);
        req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Accept the selected GRN item if it is currently rejected
    private void AcceptGrnItem(){
        // Sends nothing unless the tapped item is currently rejected; RejectGrnItem applies the
        // opposite test, so each request only asks for a change of state.
        if(rejectGrnItem.isRejected){
            new AcceptGrnItemRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void RejectGrnItem(){
        if(!rejectGrnItem.isRejected){
            new RejectGrnItemRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // show confirm dialog for complete GRN task
    private void ShowCompleteConfirmation(){

        // Only Confirm continues to CompleteTask; Cancel just closes the dialog and leaves the
        // session running.
        final Dialog dialog = new Dialog(ActivityReceivingQuickMode.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        dialog.setContentView(R.layout.dialog_confirmation);
        TextView lblTitle = (TextView) dialog.findViewById(R.id.lbl_title);
        Button confirm = (Button) dialog.findViewById(R.id.btn_confirm);
        Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        lblTitle.setText("Confirm Complete?");
        confirm.setOnClickListener(v -> {
            dialog.dismiss();
            CompleteTask();
        });
        cancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();

    }

    // Validate user input fields
    private boolean ValidateInput(){

        // Checks all three fields instead of stopping at the first gap, so one toast lists every
        // missing field; with the D/O number and item both empty it lists two lines, and trim
        // drops the final newline.
        boolean isValid = true;
        String errMsgs = "";

        // Also stores the D/O number that CreateNewGrnRequest sends, so this must run before a GRN
        // is created.
        mSupplierDoNo = txtSupplierDoNo.getText().toString();
        if(mSupplierDoNo.equals("")){
            txtSupplierDoNo.setError("*"+getString(R.string.required));
            errMsgs += "- Supplier D/O Number.\n";
            isValid = false;
        }
        if(mRawMatId.equals("")){
            errMsgs += "- Receiving Item.\n";
            isValid = false;
        }
        if(mDeviceId.equals("")){
            errMsgs += "- Digital Hardware.\n";
            isValid = false;
        }

        // The toast is shown only when at least one field failed, which matches isValid being
        // false.
        if(!errMsgs.equals("")) {
            DialogUtils.toast(context, Utils.Message.ERROR, "The following field(s) are required:\n" + errMsgs.trim(), Toast.LENGTH_LONG);
        }

        return isValid;
    }

    private void StartTask(){

        // The form is locked before connecting so the scale, item and D/O number cannot change
        // while the GRN is built from them.
        if(!ValidateInput()) return;
        LockControl();

        // Reads _scaleList at the spinner position; Start is visible only after the scale and item
        // loads have both succeeded.
        String deviceName = getSelectedScale();

        DialogUtils.toast(context, Utils.Message.INFO, "Connecting to ["+deviceName+"]...", Toast.LENGTH_SHORT);

        // Run task to connect to selected Digital Scale
        mHasCompleted = false;
        // mHasCompleted is cleared above so a session that fails after starting returns
        // RESULT_CANCELED. execute() uses AsyncTask's default serial executor, while the HTTP
        // requests of the session use executeOnExecutor with the thread pool so they can run
        // beside this task.
        new SocketTask().execute();
    }

    private void CompleteTask(){

        // An empty grnItems means no reading was recorded, so the GRN is discarded on the server
        // and onPostSuccess4 finishes; if that request fails only a toast appears and the form
        // stays locked.
        if(grnItems.size() == 0){
            new CancelGrnRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else {

            // Update UI & complete task
            UnlockControl();
            _grnItemPanel.setVisibility(View.GONE);
            _grnItemRV.setAdapter(null);
            // The toast reads mGrnNo before it is cleared below.
            DialogUtils.toast(context, Utils.Message.SUCCESS, "GRN [" + mGrnNo + "] is completed.", Toast.LENGTH_SHORT);

            mHasCompleted = true;
            lblGrnNo.setText(getString(R.string.grn_auto_generated));
            mGrnId = "";
            mGrnNo = "";

            // GoBack finishes here only because UnlockControl above cleared isStarted; without it
            // the in-progress warning would show instead.
            GoBack();
        }
    }

    /**
     * Leaves btnComplete alone; it becomes visible only in onPostSuccess2 once a GRN exists.
     */
    private void LockControl(){
        _ddScale.setEnabled(false);
        _ddRawMat.setEnabled(false);
        txtSupplierDoNo.setEnabled(false);
        btnStart.setVisibility(View.GONE);
        isStarted = true;
    }

    private void UnlockControl(){
        _ddScale.setEnabled(true);
        _ddRawMat.setEnabled(true);
        txtSupplierDoNo.setEnabled(true);
        // Start is enabled as well as shown again for the next session.
        btnStart.setEnabled(true);
        btnStart.setVisibility(View.VISIBLE);
        // Hiding Complete means a new Start is needed before another completion can be requested.
        btnComplete.setVisibility(View.GONE);
        isStarted = false;
    }

    //Go back to previous activity
    private void GoBack(){

        // Refuses to leave while a session runs; otherwise returns the result chosen by
        // mHasCompleted and closes the scale link.
        if(!isStarted) {

            int result = mHasCompleted ? RESULT_OK : RESULT_CANCELED;
            // For an activity embedded in a parent, the result is set on the parent so it reaches
            // the caller; the launching intent is returned as the result data.
            if (getParent() == null) {
                setResult(result, getIntent());
            } else {
                getParent().setResult(result, getIntent());
            }

            // Close connection with the server
            if (mTcpClient != null) {
                // Stopping the client here means no further readings are handled once finish is
                // called.
                mTcpClient.stopClient();
            }

            finish();
        }else{
            DialogUtils.toast(context, Utils.Message.WARNING, "GRN Receiving in progress, cannot navigate away.", Toast.LENGTH_SHORT);
        }

    }

    //region Private Helper Methods
    private ArrayList<String> getScaleList(List<JsonDigitalHardwareObject> scaleList){
        ArrayList<String> strList = new ArrayList<>();
        // Labels are added in list order, so spinner position N always corresponds to element N of
        // the source list.
        for (int i = 0; i < scaleList.size(); i++){
            strList.add(scaleList.get(i).description);
        }
        return strList;
    }

    private ArrayList<String> getRawMatList(List<JsonPurchaseOrderItemObject> rawmatList){
        ArrayList<String> strList = new ArrayList<>();
        for (int i = 0; i < rawmatList.size(); i++){
            strList.add(rawmatList.get(i).itemDescription);
        }
        return strList;
    }

    private String getSelectedScale(){
        // Needs a loaded scale list and a current selection, since the spinner position is used
        // directly as the list index.
        return _scaleList.get(_ddScale.getSelectedItemPosition()).description;
    }

    private static boolean isNonZeroNumber(String s){
        try {
            // Returns false for non-numeric text and for any zero form: 1.25 gives true, while
            // 0.00 and abc give false.
            return Double.parseDouble(s) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Selects the preferred scale by id and copies its id, IP and port into the connection fields;
     * with no saved id, or a saved id no longer in the list, index 0 is used. For ids A, B, C and
     * a saved B it selects position 1. Index 0 assumes a non-empty list, which onPostSuccess
     * checks before calling.
     */
    private void setDefaultScale(){
        boolean isFound = false;

        //Select default value from preference. If not found, select first value
        if(HelperPrefs.GetPref("LAST_USE_DIGITALSCALE") == null
                || HelperPrefs.GetPref("LAST_USE_DIGITALSCALE").equals("")) {
            _ddScale.setSelection(0);
            mDeviceId = _scaleList.get(0).id;
            SERVER_IP = _scaleList.get(0).ipAddress;
            SERVER_PORT = _scaleList.get(0).port;
        }else{

            String val = HelperPrefs.GetPref("LAST_USE_DIGITALSCALE");
            for (int i=0; i<_scaleList.size(); i++){
                // The first matching id wins and the loop stops there.
                if(_scaleList.get(i).id.equals(val)) {
                    _ddScale.setSelection(i);
                    mDeviceId = _scaleList.get(i).id;
                    SERVER_IP = _scaleList.get(i).ipAddress;
                    SERVER_PORT = _scaleList.get(i).port;
                    isFound = true;
                    break;
                }
            }

            if(!isFound){
                _ddScale.setSelection(0);
                mDeviceId = _scaleList.get(0).id;
                SERVER_IP = _scaleList.get(0).ipAddress;
                SERVER_PORT = _scaleList.get(0).port;
            }
        }
    }

    // Background task to connect to the selected digital scale
    private class SocketTask extends AsyncTask<String, String, HelperTcpClient> {

        @Override
        protected HelperTcpClient doInBackground(String... message) {

            // mTcpClient is assigned on this background thread and later read by UI-thread code
            // such as GoBack, onDestroy and the failure callbacks.
            mIsConnecting = true;
            //we create a TCPClient object and method as interface
            mTcpClient = new HelperTcpClient(SERVER_IP, SERVER_PORT,

                    // Success callback. When connection to smart scale is established
                    () -> runOnUiThread(() -> {
                        mIsConnected = true;
                        mIsConnecting = false;
                        DialogUtils.toast(context, Utils.Message.SUCCESS, "Connected to ["+ getSelectedScale() +"] successfully. Creating new GRN document...", Toast.LENGTH_SHORT);
                        // The GRN document is created only after the scale answers, so a scale
                        // that cannot be reached never leaves a new GRN on the server.
                        new CreateNewGrnRequest(ActivityReceivingQuickMode.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }),

                    // Failure callback. When the action fails, this method below will execute.
                    () -> runOnUiThread(() -> {
                        // Connection failed before any GRN exists: the client is stopped and the
                        // form unlocked so another scale can be chosen and Start pressed again.
                        if (mTcpClient != null) {
                            mTcpClient.stopClient();
                        }
                        mIsConnected = false;
                        mIsConnecting = false;
                        DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.error_connect_digital_scale), Toast.LENGTH_LONG);
                        UnlockControl();
                    }),

                    // Response callback. This method runs whenever data is sent from the Digital Scale.
                    s -> publishProgress(s),

                    // OnStop callback. This method runs when the connection with the Digital Scale is
                    // terminated.
                    s -> runOnUiThread(() -> {
                        if (mTcpClient != null) {
                            mTcpClient.stopClient();
                        }
                        mIsConnected = false;
                        mIsConnecting = false;
                        // A stop message equal to socket closed in any letter case, such as Socket
                        // Closed, shows no error toast; any other message is shown with the error
                        // prefix.
                        if(!s.toLowerCase().equals("socket closed")) {
                            DialogUtils.toast(context, Utils.Message.ERROR, "Failed to receive data from Digital Hardware. Error: "+ s, Toast.LENGTH_LONG);
                        }
                        UnlockControl();
                    })
            );

            // The response callback hands each line to publishProgress, so onProgressUpdate
            // processes it on the UI thread; doInBackground itself returns null and the callbacks
            // drive the session.
            mTcpClient.run();

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            Log.d(TAG, "Reponse: "+ values[0]);
            // Only the first published value is used; each response line arrives as its own
            // update.
            String msg = values[0];

            if(msg != null){

                // Filter out unused text from response
                msg = msg.trim();
                // A reading such as 12.50 kg with surrounding spaces becomes 12.50: trim runs
                // first so the unit suffix is at the very end when it is removed.
                msg = msg.replace(" kg", "");
                mWeight = msg;

                // Create new GRN item if response value is a non-zero number
                if (!mWeight.equals("") && isNonZeroNumber(mWeight)) {

                    // Zero or non-numeric readings, such as 0.00 from an empty scale, are skipped,
                    // so only a real weight starts an item request.
                    try{
                        // Each qualifying reading starts its own request, so two quick readings
                        // produce two separate item requests, each with its own quantity.
                        new CreateNewGrnItemRequest(ActivityReceivingQuickMode.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } catch (Exception e){

                        // Reached only when building or starting the request throws; HTTP and
                        // parse errors are reported later through onPostFailure3. With a GRN
                        // already created the session is completed, otherwise the form is simply
                        // unlocked.
                        if (mTcpClient != null) {
                            mTcpClient.stopClient();
                        }
                        e.printStackTrace();
                        mIsConnected = false;

                        if(!mGrnId.equals("")){
                            CompleteTask();
                        }else {
                            UnlockControl();
                        }

                        DialogUtils.toast(context, Utils.Message.ERROR, "Failed to receive data from Digital Hardware. Error: "+ e.getMessage(), Toast.LENGTH_LONG);
                    }
                }
            }
        }

    }

    // Event handler for data bindings on Item Spinner
    private void onPostSuccess1(final List<JsonPurchaseOrderItemObject> resObj){
        // Binds the item spinner; its first selection sets mRawMatId through the listener from
        // initControl.
        runOnUiThread(() -> {
            _rawmatList = resObj;

            CustomSpinnerAdapter rawmatSpinnerAdapter = new CustomSpinnerAdapter(context, getRawMatList(_rawmatList), 35, 20, "#0000FF", 35, 20, "#000000");
            // attaching data adapter to spinner
            _ddRawMat.setAdapter(rawmatSpinnerAdapter);

            // Start becomes visible only here, after both the scale list and the item list have
            // loaded.
            btnStart.setVisibility(View.VISIBLE);
        });
    }

    private void onPostFailure1(final JsonErrorObject errObj){
        runOnUiThread(() -> {
            DialogUtils.toast(context, Utils.Message.ERROR, "Failed to load GRN Items.\n"+errObj.message, Toast.LENGTH_LONG);
        });
    }

    /**
     * Plain-text variant, used when an exception rather than an error response ended the request.
     */
    private void onPostFailure1(final String errorMessage){
        runOnUiThread(() -> {
            DialogUtils.toast(context, Utils.Message.ERROR, "Failed to load GRN Items.\n"+errorMessage, Toast.LENGTH_LONG);
        });
    }

    /**
     * Fetches the order's unfulfilled items. Field initializers run before the constructor body,
     * so SERVER_URL and TOKEN are built from the context, mPoId and stored token current at
     * construction.
     */
    private class LoadPoItemsRequest extends AsyncTask<String, String, String> {

        HelperPrefs helperPrefs = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "purchaseorders/" + mPoId + "/items/unfulfilled";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading_grn_items) +" ...";

        private ProgressDialog dialog;
        public LoadPoItemsRequest(Activity activity) {
            // Points the shared static context at this activity so the ProgressDialog is attached
            // to an activity window.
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
            // Skips dismissal once the activity is destroyed; the success or failure callback was
            // already posted to the UI thread from doInBackground before this runs.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            HttpClient httpClient = new DefaultHttpClient();
            InputStream is = null;
            try {

                HttpGet httpGet = new HttpGet(SERVER_URL);
                // The stored token is sent as a basic Authorization header, the same way in every
                // request task here.
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                is = httpEntity.getContent();
                Reader reader = new InputStreamReader(is);

                Gson gson = new GsonBuilder().create();
                // Only status 200 counts as success; the JSON array is wrapped into a fixed-size
                // list by Arrays.asList.
                if (statusLine.getStatusCode() == 200) {
                    List<JsonPurchaseOrderItemObject> tmlist = Arrays.asList(gson.fromJson(reader, JsonPurchaseOrderItemObject[].class));
                    onPostSuccess1(tmlist);
                } else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    // An empty error body makes Gson return null, and a body without a message
                    // leaves it null; either way the status line text, for example HTTP/1.1 500
                    // Internal Server Error, becomes the message.
                    if (resObj == null) resObj = new JsonErrorObject();
                    if (resObj.message == null) resObj.message = statusLine.toString();
                    onPostFailure1(resObj);
                }

            } catch (Exception e) {
                // Network and parse errors fall back to the exception's toString when it carries
                // no message, so the toast never shows a bare null.
                onPostFailure1(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    // Runs on every path: the stream is closed quietly and the connection manager
                    // shut down, since each request builds its own client.
                    if (is != null) is.close();
                } catch (IOException ignored) {
                }
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }
    //endregion

    //region SmartScale Section
    // Event handler for data bindings on SmartScale Spinner
    private void onPostSuccess(final List<JsonDigitalHardwareObject> resObj){
        runOnUiThread(() -> {
            _scaleList = resObj;
            CustomSpinnerAdapter smartscaleSpinnerAdapter = new CustomSpinnerAdapter(context, getScaleList(_scaleList), 35, 20, "#0000FF", 35, 20, "#000000");
            // attaching data adapter to spinner
            _ddScale.setAdapter(smartscaleSpinnerAdapter);

            // Set default value for the spinner
            try {
                // setDefaultScale reads index 0, so an empty list skips it; any exception during
                // the default selection is swallowed.
                if (_scaleList.size() > 0) {
                    setDefaultScale();
                }
            } catch(Exception e){
                // Do nothing
            } finally{
                // Inside the lambda this is still the activity. The finally block makes the item
                // load run whether or not a default scale could be chosen.
                LoadPoItemsRequest itemRequest = new LoadPoItemsRequest(this);
                itemRequest.execute();
            }
        });
    }

    private void onPostFailure(final JsonErrorObject errObj){
        runOnUiThread(() -> {
            DialogUtils.toast(context, Utils.Message.ERROR, "Failed to load Digital Hardware list.\n"+errObj.message, Toast.LENGTH_LONG);
        });
    }
    private void onPostFailure(final String errorMessage){
        runOnUiThread(() -> {
            DialogUtils.toast(context, Utils.Message.ERROR, "Failed to load Digital Hardware list.\n"+errorMessage, Toast.LENGTH_LONG);
        });
    }

    /**
     * Same request pattern as LoadPoItemsRequest against the hardware list endpoint; its success
     * binds the scale spinner and starts the item load.
     */
    private class SmartScaleRequest extends AsyncTask<String, String, String> {

        HelperPrefs helperPrefs = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "digitalhardwares/list";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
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
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            HttpClient httpClient = new DefaultHttpClient();
            InputStream is = null;
            try {

                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                is = httpEntity.getContent();
                Reader reader = new InputStreamReader(is);

                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == 200) {
                    // A 200 body must be a JSON array of hardware objects; its order becomes the
                    // spinner order.
                    List<JsonDigitalHardwareObject> tmlist = Arrays.asList(gson.fromJson(reader, JsonDigitalHardwareObject[].class));
                    onPostSuccess(tmlist);
                } else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    if (resObj == null) resObj = new JsonErrorObject();
                    if (resObj.message == null) resObj.message = statusLine.toString();
                    onPostFailure(resObj);
                }

            } catch (Exception e) {
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (is != null) is.close();
                } catch (IOException ignored) {
                }
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }
    //endregion

    //region GRN Section
    // Event handler for the newly created GRN document
    private void onPostSuccess2(final JsonGrnObject resObj){
        runOnUiThread(() -> {

            // The id stored here is the one later item and cancel URLs embed; until it is set no
            // item request is meaningful.
            mGrnId = resObj.id;
            mGrnNo = resObj.receivingNo;
            lblGrnNo.setText(mGrnNo);

            DialogUtils.toast(context, Utils.Message.SUCCESS, "New GRN created ["+mGrnNo+"].", Toast.LENGTH_SHORT);

            // Complete and the item panel appear only once a GRN exists, so completion always
            // refers to a created document.
            btnComplete.setVisibility(View.VISIBLE);
            _grnItemPanel.setVisibility(View.VISIBLE);
        });
    }

    private void onPostFailure2(final JsonErrorObject resObj){
        runOnUiThread(() -> {
            // Unlocks the form so the user can correct input and press Start again.
            UnlockControl();
            DialogUtils.toast(context, Utils.Message.ERROR, "Failed to create new GRN Task. " + resObj.message, Toast.LENGTH_LONG);
        });
    }
    private void onPostFailure2(final String errorMessage){
        runOnUiThread(() -> {
            UnlockControl();
            DialogUtils.toast(context, Utils.Message.ERROR, "Failed to create new GRN Task. " + errorMessage, Toast.LENGTH_LONG);
        });
    }

    /**
     * Creates the GRN document for the purchase order once the scale has connected.
     */
    private class CreateNewGrnRequest extends AsyncTask<String, String, String> {

        HelperPrefs helperPrefs = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "receivings/quickmode/create";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Creating GRN Document...";

        private ProgressDialog dialog;
        public CreateNewGrnRequest(ActivityReceivingQuickMode activity) {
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
            InputStream is = null;
            try {

                HttpPost httpPost =  new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);

                List<NameValuePair> nameValues = new ArrayList<NameValuePair>(2);
                nameValues.add(new BasicNameValuePair("purchaseOrderId", mPoId));
                nameValues.add(new BasicNameValuePair("supplierDoNo", mSupplierDoNo));
                // Sends the order id and the validated D/O number as a UTF-8 form body.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValues, "UTF-8"));

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                is = httpEntity.getContent();
                Reader reader = new InputStreamReader(is);

                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == 200) {
                    JsonGrnObject tmObj = gson.fromJson(reader, JsonGrnObject.class);
                    // A 200 with an empty body makes Gson return null, which is reported as Empty
                    // response instead of being treated as success.
                    if (tmObj != null) onPostSuccess2(tmObj);
                    else onPostFailure2("Empty response");
                } else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    if (resObj == null) resObj = new JsonErrorObject();
                    if (resObj.message == null) resObj.message = statusLine.toString();
                    onPostFailure2(resObj);
                }

            } catch (Exception e) {
                onPostFailure2(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (is != null) is.close();
                } catch (IOException ignored) {
                }
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }
    //endregion

    //region GRN Item Section
    // Event handler for data bindings on GRN Items Listview
    private void onPostSuccess3(final JsonDurianLabelObject resObj){
        runOnUiThread(() -> {

            // Replaces grnItems with the server's full list, so CompleteTask's emptiness check
            // reflects what the server recorded.
            grnItems = resObj.grnItems;

            if(grnItems.size() > 0) {
                // Tapping an item does nothing in this grid; only the grids built by
                // onPostSuccess6 and onPostSuccess7 record a tapped item.
                _grnItemAdapter = new GrnItemQuickModeAdapter(grnItems, context, (item, position) -> {
                });
                _grnItemRV.setAdapter(_grnItemAdapter);
                // Four columns; scrolling to the last index brings the newest item into view, and
                // the size check above keeps that index from being -1.
                _grnItemRV.setLayoutManager(new GridLayoutManager(context, 4));
                _grnItemRV.scrollToPosition(_grnItemAdapter.getItemCount() - 1);

                _lblEmpty.setVisibility(View.GONE);
            }
            else{
                // Clearing the adapter and showing the empty view stops an earlier grid from
                // staying on screen.
                _grnItemRV.setAdapter(null);
                _lblEmpty.setVisibility(View.VISIBLE);
            }

        });
    }

    private void onPostFailure3(final JsonErrorObject resObj){
        runOnUiThread(() -> DialogUtils.toast(context, Utils.Message.ERROR, "Failed to record new item.\n"+resObj.message, Toast.LENGTH_LONG));
    }
    private void onPostFailure3(final String errorMessage){
        runOnUiThread(() -> DialogUtils.toast(context, Utils.Message.ERROR, "Failed to record new item.\n"+errorMessage, Toast.LENGTH_LONG));
    }

    /**
     * Sends one weight reading as a GRN item and gets back an object whose grnItems list is the
     * GRN's full item list, which onPostSuccess3 binds.
     */
    private class CreateNewGrnItemRequest extends AsyncTask<String, String, String> {

        HelperPrefs helperPrefs = new HelperPrefs(context);
        /**
         * The URL takes mGrnId when the request is constructed, so a GRN must already exist.
         * mWeight is also taken at construction; mRawMatId is read only when the request runs.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "receivings/quickmode/newitem/" + mGrnId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Recording New Item...";
        private final String quantity = mWeight;

        private ProgressDialog dialog;
        public CreateNewGrnItemRequest(ActivityReceivingQuickMode activity) {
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
            InputStream is = null;
            try {

                HttpPost httpPost =  new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);

                List<NameValuePair> nameValues = new ArrayList<NameValuePair>(2);
                nameValues.add(new BasicNameValuePair("itemId", mRawMatId));
                nameValues.add(new BasicNameValuePair("quantity", quantity));
                nameValues.add(new BasicNameValuePair("unitOfMeasurementId", "6c2ccca8-e949-485a-8608-bef7742df1b6"));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValues));

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                is = httpEntity.getContent();
                Reader reader = new InputStreamReader(is);

                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == 200) {
                    // A null result from an empty 200 body is reported as Empty response, so
                    // onPostSuccess3 always receives an object.
                    JsonDurianLabelObject tmlist = gson.fromJson(reader, JsonDurianLabelObject.class);
                    if (tmlist != null) onPostSuccess3(tmlist);
                    else onPostFailure3("Empty response");
                } else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    if (resObj == null) resObj = new JsonErrorObject();
                    if (resObj.message == null) resObj.message = statusLine.toString();
                    onPostFailure3(resObj);
                }

            } catch (Exception e) {
                onPostFailure3(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (is != null) is.close();
                } catch (IOException ignored) {
                }
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }
    //endregion

    //region Complete GRN Section
    // Event handler for the cancelled empty GRN document
    private void onPostSuccess4(){
        // Runs after the server has discarded the empty GRN and mirrors CompleteTask's other
        // branch: unlock first so GoBack can finish with RESULT_OK.
        runOnUiThread(() -> {

            // Update UI & complete task
            UnlockControl();
            _grnItemPanel.setVisibility(View.GONE);
            _grnItemRV.setAdapter(null);
            // The toast reads mGrnNo before it is cleared below.
            DialogUtils.toast(context, Utils.Message.SUCCESS, "GRN ["+mGrnNo+"] is completed.", Toast.LENGTH_SHORT);

            mHasCompleted = true;
            lblGrnNo.setText(getString(R.string.grn_auto_generated));
            mGrnId = "";
            mGrnNo = "";

            GoBack();
        });
    }

    private void onPostFailure4(final JsonErrorObject resObj){
        runOnUiThread(() -> DialogUtils.toast(context, Utils.Message.ERROR, "Failed to Cancel GRN document.\n"+resObj.message, Toast.LENGTH_LONG));
    }
    private void onPostFailure4(final String errorMessage){
        runOnUiThread(() -> DialogUtils.toast(context, Utils.Message.ERROR, "Failed to Cancel GRN document.\n"+errorMessage, Toast.LENGTH_LONG));
    }

    private class CancelGrnRequest extends AsyncTask<String, String, String> {

        HelperPrefs helperPrefs = new HelperPrefs(context);
        /**
         * The URL embeds mGrnId when the task is constructed in CompleteTask, so it targets the
         * GRN of the current session.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "receivings/cancel/" + mGrnId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Discarding GRN Document...";

        private ProgressDialog dialog;
        public CancelGrnRequest(ActivityReceivingQuickMode activity) {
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
            InputStream is = null;
            try {

                // Posts with no body; the endpoint is chosen entirely by the URL.
                HttpPost httpPost =  new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                is = httpEntity.getContent();
                Reader reader = new InputStreamReader(is);

                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == 200) {
                    // Any 200 counts as success and the response body is not read.
                    onPostSuccess4();
                } else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    if (resObj == null) resObj = new JsonErrorObject();
                    if (resObj.message == null) resObj.message = statusLine.toString();
                    onPostFailure4(resObj);
                }

            } catch (Exception e) {
                onPostFailure4(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (is != null) is.close();
                } catch (IOException ignored) {
                }
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }
    //endregion

    //region Accept/Reject Section
    // Event handler for data bindings on GRN Items Listview
    private void onPostSuccess6(List<JsonDurianGrnItemObject> resObj){
        // Rebuilds the grid from the returned list and clears rejectGrnItem, so a selection from
        // the previous grid is forgotten; the new adapter's click callback stores the tapped item
        // for the next accept or reject.
        runOnUiThread(() -> {
            rejectGrnItem = null;
            _grnItemAdapter = new GrnItemQuickModeAdapter(resObj, context, (item, position) -> {
                rejectGrnItem = item;
            });
            _grnItemRV.setAdapter(_grnItemAdapter);
            _grnItemRV.setLayoutManager(new GridLayoutManager(context, 4));
            _grnItemRV.scrollToPosition(_grnItemAdapter.getItemCount() - 1);
        });
    }

    private void onPostFailure6(final JsonErrorObject resObj){
        // Failure messages here use Toast directly instead of DialogUtils.
        runOnUiThread(() -> Toast.makeText(context, "Failed to accept GRN Item.\n" + resObj.message, Toast.LENGTH_LONG).show());
    }
    private void onPostFailure6(final String errorMessage){
        runOnUiThread(() -> Toast.makeText(context, "Failed to accept GRN Item.\n" + errorMessage, Toast.LENGTH_LONG).show());
    }

    private class AcceptGrnItemRequest extends AsyncTask<String, String, String> {

        HelperPrefs helperPrefs = new HelperPrefs(context);
        /**
         * rejectGrnItem.id is read while the task is constructed, so an item must already be
         * tapped; the request posts no body and a 200 returns the refreshed item array.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "durianops/duriancollections/accept/" + rejectGrnItem.id;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Processing Acceptance...";

        private ProgressDialog dialog;
        public AcceptGrnItemRequest(ActivityReceivingQuickMode activity) {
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
            InputStream is = null;
            try {

                HttpPost httpPost =  new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                is = httpEntity.getContent();
                Reader reader = new InputStreamReader(is);

                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == 200) {
                    List<JsonDurianGrnItemObject> tmlist = Arrays.asList(gson.fromJson(reader, JsonDurianGrnItemObject[].class));
                    onPostSuccess6(tmlist);
                } else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    if (resObj == null) resObj = new JsonErrorObject();
                    if (resObj.message == null) resObj.message = statusLine.toString();
                    onPostFailure6(resObj);
                }

            } catch (Exception e) {
                onPostFailure6(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (is != null) is.close();
                } catch (IOException ignored) {
                }
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }


    // Event handler for data bindings on GRN Items Listview
    private void onPostSuccess7(List<JsonDurianGrnItemObject> resObj){
        // Same grid rebuild as onPostSuccess6; only the failure messages of the accept and reject
        // flows differ.
        runOnUiThread(() -> {
            rejectGrnItem = null;
            _grnItemAdapter = new GrnItemQuickModeAdapter(resObj, context, (item, position) -> {
                rejectGrnItem = item;
            });
            _grnItemRV.setAdapter(_grnItemAdapter);
            _grnItemRV.setLayoutManager(new GridLayoutManager(context, 4));
            _grnItemRV.scrollToPosition(_grnItemAdapter.getItemCount() - 1);
        });
    }

    private void onPostFailure7(final JsonErrorObject resObj){
        runOnUiThread(() -> Toast.makeText(context, "Failed to reject GRN Item.\n" + resObj.message, Toast.LENGTH_LONG).show());
    }
    private void onPostFailure7(final String errorMessage){
        runOnUiThread(() -> Toast.makeText(context, "Failed to reject GRN Item.\n" + errorMessage, Toast.LENGTH_LONG).show());
    }

    private class RejectGrnItemRequest extends AsyncTask<String, String, String> {

        HelperPrefs helperPrefs = new HelperPrefs(context);
        /**
         * Built from rejectGrnItem.id at construction, like the accept request, and a 200 response
         * is likewise the refreshed item array.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "durianops/duriancollections/reject/" +
                rejectGrnItem.id;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Processing Rejection...";

        private ProgressDialog dialog;
        public RejectGrnItemRequest(ActivityReceivingQuickMode activity) {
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
            InputStream is = null;
            try {

                HttpPost httpPost =  new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);

                List<NameValuePair> nameValues = new ArrayList<NameValuePair>(2);
                // The reject call always sends an empty rejectRemark form field.
                nameValues.add(new BasicNameValuePair("rejectRemark", ""));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValues));

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                is = httpEntity.getContent();
                Reader reader = new InputStreamReader(is);

                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == 200) {
                    List<JsonDurianGrnItemObject> tmlist = Arrays.asList(gson.fromJson(reader, JsonDurianGrnItemObject[].class));
                    onPostSuccess7(tmlist);
                } else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    if (resObj == null) resObj = new JsonErrorObject();
                    if (resObj.message == null) resObj.message = statusLine.toString();
                    onPostFailure7(resObj);
                }

            } catch (Exception e) {
                onPostFailure7(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (is != null) is.close();
                } catch (IOException ignored) {
                }
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }
    //endregion

}
