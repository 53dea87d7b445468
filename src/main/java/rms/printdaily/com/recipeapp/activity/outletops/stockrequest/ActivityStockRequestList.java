/*
 * Shows the outlet's stock requests from the server in a searchable list and lets the user switch
 * between active and completed requests. InitData picks the URL into SERVER_URL and starts a
 * getStockRequestList task, which does an authorized HTTP GET on a background thread and parses
 * either a JSON array of requests or an error body. Results reach the screen through onPostSuccess
 * or one of the two onPostFailure overloads, each of which hops to the UI thread. A row tap or the
 * "new" menu item goes through StockRequestManager to the manage screen, and a RESULT_OK return
 * reloads the active list.
 */
package rms.printdaily.com.recipeapp.activity.outletops.stockrequest;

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
import rms.printdaily.com.recipeapp.adapter.StockRequestListRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonStockRequest;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivityStockRequestList extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private static final String TAG = "StockRequestList";

    /**
     * Written by InitData just before each task starts, and read by doInBackground on the
     * background thread.
     */
    private String SERVER_URL;

    /**
     * Kept as a field so the system UI visibility listener can reapply the same immersive flags
     * later.
     */
    private int flags;
    private RecyclerView mRecyclerView = null;
    private StockRequestListRecyclerViewAdapter mAdapter = null;
    private LinearLayout lblEmpty;
    /**
     * Static and reassigned in three places: InitControls sets the application context, each task
     * constructor sets this activity, and onDestroy puts the application context back if it still
     * points here.
     */
    private static Context context;

    /**
     * Tags the manage screen launch so onActivityResult reloads only for that request.
     */
    private static final int REQUEST_CODE = 1;

    public ActivityStockRequestList() {
        // Applies the saved locale when the activity is constructed, before onCreate inflates any
        // strings or layouts.
        HelperLocale.updateConfig(ActivityStockRequestList.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setTitle(R.string.stock_request_list);

       // SetFullScreen must run first because requestWindowFeature only works before
       // setContentView, and InitControls looks up views that exist only after the layout is set.
       SetFullScreen();
       InitControls();
       InitData(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads the active list after any successful return, even if the completed list was on
        // screen.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            InitData(true);
        }

    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    protected void onDestroy() {
        // Drops the static reference to this activity so it does not outlive it; the check leaves
        // a context set by another instance alone.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_stockrequest_list, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_search falls through to return true because the SearchView itself handles the
        // query.
        switch (item.getItemId()){
            case R.id.action_search:
                break;
            case R.id.action_active:
                InitData(true);
                break;
            case R.id.action_complete:
                InitData(false);
                break;
            case R.id.action_new:
                StockRequestManager(new JsonStockRequest());
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The adapter only exists once the first list has been loaded
        if (mAdapter != null) mAdapter.getFilter().filter(newText);
        // Returning false leaves the SearchView to run its default handling as well.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mAdapter != null) mAdapter.getFilter().filter(query);
        return false;
    }

    private void SetFullScreen() {

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_stockrequest_list);

        // Hide navigation bar
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // Immersive flags are applied only on API 19 and above.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
                // When the system brings the bars back, it clears the FULLSCREEN bit, and the
                // flags are set again to hide them.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(flags);
                }
            });
        }

    }

    private void InitControls() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(view -> GoBack());

        context = getApplicationContext();
        mRecyclerView = findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        lblEmpty = findViewById(R.id.empty_view);

    }

    /**
     * true loads active requests and false loads completed ones; the URL choice is the only
     * difference between the two.
     */
    private void InitData(Boolean activeRequestOnly){

        if(activeRequestOnly){
            this.SERVER_URL = Utils.STOCK_REQUEST_LIST_ACTIVE;
        }
        else{
            this.SERVER_URL = Utils.STOCK_REQUEST_LIST_COMPLETE;
        }

        // A new task is built on every call because an AsyncTask instance can be executed only
        // once.
        getStockRequestList rmReqList = new getStockRequestList(this);
        rmReqList.execute();
    }

    @SuppressLint("StaticFieldLeak")
    private class getStockRequestList extends AsyncTask<String, String,String> {
        private ProgressDialog dialog;

        /**
         * Both values are read on the UI thread when the task is constructed, so the token is
         * fixed for that request.
         */
        final String DIALOG_MSG = getString(R.string.loading) + "...";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");

        getStockRequestList(ActivityStockRequestList activity) {
            // The dialog is built on the activity rather than the application context so that it
            // has a window to show in.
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
        protected void onPostExecute( final String result) {
            // Skips the dismiss once the activity is destroyed, because its window is gone by
            // then.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... strings) {

            HttpClient client = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                HttpGet get = new HttpGet(SERVER_URL);
                get.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = client.execute(get);

                HttpEntity httpEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                inputStream = httpEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                Gson gson = new GsonBuilder().create();

                // A status of 200 is parsed as an array of requests. Any other status is parsed as
                // an error object, and if that gives null, as with an empty body, the status line
                // text is shown instead.
                if (statusLine.getStatusCode() == 200) {

                    JsonStockRequest[] jsonStockRequests = gson.fromJson(inputStreamReader, JsonStockRequest[].class);
                    List<JsonStockRequest> jsonStockRequestList = Arrays.asList(jsonStockRequests);
                    onPostSuccess(jsonStockRequestList);
                } else {

                    JsonErrorObject jsonError = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    if (jsonError != null)
                        onPostFailure(jsonError);
                    else
                        onPostFailure(statusLine.toString());
                }

            } catch (Exception ex) {
                // Network, parsing and other runtime errors all end here, and the exception
                // message becomes the toast text.
                onPostFailure(ex.getMessage());
            } finally {
                // Runs on every path, so the stream is closed and the client's connections are
                // released whether parsing succeeded or not.
                try {
                    if (inputStream != null) inputStream.close();
                } catch (Exception ignored) { }
                client.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    private void GoBack() { this.finish(); }

    private void StockRequestManager(final JsonStockRequest stockRequest){

        Intent intent = new Intent(ActivityStockRequestList.this, ActivityStockRequestManage.class);
        Bundle bundle = new Bundle();

        // The switch is on localStatus, not on the server status. Any value outside these four
        // opens nothing, and a string switch needs localStatus to be non-null.
        switch (stockRequest.localStatus) {
            case "NEW":
                // A new request passes a fixed id and no request number, and both status extras
                // are "NEW".
                bundle.putString("srId", "00000000-0000-0000-0000-000000000000");
                bundle.putString("srlStatus", "NEW");
                bundle.putString("srStatus", "NEW");

                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE);
                break;
            case "SUBMITTED":
                bundle.putString("srId", stockRequest.id);
                bundle.putString("srlStatus", "SUBMITTED");
                bundle.putString("srStatus", stockRequest.status);
                bundle.putString("srNo", stockRequest.stockRequestNo);

                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE);
                break;
            case "UPDATED":
                bundle.putString("srId", stockRequest.id);
                bundle.putString("srlStatus", "UPDATED");
                bundle.putString("srStatus", stockRequest.status);
                bundle.putString("srNo", stockRequest.stockRequestNo);

                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE);
                break;
            case "CONFIRMED":
                bundle.putString("srId", stockRequest.id);
                bundle.putString("srlStatus", "CONFIRMED");
                bundle.putString("srStatus", stockRequest.status);
                bundle.putString("srNo", stockRequest.stockRequestNo);

                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE);
                break;
        }

    }

    /**
     * Called from the background thread; all view work is posted to the UI thread.
     */
    private void onPostSuccess(final List<JsonStockRequest> resObj) {
        runOnUiThread(() -> {

            // An empty or null list shows the empty label instead of the list.
            if (resObj != null && (resObj.size() > 0)) {
                lblEmpty.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            } else {
                mRecyclerView.setVisibility(View.GONE);
                lblEmpty.setVisibility(View.VISIBLE);
            }

            // A new adapter is built for every load. On a row tap, server status "NEW" becomes
            // local "UPDATED", so an existing draft opens for editing. "SUBMITTED" and "CONFIRMED"
            // are copied through, and any other status leaves localStatus as it was.
            mAdapter = new StockRequestListRecyclerViewAdapter(resObj, context, (obj, pos) -> {

                switch (obj.status) {
                    case "NEW":
                        obj.localStatus = "UPDATED";
                        break;
                    case "SUBMITTED":
                        obj.localStatus = "SUBMITTED";
                        break;
                    case "CONFIRMED":
                        obj.localStatus = "CONFIRMED";
                        break;
                }

                StockRequestManager(obj);

            });

            mRecyclerView.setAdapter(mAdapter);
        });
    }

    /**
     * Used when the server returned an error body; its message is logged and appended to the
     * toast.
     */
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));
            DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_load_stock_request_list) + ".\n" + resObj.message, 1);
            lblEmpty.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        });
    }

    private void onPostFailure(final String resObj) {
        runOnUiThread(() -> {
            // Concatenating with the empty string logs "null" instead of failing when the message
            // is null.
            Log.e(TAG, "" + resObj);
            DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.failed_load_stock_request_list) + ".\n" + resObj, 1);
            lblEmpty.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        });
    }

}
