/*
 * Fetches approved purchase orders from the server, shows them in a searchable list, and opens the
 * quick-mode receiving screen for the order tapped. onCreate sets up a full-screen window, the
 * toolbar and the RecyclerView, then InitData starts a PoListRequest background task whose URL
 * ends with the mShowTodayOnly suffix chosen from the options menu. The task parses the JSON reply
 * with Gson and passes either a list or an error to onPostSuccess or onPostFailure, which move to
 * the UI thread to rebuild the adapter or show a toast. Search text filters the current adapter,
 * and a RESULT_OK from the receiving screen reloads the list. The static context field is shared
 * state: onCreate sets it to the application context, each task's constructor replaces it with
 * this activity, and onDestroy puts the application context back.
 */
package rms.printdaily.com.recipeapp.activity.orders.goodsreceiptqm;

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

import java.io.IOException;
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
import rms.printdaily.com.recipeapp.adapter.ReceivingPoRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonPurchaseOrderObject;

public class ActivityReceivingPoListQuickMode extends AppCompatActivity implements SearchView.OnQueryTextListener {
    // Static
    private static final String TAG = "GrnPoListQuickMode";
    /**
     * Request code for starting ActivityReceivingQuickMode; onActivityResult reloads the list only
     * when it sees this code together with RESULT_OK.
     */
    private static final int REQUEST_CODE = 1;
    /**
     * Shared by every method and by PoListRequest, whose field initializers, dialog and toasts
     * read it; it holds either the application context or this activity, depending on whether a
     * request has been created yet.
     */
    private static Context context;
    private int currentApiVersion;
    /**
     * System UI visibility flags built in SetFullScreen and reapplied by the visibility listener
     * whenever the bars come back.
     */
    private int flags;

    // Layout
    LinearLayout lblEmpty;
    RecyclerView mRecyclerView = null;
    ReceivingPoRecyclerViewAdapter mAdapter = null;
    List<JsonPurchaseOrderObject> mDataset = null;
    /**
     * Suffix appended to the list endpoint: empty requests all approved orders, "/1" is set by the
     * show-today menu item; InitData also picks the title from it.
     */
    String mShowTodayOnly = "";

    /**
     * Runs in the constructor, so the locale update happens before onCreate and before any layout
     * is inflated.
     */
    public ActivityReceivingPoListQuickMode() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.select_a_purchase_order);
        context = getApplicationContext();
        // Order matters: SetFullScreen calls setContentView, InitControls then looks up views in
        // that layout, and InitData's callbacks need the RecyclerView and empty view from
        // InitControls.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    protected void onDestroy() {
        // Resets only when a PoListRequest left this activity in the static field, so the field
        // does not keep pointing at a destroyed activity.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // A finished receiving screen may have changed which orders are listed, so the list is
        // fetched again with the current filter.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            InitData();
        }
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_receiving_polist, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem item = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) item.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // This activity is the listener, so every query change or submit goes to the adapter's
        // filter.
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_search:
                // Consumed here; expanding the search field is left to the SearchView action view.
                return true;
            case R.id.action_show_all:
                mShowTodayOnly = "";
                InitData();
                return true;
            case R.id.action_show_today:
                mShowTodayOnly = "/1";
                InitData();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // The adapter stays null until the first successful load, so text typed before then is
        // ignored; returning false keeps the SearchView's default handling.
        if (mAdapter != null) {
            mAdapter.getFilter().filter(s);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Same filtering as onQueryTextChange, so submitting gives the same result as typing.
        if (mAdapter != null) {
            mAdapter.getFilter().filter(s);
        }
        return false;
    }

    // Functions
    private void SetFullScreen() {
        // Set fullscreen (KITKAT above)
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_receiving_po_list);
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // The immersive flags are applied only on KitKat and newer; older versions keep just
        // FLAG_FULLSCREEN.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // A cleared fullscreen bit means the system bars were shown again, so
                            // the full flag set is restored to hide them.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    private void InitControls() {
        // Init toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack();
            }
        });

        // Init RecyclerView
        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true); // item changes don't alter the RecyclerView size
        // InitControls runs before any PoListRequest exists, so context is the application context
        // at this point.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context)); // use a linear layout manager

        // Init empty view
        lblEmpty = (LinearLayout) findViewById(R.id.empty_view);
    }

    private void InitData() {
        // The title follows the filter: an empty suffix means all deliveries, anything else means
        // today's.
        if (mShowTodayOnly.equals("")) {
            setTitle(R.string.all_deliveries_quick_mode);
        }
        else {
            setTitle(R.string.today_deliveries_quick_mode);
        }

        // Set data
        PoListRequest objGet = new PoListRequest(this);
        objGet.execute();
    }

    private void GoBack() {
        finish();
    }

    /**
     * Called from doInBackground on the worker thread, so all view work is posted with
     * runOnUiThread.
     */
    private void onPostSuccess(final List<JsonPurchaseOrderObject> resObj){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDataset = resObj;
                // An empty list hides the RecyclerView and shows the empty view instead.
                if (mDataset.size() <= 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                }
                else {
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }

                // Specify an adapter
                mAdapter = new ReceivingPoRecyclerViewAdapter(mDataset, context, (record, pos) -> {
                    Intent intent = new Intent(ActivityReceivingPoListQuickMode.this,
                        ActivityReceivingQuickMode.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("poId", record.id);
                    bundle.putString("poNo", record.purchaseOrderNo);
                    bundle.putString("supplierId", record.supplierId);
                    bundle.putString("supplierName", record.supplierName);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_CODE);
                });
                mRecyclerView.setAdapter(mAdapter);
            }
        });
    }

    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // String.valueOf keeps Log.e from receiving a null message.
                Log.e(TAG, String.valueOf(resObj.message));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + resObj.message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Used for exceptions thrown during the request; the caller passes e.toString() when the
     * exception has no message.
     */
    private void onPostFailure(final String errorMessage){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, errorMessage);
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    // Request
    private class PoListRequest extends AsyncTask<String, String, String> {
        /**
         * Field initializers run before the constructor body, so this reads whatever the static
         * context held beforehand, either the application context or the activity from an earlier
         * task.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "purchaseorders/list/approved" + mShowTodayOnly;
        /**
         * Read once per request and sent as the Authorization header value.
         */
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        private ProgressDialog dialog;
        final String DIALOG_MSG = ActivityReceivingPoListQuickMode.this.getString(R.string.loading) + "...";

        PoListRequest(ActivityReceivingPoListQuickMode activity) {
            // Puts this activity into the shared static context, so the progress dialog below is
            // built on the activity rather than the application.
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
            // The result is always null, so only the dialog is handled; isDestroyed avoids
            // dismissing it after the activity is gone.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            // Runs on a worker thread; success and failure reach the screen through the onPost
            // callbacks, not through the return value.
            HttpClient httpClient = new DefaultHttpClient();
            InputStream isResponse = null;
            try {
                // Send request
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity resEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                isResponse = resEntity.getContent();// Get the response
                InputStreamReader reader = new InputStreamReader(isResponse);
                Gson gson = new GsonBuilder().create();
                // Only a 200 reply is parsed as an array of purchase orders; any other status is
                // parsed as a JsonErrorObject.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    JsonPurchaseOrderObject[] arrRecord = gson.fromJson(reader, JsonPurchaseOrderObject[].class);
                    List<JsonPurchaseOrderObject> lstRecord = Arrays.asList(arrRecord);
                    onPostSuccess(lstRecord);
                }
                else {
                    JsonErrorObject arrRecord = gson.fromJson(reader, JsonErrorObject.class);
                    // An empty body or one with no message still yields an error object, and the
                    // status line text becomes the toast message.
                    if (arrRecord == null) arrRecord = new JsonErrorObject();
                    if (arrRecord.message == null) arrRecord.message = statusLine.toString();
                    onPostFailure(arrRecord);
                }
            }
            catch (Exception e) {
                // Network, parsing and other exceptions all end here and are reported as a string.
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                // The stream is closed and the connection manager shut down on every path, success
                // or failure.
                try {
                    if (isResponse != null) isResponse.close();
                } catch (IOException ignored) {
                }
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }
}
