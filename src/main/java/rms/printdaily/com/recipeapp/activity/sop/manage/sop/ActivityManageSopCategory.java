/*
 * Fetches the SOP category list from the server and shows it as a searchable three-column grid;
 * tapping a category opens ActivityManageSopList for it. InitData, called from onCreate, starts
 * SopCategoryRequest. Its doInBackground runs a GET on a worker thread and passes the parsed
 * result to onPostSuccess or to one of the onPostFailure overloads, which post their UI work back
 * with runOnUiThread. The static context field is shared by the activity and the request: onCreate
 * sets it to the application context, the request constructor replaces it with this activity, and
 * onDestroy restores the application context. Search text reaches the adapter's filter only after
 * the first successful load has built the adapter.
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

public class ActivityManageSopCategory extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private static final String TAG = "ManageSopCategory";
    private static Context context;
    private static final int REQUEST_CODE = 1;

    RecyclerView mRecyclerView = null;
    SopCategoryRecyclerViewAdapter mAdapter = null;
    List<JsonSopCategoryObject> mDataset = null;
    LinearLayout lblEmpty;

    public ActivityManageSopCategory(){
        // HelperLocale.updateConfig is called from the constructor, so it runs before onCreate and
        // before any string in this activity is resolved.
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.select_a_category);

        // This must be set before InitData. The request's field initializers read context to build
        // the URL, and they run before its constructor body replaces context with this activity.
        context = getApplicationContext();

        setContentView(R.layout.activity_manage_sop_category);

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
        // The identity check leaves context alone if another instance has already taken it over,
        // so only a reference to this destroyed activity is replaced.
        if (context == this) context = getApplicationContext();
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        // Back and the toolbar's up arrow both go through GoBack, so the two exits behave the
        // same.
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manage_category_view, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search)
                .getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // search action(change text), call filter
        if (mAdapter != null) {
            // Before the first load finishes, mAdapter is null and the query is ignored. After
            // that, the adapter filters the list it was built with.
            mAdapter.getFilter().filter(query);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // search action(search button), call filter
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }
        // Returning false lets the SearchView also carry out its default submit handling, using
        // the searchable info set in onCreateOptionsMenu.
        return false;
    }

    private void InitControls(){

    }

    private void InitData() {
        setTitle(getString(R.string.select_a_category));

        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);

        // The screen starts as a one-column list. onPostSuccess switches to a grid only when the
        // result is non-empty.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        lblEmpty = (LinearLayout) findViewById(R.id.empty_view);

        new ActivityManageSopCategory.SopCategoryRequest(this).execute();
    }

    private void GoBack(){
        finish();
    }

    private void onPostSuccess(final List<JsonSopCategoryObject> resObj){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDataset = resObj;
                // An empty result hides the recycler and shows the empty view. The adapter is
                // still built below, so later filter calls have a target.
                if(resObj.size() <= 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                } else {
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                    // With three columns, seven categories fill rows of 3, 3 and 1.
                    mRecyclerView.setLayoutManager(new GridLayoutManager(context, 3));
                }
                mAdapter = new SopCategoryRecyclerViewAdapter(mDataset, context, new SopCategoryRecyclerViewAdapter.OnItemClickListener(){
                    @Override
                    public void onItemClick(final JsonSopCategoryObject item, int position) {
                        Intent intent;
                        Bundle bundle;
                        intent = new Intent(ActivityManageSopCategory.this, ActivityManageSopList.class);
                        bundle = new Bundle();
                        // The tapped category's id is passed as the "categoryId" string extra.
                        bundle.putString("categoryId", item.id);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
                mRecyclerView.setAdapter(mAdapter);
            }
        });
    }

    private void onPostFailure(final JsonErrorObject resObj){
        // resObj may be null, so the message is read only when the object exists. A null message
        // then appears as "null" in both the log and the toast.
        final String message = resObj != null ? resObj.message : null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure(final String errorMessage){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private class SopCategoryRequest extends AsyncTask<String,String,String> {
        /**
         * Field initializers run before the constructor body, so this reads the context stored by
         * onCreate, not the activity assigned below.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "sopcategories/list";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;
 
        SopCategoryRequest(ActivityManageSopCategory activity) {
            // A ProgressDialog needs an activity context to show its window, so context is pointed
            // at the activity before the dialog is created.
            context = activity;
            dialog = new ProgressDialog(context);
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
        protected void onPostExecute(final String result) {
            // Dismissal is skipped once the activity is destroyed, because its window is gone by
            // then.
            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpGet httpget = new HttpGet(SERVER_URL);
                httpget.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = httpclient.execute(httpget);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream instream = entity.getContent();
                InputStreamReader is = new InputStreamReader(instream);

                Gson gson = new GsonBuilder().create();
                // Only status 200 counts as success. The body of any other status is parsed as a
                // JsonErrorObject.
                if(statusLine.getStatusCode() == HttpStatus.SC_OK) { //return OK
                    JsonSopCategoryObject[] resObj = gson.fromJson(is, JsonSopCategoryObject[].class);
                    List<JsonSopCategoryObject> resObjList = Arrays.asList(resObj);
                    onPostSuccess(resObjList);
                } else {
                    JsonErrorObject resObj = gson.fromJson(is, JsonErrorObject.class);
                    onPostFailure(resObj);
                }
                instream.close();
            }catch(Exception ex) {
                // Any exception lands here, whether from the network, from parsing or from the
                // stream, and is reported through the String overload.
                onPostFailure(ex.getMessage());
            } finally {
                // Shutdown runs on every path: after success, after an error reply and after an
                // exception.
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }
    }
}
