/*
 * Shows one bulk-break job and lets the operator start it, complete it, print its label or stock
 * out the source item, all through authenticated HTTP calls to a REST API. Opening the screen sets
 * off a chain of loads: the job is fetched first, its handler then requests the hardware list, and
 * that handler requests the yield-management breakdown, so each step reads fields set by the one
 * before. Each request is an AsyncTask whose background work calls an onPostSuccess or
 * onPostFailure method, and these post their UI changes with runOnUiThread. When a load fails the
 * screen closes with RESULT_CANCELED, while a failed menu action only shows a toast. Returning
 * with RESULT_OK from a stock-out or result screen reloads the whole chain.
 */
package rms.printdaily.com.recipeapp.activity.production.bulkbreak;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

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
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.BulkBreakJobItemExpectedListAdapter;
import rms.printdaily.com.recipeapp.adapter.BulkBreakJobItemSummaryListAdapter;
import rms.printdaily.com.recipeapp.adapter.CustomSpinnerAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonBulkBreakJobItemSummaryObject;
import rms.printdaily.com.recipeapp.object.JsonBulkBreakJobObject;
import rms.printdaily.com.recipeapp.object.JsonDigitalHardwareObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonYieldManagementItemObject;
import rms.printdaily.com.recipeapp.object.JsonYieldManagementObject;

public class ActivityBulkBreakJobManage extends AppCompatActivity {

    /**
     * Tag for every Log.e call in the failure handlers.
     */
    private static final String TAG = "BulkBreakJobManage";

    /**
     * Static and shared by every request class: onCreate sets it to the application context, each
     * request constructor replaces it with this activity, and onDestroy sets it back only if it
     * still points here.
     */
    private static Context context;

    private int currentApiVersion;
    /**
     * System UI flags, kept in a field so the visibility listener can apply the same set again.
     */
    private int flags;

    LinearLayout pnlHardware;
    Spinner ddHardware;
    TextView lblJobNo, lblStatus, lblYieldMgmtDesc, lblRemarks, lblItemName, lblQuantity, lblUom, lblItemList;
    RecyclerView rvSummary, rvExpected;
    Button btnStockOut;

    BulkBreakJobItemSummaryListAdapter adptSummary = null;
    BulkBreakJobItemExpectedListAdapter adptExpected = null;
    /**
     * Hardware entries in the same order as the spinner rows, so spinner position i maps to
     * hardwareList.get(i).
     */
    List<JsonDigitalHardwareObject> hardwareList;
    /**
     * Breakdown items from the last yield-management load; stays null when that load returns an
     * empty list.
     */
    List<JsonYieldManagementItemObject> dtExpected = null;
    List<JsonBulkBreakJobItemSummaryObject> dtSummary = null;

    String mJobId, mJobNo, mYieldMgmtId, mHardwareId;
    String mItemName, mItemId, mProductId, mSemiFgId, mHardwareIP;
    /**
     * Port of the chosen scale, passed to child screens as a string extra.
     */
    int mHardwarePort;
    /**
     * Job quantity from the last job load, used to scale each breakdown item's per-unit quantity.
     */
    double mJobQty;
    /**
     * Decides whether Start stays visible for a job already IN PROGRESS; InitData sets it to true.
     */
    Boolean mFirstLoaded;
    JsonBulkBreakJobObject mEarlyJob;   // a job that loaded before the toolbar menu stood; shown by onCreateOptionsMenu

    MenuItem menuStart, menuComplete, menuPrint;

    /**
     * Request code for every child screen opened here; onActivityResult reloads the job only for
     * this code with RESULT_OK.
     */
    private static final int REQUEST_CODE = 1;


    /**
     * Runs when the object is constructed, before any lifecycle callback and before a window
     * exists.
     */
    public ActivityBulkBreakJobManage() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gives the request classes a usable static context from the start, before any of them
        // replaces it with the activity.
        context = this.getApplicationContext();

        // Order matters: SetFullScreen sets the content view, InitControls looks up views in it,
        // and InitData starts the first load, whose handlers use those views.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any RESULT_OK from a child screen refetches the job, which also reloads the hardware and
        // breakdown lists through the chain.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            new LoadBulkBreakJobRequest(this).execute();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View view = getCurrentFocus();

        // Only finished or moving touches while an EditText has focus are checked, and
        // WebView-internal editors are left alone.
        if (view != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE)
                && view instanceof EditText && !view.getClass().getName().startsWith("android.webkit.")) {
            int scrCoords[] = new int[2];
            view.getLocationOnScreen(scrCoords);
            // Converts the raw screen touch point into the view's parent coordinates so it can be
            // compared with getLeft/getRight. Example: view on screen at x 100 with left 20 and a
            // raw x of 50 gives 50 + 20 - 100 = -30, which is left of 20, so the keyboard closes.
            float x = ev.getRawX() + view.getLeft() - scrCoords[0];
            float y = ev.getRawY() + view.getTop() - scrCoords[1];
            // A touch outside the focused field's bounds hides the soft keyboard; the event is
            // still passed on below.
            if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom()) {
                InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow((this.getWindow().getDecorView().getApplicationWindowToken()), 0);
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // The system Back key returns RESULT_OK, the same as the toolbar arrow.
        GoBack(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_bulkbreak_jobmanage, menu);

        // The three items are kept so that onPostSuccess can change their visibility from the job
        // status.
        menuStart = menu.findItem(R.id.action_start);
        menuComplete = menu.findItem(R.id.action_complete);
        menuPrint = menu.findItem(R.id.action_print);
        // The items must be assigned before the held job is replayed; otherwise onPostSuccess
        // would find menuStart still null and just store the job again.
        if (mEarlyJob != null) { onPostSuccess(mEarlyJob); mEarlyJob = null; }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_start:
                StartJob();
                return true;
            case R.id.action_complete:
                CompleteJob();
                return true;
            // All three actions depend on mJobId, which the last job load has set.
            case R.id.action_print:
                PrintLabel();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Drops the reference only when a request left this activity in the shared static field,
        // so a newer instance that took it over is not affected.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    // region Functions

    private void SetFullScreen() {
        // The title feature has to be requested before setContentView below adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The layout is set here, so InitControls can look up its views only after this method has
        // run.
        setContentView(R.layout.activity_bulkbreak_jobmanage);

        currentApiVersion = Build.VERSION.SDK_INT;

        // This work only for android 4.4+
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // Immersive flags are applied only on API 19 and above; older devices keep just the window
        // fullscreen flags.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);

            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the status bar comes back, for example after a swipe from the screen
                    // edge, the FULLSCREEN bit is cleared and the full flag set is applied again.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    /**
     * Binds the views and listeners; the spinner only gets an adapter later, in onPostSuccess1.
     */
    private void InitControls() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack(false);
            }
        });

        pnlHardware = (LinearLayout)findViewById(R.id.pnl_digital_hardware);
        lblJobNo = (TextView)findViewById(R.id.lbl_job_no);
        lblStatus = (TextView)findViewById(R.id.lbl_job_status);
        lblYieldMgmtDesc = (TextView)findViewById(R.id.lbl_yield_mgmt_description);
        lblRemarks = (TextView)findViewById(R.id.lbl_remarks);
        lblItemName = (TextView)findViewById(R.id.lbl_item_name);
        lblQuantity = (TextView)findViewById(R.id.lbl_quantity);
        lblUom = (TextView)findViewById(R.id.lbl_uom);
        lblItemList = (TextView)findViewById(R.id.lbl_item_list);
        btnStockOut = (Button) findViewById(R.id.btn_stock_out);

        rvSummary = (RecyclerView) findViewById(R.id.rv_summary);
        rvSummary.setHasFixedSize(true);
        rvSummary.setLayoutManager(new LinearLayoutManager(context));

        rvExpected = (RecyclerView) findViewById(R.id.rv_expected_list);
        rvExpected.setHasFixedSize(true);
        rvExpected.setLayoutManager(new LinearLayoutManager(context));

        // Stock-out first asks for single or bulk mode through PromptSourceItemStockOut.
        btnStockOut.setOnClickListener(v -> PromptSourceItemStockOut());

        ddHardware = (Spinner) findViewById(R.id.dd_hardware);

        ddHardware.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Uses the position as an index into hardwareList, which must be the same list the
                // spinner adapter was built from.
                JsonDigitalHardwareObject selectedObj = hardwareList.get(i);

                mHardwareId = selectedObj.id;
                mHardwareIP = selectedObj.ipAddress;
                mHardwarePort = selectedObj.port;

                // Store last use Digital Hardware
                HelperPrefs h = new HelperPrefs(context);
                // Saves the choice so the next hardware load can select the same scale again.
                h.SetPref("LAST_USE_DIGITALSCALE_BULKBREAK", mHardwareId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void InitData() {

        // The caller has to provide jobId and jobNo as extras; with no extras, bundle is null and
        // the next line throws.
        Bundle bundle = getIntent().getExtras();
        mJobId = bundle.getString("jobId");
        mJobNo = bundle.getString("jobNo");

        // mHardwareId starts empty so validate fails until a hardware entry is selected.
        mFirstLoaded = true;
        mHardwareId = "";
        setTitle(mJobNo);

        // Starts the load chain: job, then hardware list, then yield-management items.
        new LoadBulkBreakJobRequest(this).execute();
    }

    /**
     * isDiscard true sends RESULT_CANCELED, as every load failure does; otherwise RESULT_OK.
     * Either way the original intent goes back as result data.
     */
    private void GoBack(Boolean isDiscard) {
        int intResult = Activity.RESULT_OK;
        if (isDiscard)
            intResult = Activity.RESULT_CANCELED;

        // An activity nested in a parent reports through that parent, so the result reaches
        // whoever started the parent.
        if (getParent() == null) {
            setResult(intResult, getIntent());
        }
        else {
            getParent().setResult(intResult, getIntent());
        }
        finish();
    }

    /**
     * Returns true only when a hardware id is set; StartJob checks it before sending the start
     * request.
     */
    public boolean validate() {

        boolean isOK = true;

        // Example: on first load mHardwareId is the empty string from InitData, so this returns
        // false until the spinner or onPostSuccess1 sets an id.
        if (mHardwareId.isEmpty() || mHardwareId.equals("")) {
            isOK = false;
        }

        return isOK;
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Builds the spinner labels from each entry's description, keeping the list order so positions
     * match hardwareList.
     */
    private ArrayList<String> getHardwareList(List<JsonDigitalHardwareObject> hardwareList){

        ArrayList<String> list = new ArrayList<>();

        for (int i = 0; i < hardwareList.size(); i++) {
            list.add(hardwareList.get(i).description);
        }

        return list;
    }

    private void StartJob() {

        hideSoftKeyboard();

        // The start call must not go out before a scale is chosen, because on success the result
        // screen receives the hardware id, IP and port.
        if (!validate()) {
            Toast.makeText(this, "Please select a Digital Hardware first.", Toast.LENGTH_SHORT).show();
            return;
        }

        // On success onPostSuccess3 opens the result item list screen, and on failure only a toast
        // is shown.
        new StartJobRequest(this).execute();
    }

    /**
     * Asks for confirmation first; Yes sends the complete request, and on success the job is
     * reloaded so the menu matches the new status.
     */
    private void CompleteJob() {

        new AlertDialog.Builder(this)
                .setTitle("COMPLETE BULK-BREAK JOB")
                .setMessage("Do you want to complete this Job?")
                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton("Yes", (dialog, which) -> {

                    try {
                        // Any exception thrown while creating or starting the task is caught and
                        // ignored, so nothing is shown.
                        new CompleteJobRequest(this).execute();
                    } catch (Exception e) {
                    }
                })

                // A null listener allows the button to dismiss the dialog and take no further action.
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * Asks for confirmation before sending the print-label request for mJobId.
     */
    private void PrintLabel() {

        new AlertDialog.Builder(this)
                .setTitle("PRINT LABEL")
                .setMessage("Do you want to proceed to print Label?")
                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton("Yes", (dialog, which) -> {

                    try {
                        new PrintLabelRequest(this).execute();
                    } catch (Exception e) {
                    }
                })

                // A null listener allows the button to dismiss the dialog and take no further action.
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * Offers the two stock-out modes; each option closes the dialog and opens its screen for
     * result.
     */
    private void PromptSourceItemStockOut() {

        Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        dialog.setContentView(R.layout.dialog_bulkbreak_stockout);
        dialog.setTitle(getString(R.string.select_an_option));

        LinearLayout lnoSingleStockOut = dialog.findViewById(R.id.btn_single_stockout);
        LinearLayout lnoBulkStockOut = dialog.findViewById(R.id.btn_bulk_stockout);

        lnoSingleStockOut.setOnClickListener(v -> {
            dialog.dismiss();
            LaunchSingleStockOut();
        });

        lnoBulkStockOut.setOnClickListener(v -> {
            dialog.dismiss();
            LaunchBulkStockOut();
        });

        dialog.show();
    }

    /**
     * Passes the current job, item name and selected hardware to the single-mode screen; the job
     * reloads when that screen returns RESULT_OK.
     */
    private void LaunchSingleStockOut() {

        Intent intent = new Intent(this, ActivityBulkBreakJobSourceItemProcessSingleMode.class);
        Bundle bundle = new Bundle();
        bundle.putString("jobId", mJobId);
        bundle.putString("jobNo", mJobNo);
        bundle.putString("itemName", mItemName);
        bundle.putString("hardwareId", mHardwareId);
        bundle.putString("hardwareIp", mHardwareIP);
        // The port goes as a string, so an unset port is sent as "0".
        bundle.putString("hardwarePort", String.valueOf(mHardwarePort));
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Same extras as single mode, but opens the bulk-mode screen.
     */
    private void LaunchBulkStockOut() {


        Intent intent = new Intent(this, ActivityBulkBreakJobSourceItemProcessBulkMode.class);
        Bundle bundle = new Bundle();
        bundle.putString("jobId", mJobId);
        bundle.putString("jobNo", mJobNo);
        bundle.putString("itemName", mItemName);
        bundle.putString("hardwareId", mHardwareId);
        bundle.putString("hardwareIp", mHardwareIP);
        bundle.putString("hardwarePort", String.valueOf(mHardwarePort));
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CODE);
    }

    // endregion

    // region Post Execute

    private void onPostSuccess(final JsonBulkBreakJobObject resObj) {

        // All UI work runs on the main thread, because this is called from doInBackground.
        runOnUiThread(() -> {
            // The toolbar menu is made one frame after onCreate; the job can come first.
            if (menuStart == null) { mEarlyJob = resObj; return; }

            // Job fields are copied into members here; later requests, child screens and the
            // breakdown quantities all read these copies.
            setTitle(resObj.jobNo);
            mJobId = resObj.id;
            mJobNo = resObj.jobNo;
            mJobQty = resObj.quantity;
            mYieldMgmtId = resObj.yieldMgmtId;
            mItemId = resObj.itemId;
            mProductId = resObj.productId;
            mSemiFgId = resObj.semiFinishedProductId;
            mItemName = resObj.itemName;

            lblJobNo .setText(mJobNo);
            lblStatus.setText(resObj.status);
            lblYieldMgmtDesc.setText(resObj.bulkBreakConfigDescription);
            lblItemName.setText(resObj.itemName);
            lblQuantity.setText(HelperNumber.Formatter(resObj.quantity, "#,##0.##"));
            lblUom.setText(resObj.uomName);
            lblRemarks.setText(resObj.remarks);

            // Menu visibility follows the status. Any status other than these three leaves the
            // items as the menu inflated them, and only COMPLETED shows Print and hides the
            // hardware panel.
            if (resObj.status.equals("CONFIRMED")) {
                menuStart.setVisible(true);
                menuComplete.setVisible(false);
            }
            else if (resObj.status.equals("IN PROGRESS")) {
                // Start stays visible for a running job only while mFirstLoaded is true.
                menuStart.setVisible(mFirstLoaded);
                menuComplete.setVisible(true);
            }
            else if (resObj.status.equals("COMPLETED")) {
                menuStart.setVisible(false);
                menuComplete.setVisible(false);
                menuPrint.setVisible(true);
                pnlHardware.setVisibility(View.GONE);
            }

            // The row click listener is empty, so the summary list is display-only.
            dtSummary = resObj.bulkBreakJobItemSummary;
            adptSummary = new BulkBreakJobItemSummaryListAdapter(dtSummary, context, (item, position) -> {
            });
            rvSummary.setAdapter(adptSummary);
            // Started here, on the main thread, so its constructor can build a ProgressDialog; the
            // hardware handler then starts the yield request, which needs the mYieldMgmtId set
            // above.
            new HardwareListRequest(this).execute();
        });
    }

    private void onPostFailure(final JsonErrorObject resObj) {

        runOnUiThread(() -> {
            // The error body may be null, so the message is read conditionally and String.valueOf
            // turns null into the text "null".
            String message = resObj != null ? resObj.message : null;
            Log.e(TAG, String.valueOf(message));
            Toast.makeText(context, "Loading Bulk-Break Job failed.\n" + message, Toast.LENGTH_LONG).show();
            // A failed job load closes the screen with RESULT_CANCELED.
            GoBack(true);
        });
    }

    /**
     * Used for exceptions and for an empty 200 response.
     */
    private void onPostFailure(final String errorMessage) {

        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(errorMessage));
            Toast.makeText(context, "Loading Bulk-Break failed.\n" + errorMessage, Toast.LENGTH_LONG).show();
            GoBack(true);
        });
    }

    /**
     * Fills the hardware spinner, picks a scale, and then requests the breakdown list.
     */
    private void onPostSuccess1(final List<JsonDigitalHardwareObject> resObj) {

        runOnUiThread(() -> {
            // Stored before the adapter is set, because the selection listener indexes this list.
            hardwareList = resObj;

            CustomSpinnerAdapter customAdapter = new CustomSpinnerAdapter(context, getHardwareList(hardwareList),
                    22, 22, "#0000FF",
                    22, 22, "#000000");

            ddHardware.setAdapter(customAdapter);

            try {
                // With an empty list nothing is selected and mHardwareId keeps its current value,
                // but the yield request below still runs.
                if (hardwareList.size() > 0) {

                    Boolean bLastUse = false;

                    // Last use digital scale
                    new HelperPrefs(context);
                    if (HelperPrefs.GetPref("LAST_USE_DIGITALSCALE_BULKBREAK") != null &&
                            !HelperPrefs.GetPref("LAST_USE_DIGITALSCALE_BULKBREAK").equals("")) {

                        // Looks for the saved id among the loaded entries; if it is missing from
                        // the list, bLastUse stays false and the first entry is used.
                        String digitalScaleId = HelperPrefs.GetPref("LAST_USE_DIGITALSCALE_BULKBREAK");

                        // Example: saved id equal to the id of entry 2 selects row 2 and copies
                        // that entry's id, IP and port; the loop stops at the first match.
                        for (int i = 0; i < hardwareList.size(); i++) {
                            String id = hardwareList.get(i).id;

                            if (id.equals(digitalScaleId)) {
                                ddHardware.setSelection(i);

                                mHardwareId = hardwareList.get(i).id;
                                mHardwareIP = hardwareList.get(i).ipAddress;
                                mHardwarePort = hardwareList.get(i).port;

                                bLastUse = true;
                                break;
                            }
                        }
                    }

                    // Fallback when nothing was saved or the saved id was not found: the first
                    // listed hardware.
                    if (!bLastUse) {
                        ddHardware.setSelection(0);

                        mHardwareId = hardwareList.get(0).id;
                        mHardwareIP = hardwareList.get(0).ipAddress;
                        mHardwarePort = hardwareList.get(0).port;
                    }
                }

                // Starts the third load only now, after mYieldMgmtId was set by the job load. An
                // exception anywhere in this block is swallowed, which skips this call.
                new YieldMgmtItemListRequest(this).execute();
            }
            catch (Exception e) {
            }
        });
    }

    private void onPostFailure1(final JsonErrorObject resObj) {

        runOnUiThread(() -> {
            String message = resObj != null ? resObj.message : null;
            Log.e(TAG, String.valueOf(message));
            Toast.makeText(context, "Loading Hardware List failed.\n" + message, Toast.LENGTH_LONG).show();
            GoBack(true);
        });
    }

    private void onPostFailure1(final String errorMessage) {

        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(errorMessage));
            Toast.makeText(context, "Loading Hardware List failed.\n" + errorMessage, Toast.LENGTH_LONG).show();
            GoBack(true);
        });
    }

    /**
     * Shows the breakdown items both as a list and as a text summary scaled by the job quantity.
     */
    private void onPostSuccess2(final List<JsonYieldManagementItemObject> resObj) {

        runOnUiThread(() -> {

            // An empty list only sets the label, so rvExpected and dtExpected keep whatever they
            // held before.
            if (resObj.size() == 0) {
                lblItemList.setText("No break-down item defined.");
            }
            else {
                dtExpected = resObj;
                // The adapter also gets mJobQty, the value set by the job load that came before
                // this one.
                adptExpected = new BulkBreakJobItemExpectedListAdapter(resObj, context, mJobQty, (item, position) -> {
                });
                rvExpected.setAdapter(adptExpected);

                String txt = "";
                for (JsonYieldManagementItemObject obj : resObj) {
                    // Each line shows the yield percent and the per-unit quantity times the job
                    // quantity. Example: quantity 0.25 with a job quantity of 40 gives 10, shown
                    // with the item's unit name; the #,##0.## pattern drops trailing zeros.
                    txt += "- " + obj.itemName + "  [" + HelperNumber.Formatter(obj.yieldPercent, "#,##0.##") + "%]   ["
                            + HelperNumber.Formatter((obj.quantity * mJobQty), "#,##0.##") + " " + obj.uomName + "]\n";
                }

                // Removes the newline after the last line, along with any whitespace at either
                // end.
                txt = txt.trim();
                lblItemList.setText(txt);
            }
        });
    }

    private void onPostFailure2(final JsonErrorObject resObj) {

        runOnUiThread(() -> {
            String message = resObj != null ? resObj.message : null;
            Log.e(TAG, String.valueOf(message));
            Toast.makeText(context, "Loading Yield Management Item List failed.\n" + message, Toast.LENGTH_LONG).show();
            GoBack(true);
        });
    }

    private void onPostFailure2(final String errorMessage) {

        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(errorMessage));
            Toast.makeText(context, "Loading Yield Management Item List failed.\n" + errorMessage, Toast.LENGTH_LONG).show();
            GoBack(true);
        });
    }

    /**
     * Runs after a successful start and opens the result item list with the job, yield-management
     * id and selected hardware; that screen's RESULT_OK reloads this job.
     */
    private void onPostSuccess3() {

        runOnUiThread(() -> {
            Intent intent = new Intent(this, ActivityBulkBreakJobResultItemList.class);
            Bundle bundle = new Bundle();
            bundle.putString("jobId", mJobId);
            bundle.putString("jobNo", mJobNo);
            bundle.putString("yieldMgmtId", mYieldMgmtId);
            bundle.putString("hardwareId", mHardwareId);
            bundle.putString("hardwareIp", mHardwareIP);
            bundle.putString("hardwarePort", String.valueOf(mHardwarePort));
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE);
        });
    }

    /**
     * Action failures only show a toast and keep the screen open, unlike load failures.
     */
    private void onPostFailure3(final JsonErrorObject resObj) {

        runOnUiThread(() -> {
            String message = resObj != null ? resObj.message : null;
            Log.e(TAG, String.valueOf(message));
            Toast.makeText(context, "Failed to Start Job.\n" + message, Toast.LENGTH_LONG).show();
        });
    }

    private void onPostFailure3(final String errorMessage) {

        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(errorMessage));
            Toast.makeText(context, "Failed to Start Job.\n" + errorMessage, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * After completion, reloading the job sets the new status and hides Start and Complete.
     */
    private void onPostSuccess4() {

        runOnUiThread(() -> {
            Toast.makeText(this, "Bulk-Break Job has been completed successfully.", Toast.LENGTH_SHORT).show();

            // Runs through the full load chain again, so the hardware list and breakdown list are
            // refetched too.
            new LoadBulkBreakJobRequest(this).execute();
        });
    }

    private void onPostFailure4(final JsonErrorObject resObj) {

        runOnUiThread(() -> {
            String message = resObj != null ? resObj.message : null;
            Log.e(TAG, String.valueOf(message));
            Toast.makeText(context, "Failed to Complete Job.\n" + message, Toast.LENGTH_LONG).show();
        });
    }

    private void onPostFailure4(final String errorMessage) {

        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(errorMessage));
            Toast.makeText(context, "Failed to Complete Job.\n" + errorMessage, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Success only confirms that the server accepted the request; nothing on screen changes.
     */
    private void onPostSuccess5() {

        runOnUiThread(() -> {
            Toast.makeText(this, "Label printing instruction has been sent.", Toast.LENGTH_SHORT).show();
        });
    }

    private void onPostFailure5(final JsonErrorObject resObj) {

        runOnUiThread(() -> {
            String message = resObj != null ? resObj.message : null;
            Log.e(TAG, String.valueOf(message));
            // The server message can contain HTML line breaks, which are turned into newlines for
            // the toast.
            Toast.makeText(context, "Failed to print Label.\n" + String.valueOf(message).replace("<br />", "\n"), Toast.LENGTH_LONG).show();
        });
    }

    private void onPostFailure5(final String errorMessage) {

        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(errorMessage));
            Toast.makeText(context, "Failed to print Label.\n" + String.valueOf(errorMessage).replace("<br />", "\n"), Toast.LENGTH_LONG).show();
        });
    }

    // endregion

    // region Async Class

    private class LoadBulkBreakJobRequest extends AsyncTask<String, String, String> {

        /**
         * Field initializers run before the constructor body, so the URL and token are read
         * through whatever context was stored before this request reassigns it.
         */
        HelperPrefs h = new HelperPrefs(context);
        /**
         * The URL contains mJobId as it was when the task was created.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "bulkbreakjobs/" + mJobId;
        /**
         * The stored token is sent after the word "basic" in the Authorization header of each
         * request.
         */
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + " ...";

        /**
         * A blocking spinner shown for the whole request; it cannot be cancelled by Back or by
         * touching outside.
         */
        private ProgressDialog dialog;

        public LoadBulkBreakJobRequest(ActivityBulkBreakJobManage activity) {
            // The dialog needs the activity as its context, so the shared static field is pointed
            // at the activity before the dialog is built.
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
            // The dismiss is skipped once the activity is destroyed, because its window no longer
            // exists.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }

        }

        @Override
        protected String doInBackground(String... data) {

            // A new client for each request; the finally block shuts down its connection manager
            // whether or not the call succeeds.
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream stream = entity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(stream);
                Gson gson = new GsonBuilder().create();
                int statusCode = statusLine.getStatusCode();

                // Only a 200 counts as success; any other status is read as a JSON error body.
                if (statusCode == 200) {
                    JsonBulkBreakJobObject resObj = gson.fromJson(inputStreamReader, JsonBulkBreakJobObject.class);
                    // An empty body makes Gson return null, which is reported as an "Empty
                    // response" failure.
                    if (resObj != null)
                        onPostSuccess(resObj);
                    else
                        onPostFailure("Empty response");
                } else {
                    // If the error body is not valid JSON, Gson throws and the catch below reports
                    // the exception message instead.
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(resObj);
                }

                // Closed only after the handler has been called; the handler posts to the UI
                // thread and returns at once.
                stream.close();
            } catch (Exception ex) {
                onPostFailure(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Fetches every configured hardware entry for the spinner; failures close the screen like a
     * failed job load.
     */
    private class HardwareListRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "digitalhardwares/list";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Loading ...";

        private ProgressDialog dialog;

        public HardwareListRequest(ActivityBulkBreakJobManage activity) {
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
        protected String doInBackground(String... data) {

            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream stream = entity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(stream);
                Gson gson = new GsonBuilder().create();
                int statusCode = statusLine.getStatusCode();

                if (statusCode == 200) {
                    // Gson fills an array, which is wrapped as a fixed-size list in server order.
                    List<JsonDigitalHardwareObject> resObj = Arrays.asList(gson.fromJson(inputStreamReader, JsonDigitalHardwareObject[].class));
                    onPostSuccess1(resObj);
                } else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure1(resObj);
                }

                stream.close();
            } catch (Exception ex) {
                onPostFailure1(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Fetches the yield-management record for the job and passes on only its detail items.
     */
    private class YieldMgmtItemListRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);
        /**
         * mYieldMgmtId has to be set by the job load before this task is created, since it is read
         * when the object is built.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "yieldmanagements/" + mYieldMgmtId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Loading ...";

        private ProgressDialog dialog;

        public YieldMgmtItemListRequest(ActivityBulkBreakJobManage activity) {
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
        protected String doInBackground(String... data) {

            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream stream = entity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(stream);
                Gson gson = new GsonBuilder().create();
                int statusCode = statusLine.getStatusCode();

                if (statusCode == 200) {
                    // A null body makes the next line throw; the catch then reports the exception
                    // message through onPostFailure2.
                    JsonYieldManagementObject resObjParent = gson.fromJson(inputStreamReader, JsonYieldManagementObject.class);
                    onPostSuccess2(resObjParent.yieldManagementDetails);
                } else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure2(resObj);
                }

                stream.close();
            } catch (Exception ex) {
                onPostFailure2(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Sends a PUT with no body to start the job; success opens the result screen, and failure only
     * shows a toast.
     */
    private class StartJobRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "bulkbreakjobs/start/" + mJobId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Starting Job...";

        private ProgressDialog dialog;

        public StartJobRequest(ActivityBulkBreakJobManage activity) {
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
        protected String doInBackground(String... data) {

            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPut httpPut = new HttpPut(SERVER_URL);
                httpPut.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpPut);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream stream = entity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(stream);
                Gson gson = new GsonBuilder().create();
                int statusCode = statusLine.getStatusCode();

                if (statusCode == 200) {
                    // The response body of a successful start is not read.
                    onPostSuccess3();

                } else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure3(resObj);
                }

                stream.close();
            } catch (Exception ex) {
                onPostFailure3(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Sends a PUT with no body to complete the job; on success the job reloads.
     */
    private class CompleteJobRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "bulkbreakjobs/complete/" + mJobId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Completing Job...";

        private ProgressDialog dialog;

        public CompleteJobRequest(ActivityBulkBreakJobManage activity) {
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
        protected String doInBackground(String... data) {

            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPut httpPut = new HttpPut(SERVER_URL);
                httpPut.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpPut);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream stream = entity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(stream);
                Gson gson = new GsonBuilder().create();
                int statusCode = statusLine.getStatusCode();

                if (statusCode == 200) {
                    onPostSuccess4();

                } else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure4(resObj);
                }

                stream.close();
            } catch (Exception ex) {
                onPostFailure4(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Sends a PUT with no body asking the server to print the job's label; the result only
     * produces a toast.
     */
    private class PrintLabelRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);
        /**
         * Uses mJobId as loaded, so it refers to the job shown on screen.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "bulkbreakjobs/printlabel/" + mJobId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Sending Print Instruction...";

        private ProgressDialog dialog;

        public PrintLabelRequest(ActivityBulkBreakJobManage activity) {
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
        protected String doInBackground(String... data) {

            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPut httpPut = new HttpPut(SERVER_URL);
                httpPut.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpPut);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream stream = entity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(stream);
                Gson gson = new GsonBuilder().create();
                int statusCode = statusLine.getStatusCode();

                if (statusCode == 200) {
                    onPostSuccess5();

                } else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure5(resObj);
                }

                stream.close();
            } catch (Exception ex) {
                onPostFailure5(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    // endregion
}
