/*
 * Lists the unfinished combi weigher jobs from the server and opens the queue view for the one the
 * user picks. onCreate builds the full-screen window and the list. WeighingJobRequest then fetches
 * the jobs on a background thread and hands them to onPostSuccess on the UI thread, which installs
 * a new adapter and toggles the empty view. The search box filters that adapter, the refresh item
 * runs the fetch again, and a RESULT_OK from the queue view fetches again too.
 */
package rms.printdaily.com.recipeapp.activity.durianops.queueview;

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

import java.io.IOException;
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

public class ActivityCombiWeigherJobList_qv extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private static final String TAG = "ACWJobList_QV";
    /**
     * Request code for the queue view launch; onActivityResult only reloads for this code.
     */
    private static final int REQUEST_CODE = 1;
    /**
     * Application context from onCreate, replaced by the activity whenever a WeighingJobRequest is
     * built, and put back in onDestroy.
     */
    private static Context context;

    LinearLayout lblEmpty;

    RecyclerView mRecyclerView = null;
    CombiWeigherJobListAdapter mAdapter = null;
    /**
     * Null until the first successful load; each later load replaces it and hands it to a new
     * adapter.
     */
    List<JsonCombiWeigherJobObject> mDataset = null;

    private int flags, currentApiVersion;

    public ActivityCombiWeigherJobList_qv() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();

        SetFullScreen();
        InitControls();
        InitData();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK reloads; any other result keeps the list as it is.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {

            // refresh listing
            new WeighingJobRequest(ActivityCombiWeigherJobList_qv.this).execute();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // No result is set before finishing, so the caller receives the default RESULT_CANCELED.
        GoBack();
    }

    @Override
    protected void onDestroy() {
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_combiweigher_joblist_qv, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Registers this activity as the query listener, so typed text filters the list directly.
        searchView.setOnQueryTextListener(ActivityCombiWeigherJobList_qv.this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Refresh reloads the list, then still defers to the base class, whose return value goes
        // back to the menu.
        if(id == R.id.action_refresh) {
            InitData();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // the adapter only exists once a listing has loaded
        if (mAdapter != null) {
            mAdapter.getFilter().filter(newText);
        }
        // Returning false lets the SearchView also perform its default action, such as showing
        // suggestions.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }
        // Submit applies the same filter; returning false leaves the SearchView's default submit
        // handling in place.
        return false;
    }

    private void SetFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The content view is set here, after the no-title request, because window features must
        // be requested before any content is added.
        setContentView(R.layout.activity_combiweigher_joblist);

        currentApiVersion = Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // From KITKAT on, the listener restores the immersive flags each time the system bars come
        // back.
        if(currentApiVersion >= Build.VERSION_CODES.KITKAT)
        {
            final View decorView = getWindow().getDecorView();
            getWindow().getDecorView().setSystemUiVisibility(flags);
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener(){
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                    {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControls() {
        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        // Lets RecyclerView skip resizing itself when the adapter's contents change.
        mRecyclerView.setHasFixedSize(true);
        // context is still the application context at this point, since no request has been built
        // yet.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        lblEmpty = (LinearLayout) findViewById(R.id.empty_view);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // The up arrow exits through GoBack, like back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoBack();
            }
        });
    }

    private void InitData() {
        // get the unfinished weighing jobs
        WeighingJobRequest mWeighingJob = new WeighingJobRequest(this);
        mWeighingJob.execute();
    }

    private void GoBack() {
        finish();
    }

    private void onPostSuccess(final List<JsonCombiWeigherJobObject> resObj) {
        runOnUiThread(() -> {
            // Runs with the list parsed on the background thread; all view changes happen inside
            // this posted block. A new adapter is built on every load, so it starts unfiltered.
            mDataset = resObj;

            // Check is Empty?
            if (mDataset.size() <= 0) {
                // is empty
                mRecyclerView.setVisibility(View.GONE);
                lblEmpty.setVisibility(View.VISIBLE);
            } else {
                lblEmpty.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }

            // Tapping a job opens the queue view in EDIT mode with its id and job number, and its
            // result comes back under REQUEST_CODE.
            mAdapter = new CombiWeigherJobListAdapter(mDataset, context, (object, position) -> {
                // Go to the selected job
                Intent i = new Intent(ActivityCombiWeigherJobList_qv.this, ActivityCombiWeigherQueueView.class);
                Bundle extras = new Bundle();
                extras.putString("mode", "EDIT");
                extras.putString("jobId", object.id);
                extras.putString("jobNo", object.jobNo);
                i.putExtras(extras);
                startActivityForResult(i, REQUEST_CODE);
            });
            mRecyclerView.setAdapter(mAdapter);
        });
    }

    /**
     * Failures only log and toast; a list from an earlier load stays on screen.
     */
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(resObj.message));
                Toast.makeText(context, getString(R.string.loading_failed) + "." + "\n" + resObj.message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, errorMessage);
                Toast.makeText(context, getString(R.string.loading_failed) + "." + "\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private class WeighingJobRequest extends AsyncTask<String, String, String> {
        /**
         * Field initializers read context before the constructor stores the activity in it, so the
         * URL is built from the previous context.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "aicombiweigherjobs/list/unfinished";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";

        /** progress dialog shown while the request is processing. */
        private ProgressDialog dialog;

        WeighingJobRequest(ActivityCombiWeigherJobList_qv activity) {
            // The progress dialog is built after the activity is stored, so it gets an activity
            // context.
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
            // The dismiss is skipped once the activity is destroyed.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            // Sends a GET with the basic token header; a new client per request is shut down in
            // the finally.
            HttpClient httpclient = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                HttpGet httpget = new HttpGet(SERVER_URL);
                httpget.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpclient.execute(httpget);
                HttpEntity resEntity = response.getEntity();

                StatusLine status = response.getStatusLine();

                inputStream = resEntity.getContent();
                InputStreamReader inputReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                // On 200 the body is read as a JSON array of jobs and wrapped by Arrays.asList, a
                // fixed-size list backed by that array. Other statuses try JsonErrorObject,
                // falling back to the status line text when Gson returns null for an empty body.
                if (status.getStatusCode() == 200) {
                    JsonCombiWeigherJobObject[] resObj = gson.fromJson(inputReader, JsonCombiWeigherJobObject[].class); // Deserialize it with Gson
                    onPostSuccess(Arrays.asList(resObj));
                } else {
                    JsonErrorObject resObj = gson.fromJson(inputReader, JsonErrorObject.class); // Deserialize it with Gson
                    if (resObj != null) {
                        onPostFailure(resObj);
                    } else {
                        onPostFailure(String.valueOf(status));
                    }
                }

                // Closes on the normal path; the finally closes again so a stream opened before an
                // exception is still closed, and ignores any IOException from that close.
                inputStream.close();
            } catch (Exception e) {
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                httpclient.getConnectionManager().shutdown();
            }
            // onPostExecute only dismisses the dialog; results reach the UI through the post
            // methods.
            return null;
        }
    }

}
