/*
 * Shows the recipe categories fetched from the server and opens the recipe list for the one the
 * user taps. onCreate sets up the toolbar, then InitData prepares the RecyclerView and starts
 * RecipeCategoryRequest. That request runs an HTTP GET off the UI thread and hands its result to
 * onPostSuccess or to one of the onPostFailure overloads, which post their work back to the UI
 * thread. Search text from the toolbar goes to the adapter's filter, which exists only after a
 * successful load. The static context is shared: onCreate sets it to the application context, the
 * request constructor replaces it with the activity, and onDestroy resets it.
 */
package rms.printdaily.com.recipeapp.activity.recipe.manage.recipe;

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
import org.apache.http.HttpStatus;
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

/**
 * The activity of manage recipe category
 *
 */
public class ActivityManageRecipeCategory extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private static final int REQUEST_CODE = 1;
    /**
     * Tag for every Log.e call in this activity.
     */
    private static final String TAG = "ManageRecipeCategory";
    /**
     * Written by onCreate, by the request constructor and by onDestroy, so its value depends on
     * which of them ran last; it is read by the layout managers, the adapter, the toasts and the
     * request's field initializers.
     */
    private static Context context;

    //<editor-fold desc="Data Members">

    RecyclerView mRecyclerView = null;
    /**
     * Stays null until onPostSuccess runs, which is why both search listeners check it before
     * filtering.
     */
    RecipeCategoryRecyclerViewAdapter mAdapter = null;
    /**
     * Holds the list from the last successful response; it comes from Arrays.asList, so it has a
     * fixed size.
     */
    List<JsonRecipeCategoryObject> mDataset = null;
    /**
     * Shown in place of the list when the server returns no categories.
     */
    LinearLayout lblEmpty;

    // </editor-fold>

    // <editor-fold desc="Constructors">

    public ActivityManageRecipeCategory() {
        // Runs while the activity is being constructed, before onCreate and before any resource or
        // string is read.
        HelperLocale.updateConfig(this);
    }
    // </editor-fold>

    // Initialize the activity data members and ui components
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.select_a_category);
        // The application context is stored first; the request constructor later overwrites it
        // with this activity.
        context = this.getApplicationContext();
        setContentView(R.layout.activity_manage_recipe_category);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar has just installed the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack();
            }
        });

        InitControls();

        // Must follow setContentView, because InitData looks up views by id.
        InitData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only when the static field still points at this activity, which it does once the request
        // constructor has run, is it switched back to the application context.
        if (context == this) context = getApplicationContext();
    }

    // On press back button..
    @Override
    public void onBackPressed() {
        GoBack();
    }

    // <editor-fold desc="Menu">

    // Build search view
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manage_category_view, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Binds the search view to this component's searchable configuration and sends its text to
        // the listener methods below.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
        return true;
    }

    // Event on select menu item
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            // The search item is consumed here; every other item goes to the superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // </editor-fold>

    // <editor-fold desc="Search Query Listeners">

    // Event on change search query
    @Override
    public boolean onQueryTextChange(String query) {
        // Before the load finishes there is no adapter, so the text is dropped and is not applied
        // when the adapter is created later.
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }
        return false;
    }

    // Event on press to search key
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }
        // Returning false lets the SearchView carry out its default submit action as well as the
        // filtering.
        return false;
    }

    // </editor-fold>

    // <editor-fold desc="Initialize">

    // Initialize the data members and call for the request
    private void InitData() {
        setTitle(getString(R.string.select_a_category));

        mRecyclerView = findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        // A one-column start; onPostSuccess swaps in a grid when data arrives.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        lblEmpty = findViewById(R.id.empty_view);

        // Passes this activity, which the request constructor stores in the static context before
        // it builds the dialog.
        new RecipeCategoryRequest(this).execute();
    }

    private void InitControls() {

    }

    // </editor-fold>

    // Event on success of the request
    // Fill the collection and bind the adapter
    private void onPostSuccess(final List<JsonRecipeCategoryObject> resObj) {
        // Called from doInBackground on a worker thread, so all view changes are posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDataset = resObj;
                // An empty list still gets an adapter below, so search filtering works on it
                // without error.
                if (resObj.size() <= 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                } else {
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);

                    // Three spans per row, so for example 7 categories fill rows of 3, 3 and 1.
                    mRecyclerView.setLayoutManager(new GridLayoutManager(context, 3));
                }
                mAdapter = new RecipeCategoryRecyclerViewAdapter(mDataset, context, new RecipeCategoryRecyclerViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(final JsonRecipeCategoryObject item, int position) {
                        Intent intent = new Intent(ActivityManageRecipeCategory.this, ActivityManageRecipeList.class);

                        Bundle bundle = new Bundle();
                        // The tapped item's id is the only extra, under the key categoryId.
                        bundle.putString("categoryId", item.id);
                        intent.putExtras(bundle);

                        startActivity(intent);
                    }
                });
                mRecyclerView.setAdapter(mAdapter);
            }
        });
    }

    // Event on failure of the request
    // Error message in pop-up
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null body or missing message falls back to an empty string, so the toast shows
                // only the loading_failed text followed by ".\n".
                String message = (resObj != null && resObj.message != null) ? resObj.message : "";
                Log.e(TAG, message);
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    //Error message in pop-up
    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // String.valueOf turns a null exception message into the text "null" for the log.
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    //Get method to return to the previous page
    private void GoBack() {
        finish();
    }

    // <editor-fold desc="Request">

    /**
     * Request to get the recipe category list
     */
    private class RecipeCategoryRequest extends AsyncTask<String, String, String> {
        /**
         * Field initializers run before the constructor body, so this reads whatever the static
         * context held when the task was built.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "recipecategories/list";
        /**
         * The token is read from preferences once, when the task is built.
         */
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        RecipeCategoryRequest(ActivityManageRecipeCategory activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // The dialog cannot be dismissed by the user and stays up until onPostExecute.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        protected void onPostExecute(final String result) {
            // isDestroyed belongs to the outer activity; if it has been destroyed, the dismiss is
            // skipped.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /**
         * A status of 200 parses a JSON array and goes to onPostSuccess; any other status parses
         * an error object and goes to onPostFailure; any exception goes to the String overload. It
         * always returns null.
         */
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse httpResponse = httpClient.execute(httpGet);

                HttpEntity resEntity = httpResponse.getEntity();
                StatusLine status = httpResponse.getStatusLine();

                InputStream stream = resEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(stream);
                Gson gson = new GsonBuilder().create();

                if (status.getStatusCode() == HttpStatus.SC_OK) {
                    // If the body is JSON null or empty, fromJson returns null and Arrays.asList
                    // throws, which lands in the catch block below.
                    List<JsonRecipeCategoryObject> response = Arrays.asList(gson.fromJson(inputStreamReader, JsonRecipeCategoryObject[].class));
                    onPostSuccess(response);
                } else {
                    JsonErrorObject response = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(response);
                }

                stream.close();
            } catch (Exception ex) {
                onPostFailure(ex.getMessage());
            } finally {
                // Runs on every path, so each request shuts down its own client's connection
                // manager.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    // </editor-fold>
}
