/*
 * Shows the transporter's delivery orders, loaded from the server, in a filterable list, and opens
 * the manage screen for an order that is tapped or found by QR scan. onCreate runs SetFullScreen,
 * InitControls and InitData in that order, and InitData starts a DeliveryOrderRequest. That task's
 * doInBackground fetches and parses JSON off the main thread, then hands the result to
 * onPostSuccess or an onPostFailure overload, which post their UI work back with runOnUiThread.
 * onPostSuccess replaces mDataset and the adapter on each load, and CheckDO searches that same
 * mDataset for scanned order numbers. The static context field is shared by the activity and every
 * request, and each request's constructor points it at the activity.
 */
package rms.printdaily.com.recipeapp.activity.orders.deliveryordertpt;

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
import rms.printdaily.com.recipeapp.activity.ActivityQRScanner;
import rms.printdaily.com.recipeapp.activity.orders.deliveryorder.ActivityDeliveryOrderManage;
import rms.printdaily.com.recipeapp.adapter.DeliveryOrderRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonDeliveryOrderObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

/**
 * Implements the search listener so text typed in the toolbar SearchView goes straight to the
 * adapter's filter.
 */
public class ActivityDeliveryOrderTptList extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private static final String TAG = "DOTptList";
    /**
     * Request code for the manage screen; a RESULT_OK return reloads the active list.
     */
    private static final int REQUEST_CODE = 1;

    /**
     * Set to the application context in onCreate, then replaced with this activity by every
     * DeliveryOrderRequest constructor; used for toasts, the layout manager, the adapter and the
     * progress dialog.
     */
    private static Context context = null;

    RecyclerView mRecyclerView = null;

    LinearLayout lblEmpty;

    DeliveryOrderRecyclerViewAdapter mAdapter = null;

    /**
     * Stays null until the first successful load and is replaced as a whole on each later load.
     */
    List<JsonDeliveryOrderObject> mDataset = null;

    private int currentApiVersion;
    /**
     * Kept in a field so the system UI listener can reapply the same immersive flags after the
     * bars reappear.
     */
    private int flags;

    private static final int REQUEST_CODE_QRSCAN = 3;

    public ActivityDeliveryOrderTptList(){
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before InitControls, which passes context to the LinearLayoutManager.
        context = getApplicationContext();

        // SetFullScreen must come first: requestWindowFeature has to precede setContentView, and
        // InitControls needs the inflated layout for findViewById.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    protected void onDestroy() {
        // A request may have left the static field pointing at this activity, so it is switched
        // back to the application context before the activity goes away.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any successful return from the manage screen reloads through InitData, which resets the
        // subtitle to the active view even if completed orders were showing.
        if(requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            InitData();
        }
        else if (requestCode == REQUEST_CODE_QRSCAN && resultCode == RESULT_OK) {
            // The scanner returns the scanned text as the intent's data URI, and its string form
            // is compared with the order numbers.
            CheckDO(data.getData().toString());
        }
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_deliveryordertpt_list, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_qr_scan:
                LaunchQrScanner();
                break;
            case R.id.action_show_active:
                getSupportActionBar().setSubtitle("Transporter Mode - Active");
                // Calling execute with no argument adds no suffix, so the plain transporter list
                // URL is requested.
                new DeliveryOrderRequest(ActivityDeliveryOrderTptList.this).execute();
                break;
            case R.id.action_show_completed:
                getSupportActionBar().setSubtitle("Transporter Mode - Completed");
                // The "/1" suffix is appended to SERVER_URL, giving
                // ".../deliveryorders/list/transporter/1" for completed orders.
                new DeliveryOrderRequest(ActivityDeliveryOrderTptList.this).execute("/1");
                break;
            case R.id.action_search:
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // mAdapter is null until the first successful load, so typing before then filters nothing.
        if (mAdapter != null) {
            mAdapter.getFilter().filter(newText);
        }
        // Returning false leaves the SearchView's default handling in place; the query submit
        // handler below does the same.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }
        return false;
    }

    private void SetFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_deliveryorder_list);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;

        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // The immersive flags are applied only on KitKat (API 19) or later.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT)
        {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // When the fullscreen bit is cleared, for example when the user swipes
                            // the bars into view, the full flag set is applied again.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                            {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }
    private void InitControls() {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The toolbar's up arrow behaves the same as the back button.
        myToolbar.setNavigationOnClickListener(v-> GoBack());

        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        lblEmpty = (LinearLayout) findViewById(R.id.empty_view);
    }
    private void InitData() {
        getSupportActionBar().setTitle(getString(R.string.delivery_orders));
        getSupportActionBar().setSubtitle("Transporter Mode - Active");

        // Always loads the active list; the completed list is reached only through the menu.
        new DeliveryOrderRequest(ActivityDeliveryOrderTptList.this).execute();
    }

    private void GoBack() {
        finish();
    }

    private void LaunchQrScanner() {
        Intent intent = new Intent(ActivityDeliveryOrderTptList.this, ActivityQRScanner.class);

        startActivityForResult(intent, REQUEST_CODE_QRSCAN);

    }
    private void CheckDO(String qrResult) {
        boolean isDOExist = false;

        // With nothing loaded yet the loop is skipped and the not-found toast is shown.
        if (mDataset != null)
        for(JsonDeliveryOrderObject item : mDataset) {
            // The match is an exact, case-sensitive string comparison with deliveryOrderNo, and
            // every matching order launches the manage screen.
            if (item.deliveryOrderNo.equals(qrResult)) {
                isDOExist = true;
                LaunchManageDO(item);
            }
        }

        if (!isDOExist) {
            DialogUtils.toast(ActivityDeliveryOrderTptList.context, Utils.Message.ERROR, "Delivery Order (" + qrResult + ") cannot be found.", Toast.LENGTH_SHORT);
        }
    }

    private void LaunchManageDO(JsonDeliveryOrderObject selectedItem) {
        Intent intent = new Intent(ActivityDeliveryOrderTptList.this, ActivityDeliveryOrderManage.class);

        Bundle bundle = new Bundle();
        bundle.putString("doId", selectedItem.id);
        bundle.putString("doNo", selectedItem.deliveryOrderNo);
        // The transporter flag is passed as the string "1", not as a boolean.
        bundle.putString("isTransporter", "1");

        intent.putExtras(bundle);

        // Started with REQUEST_CODE so a RESULT_OK result triggers a reload in onActivityResult.
        startActivityForResult(intent,REQUEST_CODE);
    }

    /**
     * Called from doInBackground on a worker thread, so all view and field updates are posted to
     * the UI thread.
     */
    private void onPostSuccess(final List<JsonDeliveryOrderObject> resObj) {
        // DO OPERATIONS ON UI THREAD
        runOnUiThread(()->{
            mDataset = resObj;

            // An empty list hides the RecyclerView and shows the empty view; otherwise the two
            // swap.
            if (mDataset.size() <= 0) {
                mRecyclerView.setVisibility(View.GONE);
                lblEmpty.setVisibility(View.VISIBLE);
            }
            else {
                lblEmpty.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }

            // specify an adapter
            mAdapter = new DeliveryOrderRecyclerViewAdapter(mDataset, context, (object, position) -> LaunchManageDO(object));

            mRecyclerView.setAdapter(mAdapter);
        });
    }
    /**
     * Used for non-200 replies, where doInBackground has already filled in message if the body
     * lacked one.
     */
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(()->{
            // UPDATE UI AND NOTIFY USER OF FAILURE
            Log.e(TAG, String.valueOf(resObj.message));
            Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + resObj.message, Toast.LENGTH_LONG).show();
        });
    }
    /**
     * Used when the request throws, carrying the exception's message or its toString.
     */
    private void onPostFailure(final String header) {
        runOnUiThread(()->{
            // UPDATE UI AND NOTIFY USER OF FAILURE
            Log.e(TAG, header);
            Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + header, Toast.LENGTH_LONG).show();
        });
    }

    /********************************************************************/
    /*                              ASYNC                               */
    /********************************************************************/

    private class DeliveryOrderRequest extends AsyncTask <String, String, String> {
        /**
         * These fields are set when the task is created on the UI thread, so the token is read
         * once per request.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "deliveryorders/list/transporter";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        DeliveryOrderRequest(ActivityDeliveryOrderTptList activity) {
            // Points the shared context at the activity so the ProgressDialog is built with an
            // activity context rather than the application one.
            ActivityDeliveryOrderTptList.context = activity;
            dialog = new ProgressDialog(ActivityDeliveryOrderTptList.context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // The dialog cannot be dismissed by the user, so the screen is blocked until
            // onPostExecute closes it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        /* background operation */
        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                // An optional first argument is appended to the URL; with none, an empty suffix is
                // used.
                String uriID = uri.length == 0 ? "" : uri[0];

                HttpGet httpget = new HttpGet(SERVER_URL + uriID);
                // The stored token is sent with a "basic " prefix in the Authorization header.
                httpget.setHeader("Authorization", "basic " + this.TOKEN);

                HttpResponse response = httpclient.execute(httpget);
                HttpEntity data = response.getEntity();
                StatusLine status = response.getStatusLine();

                inputStream = data.getContent();

                InputStreamReader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                if (status.getStatusCode() == 200) {
                    // A 200 body is parsed as a JSON array; Arrays.asList wraps it in a fixed-size
                    // list.
                    List<JsonDeliveryOrderObject> jsonObj = Arrays.asList(gson.fromJson(reader, JsonDeliveryOrderObject[].class));

                    onPostSuccess(jsonObj);

                }

                else {
                    JsonErrorObject jsonObj = gson.fromJson(reader, JsonErrorObject.class);
                    // Gson returns null for an empty body, so an empty error object is made
                    // instead.
                    if (jsonObj == null) jsonObj = new JsonErrorObject();
                    // With no message in the body, the status line text, for example "HTTP/1.1 404
                    // Not Found", is shown instead.
                    if (jsonObj.message == null) jsonObj.message = status.toString();
                    onPostFailure(jsonObj);
                }

            }
            catch (Exception ex) {
                onPostFailure(ex.getMessage() != null ? ex.getMessage() : ex.toString());
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                // A new client is created for each request, so its connection manager is shut down
                // here to release its connections.
                httpclient.getConnectionManager().shutdown();
            }
            // The result is unused, since success and failure are already reported from within
            // doInBackground.
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            // The dialog is dismissed only while it is still showing and the activity still
            // exists, since its window goes away with the activity.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
