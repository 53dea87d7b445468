/*
 * Loads equipment and preset weighing settings from a REST API into two spinners, and writes zero
 * to per-station PLC registers over Modbus. HardwareListRequest runs first. When its load succeeds
 * it fills ddHardware, stores the first hardware id in mCWJ.hardwareId and only then starts
 * SettingListRequest, which fills ddSetting, stores the first setting id in mSettingId and shows
 * pnlSelection. Any load failure logs, toasts and calls PromptGoBack(true). The two write tasks
 * turn a station number string into a register address taken from mDH, send it through mbPlc2 and
 * only log the outcome.
 */
package rms.printdaily.com.recipeapp.activity.durianops.combiweigher;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zgkxzx.modbus4And.requset.ModbusReq;
import com.zgkxzx.modbus4And.requset.OnRequestBack;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.CustomSpinnerAdapter;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherSettingObject;
import rms.printdaily.com.recipeapp.object.JsonDigitalHardwareObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivityCombiWeigherJobManage extends AppCompatActivity {
    /**
     * Static, so it is shared by every instance. The request tasks read it in their field
     * initializers and reassign it in their constructors.
     */
    private static Context context;
    /**
     * Job being prepared on this screen. Only hardwareId is filled here, from the first entry of
     * the loaded hardware list.
     */
    JsonCombiWeigherJobObject mCWJ = new JsonCombiWeigherJobObject();
    /**
     * Source of the per-station PLC register addresses that the two write tasks read.
     */
    JsonDigitalHardwareObject mDH = new JsonDigitalHardwareObject();

    Spinner ddHardware;
    Spinner ddSetting;

    /**
     * Replaced as a whole by each successful load, and the spinner adapter is rebuilt from the new
     * list.
     */
    List<JsonCombiWeigherSettingObject> settingList;
    List<JsonDigitalHardwareObject> hardwareList;
    LinearLayout pnlSelection;
    /**
     * Modbus client the write tasks call directly. If it is unset when a write task runs, the call
     * throws and the failure path only logs it.
     */
    ModbusReq mbPlc2;
    /**
     * Id of the preset setting. It defaults to the first entry of the loaded list and keeps its
     * old value when that list is empty.
     */
    String mSettingId;

    /**
     * Its failure handlers match those of the list tasks but use the loading_weighing_job_failed
     * text.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadCWJSimpleRequest extends AsyncTask<String, String, String>{
        @Override
        protected String doInBackground(String... params) {
            return null;
        }

        /**
         * Both overloads may be called from the background thread, so they post to the UI thread
         * before showing the toast. This one takes its text from a parsed server error body.
         */
        private void onPostFailure(final JsonErrorObject resObj){
            runOnUiThread(() -> {
                Log.e("CWJManage", resObj.message);
                DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.loading_weighing_job_failed) + "\n" + resObj.message, Toast.LENGTH_LONG);
                ActivityCombiWeigherJobManage.this.PromptGoBack(true);
            });
        }

        private void onPostFailure(final String errorMessage){
            runOnUiThread(() -> {
                Log.e("CWJManage", errorMessage);
                DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.loading_weighing_job_failed) + "\n" + errorMessage, Toast.LENGTH_LONG);
                ActivityCombiWeigherJobManage.this.PromptGoBack(true);
            });
        }
    }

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
            if(mProgressDialog.isShowing()) mProgressDialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            try{
                HttpClient client = new DefaultHttpClient();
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
            runOnUiThread(() -> {
                Log.e("CWJManage", resObj.message);
                DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.loading_setting_list_failed) + "\n" + resObj.message, Toast.LENGTH_LONG);
                ActivityCombiWeigherJobManage.this.PromptGoBack(true);
            });
        }

        /**
         * Reached for exceptions instead, and shows the exception message under the same text.
         */
        private void onPostFailure(final String errorMessage){
            runOnUiThread(() -> {
                Log.e("CWJManage", errorMessage);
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
            if(mProgressDialog.isShowing()) mProgressDialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            try{
                HttpClient client = new DefaultHttpClient();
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
            runOnUiThread(() -> {
                Log.e("CWJManage", resObj.message);
                DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.loading_hardware_list_failed) + "\n" + resObj.message, Toast.LENGTH_LONG);
                ActivityCombiWeigherJobManage.this.PromptGoBack(true);
            });
        }

        private void onPostFailure(final String errorMessage){
            runOnUiThread(() -> {
                Log.e("CWJManage", errorMessage);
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

}
