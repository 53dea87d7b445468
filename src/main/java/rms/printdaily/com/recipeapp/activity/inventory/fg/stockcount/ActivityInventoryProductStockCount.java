/*
 * Lists the product stock-count documents that are ready, fetched by an HTTP GET on a background
 * task. A 200 response is parsed by Gson into a list; an empty list shows the empty placeholder
 * and a non-empty one fills the RecyclerView with a new adapter. Tapping a row opens the detail
 * activity with the document's id and number. When that activity returns RESULT_OK, InitData runs
 * again and reloads the whole list. The search box filters the current adapter.
 */
package rms.printdaily.com.recipeapp.activity.inventory.fg.stockcount;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.StockCountListRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonStockCountObject;

/**
 * Row clicks are handled by an anonymous listener in onPostSuccess rather than by this class.
 */
public class ActivityInventoryProductStockCount extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private static final String TAG = "ProductStockCount";
    /**
     * Tags the detail launch, so onActivityResult reacts only to that activity's result.
     */
    private static final int REQUEST_CODE = 1;
    private static Context context;

    RecyclerView mRecyclerView = null;
    StockCountListRecyclerViewAdapter mAdapter = null;
    /**
     * Null until the first successful load, and replaced wholesale on each reload.
     */
    List<JsonStockCountObject> mDataset;

    LinearLayout lblEmpty;

    public ActivityInventoryProductStockCount() {
        mDataset = null;
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.title_activity_Inventory_product_stockcount);
        context = this.getApplicationContext();
        // SetFullScreen installs the layout that InitControls and InitData look up, so this order
        // must hold.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or other result leaves the list as it is; only RESULT_OK triggers a reload.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                InitData();
            }
        }
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_inventory_stockcount_list, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (mAdapter != null) {
            mAdapter.getFilter().filter(newText);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }
        return false;
    }

    private int currentApiVersion;
    private int flags;

    private void SetFullScreen() {

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//set full screen
        this.setContentView(R.layout.activity_inventory_stockcount);

        currentApiVersion = Build.VERSION.SDK_INT;

        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            // Re-apply the immersive flags whenever the system leaves fullscreen
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    private void InitControls() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> GoBack());
    }

    private void InitData() {
        // Re-run on each reload, so the views are looked up again and a fresh layout manager
        // replaces the old one.
        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        lblEmpty = (LinearLayout) findViewById(R.id.empty_view);
        // Each call starts its own request and its own progress dialog.
        new StockCountListRequest(this).execute();
    }

    private void GoBack() {
        finish();
    }

    /**
     * Delivers its results through the activity's onPostSuccess and onPostFailure, not through its
     * own return value, which is always null.
     */
    private class StockCountListRequest extends AsyncTask<String, String, String> {
        /**
         * Field initializers run before the constructor body. This getString uses the application
         * context set in onCreate.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "productstockcount/list/ready";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading_stock_item_listing) + "...";

        private ProgressDialog dialog;

        StockCountListRequest(ActivityInventoryProductStockCount _context) {
            // The dialog needs this activity rather than the application context.
            dialog = new ProgressDialog(_context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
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
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {

                HttpGet getMethod = new HttpGet(SERVER_URL);
                // The same token from preferences is sent with a "basic " prefix.
                getMethod.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(getMethod);
                HttpEntity responseEntity = response.getEntity();
                final StatusLine statusLine = response.getStatusLine();
                final InputStream inputStream = responseEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                // The inner try closes the stream even if parsing throws; that exception, or a
                // failure in close itself, then reaches the outer catch.
                try {

                Gson gson = new GsonBuilder().create();

                // Any status other than 200 is read as an error object. A 200 with an empty body
                // gives null, which Arrays.asList rejects by throwing into the catch.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    // A body of "[]" gives an empty list, which onPostSuccess shows as the empty
                    // placeholder.
                    List<JsonStockCountObject> res = Arrays.asList(gson.fromJson(inputStreamReader, JsonStockCountObject[].class));
                    onPostSuccess(res);
                } else {
                    JsonErrorObject errObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(errObj);
                }
                } finally {
                    inputStream.close();
                }
            } catch (Exception e) {
                onPostFailure(e.getMessage());
            } finally {
                // Runs on every path, so the client's connections are released whether the request
                // succeeded or not.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Runs the update on the UI thread, because it is called from doInBackground.
     */
    private void onPostSuccess(final List<JsonStockCountObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mDataset = resObj;

                // An empty result hides the list and shows the placeholder; any rows reverse that,
                // so only one of the two is visible.
                if (resObj.size() <= 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                } else {
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }

                // A new adapter is built on every load, so a search filter from before the reload
                // is dropped.
                mAdapter = new StockCountListRecyclerViewAdapter(mDataset, ActivityInventoryProductStockCount.this,
                        new StockCountListRecyclerViewAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(final JsonStockCountObject item, int position) {
                                Intent i = new Intent(ActivityInventoryProductStockCount.this, ActivityInventoryProductStockCountDetailList.class);
                                Bundle bundle = new Bundle();
                                // The detail activity receives the document's id and number under
                                // these two keys.
                                bundle.putString("docId", item.id);
                                bundle.putString("docNo", item.docNo);
                                i.putExtras(bundle);
                                // Launched for a result so that a RESULT_OK on return reloads this
                                // list.
                                startActivityForResult(i, REQUEST_CODE);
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
                // A null error object is logged and shown as a null message.
                String message = resObj != null ? resObj.message : null;
                Log.e(TAG, String.valueOf(message));
                // Uses the static application context, so the toast does not depend on this
                // activity's window.
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Covers the exception path; a null exception message shows as "null".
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
}
