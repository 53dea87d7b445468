/*
 * Lists raw-material stock count documents from the server, lets the user search them, and opens a
 * tapped document in ActivityInventoryRawMatStockCountDetailList. onCreate sets the title, makes
 * the window immersive full screen and inflates the layout, binds the toolbar, then InitData binds
 * the list and starts StockCountListRequest. The request fetches a JSON array on a worker thread
 * and hands it to onPostSuccess or onPostFailure, which update the screen on the UI thread. When
 * the detail screen returns RESULT_OK, InitData runs again and the list is reloaded from the
 * server.
 */
package rms.printdaily.com.recipeapp.activity.inventory.rawmat.stockcount;

import android.annotation.SuppressLint;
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

public class ActivityInventoryRawMatStockCount extends AppCompatActivity implements SearchView.OnQueryTextListener
{
    private static final String TAG = "RawMatStockCount";
    /**
     * Static and shared with the request: it holds the application context until
     * StockCountListRequest's constructor swaps in this activity, and onDestroy swaps it back.
     */
    private static Context context;

    /**
     * flags is kept as a field so the visibility listener can reapply the same set later.
     */
    private int currentApiVersion, flags;
    /**
     * Tags the detail screen launch so onActivityResult can pick out its result.
     */
    private static final int REQUEST_CODE = 1;

    RecyclerView mRecyclerView = null;

    StockCountListRecyclerViewAdapter mAdapter = null;
    /**
     * Null until the first successful load; each load replaces it with the server's list.
     */
    List<JsonStockCountObject> mDataset = null;
    LinearLayout lblEmpty;

    public ActivityInventoryRawMatStockCount() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onDestroy()
    {
        // Drops the static reference to this activity once it is destroyed, but only if a newer
        // instance has not already replaced it.
        if (context == this)
        {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        setTitle(R.string.raw_material_stock_count);
        // Must be set before InitData, because the request's field initialisers read it to build
        // the URL.
        context = getApplicationContext();

        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any other result, such as the user backing out of the detail screen, keeps the current
        // list without a reload.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK){
            InitData();
        }
    }

    @Override
    public void onBackPressed() {
        // do something here and don't write super.onBackPressed()
        GoBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_inventory_stockcount_list, menu);

        // Typing or submitting in the search view calls back into this activity's query listeners.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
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
        // Until the first load finishes there is no adapter, so queries typed before then are
        // dropped.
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

    @SuppressLint("NewApi")
    private void SetFullScreen() {
        // Window features must be requested before setContentView, so the layout is set inside
        // this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set your layout here
        setContentView(R.layout.activity_inventory_stockcount);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;

        // Code below is to handle presses of Volume up or Volume down.
        // Without this, after pressing volume buttons, the navigation bar will
        // show up and won't hide
        flags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

        // SYSTEM_UI_FLAG_IMMERSIVE exists from KitKat; below that only the fullscreen window flag
        // applies.
        if(currentApiVersion >= Build.VERSION_CODES.KITKAT)
        {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
            {
                @Override
                public void onSystemUiVisibilityChange(int visibility)
                {
                    // When the system bars reappear, for example after a volume key press, the
                    // whole flag set is reapplied.
                    if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                    {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControls()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Relies on setSupportActionBar having just installed the toolbar, so getSupportActionBar
        // is non-null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> GoBack());

    }

    private void InitData()
    {
        // Runs again after each OK result, so the views are looked up and a new layout manager is
        // set on every reload, not only the first.
        mRecyclerView = findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(mLayoutManager);

        lblEmpty = findViewById(R.id.empty_view);

        StockCountListRequest request = new StockCountListRequest(this);
        request.execute();
    }

    private void GoBack(){
        finish();
    }

    /**
     * Called from the worker thread; all view work is posted to the UI thread.
     */
    private void onPostSuccess(final List<JsonStockCountObject> resObj){
        runOnUiThread(() -> {
            mDataset = resObj;

            // An empty list hides the list and shows the empty view; a non-empty one does the
            // reverse.
            if (resObj.size() > 0) {
                lblEmpty.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
            else {
                mRecyclerView.setVisibility(View.GONE);
                lblEmpty.setVisibility(View.VISIBLE);
            }

            // Example: tapping a row with id "42" and docNo "7" starts the detail screen with
            // extras docId "42" and docNo "7" under request code 1.
            mAdapter = new StockCountListRecyclerViewAdapter(mDataset, context, (item, position) -> {
                Intent myIntent = new Intent(this, ActivityInventoryRawMatStockCountDetailList.class);

                Bundle bundle = new Bundle();
                bundle.putString("docId", item.id);
                bundle.putString("docNo", item.docNo);
                myIntent.putExtras(bundle);
                startActivityForResult(myIntent, REQUEST_CODE);
            });
            mRecyclerView.setAdapter(mAdapter);
        });
    }
    private void onPostFailure(final JsonErrorObject resObj){
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                String message = resObj != null ? resObj.message : null;
                Log.e(TAG, String.valueOf(message));
                // A null message shows as "null" after the line break in the toast.
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }
    private void onPostFailure(final String errorMessage){
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Runs one GET for the ready list: onPreExecute shows a blocking progress dialog,
     * doInBackground fetches and parses on a worker thread, and onPostExecute dismisses the
     * dialog.
     */
    private class StockCountListRequest extends AsyncTask<String, String, String>
    {
        /**
         * Field initialisers run before the constructor body, so this reads context while it still
         * holds its earlier value, not yet this activity.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "itemstockcount/list/ready";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading_stock_item_listing) + "...";
        private ProgressDialog dialog;

        StockCountListRequest(ActivityInventoryRawMatStockCount activity) {
            // A ProgressDialog needs an activity context to attach its window, so the static field
            // is pointed at the activity first.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // Neither the back key nor a tap outside closes the dialog, so the screen stays
            // blocked until onPostExecute.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result)
        {
            // Dismissal is skipped once the activity is destroyed, since its window is gone by
            // then.
            if(!isDestroyed() && dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet request=new HttpGet(SERVER_URL);

                request.setHeader("Authorization", "basic " + this.TOKEN);

                HttpResponse response = httpClient.execute(request);
                HttpEntity responseEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                InputStream instream = responseEntity.getContent();
                InputStreamReader reader = new InputStreamReader(instream);

                Gson gson = new GsonBuilder().create();
                // Only status 200 is parsed as an array of documents; any other status body is
                // read as an error object.
                if (statusLine.getStatusCode() == 200) {
                    JsonStockCountObject responseObj[] = gson.fromJson(reader, JsonStockCountObject[].class);
                    List<JsonStockCountObject> list = Arrays.asList(responseObj);

                    onPostSuccess(list);
                }
                else{
                    JsonErrorObject error = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(error);
                }
                instream.close();
            }
            catch (Exception e) {
                // Any network or parsing exception is reported by its message, which may be null
                // and then shows as "null".
                onPostFailure(e.getMessage());
            } finally {
                // Runs on every path so the client's connections are released after each request.
                httpClient.getConnectionManager().shutdown();
            }
            // The result is unused; data reaches the UI only through onPostSuccess and
            // onPostFailure.
            return null;
        }
    }
}
