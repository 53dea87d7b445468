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

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import androidx.recyclerview.widget.RecyclerView;
import com.zgkxzx.modbus4And.requset.ModbusReq;
import com.zgkxzx.modbus4And.requset.OnRequestBack;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.CombiWeigherBoxItemAdapter;
import rms.printdaily.com.recipeapp.adapter.CombiWeigherQueueItemAdapter;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobBoxObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobOrderItemObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobSorterObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherSettingObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherTempQueueObject;
import rms.printdaily.com.recipeapp.object.JsonDigitalHardwareObject;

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
    String mSettingId, mMode;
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
                mHdlScanStationOut.postDelayed(ScanStationOut, 500);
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
            try {
                // CheckQueue is called directly in this runnable, not through runOnUiThread. An
                // exception from it is only logged, and the finally block keeps the sequence
                // repeating every 500 ms.
                CheckQueue();
                onSuccessCallBack();
            } catch (Exception e) {
                onFailureCallBack(e.getMessage());
            } finally {
                mHdlEndProdSeq.postDelayed(EndingProductionSequence, 500);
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
        super.onDestroy();
    }

    // private functions
    private void SetFullScreen() {
        // requestWindowFeature has to come before the setContentView call below, otherwise Android
        // throws when the feature is requested.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // full screen
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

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


}
