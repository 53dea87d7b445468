/*
 * Shows the asset maintenance schedules fetched from the server for one status, either "Active" or
 * "Overdue", in a searchable list. onCreate sets up the full-screen window, the toolbar and the
 * list, then starts ListScheduleRequest. That task does a blocking GET on a worker thread and
 * passes the parsed result to onPostSuccess or onPostFailure, which move the work onto the UI
 * thread. Tapping a row opens the schedule manager for a result, and a RESULT_OK return loads the
 * list again. The static context switches from the application context to this activity once the
 * first request object is built.
 */
package rms.printdaily.com.recipeapp.activity.asset.schedule;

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
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.asset.management.ActivityAssetManageSchedule;
import rms.printdaily.com.recipeapp.adapter.AssetScheduleListRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonAssetMaintenanceSchedules;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;

public class ActivityAssetScheduleList extends AppCompatActivity implements SearchView.OnQueryTextListener {
    /**
     * Holds the application context from onCreate until ListScheduleRequest's constructor replaces
     * it with the activity. The adapter, the layout manager and the toasts all use it.
     */
    private static Context context;

    private static final String TAG = "AssetScheduleList";
    private static final int REQUEST_CODE = 1;
    private int currentApiVersion;
    private int flags;

    LinearLayout lblEmpty;
    RecyclerView mRecyclerView = null;
    AssetScheduleListRecyclerViewAdapter mAdapter = null;
    List<JsonAssetMaintenanceSchedules> mDataset = null;
    /**
     * Only "Active" or "Overdue" is ever assigned. It is appended to the request URL when a
     * ListScheduleRequest is constructed, so a change affects only the next request.
     */
    String mStatus = "Active";

    /**
     * Applies the locale helper when the activity object is created, which is before onCreate
     * inflates any view.
     */
    public ActivityAssetScheduleList(){
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.asset_scheduled_reminder);
        ActivityAssetScheduleList.context = getApplicationContext();

        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a return from the schedule manager launched by a row tap, and only with RESULT_OK,
        // reloads the list. A cancelled return leaves the list as it was.
        if (requestCode == REQUEST_CODE)
            if (resultCode == Activity.RESULT_OK)
                InitData();
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    protected void onDestroy() {
        // Resets the field only if it still points at this activity. That drops the activity
        // reference the request stored without touching any other value.
        if (context == this) context = getApplicationContext();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_asset_schedule_list, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView;
        MenuItem item = menu.findItem(R.id.action_search);
        searchView = (SearchView) item.getActionView();
        // Binds the search box to this component's searchable configuration. Each keystroke is
        // then delivered to onQueryTextChange.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id){
            case R.id.action_active:
                mStatus = "Active";
                InitData();
                break;
            case R.id.action_overdue:
                mStatus = "Overdue";
                InitData();
                break;
            // Consumed here so the click does not fall through to super. The search box is opened
            // by its action view.
            case R.id.action_search:
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // No adapter exists until the first successful load, so typing before then does nothing.
        if (mAdapter == null) return false;
        // An empty query restores the full list, and any other query narrows it. mDataset is then
        // pointed at whatever the adapter now shows.
        if (query.equals("")) {mAdapter.reset();}
        else {mAdapter.filter(query); }
        mDataset = mAdapter.getItems();
        // Scrolls back to the top so the first match is visible after the list shrinks or grows.
        mRecyclerView.scrollToPosition(0);
        return false;
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    private void SetFullScreen(){
        // Hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Hide notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // set content view AFTER ABOVE sequence (to avoid crash)
        setContentView(R.layout.activity_asset_schedule_list);

        // Hide the navigation bar
        this.currentApiVersion = android.os.Build.VERSION.SDK_INT;
        // Stored in a field so the visibility listener below can apply the same set again.
        this.flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // The immersive flags are applied only on KitKat (API 19) and later. Older versions get
        // only the FLAG_FULLSCREEN window flag set above.
        if(currentApiVersion >= Build.VERSION_CODES.KITKAT){

            getWindow().getDecorView().setSystemUiVisibility(flags);

            final View decorView = getWindow().getDecorView();
            decorView
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                    @Override
                    public void onSystemUiVisibilityChange(int i) {
                        // When the system clears the fullscreen bit, for example when the bars are
                        // revealed, the full flag set is applied again. While the bit is still set
                        // nothing is done.
                        if ((i & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            decorView.setSystemUiVisibility(flags);
                        }
                    }
                });
        }
    }
    private void InitControls(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack();
            }
        });
    }
    /**
     * Runs on create, on each status change and after a RESULT_OK return. Each run finds the list
     * view again, gives it a new layout manager and starts a new request. The visible rows are
     * replaced only when the response arrives.
     */
    private void InitData(){
        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        //having a fixed size will boost efficiency
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        lblEmpty = findViewById(R.id.empty_view);
        new ListScheduleRequest(this).execute();
    }
    private void GoBack(){
        finish();
    }
    /**
     * Called from doInBackground on the worker thread, so every view change is posted to the UI
     * thread.
     */
    private void onPostSuccess(final List<JsonAssetMaintenanceSchedules> resObj) {
        ActivityAssetScheduleList.this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                mDataset = resObj;
                // Zero schedules hides the list and shows the empty view. One or more shows the
                // list instead.
                if (resObj.size() <= 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                } else {
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }

                //create new adapter
                mAdapter = new AssetScheduleListRecyclerViewAdapter(mDataset, context, new AssetScheduleListRecyclerViewAdapter.OnItemClickListener() {
                    @Override public void onItemClick(final JsonAssetMaintenanceSchedules item, int position) {
                        Intent i;
                        Bundle b;

                        i = new Intent(ActivityAssetScheduleList.this, ActivityAssetManageSchedule.class);
                        b = new Bundle();
                        // Passes the tapped schedule's asset id and schedule id to the manager
                        // screen under the keys "assetId" and "scheduleId".
                        b.putString("assetId", item.assetId);
                        b.putString("scheduleId", item.id);

                        i.putExtras(b);
                        startActivityForResult(i, REQUEST_CODE);
                    }
                });

                //set adapter for recycler view
                mRecyclerView.setAdapter(mAdapter);
            }
        });
    }
    private void onPostFailure(final JsonErrorObject resObj) {
        // If the error body parsed to null, the message stays null. The log then prints "null".
        final String message = resObj != null ? resObj.message : null;
        ActivityAssetScheduleList.this.runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(message));
                // The toast reads as the loading_failed string, a period, a line break and the
                // server message. A null message appears as "null".
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Used for exceptions thrown during the request. getMessage() may be null, which then shows as
     * "null".
     */
    private void onPostFailure(final String errorMessage) {
        ActivityAssetScheduleList.this.runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    //<editor-fold desc="API calls">
    private class ListScheduleRequest extends AsyncTask<String, String, String> {
        /**
         * Field initialisers run when the task is constructed on the UI thread, so the current
         * mStatus is fixed in the URL. For example, "Overdue" gives the apiURL string followed by
         * "assetmaintenanceschedules/list/status/Overdue".
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "assetmaintenanceschedules/list/status/" + mStatus;
        /**
         * The saved token is sent as "basic " followed by the token in the Authorization header.
         */
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading_asset)  + "...";

        private ProgressDialog dialog;

        /**
         * ProgressDialog needs an activity context, so the shared static context is replaced here
         * by the activity. From the first request until the activity is destroyed, it no longer
         * holds the application context set in onCreate.
         */
        ListScheduleRequest(ActivityAssetScheduleList activity) { context = activity; dialog = new ProgressDialog(context); }

        @Override protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        @Override protected void onPostExecute(final String result) {
            // Only closes the dialog, because results were already posted from doInBackground. The
            // isDestroyed check skips the dismiss if the activity has gone while the request ran.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override protected String doInBackground(String... params) {
            HttpClient httpClient = null;
            HttpGet httpGet;
            HttpResponse response;
            HttpEntity resEntity;
            StatusLine status;
            InputStream instream = null;
            InputStreamReader is;
            Gson gson;

            // A 200 status parses the body as an array of schedules, and any other status parses
            // it as one error object. Any exception, including network or JSON errors, goes to the
            // string overload instead.
            try {
                httpClient = new DefaultHttpClient();
                httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);
                response = httpClient.execute(httpGet);
                resEntity = response.getEntity();
                status = response.getStatusLine();
                instream = resEntity.getContent();
                is = new InputStreamReader(instream);
                gson = new GsonBuilder().create();

                if (status.getStatusCode() == HttpStatus.SC_OK) {
                    // Arrays.asList returns a fixed-size list backed by the parsed array.
                    List<JsonAssetMaintenanceSchedules> resObj = Arrays.asList(gson.fromJson(is, JsonAssetMaintenanceSchedules[].class));
                    onPostSuccess(resObj);
                }
                else {
                    JsonErrorObject resObj = gson.fromJson(is, JsonErrorObject.class);
                    onPostFailure(resObj);
                }

                instream.close();
            }
            catch (Exception e) { onPostFailure(e.getMessage()); }
            finally {
                // Also runs on the exception path, and ignores any error from a second close.
                if (instream != null) {
                    try { instream.close(); } catch (Exception ignored) { }
                }
                // Shuts down the client's connection manager on every path where the client was
                // created, which releases its connections.
                if (httpClient != null) httpClient.getConnectionManager().shutdown();
            }

            // The return value is unused: onPostExecute only dismisses the dialog.
            return null;
        }
    }
    //</editor-fold>
}
