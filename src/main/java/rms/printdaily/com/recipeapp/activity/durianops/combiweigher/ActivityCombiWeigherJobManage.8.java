/*
 * Shows one combi weigher job and keeps its screen in sync with the server. The inner task fetches
 * the job summary with an authorised HTTP GET on a background thread. On success it switches to
 * the UI thread to copy the job settings into mCWJ and the hardware, PLC and printer settings into
 * mDH. It then fills the labels, rebuilds the queue list and shows the buttons allowed by the job
 * status. The shared fields link the steps: mCWJ.id picks which job is loaded, isFirstLoad decides
 * whether a progress dialog appears, and tempQueueList carries pending slot entries between
 * refreshes.
 */
package rms.printdaily.com.recipeapp.activity.durianops.combiweigher;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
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
import org.apache.http.impl.client.DefaultHttpClient;

import pl.droidsonroids.gif.GifImageView;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.CombiWeigherBoxItemAdapter;
import rms.printdaily.com.recipeapp.adapter.CombiWeigherQueueItemAdapter;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobBoxObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobSorterObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherTempQueueObject;
import rms.printdaily.com.recipeapp.object.JsonDigitalHardwareObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;

public class ActivityCombiWeigherJobManage extends AppCompatActivity {
    /**
     * Static and reassigned by every LoadCWJSimpleRequest constructor, so it always holds the
     * activity that last built a request.
     */
    private static Context context;
    RelativeLayout btnCompleteJob;
    RelativeLayout btnCreateJob;
    RelativeLayout btnEndingProduction;
    RelativeLayout btnManageOrder;
    RelativeLayout btnStartJob;
    RelativeLayout btnViewLog;
    ImageButton btnViewSettings;
    GifImageView imgStatusProgress;
    /**
     * Read and cleared by LoadCWJSimpleRequest.onPreExecute, so only the first load after it is
     * set shows the blocking progress dialog.
     */
    boolean isFirstLoad;
    TextView lblAvgBoxNettWeight;
    TextView lblAvgBoxTime;
    TextView lblAvgExcessWeight;
    TextView lblAvgItemNettWeight;
    TextView lblBoxCount;
    TextView lblCheckerCount;
    TextView lblEquipment;
    TextView lblInitialOffset;
    TextView lblJobNo;
    TextView lblJobStatus;
    TextView lblLimitQtyPerBox;
    TextView lblMaxBoxNettWeight;
    TextView lblMaxItemNettWeight;
    TextView lblMinBoxNettWeight;
    TextView lblMinItemNettWeight;
    TextView lblProdWeightMax;
    TextView lblProdWeightMin;
    TextView lblProductName;
    TextView lblQtyPerBox;
    TextView lblQueueCount;
    TextView lblSetting;
    TextView lblSorterCount;
    TextView lblTargetPackageWeight;
    TextView lblTotalBoxCount;
    TextView lblTotalBoxTime;
    TextView lblTotalExcessWeight;
    TextView lblTotalItemCount;
    TextView lblWastageTolerance;
    TextView lblWeightDeduction;
    CombiWeigherBoxItemAdapter mBoxItemAdapter;
    List<JsonCombiWeigherJobBoxObject> mDatasetBoxes;
    List<JsonCombiWeigherJobSorterObject> mDatasetStations;
    /**
     * Gates the re-print dialog in the queue list; when false, tapping a queue item does nothing.
     */
    boolean mLabelPrinter1Connected;
    CombiWeigherQueueItemAdapter mQueueItemAdapter;
    RecyclerView mRvQueueItem;
    LinearLayout pnlConn;
    LinearLayout pnlQueueStation;
    /**
     * Pending queue entries matched by slot number and item id; restored from preferences on a
     * non-refresh load of an IN PROGRESS job and trimmed on each successful refresh.
     */
    List<JsonCombiWeigherTempQueueObject> tempQueueList;
    /**
     * Created up front so the request can read mCWJ.id for its URL and onPostSuccess can copy
     * server values into an existing object.
     */
    JsonCombiWeigherJobObject mCWJ = new JsonCombiWeigherJobObject();
    /**
     * Receives the PLC addresses, the ten plc2 station address sets and the two label printer
     * settings from each successful load.
     */
    JsonDigitalHardwareObject mDH = new JsonDigitalHardwareObject();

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
            if (mProgressDialog.isShowing()){ mProgressDialog.dismiss(); }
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
            try{
                HttpClient client = new DefaultHttpClient();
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
                        onPostSuccess(resObj, action, itemId, slotNo, stationNo);
                        break;
                    default:
                        JsonErrorObject errObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                        onPostFailure(errObj);
                        break;
                }
                content.close();
            } catch (Exception ex) { onPostFailure(ex.getMessage()); }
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
    }
}
