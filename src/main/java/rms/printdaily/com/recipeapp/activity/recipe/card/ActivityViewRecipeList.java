/*
 * Shows the recipes of one category as a searchable list and opens the chosen recipe in
 * ActivityViewRecipe. onCreate sets up the toolbar. InitData then reads the categoryId extra and
 * starts RecipeListRequest, which shows a blocking progress dialog and fetches the category's
 * recipes over HTTP on a worker thread. The task hands the parsed result to onPostSuccess or to
 * one of the onPostFailure overloads, and each of these posts its view work to the UI thread.
 * onPostSuccess keeps only public, approved recipes and installs a new adapter, whose filter the
 * SearchView callbacks drive. When the opened recipe screen returns RESULT_OK, the list is fetched
 * again.
 */
package rms.printdaily.com.recipeapp.activity.recipe.card;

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
import rms.printdaily.com.recipeapp.adapter.RecipeRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonRecipeObject;

public class ActivityViewRecipeList extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private final static String TAG = "ViewRecipeList";
    /**
     * Request code for ActivityViewRecipe; only a RESULT_OK reply with this code triggers a reload
     * of the list.
     */
    private final static int REQUEST_CODE = 1;
    /**
     * Shared with RecipeListRequest: onCreate sets it to the application context, the task's
     * constructor replaces it with the activity so a ProgressDialog can be built from it, and
     * onDestroy puts the application context back.
     */
    private static Context context;

    RecyclerView mRecyclerView = null;
    RecipeRecyclerViewAdapter mAdapter = null;
    LinearLayout lblEmpty;
    List<JsonRecipeObject> mDataset = null;
    String mCategoryId = "";

    public ActivityViewRecipeList() {
        HelperLocale.updateConfig(ActivityViewRecipeList.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.select_a_recipe);

        context = getApplicationContext();
        setContentView(R.layout.activity_manage_recipe_list);

        InitControls();
        InitData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets only when the task last pointed the static field at this instance, so the field
        // stops referring to a finished activity.
        if (context == this) context = getApplicationContext();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Re-reads the same categoryId extra and starts a new request; its result replaces
                // mDataset and the adapter instead of updating them.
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manage_recipe_view, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Ties the SearchView to this activity's searchable configuration; the typed text also
        // reaches this class through the listener set next.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returning true stops the search item's click here; other items, including Home, go to
        // the superclass.
        if (id == R.id.action_search) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Before the first successful response mAdapter is null, so typed text filters nothing.
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }
        // Returning false tells SearchView that the listener did not fully handle the change.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }
        // Returning false lets SearchView also run its default submit action.
        return false;
    }

    private void InitControls() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow and the back key both just finish this activity through GoBack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack();
            }
        });
    }

    private void InitData() {
        Bundle extras = getIntent().getExtras();
        // Requires the launching intent to carry extras; otherwise getExtras returns null and this
        // line throws.
        mCategoryId = extras.getString("categoryId");

        setTitle(getString(R.string.select_a_recipe));

        //Get screen elements
        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);

        // Set the layout manager to your recycler view
        LinearLayoutManager manager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(manager);
        lblEmpty = (LinearLayout)findViewById(R.id.empty_view);

        // Check if user can only view owned recipie
        boolean isViewOwnRecipe = false;
        HelperPrefs prefs = new HelperPrefs(context);
        isViewOwnRecipe = HelperPrefs.GetPrefBool("VIEWOWNRECIPE");

        // Get recipes of the category
        new RecipeListRequest(ActivityViewRecipeList.this).execute(mCategoryId);
    }

    private void GoBack(){
        finish();
    }

    // Process results after successful request
    private void onPostSuccess(final List<JsonRecipeObject> resObj) {
        // Called from the task's worker thread, so all view work is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Create list of public, approved recipes
                mDataset = new ArrayList<JsonRecipeObject>();

                for (JsonRecipeObject myObj : resObj) {
                    // Both flags must be true: of three recipes where one is private and one is
                    // unapproved, only one is shown.
                    if(myObj.isPublic && myObj.isApproved){
                        mDataset.add(myObj);
                    }
                }

                // Visibility is decided from the size of the shown list, mDataset, not from the
                // unfiltered response.
                if(mDataset.size() <= 0){
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                }
                else{
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }

                // Set up the recipe adapter
                mAdapter = new RecipeRecyclerViewAdapter(mDataset, context, new RecipeRecyclerViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(final JsonRecipeObject item, int position) {
                        // Create intent to send values to next page
                        Intent intent = new Intent(ActivityViewRecipeList.this, ActivityViewRecipe.class);
                        Bundle extras = new Bundle();
                        extras.putString("recipeId", item.id);
                        extras.putString("recipeName", item.name);
                        // A recipe without a production quantity is passed on as "1"; all values
                        // travel as strings.
                        extras.putString("productionQuantity", item.productionQuantity == null ? "1" : item.productionQuantity);
                        extras.putString("uomName", item.uomName);
                        intent.putExtras(extras);
                        // Started for a result so that onActivityResult can reload the list when
                        // REQUEST_CODE comes back.
                        startActivityForResult(intent, REQUEST_CODE);
                    }
                });
                mRecyclerView.setAdapter(mAdapter);
            }
        });
    }

    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null error object or message gives an empty detail, so the toast still shows
                // the generic loading-failed text.
                String message = (resObj != null && resObj.message != null) ? resObj.message : "";
                Log.e(TAG, message);
                Toast.makeText(ActivityViewRecipeList.context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // errorMessage comes from an exception and may be null; String.valueOf, and
                // concatenation in the toast, turn it into the text "null".
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(ActivityViewRecipeList.context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    // Fetches the recipe list of a category
    private class RecipeListRequest extends AsyncTask<String, String, String> {
        /**
         * Field initializers run before the constructor body, so this reads the context set in
         * onCreate; the full URL is this base plus the category id passed to execute.
         */
        final String SERVER_URL = ActivityViewRecipeList.context.getString(R.string.apiURL) + "recipes/list/card/";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = ActivityViewRecipeList.this.getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        RecipeListRequest(ActivityViewRecipeList activity) {
            ActivityViewRecipeList.context = activity;
            dialog = new ProgressDialog(ActivityViewRecipeList.context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // Neither the back key nor an outside touch closes it, so the user waits until
            // onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String success) {
            // Runs on the UI thread after doInBackground returns, by which time the success or
            // failure handler has already posted its UI work; the isDestroyed check avoids
            // touching the dialog of a destroyed activity.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... arg) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet get = new HttpGet(SERVER_URL + arg[0]);

                get.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = httpClient.execute(get);
                HttpEntity resEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = resEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();
                // A 200 body is parsed as an array of recipes and any other status as one error
                // object; a body that does not match throws and is reported through the String
                // overload.
                if (statusLine.getStatusCode() == 200) {
                    List<JsonRecipeObject> myObjs = Arrays.asList(gson.fromJson(inputStreamReader, JsonRecipeObject[].class));
                    onPostSuccess(myObjs);
                } else {
                    JsonErrorObject myObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(myObj);
                }
                // Skipped when parsing throws; the shutdown in finally still runs.
                inputStream.close();
            } catch (Exception ex) {
                onPostFailure(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            // The return value is unused: results reach the activity through the onPost methods,
            // and onPostExecute only closes the dialog.
            return null;
        }
    }
}
