/*
 * Shows one service work order loaded from the REST API and tracks whether work on it is running.
 * onCreate binds the views, then InitData reads the workId and workNo extras and starts
 * LoadWorkOrderRequest. A successful load fills the labels and chains CheckWorkInProgressRequest:
 * its success shows the running chronometer and Stop button, and any failure shows the Start
 * button. Start and Stop open the processes screen with a mode extra, and the in-progress check
 * reruns when that screen returns RESULT_OK. Both tasks point the shared static context at this
 * activity, and onDestroy sets it back to the application context.
 */
package rms.printdaily.com.recipeapp.activity.services.workorder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonWorkOrder;
import rms.printdaily.com.recipeapp.object.JsonWorkOrderTimeLog;

public class ActivityWorkOrderDetail extends AppCompatActivity {

    private static final String TAG = "WorkOrderDetail";

    // -------------------------------------------
    // CONTEXTS
    // -------------------------------------------
    private static Context context;

    // -------------------------------------------
    // OBJECTS DECLARATION
    // -------------------------------------------
    Toolbar toolbar;
    Date newDate;
    DateFormat dateFormat;

    // -------------------------------------------
    // COMPONENT DECLARATION
    // -------------------------------------------
    LinearLayout _panelBottom = null;
    ScrollView _scrollView = null;
    Chronometer _chrono = null;

    TextView _workNo = null;
    TextView _workDate = null;
    TextView _workStatus = null;
    TextView _customerName = null;
    TextView _eqDescription = null;
    TextView _eqBrandModel = null;
    TextView _warrantyNo = null;
    TextView _serialNo = null;
    TextView _serviceName = null;
    TextView _processName = null;

    Button _btnNotes = null;
    Button _btnMedias = null;
    Button _btnTimeLog = null;
    Button _btnStartWork = null;
    Button _btnStopWork = null;
    Button _btnCompleteWork = null;

    // -------------------------------------------
    // VARIABLES DECLARATION
    // -------------------------------------------
    String mWorkId = "";
    /**
     * Both come from the intent extras in InitData. mWorkNo is replaced by the server's workNo
     * once the order loads, and both are passed to every child screen launched from here.
     */
    String mWorkNo = "";


    private static final int REQUEST_CODE = 1;
    /**
     * Request codes for the processes screen, so onActivityResult can tell that a start or stop
     * came back and fetch the in-progress state again.
     */
    private static final int REQUEST_STARTWORK = 2;
    private static final int REQUEST_STOPWORK = 3;

    /**
     * Values of the mode extra, telling the processes screen whether it is starting or stopping
     * work.
     */
    private static final String START = "START";
    private static final String STOP = "STOP";


    /**
     * Calls HelperLocale.updateConfig at construction, before onCreate and setContentView run.
     */
    public ActivityWorkOrderDetail() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Starts as the application context. The request task constructors later put this activity
        // here, because a ProgressDialog needs an activity context.
        context = getApplicationContext();

        setContentView(R.layout.activity_workorder_detail);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar up arrow and the back key both go through GoBack, so leaving this
                // way returns RESULT_CANCELED.
                GoBack();
            }
        });

        // InitControls must run before InitData, because the load task's success callback writes
        // into the views InitControls binds.
        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {

            }
        }
        else if (requestCode == REQUEST_STARTWORK) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful start or stop changes the server's in-progress record, so the check
                // runs again to reset the buttons, the bottom panel and the chronometer.
                CheckWorkInProgress();
            }
        }
        else if (requestCode == REQUEST_STOPWORK) {
            if (resultCode == Activity.RESULT_OK) {
                CheckWorkInProgress();
            }
        }
    }
    @Override
    public void onBackPressed() {

        GoBack();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // The request tasks leave the static context pointing at this activity. Resetting it keeps
        // the shared field on the application context once this screen is gone.
        if (context == this) context = getApplicationContext();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true without inflating a menu; onOptionsItemSelected still handles the notes
        // item id when one is selected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        if (item.getItemId() == R.id.action_notes) {
            LaunchNotes();
        }
        return super.onOptionsItemSelected(item);
    }

    private void InitControls() {

        // These ids belong to activity_workorder_detail, so this must run after setContentView, or
        // findViewById returns null.
        _panelBottom = findViewById(R.id.panel_workinprogress);
        _scrollView = findViewById(R.id.scroll_view);
        _chrono = findViewById(R.id.chronometer);

        _workNo = findViewById(R.id.lbl_workorder_no);
        _workDate = findViewById(R.id.label_workorder_date);
        _workStatus = findViewById(R.id.lbl_status);
        _customerName = findViewById(R.id.lbl_customer_name);
        _eqDescription = findViewById(R.id.lbl_equipment_desc);
        _eqBrandModel = findViewById(R.id.lbl_equipment_brandmodel);
        _warrantyNo = findViewById(R.id.label_warranty_no);
        _serialNo = findViewById(R.id.lbl_serial_no);
        _serviceName = findViewById(R.id.label_service_name);
        _processName = findViewById(R.id.label_process_name);

        _btnNotes = findViewById(R.id.btn_notes);
        _btnMedias = findViewById(R.id.btn_medias);
        _btnTimeLog = findViewById(R.id.btn_timelog);
        _btnStartWork = findViewById(R.id.btn_startwork);
        _btnStopWork = findViewById(R.id.btn_stopwork);
        _btnCompleteWork = findViewById(R.id.btn_completework);


        _btnNotes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                LaunchNotes();
            }
        });

        _btnMedias.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                LaunchMedias();
            }
        });

        _btnTimeLog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                LaunchTimeLogs();
            }
        });

        _btnStartWork.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                LaunchStartWork();
            }
        });

        _btnStopWork.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                LaunchStopWork();
            }
        });


        hideSoftKeyboard();
    }

    private void InitData() {

        // set incoming data
        Bundle bundle = getIntent().getExtras();

        // getExtras() returns null when the intent has no extras, so this screen must be started
        // with a bundle that holds workId and workNo.
        mWorkId = bundle.getString("workId");
        mWorkNo = bundle.getString("workNo");

        // The title shows the work number that was passed in until onPostSuccess replaces it with
        // the server's value.
        setTitle(mWorkNo);
        toolbar.setSubtitle("Work Order");

        newDate = new Date();
        dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mma");

        // The task is built here on the UI thread. Its dialog shows before the GET, and the labels
        // fill only after the response arrives.
        new LoadWorkOrderRequest(ActivityWorkOrderDetail.this).execute();
    }

    private void GoBack() {

        Intent returnIntent = new Intent();
        // Every exit through here returns RESULT_CANCELED, including the exit after a failed load.
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
    }

    private void hideSoftKeyboard() {

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only if some view has focus; with nothing focused, nothing
        // happens.
        if(getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }


    private void LaunchNotes() {

        Intent intent = new Intent(ActivityWorkOrderDetail.this, ActivityWorkOrderDetailNotes.class);

        Bundle bundle = new Bundle();
        // The notes, media and time-log screens all get the same workId and workNo pair. They are
        // started without asking for a result, so coming back from them does not refresh this
        // screen.
        bundle.putString("workId", mWorkId);
        bundle.putString("workNo", mWorkNo);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    private void LaunchMedias() {

        Intent intent = new Intent(ActivityWorkOrderDetail.this, ActivityWorkOrderDetailMedias.class);

        Bundle bundle = new Bundle();
        bundle.putString("workId", mWorkId);
        bundle.putString("workNo", mWorkNo);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    private void LaunchTimeLogs() {

        Intent intent = new Intent(ActivityWorkOrderDetail.this, ActivityWorkOrderDetailTimeLogs.class);

        Bundle bundle = new Bundle();
        bundle.putString("workId", mWorkId);
        bundle.putString("workNo", mWorkNo);
        intent.putExtras(bundle);

        startActivity(intent);
    }


    private void LaunchStartWork() {

        // Start and Stop open the same processes screen. Only the mode extra and the request code
        // differ.
        Intent intent = new Intent(ActivityWorkOrderDetail.this, ActivityWorkOrderDetailProcesses.class);

        Bundle bundle = new Bundle();
        bundle.putString("workId", mWorkId);
        bundle.putString("workNo", mWorkNo);
        bundle.putString("mode", START);
        intent.putExtras(bundle);

        startActivityForResult(intent, REQUEST_STARTWORK);
    }

    private void LaunchStopWork() {

        Intent intent = new Intent(ActivityWorkOrderDetail.this, ActivityWorkOrderDetailProcesses.class);

        Bundle bundle = new Bundle();
        bundle.putString("workId", mWorkId);
        bundle.putString("workNo", mWorkNo);
        bundle.putString("mode", STOP);
        intent.putExtras(bundle);

        startActivityForResult(intent, REQUEST_STOPWORK);
    }


    private void CheckWorkInProgress() {

        // Each call builds a new task, because an AsyncTask instance can run only once.
        new CheckWorkInProgressRequest(ActivityWorkOrderDetail.this).execute();
    }

    private void StartWork() {

        // Called only from onPostSuccess1, which sets the chronometer base first, so the timer
        // counts on from the time already logged.
        _btnStartWork.setVisibility(View.GONE);
        _btnStopWork.setVisibility(View.VISIBLE);

        _panelBottom.setVisibility(View.VISIBLE);

        _chrono.start();
    }

    private void StopWork() {

        _btnStartWork.setVisibility(View.VISIBLE);
        _btnStopWork.setVisibility(View.GONE);

        // This is the state shown after every failed in-progress check, so an error response looks
        // the same as no work running.
        _panelBottom.setVisibility(View.GONE);

        hideSoftKeyboard();
    }

    // ====================================================================
    // POST EXECUTION ASYNC TASK
    // ====================================================================
    private void onPostSuccess(final JsonWorkOrder resObj) {

        // Called from the load task's background thread, so the view updates are posted to the UI
        // thread. Optional fields fall back to placeholders, for example "-" for a missing
        // customer name or "W/N: na" for a missing warranty number.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Keeps mWorkNo in step with the server, so the title and the child screens get
                // the loaded value.
                mWorkNo = resObj.workNo.toString();
                setTitle(mWorkNo);

                _workNo.setText(resObj.workNo.toString());
                _workDate.setText(resObj.workDateText.toString());
                _workStatus.setText(resObj.status.toString());

                _customerName.setText(resObj.debtorName == null ? "-" : resObj.debtorName.toString());
                _eqDescription.setText(resObj.eqDescription == null ? "-" : resObj.eqDescription.toString());
                _eqBrandModel.setText(resObj.eqBrand + " / " + resObj.eqModel.toString());

                _warrantyNo.setText(resObj.warrantyNo == null ? "W/N: na" : resObj.warrantyNo.toString());
                _serialNo.setText(resObj.warrantySerialNo == null ? "S/N: na" : resObj.warrantySerialNo.toString());

                _serviceName.setText(resObj.serviceName == null ? "Service: na" : resObj.serviceName.toString());


                // The in-progress state is first fetched only after the order has loaded
                // successfully.
                CheckWorkInProgress();
            }
        });
    }


    private void onPostFailure(final JsonErrorObject resObj) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A non-200 body may parse to null, so the message falls back to an empty string.
                // The screen then shows a toast and closes through GoBack.
                String message = (resObj == null || resObj.message == null) ? "" : resObj.message;
                Log.e(TAG, message);
                Toast.makeText(context, "Failed to Work Order." + "\n" + message, Toast.LENGTH_LONG).show();
                GoBack();
            }
        });
    }

    private void onPostFailure(final String errorMessage) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Handles the empty-body and exception cases. Exception.getMessage can return
                // null, and String.valueOf logs that as "null".
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, "Failed to Work Order." + "\n" + errorMessage, Toast.LENGTH_LONG).show();
                GoBack();
            }
        });
    }


    // ====================================================================
    // GET WORKINPROGRESS
    // ====================================================================
    private class CheckWorkInProgressRequest extends AsyncTask<String, String, String> {

        /**
         * Background GET of the order's in-progress time log. A 200 with a body shows the running
         * state through onPostSuccess1. A non-200 status, an empty body or an exception shows the
         * stopped state through the onPostFailure1 overloads, and the screen stays open.
         */
        private ProgressDialog dialog;

        /**
         * These field initializers run before the constructor body, so they read the static
         * context as it was before the constructor reassigns it.
         */
        HelperPrefs h = new HelperPrefs(context);
        /**
         * For workId 42 this is the apiURL string followed by
         * serviceworktimelogs/workinprogress/42. mWorkId is read when the task is created.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "serviceworktimelogs/workinprogress/" + mWorkId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Checking for Work In Progress ...";


        public CheckWorkInProgressRequest(ActivityWorkOrderDetail activity) {

            // the dialog needs an activity context
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {

            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {

            // The dialog is dismissed only while the activity is still alive, because the task can
            // finish after the screen has closed.
            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            // A new client is made for each request. The finally block shuts down its connection
            // manager whether the call succeeds or throws.
            HttpClient httpclient = new DefaultHttpClient();
            try {


                /************************************
                 REST Call
                 ************************************/

                HttpGet request = new HttpGet(SERVER_URL);
                // The stored TOKEN is sent in the Authorization header after the literal prefix
                // "basic ".
                request.setHeader("Authorization", "basic " + TOKEN);
                request.setHeader("Content-Type", "application/json");

                HttpResponse response = httpclient.execute(request);
                HttpEntity resEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                InputStream inputStream = resEntity.getContent();
                InputStreamReader resReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();


                /************************************
                 REST Response
                 ************************************/
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

                    // Gson returns null for an empty body, and that is reported as a failure, not
                    // as a running order.
                    JsonWorkOrderTimeLog resObj = gson.fromJson(resReader, JsonWorkOrderTimeLog.class);
                    if (resObj != null) onPostSuccess1(resObj);
                    else onPostFailure1("Empty response");
                }
                else {

                    // Every non-200 status is handled the same way: the body is parsed as an error
                    // object, and the screen shows the stopped state.
                    JsonErrorObject resObj = gson.fromJson(resReader, JsonErrorObject.class);
                    onPostFailure1(resObj);
                }

                inputStream.close();
            }
            catch (Exception e) {

                // Network and parse errors land here and also show the stopped state.
                onPostFailure1(e.getMessage());
            }
            finally {

                httpclient.getConnectionManager().shutdown();
            }

            // The result is unused. Every outcome goes through the callbacks, so onPostExecute
            // only dismisses the dialog.
            return null;
        }
    }


    private void onPostSuccess1(final JsonWorkOrderTimeLog resObj) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                _processName.setText(resObj.processName.toUpperCase());

                // set chronometer
                _chrono.setBase(SystemClock.elapsedRealtime());
                // The base is moved back by startTimeLapsed, which is treated as milliseconds like
                // the base, so the display starts from the time already spent. For example, with
                // elapsedRealtime at 500000 and startTimeLapsed at 65000, the base becomes 435000,
                // and the chronometer shows 01:05 and counts up.
                long timeWhenStopped = _chrono.getBase() - resObj.startTimeLapsed;
                _chrono.setBase(timeWhenStopped);

                StartWork();
            }
        });
    }


    private void onPostFailure1(final JsonErrorObject resObj) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Unlike a failed load, there is no toast and no exit here; an error only switches
                // the screen to the stopped state.
                Log.e(TAG, resObj == null ? "" : String.valueOf(resObj.message));
                StopWork();
            }
        });
    }

    private void onPostFailure1(final String errorMessage) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                Log.e(TAG, String.valueOf(errorMessage));
                StopWork();
            }
        });
    }


    // ====================================================================
    // GET WORKORDER REQ ASYNC TASK
    // ====================================================================
    private class LoadWorkOrderRequest extends AsyncTask<String, String, String> {

        /**
         * Same request pattern as CheckWorkInProgressRequest, but against serviceworks/{workId}. A
         * failure here closes the screen through onPostFailure. A success fills the labels and
         * chains the in-progress check.
         */
        private ProgressDialog dialog;

        HelperPrefs h = new HelperPrefs(context);
        /**
         * For workId 42 this becomes the apiURL string followed by serviceworks/42.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "serviceworks/" + mWorkId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Loading Work Order ...";


        public LoadWorkOrderRequest(ActivityWorkOrderDetail activity) {

            // the dialog needs an activity context
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {

            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {

            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            HttpClient httpclient = new DefaultHttpClient();
            try {


                /************************************
                 REST Call
                 ************************************/

                HttpGet request = new HttpGet(SERVER_URL);
                request.setHeader("Authorization", "basic " + TOKEN);
                request.setHeader("Content-Type", "application/json");

                HttpResponse response = httpclient.execute(request);
                HttpEntity resEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                InputStream inputStream = resEntity.getContent();
                InputStreamReader resReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();


                /************************************
                 REST Response
                 ************************************/
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

                    JsonWorkOrder resObj = gson.fromJson(resReader, JsonWorkOrder.class);
                    // An empty body parses to null and is reported as "Empty response", which
                    // closes the screen.
                    if (resObj != null) onPostSuccess(resObj);
                    else onPostFailure("Empty response");
                }
                else {

                    JsonErrorObject resObj = gson.fromJson(resReader, JsonErrorObject.class);
                    onPostFailure(resObj);
                }

                inputStream.close();
            }
            catch (Exception e) {

                // Any exception, including a failed connection, shows a toast and closes the
                // screen.
                onPostFailure(e.getMessage());
            }
            finally {

                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }
    }
}
