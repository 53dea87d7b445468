/*
 * Records bulk-break result items by reading weights from a digital scale over TCP and posting
 * each nonzero reading to the REST API, then reloading the item list and its totals. onCreate sets
 * up the window, views and intent data, then starts the list load and the scale connection side by
 * side. Each scale line arrives through SocketTask's progress updates, is parsed into mWeight and
 * handed to CreateBulkBreakItemRequest, whose success reloads the list through
 * BulkBreakJobItemListRequest. All request callbacks post their work to the UI thread.
 * mHasActions, set once any reading is sent, decides whether leaving returns RESULT_OK or
 * RESULT_CANCELED.
 */
package rms.printdaily.com.recipeapp.activity.production.bulkbreak;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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
import rms.printdaily.com.recipeapp.adapter.BulkBreakJobResultItemListAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperTcpClient;
import rms.printdaily.com.recipeapp.object.JsonBulkBreakJobResultItemObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;

public class ActivityBulkBreakJobResultItemProcess extends AppCompatActivity {
    private static final String TAG = "BBJManageItemProcess";

    /**
     * Starts as the application context, but every request constructor swaps in the activity so
     * its ProgressDialog can attach to a window; onDestroy swaps it back.
     */
    private static Context context = null;
    RecyclerView mRecyclerView = null;
    BulkBreakJobResultItemListAdapter mAdapter = null;
    /**
     * Null until the first list response arrives, then replaced as a whole by every reload.
     */
    List<JsonBulkBreakJobResultItemObject> mDataset = null;
    /**
     * Last parsed scale reading; CreateBulkBreakItemRequest copies it into its own field when it
     * is constructed.
     */
    Double mWeight = 0.0;
    String mJobId;
    String mJobNo;
    String mItemName;

    String mYieldMgmtId;

    String mObjectId;
    String mObjectType;
    int mCount = 0;

    String mHardwareId;
    HelperTcpClient mTcpClient;
    String SERVER_IP;
    int SERVER_PORT;
    /**
     * Connection flags are written by the TCP callbacks and by the reading error path.
     */
    Boolean mIsConnected = false;
    Boolean mIsConnecting = false;
    /**
     * Becomes true once a scale reading triggers an item post, and selects RESULT_OK in GoBack.
     */
    Boolean mHasActions = false;

    TextView lblTotalWeight, lblTotalCount, lblMessage;
    Button btnReconnect;
    LinearLayout lblEmpty = null;
    private int currentApiVersion;
    private int flags;

    /**
     * HelperLocale.updateConfig is applied to the instance while it is built, before any lifecycle
     * callback runs.
     */
    public ActivityBulkBreakJobResultItemProcess() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this.getApplicationContext();

        // Order matters: SetFullScreen calls setContentView, so it must come before the
        // findViewById calls in InitControls, and InitData uses the action bar that InitControls
        // installs.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_bulkbreak_resultitem, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Confirming leaves the screen exactly as the back button does, returning the result code.
        if (itemId == R.id.action_confirm) {
            GoBack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Closes the scale connection together with the screen.
        if (mTcpClient != null) mTcpClient.stopClient();
        // Drops the static reference to this activity if a request left it there.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back, the toolbar arrow and the confirm action all end in GoBack, so the caller always
        // receives a result code.
        PromptGoBack();
    }

    private void SetFullScreen(){
        // Window features must be requested before setContentView, or Android throws at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_bulkbreak_jobmanage_resultitemprocess);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        flags =  View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // Immersive flags are applied only from KitKat upwards.
        if(currentApiVersion >= Build.VERSION_CODES.KITKAT){
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the system bars reappear (the fullscreen bit is cleared), the same
                    // flags are applied again to hide them.
                    if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControls() {
        // Listview initialization
        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(layoutManager);

        lblEmpty = (LinearLayout) findViewById(R.id.empty_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Safe to dereference here because setSupportActionBar has just installed the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener((View v) -> {
            PromptGoBack();
        });

        btnReconnect = (Button) findViewById(R.id.btn_reconnect);
        lblMessage = (TextView) findViewById(R.id.lbl_message);
        lblTotalWeight = (TextView) findViewById(R.id.lbl_total_weight);
        lblTotalCount = (TextView) findViewById(R.id.lbl_total_count);

        btnReconnect.setOnClickListener((View view) -> {
            ConnectDigitalHardware();
        });
    }

    private void InitData(){
        Bundle extras = getIntent().getExtras();
        // The launching intent must supply all of these string extras; hardwarePort must parse as
        // an int or Integer.parseInt throws.
        mJobId = extras.getString("jobId");
        mJobNo = extras.getString("jobNo");
        mItemName = extras.getString("itemName");

        mYieldMgmtId = extras.getString("yieldMgmtId");

        mHardwareId = extras.getString("hardwareId");
        mObjectId = extras.getString("objectId");
        mObjectType = extras.getString("objectType");
        SERVER_IP = extras.getString("hardwareIp");
        SERVER_PORT = Integer.parseInt(extras.getString("hardwarePort"));

        getSupportActionBar().setTitle(mItemName);
        getSupportActionBar().setSubtitle(mJobNo);

        // Running on the thread pool keeps the list load from queuing behind SocketTask, which
        // uses the default serial executor.
        new BulkBreakJobItemListRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        ConnectDigitalHardware();
    }

    private void PromptGoBack(){
        GoBack();
    }

    private void GoBack(){
        if(mTcpClient != null){
            mTcpClient.stopClient();
        }

        // RESULT_CANCELED unless at least one scale reading was sent to the server.
        int returnCode = RESULT_CANCELED;

        if(mHasActions)
            returnCode = RESULT_OK;

        // When hosted inside a parent activity, the result has to be set on the parent.
        if (getParent() == null) {
            setResult(returnCode, getIntent());
        } else {
            getParent().setResult(returnCode, getIntent());
        }

        finish();
    }

    /**
     * Also bound to the reconnect button; hides it until a connection attempt fails again.
     */
    private void ConnectDigitalHardware(){
        lblMessage.setText(getString(R.string.connecting)  + "...");
        btnReconnect.setVisibility(View.GONE);

        // Connect to digital scale
        new SocketTask().execute();
    }

    /**
     * Sums the quantity of every loaded item; for example, items of 1.5 and 2.25 give a total of
     * 3.75 and a count of 2. It needs mDataset set, so it is called only after a list response
     * assigns it.
     */
    private void CalculateTotalWeight(){
        Double totalWeight = 0.0;
        for(JsonBulkBreakJobResultItemObject bbjri : mDataset){
            totalWeight += bbjri.quantity;
        }

        // Update total weight (default kg)
        lblTotalWeight.setText(HelperNumber.Formatter(totalWeight, "#,##0.000"));
        lblTotalCount.setText(HelperNumber.Formatter(mDataset.size(), "#,##0"));
    }

    private void LogSuccess(String message){
        lblMessage.setText(message);
        lblMessage.setTextColor(Color.rgb(0, 193, 0));
    }

    private void LogFail(String message){
        lblMessage.setText(message);
        lblMessage.setTextColor(Color.RED);
    }

    /**
     * Owns the scale connection: HelperTcpClient gets four callbacks, for connected, connect
     * failure, each received line and error.
     */
    private class SocketTask extends AsyncTask<String, String, HelperTcpClient> {
        @Override
        protected HelperTcpClient doInBackground(String... message) {
            // Marks the attempt as in progress on the background thread before the client is
            // created.
            mIsConnecting = true;

            //we create a TCPClient object
            mTcpClient = new HelperTcpClient(SERVER_IP, SERVER_PORT, () -> {
                // Callbacks come from the client's thread, so every view change is posted to the
                // UI thread.
                runOnUiThread(() -> {
                    mIsConnected = true;
                    mIsConnecting = false;
                    LogSuccess(getString(R.string.digital_scale_connected));
                });
            }, () -> {
                runOnUiThread(() -> {
                    // A failed connect stops the client and shows the reconnect button so the user
                    // can retry.
                    if (mTcpClient != null)
                        mTcpClient.stopClient();

                    mIsConnected = false;
                    mIsConnecting = false;
                    btnReconnect.setVisibility(View.VISIBLE);
                    LogFail(getString(R.string.error_connect_digital_scale));
                });
            }, received -> {
                //this method calls the onProgressUpdate
                publishProgress(received);
            }, errMsg -> {
                runOnUiThread(() -> {
                    if (mTcpClient != null)
                        mTcpClient.stopClient();

                    mIsConnected = false;
                    mIsConnecting = false;
                    btnReconnect.setVisibility(View.VISIBLE);
                    LogFail(getString(R.string.error) + ": " + errMsg);
                });
            });
            // The client runs on this background thread; the task returns null once run comes
            // back, and has no onPostExecute.
            mTcpClient.run();

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            // Progress updates are delivered on the UI thread, one per line published by the
            // receive callback.
            Log.d(TAG, "Reponse: " + values[0]);
            if (values[0] != null) {
                String message = values[0].trim();

                message = message.replace(" kg", "");

                // Each scale line is trimmed and its " kg" suffix removed before parsing, so "
                // 12.345 kg" becomes "12.345". Empty, zero or unreadable readings are skipped, so an
                // empty scale never records an item. Every other reading posts a new result item.
                double reading = 0;
                try { if (!message.equals("")) reading = Double.parseDouble(message); } catch (NumberFormatException e) { Log.e(TAG, "Bad reading: " + message); }
                if(reading != 0) {
                    // Copied into a final local because the lambda below can only capture
                    // effectively final variables.
                    String finalMessage = message;
                    runOnUiThread(() -> {
                        try{
                            // mWeight must be set before the request object is built, since its
                            // weight field is read from mWeight at construction.
                            mWeight = Double.valueOf(finalMessage);
                            mHasActions = true;
                            new ActivityBulkBreakJobResultItemProcess.CreateBulkBreakItemRequest(ActivityBulkBreakJobResultItemProcess.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }catch (Exception e){
                            e.printStackTrace();
                            if (mTcpClient != null)
                                mTcpClient.stopClient();

                            mIsConnected = false;
                            btnReconnect.setVisibility(View.VISIBLE);
                            LogFail(getString(R.string.error_reading_digital_scale));
                            Toast.makeText(context, getString(R.string.error) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Loads the recorded items for this job and object with a GET. For objectType "RM" and
     * objectId "X", the URL is apiURL + "bulkbreakjobresultitems/" + jobId + "/list/rm/X".
     */
    private class BulkBreakJobItemListRequest extends AsyncTask<String, String, String> {
        /**
         * Field initializers run before the constructor body, so these read the context value left
         * by earlier code, not the activity passed in.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "bulkbreakjobresultitems/" + mJobId + "/list/" + mObjectType.toLowerCase() + "/" + mObjectId;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");

        final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        BulkBreakJobItemListRequest(ActivityBulkBreakJobResultItemProcess activity) {
            // A ProgressDialog needs an activity window, so the activity is stored before the
            // dialog is created.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // The dialog is dismissed only while the activity still exists, so a late response
            // does not touch a destroyed window.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            try {

                HttpGet post = new HttpGet(SERVER_URL);
                post.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = client.execute(post);
                HttpEntity resEntity = response.getEntity();
                StatusLine responseStatus = response.getStatusLine();

                InputStream inputStream = resEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                // A 200 body is parsed as an array of items; any other status is parsed as an
                // error object.
                switch (responseStatus.getStatusCode()) {
                    case 200: {
                        List<JsonBulkBreakJobResultItemObject> resObj = Arrays.asList(gson.fromJson(inputStreamReader, JsonBulkBreakJobResultItemObject[].class));
                        // Called on the background thread; onPostSuccess posts its own work to the
                        // UI thread.
                        onPostSuccess(resObj);
                        break;
                    }

                    default: {
                        JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                        onPostFailure(resObj);
                    }
                }
                inputStream.close();
            } catch (Exception exception) {
                // Network, stream and JSON parse errors all end here and are shown by message
                // only.
                onPostFailure(exception.getMessage());
            } finally {
                // The client is shut down in finally, so its connections are released on both
                // success and failure.
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Replaces the dataset, toggles the empty view, rebuilds the adapter with a no-op click
     * handler, scrolls to the last item and refreshes the totals.
     */
    private void onPostSuccess(final List<JsonBulkBreakJobResultItemObject> resObj) {
        runOnUiThread(() -> {
        mDataset = resObj;

        // An empty list hides the RecyclerView and shows the empty placeholder instead.
        if (resObj.size() <= 0) {
            mRecyclerView.setVisibility(View.GONE);
            lblEmpty.setVisibility(View.VISIBLE);
        }
        else {
            lblEmpty.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }

            mAdapter = new BulkBreakJobResultItemListAdapter(mDataset, this.context, (object, position) -> {
            });

        mRecyclerView.setAdapter(mAdapter);

            // Scrolls to the last row so the most recently returned item is visible.
            if (mDataset.size() > 0) {
                mRecyclerView.smoothScrollToPosition(mDataset.size() - 1);
            }

            CalculateTotalWeight();
        });
    }

    /**
     * A null error object or message is shown as the text "null" after the failure notice.
     */
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
        String message = resObj != null ? resObj.message : null;
        Log.e(TAG, String.valueOf(message));
        Toast.makeText(context,getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            });
    }

    private void onPostFailure(final String errorMessage) {
        runOnUiThread(() -> {
        Log.e(TAG, String.valueOf(errorMessage));
        Toast.makeText(context,getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            });
    }

    /**
     * Posts a single scale reading as a new result item for this job, as a form-encoded body.
     */
    private class CreateBulkBreakItemRequest extends AsyncTask<String, String, String> {
        final String SERVER_URL = context.getString(R.string.apiURL) + "bulkbreakjobresultitems";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        /**
         * Captures the reading at construction, so a later reading overwriting mWeight does not
         * change this request.
         */
        final Double weight = mWeight;
        final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        CreateBulkBreakItemRequest(ActivityBulkBreakJobResultItemProcess activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            try {

                HttpPost post = new HttpPost(SERVER_URL);
                post.setHeader("Authorization", "basic " + TOKEN);
                List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                nameValuePairs.add(new BasicNameValuePair("jobId", mJobId));

                // The object id goes under a field chosen by type: RM as itemId, SFG as
                // semiFinishedProductId, FG as productId; any other type sends no object id.
                if (mObjectType.equals("RM")) {
                    nameValuePairs.add(new BasicNameValuePair("itemId", mObjectId));
                }

                if (mObjectType.equals("SFG")) {
                    nameValuePairs.add(new BasicNameValuePair("semiFinishedProductId", mObjectId));
                }

                if (mObjectType.equals("FG")) {
                    nameValuePairs.add(new BasicNameValuePair("productId", mObjectId));
                }

                // The quantity is sent as text made by HelperNumber.Formatter with the pattern
                // "#,##0.###".
                nameValuePairs.add(new BasicNameValuePair("quantity", HelperNumber.Formatter(weight, "#,##0.###")));
                // The same fixed unit id is sent with every item.
                nameValuePairs.add(new BasicNameValuePair("uomId", "6c2ccca8-e949-485a-8608-bef7742df1b6"));

                post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = client.execute(post);
                HttpEntity resEntity = response.getEntity();
                StatusLine responseStatus = response.getStatusLine();

                InputStream inputStream = resEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                switch (responseStatus.getStatusCode()) {
                    case 200: {
                        // On 200 the response body is not read; success only triggers a list
                        // reload.
                        onPostSuccess2();
                        break;
                    }

                    default: {
                        JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                        onPostFailure2(resObj);
                    }
                }
                inputStream.close();
            } catch (Exception exception) {
                onPostFailure2(exception.getMessage());
            } finally {
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Reloading the list after each recorded item refreshes the rows, the total weight and the
     * count.
     */
    private void onPostSuccess2() {
        runOnUiThread(() -> {
            LogSuccess("Item recorded successfully.");
            new BulkBreakJobItemListRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
    }

    /**
     * Server errors for the post are reported with the same loading-failed text as list errors.
     */
    private void onPostFailure2(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                String message = resObj != null ? resObj.message : null;
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context,
                        getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure2(final String errorMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context,
                        getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Removes a result item by POSTing to remove/ with the item id passed as the first execute
     * argument.
     */
    private class RemoveResultItemRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "bulkbreakjobresultitems/remove/";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Removing Item...";
        private ProgressDialog dialog;

        public RemoveResultItemRequest(ActivityBulkBreakJobResultItemProcess activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            try {
                // params[0] must be supplied; it is appended directly to the URL path.
                HttpPost post = new HttpPost(SERVER_URL + params[0]);
                post.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = client.execute(post);
                HttpEntity resEntity = response.getEntity();
                StatusLine responseStatus = response.getStatusLine();

                InputStream inputStream = resEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                switch (responseStatus.getStatusCode()) {
                    case 200: {
                        onPostSuccess3();
                        break;
                    }

                    default: {
                        JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                        onPostFailure3(resObj);
                    }
                }
                inputStream.close();
            } catch (Exception exception) {
                onPostFailure3(exception.getMessage());
            } finally {
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * A successful removal reloads the list so the totals drop the removed item.
     */
    private void onPostSuccess3() {
        runOnUiThread(() -> {
            LogSuccess("Item removed successfully.");
            new BulkBreakJobItemListRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
    }

    /**
     * Removal failures show their own message, taken from the error object or the exception text.
     */
    private void onPostFailure3(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
        String message = resObj != null ? resObj.message : null;
        Log.e(TAG, String.valueOf(message));
        Toast.makeText(context, "Failed to remove item.\n" + message, Toast.LENGTH_LONG).show();
        });
    }

    private void onPostFailure3(final String errorMessage) {
        runOnUiThread(() -> {
        Log.e(TAG, String.valueOf(errorMessage));
        Toast.makeText(context, "Failed to remove item.\n" + errorMessage, Toast.LENGTH_LONG).show();
        });
    }
}
