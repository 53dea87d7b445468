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
package rms.printdaily.com.recipeapp.activity.durianops.combiweigher;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.zgkxzx.modbus4And.requset.ModbusReq;
import com.zgkxzx.modbus4And.requset.OnRequestBack;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.CombiWeigherQueueItemAdapter;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobSorterObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherQueueItemObject;
import rms.printdaily.com.recipeapp.object.JsonDigitalHardwareObject;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivityCombiWeigherJobManage extends AppCompatActivity {
    /**
     * Supplies sorterCount, which sets both how many registers the station-out scan reads and how
     * many stations it checks.
     */
    JsonCombiWeigherJobObject mCWJ = new JsonCombiWeigherJobObject();
    /**
     * Holds every PLC2 register address used below; the write methods read these fields each time
     * they run rather than caching them.
     */
    JsonDigitalHardwareObject mDH = new JsonDigitalHardwareObject();
    private static final String TAG = "CWJManage";
    /**
     * Static, so it is shared by every instance of this activity; the completion and auto-ending
     * toasts use it as their context.
     */
    private static Context context;

    /**
     * All four flags share the value 1: the scan compares indicators against the first, and the
     * writes send the others as the register value.
     */
    private static final int NEW_ITEM_TRIGGER_BIT = 0x1;
    private static final int ENDING_PRODUCTION_BIT = 0x1;
    private static final int FULL_BOX_BIT = 0x1;
    private static final int COMPLETE_JOB_BIT = 0x1;

    //region Declare
    List<JsonCombiWeigherJobSorterObject> mDatasetStations;
    ModbusReq mbPlc2;
    /**
     * Gates every register write below; when it is false the writes do nothing, except
     * WriteCompleteJob, which goes straight to its success path.
     */
    boolean mPlc2Connected;
    ImageView imgAutoEnding01;
    GifImageView imgAutoEnding02;
    TextView lblAutoEnding;
    /**
     * Set true only after the PLC accepts the ending-production write, and cleared when the ending
     * sequence stops.
     */
    boolean isEndProduction;
    RelativeLayout btnEndingProduction;
    RelativeLayout btnManageOrder;
    RelativeLayout btnCompleteJob;
    CombiWeigherQueueItemAdapter mQueueItemAdapter;
    Handler mHdlScanStationOut;
    Handler mHdlScanStationReset;
    Handler mHdlEndProdSeq;

    //endregion

    //region STATION OUT
    private void ScanStationOut_StartLoop() {
        // Runs the first pass directly on the calling thread; later passes are reposted by the
        // success and failure handlers of the slot-number read.
        this.ScanStationOut.run();
    }

    private void ScanStationOut_StopLoop() {
        // Only removes a pass still waiting on the handler; a read already in flight will still
        // post the next pass when it returns.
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
            mHdlScanStationOut.postDelayed(ScanStationOut, 500);
        });
    }

    private void ScanStationOutSlotNoFailure(String msg) {
        runOnUiThread(() -> {
            Log.e(TAG, "readHoldingRegisters onFailed <ScanStationOutSlotNo> " + msg);
            // A failed read is logged and retried after the same 500 ms delay, so the loop keeps
            // running while the PLC is unreachable.
            mHdlScanStationOut.postDelayed(ScanStationOut, 500);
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
}
