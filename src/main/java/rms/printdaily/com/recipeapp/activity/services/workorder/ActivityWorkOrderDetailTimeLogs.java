/*
 * Loads the time-log summaries of one work order from the server and lists them, with an
 * empty-state panel when there are none. onCreate sets up the toolbar, then InitControls finds the
 * list views and InitData reads the workId and workNo extras before starting LoadTimeLogRequest.
 * That task shows a blocking progress dialog and runs an HTTP GET off the main thread. It hands
 * the parsed list to onPostSuccess, or an error to one of the onPostFailure overloads, and each of
 * these posts its UI work back to the main thread. The static context field is shared between the
 * activity and the task.
 */
package rms.printdaily.com.recipeapp.activity.services.workorder;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.WorkOrderTimeLogAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonWorkOrderTimeLogSummary;

public class ActivityWorkOrderDetailTimeLogs extends AppCompatActivity
{
    private static final String TAG = "WorkOrderDetailTimeLog";
    /**
     * Set to the application context in onCreate, then pointed at this activity by the request
     * constructor so the progress dialog has an activity to attach to. Being static, it holds one
     * value for every instance of this class.
     */
    private static Context context = null;

    WorkOrderTimeLogAdapter mAdapter = null;
    RecyclerView mRecyclerView = null;
    LinearLayout lblEmpty;
    Toolbar toolbar;

    /**
     * mWorkId must be filled before LoadTimeLogRequest is constructed, because that task's URL
     * field reads it during construction.
     */
    String mWorkId = "", mWorkNo = "";

    /**
     * HelperLocale.updateConfig runs here, in the constructor, so it happens before onCreate and
     * any other lifecycle callback.
     */
    public ActivityWorkOrderDetailTimeLogs() {HelperLocale.updateConfig(this);}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        setContentView(R.layout.activity_workorder_detail_medias);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack();
            }
        });

        // InitControls must run before InitData, since the adapter and empty panel set in
        // InitAdapter stay null until they are found here.
        InitControls();
        InitData();
    }

    @Override
    public void onBackPressed()
    {
        GoBack();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Resets the shared context only while it still refers to this instance, so it is not left
        // pointing at a finished activity.
        if (context == this) context = getApplicationContext();
    }

    private void InitControls()
    {
        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        lblEmpty = (LinearLayout) findViewById(R.id.empty_view);
    }

    private void InitData()
    {
        Bundle extras = getIntent().getExtras();
        // The extras bundle is expected to be present; workId becomes the last path segment of the
        // request URL.
        mWorkId = extras.getString("workId");
        mWorkNo = extras.getString("workNo");
        setTitle(mWorkNo);
        toolbar.setSubtitle("Time Logs");

        LoadTimeLogRequest requestItems = new LoadTimeLogRequest(this);
        requestItems.execute();
    }

    private void InitAdapter(List<JsonWorkOrderTimeLogSummary> timeLogs)
    {
        mAdapter = new WorkOrderTimeLogAdapter(timeLogs, this);
        mRecyclerView.setAdapter(mAdapter);

        // The adapter is installed even for an empty list, and only the empty panel's visibility
        // depends on the count.
        if (timeLogs.size() > 0) {
            lblEmpty.setVisibility(View.GONE);
        } else {
            lblEmpty.setVisibility(View.VISIBLE);
        }
    }

    private void GoBack()
    {
        finish();
    }

    private class LoadTimeLogRequest extends AsyncTask<String, String, String>
    {
        HelperPrefs prefs = new HelperPrefs(context);
        /**
         * Field initializers run before the constructor body, so the URL is built from context and
         * mWorkId as they are at construction. For example, workId "42" gives apiURL +
         * "serviceworktimelogs/list/summary/42".
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "serviceworktimelogs/list/summary/" + mWorkId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");

        public final String DIALOG_MSG = "Loading Work Order Time Logs ...";
        private ProgressDialog dialog;

        public LoadTimeLogRequest(ActivityWorkOrderDetailTimeLogs activity)
        {
            // Switching the shared context to the activity before creating the dialog makes the
            // ProgressDialog use the activity rather than the application context.
            ActivityWorkOrderDetailTimeLogs.context = activity;
            dialog = new ProgressDialog(ActivityWorkOrderDetailTimeLogs.context);
        }

        @Override
        protected void onPreExecute()
        {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result)
        {
            // The dialog is dismissed only if the activity is still alive and the dialog is
            // showing, which avoids touching a window that is gone.
            if (!isDestroyed() && dialog.isShowing()) { dialog.dismiss(); }
        }

        @Override
        protected String doInBackground(String... params)
        {
            HttpClient httpClient = new DefaultHttpClient();
            try
            {

                HttpGet httpGet = new HttpGet(SERVER_URL);
                // The token read from preferences is sent as-is after the "basic " prefix.
                httpGet.setHeader("Authorization", "basic " + TOKEN);
                httpGet.setHeader("Content-Type", "application/json");
                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                StatusLine status = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                InputStreamReader inputReader = new InputStreamReader(inputStream);

                Gson gson = new GsonBuilder().create();

                // Only status 200 is parsed as an array of summaries. Any other status is parsed
                // with the error object's shape instead.
                if(status.getStatusCode() == 200) {
                    JsonWorkOrderTimeLogSummary[] postArray = (gson.fromJson(inputReader, JsonWorkOrderTimeLogSummary[].class));
                    // If the body parses to null, Arrays.asList throws, and the catch below
                    // reports it through the string failure path.
                    List<JsonWorkOrderTimeLogSummary> list = Arrays.asList(postArray);
                    onPostSuccess(list);
                } else {
                    JsonErrorObject postArray = (gson.fromJson(inputReader, JsonErrorObject.class));
                    onPostFailure(postArray);
                }

                inputStream.close();
            }
            catch (Exception ex)
            {
                // Network, parse and null errors all end here. A null exception message is shown
                // as "null" in the toast.
                onPostFailure(ex.getMessage());
            }
            finally
            {
                // Shuts down the connection manager whether the request succeeded or threw,
                // releasing its connections.
                httpClient.getConnectionManager().shutdown();
            }
            // The returned result is unused, and onPostExecute only dismisses the dialog.
            return null;
        }
    }


    private void onPostSuccess(final List<JsonWorkOrderTimeLogSummary> resObj)
    {
        // doInBackground runs off the main thread, so the adapter must be installed through
        // runOnUiThread.
        ActivityWorkOrderDetailTimeLogs.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InitAdapter(resObj);
            }
        });
    }

    private void onPostFailure(final JsonErrorObject resObj)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A missing error body or message gives an empty string, so the toast still shows
                // the fixed prefix.
                String message = (resObj == null || resObj.message == null) ? "" : resObj.message;
                Log.e(TAG, message);
                Toast.makeText(context, "Failed to load Time Logs.\n"+ message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure(final String errorMessage)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // String.valueOf turns a null message into "null" before logging.
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, "Failed to load Time Logs.\n"+ errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
}
