/*
 * Shows a full-screen list of production jobs fetched from the server and lets the user either
 * start a job or open its completion screen. JobsListRequest loads the list on a background
 * thread, and its result reaches the UI through the onPostSuccess and onPostFailure methods, which
 * hop back with runOnUiThread and rebuild the RecyclerView adapter. Tapping a row that is not
 * started asks for confirmation and sends JobStartRequest, whose success reloads the list. Tapping
 * a started row sends JobDetailsRequest, whose success opens ActivityProductionCompleteJob, and a
 * RESULT_OK from there reloads the list again. The fields context and uom are shared state: each
 * request constructor sets context to this activity, and uom holds the tapped row's packing unit
 * until its details arrive.
 */
package rms.printdaily.com.recipeapp.activity.production.dashboard;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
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
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.ProductionDashboardJobsListRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonProductionJobCompleteObject;
import rms.printdaily.com.recipeapp.object.JsonProductionJobsDashboardObject;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;
import rms.printdaily.com.recipeapp.utility.Utils.Message;

/**
 * Implements OnQueryTextListener so the toolbar SearchView can push each query straight into the
 * adapter's filter.
 */
public class ActivityProductionDashboard extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private final static String TAG = ActivityProductionDashboard.class.getSimpleName();

    /**
     * Starts as the application context from InitControls, but each request constructor overwrites
     * it with this activity, so the adapter and toasts created afterwards use the activity.
     */
    private Context context;

    private RecyclerView mRecyclerView = null;
    /**
     * Both stay null until the first list response arrives, which is why the search callbacks
     * check mAdapter before filtering.
     */
    private ProductionDashboardJobsListRecyclerViewAdapter mAdapter = null;

    /**
     * Empty-state view shown in place of the list when a load returns no rows or fails.
     */
    private LinearLayout lblEmpty;

    /**
     * Packing unit of the most recently tapped row. It is written in the click handler and copied
     * into the job details before they are passed on, so a second tap before the details return
     * replaces it.
     */
    private String uom;

    /**
     * Request code used when opening the completion screen; onActivityResult does not compare
     * against it and reloads on any RESULT_OK.
     */
    static int REQUEST_CODE = 1001;

    /**
     * Kept as a field so the system UI listener can reapply the same full-screen flags whenever
     * the bars come back.
     */
    private int flags;

    public ActivityProductionDashboard()
    {
        // Called from the constructor, so it runs before onCreate reads any string or inflates any
        // layout.
        HelperLocale.updateConfig(this);
    }

    /* Override Methods
     ---------------------------------------------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.production_dashboard);

        // The order matters. SetFullScreen calls requestWindowFeature, which Android only accepts
        // before content is set, and it also sets the layout. InitControls then finds views in
        // that layout, and InitData goes last because its callbacks touch lblEmpty and
        // mRecyclerView.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onBackPressed() {
        // Both the hardware back key and the toolbar arrow route here, so closing behaviour lives
        // in one place.
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu to add items to action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_production_dashboard, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // This activity receives each text change and submit and forwards them to the adapter's
        // filter.
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {

        if (mAdapter != null) {
            // Filters on every keystroke; Android's Filter runs the filtering asynchronously and
            // publishes the result to the adapter itself.
            mAdapter.getFilter().filter(query);
        }

        // Returning false leaves the SearchView's default handling of the change in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }

        // Submit applies the same filter as typing, and returning false lets the SearchView carry
        // out its default submit action.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request code with RESULT_OK triggers a fresh list load, so returning successfully
        // from the completion screen refreshes job states; other results leave the list as it is.
        if (resultCode == RESULT_OK) {

            JobsListRequest jobTask = new JobsListRequest(this);
            jobTask.execute();

        }
    }

    /* Other Methods
     ---------------------------------------------------------------------------------------------*/

    private void SetFullScreen()
    {
        // Must precede setContentView below, or Android throws when the window feature is
        // requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_production_dashboard_jobs_list);

        // Immersive sticky-like full screen: hide status and navigation bars
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // The immersive flag exists only from API 19, so older devices keep just the window
        // FLAG_FULLSCREEN set above.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int i) {
                    // Flags are reapplied only when the full-screen bit has been cleared, meaning
                    // the system showed the bars again. The listener's own change event keeps the
                    // bit set, so it does not loop.
                    if((i & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControls()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar, so onCreateOptionsMenu inflates the search item into
        // it.
        setSupportActionBar(toolbar);
        // Show back arrow
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack();
            }
        });

        // Set here to the application context; the request constructors later replace it with the
        // activity.
        context = getApplicationContext();

        lblEmpty = findViewById(R.id.empty_view);

        mRecyclerView = findViewById(R.id.detail_list);
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter's item contents
        // change.
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    private void InitData()
    {
        // First load. Its success handler creates the adapter, so search has nothing to filter
        // until this returns.
        JobsListRequest jobTask = new JobsListRequest(this);
        jobTask.execute();
    }

    private void GoBack() {
        finish();
    }

    /* Post Methods
     ---------------------------------------------------------------------------------------------*/

    private void onPostSuccess_getProductionDashboardList(final List<JsonProductionJobsDashboardObject> resObj) {
        // Called from doInBackground on a worker thread, so all view work is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty array shows the empty view, but the adapter is still created with the
                // empty list so later filters have a target.
                if (resObj != null && resObj.size() > 0) {
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                }

                // A new adapter replaces the previous one on every load, including reloads after
                // starting or completing a job.
                mAdapter = new ProductionDashboardJobsListRecyclerViewAdapter(resObj, context, new ProductionDashboardJobsListRecyclerViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(final JsonProductionJobsDashboardObject jobsListObject, final int position) {

                        // Stored before branching so it is available when this job's details
                        // arrive in a later callback.
                        uom = jobsListObject.packingUom;

                        // Start the job
                        if (!jobsListObject.isStarted) {
                            // A job that has not started needs explicit confirmation before the
                            // start request is sent; a started job skips this and goes straight to
                            // its details.
                            final Dialog dialog = new Dialog(ActivityProductionDashboard.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
                            // Confirmation dialog layout
                            dialog.setContentView(R.layout.dialog_default_confirmation_yesno);

                            ImageView sign = dialog.findViewById(R.id.icon_image);
                            TextView text = dialog.findViewById(R.id.text_dialog);
                            TextView title = dialog.findViewById(R.id.dialog_title);
                            LinearLayout dialogButtonOk = dialog.findViewById(R.id.lil_btn_ok);
                            LinearLayout dialogButtonCancel = dialog.findViewById(R.id.lil_btn_cancel);
                            sign.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_black));
                            title.setText(getString(R.string.start_production_job));
                            text.setText(getString(R.string.confirm_start_production_job));

                            dialogButtonOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Dismissed first so the confirmation is gone before the
                                    // task's progress dialog appears in onPreExecute.
                                    dialog.dismiss();

                                    // Call webservice to send to server
                                    try {
                                        // The catch only covers building and launching the task.
                                        // Network and parsing errors happen later in
                                        // doInBackground and are reported through
                                        // onPostFailure_startJobProduction.
                                        JobStartRequest task = new JobStartRequest(ActivityProductionDashboard.this, jobsListObject.id);
                                        task.execute();

                                    } catch (Exception ex) {
                                        // Alert message
                                        DialogUtils.toast(context, Message.ERROR, getString(R.string.connecting_server_failed), Toast.LENGTH_LONG);
                                    }
                                }
                            });

                            dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                            dialog.show();
                        }
                        else {
                            // Details are fetched fresh from the server rather than taken from the
                            // dashboard row, and the completion screen opens only after they
                            // arrive.
                            JobDetailsRequest jobDetailsRequest = new JobDetailsRequest(ActivityProductionDashboard.this, jobsListObject.id);
                            jobDetailsRequest.execute();
                        }
                    }
                });
                mRecyclerView.setAdapter(mAdapter);
            }
        });
    }

    /**
     * Handles a non-200 reply whose body was parsed as a JsonErrorObject. resObj may be null if
     * the body was empty, and string concatenation then appends the text null.
     */
    private void onPostFailure_getProductionDashboardList(final JsonErrorObject resObj)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = resObj != null ? resObj.message : null;
                DialogUtils.toast(context, Message.ERROR, getString(R.string.connecting_server_failed) + ".\n" + message, Toast.LENGTH_LONG);
                // The list is hidden on failure, so rows from an earlier successful load are no
                // longer shown.
                lblEmpty.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Overload for exceptions thrown during the request or parsing; errorMessage is the
     * exception's message and may be null.
     */
    private void onPostFailure_getProductionDashboardList(final String errorMessage)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                DialogUtils.toast(context, Message.ERROR, getString(R.string.connecting_server_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG);
                lblEmpty.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Triggered only on a 200 reply to the start request. The reload fetches each row's isStarted
     * again from the server, which decides whether a later tap confirms or opens details.
     */
    private void onPostSuccess_startJobProduction() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Refresh the list
                JobsListRequest jobTask = new JobsListRequest(ActivityProductionDashboard.this);
                jobTask.execute();
            }
        });
    }

    /**
     * Leaves the list untouched, so the job can be tapped again to retry the start.
     */
    private void onPostFailure_startJobProduction(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {


                String message = resObj != null ? resObj.message : null;
                DialogUtils.toast(context, Message.ERROR, getString(R.string.failed_to_start_job) + ".\n" + message, Toast.LENGTH_LONG);

            }
        });
    }

    private void onPostFailure_startJobProduction(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.toast(context, Message.ERROR, getString(R.string.failed_to_start_job) + ".\n" + errorMessage, Toast.LENGTH_LONG);

            }
        });
    }

    /**
     * resObj is never null here, because doInBackground routes a null parse result to the failure
     * overload instead.
     */
    private void onPostSuccess_getJobDetails(final JsonProductionJobCompleteObject resObj) {
        runOnUiThread(new Runnable() {
            public void run() {

                Gson gson = new GsonBuilder().create();

                // Set uom
                resObj.uom = uom;
                // uom is set before serializing so it travels inside the JSON, and the next screen
                // receives the whole object as one string extra.
                String data = gson.toJson(resObj);

                Intent intent = new Intent(ActivityProductionDashboard.this, ActivityProductionCompleteJob.class);
                Bundle args = new Bundle();
                args.putString("jobDetails", data);
                intent.putExtras(args);

                // Started for a result so that a RESULT_OK back from this screen triggers the list
                // reload in onActivityResult.
                startActivityForResult(intent, REQUEST_CODE);
            }
        });
    }

    /**
     * Only a toast is shown: no navigation happens and the list stays as it was.
     */
    private void onPostFailure_getJobDetails(final JsonErrorObject resObj) {

        runOnUiThread(new Runnable() {
            public void run() {
                String message = resObj != null ? resObj.message : null;
                Log.d("TAG", String.valueOf(message));
                DialogUtils.toast(context, Message.ERROR, getString(R.string.connecting_server_failed) + ".\n" + message, Toast.LENGTH_LONG);
            }
        });
    }

    private void onPostFailure_getJobDetails(final String errorMessage) {

        runOnUiThread(new Runnable() {
            public void run() {
                Log.d("TAG", String.valueOf(errorMessage));

                DialogUtils.toast(context, Message.ERROR, getString(R.string.connecting_server_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG);
            }
        });
    }

    /* Job List Request
     ---------------------------------------------------------------------------------------------*/

    private class JobsListRequest extends AsyncTask<String, String, String> {

        /**
         * Field initializers run when the task is constructed on the UI thread, so the token and
         * the localized message are read then, not in the background.
         */
        private final String TOKEN = HelperPrefs.GetPref("TOKEN");
        /**
         * Dashboard endpoint under the production jobs base URL.
         */
        private final String SERVER_URL = Utils.PRODUCTION_JOBs + "/dashboard";
        private final String DIALOG_MSG = getString(R.string.loading) + "...";

        private final ProgressDialog dialog;

        JobsListRequest(ActivityProductionDashboard activity) {
            // Assigns the outer activity's context field, not a field of this task, and the
            // ProgressDialog is built on that activity.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            // Set your progress dialog Message
            dialog.setMessage(DIALOG_MSG);
            // Modal and not cancelable, so the user cannot interact with the list while the
            // request runs.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String success) {

            // isDestroyed is the outer activity's. Dismissing after the activity is gone can throw
            // because the dialog's window is no longer attached.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /**
         * Runs on a worker thread and reports through the outer onPost methods instead of its
         * return value, which is always null.
         */
        protected String doInBackground(String... args) {

            HttpClient httpclient = new DefaultHttpClient();
            try {

                HttpGet request = new HttpGet(SERVER_URL);
                // The stored token is sent with a basic scheme prefix on this request.
                request.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse httpResponse = httpclient.execute(request);
                HttpEntity getResponseEntity = httpResponse.getEntity();
                StatusLine status = httpResponse.getStatusLine();
                InputStream inputStream = getResponseEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                Gson gson = new GsonBuilder().create();

                // Only status 200 is treated as success; any other code, including other 2xx
                // codes, is parsed as an error body.
                if (status.getStatusCode() == 200) {

                    // The body must be a JSON array. An empty body parses to null, Arrays.asList
                    // then throws a NullPointerException, and the catch reports it as a failure.
                    JsonProductionJobsDashboardObject[] array = gson.fromJson(inputStreamReader, JsonProductionJobsDashboardObject[].class);

                    onPostSuccess_getProductionDashboardList(Arrays.asList(array));

                } else {

                    JsonErrorObject obj = gson.fromJson(inputStreamReader, JsonErrorObject.class);

                    onPostFailure_getProductionDashboardList(obj);

                }
                // Reached only when no exception occurs. The finally block still shuts down the
                // client's connection manager either way.
                inputStream.close();
            } catch (Exception ex) {
                onPostFailure_getProductionDashboardList(ex.getMessage());
            } finally {
                // A new client is created for each request, so shutting its manager down here
                // affects only this task.
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private class JobDetailsRequest extends AsyncTask<String, String, String> {

        private final String TOKEN = HelperPrefs.GetPref("TOKEN");
        /**
         * Reads the processing label once, at construction on the UI thread.
         */
        final String DIALOG_MSG = getString(R.string.processing) + "...";
        String SERVER_URL;
        private ProgressDialog dialog;

        JobDetailsRequest(ActivityProductionDashboard activity, String jobID) {
            context = activity;
            dialog = new ProgressDialog(context);
            // The job id is appended directly to the production jobs base URL, with no separator
            // added here.
            SERVER_URL = Utils.PRODUCTION_JOBs + jobID;
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            // Set your progress dialog Message
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String success) {

            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        protected String doInBackground(String... args) {

            HttpClient httpclient = new DefaultHttpClient();
            try {

                HttpGet request = new HttpGet(SERVER_URL);

                // Definição de cabecalho para autenticação
                request.setHeader("Authorization", "basic " + TOKEN);
                // Definição do content type
                request.setHeader("Content-Type", "application/json");

                HttpResponse httpResponse = httpclient.execute(request);
                HttpEntity getResponseEntity = httpResponse.getEntity();
                StatusLine status = httpResponse.getStatusLine();
                InputStream inputStream = getResponseEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                Gson gson = new GsonBuilder().create();

                if (status.getStatusCode() == 200) {
                    JsonProductionJobCompleteObject obj = gson.fromJson(inputStreamReader, JsonProductionJobCompleteObject.class);

                    // A 200 reply with an empty body parses to null and is turned into an Empty
                    // response failure rather than passed on.
                    if (obj != null)
                        onPostSuccess_getJobDetails(obj);
                    else
                        onPostFailure_getJobDetails("Empty response");

                } else {

                    JsonErrorObject obj = gson.fromJson(inputStreamReader, JsonErrorObject.class);

                    onPostFailure_getJobDetails(obj);
                }

                inputStream.close();
            } catch (Exception ex) {
                onPostFailure_getJobDetails(ex.getMessage());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private class JobStartRequest extends AsyncTask<String, String, String> {

        private final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = "Submitting...";
        String SERVER_URL;
        private ProgressDialog dialog;

        JobStartRequest(ActivityProductionDashboard activity, String jobID) {
            context = activity;
            dialog = new ProgressDialog(context);
            // Start endpoint: the base URL plus /start/ and the job id, sent as a PUT with no
            // body.
            SERVER_URL = Utils.PRODUCTION_JOBs + "/start/" + jobID;
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            // Set your progress dialog Message
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String success) {

            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        protected String doInBackground(String... args) {

            HttpClient httpclient = new DefaultHttpClient();
            try {

                HttpPut request = new HttpPut(SERVER_URL);
                request.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse httpResponse = httpclient.execute(request);
                HttpEntity getResponseEntity = httpResponse.getEntity();
                StatusLine status = httpResponse.getStatusLine();
                InputStream inputStream = getResponseEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                Gson gson = new GsonBuilder().create();

                if (status.getStatusCode() == 200) {

                    // The success body is not read; only the status decides the outcome.
                    onPostSuccess_startJobProduction();

                } else {

                    JsonErrorObject obj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure_startJobProduction(obj);
                }
                inputStream.close();
            } catch (Exception ex) {
                // Connection or parse errors land here with the exception message, which is shown
                // after the failed-to-start prefix.
                onPostFailure_startJobProduction(ex.getMessage());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

}
