/*
 * Lists the semi-finished stock count documents that the server reports as ready, and opens a
 * document's detail list when one is tapped. onCreate sets up an immersive full-screen window and
 * the toolbar, then InitData starts StockCountListRequest. That task runs an HTTP GET in the
 * background and passes the Gson-parsed list or error to onPostSuccess or onPostFailure on the UI
 * thread. onPostSuccess switches between the list and an empty view and binds a new adapter whose
 * item clicks launch ActivityInventorySemiFGStockCountDetailList for a result. When that screen
 * returns RESULT_OK, InitData runs again and reloads the list.
 */
package rms.printdaily.com.recipeapp.activity.inventory.semifg.stockcount;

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

public class ActivityInventorySemiFGStockCount extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private static final String TAG = "SemiFGStockCount";
    /**
     * Identifies the detail-list launch, so onActivityResult reloads only for results of that
     * request.
     */
    private static final int REQUEST_CODE = 1;

    /**
     * Shared with the request task and the callbacks: normally the application context, and the
     * activity once a request task has been constructed.
     */
    private static Context context;
    private int currentApiVersion;
    private int flags;
    RecyclerView mRecyclerView = null;
    StockCountListRecyclerViewAdapter mAdapter = null;
    LinearLayout lblEmpty;

    /**
     * Null until the first successful load; the search callbacks guard on the adapter rather than
     * on this list.
     */
    List<JsonStockCountObject> mDataset = null;

    public ActivityInventorySemiFGStockCount() {
        HelperLocale.updateConfig(ActivityInventorySemiFGStockCount.this);
    }

    @Override
    protected void onDestroy() {
        // Resets the shared field only while it still points at this instance, so the static stops
        // holding a destroyed activity.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle(R.string.title_activity_Inventory_semifg_stockcount);

        context = getApplicationContext();

        SetFullScreen();

        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A detail screen that finishes with RESULT_OK triggers a full reload; cancelled or other
        // results keep the current list.
        if(requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            InitData();
        }
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_inventory_stockcount_list, menu);
        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView)menu.findItem(R.id.action_search).getActionView();
        // Typing or submitting in this SearchView filters the adapter through this activity's
        // listener methods.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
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
        // Does nothing before a successful load has created the adapter; returning false leaves
        // SearchView's default handling in place.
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

    private void SetFullScreen(){
        // Requested before setContentView, which window features require.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

        setContentView(R.layout.activity_inventory_stockcount);

        currentApiVersion = Build.VERSION.SDK_INT;
        flags =  View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            // Under plain IMMERSIVE the bars stay visible once revealed, so the flags are applied
            // again whenever the fullscreen bit is cleared.
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControls(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> GoBack());
    }

    private void InitData(){
        // Also runs again after a detail screen returns, so the view lookup and layout manager are
        // set again before each request.
        mRecyclerView = findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        lblEmpty = findViewById(R.id.empty_view);
        // Each call starts a new task, since an AsyncTask instance can be executed only once.
        new StockCountListRequest(this).execute();
    }

    private void GoBack(){
        finish();
    }

    private class StockCountListRequest extends AsyncTask<String, String, String> {

        /**
         * Field initializers run before the constructor body, so this reads the context as it was
         * before the constructor reassigns it; the path is appended to the apiURL string resource.
         */
        final String SERVER_URL = ActivityInventorySemiFGStockCount.context.getString(R.string.apiURL) + "semifgstockcount/list/ready";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading_stock_item_listing) + "...";

        private ProgressDialog dialog;

        StockCountListRequest(ActivityInventorySemiFGStockCount activity) {
            // ProgressDialog needs an activity context, so the shared field is pointed at the
            // activity; it then also becomes the context used by the adapter and the toasts.
            ActivityInventorySemiFGStockCount.context = activity;
            dialog = new ProgressDialog(ActivityInventorySemiFGStockCount.context);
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
            // Dismissal is skipped if the activity was destroyed in the meantime.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Blocking request on the worker thread; the task's String result is always null, and
            // the data travel through the activity's onPost methods instead.
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();

                InputStream inputStream = httpEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                Gson gson = new GsonBuilder().create();

                // Only HTTP 200 is parsed as a document array; any other status is read as an
                // error object.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    List<JsonStockCountObject> resObj = Arrays.asList(gson.fromJson(inputStreamReader, JsonStockCountObject[].class));
                    onPostSuccess(resObj);
                } else {
                    JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(resObj);
                }

                inputStream.close();
            } catch (Exception e) {
                // Network and parsing exceptions report their message, which may be null.
                onPostFailure(e.getMessage());
            } finally {
                // Runs even after an exception, releasing the client's connections.
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    private void onPostSuccess(final List<JsonStockCountObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDataset = resObj;

                // An empty array hides the list and shows the empty view; a non-empty one reverses
                // that, which matters when a reload follows an earlier empty result.
                if (resObj.size() <= 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                } else {
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }

                // Tapping a document passes its id and number to the detail screen and waits for
                // its result, which can trigger the reload in onActivityResult.
                mAdapter = new StockCountListRecyclerViewAdapter(mDataset, context, new StockCountListRecyclerViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(JsonStockCountObject item, int position) {
                        Intent intent = new Intent(ActivityInventorySemiFGStockCount.this, ActivityInventorySemiFGStockCountDetailList.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("docId", item.id);
                        bundle.putString("docNo", item.docNo);
                        intent.putExtras(bundle);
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
                // Null when the error body parsed to nothing, which the toast shows as the text
                // "null".
                String message = resObj != null ? resObj.message : null;
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                // Same toast as for an error object, using the exception text instead.
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

}
