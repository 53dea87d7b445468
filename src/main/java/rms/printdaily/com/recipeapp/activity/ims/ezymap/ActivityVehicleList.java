/*
 * Lists IoT vehicle gateways fetched from the server in a full-screen RecyclerView, with a search
 * box that filters the list. onCreate stores the application context, switches the window to
 * immersive full screen and inflates the layout, wires up the list and toolbar, and then starts an
 * IotVehicleRequest. The request sends a GET on a background thread, parses the JSON with Gson,
 * and calls onPostSuccess or an onPostFailure overload, each of which posts its UI work to the
 * main thread. onPostSuccess builds the adapter, whose item clicks open the route map for the
 * clicked gateway. The toolbar menu also opens the mute dialog or the vehicle map.
 */
package rms.printdaily.com.recipeapp.activity.ims.ezymap;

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
import rms.printdaily.com.recipeapp.adapter.IotVehicleAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonIotGatewayObject;

public class ActivityVehicleList extends AppCompatActivity
        implements SearchView.OnQueryTextListener {

    /*Region - Global declaration area*/
    //Programer tag name to distinguished from others
    private static final String TAG = "IotVehicle";
    /**
     * Set to the application context in onCreate, then replaced with this activity when
     * IotVehicleRequest is built, and set back to the application context in onDestroy. The layout
     * manager gets the application context; the adapter and toasts get the activity.
     */
    private static Context context;

    private int currentApiVersion;
    /**
     * Kept in a field so the system UI visibility listener can reapply the same immersive flags
     * later.
     */
    private int flags;

    /**
     * Shown in place of the list when the server returns zero gateways.
     */
    LinearLayout lblEmpty;
    //Adapter part
    RecyclerView mRecyclerView = null;
    IotVehicleAdapter mAdapter = null;
    List<JsonIotGatewayObject> mDataset = null;
    /*EndRegion - Global declarations area*/

    public ActivityVehicleList()
    {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before InitControls uses it for the layout manager, and before the request's
        // field initializers read it.
        context = getApplicationContext();

        SetFullScreen();
        InitControls();
        InitData();

    }

    @Override
    protected void onDestroy() {
        // Resets only if the static still points at this instance, so an instance destroyed after
        // a newer one replaced it does not overwrite the newer value.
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
        getMenuInflater().inflate(R.menu.menu_iotvehicle_list, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(ActivityVehicleList.this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle toolbar menu item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_mute) {
            Intent nextActivity = new Intent(this, ActivityManageIoTNotification.class);
            nextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(nextActivity);
        } else if (id == R.id.action_map) {
            Intent nextActivity = new Intent(this, ActivityVehicleMap.class);
            startActivity(nextActivity);
        }

        return super.onOptionsItemSelected(item);
    }

    //Begin of Event handling===============================================
    @Override
    public boolean onQueryTextChange(String query) {
        // Until the request succeeds mAdapter is null, so queries are ignored. A query typed
        // before then is not reapplied when the adapter is built.
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }
        // Returning false leaves SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }
        return false;
    }
    //End of Event handling===============================================

    //Begin of Private functions ==================================================
    private void SetFullScreen() {
        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Called here, after requestWindowFeature, because Android requires window features to be
        // requested before content is set.
        setContentView(R.layout.activity_iotvehicle_list);

        //set immersive mode
        currentApiVersion = android.os.Build.VERSION.SDK_INT;

        // Layout flags keep content laid out behind the bars; HIDE_NAVIGATION and FULLSCREEN hide
        // the bars; IMMERSIVE keeps them hidden until the user swipes from an edge.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // This work only for android 4.4+
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);

            // Code below is to handle presses of Volume up or Volume down.
            // Without this, after pressing volume buttons, the navigation bar will
            // show up and won't hide
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // A cleared FULLSCREEN bit means the system bars have come back, so
                            // the flags are applied again to hide them.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    private void InitControls() {
        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        // Item changes never resize the RecyclerView itself, which lets it skip a full layout pass
        // when the adapter changes.
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        // At this point context is still the application context set in onCreate, because the
        // request that replaces it is created later in InitData.
        mRecyclerView.setLayoutManager(mLayoutManager);

        lblEmpty = (LinearLayout) findViewById(R.id.empty_view);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // Get a support ActionBar corresponding to this Toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack();
            }
        });
    }

    private void InitData() {
        setTitle(getString(R.string.ims_ezymap));
        // Constructing the request replaces the static context with this activity, and execute
        // then starts doInBackground on a background thread.
        IotVehicleRequest request = new IotVehicleRequest(this);
        request.execute();
    }

    private void GoBack() {
        this.finish();
    }
    //End of Private functions ====================================================

    //Begin of Post functions ==================================================
    private void onPostSuccess(final List<JsonIotGatewayObject> resObj) {
        runOnUiThread(() -> {
            // The list comes from Arrays.asList and is fixed-size. An empty response body makes
            // Gson return null, and Arrays.asList then throws inside doInBackground, so that case
            // ends in onPostFailure rather than here.
            mDataset = resObj;

            if (mDataset.size() > 0) {
                lblEmpty.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            } else {
                mRecyclerView.setVisibility(View.GONE);
                lblEmpty.setVisibility(View.VISIBLE);
            }

            // A new adapter is built on each success, using context, which by now refers to this
            // activity. A click passes the gateway's id and description as the extras "gatewayId"
            // and "gatewayDesc".
            mAdapter = new IotVehicleAdapter(mDataset, context, (gateway, position) -> {
                Intent nextActivity = new Intent(ActivityVehicleList.this, ActivityVehicleMapRoute.class);
                Bundle bundle = new Bundle();
                bundle.putString("gatewayId", gateway.id);
                bundle.putString("gatewayDesc", gateway.description);
                nextActivity.putExtras(bundle);
                ActivityVehicleList.this.startActivity(nextActivity);
            });

            mRecyclerView.setAdapter(mAdapter);
        });
    }

    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // String.valueOf prints "null" instead of throwing when the error object has no
                // message.
                Log.e(TAG, String.valueOf(resObj.message));
                // The toast reads as the loading_failed text plus a period, a line break and the
                // server message.
                Toast.makeText(ActivityVehicleList.context, getString(R.string.loading_failed) + ".\n" + resObj.message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, errorMessage);
                Toast.makeText(ActivityVehicleList.context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
    //End of Post functions ====================================================

    //Begin of Request Class ===========================================
    private class IotVehicleRequest extends AsyncTask<String, String, String> {
        /**
         * Field initializers run before the constructor body, so this reads context while it still
         * holds the application context, which is enough to read a string resource.
         */
        final String SERVER_URL = ActivityVehicleList.context.getString(R.string.apiURL) + "iothub/list/vehiclegateways";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        /**
         * getString here belongs to the enclosing activity, not to the static context.
         */
        final String DIALOG_MSG = getString(R.string.loading) + "...";
        //Begin of the declaration area
        private ProgressDialog dialog;
        //End of the declaration area

        IotVehicleRequest(ActivityVehicleList activity) {
            // The ProgressDialog needs an activity context to show a window, which is why the
            // static is switched to the activity before the dialog is built.
            ActivityVehicleList.context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // The success and failure runnables are posted before doInBackground returns, and this
            // runs afterwards on the main thread. The isDestroyed check avoids dismissing a dialog
            // whose activity window is already gone.
            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet request = new HttpGet(SERVER_URL);

                // The stored token is sent as-is after the "basic " prefix; the server decides how
                // to interpret it.
                request.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = httpclient.execute(request);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                //Begin of Reading Web Response Stream================================================
                InputStream inputStream = null;
                InputStreamReader inputStreamReader = null;
                // Only this stream is closed in the finally block below; closing it also ends the
                // reader built on it.
                inputStream = entity.getContent();
                inputStreamReader = new InputStreamReader(inputStream);
                //End of Reading Web Response Stream================================================

                Gson gson = new GsonBuilder().create();
                try {
                    // Only status 200 counts as success. Any other status is parsed as an error
                    // object, and if the body parses to null the status line text, such as
                    // "HTTP/1.1 500 Internal Server Error", is shown instead.
                    if (statusLine.getStatusCode() == 200) // Check for success HTTP status
                    {
                        JsonIotGatewayObject[] objectArray = gson.fromJson(inputStreamReader, JsonIotGatewayObject[].class);
                        List<JsonIotGatewayObject> objectList = Arrays.asList(objectArray);

                        onPostSuccess(objectList);
                    } else {
                        JsonErrorObject errObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                        if (errObj != null) {
                            onPostFailure(errObj);
                        } else {
                            onPostFailure(statusLine.toString());
                        }
                    }
                } finally {
                    inputStream.close();
                    // The connection manager is shut down after each request, since a new client
                    // is created per request.
                    httpclient.getConnectionManager().shutdown();
                }
            } catch (Exception e) {
                // Network, parsing and callback exceptions all end here. toString is the fallback
                // when the exception has no message.
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            }

            // The result is unused, because onPostExecute only dismisses the dialog and all data
            // goes through the onPost methods.
            return null;
        }
    }
    //End of Request Class ==================================================
}
