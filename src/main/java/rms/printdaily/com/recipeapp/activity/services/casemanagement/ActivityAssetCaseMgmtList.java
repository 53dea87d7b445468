/*
 * Shows service cases fetched from the API and lets the user switch between unassigned, open and
 * closed cases and filter the loaded list by text. Each load creates an AsyncTask that sends an
 * authorized HTTP GET to servicecases/casemanagement/<status> behind a blocking progress dialog.
 * The task parses the JSON array off the UI thread and passes it to onPostSuccess, which swaps the
 * adapter and toggles the empty view on the UI thread. Tapping a case opens the detail screen for
 * a result, and a RESULT_OK answer reloads the open cases.
 */
package rms.printdaily.com.recipeapp.activity.services.casemanagement;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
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
import rms.printdaily.com.recipeapp.adapter.AssetCaseListRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonAssetCase;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;

public class ActivityAssetCaseMgmtList extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * onCreate sets this to the application context, and each AssetCaseListRequest constructor
     * points it at the activity. onDestroy resets it only if it still refers to this instance, so
     * the static field does not keep a destroyed activity.
     */
    private static Context context;

    private static final String TAG = "AssetCaseMgmtList";
    /**
     * Sent with startActivityForResult for the detail screen, and onActivityResult reacts only to
     * this code.
     */
    private static final int REQUEST_CODE = 1;

    RecyclerView mRecyclerView = null;
    AssetCaseListRecyclerViewAdapter mAdapter = null;
    /**
     * mAdapter stays null until the first successful load, which is why both search callbacks
     * check it.
     */
    List<JsonAssetCase> mDataset = null;

    LinearLayout lblEmpty;

    public ActivityAssetCaseMgmtList() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.case_management);

        context = getApplicationContext();
        setContentView(R.layout.activity_asset_case_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack();
            }
        });

        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads only on RESULT_OK. InitData requests "open" again, so a list showing closed or
        // unassigned cases switches back to open ones.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            InitData();
        }
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (context == this) context = getApplicationContext();
    }

    private void GoBack() {
        finish();
    }

    private void InitControls() {
    }

    /**
     * Runs from onCreate and after each RESULT_OK from the detail screen. Each run rebinds the
     * list and empty views and sets a new layout manager before starting the default load.
     */
    private void InitData() {
        mRecyclerView =  findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(mLayoutManager);
        lblEmpty =  findViewById(R.id.empty_view);
        new AssetCaseListRequest(this).execute("open");     // by default show open cases
    }

    private class AssetCaseListRequest extends AsyncTask<String, String, String> {

        /**
         * Initializers run before the constructor body, so this uses the context as it was before
         * the reassignment below. The status given to execute is appended later, e.g. "closed"
         * gives apiURL + "servicecases/casemanagement/closed".
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "servicecases/casemanagement/";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading_cases) + "...";
        private ProgressDialog dialog;

        AssetCaseListRequest(ActivityAssetCaseMgmtList activity) {
            // Points the static context at the activity, so the dialog and the later toasts and
            // adapter use it.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            // this runs on UI; block the UI with a spinner and a message
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // Skips the dismiss once the activity is destroyed. The result is always null.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                // Expects the status segment as the first argument to execute.
                HttpGet httpGet = new HttpGet(SERVER_URL + params[0]);

                httpGet.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity responseEntity = response.getEntity();

                StatusLine responseStatus = response.getStatusLine();
                InputStream inputStream = responseEntity.getContent();
                // The inner finally closes the stream whether parsing succeeds or throws. The
                // outer catch turns any exception, including JSON errors, into
                // onPostFailure(String).
                try {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                if (responseStatus.getStatusCode() == HttpURLConnection.HTTP_OK) {    // http status code 200 means success
                    // Gson reads the whole array, and Arrays.asList wraps it in a fixed-size list.
                    // A body of "[]" gives size 0 and the empty view.
                    List<JsonAssetCase> assetcases = Arrays.asList(gson.fromJson(inputStreamReader, JsonAssetCase[].class));
                    ActivityAssetCaseMgmtList.this.onPostSuccess(assetcases);
                } else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    ActivityAssetCaseMgmtList.this.onPostFailure(resObj);
                }
                } finally {
                    inputStream.close();
                }
            } catch (Exception ex) {
                ActivityAssetCaseMgmtList.this.onPostFailure(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_service_case_management_list, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Configure the search info and add any event listeners...
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Binds the view to this component's searchable info. Typed and submitted text comes back
        // to onQueryTextChange and onQueryTextSubmit here.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_show_unassigned:
                // Each menu choice starts a new task with its status segment, and a successful
                // load replaces the list shown.
                new AssetCaseListRequest(this).execute("unassigned");
                return true;
            case R.id.action_show_open:
                new AssetCaseListRequest(this).execute("open");
                return true;
            case R.id.action_show_closed:
                new AssetCaseListRequest(this).execute("closed");
                return true;
            case R.id.action_search:
                // Consumed here, since the expanded SearchView does the actual work.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // the adapter exists only after a list was loaded
        if (mAdapter != null) {
            mAdapter.getFilter().filter(newText);
        }
        // Returning false leaves the SearchView free to run its default handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }
        return false;
    }

    private void onPostSuccess(final List<JsonAssetCase> resObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                mDataset = resObj;
                // The list is shown, or the empty view replaces it when the list has no items.
                if(resObj.size() <= 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                } else {
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
                // A new adapter is built on each load from the returned list and the static
                // context.
                mAdapter = new AssetCaseListRecyclerViewAdapter(mDataset, context, new AssetCaseListRecyclerViewAdapter.OnItemClickListener(){
                    @Override public void onItemClick(final JsonAssetCase item, int position) {
                        Intent intent = new Intent(ActivityAssetCaseMgmtList.this, ActivityAssetCaseDetail.class);
                        Bundle bnd = new Bundle();
                        // The case id is passed under the key "logdeId" exactly as spelled, so the
                        // reading side must use the same key.
                        bnd.putString("logdeId", item.id);
                        intent.putExtras(bnd);
                        startActivityForResult(intent, REQUEST_CODE);
                    }
                });
                mRecyclerView.setAdapter(mAdapter);
            }
        });
    }

    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                // A null body or a missing message field gives empty text, so the toast reads the
                // loading_failed label, ".", a newline, and nothing more.
                String message = (resObj == null || resObj.message == null) ? "" : resObj.message;
                Log.e(TAG, message);
                Toast.makeText(ActivityAssetCaseMgmtList.context, ActivityAssetCaseMgmtList.this.getString(R.string.loading_failed) + "." + "\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                // An exception message can be null. String.valueOf gives Log.e the text "null",
                // and the toast shows the same text.
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(ActivityAssetCaseMgmtList.context, ActivityAssetCaseMgmtList.this.getString(R.string.loading_failed) + "." + "\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
}
