/*
 * Drives a combination-weigher job against a REST API from an Android activity. Each inner
 * AsyncTask sends one HTTP POST off the UI thread, then uses runOnUiThread to show a toast, update
 * views or launch a follow-up load. The tasks share the activity's mCWJ job object, whose id is
 * built into most endpoint URLs, and the latest gross and net weights for new items. A job is
 * created first, which stores the returned id and hides the setup controls; it is then started,
 * fed item weights, has station boxes cleared, and is completed. Every request sends the stored
 * TOKEN as a basic Authorization header and treats only HTTP 200 as success.
 */
package rms.printdaily.com.recipeapp.activity.durianops.combiweigher;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherQueueItemObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivityCombiWeigherJobManage extends AppCompatActivity {

    /**
     * Shared by all request tasks, and each task constructor overwrites it with the activity. The
     * tasks' field initializers read it before the constructor body runs, so it must already hold
     * a context when any task is built.
     */
    private static Context context;
    LinearLayout pnlSelection;
    RelativeLayout btnCreateJob;

    /**
     * Job state shared by every request. CreateJobRequest reads its setup fields and writes back
     * id, and the other tasks read id when they are constructed.
     */
    JsonCombiWeigherJobObject mCWJ = new JsonCombiWeigherJobObject();
    /**
     * Gross weight of the latest item, paired with mNetWeight below. NewItemRequest reads both in
     * doInBackground, at run time rather than construction, so they must be set before execute and
     * left unchanged until the request is sent.
     */
    double mScanWeight;
    double mNetWeight;

    /**
     * Holds only the URL and token for fetching one job. The URL takes mCWJ.id at construction, so
     * an id of 42 gives apiURL + "aicombiweigherjobs/42".
     */
    private class LoadCWJRequest extends AsyncTask<String, String, String> {
        Dialog mProgressDialog;
        HelperPrefs h = new HelperPrefs(ActivityCombiWeigherJobManage.context);
        public final String SERVER_URL = ActivityCombiWeigherJobManage.context.getString(R.string.apiURL) + "aicombiweigherjobs/" + mCWJ.id;
        /**
         * Read once per task when it is constructed, so a token stored later does not reach a task
         * that was already built.
         */
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
    }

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
            if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // A new client is created for each call, so nothing is shared between requests.
                HttpClient httpClient = new DefaultHttpClient();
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
            ActivityCombiWeigherJobManage.this.runOnUiThread(() -> {
                Log.e("CWJManage", resObj.message);
                DialogUtils.toast(ActivityCombiWeigherJobManage.context, Utils.Message.ERROR
                        , getString(R.string.failed_to_start_job) + "\n" + resObj.message
                        , Toast.LENGTH_LONG);
            });
        }

        /**
         * Handles an exception caught locally, using the same text layout with the exception
         * message.
         */
        private void onPostFailure(final String errorMessage) {
            ActivityCombiWeigherJobManage.this.runOnUiThread(() -> {
                Log.e("CWJManage", errorMessage);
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
            if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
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
            ActivityCombiWeigherJobManage.this.runOnUiThread(() -> {
                Log.e("CWJManage", resObj.message);
                DialogUtils.toast(ActivityCombiWeigherJobManage.context, Utils.Message.ERROR
                        , getString(R.string.failed_to_complete_job) + "\n" + resObj.message
                        , Toast.LENGTH_LONG);
            });
        }

        private void onPostFailure(final String errorMessage) {
            ActivityCombiWeigherJobManage.this.runOnUiThread(() -> {
                Log.e("CWJManage", errorMessage);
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

        public NewItemRequest(ActivityCombiWeigherJobManage activity) {
            ActivityCombiWeigherJobManage.context = activity;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(final String result) {}

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);

                // The initial capacity matches the two form fields sent.
                List<NameValuePair> pairs = new ArrayList<>(2);
                // Both weights are formatted as text with the pattern "###0.###" and sent as the
                // URL-encoded form fields grossWeight and nettWeight.
                pairs.add(new BasicNameValuePair("grossWeight", HelperNumber.Formatter(mScanWeight, "###0.###")));
                pairs.add(new BasicNameValuePair("nettWeight", HelperNumber.Formatter(mNetWeight, "###0.###")));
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
                    onPostSuccess(resObj);
                }
                // Error Response
                else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(resObj);
                }

                inputStream.close();
            } catch (Exception ex) {
                onPostFailure(ex.getMessage());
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
            ActivityCombiWeigherJobManage.this.runOnUiThread(() -> {
                Log.e("CWJManage", resObj.message);
                DialogUtils.toast(ActivityCombiWeigherJobManage.context, Utils.Message.ERROR
                        , getString(R.string.failed_to_record_new_item_weighed) + "\n" + resObj.message
                        , Toast.LENGTH_LONG);
            });
        }

        private void onPostFailure(final String errorMessage) {
            ActivityCombiWeigherJobManage.this.runOnUiThread(() -> {
                Log.e("CWJManage", errorMessage);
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
            if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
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
                    onPostSuccess(resObj);
                }
                // Error Response
                else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(resObj);
                }

                inputStream.close();
            } catch (Exception ex) {
                onPostFailure(ex.getMessage());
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
            ActivityCombiWeigherJobManage.this.runOnUiThread(() -> {
                Log.e("CWJManage", resObj.message);
                DialogUtils.toast(ActivityCombiWeigherJobManage.context, Utils.Message.ERROR
                        , getString(R.string.failed_to_create_new_weighing_job) + "\n" + resObj.message
                        , Toast.LENGTH_LONG);
            });
        }

        private void onPostFailure(final String errorMessage) {
            ActivityCombiWeigherJobManage.this.runOnUiThread(() -> {
                Log.e("CWJManage", errorMessage);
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
            if (dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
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
            ActivityCombiWeigherJobManage.this.runOnUiThread(() -> {
                Log.e("CWJManage", resObj.message);
            });
        }

        /**
         * An exception caught locally is also only logged.
         */
        private void onPostFailure(final String errorMessage) {
            ActivityCombiWeigherJobManage.this.runOnUiThread(() -> {
                Log.e("CWJManage", errorMessage);
            });
        }
    }

}
