/*
 * Shows a searchable list of SOP categories loaded from a server and opens a form to add or edit
 * one. onCreate sets up the toolbar and calls InitData, which prepares the RecyclerView and starts
 * SopCategoryRequest. That task's worker thread parses the JSON reply and calls onPostSuccess or
 * one of the onPostFailure overloads, and each of these posts its work back to the UI thread to
 * build the adapter or show a toast. The static context field is shared by the activity and the
 * task, and returning from the form with RESULT_OK reloads the list.
 */
package rms.printdaily.com.recipeapp.activity.sop.manage.category;

import android.app.Activity;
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
import androidx.recyclerview.widget.GridLayoutManager;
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
import rms.printdaily.com.recipeapp.adapter.SopCategoryRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonSopCategoryObject;

public class ActivityManageSopCategories extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private static final String TAG = "ManageSopCategories";
    private static final int REQUEST_CODE = 1;
    /**
     * Starts as the application context in onCreate, then the request constructor replaces it with
     * this activity so the progress dialog gets an activity window; onDestroy puts the application
     * context back only if the field still points at this instance.
     */
    private static Context context;

    RecyclerView mRecyclerView = null;
    SopCategoryRecyclerViewAdapter mAdapter = null;
    List<JsonSopCategoryObject> mDataset = null;
    LinearLayout lblEmpty;

    /**
     * Runs in the constructor, so the locale update happens before onCreate inflates any layout or
     * resolves any string.
     */
    public ActivityManageSopCategories() { HelperLocale.updateConfig(ActivityManageSopCategories.this); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.select_a_category);
        context = getApplicationContext();
        setContentView(R.layout.activity_manage_category);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { GoBack(); }
        });

        InitControls();
        InitData();
    }
    /**
     * Reloads only when the form was opened with REQUEST_CODE and finished with RESULT_OK; a
     * cancelled form leaves the current list as it is.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) { InitData(); } }
    @Override public void onBackPressed() { GoBack(); }
    @Override protected void onDestroy() { if (context == this) context = getApplicationContext(); super.onDestroy(); }
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manage_category, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
        return true;
    }
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_new: { AddNew(); return true; }
            case R.id.action_search: { return true; }
            default: return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Each keystroke goes to the adapter's filter; until the first successful load mAdapter is
     * null, so typing has no effect.
     */
    @Override public boolean onQueryTextChange(String query) { if (mAdapter != null) { mAdapter.getFilter().filter(query); } return false; }
    @Override public boolean onQueryTextSubmit(String query) { if (mAdapter != null) { mAdapter.getFilter().filter(query); } return false; }

    private void InitControls() { }
    /**
     * Each call finds the views again and sets a linear layout manager, which onPostSuccess
     * replaces with a grid when rows arrive; every call also starts a new request with its own
     * progress dialog.
     */
    private void InitData() {
        setTitle(getString(R.string.manage_categories));
        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        lblEmpty = findViewById(R.id.empty_view);
        new SopCategoryRequest(ActivityManageSopCategories.this).execute();
    }
    private void AddNew() {
        Intent intent = new Intent(this, ActivityManageSopCategoryForm.class);
        Bundle bundle = new Bundle();
        // An empty categoryId opens the form for a new category, while a tapped item passes its
        // own id.
        bundle.putString("categoryId", "");
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CODE);
    }
    private void GoBack() { finish(); }

    private void onPostSuccess(final List<JsonSopCategoryObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                mDataset = resObj;
                // An empty reply hides the list and shows the empty view, but an adapter is still
                // built below, so later search input has an adapter to filter.
                if (resObj.size() <= 0) { mRecyclerView.setVisibility(View.GONE); lblEmpty.setVisibility(View.VISIBLE); }
                else { lblEmpty.setVisibility(View.GONE); mRecyclerView.setVisibility(View.VISIBLE); mRecyclerView.setLayoutManager(new GridLayoutManager(context, 3)); }
                mAdapter =  new SopCategoryRecyclerViewAdapter(mDataset, context, new SopCategoryRecyclerViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(final JsonSopCategoryObject item, int position) {
                        Intent intent = new Intent(ActivityManageSopCategories.this, ActivityManageSopCategoryForm.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("categoryId", item.id);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, REQUEST_CODE);
                    }
                });
                mRecyclerView.setAdapter(mAdapter);
            }
        });
    }
    private void onPostFailure(final JsonErrorObject resObj) {
        // A null error object yields a null message, which String.valueOf and string concatenation
        // both render as the text "null".
        final String message = resObj != null ? resObj.message : null;
        runOnUiThread(new Runnable() {
            @Override public void run() {
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }
    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private class SopCategoryRequest extends AsyncTask<String, String, String> {
        /**
         * Field initializers run before the constructor body, so this URL is built from whatever
         * context holds at that moment, not from the activity assigned below.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "sopcategories/list";
        /**
         * The stored token is sent as the Authorization header in the form "basic " followed by
         * the token.
         */
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        SopCategoryRequest(ActivityManageSopCategories activity) {
            // Overwrites the shared static field, so the toasts shown later also use this activity
            // as their context.
            context = activity;
            dialog = new ProgressDialog(context);
        }
        @Override protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        /**
         * Dismissing a dialog whose activity has already been destroyed can throw, because its
         * window is gone; the isDestroyed check avoids that, and the result string is unused since
         * doInBackground always returns null.
         */
        @Override protected void onPostExecute(final String success) { if (!isDestroyed() && dialog.isShowing()) { dialog.dismiss(); } }
        /**
         * Runs on a worker thread and reports results by calling the activity's callbacks
         * directly, which then hop to the UI thread themselves.
         */
        @Override protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet httppost = new HttpGet(SERVER_URL);
                httppost.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httppost);
                HttpEntity resEntiy = response.getEntity();
                StatusLine sl = response.getStatusLine();
                InputStream instream = resEntiy.getContent();
                InputStreamReader isr = new InputStreamReader(instream);
                Gson gson = new GsonBuilder().create();

                // Only status 200 is read as a category array; any other status has its body
                // parsed as a single error object. Network or parse exceptions go to the string
                // overload with the exception message, and the finally block shuts down the
                // client's connection manager on every path.
                if (sl.getStatusCode() == 200) {
                    // Arrays.asList returns a fixed-size list backed by the parsed array, so the
                    // dataset cannot grow or shrink in place.
                    List<JsonSopCategoryObject> list = Arrays.asList(gson.fromJson(isr, JsonSopCategoryObject[].class));
                    onPostSuccess(list);
                }
                else {
                    JsonErrorObject err = gson.fromJson(isr, JsonErrorObject.class);
                    onPostFailure(err);
                }
                instream.close();
            } catch (Exception e) { onPostFailure(e.getMessage()); }
            finally { httpClient.getConnectionManager().shutdown(); }
            return null;
        }
    }
}
