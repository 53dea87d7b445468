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
package rms.printdaily.com.recipeapp.activity.durianops.combiweigher;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.zgkxzx.modbus4And.requset.ModbusReq;
import com.zgkxzx.modbus4And.requset.OnRequestBack;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.CombiWeigherBoxItemAdapter;
import rms.printdaily.com.recipeapp.adapter.CombiWeigherQueueItemAdapter;
import rms.printdaily.com.recipeapp.helper.HelperMisc;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperPrinterArgox;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobBoxObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobItemObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherQueueItemObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherTempQueueObject;
import rms.printdaily.com.recipeapp.object.JsonDigitalHardwareObject;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivityCombiWeigherJobManage extends AppCompatActivity
{
    /**
     * Static, so it is shared by every instance of this activity; the weight-rejection toasts are
     * shown through it.
     */
    private static Context context;
    CheckBox chkShowCompletedBox;
    /**
     * Set to true only after the user confirms the start dialog, just before StartJob is called.
     */
    boolean isStartJob;
    TextView lblBoxCount;
    CombiWeigherBoxItemAdapter mBoxItemAdapter;
    List<JsonCombiWeigherJobBoxObject> mDatasetBoxes;
    CombiWeigherQueueItemAdapter mQueueItemAdapter;
    RecyclerView mRvBox;

    /**
     * Job being managed. Its status, uomName, weight limits, wrapping deduction, checker counts
     * and orphan-station flags drive the logic below.
     */
    JsonCombiWeigherJobObject mCWJ = new JsonCombiWeigherJobObject();
    /**
     * Hardware settings: PLC and printer addresses, the scan-weight register address and the label
     * template.
     */
    JsonDigitalHardwareObject mDH = new JsonDigitalHardwareObject();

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
            ImageView text_icon = dialog.findViewById(R.id_2.icon_image);
            TextView text = dialog.findViewById(R.id_2.text_dialog);
            TextView dialogTitle = dialog.findViewById(R.id_2.dialog_title);
            LinearLayout btnOk = dialog.findViewById(R.id_2.lil_btn_ok);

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
        ImageView text_icon = dialog.findViewById(R.id_2.icon_image);
        TextView text = dialog.findViewById(R.id_2.text_dialog);
        TextView dialogTitle = dialog.findViewById(R.id_2.dialog_title);
        LinearLayout btnOk = dialog.findViewById(R.id_2.lil_btn_ok);
        LinearLayout btnCancel = dialog.findViewById(R.id_2.lil_btn_cancel);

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
        // Request code 1 identifies this launch when the order list returns a result. Both the job
        // id and the job number are passed as extras.
        startActivityForResult(launchCombiWeigherJobOrderList, 1);
    }

    private void PromptEndingProductionConfirmation()
    {
        final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        dialog.setContentView(R.layout.dialog_default_confirmation_yesno);
        ImageView text_icon = dialog.findViewById(R.id_2.icon_image);
        TextView text = dialog.findViewById(R.id_2.text_dialog);
        TextView dialogTitle = dialog.findViewById(R.id_2.dialog_title);
        LinearLayout btnOk = dialog.findViewById(R.id_2.lil_btn_ok);
        LinearLayout btnCancel = dialog.findViewById(R.id_2.lil_btn_cancel);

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
        ImageView text_icon = dialog.findViewById(R.id_2.icon_image);
        TextView text = dialog.findViewById(R.id_2.text_dialog);
        TextView dialogTitle = dialog.findViewById(R.id_2.dialog_title);
        LinearLayout btnOk = dialog.findViewById(R.id_2.lil_btn_ok);
        LinearLayout btnCancel = dialog.findViewById(R.id_2.lil_btn_cancel);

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
        ImageView text_icon = dialog.findViewById(R.id_2.icon_image);
        TextView text = dialog.findViewById(R.id_2.text_dialog);
        TextView dialogTitle = dialog.findViewById(R.id_2.dialog_title);
        LinearLayout btnOk = dialog.findViewById(R.id_2.lil_btn_ok);
        LinearLayout btnCancel = dialog.findViewById(R.id_2.lil_btn_cancel);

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

    double mScanWeight;
    double mNetWeight;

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
     * Raw 32-bit value read from the PLC, in ten-thousandths of a kilogram.
     */
    int PlcScanWeight = 0;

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

    /**
     * Queue entries already sent to a station, keyed by serial, station and slot, so repeated
     * CheckQueue calls do not send them again.
     */
    List<JsonCombiWeigherTempQueueObject> tempQueueList;
    /**
     * When true, CheckQueue sends every item in the queue, not just the ones past the checker
     * count.
     */
    boolean isEndProduction = false;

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

                        // The slot write is delayed by 500 ms. The lambda reads item.slotNo and
                        // item.sorterNo when it runs, not when it is scheduled.
                        final Handler hdlTimerQueueSlot = new Handler();
                        hdlTimerQueueSlot.postDelayed(() -> WriteQueueSlot(item.slotNo, item.sorterNo), 500);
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
                            WriteQueueSlot(item.slotNo, item.sorterNo);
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
        if (mCWJ.plc2_Station1_IsOrphanStation)
        {
            return "1";
        }
        else if (mCWJ.plc2_Station2_IsOrphanStation)
        {
            return "2";
        }
        else if (mCWJ.plc2_Station3_IsOrphanStation)
        {
            return "3";
        }
        else if (mCWJ.plc2_Station4_IsOrphanStation)
        {
            return "4";
        }
        else if (mCWJ.plc2_Station5_IsOrphanStation)
        {
            return "5";
        }
        else if (mCWJ.plc2_Station6_IsOrphanStation)
        {
            return "6";
        }
        else if (mCWJ.plc2_Station7_IsOrphanStation)
        {
            return "7";
        }
        else if (mCWJ.plc2_Station8_IsOrphanStation)
        {
            return "8";
        }
        else if (mCWJ.plc2_Station9_IsOrphanStation)
        {
            return "9";
        }
        else if (mCWJ.plc2_Station10_IsOrphanStation)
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

    ModbusReq mbPlc1;
    ModbusReq mbPlc2;
    /**
     * Gates every weight poll, including polls sent to PLC 1.
     */
    boolean mPlc2Connected;

    RelativeLayout pnlHardware1;
    TextView lblPlcStatus;
    /**
     * When false, PrintLabel returns at once and prints nothing.
     */
    boolean mLabelPrinter1Connected;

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

    Handler mHdlCWScanCounter;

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
}
