/*
 * Loads the recipe categories from the server and shows them in a list, with an empty-state view
 * when the server returns none. InitData sets up a single-column list and starts
 * RecipeCategoryRequest. Its worker thread hands the parsed result to onPostSuccess or
 * onPostFailure, which switch to the UI thread. The search box filters the loaded categories
 * through the adapter's filter. Tapping a category opens ActivityViewRecipeList with that
 * category's id. The static context follows the same pattern as in the recipe screen: the
 * application context after onCreate, and the activity once the request task is constructed.
 */
package rms.printdaily.com.recipeapp.activity.recipe.card;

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
import rms.printdaily.com.recipeapp.adapter.RecipeCategoryRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonRecipeCategoryObject;

public class ActivityViewRecipeCategory extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private static final String TAG = "ViewRecipeCategory";
    private static final int REQUEST_CODE = 1;

    /**
     * Reset in onDestroy only if it still points at this instance, so the static field does not
     * keep a destroyed activity.
     */
    private static Context context;
    RecyclerView mRecyclerView = null;
    RecipeCategoryRecyclerViewAdapter mAdapter = null;
    List<JsonRecipeCategoryObject> mDataset = null;
    /**
     * This view is shown instead of the list when the server returns no categories.
     */
    LinearLayout lblEmpty;

    public ActivityViewRecipeCategory() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.select_a_category);
        // Assigned before InitData builds the request task, because the task's URL initializer
        // reads it.
        context = getApplicationContext();
        setContentView(R.layout.activity_manage_recipe_category);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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
    protected void onDestroy() {
        super.onDestroy();
        if (context == this) context = getApplicationContext();
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manage_category_view, menu);
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The search action view sends every query change and submit back to this activity.
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The search item is reported as handled here, since its action view does the work. Other
        // items, such as home, go to the default handling.
        if (id == R.id.action_search) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // The adapter exists only after the first successful load, so typing before then is
        // ignored. Returning false leaves the search view to its default behavior.
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting applies the same filter as typing. Returning false lets the search view
        // perform its default submit action.
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }
        return false;
    }

    private void InitControls() {
    }

    private void InitData() {
        setTitle(getString(R.string.select_a_category));

        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        // A one-column linear layout is used until data arrives. It is replaced with a grid only
        // when the list is not empty.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        lblEmpty = (LinearLayout)findViewById(R.id.empty_view);

        // The constructor of this request replaces the shared context with this activity.
        new RecipeCategoryRequest(this).execute();
    }

    private void GoBack() { finish(); }

    /**
     * Called from the worker thread. The runnable does all view work on the UI thread.
     */
    private void onPostSuccess(final List<JsonRecipeCategoryObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDataset = resObj;

                // An empty result hides the list and shows the empty view.
                if (resObj.size() <= 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                } else {
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);

                    // Three columns per row, so 7 categories, for example, take three rows of 3, 3
                    // and 1.
                    mRecyclerView.setLayoutManager(new GridLayoutManager(context, 3));
                }

                // The adapter is created and attached even for an empty list, so the search filter
                // has an adapter to work with after any successful load.
                mAdapter = new RecipeCategoryRecyclerViewAdapter

                        (mDataset, context, new RecipeCategoryRecyclerViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(final JsonRecipeCategoryObject item, int position) {
                        Intent recipeList = new Intent(ActivityViewRecipeCategory.this, ActivityViewRecipeList.class);

                        Bundle bundle = new Bundle();
                        // The chosen category's id is the only extra passed to the next screen.
                        bundle.putString("categoryId", item.id);
                        recipeList.putExtras(bundle);

                        startActivity(recipeList);
                    }
                });

                mRecyclerView.setAdapter(mAdapter);
            }
        });
    }

    /**
     * A non-200 answer leaves the list and the empty view as they were. Only a toast with the
     * server's message, or an empty string, is shown.
     */
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = (resObj != null && resObj.message != null) ? resObj.message : "";
                Log.e(TAG, message);
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Exception path. A null message appears as "null" in the log and the toast.
     */
    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    //region class RecipeCategoryRequest extends AsyncTask<String, String, String>
    private class RecipeCategoryRequest extends AsyncTask<String, String, String> {
        /**
         * The endpoint is fixed and takes no parameters. It is resolved through the shared context
         * before the constructor replaces it.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "recipecategories/list/card";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        RecipeCategoryRequest(ActivityViewRecipeCategory activity) {
            // The activity context is needed to build the ProgressDialog, and it is used by the
            // later toasts.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @SuppressWarnings("deprecation")
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // The dialog is dismissed only while the activity is alive and the dialog is still
            // shown.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            InputStream content;
            InputStreamReader inputStreamReader;

            HttpClient client = new DefaultHttpClient();
            try {
                HttpGet request = new HttpGet(SERVER_URL);
                request.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse execute = client.execute(request);
                HttpEntity entity = execute.getEntity();
                StatusLine statusLine = execute.getStatusLine();
                content = entity.getContent();
                inputStreamReader = new InputStreamReader(content);
                Gson gson = new GsonBuilder().create();

                // Only status 200 is parsed as a category array. Any other status has its body
                // read as an error object.
                if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    JsonRecipeCategoryObject[] list = gson.fromJson(inputStreamReader, JsonRecipeCategoryObject[].class);
                    onPostSuccess(Arrays.asList(list));
                } else {
                    JsonErrorObject errorObject = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(errorObject);
                }

                content.close();
            } catch (Exception ex) {
                // Network and parse failures are both reported through the string overload.
                onPostFailure(ex.getMessage());
            } finally {
                // Runs after success or failure, so the client never outlives its single request.
                client.getConnectionManager().shutdown();
            }

            return null;
        }
    }
    //endregion
}
