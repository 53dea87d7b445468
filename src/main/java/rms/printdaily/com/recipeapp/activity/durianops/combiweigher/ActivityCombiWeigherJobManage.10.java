/*
 * Connects a job screen to two Modbus PLCs and two label printers. Each link is set up by its own
 * AsyncTask: it shows a progress dialog that the user cannot dismiss, works off the UI thread, and
 * posts the result back through runOnUiThread. The success and failure callbacks set the connected
 * flags, status labels and reconnect buttons. A successful second-PLC connection drives the rest
 * of the job start: it writes the slot count, starts the scan loops, runs the printer check and
 * checks the queue. Addresses and ports come from mDH, and the hardware name and checker count
 * come from mCWJ.
 */
package rms.printdaily.com.recipeapp.activity.durianops.combiweigher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.zgkxzx.modbus4And.requset.ModbusParam;
import com.zgkxzx.modbus4And.requset.ModbusReq;
import com.zgkxzx.modbus4And.requset.OnRequestBack;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperPrinterArgox;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobObject;
import rms.printdaily.com.recipeapp.object.JsonDigitalHardwareObject;

/**
 * Activity that owns the connection state and the status widgets, which the inner tasks update.
 */
public class ActivityCombiWeigherJobManage extends AppCompatActivity {

    //*** Modbus Configuration ***//
    ModbusReq mbPlc1, mbPlc2;
    /**
     * Each flag is set true only in its PLC's success callback and false only in that PLC's
     * failure callback.
     */
    boolean mPlc1Connected = false, mPlc2Connected = false;

    /**
     * Made visible only once the second PLC has connected; nothing shown here hides it again.
     */
    RelativeLayout btnEndingProduction;
    /**
     * Each reconnect button is hidden when its PLC connects and shown again when a connect attempt
     * fails.
     */
    Button btnPlc1Reconnect, btnPlc2Reconnect;

    /**
     * True only if IsConnected returned true during the latest printer check; false when the
     * address is empty or the probe failed.
     */
    boolean mLabelPrinter1Connected = false, mLabelPrinter2Connected = false;
    TextView lblPrinter1Status, lblPrinter2Status, lblPlcStatus, lblPlc2Status;
    /**
     * Cleared when the second PLC fails to connect; none of the code shown sets it true.
     */
    boolean isStartJob = false;

    /**
     * The tasks read these objects when they are built or run, so their values must be set before
     * a task is created.
     */
    JsonCombiWeigherJobObject mCWJ = new JsonCombiWeigherJobObject();
    JsonDigitalHardwareObject mDH = new JsonDigitalHardwareObject();

    /**
     * Static reference that every task constructor overwrites with the activity passed in.
     */
    private static Context context;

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
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            });
        }

        private void onFailureCallBack(String msg) {
            runOnUiThread(() -> {
                //**Error message**//
                Log.e("CWJManage", "Failed to connect to Label Printer. " + msg);

                //**Hide Dialog Progress**//
                if (mProgressDialog.isShowing()) {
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
                if (mProgressDialog.isShowing()) {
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
                if (mProgressDialog.isShowing()) {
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
                if (mProgressDialog.isShowing()) {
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
                if (mProgressDialog.isShowing()) {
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
