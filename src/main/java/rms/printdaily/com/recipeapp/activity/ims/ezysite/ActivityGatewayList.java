/*
 * Shows the IoT gateways returned by the server in a searchable list, and opens the sensor screen
 * for a tapped gateway. onCreate makes the window fullscreen, binds the views and starts one
 * IotGatewayRequest. That task shows a blocking progress dialog and runs an authorised GET in the
 * background. It parses the JSON and passes the result to onPostSuccess or to one of the
 * onPostFailure overloads, which move onto the UI thread to show the list or the empty view, or to
 * show a toast. The static context is shared by the activity and the task, and search text is
 * forwarded to the adapter's filter once a list has loaded.
 */
package rms.printdaily.com.recipeapp.activity.ims.ezysite;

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
import rms.printdaily.com.recipeapp.activity.ims.ActivityManageIoTNotification;
import rms.printdaily.com.recipeapp.adapter.IotGatewayAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonIotGatewayObject;

/**
 * Implements OnQueryTextListener so the toolbar SearchView can pass its text to the adapter
 * filter.
 */
public class ActivityGatewayList
        extends AppCompatActivity
        implements SearchView.OnQueryTextListener {

    private static final String TAG = "IotGateway";
    /**
     * Shared with IotGatewayRequest: onCreate sets the application context, each request replaces
     * it with this activity (its ProgressDialog needs an activity context), and onDestroy restores
     * the application context if it still points here.
     */
    private static Context context = null;
    private int currentApiVersion;
    private int flags;

    RecyclerView mRecyclerView = null;
    IotGatewayAdapter mAdapter = null;
    /**
     * Null until the first successful load, then replaced as a whole by each onPostSuccess.
     */
    List<JsonIotGatewayObject> mDataset = null;
    LinearLayout lblEmpty;

    //constructor
    public ActivityGatewayList() {
        // Applies HelperLocale's configuration when the instance is built, before onCreate runs.
        HelperLocale.updateConfig(ActivityGatewayList.this);
    }


    //system events
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before InitControls, whose LinearLayoutManager is built from this context.
        context = ActivityGatewayList.this.getApplicationContext();

        // SetFullScreen also calls setContentView, so it must run before InitControls looks up
        // views.
        SetFullScreen();

        InitControls();
        InitData();
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    protected void onDestroy() {
        // Only a context that still refers to this instance is swapped back.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_iotnotifmgmt, menu);

        SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Ties the SearchView to this activity's searchable configuration; the listener below
        // drives the list filter.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_mute) {
            //mute activity
            Intent activity = new Intent(ActivityGatewayList.this, ActivityManageIoTNotification.class);
            // The notification settings screen is started in a new task.
            activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(activity);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Before the first successful load mAdapter is null, so text typed then is not applied to
        // any list.
        if (mAdapter != null) {
            mAdapter.getFilter().filter(newText);
        }
        // Returning false leaves the SearchView's own default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }
        return false;
    }


    //custom events
    private void SetFullScreen() {
        // Window features must be requested before setContentView, which is why the layout is set
        // only after this.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_iotgateway_list);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        flags =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // The immersive flag needs KitKat (API 19) or later; older devices get only the fullscreen
        // window flag.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            this.getWindow().getDecorView()
                    .setSystemUiVisibility(flags);

            final View decorView = this.getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // When the bars come back, for example after the user swipes them in,
                            // the fullscreen bit clears and the same flags are applied again.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    private void InitControls() {
        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        // Tells the RecyclerView that content changes never change its own size.
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(mLayoutManager);

        lblEmpty = (LinearLayout) findViewById(R.id.empty_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ActivityGatewayList.this.setSupportActionBar(toolbar);
        // Safe to dereference because setSupportActionBar has just installed the toolbar.
        ActivityGatewayList.this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityGatewayList.this.GoBack();
            }
        });
    }

    private void InitData() {
        ActivityGatewayList.this.setTitle(getString(R.string.ims_ezysite));

        //load data
        new IotGatewayRequest(ActivityGatewayList.this).execute();
    }

    private void GoBack() {
        ActivityGatewayList.this.finish();
    }

    //async task
    private class IotGatewayRequest extends AsyncTask<String, String, String> {
        /**
         * These initialisers run when the task is built, before its constructor body, so they read
         * context as onCreate left it.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "iothub/list/gateways";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading)+ "...";

        private ProgressDialog dialog;

        IotGatewayRequest(ActivityGatewayList activity) {
            context = activity;
            // Built in the constructor so onPreExecute can show it before the background work
            // starts.
            dialog = new ProgressDialog(context);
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
            // Skips dismissing when the activity is already destroyed, since its window is gone by
            // then.
            if (!isDestroyed() && dialog.isShowing())
            {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                // A new client is used for each request and shut down in the inner finally.
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet httpget = new HttpGet(SERVER_URL);
                // The token saved under "TOKEN" in HelperPrefs is sent with a "basic " prefix.
                httpget.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpclient.execute(httpget);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                int iStatusCode = statusLine.getStatusCode();

                //get response
                InputStream stream = entity.getContent();
                try {
                InputStreamReader reader = new InputStreamReader(stream);
                Gson gson = new GsonBuilder().create();

                // Only 200 is treated as success; any other code has its body read as a
                // JsonErrorObject.
                if(iStatusCode == 200) {
                    //parse result to api result object
                    JsonIotGatewayObject[] objresult = gson.fromJson(reader, JsonIotGatewayObject[].class);
                    // An empty 200 body makes Gson return null, and Arrays.asList then throws; the
                    // outer catch reports this as a failure.
                    List<JsonIotGatewayObject> resultList = Arrays.asList(objresult);
                    onPostSuccess(resultList);
                }
                else {
                    // Gson returns null for an empty body, and the reason phrase of the status
                    // line is shown instead.
                    JsonErrorObject errorObj = gson.fromJson(reader, JsonErrorObject.class);
                    if (errorObj != null) {
                        onPostFailure(errorObj);
                    } else {
                        onPostFailure(statusLine.getReasonPhrase());
                    }
                }
                } finally {
                //close stream
                stream.close();
                // Runs after the stream is closed and on both the success and the error branch.
                httpclient.getConnectionManager().shutdown();
                }
            }
            catch (Exception ex) {
                // Network, IO and JSON parse errors all end here and are shown through their
                // message, which may be null.
                onPostFailure(ex.getMessage());
            }

            // Results reach the UI through the callbacks, not through onPostExecute, so the return
            // value is unused.
            return null;
        }
    }

    //callback events
    private void onPostSuccess(final List<JsonIotGatewayObject> resObj) {
        // Called from the background thread, so all view changes are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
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

                // A new adapter is built for each load, so it starts with no filter applied.
                mAdapter = new IotGatewayAdapter(mDataset, context,
                        new IotGatewayAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(final JsonIotGatewayObject item, int position) {
                                Intent activity = new Intent(ActivityGatewayList.this, ActivitySensorList.class);
                                Bundle extras = new Bundle();
                                // These extras are the keys that ActivitySensorList.InitData
                                // reads.
                                extras.putString("gatewayId", item.id);
                                extras.putString("gatewayDesc", item.description);
                                activity.putExtras(extras);
                                startActivity(activity);
                            }
                        });
                mRecyclerView.setAdapter(mAdapter);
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
     * Used for reason phrases and exception messages, where there is no JSON error body.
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
