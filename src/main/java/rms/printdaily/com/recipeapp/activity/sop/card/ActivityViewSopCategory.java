/*
 * Shows the SOP categories as a searchable list and opens the SOP list for the category tapped.
 * onCreate sets up the toolbar, and InitData finds the list and empty views and starts
 * SopCategoryRequest. That request fetches the categories over HTTP on a background thread and
 * passes the parsed list or the error to onPostSuccess or onPostFailure, which update the screen
 * on the UI thread. The adapter is created only on success, and until then the SearchView's text
 * filters nothing. The static context field is shared with the request task, which sets it to the
 * activity.
 */
package rms.printdaily.com.recipeapp.activity.sop.card;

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
import rms.printdaily.com.recipeapp.adapter.SopCategoryRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonSopCategoryObject;

public class ActivityViewSopCategory extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private static final int REQUEST_CODE = 1;
    private static final String TAG = "ViewSopCategory";
    /**
     * Static: onCreate sets it to the application context, SopCategoryRequest's constructor
     * replaces it with the activity, and onDestroy restores the application context only if it
     * still holds this activity.
     */
    private static Context context;
    LinearLayout lblEmpty;
    RecyclerView mRecyclerView = null;
    SopCategoryRecyclerViewAdapter mAdapter = null;
    /**
     * Stays null until onPostSuccess stores the list that the adapter is built on.
     */
    List<JsonSopCategoryObject> mDataset = null;


    public ActivityViewSopCategory() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.select_a_category);
        context = getApplicationContext();
        setContentView(R.layout.activity_manage_sop_category);

        // initialize the Toolbar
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
        // InitData looks up views in the layout, so it must follow setContentView.
        InitData();
    }

    @Override
    protected void onDestroy() {
        // Another instance's request may have replaced the shared reference, and in that case it
        // is left alone.
        if (context == this) context = getApplicationContext();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manage_category_view, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The SearchView is the action view of this menu's action_search item, and its query
        // callbacks come back to this activity.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {

            // Returns true to mark the search item handled, while the query text arrives through
            // the OnQueryTextListener methods.
            case R.id.action_search: {
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        // mAdapter is assigned only in onPostSuccess, so there is nothing to filter until the
        // categories have loaded. Returning false keeps SearchView's default handling.
        if (mAdapter != null) mAdapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        // Submitting applies the same filter as typing, and returning false lets SearchView carry
        // out its default submit action.
        if (mAdapter != null) mAdapter.getFilter().filter(query);
        return false;
    }

    private void InitControls() {

    }

    private void InitData() {
        setTitle(getString(R.string.select_a_category));

        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        // A single-column layout is set first, and onPostSuccess switches to a three-column grid
        // only when categories arrive.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        lblEmpty = (LinearLayout) findViewById(R.id.empty_view);

        // Passing this activity makes the task's constructor point the static context at it.
        new SopCategoryRequest(this).execute();

    }

    private void GoBack() {
        this.finish();
    }

    /**
     * Called from the background thread, so the view changes and the adapter creation are posted
     * to the UI thread.
     */
    private void onPostSuccess(final List<JsonSopCategoryObject> resObj) {

        runOnUiThread(new Runnable() {
            public void run() {

                mDataset = resObj;

                // An empty result hides the list, shows the empty view and keeps the single-column
                // layout. A non-empty one uses a three-column grid, so seven categories fill rows
                // of 3, 3 and 1.
                if (resObj.size() > 0) {
                    // hide empty
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mRecyclerView.setLayoutManager(new GridLayoutManager(context, 3));
                } else {
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                }

                // The adapter is created even for an empty list, so from here on mAdapter is
                // non-null and search filtering takes effect.
                mAdapter = new SopCategoryRecyclerViewAdapter(mDataset, context, new SopCategoryRecyclerViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(final JsonSopCategoryObject item, int position) {
                        // Each tap opens ActivityViewSopList with the tapped category's id under
                        // the categoryId key. The position argument is not used.
                        final Intent intent = new Intent(ActivityViewSopCategory.this, ActivityViewSopList.class);
                        final Bundle bundle = new Bundle();
                        bundle.putString("categoryId", item.id);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
                mRecyclerView.setAdapter(mAdapter);
            }
        });
    }

    private void onPostFailure(final JsonErrorObject resObj) {
        // Reading the message here means a null error body produces the text null instead of
        // throwing.
        final String message = resObj != null ? resObj.message : null;

        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(message));
                // The toast shows the loading_failed text, a period and a line break, then the
                // server's message, using the static context that the request set to this
                // activity.
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }


    private void onPostFailure(final String errorMessage) {

        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Its result type is unused: doInBackground returns null and reports through the activity's
     * callbacks, so onPostExecute only closes the dialog.
     */
    private class SopCategoryRequest extends AsyncTask<String, String, String> {

        /**
         * Field initializers run before the constructor body, so this reads context while it still
         * holds the application context set in onCreate.
         */
        final String SERVER_URL =  context.getString(R.string.apiURL) + "sopcategories/list/card";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        SopCategoryRequest(ActivityViewSopCategory activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // The user cannot dismiss the dialog, so it stays up until onPostExecute closes it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

        }

        @Override
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(final String... arg) {

            HttpClient httpClient = new DefaultHttpClient();
            try {

                HttpGet httpGet = new HttpGet(SERVER_URL);
                // The header is the word basic followed by the stored TOKEN preference, read when
                // the task was constructed.
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse httpResponse = httpClient.execute(httpGet);
                final HttpEntity entity = httpResponse.getEntity();
                StatusLine statusline = httpResponse.getStatusLine();

                InputStream is = entity.getContent();
                InputStreamReader isr = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();

                // Only status 200 is parsed as a category array, and any other status is read as a
                // JsonErrorObject body.
                if (statusline.getStatusCode() == HttpStatus.SC_OK) {

                    // process result;
                    final JsonSopCategoryObject[] resArr = gson.fromJson(isr, JsonSopCategoryObject[].class);
                    // The list keeps the server's order, because nothing sorts it before it
                    // reaches the adapter.
                    final List<JsonSopCategoryObject> resList = Arrays.asList(resArr);

                    onPostSuccess(resList);

                } else {
                    final JsonErrorObject resObj = gson.fromJson(isr, JsonErrorObject.class);
                    onPostFailure(resObj);
                }

                is.close();

            } catch (final Exception e) {
                // Network errors, unreadable JSON and exceptions thrown while handing off the
                // result all end here. A null message is shown as the text null.
                onPostFailure(e.getMessage());
            } finally {
                // Runs on every path, so the client's connections are released even when execute
                // or parsing throws.
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

}
