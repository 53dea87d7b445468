/*
 * Drives the screen for creating, running and reviewing one combi weigher job. InitControls binds
 * the views and wires every button, the switch, the checkbox and both dropdowns. The dropdown
 * listeners copy the chosen hardware and setting into the shared job object mCWJ, so whatever
 * later saves or runs the job reads its values from there. InitData reads the launch mode from the
 * intent: an edit loads an existing job by id, and any other mode shows the selection panel and
 * starts the hardware list request. GoBack hands a result to the caller and stores the temporary
 * queue under the job number before finishing, while ShowResult turns the screen into a summary
 * with no actions left.
 */
package rms.printdaily.com.recipeapp.activity.durianops.combiweigher;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherSettingObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherTempQueueObject;
import rms.printdaily.com.recipeapp.object.JsonDigitalHardwareObject;

public class ActivityCombiWeigherJobManage extends AppCompatActivity {

    /**
     * Static, and given to both RecyclerView layout managers in InitControls, so it must already
     * hold a Context by the time InitControls runs.
     */
    private static Context context;

    Button btnCloseSettings;
    RelativeLayout btnCreateJob, btnStartJob, btnCompleteJob, btnManageOrder, btnScanWeight, btnEndingProduction, btnBack, btnViewLog;
    ImageButton btnViewSettings;
    Button btnCloseLog;
    Button btnPlc1Reconnect, btnPlc2Reconnect;
    LinearLayout pnlSelection, pnlSelectionSpinner, pnlConn, pnlQueueStation, pnlSummary, pnlLog;
    RelativeLayout pnlHardware1, pnlHardware2, pnlSimulation;
    TextView lblPlcStatus, lblPlc2Status;
    TextView lblPrinter1Status, lblPrinter2Status;
    TextView lblQueueCount, lblBoxCount, lblJobStatus, lblEquipment, lblSetting, lblJobNo;
    TextView lblProductName, lblCheckerCount, lblSorterCount, lblInitialOffset, lblProdWeightMin, lblProdWeightMax, lblWeightDeduction, lblTargetPackageWeight, lblWastageTolerance, lblLimitQtyPerBox, lblQtyPerBox;
    TextView lblTotalItemCount, lblMinItemNettWeight, lblMaxItemNettWeight, lblAvgItemNettWeight, lblTotalBoxCount, lblMinBoxNettWeight, lblMaxBoxNettWeight, lblAvgBoxNettWeight, lblTotalExcessWeight, lblAvgExcessWeight, lblTotalBoxTime, lblAvgBoxTime;
    GifImageView imgStatusProgress, imgAutoEnding02;
    ImageView imgAutoEnding01;
    TextView lblAutoEnding;
    EditText lblLog;
    RecyclerView mRvQueueItem, mRvBox;
    Spinner ddHardware, ddSetting;

    CheckBox chkShowCompletedBox;
    Switch tggSimulation;

    /**
     * Shared job record that the screen fills in step by step: hardware id and name come from
     * ddHardware, and product, unit and weighing parameters come from ddSetting.
     */
    JsonCombiWeigherJobObject mCWJ = new JsonCombiWeigherJobObject();
    /**
     * Spinner positions are used directly as indexes into this list and into settingList, so each
     * adapter must list its entries in the same order as its backing list.
     */
    List<JsonDigitalHardwareObject> hardwareList;
    List<JsonCombiWeigherSettingObject> settingList;
    /**
     * Starts empty in InitData and is written to preferences as JSON by GoBack when the job has a
     * number.
     */
    List<JsonCombiWeigherTempQueueObject> tempQueueList;
    JsonDigitalHardwareObject mDH = new JsonDigitalHardwareObject();

    /**
     * Both flags are reset to false by ShowResult when the screen switches to the summary view.
     */
    boolean mPlc1Connected, mPlc2Connected;
    double mScanWeight, mNetWeight;
    String mSettingId;

    /**
     * Set by InitData: isFirstLoad and isFirstQueue start true, and isStartJob starts false.
     */
    boolean isFirstLoad;
    boolean isStartJob;
    boolean isFirstQueue;
    /**
     * Launch mode from the intent extras, where "EDIT" opens an existing job and any other value
     * creates a new one.
     */
    String mMode;

    /**
     * Each handler is created in InitData, so nothing can be posted to them before InitData has
     * run.
     */
    Handler mHdlCWScanCounter, mHdlCWScanWeight, mHdlScanStationOut, mHdlScanStationOutSlotNo, mHdlScanStationReset, mHdlEndProdSeq;

    /**
     * Set only by the simulation switch, and it tracks whether that switch is on.
     */
    boolean mIsPlc1TestMode = false;
    /**
     * Needs the layout that holds all these ids to be in place already, or findViewById returns
     * null and the listener setup below fails.
     */
    private void InitControls() {
        imgStatusProgress = findViewById(R.id.img_status_progress);
        btnViewSettings = findViewById(R.id.btn_view_settings);
        btnCloseSettings = findViewById(R.id.btn_close_settings);
        tggSimulation = findViewById(R.id.tgg_simulation_mode);
        chkShowCompletedBox = findViewById(R.id.chk_show_completed_box);
        btnPlc1Reconnect = findViewById(R.id.btn_plc1_reconnect);
        btnPlc2Reconnect = findViewById(R.id.btn_plc2_reconnect);
        btnCreateJob = findViewById(R.id.btn_create_job);
        btnStartJob = findViewById(R.id.btn_start_job);
        btnCompleteJob = findViewById(R.id.btn_complete_job);
        btnEndingProduction = findViewById(R.id.btn_ending_production);
        btnManageOrder = findViewById(R.id.btn_manage_order);
        btnScanWeight = findViewById(R.id.btn_scan_weight);
        btnBack = findViewById(R.id.btn_back);
        btnViewLog = findViewById(R.id.btn_view_log);
        btnCloseLog = findViewById(R.id.btn_close_log);
        ddHardware = findViewById(R.id.dd_hardware);
        ddSetting = findViewById(R.id.dd_setting);
        mRvQueueItem = findViewById(R.id.list_queueitem);
        // Fixed size lets each list skip re-measuring itself when its contents change.
        mRvQueueItem.setHasFixedSize(true);
        mRvQueueItem.setLayoutManager(new LinearLayoutManager(context));
        mRvBox = findViewById(R.id.list_box);
        mRvBox.setHasFixedSize(true);
        mRvBox.setLayoutManager(new LinearLayoutManager(context));
        pnlQueueStation = findViewById(R.id.pnl_queue_station);
        pnlSummary = findViewById(R.id.pnl_summary);
        pnlConn = findViewById(R.id.pnl_connectivity);
        pnlHardware1 = findViewById(R.id.pnl_hardware_1);
        pnlHardware2 = findViewById(R.id.pnl_hardware_2);
        pnlSimulation = findViewById(R.id.pnl_simulation);
        pnlSelection = findViewById(R.id.pnl_selection);
        pnlSelectionSpinner = findViewById(R.id.pnl_selection_spinner);
        pnlLog = findViewById(R.id.pnl_log);
        lblJobNo = findViewById(R.id.lbl_job_no);
        lblJobStatus = findViewById(R.id.lbl_job_status);
        lblEquipment = findViewById(R.id.lbl_equipment);
        lblSetting = findViewById(R.id.lbl_setting);
        imgAutoEnding01 = findViewById(R.id.img_autoending_01);
        imgAutoEnding02 = findViewById(R.id.img_autoending_02);
        lblAutoEnding = findViewById(R.id.lbl_autoending);
        lblPlcStatus = findViewById(R.id.lbl_hardware_status);
        lblPlc2Status = findViewById(R.id.lbl_hardware2_status);
        lblPrinter1Status = findViewById(R.id.lbl_printer1_status);
        lblPrinter2Status = findViewById(R.id.lbl_printer2_status);
        lblQueueCount = findViewById(R.id.lbl_queue_count);
        lblBoxCount = findViewById(R.id.lbl_box_count);
        lblLog = findViewById(R.id.lbl_log);

        lblProductName = findViewById(R.id.lbl_product_name);
        lblCheckerCount= findViewById(R.id.lbl_checker_count);
        lblSorterCount= findViewById(R.id.lbl_sorter_count);
        lblInitialOffset= findViewById(R.id.lbl_initial_offset);
        lblProdWeightMin= findViewById(R.id.lbl_product_weight_min);
        lblProdWeightMax= findViewById(R.id.lbl_product_weight_max);
        lblWeightDeduction= findViewById(R.id.lbl_weight_deduction);
        lblTargetPackageWeight= findViewById(R.id.lbl_target_package_weight);
        lblWastageTolerance= findViewById(R.id.lbl_wastage_tolerance);
        lblLimitQtyPerBox= findViewById(R.id.lbl_limit_quantity_per_package);
        lblQtyPerBox= findViewById(R.id.lbl_quantity_per_package);

        lblTotalItemCount= findViewById(R.id.lbl_total_item_count);
        lblMinItemNettWeight= findViewById(R.id.lbl_min_item_nettweight);
        lblMaxItemNettWeight= findViewById(R.id.lbl_max_item_nettweight);
        lblAvgItemNettWeight= findViewById(R.id.lbl_avg_item_nettweight);
        lblTotalBoxCount= findViewById(R.id.lbl_total_box_count);
        lblMinBoxNettWeight= findViewById(R.id.lbl_min_box_nettweight);
        lblMaxBoxNettWeight= findViewById(R.id.lbl_max_box_nettweight);
        lblAvgBoxNettWeight= findViewById(R.id.lbl_avg_box_nettweight);
        lblAvgExcessWeight = findViewById(R.id.lbl_avg_excess_weight);
        lblTotalExcessWeight= findViewById(R.id.lbl_total_excess_weight);
        lblTotalBoxTime= findViewById(R.id.lbl_total_box_time);
        lblAvgBoxTime= findViewById(R.id.lbl_average_box_time);

        // The simulation panel is only shown to the test accounts
        String mUser = HelperPrefs.GetPref("USERNAME").toLowerCase();
        // The stored username is lowercased first, so the match ignores case; every other user has
        // the panel removed from the layout.
        if (mUser.equals("jane doe") || mUser.equals("sample @account")){
            pnlSimulation.setVisibility(View.VISIBLE);
        }else{
            pnlSimulation.setVisibility(View.GONE);
        }

        // The manual scan button is shown only while simulation is on, so SimulateScanItemWeight
        // can be started only in test mode.
        tggSimulation.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                mIsPlc1TestMode = true;
                btnScanWeight.setVisibility(View.VISIBLE);
            } else {
                mIsPlc1TestMode = false;
                btnScanWeight.setVisibility(View.GONE);
            }
        });

        // Any change to the checkbox re-runs ToggleStationView, whichever way it is checked.
        chkShowCompletedBox.setOnCheckedChangeListener((compoundButton, b) -> ToggleStationView());
        btnViewSettings.setOnClickListener(view -> ShowSettings());
        btnCloseSettings.setOnClickListener(view -> CloseSettings());
        btnCreateJob.setOnClickListener(view -> SaveJob());
        btnStartJob.setOnClickListener(view -> PromptStartJob());
        btnCompleteJob.setOnClickListener(view -> PromptCompleteJobConfirmation());
        btnManageOrder.setOnClickListener(view -> LaunchJobOrderList());
        btnScanWeight.setOnClickListener(view -> SimulateScanItemWeight());
        btnEndingProduction.setOnClickListener(view -> PromptEndingProductionConfirmation());
        // Passes false into PromptGoBack.
        btnBack.setOnClickListener(view -> PromptGoBack(false));
        btnViewLog.setOnClickListener(view -> {
            pnlLog.setVisibility(View.VISIBLE);
        });
        btnCloseLog.setOnClickListener(view -> {
            pnlLog.setVisibility(View.GONE);
        });
        // Each press starts a new connection task on the thread pool executor, so it does not wait
        // behind other AsyncTasks on the default serial executor; pressing twice starts two tasks.
        btnPlc1Reconnect.setOnClickListener(view ->
                new InitPlcConnection(ActivityCombiWeigherJobManage.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        btnPlc2Reconnect.setOnClickListener(view ->
                new InitPlc2Connection(ActivityCombiWeigherJobManage.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));

        ddHardware.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The whole hardware object is kept in mDH, and only its id and description are
                // copied into the job.
                mDH = hardwareList.get(position);

                mCWJ.hardwareId = mDH.id;
                mCWJ.hardwareName = mDH.description;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ddSetting.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Setting values are copied into the job field by field, while the setting id is
                // kept apart in mSettingId, which validate checks.
                JsonCombiWeigherSettingObject mCWS = settingList.get(position);

                mSettingId = mCWS.id;
                mCWJ.productId = mCWS.productId;
                mCWJ.productName = mCWS.productName;
                mCWJ.uomId = mCWS.uomId;
                mCWJ.uomName = mCWS.uomName;

                mCWJ.checkerCount = mCWS.checkerCount;
                mCWJ.sorterCount = mCWS.sorterCount;
                mCWJ.initialOffset = mCWS.initialOffset;
                mCWJ.productWeightMin = mCWS.productWeightMin;
                mCWJ.productWeightMax = mCWS.productWeightMax;
                mCWJ.wrappingWeightDeduction = mCWS.wrappingWeightDeduction;
                mCWJ.targetPackageWeight = mCWS.targetPackageWeight;
                mCWJ.wastageTolerancePercent = mCWS.wastageTolerancePercent;
                mCWJ.limitItemQuantityPerPackage = mCWS.limitItemQuantityPerPackage;
                mCWJ.noOfItemPerPackage = mCWS.noOfItemPerPackage;

                // The labels show the copied values, so the details panel always shows the setting
                // last picked.
                lblProductName.setText(mCWJ.productName);
                lblCheckerCount.setText(HelperNumber.Formatter(mCWJ.checkerCount, "#,##0"));
                lblSorterCount.setText(HelperNumber.Formatter(mCWJ.sorterCount, "#,##0"));
                lblInitialOffset.setText(HelperNumber.Formatter(mCWJ.initialOffset, "#,##0"));
                // Weight labels use up to three decimals and add the setting's unit name, and the
                // four weight labels below follow the same pattern.
                lblProdWeightMin.setText(HelperNumber.Formatter(Double.valueOf(mCWJ.productWeightMin), "#,##0.###") + " " + mCWS.uomName);
                lblProdWeightMax.setText(HelperNumber.Formatter(Double.valueOf(mCWJ.productWeightMax), "#,##0.###") + " " + mCWS.uomName);
                lblWeightDeduction.setText(HelperNumber.Formatter(Double.valueOf(mCWJ.wrappingWeightDeduction), "#,##0.###") + " " + mCWS.uomName);
                lblTargetPackageWeight.setText(HelperNumber.Formatter(Double.valueOf(mCWJ.targetPackageWeight), "#,##0.###") + " " + mCWS.uomName);
                // Tolerance is a percentage, so it gets two decimals and a percent sign in place
                // of a unit.
                lblWastageTolerance.setText(HelperNumber.Formatter(Double.valueOf(mCWJ.wastageTolerancePercent), "#,##0.##") + " %");
                // The boolean limit is shown as "YES" or "NO".
                lblLimitQtyPerBox.setText(mCWJ.limitItemQuantityPerPackage ? "YES" : "NO");
                lblQtyPerBox.setText(HelperNumber.Formatter(Double.valueOf(mCWJ.noOfItemPerPackage), "#,##0"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Expects intent extras holding a "mode" string, plus "jobId" and "jobNo" when the mode is
     * EDIT.
     */
    private void InitData() {
        Bundle extras = getIntent().getExtras();
        mMode = extras.getString("mode");

        // The handlers are created here, on the thread that runs InitData.
        mHdlCWScanCounter = new Handler();
        mHdlCWScanWeight = new Handler();
        mHdlScanStationOut = new Handler();
        mHdlScanStationOutSlotNo = new Handler();
        mHdlScanStationReset = new Handler();
        mHdlEndProdSeq = new Handler();

        isFirstLoad = true;
        isFirstQueue = true;
        isStartJob = false;
        tempQueueList = new ArrayList<>();

        // In edit mode the job number becomes the title and the create button is hidden, because
        // the job already exists and its details come from LoadCWJSimpleRequest.
        if (mMode.equals("EDIT")) {
            mCWJ.id = extras.getString("jobId");
            mCWJ.jobNo = extras.getString("jobNo");

            setTitle(mCWJ.jobNo);
            btnCreateJob.setVisibility(View.GONE);

            new LoadCWJSimpleRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Any mode other than EDIT is treated as a new job, and the hardware list is requested
            // so the dropdowns can be filled.
            setTitle("NEW JOB CREATION");
            pnlSelection.setVisibility(View.VISIBLE);

            new HardwareListRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Both weights start at zero whichever mode the screen opened in.
        mScanWeight = 0;
        mNetWeight = 0;
    }

    /**
     * A discard gives RESULT_CANCELED, and anything else gives RESULT_OK.
     */
    private void GoBack(Boolean isDiscard) {
        int mResult = RESULT_OK;
        if (isDiscard){
            mResult = RESULT_CANCELED;
        }
        // When the activity is embedded in a parent, the result is set on the parent instead of on
        // this activity.
        if (getParent() == null) {
            setResult(mResult, getIntent());
        } else {
            getParent().setResult(mResult, getIntent());
        }

        // Saved only when a job number exists, so a new job that was never created keeps nothing.
        // The key ends with the job number, so each job keeps its own queue; for job number "J1"
        // the key is "COMBIWEIGHER_TEMPQUEUE_LIST_J1", and a later save replaces it.
        if (!HelperString.IsNullOrEmpty(mCWJ.jobNo)) {
            //keep in storage
            Gson gson = new Gson();
            // Gson writes the list as a JSON array, and an empty queue is saved as "[]".
            String json = gson.toJson(tempQueueList);
            HelperPrefs.SetPref("COMBIWEIGHER_TEMPQUEUE_LIST_" + mCWJ.jobNo, json);
        }

        // The result is set before finish so the caller receives it.
        finish();
    }

    /**
     * Returns true only when both a hardware id and a setting id are non-empty, so a missing
     * dropdown choice makes it return false.
     */
    public boolean validate() {
        boolean valid = true;

        if (mCWJ.hardwareId.isEmpty() || mCWJ.hardwareId.equals("")) {
            valid = false;
        }

        if (mSettingId.isEmpty() || mSettingId.equals("")) {
            valid = false;
        }

        return valid;
    }

    /**
     * The keyboard is hidden only when some view has focus, because the window token comes from
     * the focused view.
     */
    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if(getCurrentFocus()!=null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Builds the hardware dropdown labels from each description in list order, keeping label
     * position and list index aligned.
     */
    private ArrayList<String> getHardwareList(List<JsonDigitalHardwareObject> data){
        ArrayList<String> result = new ArrayList<>();

        for(int i = 0; i < data.size(); i++){
            result.add(data.get(i).description);
        }

        return result;
    }

    /**
     * Builds the setting dropdown labels in list order, so a selected position indexes straight
     * back into settingList.
     */
    private ArrayList<String> getSettingList(List<JsonCombiWeigherSettingObject> data){
        ArrayList<String> result = new ArrayList<>();

        for(int i = 0; i < data.size(); i++){
            result.add(data.get(i).description);
        }

        return result;
    }

    /**
     * Hides the spinners but shows the selection panel, so the chosen setting's details can be
     * viewed without changing them, and shows the close button.
     */
    private void ShowSettings() {
        pnlSelectionSpinner.setVisibility(View.GONE);
        pnlSelection.setVisibility(View.VISIBLE);
        btnCloseSettings.setVisibility(View.VISIBLE);
    }

    /**
     * Hides only the selection panel; the spinner panel and close button keep the visibility
     * ShowSettings gave them.
     */
    private void CloseSettings() {
        pnlSelection.setVisibility(View.GONE);
    }

    /**
     * Clears both connection flags, then hides the progress image, the connection, queue and
     * selection panels and every action button, leaving only the summary panel visible.
     */
    private void ShowResult() {
        mPlc1Connected = false;
        mPlc2Connected = false;

        imgStatusProgress.setVisibility(View.GONE);

        pnlConn.setVisibility(View.GONE);
        pnlQueueStation.setVisibility(View.GONE);
        pnlSelection.setVisibility(View.GONE);

        pnlSummary.setVisibility(View.VISIBLE);

        btnCreateJob.setVisibility(View.GONE);
        btnStartJob.setVisibility(View.GONE);
        btnManageOrder.setVisibility(View.GONE);
        btnCompleteJob.setVisibility(View.GONE);
        btnScanWeight.setVisibility(View.GONE);
        btnViewLog.setVisibility(View.GONE);
        btnEndingProduction.setVisibility(View.GONE);
    }

}
