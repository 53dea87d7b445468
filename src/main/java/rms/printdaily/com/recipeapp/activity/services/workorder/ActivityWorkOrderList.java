/*
 * Shows the open work orders fetched from the server in a searchable list. onCreate sets up the
 * toolbar and calls InitData, which binds the RecyclerView and starts WorkOrderListRequest. That
 * task GETs the list off the main thread and hands it to onPostSuccess, or an error to an
 * onPostFailure overload, and each of these switches to the main thread. onPostSuccess builds the
 * adapter that search queries filter and whose item clicks open the detail screen. Both the detail
 * screen and the scan action are started for a result, and a RESULT_OK return from either reloads
 * the list through InitData.
 */
package rms.printdaily.com.recipeapp.activity.services.workorder;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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
import rms.printdaily.com.recipeapp.activity.asset.management.ActivityAssetQuickCreate;
import rms.printdaily.com.recipeapp.adapter.WorkOrderListAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonWorkOrder;

public class ActivityWorkOrderList extends AppCompatActivity implements SearchView.OnQueryTextListener
{
    private static final String TAG = "WorkOrderList";
    /**
     * Used for both the detail screen and the quick-create screen. onActivityResult therefore
     * cannot tell them apart and reloads after either returns RESULT_OK.
     */
    private static final int REQUEST_CODE = 1;

    /**
     * Set to the application context in onCreate, then to this activity by the request
     * constructor. It is static, so all instances of the class share it.
     */
    private static Context context = null;
    LinearLayout lblEmpty;
    RecyclerView mRecyclerView = null;
    WorkOrderListAdapter mAdapter = null;
    /**
     * Holds the last successful result, replaced on every reload.
     */
    List<JsonWorkOrder> mDataset = null;

    /**
     * HelperLocale.updateConfig runs during construction, before onCreate.
     */
    public ActivityWorkOrderList() {HelperLocale.updateConfig(this);}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.work_orders);
        context = getApplicationContext();
        setContentView(R.layout.activity_workorder_list);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { GoBack(); }
        });

        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results other than RESULT_OK, including a cancelled child screen, leave the current list
        // as it is.
        if (requestCode == REQUEST_CODE)
        {
            if (resultCode == RESULT_OK) {
                InitData();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        GoBack();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (context == this) context = getApplicationContext();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_workorder_list, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Connects the toolbar search view to this activity's searchable configuration and routes
        // text changes to this class.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.action_scan : LaunchQuickCreate(); return true;
            // Consumed with no action; expanding the search field is left to its action view.
            case R.id.action_search: return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        // Filtering is skipped until the first successful load has created the adapter.
        if (mAdapter != null) mAdapter.getFilter().filter(newText);
        // Returning false lets the SearchView carry on with its default handling as well.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String newText)
    {
        if (mAdapter != null) mAdapter.getFilter().filter(newText);
        return false;
    }

    private void InitControls()
    {
    }

    private void InitData()
    {
        // InitData runs again on every reload, so the view lookup and a new layout manager are
        // redone each time before the new request starts.
        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        lblEmpty = (LinearLayout) findViewById(R.id.empty_view);

        WorkOrderListRequest requestItems = new WorkOrderListRequest(this);
        requestItems.execute();
    }

    private void GoBack()
    {
        finish();
    }

    private class WorkOrderListRequest extends AsyncTask<String, String, String>
    {
        /**
         * Built in a field initializer, which runs before the constructor body, so it reads
         * context as it stands at construction time.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "serviceworks/list/open";
        /**
         * The token is read once per request, so a reload picks up a changed preference.
         */
        final String TOKEN = HelperPrefs.GetPref("TOKEN");

        final String DIALOG_MSG = "Loading Work Orders...";
        private ProgressDialog dialog;

        WorkOrderListRequest(ActivityWorkOrderList activity)
        {
            // Pointing the shared context at the activity first gives the ProgressDialog an
            // activity to attach to.
            ActivityWorkOrderList.context = activity;
            dialog = new ProgressDialog(ActivityWorkOrderList.context);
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
            // Dismissal is skipped once the activity has been destroyed or the dialog is already
            // gone.
            if (!isDestroyed() && dialog.isShowing()) { dialog.dismiss(); }
        }

        @Override
        protected String doInBackground(String... params)
        {
            HttpClient httpClient = new DefaultHttpClient();
            try
            {

                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                StatusLine status = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                InputStreamReader inputReader = new InputStreamReader(inputStream);

                Gson gson = new GsonBuilder().create();

                // A 200 response is parsed as an array of work orders, and any other status as an
                // error object.
                if(status.getStatusCode() == 200) {
                    JsonWorkOrder[] postArray = (gson.fromJson(inputReader, JsonWorkOrder[].class));
                    List<JsonWorkOrder> list = Arrays.asList(postArray);
                    onPostSuccess(list);
                } else {
                    JsonErrorObject postArray = (gson.fromJson(inputReader, JsonErrorObject.class));
                    onPostFailure(postArray);
                }

                inputStream.close();
            }
            catch (Exception ex)
            {
                // Covers network failures, parse errors and a null parse result from
                // Arrays.asList, all reported through the string overload.
                onPostFailure(ex.getMessage());
            }
            finally
            {
                // Runs on every path, so the client's connections are always shut down after the
                // request.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private void LaunchQuickCreate()
    {
        // Started for a result so that a RESULT_OK from quick create reloads the list.
        startActivityForResult(new Intent(this, ActivityAssetQuickCreate.class), REQUEST_CODE);
    }

    private void onPostSuccess(final List<JsonWorkOrder> resObj)
    {
        ActivityWorkOrderList.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDataset = resObj;
                // An empty result hides the list and shows the empty panel, while a non-empty one
                // does the reverse.
                if (mDataset.size() <= 0)
                {
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                } else {
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
                // The adapter is created even for an empty list, so later search input has a
                // filter to use.
                mAdapter = new WorkOrderListAdapter(mDataset, context, new WorkOrderListAdapter.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(final JsonWorkOrder item, int position)
                    {
                        final Intent intent = new Intent(ActivityWorkOrderList.this, ActivityWorkOrderDetail.class);
                        final Bundle bundle  = new Bundle();
                        // Passes the clicked order's id and number, which the detail screen reads
                        // as its "workId" and "workNo" extras.
                        bundle.putString("workId", item.id);
                        bundle.putString("workNo", item.workNo);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, REQUEST_CODE);
                    }
                });
                mRecyclerView.setAdapter(mAdapter);
            }
        });
    }

    private void onPostFailure(final JsonErrorObject resObj)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A missing error body or message gives an empty text after the localized failure
                // prefix.
                String message = (resObj == null || resObj.message == null) ? "" : resObj.message;
                Log.e(TAG, message);
                Toast.makeText(context, getString(R.string.loading_failed) +".\n"+ message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure(final String errorMessage)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                // A null message is concatenated as "null" into the toast text.
                Toast.makeText(context, getString(R.string.loading_failed)+ ".\n"+ errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
}
