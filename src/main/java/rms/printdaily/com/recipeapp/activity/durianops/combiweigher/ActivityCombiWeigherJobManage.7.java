/*
 * Shows the summary of one completed combi-weigher job, identified by mCWJ.id. LoadCWJRequest
 * shows a progress dialog, then fetches the job from the REST API with the stored token and parses
 * the reply with Gson on a background thread. It hands the result to onPostSuccess or
 * onPostFailure, which switch to the UI thread. On success, job settings are copied into mCWJ and
 * hardware, PLC and printer settings into mDH, the labels are filled, excess weights are derived
 * and ShowResult is called. On failure, the error is logged and toasted and PromptGoBack(true) is
 * called.
 */
package rms.printdaily.com.recipeapp.activity.durianops.combiweigher;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobObject;
import rms.printdaily.com.recipeapp.object.JsonDigitalHardwareObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivityCombiWeigherJobManage extends AppCompatActivity {
    /**
     * Static, so it is shared across instances; the request constructor assigns it, and it is read
     * by the URL initializer, the toasts and HelperPrefs in LoadCWJSimpleRequest.
     */
    private static Context context;
    /**
     * Its id is read into SERVER_URL when a LoadCWJRequest is constructed, so it must be set
     * before that; onPostSuccess later overwrites its fields in place.
     */
    JsonCombiWeigherJobObject mCWJ = new JsonCombiWeigherJobObject();
    /**
     * Filled only by onPostSuccess from the flattened hardware fields of the job response.
     */
    JsonDigitalHardwareObject mDH = new JsonDigitalHardwareObject();

    /**
     * These views are only written in onPostSuccess, so each must be bound before a request
     * completes, or setText would throw a NullPointerException.
     */
    TextView
            lblJobNo,
            lblJobStatus,
            lblEquipment,
            lblSetting,

            lblProductName,
            lblCheckerCount,
            lblSorterCount,
            lblInitialOffset,
            lblProdWeightMin,
            lblProdWeightMax,
            lblWeightDeduction,
            lblTargetPackageWeight,
            lblWastageTolerance,
            lblLimitQtyPerBox,
            lblQtyPerBox,

            lblTotalItemCount,
            lblMinItemNettWeight,
            lblMaxItemNettWeight,
            lblAvgItemNettWeight,

            lblTotalBoxCount,
            lblMinBoxNettWeight,
            lblMaxBoxNettWeight,
            lblAvgBoxNettWeight,
            lblAvgExcessWeight,
            lblTotalExcessWeight,

            lblTotalBoxTime,
            lblAvgBoxTime
    ;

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
            if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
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
                    onPostSuccess(resObj);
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
            runOnUiThread(() -> {
                Log.e("CWJManage", resObj.message);
                DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.loading_weighing_job_failed) + "\n" + resObj.message, 1);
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
                Log.e("CWJManage", errorMessage);
                DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.loading_weighing_job_failed) + "\n" + errorMessage, 1);
                PromptGoBack(true);
            });
        }
    }

    private class LoadCWJSimpleRequest extends AsyncTask<String, String, String> {
        /**
         * Created from the shared static context when the task is constructed, so context must
         * already be set.
         */
        HelperPrefs h = new HelperPrefs(context);
    }

}
