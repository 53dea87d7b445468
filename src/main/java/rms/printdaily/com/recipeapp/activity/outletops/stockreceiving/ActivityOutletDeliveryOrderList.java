/*
 * Shows a full-screen, searchable list of delivery orders loaded from the server, one status list
 * at a time. onCreate builds the window and toolbar, then InitData loads the "/today" list, and
 * each status menu item reloads through the same background request with a different path. The
 * request task runs an HTTP GET off the main thread, parses the JSON with Gson, and calls
 * onPostSuccess or onPostFailure, which hop back to the UI thread to rebuild the adapter or show a
 * toast. Tapping a row opens the manage screen for a result, and any RESULT_OK return reloads the
 * today list.
 */
package rms.printdaily.com.recipeapp.activity.outletops.stockreceiving;

import android.annotation.SuppressLint;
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
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.orders.deliveryorderquickmode.ActivityDOQMSOSTSelectList;
import rms.printdaily.com.recipeapp.adapter.OutletDeliveryOrderRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonDeliveryOrderObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;

public class ActivityOutletDeliveryOrderList extends AppCompatActivity implements SearchView.OnQueryTextListener {

    MenuItem menuCreateQM;
    /**
     * Holds the application context assigned in onCreate; the layout manager, adapter, toasts and
     * the request task's field initializers all read it, so it must be set before any request
     * object is created.
     */
    private static Context context;

    RecyclerView mRecyclerView = null;
    OutletDeliveryOrderRecyclerViewAdapter mAdapter = null;
    /**
     * Replaced as a whole on each successful load; it is null until the first response arrives.
     */
    List<JsonDeliveryOrderObject> mDataset = null;
    LinearLayout lblEmpty;

    private static final String TAG = "StockDeliveryOrderList";
    /**
     * Both request codes lead to the same handling, because onActivityResult does not check which
     * child returned.
     */
    private static final int REQUEST_CODE = 1;
    private static final int REQUEST_CODE_QM = 2;

    @SuppressLint("InlinedApi")
    private int currentApiVersion;
    private int flags;

    /**
     * HelperLocale.updateConfig runs during construction, before any lifecycle callback such as
     * onCreate.
     */
    public ActivityOutletDeliveryOrderList() {
        super();
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.delivery_orders);

        context = getApplicationContext();

        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child returning RESULT_OK triggers InitData, which reloads "/today" and resets the
        // subtitle even if another status list was on screen.
        if (resultCode == RESULT_OK) InitData();
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_outlet_deliveryorder_list, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // This activity receives typed and submitted text and filters the adapter locally, with no
        // new server request.
        searchView.setOnQueryTextListener(this);

        menuCreateQM = menu.findItem(R.id.action_create_quickmode);

        return true;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_search:
                // The search item opens its own action view, so there is nothing to do here beyond
                // consuming the click.
                return true;

            // Each status item sets the subtitle and appends its path to SERVER_URL; for example
            // "/shipped" requests apiURL + "deliveryorders/list/mobile/shipped".
            case R.id.action_show_active:
                getSupportActionBar().setSubtitle("Active List");
                new OutletDeliveryOrderRequest(this).execute("/active");
                return true;

            case R.id.action_show_processed:
                getSupportActionBar().setSubtitle("Processed List");
                new OutletDeliveryOrderRequest(this).execute("/processed");
                return true;

            case R.id.action_show_processing:
                getSupportActionBar().setSubtitle("Processing List");
                new OutletDeliveryOrderRequest(this).execute("/processing");
                return true;

            case R.id.action_show_completed:
                getSupportActionBar().setSubtitle("Completed List");
                new OutletDeliveryOrderRequest(this).execute("/completed");
                return true;

            case R.id.action_show_confirmed:
                getSupportActionBar().setSubtitle("Confirmed List");
                new OutletDeliveryOrderRequest(this).execute("/confirmed");
                return true;

            case R.id.action_show_approved:
                getSupportActionBar().setSubtitle("Approved List");
                new OutletDeliveryOrderRequest(this).execute("/approved");
                return true;

            case R.id.action_show_shipped:
                getSupportActionBar().setSubtitle("Shipped List");
                new OutletDeliveryOrderRequest(this).execute("/shipped");
                return true;

            case R.id.action_show_today:
                getSupportActionBar().setSubtitle("Today List");
                new OutletDeliveryOrderRequest(this).execute("/today");
                return true;

            case R.id.action_create_quickmode:
                LaunchCreateDOQM();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // The adapter only exists once the first list has been loaded
        if (mAdapter != null) mAdapter.getFilter().filter(query);
        // Returning false leaves the SearchView's default handling in place; the filter itself
        // runs asynchronously inside the adapter.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mAdapter != null) mAdapter.getFilter().filter(query);
        return false;
    }

    @SuppressLint("NewApi")
    private void SetFullScreen()
    {
        // requestWindowFeature must be called before setContentView, which is why the layout is
        // set here rather than in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_outlet_delivery_order_list);

        currentApiVersion = Build.VERSION.SDK_INT;
        flags =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // The immersive flag needs API 19 (KITKAT), so older devices keep only the FLAG_FULLSCREEN
        // window flag set above.
        if(currentApiVersion >= Build.VERSION_CODES.KITKAT){
            getWindow().getDecorView().setSystemUiVisibility(flags);

            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
                // When the user swipes the system bars into view, the system clears the fullscreen
                // bit; for example, visibility 0 gives (0 & FULLSCREEN) == 0, so the flags are
                // applied again to hide the bars.
                if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(flags);
                }
            });
        }
    }

    private void InitControls() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Both the Up arrow and the back key call GoBack, which finishes without setResult, so the
        // caller sees RESULT_CANCELED and does not reload.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> GoBack());
    }

    /**
     * Also runs after each successful child result, so the views are looked up again and a new
     * layout manager is set each time.
     */
    private void InitData() {
        getSupportActionBar().setTitle(getString(R.string.delivery_orders));
        getSupportActionBar().setSubtitle("Today List");

        mRecyclerView = findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        lblEmpty = findViewById(R.id.empty_view);

        new OutletDeliveryOrderRequest(this).execute("/today");
    }

    private void GoBack() {
        finish();
    }

    private void LaunchCreateDOQM () {
        Intent myIntent = new Intent(this, ActivityDOQMSOSTSelectList.class);
        this.startActivityForResult(myIntent, REQUEST_CODE_QM);
    }

    private void onPostSuccess (final List<JsonDeliveryOrderObject> resObj) {
        // Called from doInBackground on the worker thread, so all view changes are posted to the
        // main thread.
        runOnUiThread(() -> {
            mDataset = resObj;

            // An empty response hides the list and shows the empty view instead.
            if(mDataset.size() <= 0 ) {
                mRecyclerView.setVisibility(View.GONE);
                lblEmpty.setVisibility(View.VISIBLE);
            } else {
                lblEmpty.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }

            // A fresh adapter is built on every load, so search filtering applies only to the list
            // from the latest request.
            mAdapter = new OutletDeliveryOrderRecyclerViewAdapter(mDataset, context, (object, position) -> {
                // The manage screen is given the order's id and number; returning RESULT_OK from
                // it refreshes this list.
                Intent myIntent = new Intent(this, ActivityOutletDeliveryOrderManage.class);
                Bundle bundle = new Bundle();
                bundle.putString("doId", object.id);
                bundle.putString("doNo", object.deliveryOrderNo);

                myIntent.putExtras(bundle);
                startActivityForResult(myIntent, REQUEST_CODE);
            });
            mRecyclerView.setAdapter(mAdapter);
        });
    }

    /**
     * Used when the server's non-200 body parses as an error object; the String overload covers
     * the status line and exception messages.
     */
    private void onPostFailure (final JsonErrorObject resObj) {
        runOnUiThread(() -> {
            Log.e(TAG, "" + resObj.message);
            Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + resObj.message, Toast.LENGTH_LONG).show();
        });
    }

    private void onPostFailure (final String errorMessage) {
        runOnUiThread(() -> {
            Log.e(TAG, "" + errorMessage);
            Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
        });
    }

    private class OutletDeliveryOrderRequest extends AsyncTask<String, String, String> {
        private ProgressDialog dialog;
        /**
         * Field initializers run before the constructor body; the static context they read is the
         * application context set in onCreate.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "deliveryorders/list/mobile";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";

        OutletDeliveryOrderRequest(ActivityOutletDeliveryOrderList activity) {
            // The dialog is tied to the activity rather than the application context, because a
            // dialog needs an activity window to show.
            dialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // A non-cancelable dialog blocks the list and the menu until onPostExecute dismisses
            // it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // Dismissing the dialog after its activity is destroyed would fail, so it is dismissed
            // only while the activity is alive and the dialog is still showing.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // A new client is created for each request and shut down in the finally block, so no
            // connections are kept between loads.
            HttpClient client = new DefaultHttpClient();
            InputStream is = null;
            try {
                // Falls back to "/active" when no path is passed; every call in this class passes
                // one.
                String endPoint = "/active";
                if (params.length != 0)
                    endPoint = params[0];

                HttpGet post = new HttpGet(SERVER_URL + endPoint);
                post.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = client.execute(post);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                is = entity.getContent();
                InputStreamReader isr = new InputStreamReader(is);
                Gson gson = new GsonBuilder()
                        .create();

                if(statusLine.getStatusCode() == HttpURLConnection.HTTP_OK)
                {
                    JsonDeliveryOrderObject[] result =
                            gson.fromJson(isr, JsonDeliveryOrderObject[].class);
                    List<JsonDeliveryOrderObject> resultObject =
                            Arrays.asList(result);

                    onPostSuccess(resultObject);
                }else{
                    JsonErrorObject result =
                            gson.fromJson(isr, JsonErrorObject.class );

                    // Gson returns null for an empty body, in which case the status line text (for
                    // example "HTTP/1.1 500 Internal Server Error") is shown instead.
                    if (result != null)
                        onPostFailure(result);
                    else
                        onPostFailure(statusLine.toString());
                }
            } catch(Exception e) {
                // Network, I/O and JSON parse errors all end here; a null exception message shows
                // as the text "null" in the toast.
                onPostFailure(e.getMessage());
            } finally {
                try {
                    // The stream is closed before the connection manager shuts down; a close
                    // failure is ignored so that the shutdown still runs.
                    if (is != null) is.close();
                } catch (Exception ignored) { }
                client.getConnectionManager().shutdown();
            }

            // The returned value is unused, since results are delivered through the onPost methods
            // and onPostExecute only dismisses the dialog.
            return null;
        }
    }
}
