/*
 * Runs a combi weigher job screen that polls Modbus PLCs in the background and reacts on the UI
 * thread. Four runnables repost themselves through their own Handler every 500 ms. CWScanCounter
 * watches the item counter on whichever PLC mDH.ipAddress points at. ScanStationOut and
 * ScanStationReset each read one holding register per sorter station from PLC 2. Every request
 * callback hops to the UI thread through runOnUiThread, so shared fields such as PlcCurrentCount
 * are changed there; onCreate sets up the window and controls first and defers data loading by 500
 * ms.
 */
package rms.printdaily.com.recipeapp.activity.durianops.combiweigher;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zgkxzx.modbus4And.requset.ModbusParam;
import com.zgkxzx.modbus4And.requset.ModbusReq;
import com.zgkxzx.modbus4And.requset.OnRequestBack;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import pl.droidsonroids.gif.GifImageView;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.CombiWeigherBoxItemAdapter;
import rms.printdaily.com.recipeapp.adapter.CombiWeigherQueueItemAdapter;
import rms.printdaily.com.recipeapp.adapter.CustomSpinnerAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperMisc;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperPrinterArgox;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobBoxObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobItemObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobOrderItemObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobSorterObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherQueueItemObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherSettingObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherTempQueueObject;
import rms.printdaily.com.recipeapp.object.JsonDigitalHardwareObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

/**
 * Combi weigher job management screen. Holds the view and state fields,
 * the background polling runnables that read PLC registers, and the
 * activity lifecycle and fullscreen setup.
 */
public class ActivityCombiWeigherJobManage extends AppCompatActivity {
    private static final String TAG = "CWJManage";

    private static Context context;
    private static final String ACTION_REFRESH = "REFRESH";

    /**
     * flags is kept in a field so the visibility listener in SetFullScreen can reapply exactly the
     * same immersive set later.
     */
    private int currentApiVersion, flags;
    private static final int REQUEST_CODE = 1;
    List<JsonCombiWeigherSettingObject> settingList;
    List<JsonDigitalHardwareObject> hardwareList;
    List<JsonCombiWeigherJobOrderItemObject> orderList;

    RelativeLayout btnBack, btnStartJob, btnEndingProduction,
            btnCreateJob, btnCompleteJob, btnManageOrder, btnScanWeight, btnViewLog;
    ImageButton btnViewSettings;
    Button btnPlc1Reconnect, btnPlc2Reconnect, btnCloseSettings, btnCloseLog;
    RelativeLayout pnlSimulation, pnlHardware1, pnlHardware2;
    EditText lblLog;
    CheckBox chkShowCompletedBox;
    LinearLayout pnlSelection, pnlSelectionSpinner, pnlLog, pnlSummary, pnlConn, pnlQueueStation;
    TextView lblJobNo, lblSetting, lblEquipment, lblJobStatus, lblProductName, lblCheckerCount, lblSorterCount, lblQueueCount,
            lblQtyPerBox, lblLimitQtyPerBox,
            lblAvgExcessWeight, lblTotalExcessWeight, lblMaxBoxNettWeight, lblMinBoxNettWeight, lblAvgItemNettWeight, lblMaxItemNettWeight, lblMinItemNettWeight,
            lblAvgBoxNettWeight, lblTotalItemCount, lblTotalBoxCount,
            lblProdWeightMax, lblProdWeightMin, lblInitialOffset, lblTargetPackageWeight, lblBoxCount, lblAvgBoxTime, lblTotalBoxTime, lblPlcStatus,
            lblPlc2Status,
            lblPrinter1Status, lblPrinter2Status, lblAutoEnding, lblWeightDeduction, lblWastageTolerance;

    ImageView imgAutoEnding01;
    GifImageView imgAutoEnding02, imgStatusProgress;
    Spinner ddSetting, ddHardware;
    Switch tggSimulation;
    String mSettingId = "", mMode;
    ModbusReq mbPlc1, mbPlc2;
    CombiWeigherQueueItemAdapter mQueueItemAdapter;
    CombiWeigherBoxItemAdapter mBoxItemAdapter;
    RecyclerView mRvQueueItem, mRvBox;
    /**
     * mCWJ.sorterCount sets how many consecutive station registers the PLC 2 polls read, and mDH
     * supplies the PLC IP addresses and register addresses used by every poll.
     */
    JsonCombiWeigherJobObject mCWJ = new JsonCombiWeigherJobObject();
    JsonDigitalHardwareObject mDH = new JsonDigitalHardwareObject();
    boolean mLabelPrinter1Connected, mLabelPrinter2Connected, mPlc1Connected, mPlc2Connected = false, isFirstQueue = false;
    String mLog = "";
    boolean isFirstLoad, isStartJob, isEndProduction;
    List<JsonCombiWeigherTempQueueObject> tempQueueList;
    double mNetWeight, mScanWeight = 0.00;
    JsonCombiWeigherJobOrderItemObject mCWJorderItem;
    List<JsonCombiWeigherJobSorterObject> mDatasetStations;
    List<JsonCombiWeigherJobBoxObject> mDatasetBoxes;
    Handler mHdlCWScanCounter, mHdlCWScanWeight, mHdlScanStationOut, mHdlScanStationReset,
     mHdlScanStationOutSlotNo,
            mHdlEndProdSeq;
    /**
     * PlcCurrentCount holds the last item counter read from the PLC; 0 means there is no baseline
     * yet, so the next reading only seeds it.
     */
    int PlcCurrentCount=0, PlcScanWeight=0;
    boolean mIsPlc1TestMode = false;
    boolean mScanStationOutActive = false;
    Runnable CWScanCounter = new Runnable() {
        @Override
        public void run() {
            try {
                // When the hardware's main IP equals the PLC 2 IP, the counter is read over the
                // mbPlc2 connection instead of mbPlc1.
                ModbusReq bProc = mDH.ipAddress.equals(mDH.plc2_IpAddress) ? mbPlc2 : mbPlc1;
                // Reads two registers starting at plcItemCountAddr on slave 1; only the first one
                // is used as the counter.
                bProc.readHoldingRegisters(new OnRequestBack<short[]>() {
                    @Override
                    public void onSuccess(short[] shorts) {
                        onSuccessCallBack(shorts);
                    }

                    @Override
                    public void onFailed(String msg) {
                        onFailureCallBack(msg);
                    }
                }, 1, mDH.plcItemCountAddr, 2);
            } catch (Exception e) {
                onFailureCallBack(e.getMessage());
            } finally {
                // Reposting in finally keeps this poll running every 500 ms whether the request
                // succeeded, reported failure or threw.
                mHdlCWScanCounter.postDelayed(CWScanCounter, 500);
            }
        }

        private void onSuccessCallBack(short[] shorts) {
            runOnUiThread(() -> {

                // Example: readings 0, 17, 17, 18 leave the baseline unset, seed it at 17, ignore
                // the repeat and call CWScanWeight once on 18. A reading of 0 never counts as a
                // change, so the value after it is treated as a fresh seed.
                if (PlcCurrentCount == 0) {
                    PlcCurrentCount = shorts[0];
                    Log.v(TAG, "readHoldingRegisters onSuccess <bgw_ScanCWCounter> Counter #" + PlcCurrentCount);
                } else {
                    if (PlcCurrentCount != shorts[0]) {
                        PlcCurrentCount = shorts[0];
                        Log.v(TAG, "readHoldingRegisters onSuccess <bgw_ScanCWCounter> Counter #" + PlcCurrentCount);

                        CWScanWeight();
                    }
                }
            });
        }

        private void onFailureCallBack(String msg) {
            runOnUiThread(() -> {
                Log.e(TAG, "readHoldingRegisters onFailed <bgw_ScanCWCounter> " + msg);
            });
        }
    };

    Runnable ScanStationOut = new Runnable() {
        @Override
        public void run() {
            try {
                // With no PLC 2 connection the runnable returns without reposting, so this poll
                // stops until something posts it again.
                if (mbPlc2 == null) {
                    return;
                }
                // Reads sorterCount registers starting at plc2_Addr_Station1_Out on slave 1, one
                // register per station in station order.
                mbPlc2.readHoldingRegisters(new OnRequestBack<short[]>() {
                    @Override
                    public void onSuccess(short[] shorts) {
                        onSuccessCallBack(shorts);
                    }

                    @Override
                    public void onFailed(String msg) {
                        onFailureCallBack(msg);
                    }
                }, 1, mDH.plc2_Addr_Station1_Out, mCWJ.sorterCount);

            } catch (Exception e) {
                onFailureCallBack(e.getMessage());
            }
        }

        private void onSuccessCallBack(short[] shorts) {
            runOnUiThread(() -> {
                Log.v(TAG, "readHoldingRegisters onSuccess <bgw_ScanStationOut> ");
                // Only the failure path reposts this runnable; on success the station values go to
                // ScanStationOutSlotNo and no repost happens here.
                ScanStationOutSlotNo(shorts);
            });
        }

        private void onFailureCallBack(String msg) {
            runOnUiThread(() -> {
                Log.e(TAG, "readHoldingRegisters onFailed <bgw_ScanStationOut> " + msg);

                // Exceptions thrown while issuing the request also end up here, so they are
                // retried after 500 ms as well.
                if (mScanStationOutActive) mHdlScanStationOut.postDelayed(ScanStationOut, 500);
            });
        }
    };

    Runnable ScanStationReset = new Runnable() {
        @Override
        public void run() {
            try {
                // Same early return as ScanStationOut: a missing PLC 2 connection ends this poll
                // without a repost.
                if (mbPlc2 == null) {
                    return;
                }
                mbPlc2.readHoldingRegisters(new OnRequestBack<short[]>() {
                    @Override
                    public void onSuccess(short[] shorts) {
                        onSuccessCallBack(shorts);
                    }

                    @Override
                    public void onFailed(String msg) {
                        onFailureCallBack(msg);
                    }
                }, 1, mDH.plc2_Addr_Station1_Reset, mCWJ.sorterCount);

            } catch (Exception e) {
                onFailureCallBack(e.getMessage());
            }
        }

        private void onSuccessCallBack(short[] shorts) {
            runOnUiThread(() -> {
                Log.v(TAG, "readHoldingRegisters onSuccess <bgw_ScanStationReset>");

                // Register index is zero-based while stations are numbered from 1: a value of 1 at
                // index 2 resets station 3. Any other register value is ignored.
                for (int i = 0; i < mCWJ.sorterCount; i++) {
                    if (shorts[i] == 1) {
                        StationReset(i + 1);
                    }
                }

                // Unlike ScanStationOut, this poll reposts after both a successful read and a
                // failure.
                mHdlScanStationReset.postDelayed(ScanStationReset, 500);
            });
        }

        private void onFailureCallBack(String msg) {
            runOnUiThread(() -> {
                Log.e(TAG, "readHoldingRegisters onFailed <bgw_ScanStationReset> " + msg);
                mHdlScanStationReset.postDelayed(ScanStationReset, 500);
            });
        }
    };

    Runnable EndingProductionSequence = new Runnable() {
        @Override
        public void run() {
            boolean wasEnding = isEndProduction;
            try {
                // CheckQueue is called directly in this runnable, not through runOnUiThread. An
                // exception from it is only logged, and the finally block keeps the sequence
                // repeating every 500 ms unless this pass stopped it.
                CheckQueue();
                onSuccessCallBack();
            } catch (Exception e) {
                onFailureCallBack(e.getMessage());
            } finally {
                if (!wasEnding || isEndProduction) {
                    mHdlEndProdSeq.postDelayed(EndingProductionSequence, 500);
                }
            }
        }

        private void onSuccessCallBack() {
            runOnUiThread(() -> {
                Log.v(TAG, "Auto Ending Sequence : CheckQueue() executed.");
            });
        }

        private void onFailureCallBack(String msg) {
            runOnUiThread(() -> {
                Log.e(TAG, "Auto Ending Sequence failed : " + msg);
            });
        }
    };


    public ActivityCombiWeigherJobManage() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The static field holds the application context, not the activity itself.
        context = getApplicationContext();

        // SetFullScreen must run before InitControls because it is the step that calls
        // setContentView, so the layout exists before the controls are set up.
        SetFullScreen();
        InitControls();

        Handler handler = new Handler();
        // The no-argument Handler binds to the thread running onCreate, so InitData runs on the
        // main thread 500 ms after creation.
        handler.postDelayed(this::InitData, 500);
    }

    @Override
    public void onBackPressed() {
        // Back presses go through PromptGoBack(false) instead of finishing the activity directly.
        PromptGoBack(false);
    }

    @Override
    public void onDestroy() {
        CloseAllConnections();
        if (context == this) context = getApplicationContext();
        super.onDestroy();
    }

    // private functions
    private void SetFullScreen() {
        // requestWindowFeature has to come before the setContentView call below, otherwise Android
        // throws when the feature is requested.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // full screen
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_combiweigher_jobmanage_new);

        currentApiVersion = Build.VERSION.SDK_INT;
        // The LAYOUT_* flags lay content out as if the bars were already hidden, so it does not
        // shift when they appear. IMMERSIVE keeps navigation hidden until the user swipes from an
        // edge.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // These system UI flags are applied only from KitKat (API 19) onward; older devices keep
        // just the window fullscreen flag set above.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            // The listener acts only when the fullscreen bit has been cleared, so visibility
            // changes that keep it set do not reapply the flags.
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // re-apply immersive flags once the system bars come back
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }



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

    /*
     * Runs one combi-weigher job screen: it lists the job's boxes, asks for confirmation before
     * starting, completing, auto-ending or leaving a job, and turns PLC weight readings into new
     * items. A reading arrives from CWScanWeight as two Modbus registers and is stored in
     * PlcScanWeight. ScanItemWeight scales it to kilograms, subtracts the wrapping weight, rejects
     * non-positive or out-of-range values, and starts NewItemRequest. CheckQueue assigns queued items
     * to sorter stations and records each one sent in tempQueueList so the same slot is never written
     * twice. mCWJ (job settings and status) and mDH (hardware addresses and templates) are read by
     * nearly every method and must be loaded before any of them runs.
     */

    //<editor-fold desc="Prompts">

    private void ToggleStationView()
    {
        // Builds a new adapter on every call so the current state of the "show completed" checkbox
        // is applied. The lambda runs when a box row is clicked and builds a text summary of that
        // box.
        mBoxItemAdapter = new CombiWeigherBoxItemAdapter(mDatasetBoxes, mCWJ.uomName, this.chkShowCompletedBox.isChecked(), this.context, (box, position) ->
        {
            int seqNo = 1;
            String msgBody = "\nList of items in the Box:\n\n";

            for (JsonCombiWeigherJobItemObject item : box.items)
            {
                // A check mark (U+221A) marks items already taken from the box.
                String strStatus = item.isTaken ? " \u221A": "";
                // One line per item, for example "1)  SN01   =>   2.450 KG √" when uomName is KG.
                msgBody += seqNo + ")  " + item.serialNo + "   =>   " + HelperNumber.Formatter(item.nettWeight, "#,##0.000") + " " + mCWJ.uomName + strStatus + "\n";
                seqNo++;
            }

            // An empty box shows "NOT AVAILABLE" in place of the totals line, because there is
            // nothing to count.
            if (box.items.size() == 0)
            {
                msgBody += "NOT AVAILABLE";
            }
            else
            {
                // Totals line, for example "Taken:  2 of 5   /   4.900 of 12.250 KG".
                msgBody += "\nTaken:  ";
                msgBody += HelperNumber.Formatter(box.totalItemTakenCount, "#,##0") + " of ";
                msgBody += HelperNumber.Formatter(box.totalItemCount, "#,##0") + "   /   ";
                msgBody += HelperNumber.Formatter(box.totalNettWeightTaken, "#,##0.000") + " of ";
                msgBody += HelperNumber.Formatter(box.totalNettWeight, "#,##0.000") + " ";
                msgBody += mCWJ.uomName;
            }

            final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            dialog.setContentView(R.layout.dialog_default_confirmation_ok);
            ImageView text_icon = dialog.findViewById(R.id.icon_image);
            TextView text = dialog.findViewById(R.id.text_dialog);
            TextView dialogTitle = dialog.findViewById(R.id.dialog_title);
            LinearLayout btnOk = dialog.findViewById(R.id.lil_btn_ok);

            text_icon.setImageDrawable(getResources().getDrawable(R.drawable.information_outline));
            dialogTitle.setText(getString(R.string.box_no) + " " + box.boxNo);
            text.setText(msgBody);
            btnOk.setOnClickListener(v -> dialog.dismiss());

            dialog.show();
        });

        mRvBox.setAdapter(mBoxItemAdapter);

        // The count shown in brackets comes from the adapter, so it reflects the completed-box
        // filter.
        lblBoxCount.setText("(" + mBoxItemAdapter.getItemCount() + ")");
    }

    private void PromptStartJob()
    {
        final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        dialog.setContentView(R.layout.dialog_default_confirmation_yesno);
        ImageView text_icon = dialog.findViewById(R.id.icon_image);
        TextView text = dialog.findViewById(R.id.text_dialog);
        TextView dialogTitle = dialog.findViewById(R.id.dialog_title);
        LinearLayout btnOk = dialog.findViewById(R.id.lil_btn_ok);
        LinearLayout btnCancel = dialog.findViewById(R.id.lil_btn_cancel);

        text_icon.setImageDrawable(getResources().getDrawable(R.drawable.information_outline));
        dialogTitle.setText(getString(R.string.start_weighing_job));
        text.setText(getString(R.string.do_you_want_to_start_this_job));
        btnOk.setOnClickListener(v ->
        {
            // The flag is set before StartJob so that it is already true while the start request
            // runs.
            isStartJob = true;
            StartJob();
            dialog.dismiss();
        });

        btnCancel.setOnClickListener(v ->
        {
            dialog.dismiss();
        });

        dialog.show();
    }

    private void LaunchJobOrderList()
    {
        Intent launchCombiWeigherJobOrderList = new Intent(this, ActivityCombiWeigherJobOrderList.class);
        Bundle bData = new Bundle();
        bData.putString("jobId", mCWJ.id);
        bData.putString("jobNo", mCWJ.jobNo);
        launchCombiWeigherJobOrderList.putExtras(bData);
        // REQUEST_CODE identifies this launch when the order list returns a result. Both the job
        // id and the job number are passed as extras.
        startActivityForResult(launchCombiWeigherJobOrderList, REQUEST_CODE);
    }

    private void PromptEndingProductionConfirmation()
    {
        final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        dialog.setContentView(R.layout.dialog_default_confirmation_yesno);
        ImageView text_icon = dialog.findViewById(R.id.icon_image);
        TextView text = dialog.findViewById(R.id.text_dialog);
        TextView dialogTitle = dialog.findViewById(R.id.dialog_title);
        LinearLayout btnOk = dialog.findViewById(R.id.lil_btn_ok);
        LinearLayout btnCancel = dialog.findViewById(R.id.lil_btn_cancel);

        text_icon.setImageDrawable(getResources().getDrawable(R.drawable.information_outline));
        dialogTitle.setText("Run Auto Ending");
        text.setText("Are you sure?");
        btnOk.setOnClickListener(v ->
        {
            // Confirming runs WriteEndingProduction. The dialog closes whether or not that write
            // succeeds.
            WriteEndingProduction();
            dialog.dismiss();
        });

        btnCancel.setOnClickListener(v ->
        {
            dialog.dismiss();
        });

        dialog.show();
    }

    private void PromptCompleteJobConfirmation()
    {
        final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        dialog.setContentView(R.layout.dialog_default_confirmation_yesno);
        ImageView text_icon = dialog.findViewById(R.id.icon_image);
        TextView text = dialog.findViewById(R.id.text_dialog);
        TextView dialogTitle = dialog.findViewById(R.id.dialog_title);
        LinearLayout btnOk = dialog.findViewById(R.id.lil_btn_ok);
        LinearLayout btnCancel = dialog.findViewById(R.id.lil_btn_cancel);

        text_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_complete_job));
        dialogTitle.setText("Complete Job");
        text.setText("Are you sure?");
        btnOk.setOnClickListener(v ->
        {
            CompleteJob();
            dialog.dismiss();
        });

        btnCancel.setOnClickListener(v ->
        {
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * isDiscard is passed unchanged to GoBack, whether the user confirms in the dialog or the job
     * is already completed.
     */
    private void PromptGoBack(Boolean isDiscard)
    {
        // Job has completed, just go back
        if (!HelperString.IsNullOrEmpty(mCWJ.status))
        {
            // A completed job has nothing left to lose, so it returns without asking. A null or
            // empty status falls through to the confirmation dialog.
            if (mCWJ.status.equals("COMPLETED"))
            {
                GoBack(isDiscard);
                return;
            }
        }

        final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        dialog.setContentView(R.layout.dialog_default_confirmation_yesno);
        ImageView text_icon = dialog.findViewById(R.id.icon_image);
        TextView text = dialog.findViewById(R.id.text_dialog);
        TextView dialogTitle = dialog.findViewById(R.id.dialog_title);
        LinearLayout btnOk = dialog.findViewById(R.id.lil_btn_ok);
        LinearLayout btnCancel = dialog.findViewById(R.id.lil_btn_cancel);

        text_icon.setImageDrawable(getResources().getDrawable(R.drawable.information_outline));
        dialogTitle.setText("Back to Main Listing");
        text.setText("Are you sure?");
        btnOk.setOnClickListener(v ->
        {
            GoBack(isDiscard);
            dialog.dismiss();
        });

        btnCancel.setOnClickListener(v ->
        {
            dialog.dismiss();
        });

        dialog.show();
    }

    //</editor-fold>

    //<editor-fold desc="Scan Item Weight Logics">

    private void SimulateScanItemWeight()
    {
        // Only weigh while the job is in progress
        if (!HelperString.IsNullOrEmpty(mCWJ.status))
        {
            // A null or empty status does not block weighing; only a non-empty status other than
            // "IN PROGRESS" does.
            if (!mCWJ.status.equals("IN PROGRESS")) return;
        }

        // Test path: it fakes a gross weight between 1.50 and 3.00 in place of a PLC reading.
        mScanWeight = HelperMisc.GetRandomDecimal(1.50, 3.00);
        // mScanWeight and mNetWeight are fields, and every reading overwrites them, rejected ones
        // included.
        mNetWeight = mScanWeight - mCWJ.wrappingWeightDeduction;

        // Instant alert for negative weight
        if (mNetWeight <= 0)
        {
            String errMsg = "Negative weight detected: " + HelperNumber.Formatter(mNetWeight, "#,##0.###") + " " +  "KG. Item Rejected.";
            DialogUtils.toast(context, Utils.Message.ERROR, errMsg, Toast.LENGTH_SHORT);
            WriteLog(errMsg);
            return;
        }

        // Instant alert for weight out of range based on the product master's definition
        if (mNetWeight < mCWJ.productWeightMin || mNetWeight > mCWJ.productWeightMax)
        {
            String errMsg = "New Item's weight is out of range: " + HelperNumber.Formatter(mNetWeight, "#,##0.###") + " " +  "KG. Item Rejected.";
            DialogUtils.toast(context, Utils.Message.ERROR, errMsg, Toast.LENGTH_SHORT);
            WriteLog(errMsg);
            return;
        }

        // New Item scanned
        WriteLog("New Item: " + mNetWeight + " KG");
        NewItemRequest newItemRequest = new NewItemRequest(this);
        // The request runs on the thread pool, so several item requests from quick successive
        // readings can run at the same time.
        newItemRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Unlike SimulateScanItemWeight, this path does not check the job status before accepting a
     * reading.
     */
    private void ScanItemWeight()
    {
        mScanWeight = PlcScanWeight;
        // Assigning to a double first means this is floating-point division: a raw value of 100000
        // becomes 10.0 kg, not integer-truncated.
        mScanWeight = mScanWeight / 10000;
        // Continuing the example: with a deduction of 0.2 the net weight is 9.8 kg, which is then
        // checked against the product limits.
        mNetWeight = mScanWeight - mCWJ.wrappingWeightDeduction;

        // Instant alert for negative weight
        if (mNetWeight <= 0)
        {
            String errMsg = "Negative weight detected: " + HelperNumber.Formatter(mNetWeight, "#,##0.###") + " " +  "KG. Item Rejected.";
            DialogUtils.toast(context, Utils.Message.ERROR, errMsg, Toast.LENGTH_SHORT);
            WriteLog(errMsg);
            return;
        }

        // Instant alert for weight out of range based on the product master's definition
        if (mNetWeight < mCWJ.productWeightMin || mNetWeight > mCWJ.productWeightMax)
        {
            String errMsg = "New Item's weight is out of range: " + HelperNumber.Formatter(mNetWeight, "#,##0.###") + " " +  "KG. Item Rejected.";
            DialogUtils.toast(context, Utils.Message.ERROR, errMsg, Toast.LENGTH_SHORT);
            WriteLog(errMsg);
            return;
        }

        // New Item scanned
        WriteLog("New Item: " + mNetWeight + " KG");
        NewItemRequest newItemRequest = new NewItemRequest(this);
        newItemRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //</editor-fold>

    //<editor-fold desc="Save / Start / Complete Job Request">

    private void SaveJob()
    {
        // The keyboard is hidden before validation, so a failed validation still leaves it closed.
        hideSoftKeyboard();

        if (!validate())
        {
            Toast.makeText(this, getString(R.string.validation_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        CreateJobRequest createJobRequest = new CreateJobRequest(this);
        createJobRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only starts the request. Any change of job status happens inside StartJobRequest, not here.
     */
    private void StartJob()
    {
        StartJobRequest startJobRequest = new StartJobRequest(this);
        startJobRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void CompleteJob()
    {
        try
        {
            CompleteJobRequest completeJobRequest = new CompleteJobRequest(this);
            completeJobRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (Exception ex) {

        }
    }

    //</editor-fold>

    //<editor-fold desc="Hardware Connection Methods">

    private void CloseAllConnections()
    {
        // PLC 1
        CWScanCounter_StopLoop();

        // PLC 2
        ScanStationOut_StopLoop();
        ScanStationReset_StopLoop();
        EndingProductionSequence_StopLoop();

        // Each client is checked for null because PLC 1 may never have been connected, for example
        // when both PLCs share one IP address.
        if (mbPlc1 != null) { mbPlc1.destory(); }
        if (mbPlc2 != null) { mbPlc2.destory(); }
    }

    private void StopAllLooper_PLC1()
    {
        CWScanCounter_StopLoop();
    }

    private void StopAllLooper_PLC2()
    {
        ScanStationOut_StopLoop();
        ScanStationReset_StopLoop();
        EndingProductionSequence_StopLoop();
    }

    private void CheckQueue()
    {
        int queueCount = mQueueItemAdapter.getItemCount();
        // Effective queue depth before items are released. For example, a checkerCount of 10 and
        // an initialOffset of 2 give 8.
        int checkerCount = mCWJ.checkerCount - mCWJ.initialOffset;

        // If the queue hasn't reached the Checker Count (minus Initial Offset), it isn't checked yet.

        // Ending Production with empty items
        if (queueCount == 0 && isEndProduction)
        {
            EndingProductionSequence_StopLoop();
            WriteEndingProductionDone();
            return;
        }

        // Check Full Boxes
        CheckFullBoxes();

        // Ending Production with items remaining
        if (isEndProduction)
        {
            // Push Queue based on number of items in the array regardless
            for (int i = 0; i < mQueueItemAdapter.getItemCount(); i++)
            {
                JsonCombiWeigherQueueItemObject item = mQueueItemAdapter.getItem(i);
                if (item != null)
                {
                    // An item with no sorter assigned is given station "0" for the duplicate check
                    // and the queue record.
                    if (item.sorterId == null)
                    {
                        item.sorterNo = "0";
                    }

                    boolean isQueued = false;
                    for (JsonCombiWeigherTempQueueObject tmp : tempQueueList)
                    {
                        // Matches on all three keys. If the same serial is reassigned to another
                        // station or slot, it counts as new and is queued again.
                        if (tmp.serialNo.equals(item.serialNo) && tmp.stationNo.equals(item.sorterNo) && tmp.slotNo.equals(item.slotNo))
                        {
                            isQueued = true;
                            break;
                        }
                    }

                    if (!isQueued)
                    {
                        JsonCombiWeigherTempQueueObject tmp = new JsonCombiWeigherTempQueueObject();
                        tmp.slotNo = item.slotNo;
                        tmp.serialNo = item.serialNo;
                        tmp.itemId = item.itemId;
                        tmp.stationNo = item.sorterNo;

                        tempQueueList.add(tmp);
                        WriteLog("QUE NTF > Slot [" + tmp.slotNo + "] Station [" + tmp.stationNo + "] Serial No [" + tmp.serialNo + "]");

                        // The slot write is delayed by 500 ms. The lambda uses the slot and
                        // station recorded in tmp when it was scheduled.
                        final Handler hdlTimerQueueSlot = new Handler();
                        hdlTimerQueueSlot.postDelayed(() -> WriteQueueSlot(tmp.slotNo, tmp.stationNo), 500);
                    }

                    // Items with no sorter are shown as "-" once they have been handled.
                    item.sorterNo = item.sorterId == null ? "-": item.sorterNo;
                }
            }

            // Ending is reported as done when nothing has been queued, or when the adapter reports
            // no outstanding items.
            if (tempQueueList.size() == 0 || !mQueueItemAdapter.hasOutstandingItems())
            {
                WriteEndingProductionDone();
            }
        }
        else if (queueCount >= checkerCount)
        {
            // Push Queue based on Checker Count only
            int checkerCountTruncated = queueCount - checkerCount;
            for (int i = 0; i <= checkerCountTruncated; i++)
            {
                JsonCombiWeigherQueueItemObject item = mQueueItemAdapter.getItem(i);
                if (item != null)
                {
                    if (item.sorterId == null)
                    {
                        // Outside ending, an item with no sorter goes to the first orphan station,
                        // not to "0".
                        item.sorterNo = GetOrphanStation();
                    }

                    boolean isQueued = false;
                    for (JsonCombiWeigherTempQueueObject tmp : tempQueueList)
                    {
                        if (tmp.serialNo.equals(item.serialNo) && tmp.stationNo.equals(item.sorterNo) && tmp.slotNo.equals(item.slotNo))
                        {
                            isQueued = true;
                            break;
                        }
                    }

                    if (!isQueued)
                    {
                        JsonCombiWeigherTempQueueObject tmp = new JsonCombiWeigherTempQueueObject();
                        tmp.slotNo = item.slotNo;
                        tmp.serialNo = item.serialNo;
                        tmp.itemId = item.itemId;
                        tmp.stationNo = item.sorterNo;

                        tempQueueList.add(tmp);
                        WriteLog("QUE NTF > Slot [" + tmp.slotNo + "] Station [" + tmp.stationNo + "] Serial No [" + tmp.serialNo + "]");

                        final Handler hdlTimerQueueSlot = new Handler();
                        hdlTimerQueueSlot.postDelayed(() -> {
                            WriteQueueSlot(tmp.slotNo, tmp.stationNo);
                        }, 500);
                    }

                    item.sorterNo = item.sorterId == null ? "-": item.sorterNo;
                }
            }
        }
    }

    /**
     * Returns the lowest-numbered station flagged as an orphan station, checking 1 to 10 in order;
     * if several are flagged, the lower number wins. Returns "0" when none is flagged.
     */
    private String GetOrphanStation()
    {
        if (mDH.plc2_Station1_IsOrphanStation)
        {
            return "1";
        }
        else if (mDH.plc2_Station2_IsOrphanStation)
        {
            return "2";
        }
        else if (mDH.plc2_Station3_IsOrphanStation)
        {
            return "3";
        }
        else if (mDH.plc2_Station4_IsOrphanStation)
        {
            return "4";
        }
        else if (mDH.plc2_Station5_IsOrphanStation)
        {
            return "5";
        }
        else if (mDH.plc2_Station6_IsOrphanStation)
        {
            return "6";
        }
        else if (mDH.plc2_Station7_IsOrphanStation)
        {
            return "7";
        }
        else if (mDH.plc2_Station8_IsOrphanStation)
        {
            return "8";
        }
        else if (mDH.plc2_Station9_IsOrphanStation)
        {
            return "9";
        }
        else if (mDH.plc2_Station10_IsOrphanStation)
        {
            return "10";
        }
        else
        {
            return "0";
        }
    }

    private void CheckFullBoxes()
    {
        List<JsonCombiWeigherJobBoxObject> fullBoxes = mBoxItemAdapter.GetFullBoxes();
        for (JsonCombiWeigherJobBoxObject fullBox : fullBoxes)
        {
            // Station labels carry an "S" prefix, so "S3" is written as station "3".
            WriteFullBox(fullBox.sorterNo.replace("S", ""));
        }
    }

    // Initialize all hardware
    private void HardwareInitialization()
    {
        // When both PLCs share one IP address, the PLC 1 panel is hidden and no separate PLC 1
        // connection is made. The weight poll then reads through the PLC 2 client.
        if (mDH.ipAddress.equals(mDH.plc2_IpAddress))
        {
            lblPlcStatus.setText("-");
            lblPlcStatus.setTextColor(Color.BLUE);
            pnlHardware1.setVisibility(View.GONE);
        }
        else
        {
            InitPlcConnection initPlcConnection = new InitPlcConnection(this);
            initPlcConnection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // The PLC 2 connection is always started, whichever branch ran above.
        InitPlc2Connection initPlc2Connection = new InitPlc2Connection(this);
        initPlc2Connection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Printer

    private void PrintLabel(final String serialNo, final double netWeight)
    {
        if (!mLabelPrinter1Connected)
        {
            return;
        }

        String blueprint = mDH.printerLabelTemplate1;

        // Placeholders are replaced as literal text, every occurrence. A net weight of 2.5 prints
        // as "2.500".
        blueprint = blueprint.replace("[WEIGHT]", HelperNumber.Formatter(netWeight, "#,##0.000"));
        blueprint = blueprint.replace("[UOM]", mCWJ.uomName);
        blueprint = blueprint.replace("[SERIAL_NO]", serialNo);

        HelperPrinterArgox hpArgox1 = new HelperPrinterArgox(this, mDH.printerIpAddress1, mDH.printerPort1, blueprint);
        hpArgox1.PrintTemplate();
    }

    // CW Scan Weight

    private void CWScanCounter_StartLoop()
    {
        // The first run happens at once on the calling thread, not through the handler.
        CWScanCounter.run();
    }

    private void CWScanCounter_StopLoop()
    {
        mHdlCWScanCounter.removeCallbacks(CWScanCounter);
    }

    private void CWScanWeight()
    {
        // The task is run directly, once per call, not posted to a handler; polling again depends
        // on the caller.
        Runnable scanWeightTask = new Runnable()
        {
            @Override
            public void run()
            {
                if (!mPlc2Connected) return;

                try
                {
                    // Chooses the same client that HardwareInitialization left connected in the
                    // shared-IP case.
                    ModbusReq mbTarget = mDH.ipAddress.equals(mDH.plc2_IpAddress) ? mbPlc2: mbPlc1;

                    // Reads two consecutive holding registers starting at mDH.plcScanWeightAddr;
                    // the callbacks arrive on the library's thread.
                    mbTarget.readHoldingRegisters(new OnRequestBack<short[]>()
                    {
                        @Override
                        public void onSuccess(short[] data)
                        {
                            onSuccessCallBack(data);
                        }

                        @Override
                        public void onFailed(String err)
                        {
                            onFailureCallBack(err);
                        }

                    }, 1, mDH.plcScanWeightAddr, 2);
                }
                catch (Exception ex)
                {
                    // A synchronous exception is handled the same way as an asynchronous failure:
                    // it is only logged.
                    onFailureCallBack(ex.getMessage());
                }
            }

            private void onSuccessCallBack(final short[] data)
            {
                // Switches to the UI thread because ScanItemWeight shows toasts and starts tasks
                // that touch views.
                runOnUiThread(() ->
                {
                    // Combine the two 16-bit registers into a 32-bit value (high word in data[1])
                    int scanWeight = data[1];
                    // The low word is masked to stop sign extension. For example, data[1] = 1 and
                    // data[0] = (short)0x86A0 give 65536 | 34464 = 100000, which ScanItemWeight
                    // turns into 10.0 kg.
                    scanWeight = scanWeight << 16 | data[0] & 0xFFFF;
                    PlcScanWeight = scanWeight;

                    // Each successful read is treated as a new item; nothing here checks whether
                    // the value has changed since the last read.
                    ScanItemWeight();

                    Log.e("CWJManage", "readHoldingRegisters onSuccess: <CWScanWeight> " + PlcScanWeight);
                });
            }

            private void onFailureCallBack(final String err)
            {
                runOnUiThread(() ->
                {
                    // A failed read is only logged; PlcScanWeight keeps its previous value and no
                    // item is created.
                    Log.e("CWJManage", "readHoldingRegisters onFailed: <CWScanWeight> " + err);
                });
            }
        };

        scanWeightTask.run();
    }

    //</editor-fold>

    /*
     * Runs a combination weigher job screen's exchange with a second PLC over Modbus. It polls the
     * station-out indicators and slot numbers, matches each signalled output to the first queue item
     * for that station and slot, and either marks that item collected or reports the station out as
     * not found. Writes go the other way through small local Runnable classes that are run at once on
     * the calling thread. Each writes holding registers on unit 1 only while mPlc2Connected is set,
     * and reports its result on the UI thread. Three Handler-driven loops (station out, station reset
     * and the ending sequence) reschedule themselves. The ending sequence starts only after the PLC
     * accepts the ending-production write and stops after it accepts the cleared value.
     */

    /**
     * All four flags share the value 1: the scan compares indicators against the first, and the
     * writes send the others as the register value.
     */
    private static final int NEW_ITEM_TRIGGER_BIT = 0x1;
    private static final int ENDING_PRODUCTION_BIT = 0x1;
    private static final int FULL_BOX_BIT = 0x1;
    private static final int COMPLETE_JOB_BIT = 0x1;

    //region STATION OUT
    private void ScanStationOut_StartLoop() {
        // Runs the first pass directly on the calling thread; later passes are reposted by the
        // success and failure handlers of the slot-number read.
        mScanStationOutActive = true;
        this.ScanStationOut.run();
    }

    private void ScanStationOut_StopLoop() {
        // Removes a pass still waiting on the handler; a read already in flight sees the cleared
        // flag and does not post the next pass when it returns.
        mScanStationOutActive = false;
        this.mHdlScanStationOut.removeCallbacks(this.ScanStationOut);
    }

    private void StationItemOut(int stationNo, int slotNo) {
        // Takes the first queued item for this station and slot, so if several items share the
        // pair they are collected one per signal.
        JsonCombiWeigherQueueItemObject queueItemObject =
                mQueueItemAdapter.getFirstItemByStationNoAndSlotNo(stationNo, slotNo);
        if (queueItemObject != null)
            MarkAsCollected(queueItemObject.id, queueItemObject.itemId, queueItemObject.serialNo, queueItemObject.sorterNo, queueItemObject.slotNo);
        else {
            WriteLog("STN OUT > Slot [" + slotNo + "] Station [" + stationNo + "] - Not Found");
            // With no matching queue item the station out is still acknowledged, so the PLC is
            // answered even though nothing is marked collected.
            StationItemOut_Notified(String.valueOf(stationNo));
        }
    }

    private void StationItemOut_Notified(String stationNo) {
        new bgw_WriteStationOut().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stationNo);
    }

    /**
     * outIndicators must hold at least sorterCount entries, since the success handler indexes it
     * by the same count.
     */
    private void ScanStationOutSlotNo(short[] outIndicators) {
        try {
            if (this.mbPlc2 == null)
                return;

            // Reads sorterCount registers from unit 1, starting at the station 1 slot-number
            // address, so station n's slot lies at index n - 1.
            this.mbPlc2.readHoldingRegisters(new OnRequestBack<short[]>() {
                @Override
                public void onSuccess(short[] readShort) {
                    ActivityCombiWeigherJobManage.this.ScanStationOutSlotNoSuccess(outIndicators, readShort);
                }

                @Override
                public void onFailed(String msg) {
                    ActivityCombiWeigherJobManage.this.ScanStationOutSlotNoFailure(msg);
                }
            }, 1, this.mDH.plc2_Addr_Station1_Out_SlotNo, mCWJ.sorterCount);
        } catch (Exception ex) {
            // A synchronous throw takes the same path as an asynchronous failure, so the loop is
            // still rescheduled.
            ScanStationOutSlotNoFailure(ex.getMessage());
        }
    }

    private void ScanStationOutSlotNoSuccess(short[] outIndicators, short[] outSlotNos) {
        // The Modbus callback may arrive off the main thread; the matching and the repost both run
        // on the UI thread.
        runOnUiThread(() -> {
            for (int i = 0; i < mCWJ.sorterCount; i++) {
                // Example: with sorterCount 3, indicators {0, 1, 0} and slots {5, 7, 2}, only
                // StationItemOut(2, 7) is called.
                if (outIndicators[i] == NEW_ITEM_TRIGGER_BIT)
                    StationItemOut(i + 1, outSlotNos[i]);
            }
            // The next pass is posted only after this one has been handled, so reads never overlap
            // and are spaced about 500 ms apart.
            if (mScanStationOutActive) mHdlScanStationOut.postDelayed(ScanStationOut, 500);
        });
    }

    private void ScanStationOutSlotNoFailure(String msg) {
        runOnUiThread(() -> {
            Log.e(TAG, "readHoldingRegisters onFailed <ScanStationOutSlotNo> " + msg);
            // A failed read is logged and retried after the same 500 ms delay, so the loop keeps
            // running while the PLC is unreachable.
            if (mScanStationOutActive) mHdlScanStationOut.postDelayed(ScanStationOut, 500);
        });
    }

    //endregion

    //region STATION RESET
    private void ScanStationReset_StartLoop() {
        // Same pattern as the station-out loop: the first pass runs on the calling thread, and
        // later passes depend on the handler.
        this.ScanStationReset.run();
    }

    private void ScanStationReset_StopLoop() {
        this.mHdlScanStationReset.removeCallbacks(this.ScanStationReset);
    }

    private void StationReset(int stationNo) {
        // The reset is acknowledged to the PLC first, before any box-completed request for the
        // station is started.
        StationReset_Notified(stationNo);
        for (JsonCombiWeigherJobSorterObject s : mDatasetStations) {
            // Example: station 3 matches only a station whose sorterNo is "S3". Each matching
            // entry starts its own BoxCompletedRequest, so duplicates give duplicate requests.
            if (s.sorterNo.equals("S" + stationNo))
                new BoxCompletedRequest(this)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s.id, String.valueOf(stationNo));
        }
    }

    private void StationReset_Notified(int stationNo) {
        new bgw_WriteStationReset().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(stationNo));
    }

    private void EndingProductionSequence_StartLoop() {
        this.EndingProductionSequence.run();
    }

    /**
     * Puts the ending controls back to their idle state and cancels the pending sequence pass.
     * btnManageOrder, hidden when ending started, is not made visible here.
     */
    private void EndingProductionSequence_StopLoop() {
        btnCompleteJob.setVisibility(View.VISIBLE);
        btnEndingProduction.setEnabled(true);
        imgAutoEnding01.setVisibility(View.VISIBLE);
        imgAutoEnding02.setVisibility(View.GONE);
        lblAutoEnding.setText("AUTO ENDING");
        lblAutoEnding.setGravity(Gravity.CENTER);
        isEndProduction = false;
        this.mHdlEndProdSeq.removeCallbacks(this.EndingProductionSequence);
    }

    //endregion

    //region Sub Routines
    private void MarkAsCollected(String queueId, String itemId, String serialNo, String stationNo, String slotNo) {
        // Runs synchronously through run(); its only work is to start a MarkAsCollectedRequest on
        // the thread pool, so the caller does not wait for the result.
        class MarkAsCollectedTask implements Runnable {
            String mQueueId;
            String mItemId;
            String mStationNo;
            String mSlotNo;
            String mSerialNo;

            MarkAsCollectedTask(String queueId, String itemId, String serialNo, String stationNo, String slotNo) {
                this.mQueueId = queueId;
                this.mItemId = itemId;
                this.mSlotNo = slotNo;
                this.mSerialNo = serialNo;
                // replace removes every "S", so "S2" becomes "2". stationNo must be non-null.
                this.mStationNo = stationNo.replace("S", "");
            }

            @Override
            public void run() {
                new MarkAsCollectedRequest(ActivityCombiWeigherJobManage.this)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mQueueId, mItemId, mSerialNo, mStationNo, mSlotNo);
            }
        }
        // Called directly instead of being posted, so the request starts on whatever thread called
        // MarkAsCollected.
        new MarkAsCollectedTask(queueId, itemId, serialNo, stationNo, slotNo).run();
    }

    /**
     * Writes the slot count to a single register on unit 1. Success and failure are only logged,
     * so a failed write is not retried.
     */
    private void WriteSlotCount(int slotCount) {
        class WriteSlotCountTask implements Runnable {
            int mSlotCount;

            WriteSlotCountTask(int slotCount) {
                this.mSlotCount = slotCount;
            }

            @Override
            public void run() {
                if (mPlc2Connected) {
                    try {
                        int addr = mDH.plc2_Addr_Queue_SlotCount;
                        mbPlc2.writeRegister(new OnRequestBack<String>() {
                            public void onSuccess(String s) {
                                WriteSlotCountTask.this.onSuccessCallBack(mSlotCount);
                            }

                            public void onFailed(String msg) {
                                WriteSlotCountTask.this.onFailureCallBack(msg);
                            }
                        }, 1, addr, mSlotCount);
                    } catch (Exception ex) {
                        onFailureCallBack(ex.getMessage());
                    }
                }
            }

            private void onSuccessCallBack(int slotCount) {
                runOnUiThread(() -> {
                    Log.v(TAG, "writeRegister onSuccess <WriteSlotCount> " + slotCount);
                });
            }

            private void onFailureCallBack(String msg) {
                runOnUiThread(() -> {
                    Log.e(TAG, "writeRegister onFailed: <WriteSlotCount> " + msg);
                });
            }
        }
        new WriteSlotCountTask(slotCount).run();
    }

    private void WriteQueueSlot(String slotNo, final String stationNo) {
        class WriteQueueSlotTask implements Runnable {
            String mSlotNo;
            String mStationNo;

            WriteQueueSlotTask(String slotNo, String stationNo) {
                this.mSlotNo = slotNo;
                // stationNo must be non-null because replace runs before the empty check; an empty
                // result becomes station 0.
                this.mStationNo = stationNo.replace("S", "");
                if (HelperString.IsNullOrEmpty(this.mStationNo))
                    this.mStationNo = "0";
            }

            @Override
            public void run() {
                if (mPlc2Connected) {
                    try {
                        // A non-numeric slot or station throws NumberFormatException, which
                        // reaches the failure callback. The short casts keep only the low 16 bits
                        // of larger values.
                        short slot = (short) Integer.parseInt(mSlotNo),
                                station = (short) Integer.parseInt(mStationNo),
                                trigger = 1;
                        int addr = mDH.plc2_Addr_Queue_Trigger;
                        // Three consecutive registers starting at the trigger address. Example:
                        // slot "12" and station "S4" write {1, 12, 4}.
                        short[] value = {trigger, slot, station};
                        mbPlc2.writeRegisters(new OnRequestBack<String>() {
                            public void onSuccess(String s) {
                                WriteQueueSlotTask.this.onSuccessCallBack(mSlotNo, mStationNo);
                            }

                            public void onFailed(String msg) {
                                WriteQueueSlotTask.this.onFailureCallBack(mSlotNo, mStationNo, msg);
                            }
                        }, 1, addr, value);
                    } catch (Exception ex) {
                        onFailureCallBack(mSlotNo, mStationNo, ex.getMessage());
                    }
                }
            }

            private void onSuccessCallBack(String slotNo, String stationNo) {
                runOnUiThread(() -> {
                    Log.v(TAG, "writeRegister onSuccess <WriteQueueSlot> Slot [" + slotNo + "] Station [" + stationNo + "]");
                });
            }

            private void onFailureCallBack(String slotNo, String stationNo, String msg) {
                runOnUiThread(() -> {
                    Log.e(TAG, "writeRegister onFailed <WriteQueueSlot> Slot [" + slotNo + "] Station [" + stationNo + "] " + msg);
                });
            }
        }
        // Runs immediately on the calling thread; when the PLC is not connected nothing is written
        // and nothing is logged.
        new WriteQueueSlotTask(slotNo, stationNo).run();
    }

    private void WriteNewItem(String slotNo) {
        class WriteNewItemTask implements Runnable {
            String mSlotNo;

            WriteNewItemTask(String slotNo) {
                this.mSlotNo = slotNo;
            }

            @Override
            public void run() {
                // Skipped when the new-item address is zero or negative, so a job with no such
                // register configured never writes here.
                if (mPlc2Connected && mDH.plc2_Addr_Queue_NewItem > 0) {
                    try {
                        int slotNo = Integer.parseInt(mSlotNo);
                        // Writes the slot number itself as the register value, not a flag.
                        mbPlc2.writeRegister(new OnRequestBack<String>() {
                            public void onSuccess(String s) {
                                WriteNewItemTask.this.onSuccessCallBack(mSlotNo);
                            }

                            public void onFailed(String msg) {
                                WriteNewItemTask.this.onFailureCallBack(msg);
                            }
                        }, 1, mDH.plc2_Addr_Queue_NewItem, slotNo);
                    } catch (Exception ex) {
                        onFailureCallBack(ex.getMessage());
                    }
                }
            }

            private void onSuccessCallBack(String slotNo) {
                runOnUiThread(() -> {
                    Log.v(TAG, "writeRegister onSuccess: <WriteNewItem> Slot #" + slotNo);
                    // Runs only after a confirmed write, so the next queue check starts once the
                    // PLC has taken the new item; a failed write does not check the queue again.
                    CheckQueue();
                });
            }

            private void onFailureCallBack(String msg) {
                runOnUiThread(() -> {
                    Log.e(TAG, "writeRegister onFailed: <WriteNewItem> " + msg);
                });
            }
        }
        new WriteNewItemTask(slotNo).run();
    }

    /**
     * sorterNo is expected as a bare number from "1" to "10". Any other value, such as "S1", keeps
     * the station 1 address set as the default.
     */
    private void WriteFullBox(final String sorterNo) {
        class WriteFullBox implements Runnable {
            @Override
            public void run() {
                // Starts at station 1's address, which makes the switch fall back to station 1 for
                // any unmatched value.
                int addr = mDH.plc2_Addr_Station1_Full;
                switch (sorterNo) {
                    case "1":
                        addr = mDH.plc2_Addr_Station1_Full;
                        break;
                    case "2":
                        addr = mDH.plc2_Addr_Station2_Full;
                        break;
                    case "3":
                        addr = mDH.plc2_Addr_Station3_Full;
                        break;
                    case "4":
                        addr = mDH.plc2_Addr_Station4_Full;
                        break;
                    case "5":
                        addr = mDH.plc2_Addr_Station5_Full;
                        break;
                    case "6":
                        addr = mDH.plc2_Addr_Station6_Full;
                        break;
                    case "7":
                        addr = mDH.plc2_Addr_Station7_Full;
                        break;
                    case "8":
                        addr = mDH.plc2_Addr_Station8_Full;
                        break;
                    case "9":
                        addr = mDH.plc2_Addr_Station9_Full;
                        break;
                    case "10":
                        addr = mDH.plc2_Addr_Station10_Full;
                        break;
                }

                // The address is chosen even when disconnected, but nothing is written unless
                // mPlc2Connected is set.
                if (mPlc2Connected) {
                    try {
                        // The lambda-free anonymous callback still needs an effectively final
                        // copy, because addr is reassigned in the switch.
                        int finalAddr = addr;
                        mbPlc2.writeRegister(new OnRequestBack<String>() {
                            public void onSuccess(String s) {
                                WriteFullBox.this.onSuccessCallBack();
                            }

                            public void onFailed(String msg) {
                                WriteFullBox.this.onFailureCallBack(msg);
                            }
                        }, 1, finalAddr, FULL_BOX_BIT);
                    } catch (Exception ex) {
                        onFailureCallBack(ex.getMessage());
                    }
                }
            }

            private void onSuccessCallBack() {
                runOnUiThread(() -> {
                    Log.v(TAG, "writeRegister onSuccess: <WriteFullBox>");
                });
            }

            private void onFailureCallBack(String msg) {
                runOnUiThread(() -> {
                    Log.e(TAG, "writeRegister onFailed: <WriteFullBox> " + msg);
                });
            }
        }
        new WriteFullBox().run();
    }

    /**
     * Sets the ending-production register to 1. The screen switches to its in-progress state only
     * after the PLC confirms, so a failed or skipped write leaves the UI unchanged.
     */
    private void WriteEndingProduction() {
        class WriteEndingProductionTask implements Runnable {
            @Override
            public void run() {
                if (mPlc2Connected) {
                    try {
                        mbPlc2.writeRegister(new OnRequestBack<String>() {
                            public void onSuccess(String s) {
                                WriteEndingProductionTask.this.onSuccessCallBack();
                            }

                            public void onFailed(String msg) {
                                WriteEndingProductionTask.this.onFailureCallBack(msg);
                            }
                        }, 1, mDH.plc2_Addr_EndProduction, ENDING_PRODUCTION_BIT);
                    } catch (Exception ex) {
                        onFailureCallBack(ex.getMessage());
                    }
                }
            }

            private void onSuccessCallBack() {
                runOnUiThread(() -> {
                    // The counter loop is stopped before the ending sequence starts, so only the
                    // ending loop polls during auto ending.
                    CWScanCounter_StopLoop();
                    EndingProductionSequence_StartLoop();
                    // The flag is set after the loop's first pass has already run synchronously,
                    // so that pass still sees isEndProduction as false.
                    isEndProduction = true;
                    btnCompleteJob.setVisibility(View.GONE);
                    btnManageOrder.setVisibility(View.GONE);
                    btnEndingProduction.setEnabled(false);
                    imgAutoEnding01.setVisibility(View.GONE);
                    imgAutoEnding02.setVisibility(View.VISIBLE);
                    lblAutoEnding.setText("AUTO ENDING IN PROGRESS...");
                    lblAutoEnding.setGravity(Gravity.RIGHT);
                    WriteLog("AUTO ENDING > Started");

                    Log.e(TAG, "writeRegister onSuccess: <WriteEndingProduction>");
                });
            }

            private void onFailureCallBack(String msg) {
                runOnUiThread(() -> {
                    Log.e(TAG, "writeRegister onFailed: <WriteEndingProduction> " + msg);
                });
            }
        }
        new WriteEndingProductionTask().run();
    }

    /**
     * Clears the same register that WriteEndingProduction set, writing 0 in place of the flag.
     */
    private void WriteEndingProductionDone() {
        class WriteEndingProductionTask implements Runnable {
            @Override
            public void run() {
                if (mPlc2Connected) {
                    try {
                        mbPlc2.writeRegister(new OnRequestBack<String>() {
                            public void onSuccess(String s) {
                                WriteEndingProductionTask.this.onSuccessCallBack();
                            }

                            public void onFailed(String msg) {
                                WriteEndingProductionTask.this.onFailureCallBack(msg);
                            }
                        }, 1, mDH.plc2_Addr_EndProduction, 0);
                    } catch (Exception ex) {
                        onFailureCallBack(ex.getMessage());
                    }
                }
            }

            private void onSuccessCallBack() {
                runOnUiThread(() -> {
                    // Restores the idle ending UI and cancels the sequence loop; the flag and
                    // button lines after it repeat values StopLoop has already set.
                    EndingProductionSequence_StopLoop();
                    isEndProduction = false;
                    btnEndingProduction.setEnabled(true);
                    WriteLog("AUTO ENDING > Completed");
                    // The completion toast appears only when the PLC confirms the cleared
                    // register.
                    DialogUtils.toast(context, Utils.Message.SUCCESS, "Auto Ending completed.", Toast.LENGTH_LONG);

                    Log.e(TAG, "writeRegister onSuccess: <WriteEndingProductionDone>");
                });
            }

            private void onFailureCallBack(String msg) {
                runOnUiThread(() -> {
                    Log.e(TAG, "writeRegister onFailed: <WriteEndingProductionDone> " + msg);
                });
            }
        }
        new WriteEndingProductionTask().run();
    }

    /**
     * Writes the complete-job flag. When PLC2 is not connected the job still completes, because
     * the else branch runs the success path directly.
     */
    private void WriteCompleteJob() {
        class WriteCompleteJobTask implements Runnable {
            @Override
            public void run() {
                if (mPlc2Connected) {
                    try {
                        mbPlc2.writeRegister(new OnRequestBack<String>() {
                            public void onSuccess(String s) {
                                WriteCompleteJobTask.this.onSuccessCallBack();
                            }

                            public void onFailed(String msg) {
                                WriteCompleteJobTask.this.onFailureCallBack(msg);
                            }
                        }, 1, mDH.plc2_Addr_CompleteJob, COMPLETE_JOB_BIT);
                    } catch (Exception ex) {
                        // A throw during the write is reported as a failure, so the job is not
                        // completed and no reload starts.
                        onFailureCallBack(ex.getMessage());
                    }
                } else {
                    onSuccessCallBack();
                }
            }

            private void onSuccessCallBack() {
                runOnUiThread(() -> {
                    DialogUtils.toast(context, Utils.Message.SUCCESS, getString(R.string.job_has_been_completed_successfully), Toast.LENGTH_LONG);
                    // Connections are closed before LoadCWJSimpleRequest is started, so that
                    // request runs with the PLC links already shut.
                    CloseAllConnections();
                    new LoadCWJSimpleRequest(ActivityCombiWeigherJobManage.this)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    Log.e(TAG, "writeRegister onSuccess: <WriteCompleteJob>");
                });
            }

            /**
             * Only logs; the screen stays open with the job not completed, and the user must
             * trigger completion again.
             */
            private void onFailureCallBack(String msg) {
                runOnUiThread(() -> {
                    Log.e(TAG, "writeRegister onFailed: <WriteCompleteJob> " + msg);
                });
            }
        }
        new WriteCompleteJobTask().run();
    }

    //endregion

    /*
     * Sends the server requests behind a combi weigher job screen: loading the job's order items,
     * adding, updating and deleting an order item, removing a queue item by hand and marking one as
     * collected. Each operation is an inner AsyncTask that fixes its URL and token when constructed
     * and sends one Apache HttpClient request from doInBackground. It then hands the outcome to
     * onPostSuccess or an onPostFailure overload, which post back to the UI thread. The tasks share
     * the activity's fields: the static context, the current job mCWJ, the selected order item
     * mCWJorderItem and the two weights, so these must be set before a task is built or run.
     * Successful writes chain into a refresh: order item changes start LoadJobOrderListRequest, and
     * queue item changes start LoadCWJSimpleRequest.
     */

    /**
     * Builds a line from the current local time as dd/MM/yyyy HH:mm:ss, a row of dots and the
     * message, appends it to mLog and shows the full log. Moving the selection to the end keeps
     * the newest line in view. It touches a view, so it must be called on the UI thread.
     */
    private void WriteLog(String message){
        Calendar c = Calendar.getInstance();
        String timenow = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(c.getTime());
        mLog = mLog + timenow + " ...... " + message + "\n";
        lblLog.setText(mLog);
        lblLog.setSelection(lblLog.getText().length());
    }

    /**
     * Fetches the order items of job mCWJ with a GET. The URL is built when the task is
     * constructed, so it uses the job id current at that moment, not at execution.
     */
    private class LoadJobOrderListRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL    = context.getString(R.string.apiURL) + "aicombiweigherjoborders/list/" + mCWJ.id;
        /**
         * Read from preferences at construction and sent after the word basic in the Authorization
         * header. The same pattern is repeated in every request class below.
         */
        public final String TOKEN         = HelperPrefs.GetPref("TOKEN");

        Dialog mProgressDialog;

        /**
         * Builds the progress dialog up front but shows it only from onPreExecute. It cannot be
         * cancelled by the back key or an outside touch, so the user waits until onPostExecute
         * dismisses it.
         */
        public LoadJobOrderListRequest(ActivityCombiWeigherJobManage activity){
            context = activity;
            mProgressDialog = new Dialog(ActivityCombiWeigherJobManage.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            mProgressDialog.setContentView(R.layout.dialog_default_progress);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            ((TextView) mProgressDialog.findViewById(R.id.lbl_message)).setText("Loading Job Information...");
        }

        @Override
        protected void onPreExecute() {
            // Clearing the flag here on the UI thread means a refresh started while this load is
            // still running also skips the dialog.
            if (isFirstLoad) {
                isFirstLoad = false;
                mProgressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            // The check matters because later loads never show the dialog. This runs on the UI
            // thread after doInBackground returns, on success and failure alike.
            if (!isDestroyed() && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            if (params.length > 0) { String action = params[0]; }
            if (params.length > 3) { String action = params[1]; }
            if (params.length > 3) { String action = params[2]; }
            if (params.length > 3) { String action = params[3]; }

            // Exceptions from the network call, from reading the entity or from Gson parsing all
            // land in the catch, which reports only the exception message.
            DefaultHttpClient httpclient = new DefaultHttpClient();
            try {
                HttpGet httppost = new HttpGet(SERVER_URL);
                httppost.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity resEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream is = resEntity.getContent();
                InputStreamReader isr = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();

                // Only status 200 counts as success; any other status has its body read as a
                // JsonErrorObject carrying a message.
                if (statusLine.getStatusCode() == 200){
                    JsonCombiWeigherJobOrderItemObject[] result = gson.fromJson(isr, JsonCombiWeigherJobOrderItemObject[].class);
                    // Arrays.asList wraps the parsed array in a fixed-size list, so adding to or
                    // removing from it throws UnsupportedOperationException; copy it before
                    // changing its size.
                    List<JsonCombiWeigherJobOrderItemObject> cwjoList = Arrays.asList(result);
                    onPostSuccess(cwjoList);
                }else{
                    JsonErrorObject resObj = gson.fromJson(isr,JsonErrorObject.class);
                    onPostFailure(resObj);
                }
                is.close();
            } catch (Exception e) {
                onPostFailure(e.getMessage());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }

        private void onPostSuccess(final List<JsonCombiWeigherJobOrderItemObject> resObj){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        /**
         * Failure handlers post to the UI thread because doInBackground runs on a worker thread
         * and toasts must be shown from the main thread. Both the log entry and the toast carry
         * the server's message.
         */
        private void onPostFailure(final JsonErrorObject resObj){
            final String message = resObj != null ? resObj.message : null;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("CWJManage", String.valueOf(message));
                    DialogUtils.toast(context, Utils.Message.ERROR, message, Toast.LENGTH_LONG);
                }
            });
        }

        /**
         * Same path as the server error, but with the exception message, which Java allows to be
         * null.
         */
        private void onPostFailure(final String errorMessage){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("CWJManage", String.valueOf(errorMessage));
                    DialogUtils.toast(context, Utils.Message.ERROR, errorMessage, Toast.LENGTH_LONG);
                }
            });
        }
    }

    /**
     * Removes a queue item by hand. Its id, params[0], is appended to the remove URL, and the
     * current weights go in the form body. An empty params array throws inside the try and ends in
     * the string failure path.
     */
    private class ManualRemoveQueueItemRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL    = context.getString(R.string.apiURL) + "aicombiweigherjobqueueitems/remove/";
        public final String TOKEN         = HelperPrefs.GetPref("TOKEN");

        public ManualRemoveQueueItemRequest(ActivityCombiWeigherJobManage activity){
            context = activity;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(final String result) {}

        @Override
        protected String doInBackground(String... params) {

            DefaultHttpClient httpclient = new DefaultHttpClient();
            try {
                HttpPost httppost = new HttpPost(SERVER_URL + params[0]);
                httppost.setHeader("Authorization", "basic " + TOKEN);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                // The field names grossWeight and nettWeight are what the endpoint receives. The
                // scan weight fills the gross field and the net weight the nett field, so swapping
                // the fields swaps the values.
                nameValuePairs.add(new BasicNameValuePair("grossWeight", HelperNumber.Formatter(mScanWeight, "###0.###")));
                nameValuePairs.add(new BasicNameValuePair("nettWeight", HelperNumber.Formatter(mNetWeight, "###0.###")));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity resEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream is = resEntity.getContent();
                InputStreamReader isr = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();

                // On 200 the response body is never read; the status alone decides success.
                if (statusLine.getStatusCode() == 200){
                    onPostSuccess();
                }else{
                    JsonErrorObject resObj = gson.fromJson(isr,JsonErrorObject.class);
                    onPostFailure(resObj);
                }
                is.close();
            } catch (Exception e) {
                onPostFailure(e.getMessage());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }

        /**
         * After a removal the whole job is reloaded through LoadCWJSimpleRequest with the single
         * argument REFRESH. It is started on the thread pool executor so it can run alongside
         * other tasks rather than queueing behind them on AsyncTask's default serial executor.
         */
        private void onPostSuccess(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadCWJSimpleRequest req = new LoadCWJSimpleRequest(ActivityCombiWeigherJobManage.this);
                    req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ "REFRESH"});
                }
            });
        }

        /**
         * Failures of this request use a plain Toast that starts with the
         * failed_to_remove_queue_item string and puts the message on a new line, rather than
         * DialogUtils.
         */
        private void onPostFailure(final JsonErrorObject resObj){
            final String message = resObj != null ? resObj.message : null;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("CWJManage", String.valueOf(message));
                    Toast.makeText(context,getString(R.string.failed_to_remove_queue_item) + "\n" + message, Toast.LENGTH_LONG).show();
                }
            });
        }

        private void onPostFailure(final String errorMessage){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("CWJManage", String.valueOf(errorMessage));
                    Toast.makeText(context,getString(R.string.failed_to_remove_queue_item) + "\n" + errorMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Marks a queue item as collected. Callers must pass five strings: params[0] is appended to
     * the URL, params[1] is the queue item, params[2] a serial number for the failure handlers,
     * params[3] the station number and params[4] the bag count.
     */
    private class MarkAsCollectedRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL    = context.getString(R.string.apiURL) + "aicombiweigherjobqueueitems/markascollected/";
        public final String TOKEN         = HelperPrefs.GetPref("TOKEN");
        /**
         * Resolved from resources at construction, so the activity must be usable when the task is
         * created.
         */
        public final String DIALOG_MSG = getString(R.string.marking_as_collected) + "...";
        private ProgressDialog dialog;

        public MarkAsCollectedRequest(ActivityCombiWeigherJobManage activity){
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            // Configures an indeterminate, non-cancellable dialog that carries the
            // marking-as-collected message.
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPostExecute(final String success){
            // Only a dialog that is currently showing is dismissed.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            DefaultHttpClient httpclient = new DefaultHttpClient();
            try {
                HttpPost httppost = new HttpPost(SERVER_URL + params[0]);
                httppost.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity resEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream is = resEntity.getContent();
                InputStreamReader isr = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200){
                    // Success hands on queue item, station number and bag count; failure hands on
                    // only the serial number.
                    onPostSuccess(params[1], params[3], params[4]);
                }else{
                    JsonErrorObject resObj = gson.fromJson(isr,JsonErrorObject.class);
                    onPostFailure(resObj, params[2]);
                }
                is.close();
            } catch (Exception e) {
                onPostFailure(e.getMessage(), params[2]);
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }

        /**
         * Notifies the station first, then reloads the job. The refresh receives REFRESH, queue
         * item, bag count and station number, which is not the order of the incoming params, so a
         * change to either array must keep both layouts in step.
         */
        private void onPostSuccess(final String queueItem, final String stationNo, final String bagCount){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    StationItemOut_Notified(stationNo);

                    LoadCWJSimpleRequest req = new LoadCWJSimpleRequest(ActivityCombiWeigherJobManage.this);
                    req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ "REFRESH", queueItem, bagCount, stationNo });
                }
            });
        }

        /**
         * Failures of this request are only written to the error log; the user sees no toast.
         */
        private void onPostFailure(final JsonErrorObject resObj, final String serialNo){
            final String message = resObj != null ? resObj.message : null;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("CWJManage", String.valueOf(message));
                }
            });
        }

        private void onPostFailure(final String errorMessage, final String serialNo){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("CWJManage", String.valueOf(errorMessage));
                }
            });
        }
    }

    /**
     * Replaces an order item with a PUT to its own URL. The id is read from mCWJorderItem in a
     * field initializer, so a null mCWJorderItem throws while the task is being constructed,
     * outside the catch in doInBackground.
     */
    private class UpdateJobOrderItemRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL    = context.getString(R.string.apiURL) + "aicombiweigherjoborders/" + mCWJorderItem.id;
        public final String TOKEN         = HelperPrefs.GetPref("TOKEN");

        public UpdateJobOrderItemRequest(ActivityCombiWeigherJobManage activity){
            context = activity;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(final String result) {}

        @Override
        protected String doInBackground(String... params) {

            DefaultHttpClient httpclient = new DefaultHttpClient();
            try {
                HttpPut httpput = new HttpPut(SERVER_URL);
                httpput.setHeader("Authorization", "basic " + TOKEN);
                // The capacity of 2 only sizes the list at first; ArrayList grows to hold the five
                // pairs added below.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("jobId", mCWJ.id));
                // Unlike the add, the update sends the item id and quantityFulfilled in the body
                // as well as in the URL.
                nameValuePairs.add(new BasicNameValuePair("id", mCWJorderItem.id));
                nameValuePairs.add(new BasicNameValuePair("noOfItemPerBox", HelperNumber.Formatter(mCWJorderItem.noOfItemPerBox, "###0")));
                nameValuePairs.add(new BasicNameValuePair("minOrderQuantity", HelperNumber.Formatter(mCWJorderItem.minOrderQuantity, "###0")));
                nameValuePairs.add(new BasicNameValuePair("quantityFulfilled", HelperNumber.Formatter(mCWJorderItem.quantityFulfilled, "###0")));
                httpput.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httpput);
                HttpEntity resEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream is = resEntity.getContent();
                InputStreamReader isr = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200){
                    onPostSuccess();
                }else{
                    JsonErrorObject resObj = gson.fromJson(isr,JsonErrorObject.class);
                    onPostFailure(resObj);
                }
                is.close();
            } catch (Exception e) {
                onPostFailure(e.getMessage());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }

        /**
         * After a successful update the list is fetched again, so the shown items match what the
         * server returned.
         */
        private void onPostSuccess(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadJobOrderListRequest req = new LoadJobOrderListRequest(ActivityCombiWeigherJobManage.this);
                    req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ "REFRESH"});
                }
            });
        }

        private void onPostFailure(final JsonErrorObject resObj){
            final String message = resObj != null ? resObj.message : null;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("CWJManage", String.valueOf(message));
                    DialogUtils.toast(context, Utils.Message.ERROR, message, Toast.LENGTH_LONG);
                }
            });
        }

        private void onPostFailure(final String errorMessage){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("CWJManage", String.valueOf(errorMessage));
                    DialogUtils.toast(context, Utils.Message.ERROR, errorMessage, Toast.LENGTH_LONG);
                }
            });
        }
    }

    /**
     * Deletes the selected order item with a DELETE that has no body. As with the update, the URL
     * including mCWJorderItem.id is fixed at construction, so changing the selection afterwards
     * does not retarget a task already built.
     */
    private class DeleteJobOrderItemRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL    = context.getString(R.string.apiURL) + "aicombiweigherjoborders/" + mCWJorderItem.id;
        public final String TOKEN         = HelperPrefs.GetPref("TOKEN");

        public DeleteJobOrderItemRequest(ActivityCombiWeigherJobManage activity){
            context = activity;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(final String result) {}

        @Override
        protected String doInBackground(String... params) {

            DefaultHttpClient httpclient = new DefaultHttpClient();
            try {
                HttpDelete httpdelete = new HttpDelete(SERVER_URL);
                httpdelete.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpclient.execute(httpdelete);
                HttpEntity resEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream is = resEntity.getContent();
                InputStreamReader isr = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200){
                    onPostSuccess();
                }else{
                    JsonErrorObject resObj = gson.fromJson(isr,JsonErrorObject.class);
                    onPostFailure(resObj);
                }
                is.close();
            } catch (Exception e) {
                onPostFailure(e.getMessage());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }

        /**
         * Reloads the order list after the delete, again on the thread pool and without the
         * first-load dialog.
         */
        private void onPostSuccess(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadJobOrderListRequest req = new LoadJobOrderListRequest(ActivityCombiWeigherJobManage.this);
                    req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ "REFRESH"});
                }
            });
        }

        private void onPostFailure(final JsonErrorObject resObj){
            final String message = resObj != null ? resObj.message : null;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("CWJManage", String.valueOf(message));
                    DialogUtils.toast(context, Utils.Message.ERROR, message, Toast.LENGTH_LONG);
                }
            });
        }

        private void onPostFailure(final String errorMessage){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("CWJManage", String.valueOf(errorMessage));
                    DialogUtils.toast(context, Utils.Message.ERROR, errorMessage, Toast.LENGTH_LONG);
                }
            });
        }
    }

    /*
     * Drives a combination-weigher job against a REST API from an Android activity. Each inner
     * AsyncTask sends one HTTP POST off the UI thread, then uses runOnUiThread to show a toast, update
     * views or launch a follow-up load. The tasks share the activity's mCWJ job object, whose id is
     * built into most endpoint URLs, and the latest gross and net weights for new items. A job is
     * created first, which stores the returned id and hides the setup controls; it is then started,
     * fed item weights, has station boxes cleared, and is completed. Every request sends the stored
     * TOKEN as a basic Authorization header and treats only HTTP 200 as success.
     */

    /**
     * Posts an empty body to the start endpoint for the current job. A blocking progress dialog is
     * shown for the call, and the job is reloaded on success.
     */
    private class StartJobRequest extends AsyncTask<String, String, String> {
        Dialog mProgressDialog;
        HelperPrefs h = new HelperPrefs(ActivityCombiWeigherJobManage.context);
        /**
         * Built from mCWJ.id at construction, so with id 42 the URL ends in
         * "aicombiweigherjobs/start/42". The task must therefore be created after the job id is
         * known.
         */
        public final String SERVER_URL = ActivityCombiWeigherJobManage.context.getString(R.string.apiURL) + "aicombiweigherjobs/start/" + mCWJ.id;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");

        public StartJobRequest(ActivityCombiWeigherJobManage activity) {
            ActivityCombiWeigherJobManage.context = activity;

            // Built in the constructor on the caller's thread, and shown only later in
            // onPreExecute.
            mProgressDialog = new Dialog(ActivityCombiWeigherJobManage.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            mProgressDialog.setContentView(R.layout.dialog_default_progress);
            // Neither a back press nor a touch outside can dismiss it while the request is in
            // flight; only onPostExecute closes it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            ((TextView) mProgressDialog.findViewById(R.id.lbl_message)).setText("Starting Job...");
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // Runs after doInBackground returns on every path, because all exceptions are caught
            // there, so the dialog always closes.
            if (!isDestroyed() && mProgressDialog.isShowing()) mProgressDialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            // A new client is created for each call, so nothing is shared between requests.
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);
                // The scheme word is lower-case "basic", followed by the stored token unchanged.
                httpPost.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                // The reader is created before the status check, but only the error branch parses
                // it.
                InputStream inputStream = entity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                // Success Request
                if (statusLine.getStatusCode() == 200) {
                    onPostSuccess();
                }
                // Error Response
                else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(resObj);
                }

                // Reached only when no earlier step threw.
                inputStream.close();
            } catch (Exception ex) {
                // Covers network failures, JSON parse errors and anything thrown while building
                // the request, and the exception message is shown to the user.
                onPostFailure(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            // The result is always null; onPostExecute uses the callback only to close the dialog.
            return null;
        }

        /**
         * doInBackground runs off the main thread, so the toast and the follow-up task are posted
         * to the UI thread. Launching the reload there also keeps AsyncTask's rule that a task is
         * started from the main thread.
         */
        private void onPostSuccess() {
            ActivityCombiWeigherJobManage.this.runOnUiThread(() -> {
                DialogUtils.toast(ActivityCombiWeigherJobManage.context, Utils.Message.SUCCESS
                        , getString(R.string.job_started_resume_success)
                        , Toast.LENGTH_SHORT);
                // THREAD_POOL_EXECUTOR lets the reload run in parallel instead of queueing behind
                // other tasks on the default serial executor. It is called with no arguments here,
                // while the new-item and box flows pass "REFRESH".
                new LoadCWJSimpleRequest(ActivityCombiWeigherJobManage.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            });
        }

        /**
         * Handles an error body returned by the server, putting its message on a new line after
         * the localized failure text.
         */
        private void onPostFailure(final JsonErrorObject resObj) {
            final String message = resObj != null ? resObj.message : null;
            ActivityCombiWeigherJobManage.this.runOnUiThread(() -> {
                Log.e("CWJManage", String.valueOf(message));
                DialogUtils.toast(ActivityCombiWeigherJobManage.context, Utils.Message.ERROR
                        , getString(R.string.failed_to_start_job) + "\n" + message
                        , Toast.LENGTH_LONG);
            });
        }

        /**
         * Handles an exception caught locally, using the same text layout with the exception
         * message.
         */
        private void onPostFailure(final String errorMessage) {
            ActivityCombiWeigherJobManage.this.runOnUiThread(() -> {
                Log.e("CWJManage", String.valueOf(errorMessage));
                DialogUtils.toast(ActivityCombiWeigherJobManage.context, Utils.Message.ERROR
                        , getString(R.string.failed_to_start_job) + "\n" + errorMessage
                        , Toast.LENGTH_LONG);
            });
        }
    }

    /**
     * Follows the same flow as StartJobRequest against the complete endpoint. On success it hands
     * off to WriteCompleteJob instead of showing a toast and reloading.
     */
    private class CompleteJobRequest extends AsyncTask<String, String, String> {
        Dialog mProgressDialog;
        HelperPrefs h = new HelperPrefs(ActivityCombiWeigherJobManage.context);
        /**
         * With id 42 the URL ends in "aicombiweigherjobs/complete/42", and the id is fixed when
         * the task is constructed.
         */
        public final String SERVER_URL = ActivityCombiWeigherJobManage.context.getString(R.string.apiURL) + "aicombiweigherjobs/complete/" + mCWJ.id;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");

        public CompleteJobRequest(ActivityCombiWeigherJobManage activity) {
            ActivityCombiWeigherJobManage.context = activity;

            mProgressDialog = new Dialog(ActivityCombiWeigherJobManage.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            mProgressDialog.setContentView(R.layout.dialog_default_progress);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            ((TextView) mProgressDialog.findViewById(R.id.lbl_message)).setText("Completing Job...");
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && mProgressDialog.isShowing()) mProgressDialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                // Success Request
                if (statusLine.getStatusCode() == 200) {
                    onPostSuccess();
                }
                // Error Response
                else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(resObj);
                }

                inputStream.close();
            } catch (Exception ex) {
                onPostFailure(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }

        /**
         * WriteCompleteJob is the only success action, and no toast or reload is issued here.
         */
        private void onPostSuccess() {
            ActivityCombiWeigherJobManage.this.runOnUiThread(() -> {
                WriteCompleteJob();
            });
        }

        /**
         * Reports failures the same way as the start flow, using the complete-job message.
         */
        private void onPostFailure(final JsonErrorObject resObj) {
            final String message = resObj != null ? resObj.message : null;
            ActivityCombiWeigherJobManage.this.runOnUiThread(() -> {
                Log.e("CWJManage", String.valueOf(message));
                DialogUtils.toast(ActivityCombiWeigherJobManage.context, Utils.Message.ERROR
                        , getString(R.string.failed_to_complete_job) + "\n" + message
                        , Toast.LENGTH_LONG);
            });
        }

        private void onPostFailure(final String errorMessage) {
            ActivityCombiWeigherJobManage.this.runOnUiThread(() -> {
                Log.e("CWJManage", String.valueOf(errorMessage));
                DialogUtils.toast(ActivityCombiWeigherJobManage.context, Utils.Message.ERROR
                        , getString(R.string.failed_to_complete_job) + "\n" + errorMessage
                        , Toast.LENGTH_LONG);
            });
        }
    }

    /**
     * Records one weighed item for the current job. It has no dialog and empty pre and post hooks,
     * so the screen stays usable while the call runs.
     */
    private class NewItemRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(ActivityCombiWeigherJobManage.context);
        public final String SERVER_URL = ActivityCombiWeigherJobManage.context.getString(R.string.apiURL) + "aicombiweigherjobitems/" + mCWJ.id;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");

        final double mGrossWeight = mScanWeight, mNettWeight = mNetWeight;

        public NewItemRequest(ActivityCombiWeigherJobManage activity) {
            ActivityCombiWeigherJobManage.context = activity;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(final String result) {}

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);

                // The initial capacity matches the two form fields sent.
                List<NameValuePair> pairs = new ArrayList<>(2);
                // Both weights are formatted as text with the pattern "###0.###" and sent as the
                // URL-encoded form fields grossWeight and nettWeight.
                pairs.add(new BasicNameValuePair("grossWeight", HelperNumber.Formatter(mGrossWeight, "###0.###")));
                pairs.add(new BasicNameValuePair("nettWeight", HelperNumber.Formatter(mNettWeight, "###0.###")));
                httpPost.setEntity(new UrlEncodedFormEntity(pairs));

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                // Success Request
                if (statusLine.getStatusCode() == 200) {
                    // Only the success branch parses the body as a queue item, and its slotNo,
                    // serialNo and nettWeight drive the UI callbacks.
                    JsonCombiWeigherQueueItemObject resObj = gson.fromJson(inputStreamReader, JsonCombiWeigherQueueItemObject.class);
                    if (resObj != null) onPostSuccess(resObj);
                    else onPostFailure("Empty response");
                }
                // Error Response
                else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(resObj);
                }

                inputStream.close();
            } catch (Exception ex) {
                onPostFailure(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }

        private void onPostSuccess(JsonCombiWeigherQueueItemObject resObj) {
            ActivityCombiWeigherJobManage.this.runOnUiThread(() -> {
                // Runs in this order: WriteNewItem gets the slot number as a string, PrintLabel
                // gets the serial number and the server's nett weight, and then the job is
                // reloaded with "REFRESH".
                WriteNewItem(String.valueOf(resObj.slotNo));
                PrintLabel(resObj.serialNo, resObj.nettWeight);
                new LoadCWJSimpleRequest(ActivityCombiWeigherJobManage.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "REFRESH");
            });
        }

        /**
         * Reports the error body with the record-item failure text; the exception overload below
         * uses the same layout.
         */
        private void onPostFailure(final JsonErrorObject resObj) {
            final String message = resObj != null ? resObj.message : null;
            ActivityCombiWeigherJobManage.this.runOnUiThread(() -> {
                Log.e("CWJManage", String.valueOf(message));
                DialogUtils.toast(ActivityCombiWeigherJobManage.context, Utils.Message.ERROR
                        , getString(R.string.failed_to_record_new_item_weighed) + "\n" + message
                        , Toast.LENGTH_LONG);
            });
        }

        private void onPostFailure(final String errorMessage) {
            ActivityCombiWeigherJobManage.this.runOnUiThread(() -> {
                Log.e("CWJManage", String.valueOf(errorMessage));
                DialogUtils.toast(ActivityCombiWeigherJobManage.context, Utils.Message.ERROR
                        , getString(R.string.failed_to_record_new_item_weighed) + "\n" + errorMessage
                        , Toast.LENGTH_LONG);
            });
        }
    }

    /**
     * Creates a job from the setup values in mCWJ. Its URL carries no id, so it is the one request
     * that can run before mCWJ.id is set.
     */
    private class CreateJobRequest extends AsyncTask<String, String, String> {
        Dialog mProgressDialog;
        HelperPrefs h = new HelperPrefs(ActivityCombiWeigherJobManage.context);
        public final String SERVER_URL = ActivityCombiWeigherJobManage.context.getString(R.string.apiURL) + "aicombiweigherjobs";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");

        public CreateJobRequest(ActivityCombiWeigherJobManage activity) {
            ActivityCombiWeigherJobManage.context = activity;

            mProgressDialog = new Dialog(ActivityCombiWeigherJobManage.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            mProgressDialog.setContentView(R.layout.dialog_default_progress);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            ((TextView) mProgressDialog.findViewById(R.id.lbl_message)).setText("Creating New Job...");
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && mProgressDialog.isShowing()) mProgressDialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);

                // Thirteen fields are sent. The initial capacity of 2 only sizes the list at
                // first, and it grows as fields are added.
                List<NameValuePair> pairs = new ArrayList<>(2);
                pairs.add(new BasicNameValuePair("hardwareId", mCWJ.hardwareId));
                pairs.add(new BasicNameValuePair("productId", mCWJ.productId));
                // Counts use the format pattern "####", while weights and percentages use
                // "####.###".
                pairs.add(new BasicNameValuePair("checkerCount", HelperNumber.Formatter(mCWJ.checkerCount, "####")));
                pairs.add(new BasicNameValuePair("sorterCount", HelperNumber.Formatter(mCWJ.sorterCount, "####")));
                pairs.add(new BasicNameValuePair("initialOffset", HelperNumber.Formatter(mCWJ.initialOffset, "####")));
                pairs.add(new BasicNameValuePair("productWeightMin", HelperNumber.Formatter(mCWJ.productWeightMin, "####.###")));
                pairs.add(new BasicNameValuePair("productWeightMax", HelperNumber.Formatter(mCWJ.productWeightMax, "####.###")));
                pairs.add(new BasicNameValuePair("wrappingWeightDeduction", HelperNumber.Formatter(mCWJ.wrappingWeightDeduction, "####.###")));
                pairs.add(new BasicNameValuePair("targetPackageWeight", HelperNumber.Formatter(mCWJ.targetPackageWeight, "####.###")));
                pairs.add(new BasicNameValuePair("noOfItemPerPackage", HelperNumber.Formatter(mCWJ.noOfItemPerPackage, "####")));
                // Sent through toString(), so a null value throws inside the try. That case ends
                // in the create-failed toast with the exception message.
                pairs.add(new BasicNameValuePair("limitItemQuantityPerPackage", mCWJ.limitItemQuantityPerPackage.toString()));
                pairs.add(new BasicNameValuePair("wastageTolerancePercent", HelperNumber.Formatter(mCWJ.wastageTolerancePercent, "####.###")));
                pairs.add(new BasicNameValuePair("uomId", mCWJ.uomId));
                httpPost.setEntity(new UrlEncodedFormEntity(pairs));

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                // Success Request
                if (statusLine.getStatusCode() == 200) {
                    // The response is parsed as a full job object, but only its id is copied into
                    // mCWJ.
                    JsonCombiWeigherJobObject resObj = gson.fromJson(inputStreamReader, JsonCombiWeigherJobObject.class);
                    if (resObj != null) onPostSuccess(resObj);
                    else onPostFailure("Empty response");
                }
                // Error Response
                else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(resObj);
                }

                inputStream.close();
            } catch (Exception ex) {
                onPostFailure(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }

        private void onPostSuccess(JsonCombiWeigherJobObject resObj) {
            ActivityCombiWeigherJobManage.this.runOnUiThread(() -> {
                DialogUtils.toast(ActivityCombiWeigherJobManage.context, Utils.Message.SUCCESS
                        , getString(R.string.new_weighing_job_success)
                        , Toast.LENGTH_SHORT);

                // Stored before any later task is built, because StartJobRequest,
                // CompleteJobRequest and NewItemRequest read mCWJ.id into their URLs when
                // constructed.
                mCWJ.id = resObj.id;
                // Hiding the create button and the selection panel keeps the same setup from being
                // submitted again as a second job.
                ActivityCombiWeigherJobManage.this.btnCreateJob.setVisibility(View.GONE);
                ActivityCombiWeigherJobManage.this.pnlSelection.setVisibility(View.GONE);
                new LoadCWJSimpleRequest(ActivityCombiWeigherJobManage.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            });
        }

        private void onPostFailure(final JsonErrorObject resObj) {
            final String message = resObj != null ? resObj.message : null;
            ActivityCombiWeigherJobManage.this.runOnUiThread(() -> {
                Log.e("CWJManage", String.valueOf(message));
                DialogUtils.toast(ActivityCombiWeigherJobManage.context, Utils.Message.ERROR
                        , getString(R.string.failed_to_create_new_weighing_job) + "\n" + message
                        , Toast.LENGTH_LONG);
            });
        }

        private void onPostFailure(final String errorMessage) {
            ActivityCombiWeigherJobManage.this.runOnUiThread(() -> {
                Log.e("CWJManage", String.valueOf(errorMessage));
                DialogUtils.toast(ActivityCombiWeigherJobManage.context, Utils.Message.ERROR
                        , getString(R.string.failed_to_create_new_weighing_job) + "\n" + errorMessage
                        , Toast.LENGTH_LONG);
            });
        }
    }

    /**
     * Marks a box as completed and takes two params: params[0] is appended to the URL, and
     * params[1] is the station number used only in the success messages. A missing entry throws
     * inside the try and ends as a failure that is only logged.
     */
    private class BoxCompletedRequest extends AsyncTask<String, String, String> {
        private ProgressDialog dialog;
        HelperPrefs h = new HelperPrefs(ActivityCombiWeigherJobManage.context);
        /**
         * The trailing slash lets the box id be appended directly, so execute("17", "3") posts to
         * apiURL + "aicombiweigherboxes/markascompleted/17".
         */
        public final String SERVER_URL = ActivityCombiWeigherJobManage.context.getString(R.string.apiURL) + "aicombiweigherboxes/markascompleted/";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Completing Box...";

        public BoxCompletedRequest(ActivityCombiWeigherJobManage activity) {
            ActivityCombiWeigherJobManage.context = activity;
            // Uses the platform ProgressDialog, built from the context assigned just above.
            dialog = new ProgressDialog(ActivityCombiWeigherJobManage.context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                // The endpoint is built per call from params[0] rather than at construction.
                HttpPost httpPost = new HttpPost(SERVER_URL + params[0]);
                httpPost.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                // Success Request
                if (statusLine.getStatusCode() == 200) {
                    // params[1] is read only here, after the server has accepted the request.
                    onPostSuccess(params[1]);
                }
                // Error Response
                else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(resObj);
                }

                inputStream.close();

            } catch (Exception e) {
                onPostFailure(e.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }

        /**
         * With stationNo "3", the toast reads "Station #3 Box cleared." and WriteLog receives "STN
         * RESET > Station [S3] - Success" before the reload with "REFRESH".
         */
        private void onPostSuccess(String stationNo) {
            ActivityCombiWeigherJobManage.this.runOnUiThread(() -> {
                DialogUtils.toast(ActivityCombiWeigherJobManage.context, Utils.Message.SUCCESS
                        , "Station #" + stationNo + " Box cleared."
                        , Toast.LENGTH_SHORT);
                WriteLog("STN RESET > Station [S" + stationNo + "] - Success");
                new LoadCWJSimpleRequest(ActivityCombiWeigherJobManage.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "REFRESH");
            });
        }

        /**
         * Failures here are written only to the log, and unlike the other tasks no toast is shown.
         */
        private void onPostFailure(final JsonErrorObject resObj) {
            final String message = resObj != null ? resObj.message : null;
            ActivityCombiWeigherJobManage.this.runOnUiThread(() -> {
                Log.e("CWJManage", String.valueOf(message));
            });
        }

        /**
         * An exception caught locally is also only logged.
         */
        private void onPostFailure(final String errorMessage) {
            ActivityCombiWeigherJobManage.this.runOnUiThread(() -> {
                Log.e("CWJManage", String.valueOf(errorMessage));
            });
        }
    }

    /*
     * Shows the summary of one completed combi-weigher job, identified by mCWJ.id. LoadCWJRequest
     * shows a progress dialog, then fetches the job from the REST API with the stored token and parses
     * the reply with Gson on a background thread. It hands the result to onPostSuccess or
     * onPostFailure, which switch to the UI thread. On success, job settings are copied into mCWJ and
     * hardware, PLC and printer settings into mDH, the labels are filled, excess weights are derived
     * and ShowResult is called. On failure, the error is logged and toasted and PromptGoBack(true) is
     * called.
     */

    /** AsyncTask Request */
    private class LoadCWJRequest extends AsyncTask<String, String, String> {
        /**
         * Built once at construction time, e.g. id 42 gives the apiURL resource followed by
         * "aicombiweigherjobs/42"; field initializers run before the constructor body, so the
         * static context must already be non-null here.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "aicombiweigherjobs/" + mCWJ.id;
        /**
         * Read once when the task is created and sent as the Authorization header value.
         */
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        Dialog mProgressDialog;

        /**
         * Builds the progress dialog here rather than in onPreExecute, so the dialog exists before
         * execute() shows it.
         */
        public LoadCWJRequest(ActivityCombiWeigherJobManage activity) {
            context = activity;

            mProgressDialog = new Dialog(ActivityCombiWeigherJobManage.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            mProgressDialog.setContentView(R.layout.dialog_default_progress);
            // With both cancel paths disabled, only onPostExecute removes the dialog, so the user
            // cannot interact until the request finishes.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);

            TextView lblMessage = mProgressDialog.findViewById(R.id.lbl_message);
            lblMessage.setText("Loading Completed Job Summary...");
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts.
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // Runs whether the request succeeded or failed, because the result is always null and
            // the outcome is delivered through the onPost callbacks instead.
            if (!isDestroyed() && mProgressDialog.isShowing()) mProgressDialog.dismiss();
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

                // The body stream is opened before the status check, so both branches parse the
                // same reader.
                InputStream stream = httpEntity.getContent();
                InputStreamReader reader = new InputStreamReader(stream);
                Gson gson = new GsonBuilder().create();

                // Only exactly 200 counts as success; any other code, including other 2xx codes,
                // is parsed as an error object.
                if (statusLine.getStatusCode() == 200) {
                    JsonCombiWeigherJobObject resObj = gson.fromJson(reader, JsonCombiWeigherJobObject.class);
                    if (resObj != null) onPostSuccess(resObj);
                    else onPostFailure("Empty response");
                } else {
                    // If a non-200 body does not match JsonErrorObject, Gson throws and the catch
                    // below reports the exception message instead.
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(resObj);
                }
                // Reached only on the normal path; an exception above skips this close.
                stream.close();
            } catch (Exception e) {
                // Catches network, parsing and null-entity failures alike and reports them with
                // the exception's message.
                onPostFailure(e.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        private void onPostSuccess(final JsonCombiWeigherJobObject resObj) {
            // Views may only be changed on the UI thread, so all copying and label updates are
            // posted there from the background thread.
            runOnUiThread(() -> {
                setTitle(resObj.jobNo);

                // Copies field by field into the existing mCWJ rather than replacing it, so any
                // other holder of that reference sees the new values; fields not listed keep their
                // old values.
                mCWJ.id = resObj.id;
                mCWJ.jobNo = resObj.jobNo;
                mCWJ.status = resObj.status;
                mCWJ.hardwareId = resObj.hardwareId;
                mCWJ.hardwareName = resObj.hardwareName;
                mCWJ.productId = resObj.productId;
                mCWJ.productName = resObj.productName;
                mCWJ.uomId = resObj.uomId;
                mCWJ.uomName = resObj.uomName;
                mCWJ.checkerCount = resObj.checkerCount;
                mCWJ.sorterCount = resObj.sorterCount;
                mCWJ.initialOffset = resObj.initialOffset;
                mCWJ.productWeightMin = resObj.productWeightMin;
                mCWJ.productWeightMax = resObj.productWeightMax;
                mCWJ.wrappingWeightDeduction = resObj.wrappingWeightDeduction;
                mCWJ.targetPackageWeight = resObj.targetPackageWeight;
                mCWJ.wastageTolerancePercent = resObj.wastageTolerancePercent;
                mCWJ.noOfItemPerPackage = resObj.noOfItemPerPackage;
                mCWJ.limitItemQuantityPerPackage = resObj.limitItemQuantityPerPackage;

                // The job response carries the equipment settings flattened into it: the first
                // PLC, the second PLC's queue, end and complete addresses, eight stations with
                // Out, Out_SlotNo, Full and Reset each, and two printers.
                mDH.ipAddress = resObj.ipAddress;
                mDH.port = resObj.port;
                mDH.plcItemCountAddr = resObj.plcItemCountAddr;
                mDH.plcScanWeightAddr = resObj.plcScanWeightAddr;

                mDH.plc2_IpAddress = resObj.plc2_IpAddress;
                mDH.plc2_Port = resObj.plc2_Port;

                mDH.plc2_Addr_Queue_OutletNo = resObj.plc2_Addr_Queue_OutletNo;
                mDH.plc2_Addr_Queue_SlotNo = resObj.plc2_Addr_Queue_SlotNo;
                mDH.plc2_Addr_Queue_Trigger = resObj.plc2_Addr_Queue_Trigger;
                mDH.plc2_Addr_Queue_Orphan = resObj.plc2_Addr_Queue_Orphan;
                mDH.plc2_Addr_Queue_NewItem = resObj.plc2_Addr_Queue_NewItem;
                mDH.plc2_Addr_Queue_SlotCount = resObj.plc2_Addr_Queue_SlotCount;

                mDH.plc2_Addr_EndProduction = resObj.plc2_Addr_EndProduction;
                mDH.plc2_Addr_CompleteJob = resObj.plc2_Addr_CompleteJob;
                mDH.plc2_Addr_Station1_Out = resObj.plc2_Addr_Station1_Out;
                mDH.plc2_Addr_Station1_Out_SlotNo = resObj.plc2_Addr_Station1_Out_SlotNo;
                mDH.plc2_Addr_Station1_Full = resObj.plc2_Addr_Station1_Full;
                mDH.plc2_Addr_Station1_Reset = resObj.plc2_Addr_Station1_Reset;

                mDH.plc2_Addr_Station2_Out = resObj.plc2_Addr_Station2_Out;
                mDH.plc2_Addr_Station2_Out_SlotNo = resObj.plc2_Addr_Station2_Out_SlotNo;
                mDH.plc2_Addr_Station2_Full = resObj.plc2_Addr_Station2_Full;
                mDH.plc2_Addr_Station2_Reset = resObj.plc2_Addr_Station2_Reset;

                mDH.plc2_Addr_Station3_Out = resObj.plc2_Addr_Station3_Out;
                mDH.plc2_Addr_Station3_Out_SlotNo = resObj.plc2_Addr_Station3_Out_SlotNo;
                mDH.plc2_Addr_Station3_Full = resObj.plc2_Addr_Station3_Full;
                mDH.plc2_Addr_Station3_Reset = resObj.plc2_Addr_Station3_Reset;

                mDH.plc2_Addr_Station4_Out = resObj.plc2_Addr_Station4_Out;
                mDH.plc2_Addr_Station4_Out_SlotNo = resObj.plc2_Addr_Station4_Out_SlotNo;
                mDH.plc2_Addr_Station4_Full = resObj.plc2_Addr_Station4_Full;
                mDH.plc2_Addr_Station4_Reset = resObj.plc2_Addr_Station4_Reset;

                mDH.plc2_Addr_Station5_Out = resObj.plc2_Addr_Station5_Out;
                mDH.plc2_Addr_Station5_Out_SlotNo = resObj.plc2_Addr_Station5_Out_SlotNo;
                mDH.plc2_Addr_Station5_Full = resObj.plc2_Addr_Station5_Full;
                mDH.plc2_Addr_Station5_Reset = resObj.plc2_Addr_Station5_Reset;

                mDH.plc2_Addr_Station6_Out = resObj.plc2_Addr_Station6_Out;
                mDH.plc2_Addr_Station6_Out_SlotNo = resObj.plc2_Addr_Station6_Out_SlotNo;
                mDH.plc2_Addr_Station6_Full = resObj.plc2_Addr_Station6_Full;
                mDH.plc2_Addr_Station6_Reset = resObj.plc2_Addr_Station6_Reset;

                mDH.plc2_Addr_Station7_Out = resObj.plc2_Addr_Station7_Out;
                mDH.plc2_Addr_Station7_Out_SlotNo = resObj.plc2_Addr_Station7_Out_SlotNo;
                mDH.plc2_Addr_Station7_Full = resObj.plc2_Addr_Station7_Full;
                mDH.plc2_Addr_Station7_Reset = resObj.plc2_Addr_Station7_Reset;

                mDH.plc2_Addr_Station8_Out = resObj.plc2_Addr_Station8_Out;
                mDH.plc2_Addr_Station8_Out_SlotNo = resObj.plc2_Addr_Station8_Out_SlotNo;
                mDH.plc2_Addr_Station8_Full = resObj.plc2_Addr_Station8_Full;
                mDH.plc2_Addr_Station8_Reset = resObj.plc2_Addr_Station8_Reset;

                mDH.printerIpAddress1 = resObj.printerIpAddress1;
                mDH.printerPort1 = resObj.printerPort1;
                mDH.printerLabelTemplate1 = resObj.printerLabelTemplate1;

                mDH.printerIpAddress2 = resObj.printerIpAddress2;
                mDH.printerPort2 = resObj.printerPort2;
                mDH.printerLabelTemplate2 = resObj.printerLabelTemplate2;


                lblJobNo.setText(mCWJ.jobNo);
                lblJobStatus.setText(mCWJ.status);
                lblEquipment.setText(mCWJ.hardwareName);
                // The setting label shows the product name, the same value as lblProductName.
                lblSetting.setText(mCWJ.productName);

                lblProductName.setText(mCWJ.productName);
                lblCheckerCount.setText(HelperNumber.Formatter(mCWJ.checkerCount, "#,##0"));
                lblSorterCount.setText(HelperNumber.Formatter(mCWJ.sorterCount, "#,##0"));
                lblInitialOffset.setText(HelperNumber.Formatter(mCWJ.initialOffset, "#,##0"));

                // Weight settings use up to three decimals and are suffixed with the job's unit of
                // measure.
                lblProdWeightMin.setText(HelperNumber.Formatter(mCWJ.productWeightMin, "#,##0.###") + " " + mCWJ.uomName);
                lblProdWeightMax.setText(HelperNumber.Formatter(mCWJ.productWeightMax, "#,##0.###") + " " + mCWJ.uomName);
                lblWeightDeduction.setText(HelperNumber.Formatter(mCWJ.wrappingWeightDeduction, "#,##0.###") + " " + mCWJ.uomName);
                lblTargetPackageWeight.setText(HelperNumber.Formatter(mCWJ.targetPackageWeight, "#,##0.###") + " " + mCWJ.uomName);

                lblWastageTolerance.setText(HelperNumber.Formatter(mCWJ.wastageTolerancePercent, "#,##0.##") + " %");
                // The boolean flag is shown as YES or NO rather than true or false.
                lblLimitQtyPerBox.setText(mCWJ.limitItemQuantityPerPackage ? "YES" : "NO");
                lblQtyPerBox.setText(HelperNumber.Formatter(mCWJ.noOfItemPerPackage, "#,##0"));

                // The production totals below are read straight from resObj and are not kept in
                // mCWJ.
                lblTotalItemCount.setText(HelperNumber.Formatter(resObj.totalItemCount, "#,##0"));
                lblMinItemNettWeight.setText(HelperNumber.Formatter(resObj.minItemNettWeight, "#,##0.000") + " " + mCWJ.uomName);
                lblMaxItemNettWeight.setText(HelperNumber.Formatter(resObj.maxItemNettWeight, "#,##0.000") + " " + mCWJ.uomName);
                lblAvgItemNettWeight.setText(HelperNumber.Formatter(resObj.avgItemNettWeight, "#,##0.000") + " " + mCWJ.uomName);

                lblTotalBoxCount.setText(HelperNumber.Formatter(resObj.totalBoxCount, "#,##0"));
                lblMinBoxNettWeight.setText(HelperNumber.Formatter(resObj.minBoxNettWeight, "#,##0.000") + " " + mCWJ.uomName);
                lblMaxBoxNettWeight.setText(HelperNumber.Formatter(resObj.maxBoxNettWeight, "#,##0.000") + " " + mCWJ.uomName);
                lblAvgBoxNettWeight.setText(HelperNumber.Formatter(resObj.avgBoxNettWeight, "#,##0.000") + " " + mCWJ.uomName);

                // Positive means boxes averaged over target, negative under; e.g. average 10.3
                // with target 10.0 gives 0.3, and 50 boxes give a total of 15.0 and a percentage
                // of 3.00.
                double avgExcess = resObj.avgBoxNettWeight - resObj.targetPackageWeight;
                // The total is estimated as count times average excess, not summed from individual
                // boxes.
                double totalExcess = resObj.totalBoxCount * avgExcess;
                // Double division does not throw, so a target weight of 0 yields an infinite or
                // NaN percentage in the label.
                double avgPerc = (avgExcess / resObj.targetPackageWeight) * 100;
                lblAvgExcessWeight.setText(HelperNumber.Formatter(avgExcess, "#,##0.000") + " " + mCWJ.uomName + " (" + HelperNumber.Formatter(avgPerc, "#,##0.00") + "%)");
                lblTotalExcessWeight.setText(HelperNumber.Formatter(totalExcess, "#,##0.000") + " " + mCWJ.uomName);

                // Both times are shown as whole minutes.
                lblTotalBoxTime.setText(HelperNumber.Formatter(resObj.totalBoxTime, "#,##0") + " minutes");
                lblAvgBoxTime.setText(HelperNumber.Formatter(resObj.averageBoxTime, "#,##0") + " minutes");


                // Called only after every label has been filled, so the result view appears
                // complete.
                ShowResult();
            });
        }

        /**
         * Handles a non-200 reply whose body parsed as JsonErrorObject; the server message is
         * appended after the localized failure text.
         */
        private void onPostFailure(final JsonErrorObject resObj) {
            final String message = resObj != null ? resObj.message : null;
            runOnUiThread(() -> {
                Log.e("CWJManage", String.valueOf(message));
                DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.loading_weighing_job_failed) + "\n" + message, 1);
                // Called with true on both failure paths, since the screen has nothing to show
                // without the job.
                PromptGoBack(true);
            });
        }

        /**
         * Handles exceptions from doInBackground, showing the exception message in the same log,
         * toast and go-back sequence.
         */
        private void onPostFailure(final String errorMessage) {
            runOnUiThread(() -> {
                Log.e("CWJManage", String.valueOf(errorMessage));
                DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.loading_weighing_job_failed) + "\n" + errorMessage, 1);
                PromptGoBack(true);
            });
        }
    }

    /*
     * Shows one combi weigher job and keeps its screen in sync with the server. The inner task fetches
     * the job summary with an authorised HTTP GET on a background thread. On success it switches to
     * the UI thread to copy the job settings into mCWJ and the hardware, PLC and printer settings into
     * mDH. It then fills the labels, rebuilds the queue list and shows the buttons allowed by the job
     * status. The shared fields link the steps: mCWJ.id picks which job is loaded, isFirstLoad decides
     * whether a progress dialog appears, and tempQueueList carries pending slot entries between
     * refreshes.
     */

    // Loads the job's details from the server and refreshes the screen with them.
    @SuppressLint("StaticFieldLeak")
    private class LoadCWJSimpleRequest extends AsyncTask<String, String, String>{
        /**
         * Field initializers run before the constructor body, so this URL reads the static context
         * and mCWJ.id as they stand at construction. context must already be non-null, or building
         * the request throws a NullPointerException.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "aicombiweigherjobs/simple/" + mCWJ.id;
        /**
         * Read once per request, so a token changed afterwards affects only later requests.
         */
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        /**
         * Non-cancelable and not closable by an outside touch, so the user cannot use the screen
         * while the first load runs.
         */
        Dialog mProgressDialog;

        public LoadCWJSimpleRequest(ActivityCombiWeigherJobManage activity){
            context = activity;
            mProgressDialog = new Dialog(ActivityCombiWeigherJobManage.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            mProgressDialog.setContentView(R.layout.dialog_default_progress);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            TextView lblMessage = mProgressDialog.findViewById(R.id.lbl_message);
            lblMessage.setText("Loading Job Information...");
        }
        @Override
        protected void onPreExecute() {
            // Only the first load shows the dialog; clearing the flag here lets later refreshes
            // run without blocking the screen.
            if (isFirstLoad){
                isFirstLoad = false;
                mProgressDialog.show();
            }
        }
        @Override
        protected void onPostExecute(final String result) {
            // Guarded because on refreshes the dialog was never shown.
            if (!isDestroyed() && mProgressDialog.isShowing()){ mProgressDialog.dismiss(); }
        }
        @Override
        protected String doInBackground(String... strings){
            // Positional arguments: action first, then itemId, slotNo and stationNo. The last
            // three are read only when at least four arguments are passed. For example,
            // execute("REFRESH", "17", "3", "2") gives itemId 17, slot 3 and station 2, while
            // execute("REFRESH") or a three-argument call leaves all three empty, so the refresh
            // skips slot removal.
            final String action = strings.length > 0 ? strings[0] : "";
            final String itemId = strings.length > 3 ? strings[1] : "";
            final String slotNo = strings.length > 3 ? strings[2] : "";
            final String stationNo = strings.length > 3 ? strings[3] : "";
            HttpClient client = new DefaultHttpClient();
            try{
                HttpGet httpGet = new HttpGet(SERVER_URL);
                // The stored token goes in the Authorization header with a "basic " prefix.
                httpGet.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = client.execute(httpGet);
                HttpEntity entity = response.getEntity();
                StatusLine responseStatus = response.getStatusLine();
                InputStream content = entity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(content);
                Gson gson = new GsonBuilder().create();
                JsonCombiWeigherJobObject resObj;
                // Only HTTP 200 is read as a job; every other status code has its body parsed as a
                // JsonErrorObject and goes to onPostFailure.
                switch (responseStatus.getStatusCode()) {
                    case 200:
                        // Gson reads straight from the response stream, so the body is consumed
                        // once in this branch.
                        resObj = gson.fromJson(inputStreamReader, JsonCombiWeigherJobObject.class);
                        if (resObj != null) onPostSuccess(resObj, action, itemId, slotNo, stationNo);
                        else onPostFailure("Empty response");
                        break;
                    default:
                        JsonErrorObject errObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                        onPostFailure(errObj);
                        break;
                }
                content.close();
            } catch (Exception ex) { onPostFailure(ex.getMessage()); } finally { client.getConnectionManager().shutdown(); }
            // The result string is unused; onPostSuccess does the work and onPostExecute only
            // closes the dialog.
            return null;
        }
        private void onPostSuccess(final JsonCombiWeigherJobObject resObj, final String action, final String itemId, final String slotNo, final String stationNo){
            // Views may only be touched on the main thread, so all copying and screen updates are
            // posted there from the worker thread.
            runOnUiThread(() -> {
                setTitle(resObj.jobNo);
                // Copies field by field into the existing mCWJ rather than replacing it, so the id
                // stays in step with what later requests put in their URL.
                mCWJ.id = resObj.id;
                mCWJ.jobNo = resObj.jobNo;
                mCWJ.status = resObj.status;
                mCWJ.hardwareId = resObj.hardwareId;
                mCWJ.hardwareName = resObj.hardwareName;
                mCWJ.productId = resObj.productId;
                mCWJ.productName = resObj.productName;
                mCWJ.uomId = resObj.uomId;
                mCWJ.uomName = resObj.uomName;
                mCWJ.checkerCount = resObj.checkerCount;
                mCWJ.sorterCount = resObj.sorterCount;
                mCWJ.initialOffset = resObj.initialOffset;
                mCWJ.productWeightMin = resObj.productWeightMin;
                mCWJ.productWeightMax = resObj.productWeightMax;
                mCWJ.wrappingWeightDeduction = resObj.wrappingWeightDeduction;
                mCWJ.targetPackageWeight = resObj.targetPackageWeight;
                mCWJ.wastageTolerancePercent = resObj.wastageTolerancePercent;
                mCWJ.noOfItemPerPackage = resObj.noOfItemPerPackage;
                mCWJ.limitItemQuantityPerPackage = resObj.limitItemQuantityPerPackage;
                // Hardware settings come in the same response as the job and are copied into mDH
                // for the hardware and printer code to use.
                mDH.ipAddress = resObj.ipAddress;
                mDH.port = resObj.port;
                mDH.plcItemCountAddr = resObj.plcItemCountAddr;
                mDH.plcScanWeightAddr = resObj.plcScanWeightAddr;
                mDH.plc2_IpAddress = resObj.plc2_IpAddress;
                mDH.plc2_Port = resObj.plc2_Port;
                mDH.plc2_Addr_Queue_OutletNo = resObj.plc2_Addr_Queue_OutletNo;
                mDH.plc2_Addr_Queue_SlotNo = resObj.plc2_Addr_Queue_SlotNo;
                mDH.plc2_Addr_Queue_Trigger = resObj.plc2_Addr_Queue_Trigger;
                mDH.plc2_Addr_Queue_Orphan = resObj.plc2_Addr_Queue_Orphan;
                mDH.plc2_Addr_Queue_NewItem = resObj.plc2_Addr_Queue_NewItem;
                mDH.plc2_Addr_Queue_SlotCount = resObj.plc2_Addr_Queue_SlotCount;
                mDH.plc2_Addr_EndProduction = resObj.plc2_Addr_EndProduction;
                mDH.plc2_Addr_CompleteJob = resObj.plc2_Addr_CompleteJob;
                mDH.plc2_Addr_Station1_Out = resObj.plc2_Addr_Station1_Out;
                mDH.plc2_Addr_Station1_Out_SlotNo = resObj.plc2_Addr_Station1_Out_SlotNo;
                mDH.plc2_Addr_Station1_Full = resObj.plc2_Addr_Station1_Full;
                mDH.plc2_Addr_Station1_Reset = resObj.plc2_Addr_Station1_Reset;
                mDH.plc2_Station1_IsOrphanStation = resObj.plc2_Station1_IsOrphanStation;
                mDH.plc2_Addr_Station2_Out = resObj.plc2_Addr_Station2_Out;
                mDH.plc2_Addr_Station2_Out_SlotNo = resObj.plc2_Addr_Station2_Out_SlotNo;
                mDH.plc2_Addr_Station2_Full = resObj.plc2_Addr_Station2_Full;
                mDH.plc2_Addr_Station2_Reset = resObj.plc2_Addr_Station2_Reset;
                mDH.plc2_Station2_IsOrphanStation = resObj.plc2_Station2_IsOrphanStation;
                mDH.plc2_Addr_Station3_Out = resObj.plc2_Addr_Station3_Out;
                mDH.plc2_Addr_Station3_Out_SlotNo = resObj.plc2_Addr_Station3_Out_SlotNo;
                mDH.plc2_Addr_Station3_Full = resObj.plc2_Addr_Station3_Full;
                mDH.plc2_Addr_Station3_Reset = resObj.plc2_Addr_Station3_Reset;
                mDH.plc2_Station3_IsOrphanStation = resObj.plc2_Station3_IsOrphanStation;
                mDH.plc2_Addr_Station4_Out = resObj.plc2_Addr_Station4_Out;
                mDH.plc2_Addr_Station4_Out_SlotNo = resObj.plc2_Addr_Station4_Out_SlotNo;
                mDH.plc2_Addr_Station4_Full = resObj.plc2_Addr_Station4_Full;
                mDH.plc2_Addr_Station4_Reset = resObj.plc2_Addr_Station4_Reset;
                mDH.plc2_Station4_IsOrphanStation = resObj.plc2_Station4_IsOrphanStation;
                mDH.plc2_Addr_Station5_Out = resObj.plc2_Addr_Station5_Out;
                mDH.plc2_Addr_Station5_Out_SlotNo = resObj.plc2_Addr_Station5_Out_SlotNo;
                mDH.plc2_Addr_Station5_Full = resObj.plc2_Addr_Station5_Full;
                mDH.plc2_Addr_Station5_Reset = resObj.plc2_Addr_Station5_Reset;
                mDH.plc2_Station5_IsOrphanStation = resObj.plc2_Station5_IsOrphanStation;
                mDH.plc2_Addr_Station6_Out = resObj.plc2_Addr_Station6_Out;
                mDH.plc2_Addr_Station6_Out_SlotNo = resObj.plc2_Addr_Station6_Out_SlotNo;
                mDH.plc2_Addr_Station6_Full = resObj.plc2_Addr_Station6_Full;
                mDH.plc2_Addr_Station6_Reset = resObj.plc2_Addr_Station6_Reset;
                mDH.plc2_Station6_IsOrphanStation = resObj.plc2_Station6_IsOrphanStation;
                mDH.plc2_Addr_Station7_Out = resObj.plc2_Addr_Station7_Out;
                mDH.plc2_Addr_Station7_Out_SlotNo = resObj.plc2_Addr_Station7_Out_SlotNo;
                mDH.plc2_Addr_Station7_Full = resObj.plc2_Addr_Station7_Full;
                mDH.plc2_Addr_Station7_Reset = resObj.plc2_Addr_Station7_Reset;
                mDH.plc2_Station7_IsOrphanStation = resObj.plc2_Station7_IsOrphanStation;
                mDH.plc2_Addr_Station8_Out = resObj.plc2_Addr_Station8_Out;
                mDH.plc2_Addr_Station8_Out_SlotNo = resObj.plc2_Addr_Station8_Out_SlotNo;
                mDH.plc2_Addr_Station8_Full = resObj.plc2_Addr_Station8_Full;
                mDH.plc2_Addr_Station8_Reset = resObj.plc2_Addr_Station8_Reset;
                mDH.plc2_Station8_IsOrphanStation = resObj.plc2_Station8_IsOrphanStation;
                mDH.plc2_Addr_Station9_Out = resObj.plc2_Addr_Station9_Out;
                mDH.plc2_Addr_Station9_Out_SlotNo = resObj.plc2_Addr_Station9_Out_SlotNo;
                mDH.plc2_Addr_Station9_Full = resObj.plc2_Addr_Station9_Full;
                mDH.plc2_Addr_Station9_Reset = resObj.plc2_Addr_Station9_Reset;
                mDH.plc2_Station9_IsOrphanStation = resObj.plc2_Station9_IsOrphanStation;
                mDH.plc2_Addr_Station10_Out = resObj.plc2_Addr_Station10_Out;
                mDH.plc2_Addr_Station10_Out_SlotNo = resObj.plc2_Addr_Station10_Out_SlotNo;
                mDH.plc2_Addr_Station10_Full = resObj.plc2_Addr_Station10_Full;
                mDH.plc2_Addr_Station10_Reset = resObj.plc2_Addr_Station10_Reset;
                mDH.plc2_Station10_IsOrphanStation = resObj.plc2_Station10_IsOrphanStation;
                // Two label printers, each with an address, a port and a label template.
                mDH.printerIpAddress1 = resObj.printerIpAddress1;
                mDH.printerPort1 = resObj.printerPort1;
                mDH.printerLabelTemplate1 = resObj.printerLabelTemplate1;
                mDH.printerIpAddress2 = resObj.printerIpAddress2;
                mDH.printerPort2 = resObj.printerPort2;
                mDH.printerLabelTemplate2 = resObj.printerLabelTemplate2;
                lblJobNo.setText(mCWJ.jobNo);
                lblJobStatus.setText(mCWJ.status);
                lblEquipment.setText(mCWJ.hardwareName);
                lblSetting.setText(mCWJ.productName);
                lblProductName.setText(mCWJ.productName);
                // Counts use the "#,##0" pattern, for example 1200 shows as "1,200". Weights below
                // use up to three decimals and the job's unit name.
                lblCheckerCount.setText(HelperNumber.Formatter(mCWJ.checkerCount, "#,##0"));
                lblSorterCount.setText(HelperNumber.Formatter(mCWJ.sorterCount, "#,##0"));
                lblInitialOffset.setText(HelperNumber.Formatter(mCWJ.initialOffset, "#,##0"));
                lblProdWeightMin.setText(HelperNumber.Formatter(mCWJ.productWeightMin, "#,##0.###") + " " + mCWJ.uomName);
                lblProdWeightMax.setText(HelperNumber.Formatter(mCWJ.productWeightMax, "#,##0.###") + " " + mCWJ.uomName);
                lblWeightDeduction.setText(HelperNumber.Formatter(mCWJ.wrappingWeightDeduction, "#,##0.###") + " " + mCWJ.uomName);
                lblTargetPackageWeight.setText(HelperNumber.Formatter(mCWJ.targetPackageWeight, "#,##0.###") + " " + mCWJ.uomName);
                // Two decimals at most, so 2.5 shows as "2.5 %".
                lblWastageTolerance.setText(HelperNumber.Formatter(mCWJ.wastageTolerancePercent, "#,##0.##") + " %");
                // The limit flag is shown as YES or NO, separately from the per-box quantity.
                lblLimitQtyPerBox.setText(mCWJ.limitItemQuantityPerPackage ? "YES" : "NO");
                lblQtyPerBox.setText(HelperNumber.Formatter(mCWJ.noOfItemPerPackage, "#,##0"));
                // Production totals come straight from the response and are shown, not stored in
                // mCWJ.
                lblTotalItemCount.setText(HelperNumber.Formatter(resObj.totalItemCount, "#,##0"));
                lblMinItemNettWeight.setText(HelperNumber.Formatter(resObj.minItemNettWeight, "#,##0.000") + " " + mCWJ.uomName);
                lblMaxItemNettWeight.setText(HelperNumber.Formatter(resObj.maxItemNettWeight, "#,##0.000") + " " + mCWJ.uomName);
                lblAvgItemNettWeight.setText(HelperNumber.Formatter(resObj.avgItemNettWeight, "#,##0.000") + " " + mCWJ.uomName);
                lblTotalBoxCount.setText(HelperNumber.Formatter(resObj.totalBoxCount, "#,##0"));
                lblMinBoxNettWeight.setText(HelperNumber.Formatter(resObj.minBoxNettWeight, "#,##0.000") + " " + mCWJ.uomName);
                lblMaxBoxNettWeight.setText(HelperNumber.Formatter(resObj.maxBoxNettWeight, "#,##0.000") + " " + mCWJ.uomName);
                lblAvgBoxNettWeight.setText(HelperNumber.Formatter(resObj.avgBoxNettWeight, "#,##0.000") + " " + mCWJ.uomName);
                // Excess is the average box nett weight minus the target. For example, an average
                // of 10.2, a target of 10 and 50 boxes give 0.2 per box, 10.0 in total and 2.00%.
                // A box below target gives negative values. With a target of 0, the double
                // division gives an infinite or NaN percentage rather than an exception.
                double avgExcessWeight = resObj.avgBoxNettWeight - resObj.targetPackageWeight;
                double totExcessWeight = avgExcessWeight * resObj.totalBoxCount;
                double avgExcessWeightPct = (avgExcessWeight / resObj.targetPackageWeight) * 100;
                lblAvgExcessWeight.setText(HelperNumber.Formatter(avgExcessWeight, "#,##0.000") + " " + mCWJ.uomName + " (" + HelperNumber.Formatter(avgExcessWeightPct, "#,##0.00") + "%)");
                lblTotalExcessWeight.setText(HelperNumber.Formatter(totExcessWeight, "#,##0.000") + " " + mCWJ.uomName);
                lblTotalBoxTime.setText(HelperNumber.Formatter(resObj.totalBoxTime, "#,##0") + " minutes");
                lblAvgBoxTime.setText(HelperNumber.Formatter(resObj.averageBoxTime, "#,##0") + " minutes");
                // A new adapter is built on every successful load, so the list always reflects the
                // latest queueItems from the server.
                mQueueItemAdapter = new CombiWeigherQueueItemAdapter(resObj.queueItems, mCWJ.uomName, context, (queueItem, position) -> {
                    // Re-printing is offered only while label printer 1 is marked connected.
                    if (mLabelPrinter1Connected){
                        Dialog mDialog = new Dialog(ActivityCombiWeigherJobManage.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
                        mDialog.setContentView(R.layout.dialog_default_confirmation_yesno);

                        ImageView imgIcon = mDialog.findViewById(R.id.icon_image);
                        TextView txtDialog = mDialog.findViewById(R.id.text_dialog);
                        TextView lblTitle = mDialog.findViewById(R.id.dialog_title);
                        LinearLayout btnOK = mDialog.findViewById(R.id.lil_btn_ok);
                        LinearLayout btnCancel = mDialog.findViewById(R.id.lil_btn_cancel);

                        imgIcon.setImageDrawable(getResources().getDrawable(R.drawable.information_outline));
                        lblTitle.setText("Re-print Label");
                        // The weight uses up to three decimals with a fixed KG suffix, for example
                        // a nett weight of 1.5 shows as "1.5 KG".
                        txtDialog.setText("S/N: " + queueItem.serialNo + "\n" + HelperNumber.Formatter(queueItem.nettWeight, "#,##0.###") + " KG\n" + "\n" + "Do you want to continue?");

                        btnOK.setOnClickListener(v1 -> {
                            // Prints with the queue item's serial number and nett weight, then
                            // closes the dialog.
                            PrintLabel(queueItem.serialNo, queueItem.nettWeight);
                            mDialog.dismiss();
                        });
                        btnCancel.setOnClickListener(v1 -> mDialog.dismiss());
                        mDialog.show();
                    }
                });
                mRvQueueItem.setAdapter(mQueueItemAdapter);
                // The queue count comes from the response list size, shown in brackets, for
                // example "(12)".
                lblQueueCount.setText("(" + resObj.queueItems.size() + ")");
                // mDatasetBoxes is assigned before ToggleStationView runs, and the box count is
                // read from mBoxItemAdapter only after it returns.
                mDatasetBoxes = resObj.boxes;
                ToggleStationView();
                lblBoxCount.setText("(" + mBoxItemAdapter.getItemCount() + ")");
                // Assigned after ToggleStationView has run.
                mDatasetStations = resObj.sorters;
                pnlConn.setVisibility(View.VISIBLE);
                btnViewSettings.setVisibility(View.VISIBLE);
                // A loaded job replaces the create option with the connection panel and settings
                // button.
                btnCreateJob.setVisibility(View.GONE);
                // Buttons depend on the status string. NEW allows start and order management. IN
                // PROGRESS allows completing, ending production and viewing the log. COMPLETED
                // triggers a further LoadCWJRequest. Any other status leaves the buttons as they
                // were.
                if (mCWJ.status.equals("NEW")){
                    pnlQueueStation.setVisibility(View.VISIBLE);
                    btnStartJob.setVisibility(View.VISIBLE);
                    btnManageOrder.setVisibility(View.VISIBLE);
                    btnCompleteJob.setVisibility(View.GONE);
                }else if (mCWJ.status.equals("IN PROGRESS")){
                    imgStatusProgress.setVisibility(View.VISIBLE);
                    pnlQueueStation.setVisibility(View.VISIBLE);
                    btnStartJob.setVisibility(View.GONE);
                    btnCompleteJob.setVisibility(View.VISIBLE);
                    btnManageOrder.setVisibility(View.VISIBLE);
                    btnEndingProduction.setVisibility(View.VISIBLE);
                    btnViewLog.setVisibility(View.VISIBLE);
                    // A non-refresh load, such as first entry to the screen, restores pending
                    // queue entries and runs HardwareInitialization. A REFRESH load instead
                    // settles one slot and checks the queue.
                    if (!action.equals("REFRESH")){
                        Gson gson = new Gson();
                        // Pending entries are stored per job number, so each job keeps its own
                        // queue in preferences.
                        String jsonTempQueueList = HelperPrefs.GetPref("COMBIWEIGHER_TEMPQUEUE_LIST_" + mCWJ.jobNo);
                        if (!HelperString.IsNullOrEmpty(jsonTempQueueList)){
                            // Wrapped in a new ArrayList because the list from Arrays.asList is
                            // fixed-size, and entries are removed from tempQueueList later. If
                            // nothing is stored, tempQueueList keeps its current value.
                            tempQueueList = new ArrayList<>(Arrays.asList(gson.fromJson(jsonTempQueueList, JsonCombiWeigherTempQueueObject[].class)));
                        }
                        HardwareInitialization();
                    }else{
                        // Both itemId and slotNo must be present; a bare REFRESH skips straight to
                        // CheckQueue.
                        if (!HelperString.IsNullOrEmpty(itemId) && !HelperString.IsNullOrEmpty(slotNo)){
                            WriteLog("STN OUT > Slot [" + slotNo + "] Station [" + stationNo + "] - Success");
                            // Iterate over a copy so the first matching entry can be removed from the live list.
                            List<JsonCombiWeigherTempQueueObject> listClone = new ArrayList<>(tempQueueList);
                            for(JsonCombiWeigherTempQueueObject item : listClone) {
                                // Only the first entry matching both slot number and item id is
                                // removed, so duplicates of the same pair stay queued for later
                                // refreshes.
                                if (item.slotNo.equals(slotNo) && item.itemId.equals(itemId)){
                                    tempQueueList.remove(item);
                                    break;
                                }
                            }
                        }
                        // Runs after any removal, so the queue check sees the trimmed list.
                        CheckQueue();
                    }
                }else if (mCWJ.status.equals("COMPLETED")){
                    // A completed job starts a further LoadCWJRequest on the thread pool executor,
                    // so it can run in parallel with other AsyncTasks instead of waiting behind
                    // them.
                    new LoadCWJRequest(ActivityCombiWeigherJobManage.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }

        /**
         * Both overloads may be called from the background thread, so they post to the UI thread
         * before showing the toast. This one takes its text from a parsed server error body.
         */
        private void onPostFailure(final JsonErrorObject resObj){
            final String message = resObj != null ? resObj.message : null;
            runOnUiThread(() -> {
                Log.e("CWJManage", String.valueOf(message));
                DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.loading_weighing_job_failed) + "\n" + message, Toast.LENGTH_LONG);
                ActivityCombiWeigherJobManage.this.PromptGoBack(true);
            });
        }

        private void onPostFailure(final String errorMessage){
            runOnUiThread(() -> {
                Log.e("CWJManage", String.valueOf(errorMessage));
                DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.loading_weighing_job_failed) + "\n" + errorMessage, Toast.LENGTH_LONG);
                ActivityCombiWeigherJobManage.this.PromptGoBack(true);
            });
        }
    }

    /*
     * Loads equipment and preset weighing settings from a REST API into two spinners, and writes zero
     * to per-station PLC registers over Modbus. HardwareListRequest runs first. When its load succeeds
     * it fills ddHardware, stores the first hardware id in mCWJ.hardwareId and only then starts
     * SettingListRequest, which fills ddSetting, stores the first setting id in mSettingId and shows
     * pnlSelection. Any load failure logs, toasts and calls PromptGoBack(true). The two write tasks
     * turn a station number string into a register address taken from mDH, send it through mbPlc2 and
     * only log the outcome.
     */

    /**
     * Fetches the preset setting list. In the flow shown it is created from HardwareListRequest's
     * success handler, so it runs only after the hardware list has loaded.
     */
    @SuppressLint("StaticFieldLeak")
    private class SettingListRequest extends AsyncTask<String, String, String>{
        /**
         * Field initializers run before the constructor body, so the static context must already
         * be set when this task is built. The assignment in the constructor affects only later
         * reads.
         */
        HelperPrefs prefs = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "aicombiweighersettings/list";
        /**
         * Read once when the task is created, so a token stored later is not seen by this
         * instance.
         */
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        Dialog mProgressDialog;

        /**
         * The dialog is built here but shown in onPreExecute and dismissed in onPostExecute, so it
         * covers the whole background call. It is not cancelable, which keeps the user from
         * dismissing it while the load is still running.
         */
        public SettingListRequest(ActivityCombiWeigherJobManage activity) {
            super();
            ActivityCombiWeigherJobManage.context = activity;

            mProgressDialog = new Dialog(ActivityCombiWeigherJobManage.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            mProgressDialog.setContentView(R.layout.dialog_default_progress);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);

            TextView lblMessage = (TextView)mProgressDialog.findViewById(R.id.lbl_message);
            lblMessage.setText("Loading Preset Setting Options...");
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // Runs after doInBackground returns. The success or failure runnables were posted to
            // the UI thread before this, so they run first and the dialog closes afterwards.
            if(!isDestroyed() && mProgressDialog.isShowing()) mProgressDialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            try{
                HttpGet httpget = new HttpGet(SERVER_URL);
                // Sends the stored token after the word basic in the Authorization header.
                httpget.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = client.execute(httpget);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                InputStream in = entity.getContent();
                Reader reader = new InputStreamReader(in);

                Gson gson = new GsonBuilder().create();

                // Only status 200 is parsed as the list. Any other status is read as a JSON error
                // object whose message is shown.
                if(statusLine.getStatusCode() == 200){
                    // An empty body makes Gson return null, and Arrays.asList then throws. That
                    // lands in the catch and takes the string failure path.
                    JsonCombiWeigherSettingObject[] resArr = gson.fromJson(reader, JsonCombiWeigherSettingObject[].class);
                    onPostSuccess(Arrays.asList(resArr));
                }else{
                    JsonErrorObject res = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(res);
                }
                in.close();
            }catch(Exception e){
                onPostFailure(e.getMessage());
            } finally {
                client.getConnectionManager().shutdown();
            }
            // The return value is unused, because results reach the UI only through the posted
            // handlers.
            return null;
        }

        /**
         * Called on the background thread, so the field and view updates are posted to the UI
         * thread.
         */
        private void onPostSuccess(final List<JsonCombiWeigherSettingObject> resObj){
            runOnUiThread(() -> {
                settingList = resObj;

                CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context, getSettingList(settingList), 30, 10, "#0000FF",30, 10, "#000000");
                ddSetting.setAdapter(adapter );

                try
                {
                    // With an empty list no default is chosen, and mSettingId keeps any earlier
                    // value.
                    if(settingList.size() > 0) {
                        mSettingId = settingList.get(0).id;
                    }
                }catch (Exception ex){

                }
                finally {
                    // The panel is shown even when the list is empty or reading the first id
                    // throws.
                    pnlSelection.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * Reached for a non-200 reply. It shows the server's message under the setting-list
         * failure text, then calls PromptGoBack(true).
         */
        private void onPostFailure(final JsonErrorObject resObj){
            final String message = resObj != null ? resObj.message : null;
            runOnUiThread(() -> {
                Log.e("CWJManage", String.valueOf(message));
                DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.loading_setting_list_failed) + "\n" + message, Toast.LENGTH_LONG);
                ActivityCombiWeigherJobManage.this.PromptGoBack(true);
            });
        }

        /**
         * Reached for exceptions instead, and shows the exception message under the same text.
         */
        private void onPostFailure(final String errorMessage){
            runOnUiThread(() -> {
                Log.e("CWJManage", String.valueOf(errorMessage));
                DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.loading_setting_list_failed) + "\n" + errorMessage, Toast.LENGTH_LONG);
                ActivityCombiWeigherJobManage.this.PromptGoBack(true);
            });
        }
    }

    /**
     * Fetches the equipment list. It is the first load of the chain, and its success starts the
     * setting request.
     */
    @SuppressLint("StaticFieldLeak")
    private class HardwareListRequest extends AsyncTask<String, String, String>
    {
        /**
         * As in SettingListRequest, these initializers read the static context before the
         * constructor body reassigns it.
         */
        HelperPrefs prefs = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "digitalhardwares/list";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        Dialog mProgressDialog;

        public HardwareListRequest(ActivityCombiWeigherJobManage activity) {
            super();
            context = activity;

            mProgressDialog = new Dialog(ActivityCombiWeigherJobManage.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            mProgressDialog.setContentView(R.layout.dialog_default_progress);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);

            TextView lblMessage = (TextView)mProgressDialog.findViewById(R.id.lbl_message);
            lblMessage.setText("Loading Equipment Options...");
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            if(!isDestroyed() && mProgressDialog.isShowing()) mProgressDialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            try{
                HttpGet httpget = new HttpGet(SERVER_URL);
                httpget.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = client.execute(httpget);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                InputStream in = entity.getContent();
                Reader reader = new InputStreamReader(in);

                Gson gson = new GsonBuilder().create();

                // Same split as the setting request: 200 is parsed as the hardware array, and any
                // other status as an error object.
                if(statusLine.getStatusCode() == 200){
                    JsonDigitalHardwareObject[] resArr = gson.fromJson(reader, JsonDigitalHardwareObject[].class);
                    onPostSuccess(Arrays.asList(resArr));
                }else{
                    JsonErrorObject res = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(res);
                }
                in.close();
            }catch(Exception e){
                onPostFailure(e.getMessage());
            } finally {
                client.getConnectionManager().shutdown();
            }
            return null;
        }

        private void onPostSuccess(final List<JsonDigitalHardwareObject> resObj){
            // Posted to the UI thread because it replaces the spinner adapter and starts another
            // AsyncTask.
            runOnUiThread(() -> {
                hardwareList = resObj;

                CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context, getHardwareList(hardwareList), 30, 10, "#0000FF",30, 10, "#000000");
                ddHardware.setAdapter(adapter );

                try
                {
                    // With an empty hardware list mCWJ.hardwareId stays unchanged, but the setting
                    // list is still requested.
                    if(hardwareList.size() > 0) {
                        mCWJ.hardwareId = hardwareList.get(0).id;
                    }

                    // Built here on the UI thread and run on the thread pool executor rather than
                    // the default serial one. If creating or starting it throws, the exception is
                    // dropped and the setting list is not requested.
                    SettingListRequest mSettingListRequest = new SettingListRequest(ActivityCombiWeigherJobManage.this);
                    mSettingListRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }catch (Exception ignored){

                }
            });
        }

        /**
         * Reached for a non-200 reply. It shows the server's message under the hardware-list
         * failure text and calls PromptGoBack(true).
         */
        private void onPostFailure(final JsonErrorObject resObj){
            final String message = resObj != null ? resObj.message : null;
            runOnUiThread(() -> {
                Log.e("CWJManage", String.valueOf(message));
                DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.loading_hardware_list_failed) + "\n" + message, Toast.LENGTH_LONG);
                ActivityCombiWeigherJobManage.this.PromptGoBack(true);
            });
        }

        private void onPostFailure(final String errorMessage){
            runOnUiThread(() -> {
                Log.e("CWJManage", String.valueOf(errorMessage));
                DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.loading_hardware_list_failed) + "\n" + errorMessage, Toast.LENGTH_LONG);
                ActivityCombiWeigherJobManage.this.PromptGoBack(true);
            });
        }
    }

    /**
     * Writes to a station's Out register. params[0] is the station number as text, "1" to "10";
     * any other value selects station 1. For example, "3" gives plc2_Addr_Station3_Out and "12"
     * gives plc2_Addr_Station1_Out.
     */
    @SuppressLint("StaticFieldLeak")
    private class bgw_WriteStationOut extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(final String... params) {
            try {
                int callBackStartAddr;
                int address = mDH.plc2_Addr_Station1_Out;

                // A null station string makes this switch throw. The catch then logs a failure for
                // station null.
                switch (params[0]) {
                    case "1":
                        callBackStartAddr = mDH.plc2_Addr_Station1_Out;
                        break;
                    case "2":
                        callBackStartAddr = mDH.plc2_Addr_Station2_Out;
                        break;
                    case "3":
                        callBackStartAddr = mDH.plc2_Addr_Station3_Out;
                        break;
                    case "4":
                        callBackStartAddr = mDH.plc2_Addr_Station4_Out;
                        break;
                    case "5":
                        callBackStartAddr = mDH.plc2_Addr_Station5_Out;
                        break;
                    case "6":
                        callBackStartAddr = mDH.plc2_Addr_Station6_Out;
                        break;
                    case "7":
                        callBackStartAddr = mDH.plc2_Addr_Station7_Out;
                        break;
                    case "8":
                        callBackStartAddr = mDH.plc2_Addr_Station8_Out;
                        break;
                    case "9":
                        callBackStartAddr = mDH.plc2_Addr_Station9_Out;
                        break;
                    case "10":
                        callBackStartAddr = mDH.plc2_Addr_Station10_Out;
                        break;
                    default:
                        callBackStartAddr = mDH.plc2_Addr_Station1_Out;
                }

                address = callBackStartAddr;

                // Writes the value 0 to the chosen address on unit 1. Success or failure is
                // reported only through this callback, which logs the station number.
                mbPlc2.writeRegister(new OnRequestBack<String>() {
                    @Override
                    public void onSuccess(String s) {
                        onSuccessCallBack(params[0]);
                    }

                    @Override
                    public void onFailed(String msg) {
                        onFailureCallBack(params[0], msg);
                    }
                }, 1, address, 0);
            } catch (Exception ex) {
                onFailureCallBack(params[0], ex.getMessage());
            }

            return null;
        }

        /**
         * Posted to the UI thread. It logs at verbose level and changes no state.
         */
        private void onSuccessCallBack(final String stationNo) {
            runOnUiThread(() -> Log.v("CWJManage", "writeRegister onSuccess <bgw_WriteStationOut> Station #" + stationNo));
        }

        /**
         * Used both for a failed write reported by the Modbus callback and for an exception thrown
         * while preparing or sending it.
         */
        private void onFailureCallBack(final String stationNo, final String errMsg) {
            runOnUiThread(() -> Log.e("CWJManage", "writeRegister onFailed <bgw_WriteStationOut> Station #" + stationNo + " : " + errMsg));
        }
    }

    /**
     * Works like bgw_WriteStationOut but selects the station's Reset address, again falling back
     * to station 1 for unknown or out-of-range numbers.
     */
    @SuppressLint("StaticFieldLeak")
    private class bgw_WriteStationReset extends AsyncTask<String, String, String>{
        @Override
        protected String doInBackground(final String... params) {
            try {
                int callBackStartAddr;

                switch (params[0]){
                    case "1" : callBackStartAddr = mDH.plc2_Addr_Station1_Reset; break;
                    case "2" : callBackStartAddr = mDH.plc2_Addr_Station2_Reset; break;
                    case "3" : callBackStartAddr = mDH.plc2_Addr_Station3_Reset; break;
                    case "4" : callBackStartAddr = mDH.plc2_Addr_Station4_Reset; break;
                    case "5" : callBackStartAddr = mDH.plc2_Addr_Station5_Reset; break;
                    case "6" : callBackStartAddr = mDH.plc2_Addr_Station6_Reset; break;
                    case "7" : callBackStartAddr = mDH.plc2_Addr_Station7_Reset; break;
                    case "8" : callBackStartAddr = mDH.plc2_Addr_Station8_Reset; break;
                    case "9" : callBackStartAddr = mDH.plc2_Addr_Station9_Reset; break;
                    case "10" : callBackStartAddr = mDH.plc2_Addr_Station10_Reset; break;
                    default: callBackStartAddr = mDH.plc2_Addr_Station1_Reset;
                }

                // Writes 0 to the Reset address on unit 1, with the result logged through the
                // callbacks below.
                mbPlc2.writeRegister(new OnRequestBack<String>() {
                    @Override
                    public void onSuccess(String s) {
                        onSuccessCallBack(params[0]);
                    }

                    @Override
                    public void onFailed(String msg) {
                        onFailureCallBack(params[0], msg);
                    }
                }, 1, callBackStartAddr, 0);
            } catch (Exception ex) {
                // Exceptions here are logged directly in their own message format rather than
                // through onFailureCallBack.
                Log.e("CWJManage", "writeRegister onFailed: <station" + params[0] + "reset> " + ex.getMessage());
            }

            return null;
        }

        /**
         * Posted to the UI thread and only logs. Neither handler retries or changes state.
         */
        private void onSuccessCallBack(String stationNo) {
            runOnUiThread(() -> Log.v("CWJManage", "writeRegister onSuccess: <bgw_WriteStationReset> Station #" + stationNo));
        }

        private void onFailureCallBack(String stationNo, String errMsg) {
            runOnUiThread(() -> Log.e("CWJManage", "writeRegister onFailed <bgw_WriteStationReset> Station #" + stationNo + " : " + errMsg));
        }
    }

    /*
     * Connects a job screen to two Modbus PLCs and two label printers. Each link is set up by its own
     * AsyncTask: it shows a progress dialog that the user cannot dismiss, works off the UI thread, and
     * posts the result back through runOnUiThread. The success and failure callbacks set the connected
     * flags, status labels and reconnect buttons. A successful second-PLC connection drives the rest
     * of the job start: it writes the slot count, starts the scan loops, runs the printer check and
     * checks the queue. Addresses and ports come from mDH, and the hardware name and checker count
     * come from mCWJ.
     */

    //*** Modbus Configuration ***//

    /// <summary>
    /// Check the connection to the label printers and show their status
    /// </summary>
    private class CheckPrinterStatus extends AsyncTask<String, String, String> {

        /**
         * Per-task progress dialog; it closes only through this task's callbacks, never through
         * user input.
         */
        Dialog mProgressDialog;

        public CheckPrinterStatus(ActivityCombiWeigherJobManage _context) {
            context = _context;
            // Cancel and outside-touch are disabled so the dialog stays up until a callback
            // dismisses it.
            mProgressDialog = new Dialog(ActivityCombiWeigherJobManage.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            mProgressDialog.setContentView(R.layout.dialog_default_progress);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            ((TextView) mProgressDialog.findViewById(R.id.lbl_message)).setText("Connecting to Label Printer(s)...");
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is visible before any
            // connection work starts.
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                //**Checking label printer 1**//
                HelperPrinterArgox lblPrinter1 = null;
                // An empty or null address leaves the helper null, which the success callback
                // shows as NOT AVAILABLE.
                if (!HelperString.IsNullOrEmpty(mDH.printerIpAddress1)) {
                    lblPrinter1 = new HelperPrinterArgox(mDH.printerIpAddress1, mDH.printerPort1);
                }
                //**Checking label printer 2**//
                HelperPrinterArgox lblPrinter2 = null;
                if (!HelperString.IsNullOrEmpty(mDH.printerIpAddress2)) {
                    lblPrinter2 = new HelperPrinterArgox(mDH.printerIpAddress2, mDH.printerPort2);
                }

                // Both helpers are passed even when null; the callback decides per printer which
                // status to show.
                onSuccessCallBack(lblPrinter1, lblPrinter2);
            } catch (Exception ex) {
                // Any exception from building either helper skips the status update, so the labels
                // and flags keep their earlier values; the error is only logged and the dialog
                // closed.
                onFailureCallBack(ex.getMessage());
            }
            // The result is unused and onPostExecute is empty; all UI work is posted with
            // runOnUiThread instead.
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {

        }

        /**
         * Gives each printer one of three outcomes: no address gives NOT AVAILABLE in blue, a
         * helper whose IsConnected is false gives NOT CONNECTED in red, and a connected helper
         * gives CONNECTED in green.
         */
        private void onSuccessCallBack(HelperPrinterArgox lblPrinter1, HelperPrinterArgox lblPrinter2) {
            runOnUiThread(() -> {
                // Red defaults are set first, so a printer with a helper but no connection keeps
                // NOT CONNECTED without its own else branch.
                lblPrinter1Status.setText("NOT CONNECTED");
                lblPrinter1Status.setTextColor(Color.RED);
                lblPrinter2Status.setText("NOT CONNECTED");
                lblPrinter2Status.setTextColor(Color.RED);
                //**Show Printer 1 Status**//
                if (lblPrinter1 != null) {
                    // Resets the flag before probing so a true value from an earlier check cannot
                    // survive a failed probe.
                    mLabelPrinter1Connected = false;
                    // On success the connection is closed straight away, so the check proves the
                    // printer is reachable but holds no link open afterwards.
                    if (lblPrinter1.IsConnected()) {
                        mLabelPrinter1Connected = true;
                        lblPrinter1Status.setText("CONNECTED");
                        lblPrinter1Status.setTextColor(Color.rgb(4, 122, 12));
                        //** Close Connection to Printer 1 **//
                        lblPrinter1.DisconnetPrinter();
                        Log.v("CWJManage", "Connected to Label Printer #1 successfully.");
                    }

                } else {
                    mLabelPrinter1Connected = false;
                    lblPrinter1Status.setText("NOT AVAILABLE");
                    lblPrinter1Status.setTextColor(Color.BLUE);
                }
                //**Show Printer 2 Status**//
                if (lblPrinter2 != null) {
                    mLabelPrinter2Connected = false;
                    if (lblPrinter2.IsConnected()) {
                        mLabelPrinter2Connected = true;
                        lblPrinter2Status.setText("CONNECTED");
                        lblPrinter2Status.setTextColor(Color.rgb(4, 122, 12));
                        //** Close Connection to Printer 2 **//
                        lblPrinter2.DisconnetPrinter();
                        Log.v("CWJManage", "Connected to Label Printer #2 successfully.");
                    }
                } else {
                    mLabelPrinter2Connected = false;
                    lblPrinter2Status.setText("NOT AVAILABLE");
                    lblPrinter2Status.setTextColor(Color.BLUE);
                }

                //**Hide Dialog Progress**//
                if (!isDestroyed() && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            });
        }

        private void onFailureCallBack(String msg) {
            runOnUiThread(() -> {
                //**Error message**//
                Log.e("CWJManage", "Failed to connect to Label Printer. " + msg);

                //**Hide Dialog Progress**//
                if (!isDestroyed() && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Connects the first PLC, named Check Weigher in the messages, using mDH.ipAddress and
     * mDH.port.
     */
    private class InitPlcConnection extends AsyncTask<String, String, String> {

        Dialog mProgressDialog;

        public InitPlcConnection(ActivityCombiWeigherJobManage _context) {
            context = _context;
            mProgressDialog = new Dialog(ActivityCombiWeigherJobManage.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            mProgressDialog.setContentView(R.layout.dialog_default_progress);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            ((TextView) mProgressDialog.findViewById(R.id.lbl_message)).setText("Connecting to Check Weigher...");
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The returned ModbusReq is kept in mbPlc1 for later requests.
                mbPlc1 = ModbusReq.getInstance();
                // Timeout 5000 ms with 0 retries means one attempt. The second PLC uses 5 retries
                // with the same timeout.
                mbPlc1.setParam(new ModbusParam()
                        .setHost(mDH.ipAddress)
                        .setPort(mDH.port)
                        .setEncapsulated(false)
                        .setKeepAlive(true)
                        .setTimeout(5000)
                        .setRetries(0)).init(new OnRequestBack<String>() {
                    // The library's callbacks hand off to methods that post to the UI thread, so
                    // the thread the library calls back on does not matter.
                    @Override
                    public void onSuccess(String s) {
                        onSuccessCallBack();
                    }

                    @Override
                    public void onFailed(String msg) {
                        onFailureCallBack(msg);
                    }
                });

            } catch (Exception ex) {
                // An exception thrown while setting parameters or starting init takes the same
                // path as onFailed.
                onFailureCallBack(ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {

        }

        /**
         * Order matters here: the dialog closes and the status is shown before the counter loop
         * starts.
         */
        private void onSuccessCallBack() {
            runOnUiThread(() -> {

                Log.v("CWJManage", "modbusInit onSuccess <InitPlc1Connection>");

                //**Hide Dialog Progress**//
                if (!isDestroyed() && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                //**UI **//
                mPlc1Connected = true;
                lblPlcStatus.setText("CONNECTED");
                lblPlcStatus.setTextColor(Color.rgb(4, 122, 12));
                btnPlc1Reconnect.setVisibility(View.GONE);

                //** Start check weigher counter loop **//
                CWScanCounter_StartLoop();
            });
        }

        private void onFailureCallBack(String msg) {
            runOnUiThread(() -> {

                // The alert is shown along with the label change, so a failure is both announced
                // and recorded on screen.
                new AlertDialog.Builder(ActivityCombiWeigherJobManage.this)
                        .setTitle(getString(R.string.unable_to_start_job))
                        .setMessage("Failed to connect to Check Weigher.")
                        .setPositiveButton(getString(R.string.ok), null)
                        .show();

                mPlc1Connected = false;
                lblPlcStatus.setText("NOT CONNECTED");
                lblPlcStatus.setTextColor(Color.RED);
                // Showing the reconnect button is the only way back from this state that the shown
                // code offers.
                btnPlc1Reconnect.setVisibility(View.VISIBLE);
                //**Error message**//
                Log.e("CWJManage", "modbusInit onFailed <InitPlc1Connection> " + msg);

                //**Hide Dialog Progress**//
                if (!isDestroyed() && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Connects the second PLC at mDH.plc2_IpAddress and plc2_Port. Its success starts the job-side
     * work.
     */
    private class InitPlc2Connection extends AsyncTask<String, String, String> {

        Dialog mProgressDialog;

        /**
         * Reads mCWJ.hardwareName and calls toUpperCase on it for the dialog text, so hardwareName
         * must be non-null before this task is constructed.
         */
        public InitPlc2Connection(ActivityCombiWeigherJobManage _context) {
            context = _context;
            mProgressDialog = new Dialog(ActivityCombiWeigherJobManage.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            mProgressDialog.setContentView(R.layout.dialog_default_progress);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            ((TextView) mProgressDialog.findViewById(R.id.lbl_message)).setText("Connecting to " + mCWJ.hardwareName.toUpperCase() + "...");
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The returned ModbusReq is stored in mbPlc2, separately from mbPlc1.
                mbPlc2 = ModbusReq.getInstance();
                // Allows 5 retries at 5000 ms each, unlike the single attempt for the first PLC.
                mbPlc2.setParam(new ModbusParam()
                        .setHost(mDH.plc2_IpAddress)
                        .setPort(mDH.plc2_Port)
                        .setEncapsulated(false)
                        .setKeepAlive(true)
                        .setTimeout(5000)
                        .setRetries(5)).init(new OnRequestBack<String>() {
                    @Override
                    public void onSuccess(String s) {
                        onSuccessCallBack();
                    }

                    @Override
                    public void onFailed(String msg) {
                        onFailureCallBack(msg);
                    }
                });

            } catch (Exception ex) {
                onFailureCallBack(ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {

        }

        /**
         * Runs in this order: close the dialog, show the status, write checkerCount as the slot
         * count, maybe start the counter loop, start the station-out and station-reset loops, run
         * the printer check on the thread pool, then check the queue.
         */
        private void onSuccessCallBack() {
            runOnUiThread(() -> {

                Log.v("CWJManage", "modbusInit onSuccess <InitPlc2Connection>");

                //**Hide Dialog Progress**//
                if (!isDestroyed() && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                //**UI **//
                mPlc2Connected = true;
                lblPlc2Status.setText("CONNECTED");
                lblPlc2Status.setTextColor(Color.rgb(4, 122, 12));
                // The ending-production control becomes available only after this PLC connects.
                btnEndingProduction.setVisibility(View.VISIBLE);
                btnPlc2Reconnect.setVisibility(View.GONE);

                //** Write slot count to PLC **//
                WriteSlotCount(mCWJ.checkerCount);

                //** Start check weigher counter loop when both PLCs share one address **//
                if (mDH.ipAddress.equals(mDH.plc2_IpAddress)) {
                    // The addresses are compared with exact string equals. If both PLCs share one
                    // address, the counter loop is started here too, in addition to its start from
                    // the first PLC's success; differing strings leave it only to the first PLC.
                    CWScanCounter_StartLoop();
                }

                //**Start station out scan loop**//
                ScanStationOut_StartLoop();

                //**Start station reset scan loop**//
                ScanStationReset_StartLoop();

                //**Check label printer connection**//
                new CheckPrinterStatus(ActivityCombiWeigherJobManage.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                //**Check Queue**//
                CheckQueue();
            });
        }

        /**
         * Clears isStartJob and marks the PLC as disconnected, but leaves btnEndingProduction and
         * the scan loops as they were.
         */
        private void onFailureCallBack(String msg) {
            runOnUiThread(() -> {

                new AlertDialog.Builder(ActivityCombiWeigherJobManage.this)
                        .setTitle(getString(R.string.unable_to_start_job))
                        .setMessage("Failed to connect to " + mCWJ.hardwareName + ".")
                        .setPositiveButton(getString(R.string.ok), null)
                        .show();

                // Cleared first so the job counts as not started whatever the earlier state was.
                isStartJob = false;
                mPlc2Connected = false;
                lblPlc2Status.setText("NOT CONNECTED");
                lblPlc2Status.setTextColor(Color.RED);
                btnPlc2Reconnect.setVisibility(View.VISIBLE);

                //**Hide Dialog Progress**//
                if (!isDestroyed() && mProgressDialog.isShowing()) {
                    // Dismissed only if still showing, so a dialog already closed is not touched
                    // twice.
                    mProgressDialog.dismiss();
                }

                //**Error message**//
                Log.e("CWJManage", "modbusInit onFailed <InitPlc2Connection> " + msg);
            });
        }
    }
}
