/*
 * Shows the sensor readings of one gateway for a chosen number of hours, with a manual refresh, an
 * hour menu and an optional auto-refresh switch. The gateway id and description come from the
 * intent extras, and mHour selects the window. Both are baked into each IotSensorRequest's URL
 * when it is built. Each request shows a progress dialog, runs an authorised GET in the background
 * and reports through onPostSuccess or onPostFailure on the UI thread, as the gateway list does.
 * Auto-refresh is a runnable reposted on mHandler every REFRESH_INTERVAL. The mStartAuto flag
 * makes the loop's first run only arm the timer, and onPause and onDestroy remove the pending run
 * while onResume and the switch restart it.
 */
package rms.printdaily.com.recipeapp.activity.ims.ezysite;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Switch;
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
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.IotSensorAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonIotSensorObject;

public class ActivitySensorList
        extends AppCompatActivity
        implements SearchView.OnQueryTextListener {

    private static final String TAG = "IotSensor";
    /**
     * Shared with IotSensorRequest: the application context from onCreate is replaced by this
     * activity whenever a request is built, and restored by onDestroy if it still points here.
     */
    private static Context context = null;
    private int currentApiVersion;
    private int flags;

    RecyclerView mRecyclerView = null;
    IotSensorAdapter mAdapter = null;
    List<JsonIotSensorObject> mDataset = null;
    LinearLayout lblEmpty;
    Switch toggleAutoRefresh = null;
    TextView lblAutoRefresh = null;

    String mGatewayId = "";
    String mGatewayDesc = "";
    /**
     * Hours window sent as the last URL segment; "2" until an hour menu item changes it.
     */
    String mHour = "2";

    //constructor
    public ActivitySensorList() {
        // Applies HelperLocale's configuration when the instance is built, before onCreate.
        HelperLocale.updateConfig(ActivitySensorList.this);
    }


    //system events
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before InitControls, whose LinearLayoutManager uses it.
        context = ActivitySensorList.this.getApplicationContext();

        SetFullScreen();

        InitControls();
        // InitData must follow InitControls, because a successful load reads toggleAutoRefresh and
        // the list views.
        InitData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any pending refresh so the handler cannot start a request after the screen is
        // gone.
        stopRepeatingTask();
        // Only the newest request's dialog is referenced here; earlier ones are dismissed by their
        // own onPostExecute.
        if (mDialog != null) mDialog.dismiss();
        if (context == this) {
            context = getApplicationContext();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume: the timer is stopped while the screen is hidden.
        stopRepeatingTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mStartAuto is false once the timer has been armed. Resuming then reloads at once and
        // re-arms while the switch is on.
        if(!mStartAuto && toggleAutoRefresh.isChecked()) {
            startRepeatingTask();
        }
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_iotsensor, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch sets mHour first and then builds a new request, whose URL captures mHour at
        // that moment.
        final int id = item.getItemId();

        if (id == R.id.action_refresh) {
            // Reloads with the current mHour unchanged.
            new ActivitySensorList.IotSensorRequest(ActivitySensorList.this).execute();
        }
        else if (id == R.id.action_hour1) {
            // The order matters: setting mHour after the request is built would not change that
            // request's URL.
            mHour = "1";
            new ActivitySensorList.IotSensorRequest(ActivitySensorList.this).execute();
        }
        else if (id == R.id.action_hour2) {
            mHour = "3";
            new ActivitySensorList.IotSensorRequest(ActivitySensorList.this).execute();
        }
        else if (id == R.id.action_hour3) {
            mHour = "6";
            new ActivitySensorList.IotSensorRequest(ActivitySensorList.this).execute();
        }
        else if (id == R.id.action_hour6) {
            mHour = "12";
            new ActivitySensorList.IotSensorRequest(ActivitySensorList.this).execute();
        }
        else if (id == R.id.action_hour9) {
            mHour = "24";
            new ActivitySensorList.IotSensorRequest(ActivitySensorList.this).execute();
        }
        else if (id == R.id.action_hour12) {
            mHour = "24";
            new ActivitySensorList.IotSensorRequest(ActivitySensorList.this).execute();
        }
        else if (id == R.id.action_hour24) {
            mHour = "24";
            new ActivitySensorList.IotSensorRequest(ActivitySensorList.this).execute();
        }

        // No branch returns true, so every selection also reaches the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // mAdapter is null until the first successful load, and text typed before that is not
        // applied.
        if (mAdapter != null) mAdapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mAdapter != null) mAdapter.getFilter().filter(query);
        return false;
    }


    //custom events
    private void SetFullScreen() {
        // Must come before setContentView, which is called just below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_iotsensor_list);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        flags =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // The immersive flags need KitKat (API 19) or later.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            this.getWindow().getDecorView()
                    .setSystemUiVisibility(flags);

            final View decorView = this.getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Reapplies the flags whenever the fullscreen bit clears, for example
                            // after the bars are swiped in.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    private void InitControls() {
        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        // Item changes never resize the RecyclerView itself.
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(mLayoutManager);

        lblEmpty = (LinearLayout) findViewById(R.id.empty_view);

        lblAutoRefresh = (TextView) findViewById(R.id.lbl_auto_refresh);
        toggleAutoRefresh = (Switch) findViewById(R.id.toggle_auto_refresh);
        // Fires only when the state changes: switching on starts the loop at once and switching
        // off removes the pending run.
        toggleAutoRefresh.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (buttonView.isChecked()) {
                // Darker label text while auto-refresh is on, lighter grey while it is off.
                lblAutoRefresh.setTextColor(Color.argb(255, 51, 51, 51));
                // If a load has already armed the loop before, this reloads immediately; otherwise
                // the first run only arms the timer.
                startRepeatingTask();
            }
            else {
                lblAutoRefresh.setTextColor(Color.argb(255, 204, 204, 204));
                stopRepeatingTask();
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ActivitySensorList.this.setSupportActionBar(toolbar);
        ActivitySensorList.this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> ActivitySensorList.this.GoBack());
    }

    private void InitData() {
        //get parameters
        Bundle extras = getIntent().getExtras();
        // Set by ActivityGatewayList's item click; starting without extras makes getExtras return
        // null and this line throw.
        mGatewayId = extras.getString("gatewayId");
        mGatewayDesc = extras.getString("gatewayDesc");
        ActivitySensorList.this.setTitle(mGatewayDesc);

        //load data
        mHandler = new Handler();
        new ActivitySensorList.IotSensorRequest(ActivitySensorList.this).execute();
    }

    private void GoBack() {
        ActivitySensorList.this.finish();
    }

    Handler mHandler;
    /** The loading dialog of the latest request, dismissed when the screen is destroyed. */
    ProgressDialog mDialog;
    /**
     * True until the loop's first run, and never set back to true.
     */
    Boolean mStartAuto = true;
    /**
     * 60000 ms × 3 = 180000 ms, so one reload every three minutes.
     */
    int REFRESH_INTERVAL = 60000 * 3;

    // the first run only arms the timer; later runs reload the readings
    Runnable mUpdateGraph = new Runnable() {
        @Override
        public void run() {
            try {
                // Worked trace: the first run sees true, sends nothing, clears the flag and posts
                // itself for 180000 ms later; that run and every later one sends a request and
                // posts again.
                if(!mStartAuto) {
                    new ActivitySensorList.IotSensorRequest(ActivitySensorList.this).execute();
                }

                if(mStartAuto) {
                    mStartAuto = false;
                }
            } finally {
                // In finally, so the next run is scheduled even if starting the request throws.
                mHandler.postDelayed(mUpdateGraph, REFRESH_INTERVAL);
            }
        }
    };

    private void startRepeatingTask() {
        // Runs the first step synchronously on the caller's thread; pending posts are not removed
        // first.
        mUpdateGraph.run();
    }

    private void stopRepeatingTask() {
        // Removes every pending post of mUpdateGraph from mHandler.
        mHandler.removeCallbacks(mUpdateGraph);
    }

    //async task
    private class IotSensorRequest extends AsyncTask<String, String, String> {
        /**
         * Worked example: gateway id "G1" with mHour "3" gives apiURL +
         * "iothub/readingbygateway/G1/3", fixed when the task is built.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "iothub/readingbygateway/" + mGatewayId + "/" + mHour;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading)+ "...";

        private ProgressDialog dialog;

        IotSensorRequest(ActivitySensorList activity) {
            context = activity;
            // mDialog always points to the newest request's dialog, for onDestroy to dismiss.
            dialog = mDialog = new ProgressDialog(context);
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
            // Avoids dismissing a dialog whose activity window has already been destroyed.
            if (!isDestroyed() && dialog.isShowing())
            {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params)
        {
            // Created before the try so the finally block can always shut it down.
            HttpClient httpclient = new DefaultHttpClient();
            // Stays null if the request fails before a body is read, and close is then skipped.
            InputStream stream = null;
            try
            {
                HttpGet httpget = new HttpGet(SERVER_URL);
                httpget.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpclient.execute(httpget);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                int iStatusCode = statusLine.getStatusCode();

                //get response
                stream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(stream);
                Gson gson = new GsonBuilder().create();

                // Only 200 is parsed as a reading array; other codes are read as a
                // JsonErrorObject.
                if(iStatusCode == 200) {
                    //parse result to api result object
                    JsonIotSensorObject[] objresult = gson.fromJson(reader, JsonIotSensorObject[].class);
                    // An empty 200 body gives a null array, Arrays.asList throws, and the catch
                    // reports the failure.
                    List<JsonIotSensorObject> resultList = Arrays.asList(objresult);
                    onPostSuccess(resultList);
                }
                else {
                    JsonErrorObject errorObj = gson.fromJson(reader, JsonErrorObject.class);
                    if (errorObj == null) {
                        // Without an error body the whole status line, version and code included,
                        // is shown.
                        onPostFailure(statusLine.toString());
                    }
                    else {
                        onPostFailure(errorObj);
                    }
                }
            }
            catch (Exception ex) {
                // Network, IO and parse errors are all reported by their message, which may be
                // null.
                onPostFailure(ex.getMessage());
            }
            finally {
                //close stream
                try {
                    // Close errors are swallowed so the connection manager is still shut down.
                    if (stream != null) {
                        stream.close();
                    }
                }
                catch (Exception ignored) {
                }
                httpclient.getConnectionManager().shutdown();
            }

            // Results are delivered by the callbacks, not by onPostExecute.
            return null;
        }
    }


    //callback events
    private void onPostSuccess(final List<JsonIotSensorObject> resObj) {
        // Called on the background thread; all view work is posted to the UI thread.
        runOnUiThread(() -> {
            mDataset = resObj;

            //show/hide
            if(resObj.size() <= 0)
            {
                mRecyclerView.setVisibility(View.GONE);
                lblEmpty.setVisibility(View.VISIBLE);
            }
            else
            {
                lblEmpty.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }

            // A new adapter on each load drops any earlier filter, and its click handler does
            // nothing.
            mAdapter = new IotSensorAdapter(mDataset, context,
                    (final JsonIotSensorObject item, int position) -> {});
            mRecyclerView.setAdapter(mAdapter);

            // Only the first successful load while the switch is on arms the loop. The first run
            // only clears mStartAuto, so the next reload comes REFRESH_INTERVAL later.
            if(mStartAuto && toggleAutoRefresh.isChecked()) {
                startRepeatingTask();
            }
        });
    }

    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // String.valueOf keeps a null message printable in the log.
                Log.e(TAG, String.valueOf(resObj.message));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + resObj.message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Used for status lines and exception messages when there is no JSON error body.
     */
    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
}
