/*
 * Shows the production jobs fetched from the server, either the active list or the completed list,
 * and lets the user search them and open one for updating. onCreate sets up a full-screen window,
 * binds the views and loads the active jobs. InitData picks the endpoint into SERVER_URL and
 * starts the getProductionJobList task. That task sends an HTTP GET with the stored token on a
 * background thread, parses the JSON with Gson, and calls onPostSuccess or one of the
 * onPostFailure overloads, each of which switches to the UI thread to show the list or the empty
 * view. Search text filters whatever adapter the last successful load built, and a RESULT_OK
 * coming back from the update screen reloads the active jobs.
 */
package rms.printdaily.com.recipeapp.activity.production.job;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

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
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.ProductionJobsListRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonProductionJobsObject;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivityProductionJobsList extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private String TAG = "ActivityProductionJobsList";

    private Context context;
    /**
     * Immersive system UI flags computed in SetFullScreen; kept in a field so the visibility
     * listener can reapply exactly the same value later.
     */
    private int flags;

    // Data List
    private RecyclerView mRecyclerView = null;
    private ProductionJobsListRecyclerViewAdapter mAdapter = null;
    private LinearLayout lblEmpty;

    /**
     * Endpoint chosen by InitData and read only when the background task's doInBackground runs, so
     * it must be set before execute is called.
     */
    private String SERVER_URL;
    /**
     * Tags the launch of the job update screen so onActivityResult reacts only to that screen's
     * result.
     */
    private static final int REQUEST_CODE = 1;

    /**
     * Runs HelperLocale.updateConfig on the instance at construction time, so it happens before
     * any lifecycle callback, onCreate included.
     */
    public ActivityProductionJobsList() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.production_jobs_list);

        // Order matters here: SetFullScreen requests window features and then calls
        // setContentView, InitControls looks up views in that layout and installs the toolbar, and
        // InitData needs the support action bar that InitControls sets.
        SetFullScreen();
        InitControls();
        InitData(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK from the update screen triggers a reload, and it always reloads the
        // active list even if the completed list was showing.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                InitData(true);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On each touch-down, if an EditText has focus and the touch falls outside its on-screen
        // rectangle, focus is cleared and the keyboard hidden; raw coordinates are used because
        // getGlobalVisibleRect reports screen coordinates. The event is still passed to super
        // afterwards.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu to add items to action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_production_jobs, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The search action's view routes typed queries to onQueryTextChange and onQueryTextSubmit
        // through this activity as listener.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Switch between active and completed jobs
        int id = item.getItemId();

        // The active and complete menu items re-fetch from the matching endpoint; any other item,
        // such as the toolbar's up arrow, falls through to the default handling.
        switch (id) {
            case R.id.action_active:
                InitData(true);
                return true;
            case R.id.action_complete:
                InitData(false);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public boolean onQueryTextChange(String query) {
        // mAdapter stays null until the first successful load, so text typed before that is
        // ignored; returning false leaves the SearchView's own handling in place.
        if (mAdapter != null) mAdapter.getFilter().filter(query);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mAdapter != null) mAdapter.getFilter().filter(query);
        return false;
    }

    // Misc
    private void SetFullScreen() {
        // requestWindowFeature has to come before setContentView below, because Android rejects
        // feature requests once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_production_jobs_list);

        // SYSTEM_UI_FLAG_IMMERSIVE and the related hide flags are only applied on API 19 and
        // later.
        if (Build.VERSION.SDK_INT >= 19) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;

            this.getWindow().getDecorView().setSystemUiVisibility(flags);

            final View decorView = getWindow().getDecorView();

            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {

                    // When the system brings the bars back (the fullscreen bit is cleared in the
                    // new visibility), the saved flags are reapplied so the screen returns to full
                    // screen.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }

                }
            });
        }
    }

    private void InitControls() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The toolbar's up arrow behaves exactly like the back button.
        toolbar.setNavigationOnClickListener(v -> GoBack());

        // The application context is stored here; the getProductionJobList constructor later
        // replaces it with the activity itself.
        context = this.getApplicationContext();

        // Data list
        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        lblEmpty = (LinearLayout) findViewById(R.id.empty_view);
    }

    /**
     * true selects Utils.PRODUCTION_JOBs + "list/mobile/active" with subtitle "Active Jobs"; false
     * selects ".../list/mobile/completed" with "Completed Jobs". Each call starts a new task.
     */
    private void InitData(Boolean activeRequestOnly) {

        if (activeRequestOnly) {
            getSupportActionBar().setSubtitle("Active Jobs");
            SERVER_URL = Utils.PRODUCTION_JOBs + "list/mobile/active";
        } else {
            getSupportActionBar().setSubtitle("Completed Jobs");
            SERVER_URL = Utils.PRODUCTION_JOBs + "list/mobile/completed";
        }

        new getProductionJobList(this).execute();
        Log.d(TAG, "InitData");
    }

    private void GoBack() {

        finish();

    }

    ///////////////////////////////////////////////////////////////
    /////////////////// PROCESS SEQUENCE ////////////////////////
    ///////////////////////////////////////////////////////////////

    // PROCESS 1:-
    private class getProductionJobList extends AsyncTask<String, String, String> {
        /**
         * The token is read once, when the task is constructed, and sent as the Authorization
         * header in the form "basic " + TOKEN.
         */
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        /**
         * The ProgressDialog is built with the activity as its context, because a dialog needs an
         * activity window to attach to.
         */
        getProductionJobList(ActivityProductionJobsList activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            // set up the progress bar
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // The dialog is neither cancelable nor dismissable by an outside touch, so it blocks
            // the screen until onPostExecute runs.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // The result is always null, since list updates happen through the onPost callbacks;
            // the dialog is dismissed only while the activity still exists and the dialog is still
            // showing.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }

        }

        @Override
        protected String doInBackground(String... params) {

            // A new client is created for each request, and its connection manager is shut down in
            // the finally block whether or not the request succeeds.
            HttpClient httpClient = new DefaultHttpClient();
            try {

                Log.d(TAG, "doInBackground");

                HttpGet httpGet = new HttpGet(SERVER_URL);

                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                // The body is read whatever the status: a 200 response is parsed as a JSON array
                // of jobs, and any other status is parsed as a single error object.
                InputStream inputStream = entity.getContent();
                InputStreamReader _ins = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                if ((statusLine.getStatusCode() == HttpStatus.SC_OK)) {
                    // This runs on the background thread, which is why onPostSuccess and
                    // onPostFailure post their UI work through runOnUiThread.
                    onPostSuccess(Arrays.asList(gson.fromJson(_ins, JsonProductionJobsObject[].class)));
                } else {
                    // Print result on failure
                    JsonErrorObject od = gson.fromJson(_ins, JsonErrorObject.class);
                    onPostFailure(od);
                }

                inputStream.close();

            } catch (Exception e) {
                // Any exception, whether from the network, a null entity or a Gson parse error,
                // ends up here, and its message goes to the String overload of onPostFailure.
                Log.d(TAG, "ex");
                onPostFailure(e.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    ///////////////////////////////////////////////////////////////
    /////// BUILD ADAPTER & CLICK EVENT OF LIST ITEMS ///////
    ///////////////////////////////////////////////////////////////

    // PROCESS 3:-
    private void onPostSuccess(final List<JsonProductionJobsObject> resObj) {
        Log.d(TAG, resObj.toString());

        this.runOnUiThread(() -> {
            // A non-empty list shows the RecyclerView and hides the empty view; an empty list does
            // the reverse, but an adapter is still built from it.
            if (resObj != null && resObj.size() > 0) {
                lblEmpty.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            } else {
                mRecyclerView.setVisibility(View.GONE);
                lblEmpty.setVisibility(View.VISIBLE);
            }

            // A fresh adapter is created on each load, so an earlier search filter is not carried
            // over; tapping a row opens ActivityProductionJobUpdate with the row's id under
            // "jobID" and waits for its result.
            mAdapter = new ProductionJobsListRecyclerViewAdapter(resObj, context, (object, position) -> {
                Intent intent = new Intent(this, ActivityProductionJobUpdate.class);
                Bundle bundle = new Bundle();
                bundle.putString("jobID", object.id);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE);
            });
            mRecyclerView.setAdapter(mAdapter);
        });

    }

    private void onPostFailure(final JsonErrorObject resObj) {
        this.runOnUiThread(() -> {
            // message is null when the error body parsed to nothing; string concatenation then
            // shows the text "null" after the failure text, for example "<failed text>.\nnull".
            String message = resObj != null ? resObj.message : null;
            Log.d(TAG, "errorrrrr -> " + message);
            DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_production_list) + ".\n" + message, 1);
            lblEmpty.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        });

    }

    /**
     * Overload used for exceptions from the background task; it shows the exception message in the
     * same toast format and the same empty-view state.
     */
    private void onPostFailure(final String errorMessage) {
        this.runOnUiThread(() -> {
            Log.d(TAG, "errorrrrr -> " + errorMessage);
            DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_production_list) + ".\n" + errorMessage, 1);
            lblEmpty.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        });

    }

}
