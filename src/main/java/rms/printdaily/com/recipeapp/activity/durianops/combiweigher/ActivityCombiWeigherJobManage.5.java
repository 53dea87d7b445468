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
package rms.printdaily.com.recipeapp.activity.durianops.combiweigher;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobOrderItemObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivityCombiWeigherJobManage extends AppCompatActivity {

    /**
     * Static and shared by every inner request. Each request constructor overwrites it with the
     * activity, and it supplies string resources, preferences and the context for toasts and
     * dialogs.
     */
    private static Context context;
    /**
     * Gates the progress dialog of LoadJobOrderListRequest. The first load that sees it true
     * clears it and shows the dialog, so later refreshes run without one.
     */
    boolean isFirstLoad;
    /**
     * Shows the whole of mLog; WriteLog replaces its text on every call rather than appending to
     * the view.
     */
    EditText lblLog;

    /**
     * The order item being added, updated or deleted. The update and delete tasks read its id in
     * field initializers, so it must be non-null before those tasks are constructed.
     */
    JsonCombiWeigherJobOrderItemObject mCWJorderItem;
    /**
     * Sent as nettWeight by ManualRemoveQueueItemRequest, while mScanWeight goes as grossWeight.
     */
    double mNetWeight;
    double mScanWeight;
    /**
     * Created empty so mCWJ itself is never a null reference. Its id keys the order list URL and
     * the jobId sent with added and updated order items.
     */
    JsonCombiWeigherJobObject mCWJ = new JsonCombiWeigherJobObject();
    /**
     * Accumulated log text; each WriteLog call appends exactly one line.
     */
    String mLog = "";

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
            if (mProgressDialog.isShowing()) {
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
            try {
                DefaultHttpClient httpclient = new DefaultHttpClient();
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
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("CWJManage", resObj.message);
                    DialogUtils.toast(context, Utils.Message.ERROR, resObj.message, Toast.LENGTH_LONG);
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
                    Log.e("CWJManage", errorMessage);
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

            try {
                DefaultHttpClient httpclient = new DefaultHttpClient();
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
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("CWJManage", resObj.message);
                    Toast.makeText(context,getString(R.string.failed_to_remove_queue_item) + "\n" + resObj.message, Toast.LENGTH_LONG).show();
                }
            });
        }

        private void onPostFailure(final String errorMessage){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("CWJManage", errorMessage);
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
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                DefaultHttpClient httpclient = new DefaultHttpClient();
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
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("CWJManage", resObj.message);
                }
            });
        }

        private void onPostFailure(final String errorMessage, final String serialNo){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("CWJManage", errorMessage);
                }
            });
        }
    }

    /**
     * Creates an order item for job mCWJ by POST to the collection endpoint, taking the per-box
     * count and the minimum order quantity from mCWJorderItem. If mCWJorderItem is null, the
     * NullPointerException is thrown inside the try and reported through the string failure path.
     */
    private class AddNewJobOrderItemRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL    = context.getString(R.string.apiURL) + "aicombiweigherjoborders";
        public final String TOKEN         = HelperPrefs.GetPref("TOKEN");

        public AddNewJobOrderItemRequest(ActivityCombiWeigherJobManage activity){
            context = activity;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(final String result) {}

        @Override
        protected String doInBackground(String... params) {

            try {
                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(SERVER_URL);
                httppost.setHeader("Authorization", "basic " + TOKEN);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("jobId", mCWJ.id));
                nameValuePairs.add(new BasicNameValuePair("noOfItemPerBox", HelperNumber.Formatter(mCWJorderItem.noOfItemPerBox, "###0")));
                nameValuePairs.add(new BasicNameValuePair("minOrderQuantity", HelperNumber.Formatter(mCWJorderItem.minOrderQuantity, "###0")));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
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
            }

            return null;
        }

        /**
         * A successful add reloads the order list. Because an earlier load has already cleared
         * isFirstLoad, the reload shows no progress dialog.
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
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("CWJManage", resObj.message);
                    DialogUtils.toast(context, Utils.Message.ERROR, resObj.message, Toast.LENGTH_LONG);
                }
            });
        }

        private void onPostFailure(final String errorMessage){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("CWJManage", errorMessage);
                    DialogUtils.toast(context, Utils.Message.ERROR, errorMessage, Toast.LENGTH_LONG);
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

            try {
                DefaultHttpClient httpclient = new DefaultHttpClient();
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
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("CWJManage", resObj.message);
                    DialogUtils.toast(context, Utils.Message.ERROR, resObj.message, Toast.LENGTH_LONG);
                }
            });
        }

        private void onPostFailure(final String errorMessage){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("CWJManage", errorMessage);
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

            try {
                DefaultHttpClient httpclient = new DefaultHttpClient();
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
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("CWJManage", resObj.message);
                    DialogUtils.toast(context, Utils.Message.ERROR, resObj.message, Toast.LENGTH_LONG);
                }
            });
        }

        private void onPostFailure(final String errorMessage){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("CWJManage", errorMessage);
                    DialogUtils.toast(context, Utils.Message.ERROR, errorMessage, Toast.LENGTH_LONG);
                }
            });
        }
    }
}
