/*
 * Shows the selected sorters of one combi-weigher job as a grid that refreshes by polling a
 * server, and lets the operator complete a box and print its label. onCreate reads the job id and
 * sorter ids from the intent extras and starts JobRequest, whose result sets the title and fills
 * the printer address, port and label template fields. While the screen is resumed, a Handler
 * reposts UpdateView every 2 seconds, and each run posts the sorter ids and rebuilds the adapter
 * from the returned list. Tapping an item sends MarkCompletedRequest; on success the returned box
 * is printed on a separate thread and the list is refreshed at once. Each request parses JSON with
 * Gson on a background thread and passes results to onPost* methods, which switch to the UI
 * thread.
 */
package rms.printdaily.com.recipeapp.activity.durianops.sorterview;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.CombiWeigherSorterViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperPrinterArgox;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobBoxObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobObject;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobSorterObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;

public class ActivityCombiWeigherJobSorterView extends AppCompatActivity {
    private static final String TAG = "ACWJobSorterView";
    private static final int REQUEST_CODE = 1;
    /**
     * Set to the application context in onCreate, then replaced with this activity by every
     * request constructor; it belongs to this instance of the screen.
     */
    private Context context;
    RecyclerView mRecyclerView = null;
    CombiWeigherSorterViewAdapter mAdapter = null;
    /**
     * Replaced as a whole by each successful poll, never edited in place.
     */
    List<JsonCombiWeigherJobSorterObject> mDataset = null;
    /**
     * mJobId starts from the intent extra and is overwritten with the server's id once the job
     * loads; each request copies it into its URL when the request is constructed. mSorterIds is
     * sent unchanged as the poll's JSON body.
     */
    String mJobId, mSorterIds;
    /**
     * Null, or 0 for the port, until onPostSuccess3 runs, so a label printed before the job loads
     * has no template or printer.
     */
    String mUomName, mLabelTemplate2, mPrinterIp2;
    int mPrinterPort2;
    LinearLayout lblEmpty;
    private int currentApiVersion;
    private int flags;

    public ActivityCombiWeigherJobSorterView() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();
        SetFullScreen();
        // Must follow SetFullScreen, which sets the content view; otherwise findViewById would
        // find nothing.
        InitControls();
        // Runs last because it needs the controls set up, and it creates mHandler before onResume
        // starts polling.
        InitData();
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mHandler is set in InitData during onCreate, so it exists by the time any lifecycle
        // method here stops the task.
        stopRepeatingTask();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling runs only while the screen is resumed; no requests are sent while it is paused.
        stopRepeatingTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        startRepeatingTask();
    }

    private void SetFullScreen() {
        // requestWindowFeature must come before setContentView, or Android throws when the feature
        // is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_combiweigher_sorterview);

        currentApiVersion = Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // The immersive flags only take effect from KitKat onwards, so older versions keep just
        // the window flags set above.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);

            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // When the system clears the fullscreen bit, for example after the
                            // user swipes the bars in, the flags are applied again so the bars
                            // hide once more.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    private void InitControls() {
        mRecyclerView = findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        // A linear list is used until the first non-empty result switches it to a 4-column grid.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        lblEmpty = findViewById(R.id.empty_view);

        //Setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GoBack();
            }
        });
    }

    private void InitData() {
        // Both extras are required; with no extras getExtras returns null and the next line
        // throws.
        Bundle b = getIntent().getExtras();
        mJobId = b.getString("jobId");
        mSorterIds = b.getString("sorterIds");

        setTitle("SORTER VIEW");

        // Created on the main thread, so UpdateView and its reposts run on the UI thread.
        mHandler = new Handler();

        // Loads the job and its printer settings behind a dialog that cannot be cancelled.
        new JobRequest(this).execute();
    }

    private void GoBack() {
        finish();
    }

    private void PrintLabel(JsonCombiWeigherJobBoxObject result) {
        // Needs mLabelTemplate2 from onPostSuccess3. A null template or a null field used as a
        // replacement throws here, and the printing thread logs it and tells the user. Quantity 1234 formats as
        // "1,234" and weight 12.5 as "12.500".
        String mLabelContent = mLabelTemplate2
                .replace("[SORTER_NO]", result.sorterNo)
                .replace("[SERIAL_NO]", result.boxNo)
                .replace("[QUANTITY]", HelperNumber.Formatter(result.totalItemCount, "#,##0"))
                .replace("[WEIGHT]", HelperNumber.Formatter(result.totalNettWeight, "#,##0.000"))
                .replace("[UOM]", result.uomName);

        new HelperPrinterArgox(this, mPrinterIp2, mPrinterPort2, mLabelContent).PrintTemplate();
    }

    Handler mHandler; // Create handler to execute runnable method at a specific time
    Runnable UpdateView = new Runnable() {
        // The finally reposts the runnable even if starting the request throws, so one failure
        // does not stop the 2-second chain. Each run queues a new SorterRequest whether or not the
        // previous one has finished; AsyncTask.execute runs tasks one at a time, so slow responses
        // queue up rather than overlap.
        public void run() {
            try {
                new SorterRequest(ActivityCombiWeigherJobSorterView.this)
                        .execute();
            } finally {
                mHandler.postDelayed(UpdateView, 2000);
            }
        }
    };

    private void startRepeatingTask() {
        // Run now; the runnable reschedules itself every 2 seconds
        UpdateView.run();
    }

    private void stopRepeatingTask() {
        // Manually remove the runnable object from job queue of handler
        mHandler.removeCallbacks(UpdateView);
    }

    private void onPostSuccess(final List<JsonCombiWeigherJobSorterObject> resObj) {
        runOnUiThread(() -> {
            mDataset = resObj;

            // An empty list shows the empty view and leaves the current layout manager in place.
            if (mDataset.size() <= 0) {
                mRecyclerView.setVisibility(View.GONE);
                lblEmpty.setVisibility(View.VISIBLE);
            } else {
                lblEmpty.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                mRecyclerView.setLayoutManager(new GridLayoutManager(context, 4));
            }

            // A fresh adapter is built on every poll. A tap passes the item's id to
            // MarkCompletedRequest as its only parameter.
            mAdapter = new CombiWeigherSorterViewAdapter(mDataset, context, (objectItem, itemPosition) -> {
                new MarkCompletedRequest(ActivityCombiWeigherJobSorterView.this)
                        .execute(objectItem.id);
            });
            mRecyclerView.setAdapter(mAdapter);
        });
    }

    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
            // A null error object, such as one parsed from an empty body, shows and logs the text
            // "null".
            String message = resObj != null ? resObj.message : null;
            Log.e(TAG, String.valueOf(message));
            Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
        });
    }

    private void onPostFailure(final String errorMessage) {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(errorMessage));
            Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
        });
    }

    private void onPostSuccess3(final JsonCombiWeigherJobObject resObj) {
        runOnUiThread(() -> {
            setTitle(resObj.jobNo);

            // Later polls and job requests build their URLs from this server id rather than from
            // the intent extra.
            mJobId = resObj.id;
            mUomName = resObj.uomName;
            mPrinterIp2 = resObj.printerIpAddress2;
            mPrinterPort2 = resObj.printerPort2;
            mLabelTemplate2 = resObj.printerLabelTemplate2;

            // Restarts the poll now that printer and label settings are loaded, if the screen is
            // resumed; otherwise onResume starts it.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                // Stopping first removes the pending repost, so only one 2-second chain runs after
                // the restart.
                stopRepeatingTask();
                startRepeatingTask();
            }
        });
    }

    private void onPostFailure3(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
            String message = resObj != null ? resObj.message : null;
            Log.e(TAG, String.valueOf(message));
            Toast.makeText(context, getString(R.string.loading_weighing_job_failed) + "\n" + message, Toast.LENGTH_LONG).show();

            // Without the job the screen has no label settings, so it closes after reporting the
            // error.
            GoBack();
        });
    }

    private void onPostFailure3(final String errorMessage) {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(errorMessage));
            Toast.makeText(context, getString(R.string.loading_weighing_job_failed) + "\n" + errorMessage, Toast.LENGTH_LONG).show();

            GoBack();
        });
    }

    private void onPostSuccess5(JsonCombiWeigherJobBoxObject resObj) {
        runOnUiThread(() -> {
            // The box counts as completed on the server before printing is tried, so a printing
            // failure does not undo it.
            Toast.makeText(this, getString(R.string.box_completed), Toast.LENGTH_SHORT).show();

            // Printing runs on its own thread so printer I/O stays off the UI thread. Any
            // exception is logged and shown to the user, and no label is printed.
            new Thread(() -> {
                try {
                    PrintLabel(resObj);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage() + e.getStackTrace());
                    runOnUiThread(() -> Toast.makeText(ActivityCombiWeigherJobSorterView.this,
                            getString(R.string.label_printing) + ": " + getString(R.string.failed) + "\n" + e.getMessage(), Toast.LENGTH_LONG).show());
                }
            }).start();

            // Refreshes at once instead of waiting up to 2 seconds for the next scheduled poll.
            new SorterRequest(this)
                    .execute();
        });
    }

    private void onPostFailure5(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
            String message = resObj != null ? resObj.message : null;
            Log.e(TAG, String.valueOf(message));
            Toast.makeText(context, getString(R.string.failed_to_complete_box) + "\n" + message, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Unlike the error-object variant above, a failure that raised an exception also closes the
     * screen.
     */
    private void onPostFailure5(final String errorMessage) {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(errorMessage));
            Toast.makeText(context, getString(R.string.failed_to_complete_box) + "\n" + errorMessage, Toast.LENGTH_LONG).show();
            GoBack();
        });
    }

    private class JobRequest extends
            AsyncTask<String, String, String> {
        /**
         * Field initializers run before the constructor body, so they read context and mJobId as
         * they were when the task was created.
         */
        final public String SERVER_URL = context
                .getString(R.string.apiURL) + "aicombiweigherjobs/" + mJobId;
        final public String TOKEN = HelperPrefs.GetPref("TOKEN");
        final public String DIALOG_MSG = getString(R.string.loading) + "...";
        HelperPrefs h = new HelperPrefs(context);
        private ProgressDialog dialog;

        public JobRequest(ActivityCombiWeigherJobSorterView activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        // After completing background task
        @Override
        protected void onPostExecute(final String result) {
            // Dismisses only while the activity is not destroyed, because dismissing a dialog
            // whose window is gone can throw.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response;
                response = client.execute(httpGet);

                HttpEntity resEntity = response.getEntity();
                StatusLine _statusLine = response.getStatusLine();

                InputStream is = resEntity.getContent();
                Reader reader = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();
                // Only status 200 counts as success; any other code is parsed as an error object.
                if (_statusLine.getStatusCode() == 200) {
                    JsonCombiWeigherJobObject res = gson.fromJson(reader, JsonCombiWeigherJobObject.class);
                    // Gson returns null when the body is empty, and that case is reported as a
                    // failure and closes the screen.
                    if (res != null) onPostSuccess3(res);
                    else onPostFailure3("Empty response");
                } else {
                    JsonErrorObject resError = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure3(resError);
                }

                is.close();
            } catch (Exception e) {
                // Network errors, malformed JSON and exceptions from the callbacks all end here
                // and close the screen.
                onPostFailure3(e.getMessage());
            } finally {
                // Each task makes its own client, so shutting its connection manager down here
                // releases only this request's connections.
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private class SorterRequest extends
            AsyncTask<String, String, String> {
        /**
         * The sorter list comes from a POST whose body holds the selected sorter ids, built from
         * the job id current when the task is created.
         */
        final String SERVER_URL = context
                .getString(R.string.apiURL) + "aicombiweigherjobsorters/list/selected/" + mJobId;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading_sorter_view) + "...";

        private ProgressDialog dialog;

        SorterRequest(ActivityCombiWeigherJobSorterView activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        /**
         * The dialog is configured but never shown, so the 2-second polls run without a loading
         * indicator and the dismiss check below finds nothing showing.
         */
        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }

        // After completing background task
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
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic " + TOKEN);

                httpPost.setHeader("Content-Type", "application/json");
                // A null mSorterIds throws here, and the catch reports it through onPostFailure.
                httpPost.setEntity(new ByteArrayEntity(mSorterIds.getBytes("UTF8")));

                HttpResponse response = client.execute(httpPost);
                HttpEntity resEntity = response.getEntity();
                StatusLine _statusLine = response.getStatusLine();

                InputStream is = resEntity.getContent();
                // The inner finally closes the stream even when parsing or the callback throws.
                try {
                    Reader reader = new InputStreamReader(is);
                    Gson gson = new GsonBuilder().create();
                    if (_statusLine.getStatusCode() == 200) {
                        // If Gson returns null for an empty body, Arrays.asList throws, and the
                        // outer catch reports it as a failure.
                        List<JsonCombiWeigherJobSorterObject> res = Arrays.asList(gson.fromJson(reader, JsonCombiWeigherJobSorterObject[].class));
                        onPostSuccess(res);
                    } else {
                        JsonErrorObject resError = gson.fromJson(reader, JsonErrorObject.class);
                        onPostFailure(resError);
                    }
                } finally {
                    is.close();
                }
            } catch (Exception e) {
                onPostFailure(e.getMessage());
            } finally {
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private class MarkCompletedRequest extends
            AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context
                .getString(R.string.apiURL) + "aicombiweigherboxes/markascompleted/";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = "Completing Box...";
        private ProgressDialog dialog;

        public MarkCompletedRequest(ActivityCombiWeigherJobSorterView activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        // After completing background task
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
                // The item id is appended to the path; an id of 42 gives a URL ending in
                // markascompleted/42.
                HttpPost httpPost = new HttpPost(SERVER_URL + params[0]);
                httpPost.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response;
                response = client.execute(httpPost);

                HttpEntity resEntity = response.getEntity();
                StatusLine _statusLine = response.getStatusLine();

                InputStream is = resEntity.getContent();
                Reader reader = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();
                if (_statusLine.getStatusCode() == 200) {
                    JsonCombiWeigherJobBoxObject res = gson.fromJson(reader, JsonCombiWeigherJobBoxObject.class);
                    // A null result from an empty body still shows the completed toast; PrintLabel
                    // then throws on its printing thread, which logs it and tells the user.
                    onPostSuccess5(res);
                } else {
                    JsonErrorObject resError = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure5(resError);
                }

                is.close();
            } catch (Exception e) {
                // Exceptions go to the string variant of onPostFailure5, which closes the screen.
                onPostFailure5(e.getMessage());
            } finally {
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }
}
