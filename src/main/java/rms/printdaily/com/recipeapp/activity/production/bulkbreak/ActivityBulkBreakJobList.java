/*
 * Shows the bulk-break jobs fetched from the server, either the unfinished list or the completed
 * list. onCreate sets up the window and views, then InitData starts a BulkBreakJobRequest. Each
 * request task runs an HTTP GET off the UI thread and parses the JSON with Gson. It hands the rows
 * to onPostSuccess or onPostSuccess1, which rebuild the adapter on the UI thread; errors go to
 * onPostFailure. The request code used to open the manage screen decides which list is reloaded
 * when it returns RESULT_OK. The static context field is shared by the activity and both tasks.
 */
package rms.printdaily.com.recipeapp.activity.production.bulkbreak;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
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
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.BulkBreakJobListAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonBulkBreakJobObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;

public class ActivityBulkBreakJobList extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private static final String TAG = "BulkBreakJobList";

    /**
     * Set to the application context in onCreate and replaced with the activity by each task
     * constructor so a ProgressDialog can be built; onDestroy swaps it back only if it still
     * points at this activity.
     */
    private static Context context;
    /**
     * Result of the manage screen opened from the unfinished list: RESULT_OK re-fetches the
     * unfinished list.
     */
    private static final int REQUEST_CODE_NEW = 1;
    /**
     * Result of the manage screen opened from the completed list: RESULT_OK re-fetches the
     * completed list.
     */
    private static final int REQUEST_CODE_COMPLETE = 2;

    private int currentApiVersion;
    private int flags;


    // UI references.
    LinearLayout lblEmpty;
    RecyclerView mRecyclerView = null;
    BulkBreakJobListAdapter mAdapter = null;
    List<JsonBulkBreakJobObject> mDataset = null;

    /**
     * Runs at construction, before onCreate, so it takes effect before any layout is inflated.
     */
    public ActivityBulkBreakJobList() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before InitControls and InitData, which build the layout manager and the
        // request tasks from it.
        context = getApplicationContext();
        // Must run before InitControls: it calls setContentView, and the findViewById lookups
        // return null without it.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK reloads; a cancelled manage screen leaves the shown list as it is.
        if (requestCode == REQUEST_CODE_NEW && resultCode == RESULT_OK) {
            new BulkBreakJobRequest(this).execute();
        } else if (requestCode == REQUEST_CODE_COMPLETE && resultCode == RESULT_OK) {
            new CompletedBulkBreakJobRequest((this)).execute();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onDestroy() {
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_bulkbreak_joblist, menu);

        // Get the SearchView and set the searchable configuration
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);

        final SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Typing is routed to onQueryTextChange and onQueryTextSubmit below, which filter the
        // current adapter.
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Refresh and "pending" both reload the unfinished list, so refreshing after viewing
        // completed jobs switches back to unfinished ones.
        if (id == R.id.action_refresh)
            InitData();
        else if (id == R.id.action_pending_jobs) {
            InitData();
        } else if (id == R.id.action_completed_jobs) {
            new CompletedBulkBreakJobRequest((this)).execute();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (mAdapter != null) {
            // Filters only the adapter in place now; each load builds a new adapter, which starts
            // unfiltered.
            mAdapter.getFilter().filter(newText);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }
        // Returning false lets the SearchView carry out its default submit action after filtering.
        return false;
    }

    private void SetFullScreen() {
        // requestWindowFeature has to be called before setContentView, so these steps stay in this
        // order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_bulkbreak_joblist);

        // Immersive mode is only applied from Android 4.4 (KitKat) on

        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        // Kept in a field so the visibility listener below can re-apply the same flags.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // When the fullscreen bit is cleared, for example after the user
                            // reveals the system bars, the flags are set again to hide them.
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
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        lblEmpty = findViewById(R.id.empty_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Not null here, because setSupportActionBar was called just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoBack();
            }
        });
    }

    private void InitData() {
        setTitle("Bulk-Break Job List");
        // Always loads the unfinished list; the completed list is only fetched from the menu or
        // after returning from a completed job.
        new BulkBreakJobRequest(this).execute();
    }

    private void GoBack() {
        // Finishes without setting a result.
        finish();
    }

    /**
     * Called from doInBackground on the worker thread, so all view work is posted to the UI
     * thread. A new adapter replaces the old one on each call. Its item callback opens
     * ActivityBulkBreakJobManage in EDIT mode with REQUEST_CODE_NEW, so a RESULT_OK reloads the
     * unfinished list.
     */
    private void onPostSuccess(final List<JsonBulkBreakJobObject> resObj) {
        runOnUiThread(() -> {
            mDataset = resObj;

            // An empty array hides the list and shows the empty label; any row reverses this.
            if (resObj.size() <= 0) {
                mRecyclerView.setVisibility(View.GONE);
                lblEmpty.setVisibility(View.VISIBLE);
            } else {
                lblEmpty.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }

            mAdapter = new BulkBreakJobListAdapter(mDataset, context, (object, position) -> {
                Intent intent = new Intent(ActivityBulkBreakJobList.this, ActivityBulkBreakJobManage.class);
                Bundle bundle = new Bundle();
                bundle.putString("mode", "EDIT");
                bundle.putString("jobId", object.id);
                bundle.putString("jobNo", object.jobNo);

                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE_NEW);
            });
            mRecyclerView.setAdapter(mAdapter);
        });
    }

    /**
     * resObj is null when Gson reads an empty error body; the message then prints as "null" in the
     * log and toast.
     */
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                String message = resObj != null ? resObj.message : null;
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Receives an exception message, which may itself be null and then shows as "null".
     */
    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same as onPostSuccess, but rows open the manage screen with REQUEST_CODE_COMPLETE, so a
     * RESULT_OK re-fetches the completed list instead.
     */
    private void onPostSuccess1(final List<JsonBulkBreakJobObject> resObj) {
        runOnUiThread(() -> {
            mDataset = resObj;

            if (resObj.size() <= 0) {
                mRecyclerView.setVisibility(View.GONE);
                lblEmpty.setVisibility(View.VISIBLE);
            } else {
                lblEmpty.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }

            mAdapter = new BulkBreakJobListAdapter(mDataset, context, (object, position) -> {
                Intent intent = new Intent(ActivityBulkBreakJobList.this, ActivityBulkBreakJobManage.class);
                Bundle bundle = new Bundle();
                bundle.putString("mode", "EDIT");
                bundle.putString("jobId", object.id);
                bundle.putString("jobNo", object.jobNo);

                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE_COMPLETE);
            });
            mRecyclerView.setAdapter(mAdapter);
        });
    }

    /**
     * Fetches the unfinished jobs. A modal dialog is shown on the UI thread, the GET and parse run
     * in doInBackground, and the results go to the activity callbacks. onPostExecute only closes
     * the dialog.
     */
    private class BulkBreakJobRequest extends AsyncTask<String, String, String> {
        /**
         * Field initializers run before the constructor body, so this reads the static context as
         * it was before the constructor assigns it, which onCreate has already set.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "bulkbreakjobs/list/unfinished";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        /**
         * The dialog is built from the activity rather than the application context, since a
         * dialog needs an activity window.
         */
        BulkBreakJobRequest(ActivityBulkBreakJobList activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // Not cancellable, so the user waits until onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // Dismisses only while the activity is alive and the dialog is still showing.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Results are delivered only through the callbacks; the return value is always null.
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet method = new HttpGet(SERVER_URL);
                method.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = httpClient.execute(method);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream content = entity.getContent();

                InputStreamReader reader = new InputStreamReader(content);
                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == 200) {
                    // A 200 response must be a JSON array. An empty body makes fromJson return
                    // null, Arrays.asList then throws, and the catch below reports it.
                    List<JsonBulkBreakJobObject> data = Arrays.asList(gson.fromJson(reader, JsonBulkBreakJobObject[].class));
                    onPostSuccess(data);
                } else {
                    JsonErrorObject data = gson.fromJson(reader, JsonErrorObject.class);
                    // Any other status is parsed as an error object carrying a message.
                    onPostFailure(data);
                }
                content.close();
            } catch (Exception e) {
                // Network, parsing and callback exceptions all end here as a toast with the
                // exception message.
                onPostFailure(e.getMessage());
            } finally {
                // Runs on every path, releasing the connection even when the stream was not
                // closed.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Same flow as BulkBreakJobRequest, but it reads the completed endpoint and delivers rows to
     * onPostSuccess1.
     */
    private class CompletedBulkBreakJobRequest extends AsyncTask<String, String, String> {
        final String SERVER_URL = context.getString(R.string.apiURL) + "bulkbreakjobs/list/completed";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        CompletedBulkBreakJobRequest(ActivityBulkBreakJobList activity) {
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

        @Override
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet method = new HttpGet(SERVER_URL);
                method.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = httpClient.execute(method);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream content = entity.getContent();

                InputStreamReader reader = new InputStreamReader(content);
                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == 200) {
                    List<JsonBulkBreakJobObject> data = Arrays.asList(gson.fromJson(reader, JsonBulkBreakJobObject[].class));
                    // onPostSuccess1 makes the rows reopen the manage screen with
                    // REQUEST_CODE_COMPLETE.
                    onPostSuccess1(data);
                } else {
                    JsonErrorObject data = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(data);
                }
                content.close();
            } catch (Exception e) {
                onPostFailure(e.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }
}
