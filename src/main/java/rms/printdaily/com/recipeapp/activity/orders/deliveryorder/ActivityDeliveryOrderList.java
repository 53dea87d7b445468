/*
 * Shows delivery orders fetched from a REST endpoint in a searchable list and opens a tapped or
 * QR-scanned order in a manage screen. onCreate sets up the full-screen window and toolbar, then
 * InitData starts a DeliveryOrderRequest for "/today"; the status menu items start the same
 * request with other path suffixes. The background task does an HTTP GET with the stored token,
 * parses the JSON with Gson and passes the result to onPostSuccess or onPostFailure, which switch
 * to the UI thread. mDataset is shared by the adapter, the QR lookup and each reload, and an OK
 * result from a child screen triggers a reload.
 */
package rms.printdaily.com.recipeapp.activity.orders.deliveryorder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import java.util.ArrayList;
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
import rms.printdaily.com.recipeapp.activity.orders.deliveryorderquickmode.ActivityDOQMManage;
import rms.printdaily.com.recipeapp.activity.orders.deliveryorderquickmode.ActivityDOQMSOSTSelectList;
import rms.printdaily.com.recipeapp.adapter.DeliveryOrderRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonDeliveryOrderObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivityDeliveryOrderList extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private static final String TAG = "DeliveryOrderList";
    /**
     * Request codes that tell onActivityResult which child screen returned: the manage screens,
     * the quick-mode create flow, or the QR scanner.
     */
    private static final int REQUEST_CODE = 1;
    private static final int REQUEST_CODE_QM = 2;
    private static final int REQUEST_CODE_QRSCAN = 3;
    private int currentApiVersion;
    private int flags;
    /**
     * Static and reassigned: onCreate sets the application context, then each DeliveryOrderRequest
     * constructor replaces it with this activity, so later toasts and adapters use the activity.
     */
    private static Context context;

    LinearLayout lblEmpty;
    RecyclerView mRecyclerView = null;
    DeliveryOrderRecyclerViewAdapter mAdapter = null;

    /**
     * Null until the first successful response, then replaced as a whole by each one; CheckDO
     * treats null as an empty list.
     */
    List<JsonDeliveryOrderObject> mDataset = null;

    MenuItem menuCreateQM;

    public ActivityDeliveryOrderList() { HelperLocale.updateConfig(this); }

    // class overrides
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.delivery_orders);

        // The order matters: context must be set before a DeliveryOrderRequest is built, because
        // its field initializers read it, and SetFullScreen must call setContentView before
        // InitControls and InitData look up views.
        context = getApplicationContext();
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    protected void onDestroy() {
        // Resets the static field only if it still points to this activity, so it does not keep
        // holding a destroyed activity.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On RESULT_OK from a manage or quick-mode screen InitData runs again, which resets the
        // subtitle and fetches "/today" whatever list was shown before; a cancelled result leaves
        // the list unchanged.
        if(requestCode == REQUEST_CODE || requestCode == REQUEST_CODE_QM) {
            if(resultCode == Activity.RESULT_OK){
                InitData(); // reload DO list
            }
        }

        if(requestCode == REQUEST_CODE_QRSCAN) {
            if(resultCode == Activity.RESULT_OK){
                // The scanner returns the scanned text as the intent's data URI, and its string
                // form is matched against the order numbers.
                Uri contents = data.getData();
                CheckDO(contents.toString());
            }
        }
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_deliveryorder_list, menu);

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        menuCreateQM = menu.findItem(R.id.action_create_quickmode);
        // The quick-mode create item is shown only when the "DELIVERYORDERQM" preference is true.
        if(!HelperPrefs.GetPrefBool("DELIVERYORDERQM")) {
            menuCreateQM.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_create_quickmode:
                LaunchCreateDOQM();
                break;
            case R.id.action_qr_scan:
                LaunchQrScanner();
                break;
            // Nothing to do here: the SearchView in this item sends its text to onQueryTextChange
            // and onQueryTextSubmit.
            case R.id.action_search:
                break;
            // Each status item sets a subtitle and fetches again with a path suffix; for example
            // "/shipped" requests apiURL + "deliveryorders/list/mobile/shipped".
            case R.id.action_show_active:
                getSupportActionBar().setSubtitle("Active List");
                new DeliveryOrderRequest(ActivityDeliveryOrderList.this).execute("/active");
                break;
            case R.id.action_show_today:
                getSupportActionBar().setSubtitle("Today List");
                new DeliveryOrderRequest(ActivityDeliveryOrderList.this).execute("/today");
                break;
            case R.id.action_show_confirmed:
                getSupportActionBar().setSubtitle("Confirmed List");
                new DeliveryOrderRequest(ActivityDeliveryOrderList.this).execute("/confirmed");
                break;
            case R.id.action_show_approved:
                getSupportActionBar().setSubtitle("Approved List");
                new DeliveryOrderRequest(ActivityDeliveryOrderList.this).execute("/approved");
                break;
            case R.id.action_show_processing:
                getSupportActionBar().setSubtitle("Processing List");
                new DeliveryOrderRequest(ActivityDeliveryOrderList.this).execute("/processing");
                break;
            case R.id.action_show_processed:
                getSupportActionBar().setSubtitle("Processed List");
                new DeliveryOrderRequest(ActivityDeliveryOrderList.this).execute("/processed");
                break;
            case R.id.action_show_shipped:
                getSupportActionBar().setSubtitle("Shipped List");
                new DeliveryOrderRequest(ActivityDeliveryOrderList.this).execute("/shipped");
                break;
            case R.id.action_show_completed:
                getSupportActionBar().setSubtitle("Completed List");
                new DeliveryOrderRequest(ActivityDeliveryOrderList.this).execute("/completed");
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // mAdapter is null until the first successful load, so text typed before then filters
        // nothing; returning false leaves the SearchView's default handling in place.
        if (mAdapter != null) {
            mAdapter.getFilter().filter(newText);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }
        return false;
    }

    // private methods
    private void SetFullScreen() {
        // Window features must be requested before setContentView adds content, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_deliveryorder_list);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        // These flags hide the status and navigation bars and lay the content out behind them.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // This work only for android 4.4+
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);

            // Re-apply the fullscreen flags whenever the system bars become visible again
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // When the user brings the bars back, the fullscreen bit clears and
                            // the flags are set again so the bars hide once more.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    private void InitControls() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The toolbar's up arrow and the back key both lead to GoBack, which only finishes the
        // activity.
        toolbar.setNavigationOnClickListener((View v) -> GoBack());
    }

    /**
     * Runs from onCreate and again after an OK child result, so it looks up the views and resets
     * the title and subtitle each time.
     */
    private void InitData() {
        getSupportActionBar().setTitle(getString(R.string.delivery_orders));
        getSupportActionBar().setSubtitle("Today List");

        // recyclerview
        mRecyclerView = findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        lblEmpty = findViewById(R.id.empty_view);

        // request from API
        new DeliveryOrderRequest(ActivityDeliveryOrderList.this).execute("/today");
    }

    private void GoBack() {
        finish();
    }

    private void LaunchCreateDOQM() {
        Intent intent = new Intent(ActivityDeliveryOrderList.this, ActivityDOQMSOSTSelectList.class);
        startActivityForResult(intent, REQUEST_CODE_QM);
    }

    private void LaunchQrScanner() {
        Intent intent = new Intent(this, ActivityQRScanner.class);
        startActivityForResult(intent, REQUEST_CODE_QRSCAN);
    }

    private void CheckDO(String barcode) {
        boolean find = false;
        // The null guard means a scan before any list has loaded gives the "cannot be found"
        // toast.
        if (mDataset == null) mDataset = new ArrayList<>();
        for (JsonDeliveryOrderObject dataset : mDataset) {
            // The match is exact and only checks the list loaded last, so an order in another
            // status list counts as not found; the loop does not stop at a match, so each equal
            // number launches a manage screen.
            if (dataset.deliveryOrderNo.equals(barcode)) {
                find = true;
                LaunchManageDO(dataset);
            }
        }
        if (!find) {
            DialogUtils.toast(context, Utils.Message.ERROR, "Delivery Order (" + barcode + ") cannot be found.", Toast.LENGTH_SHORT);
        }
    }

    private void LaunchManageDO(JsonDeliveryOrderObject temp) {
        Class activity = ActivityDeliveryOrderManage.class;

        // if this is a work-in-progress DO, redirect to quickmode manage
        if (temp.status.equals("W.I.P")) { activity = ActivityDOQMManage.class; }

        Intent intent = new Intent(ActivityDeliveryOrderList.this, activity);
        Bundle extras = new Bundle();
        extras.putString("doId", temp.id);
        extras.putString("doNo", temp.deliveryOrderNo);
        intent.putExtras(extras);
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void onPostSuccess(final List<JsonDeliveryOrderObject> resObj) {
        // Called from doInBackground on a worker thread, so the view changes are posted to the UI
        // thread.
        ActivityDeliveryOrderList.this.runOnUiThread(() -> {
            mDataset = resObj;

            // An empty response hides the list and shows the empty view; otherwise the two swap
            // back.
            if(resObj.size() <= 0){
                // toggle empty view
                mRecyclerView.setVisibility(View.GONE);
                lblEmpty.setVisibility(View.VISIBLE);
            }
            else {
                lblEmpty.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }

            // A new adapter is built for each response, so the old adapter's filter state is
            // dropped.
            mAdapter = new DeliveryOrderRecyclerViewAdapter(mDataset, context, (selectedItem, position) -> {
                LaunchManageDO(selectedItem);
            });

            mRecyclerView.setAdapter(mAdapter);
        });
    }

    private void onPostFailure(final JsonErrorObject resObj) {
        ActivityDeliveryOrderList.this.runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));
            // Appends the server's message, or the HTTP status line filled in by doInBackground,
            // to the loading_failed text.
            Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + resObj.message, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Used for exceptions thrown while sending the request or parsing the response.
     */
    private void onPostFailure(final String message) {
        ActivityDeliveryOrderList.this.runOnUiThread(() -> {
            Log.e(TAG, message);
            Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
        });
    }

    // Request Class
    private class DeliveryOrderRequest extends AsyncTask<String, String, String> {
        private ProgressDialog dialog;
        /**
         * Field initializers run before the constructor body, so they read the static context set
         * earlier; the token is read again for each request.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "deliveryorders/list/mobile";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";

        DeliveryOrderRequest(ActivityDeliveryOrderList activity) {
            // This replaces the static context with the activity, which the ProgressDialog needs.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // A modal dialog that cannot be cancelled blocks the screen until onPostExecute
            // dismisses it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // Skips the dismiss once the activity is destroyed, when the dialog's window is gone.
            if (!isDestroyed() && dialog.isShowing()) { dialog.dismiss(); }
        }

        @Override
        protected String doInBackground(String... value) {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream is = null;
            try {
                // With no argument the request defaults to the "/active" list.
                if(value.length == 0) {
                    value = new String[1];
                    value[0] = "/active";
                }

                HttpGet httpGet = new HttpGet(SERVER_URL + value[0]);
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entityResponse = response.getEntity();
                StatusLine responseStatusLine = response.getStatusLine();
                is = entityResponse.getContent();
                // The reader decodes the body with the platform's default charset.
                InputStreamReader isr = new InputStreamReader(is);

                Gson gson = new GsonBuilder().create();

                // Only status 200 is parsed as an order array; any other body is parsed as an
                // error, and if it is empty or has no message, the status line is used, e.g.
                // "HTTP/1.1 401 Unauthorized".
                if (responseStatusLine.getStatusCode() == 200) {
                    List<JsonDeliveryOrderObject> jsonResponse =
                            Arrays.asList(gson.fromJson(isr, JsonDeliveryOrderObject[].class));
                    onPostSuccess(jsonResponse);
                } else {
                    JsonErrorObject jsonError = gson.fromJson(isr, JsonErrorObject.class);
                    if (jsonError == null) jsonError = new JsonErrorObject();
                    if (jsonError.message == null) jsonError.message = responseStatusLine.toString();
                    onPostFailure(jsonError);
                }

            } catch (Exception ex) {
                // Any exception becomes a failure toast, and toString is used when the exception
                // has no message.
                onPostFailure(ex.getMessage() != null ? ex.getMessage() : ex.toString());
            } finally {
                try {
                    if (is != null) is.close();
                } catch (IOException ignored) {
                }
                // A new client is made for each request, so its connections are shut down here
                // every time.
                httpClient.getConnectionManager().shutdown();
            }

            // The result is not used; onPostExecute only dismisses the dialog.
            return null;
        }
    }
}
