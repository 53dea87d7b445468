/*
 * Fetches the unfinished combi weigher jobs from the server, shows them in a filterable list and
 * opens the sorter list for a tapped job. onCreate sets up the window, toolbar and RecyclerView,
 * then starts a WeighingJobRequest. That task performs the GET on a background thread and passes
 * either the parsed list or an error to onPostSuccess or onPostFailure. Those methods switch to
 * the UI thread to rebuild the adapter or show a Toast. The static context is shared by the
 * activity and the task, and the task repoints it at the activity. The refresh item and a
 * RESULT_OK return from the sorter list both rerun the request.
 */
package rms.printdaily.com.recipeapp.activity.durianops.sorterview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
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
import rms.printdaily.com.recipeapp.adapter.CombiWeigherJobListAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;

public class ActivityCombiWeigherJobList_sv extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Holds the application context from onCreate until a request is built. From then on it holds
     * this activity until it is destroyed, so the dialog and Toasts use it.
     */
    private static Context context;
    /**
     * onActivityResult reloads only for this code, which is the one used to start the sorter list.
     */
    private static final int REQUEST_CODE = 1;
    private static final String TAG = "ACWJobList_SV";
    /**
     * These are kept as fields because the visibility listener reapplies the same flags long after
     * SetFullScreen returns.
     */
    private int currentApiVersion, flags;

    RecyclerView mRecyclerView = null;
    /**
     * Stays null until the first successful load, which is why the search callbacks check it
     * before filtering.
     */
    CombiWeigherJobListAdapter mAdapter = null;
    List<JsonCombiWeigherJobObject> mDataset = null;
    LinearLayout lblEmpty;

    /**
     * updateConfig runs at construction, before any lifecycle callback and before setContentView
     * inflates the layout.
     */
    public ActivityCombiWeigherJobList_sv() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // InitControls runs before any request exists, so the layout manager it builds gets this
        // application context.
        context = getApplicationContext();

        // SetFullScreen must come first: it requests the window feature before setContentView, and
        // it inflates the views that InitControls looks up.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The sorter list sets RESULT_OK in both its back and up paths, so returning from it
        // normally reloads the job list.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            new ActivityCombiWeigherJobList_sv.WeighingJobRequest(this).execute();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The check clears the reference only if it still points at this instance, so the static
        // field never keeps a destroyed activity.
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
        getMenuInflater().inflate(R.menu.menu_combiweigher_joblist_sv, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // This ties the search widget to the searchable configuration registered for this
        // component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            // Starts a fresh request, which shows the dialog again and replaces the adapter when
            // it succeeds.
            InitData();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Text typed before the first successful load is dropped. Returning false leaves the
        // SearchView's default handling in place.
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }
        return false;
    }

    private void SetFullScreen() {
        // Android requires requestWindowFeature before setContentView, which is why setContentView
        // comes after it here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_combiweigher_joblist);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;

        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // The immersive flags need KitKat (API 19). Older devices get only the FLAG_FULLSCREEN
        // window flag set above.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {

            getWindow().getDecorView().setSystemUiVisibility(flags);

            // Hide the system bars again whenever they become visible
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // When the user swipes the bars into view, the FULLSCREEN bit is
                            // cleared in visibility, so the full flag set is applied again.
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
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoBack();
            }
        });
    }

    private void InitData() {
        new ActivityCombiWeigherJobList_sv.WeighingJobRequest(this).execute();
    }

    private void GoBack() {
        finish();
    }

    /**
     * Called from the background thread, so every view change is posted with runOnUiThread. An
     * empty list shows lblEmpty instead of the list, but an adapter is still built so that
     * filtering has a target. A tapped job passes its id and jobNo to the sorter list, which is
     * started for a result so that returning reloads this list.
     */
    private void onPostSuccess(final List<JsonCombiWeigherJobObject> resObj) {
        runOnUiThread(() -> {
                mDataset = resObj;
                if (resObj.size() <= 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                } else {
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
                mAdapter = new CombiWeigherJobListAdapter(mDataset, context, (jobObject, position) -> {
                    Intent intent = new Intent(ActivityCombiWeigherJobList_sv.this, ActivityCombiWeigherJobSorterList.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("jobId", jobObject.id);
                    bundle.putString("jobNo", jobObject.jobNo);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_CODE);
                });
                mRecyclerView.setAdapter(mAdapter);
        });


    }

    /**
     * resObj is null when Gson reads an empty error body, and the message is then empty. A null
     * message field is shown as "null".
     */
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                String message = resObj != null ? String.valueOf(resObj.message) : "";
                Log.e(TAG, message);
                Toast.makeText(
                        context,
                        getString(R.string.loading_failed) + ".\n" + message,
                        Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * An exception without a message arrives here as null, and it appears as "null" in both the
     * log and the Toast.
     */
    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(
                        context,
                        getString(R.string.loading_failed) + ".\n" + errorMessage,
                        Toast.LENGTH_LONG)
                        .show();
            }
        });
    }
    
    /**
     * Field initializers run before the constructor body. SERVER_URL therefore reads whichever
     * context was stored before this task replaced it, and either context can resolve the string.
     */
    private class WeighingJobRequest extends AsyncTask<String, String, String> {

        final String SERVER_URL = context.getString(R.string.apiURL) + "aicombiweigherjobs/list/unfinished";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        /**
         * A ProgressDialog needs an activity context for its window, so both the dialog and the
         * shared context use the activity.
         */
        WeighingJobRequest(ActivityCombiWeigherJobList_sv activity) {
            ActivityCombiWeigherJobList_sv.context = activity;
            dialog = new ProgressDialog(ActivityCombiWeigherJobList_sv.context);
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
            // By the time the task finishes the activity may be destroyed, and isDestroyed guards
            // against dismissing a dialog whose window is gone.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpGet httpget = new HttpGet(SERVER_URL);
                // The token saved in preferences is sent as "basic " followed by the token.
                httpget.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = httpclient.execute(httpget);
                HttpEntity resEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream in = resEntity.getContent();

                final InputStreamReader reader = new InputStreamReader(in);

                final Gson gson = new GsonBuilder().create();
                // Only status 200 is parsed as a job array, and Arrays.asList wraps it as a
                // fixed-size list. Any other status is parsed as an error object.
                if (statusLine.getStatusCode() == 200) {
                    final List<JsonCombiWeigherJobObject> resObj = Arrays.asList(gson.fromJson(reader, JsonCombiWeigherJobObject[].class));
                    onPostSuccess(resObj);
                }
                else {
                    final JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(resObj);
                }
                in.close();
            } catch (Exception e) {
                onPostFailure(e.getMessage());
            } finally {
                // Runs whether the request succeeded or threw, releasing the client's connections.
                httpclient.getConnectionManager().shutdown();
            }
            // The result is always null, and onPostExecute does not use it.
            return null;
        }

    }

}
