/*
 * Lists the S.O.P.s of one category, filters them from a search box, and opens the S.O.P. form to
 * add or edit one. InitData reads categoryId from the intent, looks up the views and starts
 * SopListRequest, whose background GET passes a parsed S.O.P. array to onPostSuccess or an error
 * to onPostFailure; both post to the UI thread. onPostSuccess copies the result into a new list
 * and builds a new adapter, which the search callbacks then filter. A form that returns RESULT_OK
 * on REQUEST_CODE triggers a full reload.
 */
package rms.printdaily.com.recipeapp.activity.sop.manage.sop;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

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
import rms.printdaily.com.recipeapp.adapter.SopRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonSopObject;

public class ActivityManageSopList extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private static final String TAG = "ManageSopList";
    private static final int REQUEST_CODE = 1;
    /**
     * onCreate sets this to the application context, SopListRequest replaces it with the activity
     * for its dialog, and onDestroy restores the application context.
     */
    private static Context context;

    RecyclerView mRecyclerView = null;
    SopRecyclerViewAdapter mAdapter = null;
    List<JsonSopObject> mDataset = null;
    LinearLayout lblEmpty;

    /**
     * Set from the intent on every load; sent as the last URL segment of the list request and
     * passed on to the form.
     */
    String mCategoryId = "";



    /**
     * Runs at construction, before onCreate and any resource lookup.
     */
    public ActivityManageSopList() {
        HelperLocale.updateConfig(this);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_manage_sop_list);

        context = this.getApplicationContext();
        setContentView(R.layout.activity_manage_sop_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack();
            }
        });

        InitControls();
        // View lookups happen in InitData, so InitControls has nothing to do before it.
        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A form that was cancelled, or any other request code, leaves the list unchanged.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            InitData();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the static context from still referring to this activity after it is destroyed.
        if (context == this) context = getApplicationContext();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manage_sop, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        // Query changes and submits both go to this activity's filter callbacks.
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_new:
                AddNew();
                return true;
            // The search item is claimed here so it does not fall through to the default handling.
            case R.id.action_search:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing before the first successful load is ignored because no adapter exists yet;
        // returning false leaves the search view's default handling in place.
        if (mAdapter != null) mAdapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting filters the same way as typing, so the list already shows the result when the
        // query is submitted.
        if (mAdapter != null) mAdapter.getFilter().filter(query);
        return false;
    }



    private void InitControls() {

    }

    private void InitData() {
        // The views are looked up again on each load, so a reload after onActivityResult works on
        // the same views.
        mCategoryId = getIntent().getExtras().getString("categoryId");

        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        lblEmpty = (LinearLayout) findViewById(R.id.empty_view);

        SopListRequest SopRequest = new SopListRequest(this);
        // The category id goes to the task as params[0] rather than through a field.
        SopRequest.execute(mCategoryId);
    }

    private void AddNew() {
        // A new S.O.P. is opened with the category and an empty recipeId; editing an item passes
        // its sopId instead.
        Intent intent = new Intent(this, ActivityManageSopForm.class);
        Bundle b = new Bundle();
        b.putString("categoryId", mCategoryId);
        b.putString("recipeId", "");
        intent.putExtras(b);
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void GoBack() {
        finish();
    }

    /**
     * Called from the request's background thread; all view work runs on the UI thread.
     */
    private void onPostSuccess(final List<JsonSopObject> resObj) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                // Copies the fixed-size Arrays.asList result into a growable list owned by this
                // activity.
                mDataset = new ArrayList<>();
                for (JsonSopObject item : resObj) {
                    mDataset.add(item);
                }
                // An empty result hides the list and shows the empty layout; the adapter is still
                // created, so search keeps working.
                if (resObj.size() <= 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                }
                else {
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }

                // A new adapter per load, so a filter typed earlier is not carried over to the new
                // list.
                mAdapter = new SopRecyclerViewAdapter(mDataset, context, new SopRecyclerViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(final JsonSopObject item, int position) {
                        Intent intent = new Intent(ActivityManageSopList.this, ActivityManageSopForm.class);
                        Bundle b = new Bundle();
                        b.putString("categoryId", mCategoryId);
                        b.putString("sopId", item.id);
                        intent.putExtras(b);
                        startActivityForResult(intent, REQUEST_CODE);
                    }
                });
                mRecyclerView.setAdapter(mAdapter);
            }
        });
    }

    private void onPostFailure(final JsonErrorObject resObj) {
        // A body that did not parse gives a null object, and the null message prints as "null".
        final String message = resObj != null ? resObj.message : null;
        this.runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }



    /**
     * Used for exceptions, whose message may itself be null.
     */
    private void onPostFailure(final String errorMessage) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private class SopListRequest extends AsyncTask<String, String, String> {
        /**
         * Field initializers run before the constructor body, so this uses the context from before
         * the swap below.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "sops/list/";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        SopListRequest(ActivityManageSopList activity) {
            ActivityManageSopList.context = activity;
            // ProgressDialog needs an activity context to show its window.
            dialog = new ProgressDialog(ActivityManageSopList.context);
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
        protected void onPostExecute(final String success) {
            // Skips dismissing when the activity is already destroyed.
            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // A new client per request; its connection manager is shut down in finally on every
            // path.
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL + params[0]);
                httpGet.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = httpclient.execute(httpGet);
                HttpEntity entity = response.getEntity();

                StatusLine status = response.getStatusLine();
                InputStream ins = entity.getContent();
                InputStreamReader inr = new InputStreamReader(ins);
                Gson gson = new GsonBuilder().create();
                // Only 200 is read as a list; any other status is parsed as an error object.
                if (status.getStatusCode() == 200) {
                    List<JsonSopObject> resObj = Arrays.asList(gson.fromJson(inr, JsonSopObject[].class));
                    ActivityManageSopList.this.onPostSuccess(resObj);
                } else {
                    JsonErrorObject resObj = gson.fromJson(inr, JsonErrorObject.class);
                    ActivityManageSopList.this.onPostFailure(resObj);
                }
                ins.close();
            } catch (Exception e) {
                // Network, parse and stream errors, including a null body that Arrays.asList
                // rejects, all show the loading-failed toast.
                ActivityManageSopList.this.onPostFailure(e.getMessage());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }
    }
}
