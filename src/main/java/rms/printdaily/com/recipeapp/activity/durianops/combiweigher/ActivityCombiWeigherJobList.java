/*
 * Shows combi weigher jobs from the server in a searchable list, and switches between the
 * unfinished and the completed job lists. onCreate builds the immersive full-screen layout, then
 * starts WeighingJobRequest. Each request task fetches JSON on a background thread and hands the
 * parsed list or error to the success or onPostFailure methods, which post to the UI thread to
 * rebuild the adapter or show a toast. The static context field is shared across these steps: it
 * starts as the application context, each task constructor points it at this activity so the
 * progress dialog can attach, and onDestroy points it back. Returning from the job manage screen
 * with RESULT_OK reloads the list that the request code names.
 */
package rms.printdaily.com.recipeapp.activity.durianops.combiweigher;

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

public class ActivityCombiWeigherJobList extends AppCompatActivity
        implements SearchView.OnQueryTextListener {
    private static final String TAG = "CombiWeigherJobList";
    private int currentApiVersion;
    private int flags;
    /**
     * Request codes pick which list reloads when the manage screen returns: NEW reloads unfinished
     * jobs and COMPLETE reloads completed ones. Edits opened from the unfinished list also use
     * NEW.
     */
    private static final int REQUEST_CODE_NEW = 1;
    private static final int REQUEST_CODE_COMPLETE = 2;
    /**
     * Shared with the request tasks. It holds the application context, or this activity once a
     * task has been constructed. The tasks' field initializers read it to build the URL.
     */
    private static Context context;
    LinearLayout lblEmpty;

    RecyclerView mRecyclerView = null;
    CombiWeigherJobListAdapter mAdapter = null;
    /**
     * Replaced as a whole by each successful load, never merged with the previous list.
     */
    List<JsonCombiWeigherJobObject> mDataset = null;

    /**
     * Runs at construction, so it happens ahead of onCreate and any layout or string lookup.
     */
    public ActivityCombiWeigherJobList() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before InitData, because the request task's field initializers call
        // context.getString before its constructor body runs.
        context = getApplicationContext();
        // Order matters: SetFullScreen sets the content view, InitControls finds views in it, and
        // InitData's callbacks touch those views.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK triggers a reload, so a cancelled manage screen leaves the current list
        // as it is.
        if(resultCode == RESULT_OK && requestCode == REQUEST_CODE_NEW){
            new WeighingJobRequest(this).execute();
        }else if(resultCode == RESULT_OK && requestCode == REQUEST_CODE_COMPLETE){
            new CompletedWeighingJobRequest(this).execute();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    protected void onDestroy() {
        // After a task constructor runs, context points at this activity. This swaps it back to
        // the application context, but only if nothing has replaced it since.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_combiweigher_joblist, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Hooks the search view to this activity's searchable configuration and routes queries to
        // the two listener methods below.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        // Refresh and pending both reload the unfinished list, so refreshing while completed jobs
        // are shown switches back to unfinished ones.
        if (menuId == R.id.action_refresh) {
            InitData();
        } else if (menuId == R.id.action_new) {
            CreateNewJob();
        } else if(menuId == R.id.action_pending_jobs){
            InitData();
        } else if(menuId == R.id.action_completed_jobs){
            new CompletedWeighingJobRequest(this).execute();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // The null check covers queries typed before the first load has built an adapter.
        if (mAdapter != null) mAdapter.getFilter().filter(s);
        // Returning false leaves the SearchView to run its default submit handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (mAdapter != null) mAdapter.getFilter().filter(newText);
        return false;
    }

    private void SetFullScreen(){
        // requestWindowFeature has to run before setContentView, so the title is removed first.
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
        // Immersive system UI flags are applied only on KitKat and later.
        if(currentApiVersion >= Build.VERSION_CODES.KITKAT){
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // When the status bar reappears (the fullscreen bit is cleared), the
                            // same flags are applied again so the bars hide.
                            if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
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
        // The up arrow and the back button both just finish the activity through GoBack.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                GoBack();
            }
        });
    }

    private void InitData(){
        new WeighingJobRequest(this).execute();
    }

    private void GoBack(){
        finish();
    }

    private void CreateNewJob() {
        // Opens the manage screen in NEW mode with no job id; on RESULT_OK the unfinished list
        // reloads.
        Intent intent = new Intent(this, ActivityCombiWeigherJobManage.class);
        Bundle bundle = new Bundle();
        bundle.putString("mode", "NEW");
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CODE_NEW);
    }

    private void onPostSuccess(final List<JsonCombiWeigherJobObject> resObj){
        // doInBackground calls this on a worker thread, so all view work is posted to the UI
        // thread.
        runOnUiThread(() -> {
            mDataset = resObj;
            // An empty list hides the RecyclerView and shows the empty view; for example, a 200
            // response of [] gives size 0 and the empty view.
            if(resObj.size() <= 0){
                mRecyclerView.setVisibility(View.GONE);
                lblEmpty.setVisibility(View.VISIBLE);
            } else {
                lblEmpty.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
            // The adapter is rebuilt on each load. Tapping an item opens it in EDIT mode with its
            // id and job number, using REQUEST_CODE_NEW so a save reloads the unfinished list.
            mAdapter = new CombiWeigherJobListAdapter(mDataset, context, (object, position) -> {
                Intent intent = new Intent(this, ActivityCombiWeigherJobManage.class);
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

    private void onPostFailure(final JsonErrorObject resObj){
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                // A non-200 body that parses to null leaves message null, so the log shows "null"
                // and the toast ends with the text null.
                String message = resObj != null ? resObj.message : null;
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Used for exceptions from the request or from parsing; errorMessage is null when the
     * exception carries no message.
     */
    private void onPostFailure(final String errorMessage){
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Works like onPostSuccess, except item taps use REQUEST_CODE_COMPLETE so returning from an
     * edit reloads the completed list.
     */
    private void onCompletedPostSuccess(final List<JsonCombiWeigherJobObject> resObj){
        runOnUiThread(() -> {
            mDataset = resObj;
            if(resObj.size() <= 0){
                mRecyclerView.setVisibility(View.GONE);
                lblEmpty.setVisibility(View.VISIBLE);
            } else {
                lblEmpty.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
            mAdapter = new CombiWeigherJobListAdapter(mDataset, context, (object, position) -> {
                Intent intent = new Intent(this, ActivityCombiWeigherJobManage.class);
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

    private class WeighingJobRequest extends AsyncTask<String, String, String> {
        /**
         * These field initializers run before the constructor body, so they use whatever the
         * static context held beforehand. The token is read once per task.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "aicombiweigherjobs/list/unfinished";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        WeighingJobRequest(ActivityCombiWeigherJobList activity) {
            // Points the static context at the activity so the ProgressDialog is built on an
            // Activity; onDestroy reverts it.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // The user cannot dismiss the dialog, so it stays up until onPostExecute.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // isDestroyed refers to the enclosing activity; the dialog is left alone once that
            // activity is torn down.
            if(!isDestroyed() && dialog.isShowing()){
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args){
            HttpClient client = new DefaultHttpClient();
            try{
                HttpGet httpGet = new HttpGet(SERVER_URL);
                // The stored token follows the basic prefix unchanged, and the URL carries no
                // query parameters.
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = client.execute(httpGet);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                InputStream content = entity.getContent();
                InputStreamReader reader = new InputStreamReader(content);
                Gson objJson = new GsonBuilder().create();

                // Only status 200 is read as a job array; any other status is parsed as an error
                // object from the same stream.
                if(statusLine.getStatusCode() == 200){
                    List<JsonCombiWeigherJobObject> resObj = Arrays.asList(objJson.fromJson(reader, JsonCombiWeigherJobObject[].class));
                    onPostSuccess(resObj);
                } else {
                    JsonErrorObject resObj = objJson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(resObj);
                }
                // Reached only when nothing throws. The connection manager shutdown in finally
                // runs either way.
                content.close();
            }catch(Exception e){
                // Network failures and JSON parse errors both end up here and are reported by
                // their message.
                onPostFailure(e.getMessage());
            }finally{
                client.getConnectionManager().shutdown();
            }

            // Results go out through the callbacks, so onPostExecute ignores this value.
            return null;
        }
    }

    private class CompletedWeighingJobRequest extends AsyncTask<String, String, String> {
        /**
         * Same flow as WeighingJobRequest but against the completed endpoint, with success routed
         * to onCompletedPostSuccess.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "aicombiweigherjobs/list/completed";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        CompletedWeighingJobRequest(ActivityCombiWeigherJobList activity) {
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
            if(!isDestroyed() && dialog.isShowing()){
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args){
            HttpClient client = new DefaultHttpClient();
            try{
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = client.execute(httpGet);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                InputStream content = entity.getContent();
                InputStreamReader reader = new InputStreamReader(content);
                Gson objJson = new GsonBuilder().create();

                if(statusLine.getStatusCode() == 200){
                    List<JsonCombiWeigherJobObject> resObj = Arrays.asList(objJson.fromJson(reader, JsonCombiWeigherJobObject[].class));
                    onCompletedPostSuccess(resObj);
                } else {
                    JsonErrorObject resObj = objJson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(resObj);
                }
                content.close();
            }catch(Exception e){
                onPostFailure(e.getMessage());
            }finally{
                client.getConnectionManager().shutdown();
            }

            return null;
        }
    }
}
