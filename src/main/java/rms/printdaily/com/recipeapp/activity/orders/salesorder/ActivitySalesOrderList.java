/*
 * Fetches sales orders from a server and lists them, switching between an active and a completed
 * list, with a search box that filters the rows. onCreate runs SetFullScreen, which must set the
 * layout first, then InitControls wires the toolbar and RecyclerView, then InitData picks the URL
 * and starts the getSalesOrderList task. The task's doInBackground does an authorised GET, parses
 * the JSON with Gson and hands the result to onPostSuccess or an onPostFailure overload, which
 * move to the UI thread. Rows and the "new" action open ActivitySalesOrderManage for a result, and
 * RESULT_OK reloads the active list.
 */
package rms.printdaily.com.recipeapp.activity.orders.salesorder;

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
import rms.printdaily.com.recipeapp.adapter.SOrderListRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonSalesOrderObject;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivitySalesOrderList extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private final static String TAG = "SalesOrderList";
    private final static int REQUEST_CODE = 1;
    /**
     * Static and reassigned: InitControls sets it to the application context, then each task
     * constructor replaces it with the activity so the ProgressDialog can attach to a window.
     * onDestroy resets it.
     */
    private static Context context;
    private RecyclerView mRecyclerView = null;
    private SOrderListRecyclerViewAdapter mAdapter = null;
    /**
     * Written by InitData on the UI thread before the task starts, and read later in
     * doInBackground, so each load uses the URL chosen just before it.
     */
    private String SERVER_URL;
    private LinearLayout lblEmpty;

    /**
     * Kept as a field so the visibility listener can reapply the same flags when the system bars
     * come back.
     */
    private int flags;

    public ActivitySalesOrderList() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.sales_orders);

        SetFullScreen();
        InitControls();
        InitData(true);
    }

    @Override
    protected void onDestroy() {
        // Only swaps back if the static field still points at this activity, so the destroyed
        // activity is no longer held through it.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE:
                // Both "new" and row taps use REQUEST_CODE, so a successful return from either
                // reloads the active list, even if the completed list was showing.
                if (resultCode == RESULT_OK) {
                    // Refresh
                    InitData(true);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sorder_list, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Links the SearchView to this activity's searchable configuration, and the listener
        // routes each query to the adapter filter.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_search) {
            // Consumed here because the SearchView action view handles the typing itself.
            return true;
        } else if (id == R.id.action_active) {
            InitData(true);
            return true;
        } else if (id == R.id.action_complete) {
            InitData(false);
            return true;
        } else if (id == R.id.action_new) {
            Intent intent = new Intent(ActivitySalesOrderList.this, ActivitySalesOrderManage.class);
            Bundle bundle = new Bundle();
            // "NEW" tells the manage screen to create an order rather than open an existing one.
            bundle.putString("srlStatus", "NEW");
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String text) {
        // The adapter exists only after the first successful load, so earlier queries are ignored.
        // Returning false leaves the SearchView's default handling in place.
        if (mAdapter != null) {
            mAdapter.getFilter().filter(text);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String text) {
        if (mAdapter != null) {
            mAdapter.getFilter().filter(text);
        }
        return false;
    }

    // ---------------------------------------------------
    //                  FUNCTIONS
    // ---------------------------------------------------

    @SuppressLint("InlinedApi")
    private void SetFullScreen() {
        //region Full Screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The layout is set only after requestWindowFeature, because a window feature cannot be
        // requested once content has been set.
        setContentView(R.layout.activity_sorder_list);

        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // API 19 is the minimum for SYSTEM_UI_FLAG_IMMERSIVE, so older devices keep only the
        // FLAG_FULLSCREEN window flag.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(visibility -> {
                        // When the user reveals the bars, the FULLSCREEN bit clears, and the flags
                        // are reapplied to hide them again.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            decorView.setSystemUiVisibility(flags);
                        }
                    });
        }
        //endregion
    }

    private void InitControls() {

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow finishes the screen the same way as the back button.
        toolbar.setNavigationOnClickListener(v -> GoBack());

        context = getApplicationContext();

        mRecyclerView = findViewById(R.id.detail_list);
        // The list's size does not change with its content, so RecyclerView can skip re-measuring
        // it on updates.
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(layoutManager);
        lblEmpty = findViewById(R.id.empty_view);

    }

    /**
     * true loads the active list and false the completed one; for example, InitData(false) sets
     * the subtitle to "Completed List" and SERVER_URL to SALES_ORDER_LIST_COMPLETE.
     */
    private void InitData(Boolean activeRequestOnly) {

        if (activeRequestOnly) {
            //noinspection ConstantConditions
            getSupportActionBar().setSubtitle("Active List");
            SERVER_URL = Utils.SALES_ORDER_LIST_ACTIVE;
        } else {
            //noinspection ConstantConditions
            getSupportActionBar().setSubtitle("Completed List");
            SERVER_URL = Utils.SALES_ORDER_LIST_COMPLETE;
        }

        // A new task is made for each load, because an AsyncTask instance can be executed only
        // once.
        new getSalesOrderList(ActivitySalesOrderList.this).execute();

    }

    private void GoBack() {
        finish();
    }

    /**
     * Called from the background thread, so every view change is posted to the UI thread. A null
     * or empty list shows the empty view, but an adapter is still built from resObj.
     */
    private void onPostSuccess(final List<JsonSalesOrderObject> resObj) {
        runOnUiThread(() -> {

            if (resObj != null && resObj.size() > 0) {
                lblEmpty.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            } else {
                mRecyclerView.setVisibility(View.GONE);
                lblEmpty.setVisibility(View.VISIBLE);
            }

            //region Set Adapter
            final Intent intent = new Intent(ActivitySalesOrderList.this, ActivitySalesOrderManage.class);
            final Bundle bundle = new Bundle();

            mAdapter = new SOrderListRecyclerViewAdapter(resObj, context, (object, position) -> {

                // Only "NEW" is mapped to a different value ("UPDATED"); the other five known
                // statuses pass through unchanged. Any other status leaves srlStatus as a previous
                // tap set it, or absent.
                switch (object.status) {
                    case "NEW":
                        bundle.putString("srlStatus", "UPDATED");
                        break;

                    case "SUBMITTED":
                        bundle.putString("srlStatus", "SUBMITTED");
                        break;

                    case "CANCELLED":
                        bundle.putString("srlStatus", "CANCELLED");
                        break;

                    case "IN PROCESS":
                        bundle.putString("srlStatus", "IN PROCESS");
                        break;

                    case "CONFIRMED":
                        bundle.putString("srlStatus", "CONFIRMED");
                        break;

                    case "COMPLETED":
                        bundle.putString("srlStatus", "COMPLETED");
                        break;
                }

                // The manage screen receives the order id, its raw status and its number, along
                // with the mapped srlStatus.
                bundle.putString("soId", object.id);
                bundle.putString("srStatus", object.status);
                bundle.putString("srNo", object.salesOrderNo);
                intent.putExtras(bundle);

                startActivityForResult(intent, REQUEST_CODE);
            });

            // Replacing the adapter resets any active search filter, because the new adapter
            // starts from the full list.
            mRecyclerView.setAdapter(mAdapter);
            //endregion
        });
    }

    /**
     * Used for non-200 responses; the server's message is appended to the localised failure text.
     * The old adapter is kept but hidden.
     */
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));
            DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.connecting_server_failed) + ".\n" + resObj.message, 1);
            lblEmpty.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        });
    }

    /**
     * Used for exceptions, where only text is available.
     */
    private void onPostFailure(final String resObj) {
        runOnUiThread(() -> {
            Log.e(TAG, resObj);
            DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.connecting_server_failed) + ".\n" + resObj, 1);
            lblEmpty.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        });
    }

    // ---------------------------------------------------
    //                  CLASSES
    // ---------------------------------------------------

    private class getSalesOrderList extends AsyncTask<String, String, String> {

        /**
         * Read once when the task is constructed on the UI thread, then sent as the basic
         * Authorization header.
         */
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        getSalesOrderList(ActivitySalesOrderList activity) {
            // Points the shared static context at the activity, because a ProgressDialog needs an
            // activity context.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            //region Show Dialog
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // Not cancelable, so the list cannot be used until onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            //endregion
        }

        @Override
        protected void onPostExecute(final String result) {
            //region Hide Dialog
            if (!isDestroyed() && dialog.isShowing())
                dialog.dismiss();
            //endregion
        }

        @Override
        protected String doInBackground(String... strings) {
            // Each request uses its own client, which is shut down in finally.
            HttpClient Client = new DefaultHttpClient();
            InputStream content = null;
            try {
                //region Call Service
                // Create http client object to send request to server
                // Create GET request
                HttpGet httpget = new HttpGet(SERVER_URL);
                // Add auth token to request
                httpget.setHeader("Authorization", "basic " + TOKEN);
                // Do the GET operation
                HttpResponse response = Client.execute(httpget);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                content = entity.getContent();
                InputStreamReader reader = new InputStreamReader(content);
                // Create GSon object
                Gson gson = new GsonBuilder().create();
                // To check for specific status codes
                if (statusLine.getStatusCode() == 200) {
                    onPostSuccess(Arrays.asList(gson.fromJson(reader, JsonSalesOrderObject[].class)));
                } else {
                    JsonErrorObject jsonErrorObj = gson.fromJson(reader, JsonErrorObject.class);
                    // An empty error body parses to null, so an empty error object is made before
                    // the message check.
                    if (jsonErrorObj == null) jsonErrorObj = new JsonErrorObject();
                    // Without a server message, the status line is shown instead, for example
                    // "HTTP/1.1 404 Not Found".
                    if (jsonErrorObj.message == null) jsonErrorObj.message = statusLine.toString();
                    onPostFailure(jsonErrorObj);
                }
                //endregion
            } catch (Exception e) {
                // Network and parse errors end here; when an exception has no message, its
                // toString gives at least the class name.
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (content != null) content.close();
                } catch (IOException ignored) {
                }
                // Runs on every path, releasing the connection after success, server error or
                // exception.
                Client.getConnectionManager().shutdown();
            }
            // Results leave through the onPost callbacks, so the return value is not used.
            return null;
        }

    }


}
