/*
 * Lists the processes of one work order, fetched from a REST API, and lets the user start or stop
 * work on one of them, depending on the mode passed in the launching intent. onCreate sets up the
 * toolbar, then InitControls and InitData, which reads workId, workNo and mode and runs
 * LoadProcessesRequest; its background thread hands the parsed list to onPostSuccess, which fills
 * the RecyclerView. Tapping a row leads either to StartWork (confirm dialog, then
 * StartWorkRequest) or to StopWork (remarks dialog, then StopWorkRequest), with the chosen process
 * id passed through the shared mWorkProcessId field. Each result handler switches to the UI thread
 * and shows a toast. Start and stop outcomes then finish the activity through GoBack, with
 * RESULT_OK on success and RESULT_CANCELED on failure.
 */
package rms.printdaily.com.recipeapp.activity.services.workorder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.WorkOrderProcessAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperNotification;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonWorkOrderProcess;

// Displays the Processes belonging to the Work Order chosen from the Work Order List.
public class ActivityWorkOrderDetailProcesses extends AppCompatActivity {

    /**
     * Shared by the activity and all three request classes. onCreate sets it to the application
     * context, and each request constructor replaces it with the activity so that its
     * ProgressDialog can attach to an activity window. onDestroy reverts it.
     */
    private static Context context = null;
    /**
     * Log tag used by every failure handler when writing the error message with Log.e.
     */
    private static final String TAG = "WorkOrderProcess";
    Toolbar toolbar =null;
    LinearLayout lblEmpty;

    RecyclerView mRecyclerView = null;
    WorkOrderProcessAdapter mAdapter = null;
    List<JsonWorkOrderProcess> mDataset = null;

    /**
     * START and STOP are compared with mMode both when building the load URL and when a row is
     * tapped. A mode matching neither leaves the URL empty, and taps then do nothing.
     */
    private static final String START = "START";
    private static final String STOP = "STOP";
    /**
     * Read from the "mode" intent extra. The equals calls on it inside the load task's try block
     * mean a null mode ends in onPostFailure(String) rather than a crash.
     */
    String mMode="";
    /**
     * Comes from the "workId" extra. It is the path suffix of the load URL and the key for the
     * work-in-progress notification, both when shown and when cleared.
     */
    String mWorkId="";
    String mWorkNo="";
    /**
     * Set by StartWork or StopWork before the matching request is constructed. This order matters
     * because each request builds SERVER_URL in a field initializer, so the id is captured at
     * construction time.
     */
    String mWorkProcessId="";
    /**
     * Name of the process chosen to start; the work-in-progress notification shows it once the
     * start has succeeded.
     */
    String mProcessName="";
    /**
     * Filled from the remarks dialog just before StopWorkRequest is created, and sent as the
     * "remarks" form field; an untouched input sends an empty string.
     */
    String mRemarks="";

    //==============================================
    // ON CREATE
    //==============================================
    public ActivityWorkOrderDetailProcesses() {
        // Runs at construction time, before onCreate and before any layout is inflated.
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is set first because InitControls passes it to the
        // LinearLayoutManager before any request constructor swaps in the activity.
        context=getApplicationContext();
        // Reuses the work order list layout; InitControls expects it to contain detail_list and
        // empty_view.
        setContentView(R.layout.activity_workorder_list);

        // Setup the toolbar as the Action Bar
        toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's up arrow is handled like Back: it discards, so the caller receives
                // RESULT_CANCELED.
                GoBack(true);
            }
        });

        // Controls must be looked up before InitData starts the load, because the load's success
        // handler writes to mRecyclerView and lblEmpty.
        InitControls();
        InitData();
    }

    //==============================================
    // ON BACK-PRESSED
    //==============================================
    @Override
    public void onBackPressed() {
        // Leaving with Back reports RESULT_CANCELED together with the original intent.
        GoBack(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reference comparison resets the static field only if it still points at this
        // instance, so a request constructor can't leave a destroyed activity there.
        if (context == this) context = getApplicationContext();
    }
    //==============================================

    //==============================================
    // INITIALIZE CONTROLS
    //==============================================
    private void InitControls() {
        mRecyclerView = findViewById(R.id.detail_list);
        // setHasFixedSize tells RecyclerView that adapter content changes don't resize the list;
        // each load replaces the whole adapter anyway.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        lblEmpty=findViewById(R.id.empty_view);
    }
    //==============================================

    //==============================================
    // INITIALIZE DATA
    //==============================================
    private void InitData() {
        // get data from the passed intent
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras; getExtras returns null when there are none, and
        // the getString call would then throw before anything loads.
        mWorkId=extras.getString("workId");
        mWorkNo=extras.getString("workNo");
        mMode=extras.getString("mode");

        // update the activity title
        setTitle("Select a Process (" + mMode + ")");
        // The work number shown as the subtitle also appears in the notification title after a
        // successful start.
        toolbar.setSubtitle(mWorkNo);

        // load records
        new LoadProcessesRequest(this).execute();
    }
    //==============================================

    //==============================================
    // LOAD WORK ORDER PROCESSES (HTTP API Request)
    //==============================================

    private class LoadProcessesRequest extends AsyncTask<String, String, String> {
        /**
         * Field initializers run before the constructor body, so this getString uses whatever
         * context held before the constructor reassigns it; the first time, that is the
         * application context from onCreate.
         */
        final String SERVER_URL=context.getString(R.string.apiURL)+"serviceworkprocesses/list/";
        /**
         * The token is read once, when the task is constructed, and sent as a "basic "
         * Authorization header.
         */
        final String TOKEN= HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG="Loading Work Order Processes...";
        private ProgressDialog dialog;

        // Constructor
        LoadProcessesRequest(ActivityWorkOrderDetailProcesses activity) {
            // Replaces the static context with the activity before the ProgressDialog is built on
            // it.
            context=activity;
            dialog=new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            // set the progress dialog
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false); //[dialog].dismiss() is required to dismiss the spinner
            dialog.setCanceledOnTouchOutside(false); //this will not disappear if screen is touched
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // dismiss the progress dialog after receiving data
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {

            HttpClient httpClient=new DefaultHttpClient();
            try {
                String url="";
                // For example, workId "17" gives apiURL plus "serviceworkprocesses/list/17" in
                // START mode and "serviceworkprocesses/list/workinprogress/17" in STOP mode.
                if (mMode.equals(START)){
                    url=SERVER_URL+mWorkId; } //Get All List of Processes
                else if (mMode.equals(STOP)){
                    url=SERVER_URL+"workinprogress/"+mWorkId; } //Get OPEN WorkTimeLog records only

                HttpGet httpGet=new HttpGet(url);
                httpGet.setHeader("Authorization","basic "+TOKEN);

                HttpResponse response=httpClient.execute(httpGet);
                HttpEntity entity=response.getEntity();
                StatusLine statusLine=response.getStatusLine();
                InputStream inputStream=entity.getContent();
                InputStreamReader inputStreamReader=new InputStreamReader(inputStream);
                Gson gson=new GsonBuilder().create();

                // Only status 200 is parsed as a process array; any other status is parsed as an
                // error object. If that body isn't JSON, Gson throws, and the catch block reports
                // the exception message instead.
                switch (statusLine.getStatusCode()) {
                    case HttpURLConnection.HTTP_OK:
                        JsonWorkOrderProcess[] resObj=gson.fromJson(inputStreamReader,JsonWorkOrderProcess[].class);
                        // Arrays.asList gives a fixed-size list backed by the parsed array, which
                        // is handed straight to the adapter.
                        final List<JsonWorkOrderProcess> dataset=Arrays.asList(resObj);
                        onPostSuccess(dataset);
                        break;
                    default:
                        JsonErrorObject errObj=gson.fromJson(inputStreamReader,JsonErrorObject.class);
                        onPostFailure(errObj);
                }
                // Reached only when parsing succeeds; either way, the finally block shuts down the
                // client's connection manager.
                inputStream.close();
            }
            catch (Exception ex) {
                // getMessage may be null, so the handler logs it with String.valueOf, and the
                // toast shows the word "null".
                onPostFailure(ex.getMessage());
            }
            finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    //==============================================
    // START WORK ON A PROCESS (HTTP API Request)
    //==============================================
    private void StartWork(final String workProcessId, final String processName){
        // Both values are stored before confirming. StartWorkRequest reads mWorkProcessId when it
        // is constructed, and onPostSuccess1 reads mProcessName. Answering No sends nothing and
        // leaves the fields set.
        mWorkProcessId =workProcessId;
        mProcessName=processName;
        //show confirm message
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_worktimelog)
                .setTitle("Start Work")
                .setMessage("Confirm to start working on ["+processName+"]")
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    // The request is created only after Yes, so its URL uses the process id stored
                    // just above.
                    public void onClick(DialogInterface dialog, int which) {
                        //start the work; onPostSuccess1 shows the workInProgress notification
                        new StartWorkRequest(ActivityWorkOrderDetailProcesses.this).execute();
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    //==============================================
    // START WORK ON A PROCESS (HTTP API Request)
    //==============================================
    private class StartWorkRequest extends AsyncTask<String, String, String> {
        /**
         * For example, process id "42" gives apiURL plus "serviceworktimelogs/startwork/42".
         */
        final String SERVER_URL=context.getString(R.string.apiURL)+"serviceworktimelogs/startwork/"+ mWorkProcessId;
        final String TOKEN= HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG="Starting Work...";
        private ProgressDialog dialog=null;

        // Constructor
        StartWorkRequest(ActivityWorkOrderDetailProcesses activity) {
            // Same context swap as in the load task, so the "Starting Work..." dialog attaches to
            // the activity.
            context=activity;
            dialog=new ProgressDialog(context);

        }

        @Override
        protected void onPreExecute() {
            // set the progress dialog
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false); //[dialog].dismiss() is required to dismiss the spinner
            dialog.setCanceledOnTouchOutside(false); //this will not disappear if screen is touched
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // dismiss the progress dialog after receiving data
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {

            HttpClient httpClient=new DefaultHttpClient();
            try {
                // The POST carries no body; the process id in the path is all the server receives
                // besides the token.
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization","basic "+TOKEN);

                HttpResponse response=httpClient.execute(httpPost);
                HttpEntity entity=response.getEntity();
                StatusLine statusLine=response.getStatusLine();
                InputStream inputStream=entity.getContent();
                InputStreamReader inputStreamReader=new InputStreamReader(inputStream);
                Gson gson=new GsonBuilder().create();

                // A 200 reply body is ignored. Other statuses are parsed as an error object, and
                // any exception, including a non-JSON error body, goes to the String overload of
                // onPostFailure1.
                switch (statusLine.getStatusCode()) {
                    case HttpURLConnection.HTTP_OK:
                        onPostSuccess1();
                        break;
                    default:
                        JsonErrorObject errObj=gson.fromJson(inputStreamReader,JsonErrorObject.class);
                        onPostFailure1(errObj);
                }
                inputStream.close();
            } catch (Exception ex) {
                onPostFailure1(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    //==============================================
    // STOP WORK ON A PROCESS (HTTP API Request)
    //==============================================
    private void StopWork(final String workProcessId){
        // Only records the id here; the stop request is sent from the remarks dialog's Confirm
        // button.
        mWorkProcessId=workProcessId;
        showInputDialog();
    }
    //==============================================

    //==============================================
    // STOP WORK ON A PROCESS (HTTP API Request)
    //==============================================
    private class StopWorkRequest extends AsyncTask<String, String, String> {
        /**
         * Built when the task is constructed, inside the Confirm handler, so it uses the id
         * StopWork stored; for example, "42" gives "serviceworktimelogs/stopwork/42".
         */
        final String SERVER_URL=context.getString(R.string.apiURL)+"serviceworktimelogs/stopwork/"+ mWorkProcessId;
        final String TOKEN= HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG="Stopping Work...";
        private ProgressDialog dialog=null;

        // Constructor
        StopWorkRequest(ActivityWorkOrderDetailProcesses activity) {
            context=activity;
            dialog=new ProgressDialog(context);

        }

        @Override
        protected void onPreExecute() {
            // set the progress dialog
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false); //[dialog].dismiss() is required to dismiss the spinner
            dialog.setCanceledOnTouchOutside(false); //this will not disappear if screen is touched
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // dismiss the progress dialog after receiving data
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {

            HttpClient httpClient=new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization","basic "+TOKEN);
                //add data to body
                List<NameValuePair> data = new ArrayList<NameValuePair>(2);
                // Remarks go as a single URL-encoded form field, encoded as UTF-8.
                data.add(new BasicNameValuePair("remarks",mRemarks));
                httpPost.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));

                HttpResponse response=httpClient.execute(httpPost);
                HttpEntity entity=response.getEntity();
                StatusLine statusLine=response.getStatusLine();
                InputStream inputStream=entity.getContent();
                InputStreamReader inputStreamReader=new InputStreamReader(inputStream);
                Gson gson=new GsonBuilder().create();

                // The status handling mirrors the start request: a 200 reply body is ignored,
                // other statuses yield an error object, and exceptions yield a message string.
                switch (statusLine.getStatusCode()) {
                    case HttpURLConnection.HTTP_OK:
                        onPostSuccess2();
                        break;
                    default:
                        JsonErrorObject errObj=gson.fromJson(inputStreamReader,JsonErrorObject.class);
                        onPostFailure2(errObj);
                }
                inputStream.close();
            } catch (Exception ex) {
                onPostFailure2(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    //==============================================
    // GO BACK TO THE PREVIOUS ACTIVITY
    //==============================================
    private void GoBack(Boolean isDiscard){
        //tell the parent activity that this child activity has finished
        int result= isDiscard ? RESULT_CANCELED : RESULT_OK;
        // When hosted inside a parent activity, the result is set on the parent instead. The
        // original intent, with its workId, workNo and mode extras, is returned as the result
        // data. For example, GoBack(true) reports RESULT_CANCELED.
        if(getParent()==null){
            setResult(result, getIntent());
        } else {
            getParent().setResult(result, getIntent());
        }
        // finish runs in both cases, so every caller of GoBack closes this screen.
        finish(); //exit this activity
    }
    //==============================================

    //==============================================
    // Hide Keyboard after the input dialogbox closes
    //==============================================
    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
    //==============================================

    //==============================================
    //CREATE THE INPUT DIALOGBOX
    //==============================================
    private void showInputDialog(){
        // Reuses the dialog_asset_media_input layout, which must contain a dialogTitle TextView
        // and a dialogInput EditText.
        LayoutInflater li= LayoutInflater.from(this);
        View promptsView=li.inflate(R.layout.dialog_asset_media_input,null);
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder=new androidx.appcompat.app.AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);
        //-- define dialog labels
        TextView dialogTitle=promptsView.findViewById(R.id.dialogTitle);
        // Declared final so the Confirm listener can read the typed text when it fires.
        final EditText dialogInputText=promptsView.findViewById(R.id.dialogInput);
        dialogTitle.setText("Additional Remarks (if any):");
        //-- build the dialog
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Confirm",new DialogInterface.OnClickListener(){
                    // setCancelable(false) means the Back key can't dismiss the dialog. The Cancel
                    // button has no listener, so it only closes the dialog and sends nothing. The
                    // keyboard is hidden before the request's progress dialog appears.
                    public void onClick(DialogInterface dialogBox, int id){
                        //-- prepare for input
                        hideSoftKeyboard();
                        //-- capture the inputted data
                        mRemarks=dialogInputText.getText().toString();
                        //-- send the stop work request
                        new StopWorkRequest(ActivityWorkOrderDetailProcesses.this).execute();
                    }
                })
                .setNegativeButton("Cancel",null);
        //--create the dialog
        androidx.appcompat.app.AlertDialog alertDialog=alertDialogBuilder.create();
        //-- show the dialog
        alertDialog.show();
    }
    //==============================================

    // Handle a successfully parsed list of Processes
    private void onPostSuccess(final List<JsonWorkOrderProcess> resObj){
        // Called from the load task's background thread, so all view changes are posted to the UI
        // thread.
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // pass the returned data after successfully parsing it into the class object
                mDataset=resObj;
                // An empty list swaps in the empty view, but an adapter is still attached, so a
                // later non-empty load reuses the same path.
                if(mDataset.size()<=0){
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                } else {
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
                //-- load data into the adapter
                mAdapter=new WorkOrderProcessAdapter(mDataset, context, new WorkOrderProcessAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(JsonWorkOrderProcess item, int position) {
                        //-- load the selected record accordingly
                        if(mMode.equals(START)){
                            // Passes the row's id and display name; the name appears in the
                            // confirm dialog and later in the notification text.
                            StartWork(item.id, item.processName);
                        }
                        else if(mMode.equals(STOP)){
                            StopWork(item.id);
                        }
                    }
                });
                mRecyclerView.setAdapter(mAdapter);
            }
        });
    }

    // Handle an error response (HTTP status other than 200) when loading the Processes
    private void onPostFailure(final JsonErrorObject resObj){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A missing error object or message becomes an empty string. For example, a body
                // without a message shows just the loading_failed text followed by ".\n".
                String message = (resObj == null || resObj.message == null) ? "" : resObj.message;
                Log.e(TAG, message);
                // Load failures don't call GoBack, so the activity stays open with whatever list
                // it had.
                Toast.makeText(context,getString(R.string.loading_failed)+".\n"+message,Toast.LENGTH_LONG).show();
            }
        });
    }

    // Handle an exception raised while loading the Processes
    private void onPostFailure(final String errorMessage){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // String.valueOf keeps a null exception message from breaking the log call.
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context,getString(R.string.loading_failed)+".\n"+errorMessage,Toast.LENGTH_LONG).show();
            }
        });
    }

    //handle a successful Start Work Request
    private void onPostSuccess1(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //show workInProgress notification
                HelperNotification helper=new HelperNotification(ActivityWorkOrderDetailProcesses.this);
                // The notification is keyed by mWorkId and shown only once the start has
                // succeeded; helper.Clear(mWorkId) in the stop flow removes it by the same key.
                helper.ShowWorkProgressNotification(
                        mWorkId,
                        "Work Order ["+mWorkNo+"]",
                        "Work In Progress: "+mProcessName);
                // After the toast, GoBack(false) returns RESULT_OK, so the caller learns the start
                // succeeded.
                Toast.makeText(context,"Successfully Started Work.",Toast.LENGTH_LONG).show();
                //exit activity
                GoBack(false);
            }
        });
    }

    //handle a failed Start Work Request
    private void onPostFailure1(final JsonErrorObject resObj){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same null-safe message as the load failure, but this path then closes the
                // activity with RESULT_CANCELED.
                String message = (resObj == null || resObj.message == null) ? "" : resObj.message;
                Log.e(TAG, message);
                Toast.makeText(context,"Failed to Start Work.\n"+message,Toast.LENGTH_LONG).show();
                //exit activity
                GoBack(true);
            }
        });
    }

    //handle a failed Start Work Request
    private void onPostFailure1(final String errorMessage){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                // Exceptions while starting, such as network errors or a non-JSON error body, also
                // end the activity with RESULT_CANCELED.
                Toast.makeText(context,"Failed to Start Work.\n"+errorMessage,Toast.LENGTH_LONG).show();
                //exit activity
                GoBack(true);
            }
        });
    }

    //handle a successful Stop Work Request
    private void onPostSuccess2(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //-- clear the workInProgress notification, now that the stop has succeeded
                new HelperNotification(ActivityWorkOrderDetailProcesses.this).Clear(mWorkId);
                // The notification is cleared before this toast, and GoBack(false) then reports
                // RESULT_OK.
                Toast.makeText(context,"Successfully Stopped Work.",Toast.LENGTH_LONG).show();
                //exit activity
                GoBack(false);
            }
        });
    }

    //handle a failed Stop Work Request
    private void onPostFailure2(final JsonErrorObject resObj){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A rejected stop leaves the work-in-progress notification in place, because Clear
                // runs only in onPostSuccess2.
                String message = (resObj == null || resObj.message == null) ? "" : resObj.message;
                Log.e(TAG, message);
                Toast.makeText(context,"Failed to Stop Work.\n"+message,Toast.LENGTH_LONG).show();
                //exit activity
                GoBack(true);
            }
        });
    }

    //handle a failed Stop Work Request
    private void onPostFailure2(final String errorMessage){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                // Exceptions while stopping also keep the notification, and the activity exits
                // with RESULT_CANCELED.
                Toast.makeText(context,"Failed to Stop Work.\n"+errorMessage,Toast.LENGTH_LONG).show();
                //exit activity
                GoBack(true);
            }
        });
    }

}
