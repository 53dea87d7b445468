/*
 * Lists recipe categories fetched from the server and lets the user filter them from a search box,
 * open one for editing or add a new one. onCreate sets up the toolbar and calls InitData, which
 * prepares the list and starts RecipeCategoryRequest. That task shows a blocking progress dialog,
 * runs an authenticated GET on a background thread, and passes the parsed list or the error to
 * onPostSuccess or an onPostFailure overload, each of which posts its work back to the UI thread.
 * Adding and editing both open ActivityManageCategoryForm for a result, and a RESULT_OK return
 * reloads the list.
 */
package rms.printdaily.com.recipeapp.activity.recipe.manage.category;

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
 * Acts as its own query listener, so text typed in the search box is passed straight to the
 * adapter's filter.
 */
public class ActivityManageCategories extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private static final String TAG = "ManageCategories";
    /**
     * Shared by the add and edit launches; onActivityResult reloads only for this code.
     */
    private static final int REQUEST_CODE = 1;

    RecyclerView mRecyclerView = null;
    RecipeCategoryRecyclerViewAdapter mAdapter = null;
    List<JsonRecipeCategoryObject> mDataset = null;
    LinearLayout lblEmpty;

    /**
     * Starts as the application context set in onCreate, then the RecipeCategoryRequest
     * constructor replaces it with this activity, so the dialog, toasts and adapters all use the
     * activity. onDestroy resets it only while it still refers to this activity.
     */
    private static Context context = null;

    public ActivityManageCategories(){
        // Runs at construction, before onCreate.
        HelperLocale.updateConfig(ActivityManageCategories.this);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.select_a_category);

        // Must be set before InitData, because the RecipeCategoryRequest constructor reads the API
        // URL through this static field.
        context = this.getApplicationContext();

        setContentView(R.layout.activity_manage_category);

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

        InitData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (context == this) context = getApplicationContext();
    }

    /**
     * Only a RESULT_OK return from the form refetches the list; a cancelled form leaves the
     * current list as it is.
     */
    public void onActivityResult(int requestCode,int resCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (resCode == RESULT_OK) {
                InitData();
            }
        }
    }

    @Override public void onBackPressed() {
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manage_category, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.action_new:
                AddNew();
                break;
            // Selecting the search item needs no action here; the event is consumed and its
            // SearchView handles input.
            case R.id.action_search:
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // mAdapter stays null until the first successful load, so text typed before then is
        // ignored.
        if (mAdapter != null) {
            mAdapter.getFilter().filter(newText);
        }
        // Returning false leaves the SearchView to apply its default handling as well.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }
        return false;
    }

    /**
     * Called from onCreate and after every successful form return; each call starts a new request.
     * The linear layout set here stays in place only when the result is empty, since onPostSuccess
     * switches to a grid otherwise.
     */
    private void InitData(){
        setTitle(getString(R.string.manage_categories));

        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        lblEmpty = (LinearLayout) findViewById(R.id.empty_view);

        new RecipeCategoryRequest(this).execute();
    }

    private void AddNew(){
        Intent intent = new Intent(ActivityManageCategories.this, ActivityManageCategoryForm.class);
        Bundle bundle = new Bundle();
        // An empty categoryId opens the form for a new category, while item taps pass the real id.
        bundle.putString("categoryId", "");

        intent.putExtras(bundle);
        ActivityManageCategories.this.startActivityForResult(intent, REQUEST_CODE);
    }

    private void InitControls(){
    }

    private void GoBack(){
        finish();
    }

    /**
     * Always returns null; results reach the UI through the onPostSuccess and onPostFailure
     * callbacks called from doInBackground.
     */
    private class RecipeCategoryRequest extends AsyncTask<String, String, String> {
        final String SERVER_URL;
        final String DIALOG_MSG;
        final String TOKEN;
        private ProgressDialog dialog;

        RecipeCategoryRequest(ActivityManageCategories activity) {
            // Reads the URL through the static context, which is still the application context
            // from onCreate. Only after that is context swapped to the activity, so the
            // ProgressDialog is built on an activity context.
            SERVER_URL = context.getString(R.string.apiURL) + "recipecategories/list";
            TOKEN = HelperPrefs.GetPref("TOKEN");
            DIALOG_MSG = getString(R.string.loading) + "...";
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // The dialog cannot be dismissed by the user, so the screen stays blocked until the
            // request ends.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override protected void onPostExecute(final String result) {
            // Skips dismissing once the activity is destroyed, because its window no longer
            // exists.
            if (!isDestroyed() && dialog.isShowing()) {dialog.dismiss();}
        }

        @Override protected String doInBackground(String... parm) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                final HttpGet reqType = new HttpGet(SERVER_URL);
                // The stored TOKEN preference is sent after a "basic " prefix.
                reqType.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpclient.execute(reqType);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                // A 200 response is parsed as a JSON array of categories; any other status is
                // parsed as a JsonErrorObject. For example, a 401 with a message body ends in a
                // toast showing that message.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    List<JsonRecipeCategoryObject> resObj = Arrays.asList(gson.fromJson(reader, JsonRecipeCategoryObject[].class));
                    onPostSuccess(resObj);
                } else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(resObj);
                }
                inputStream.close();
            } catch (Exception e) {
                // Network failures and bodies that are not valid JSON, including error bodies, all
                // reach the String overload with the exception's message.
                onPostFailure(e.getMessage());
            } finally {
                // Shuts the client down whether the request succeeded or failed.
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Replaces the dataset and builds a new adapter on every load, so the list always reflects the
     * latest response.
     */
    private void onPostSuccess(final List<JsonRecipeCategoryObject> resObj){
        ActivityManageCategories.this.runOnUiThread(new Runnable() {
            public void run() {
                mDataset = resObj;

                if (resObj.size() <= 0){
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                } else {
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                    // Only a non-empty result switches to a three-column grid; an empty one keeps
                    // the linear manager set in InitData.
                    mRecyclerView.setLayoutManager(new GridLayoutManager(context, 3));
                }

                mAdapter = new RecipeCategoryRecyclerViewAdapter(
                        mDataset, context, new RecipeCategoryRecyclerViewAdapter.OnItemClickListener() {
                    @Override public void onItemClick(final JsonRecipeCategoryObject item, int position) {
                        Intent intent = new Intent(ActivityManageCategories.this, ActivityManageCategoryForm.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("categoryId", item.id);

                        intent.putExtras(bundle);
                        ActivityManageCategories.this.startActivityForResult(intent, REQUEST_CODE);
                    }
                });
                mRecyclerView.setAdapter(mAdapter);
            }
        });
    }

    private void onPostFailure(final JsonErrorObject resObj){
        ActivityManageCategories.this.runOnUiThread(new Runnable() {
            public void run() {
                // Falls back to an empty string when the error body has no message, so the toast
                // shows only the loading-failed text.
                String message = (resObj != null && resObj.message != null) ? resObj.message : "";
                Log.e(TAG, message);
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure(final String errorMessage){
        ActivityManageCategories.this.runOnUiThread(new Runnable() {
            public void run() {
                // String.valueOf writes a null exception message to the log as "null", and the
                // toast text concatenation below does the same.
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
}
