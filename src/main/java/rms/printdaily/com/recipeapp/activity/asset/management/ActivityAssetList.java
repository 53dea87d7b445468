/*
 * Lists assets from the API in a searchable list, with an empty-state view and an immersive
 * full-screen window. Tapping an entry opens its detail screen, and the scan menu item opens a
 * quick-create screen. onCreate sets the title, stores the application context, then runs
 * SetFullScreen, InitControls and InitData in that order. AssetListRequest fetches the list on a
 * worker thread, and onPostSuccess or onPostFailure move the result to the UI thread to swap the
 * adapter or show a toast. Search text filters the current adapter, and a RESULT_OK from either
 * launched screen reloads the whole list.
 */
package rms.printdaily.com.recipeapp.activity.asset.management;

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

import java.io.IOException;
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
import rms.printdaily.com.recipeapp.adapter.AssetListRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonAssetObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;

public class ActivityAssetList extends AppCompatActivity implements SearchView.OnQueryTextListener {
    /**
     * One request code serves both the detail and the quick-create screens, so onActivityResult
     * treats a result from either the same way.
     */
    private static final int REQUEST_CODE = 1;
    private static final String TAG = "AssetList";
    /**
     * Static context shared with the request task; each AssetListRequest sets it to this activity,
     * and onDestroy puts back the application context.
     */
    private static Context context;

    LinearLayout lblEmpty;

    RecyclerView mRecyclerView = null;
    AssetListRecyclerViewAdapter mAdapter = null;
    List<JsonAssetObject> mDataset = null;

    private int currentApiVersion;
    /**
     * Kept as a field so the system UI listener can apply the same flags again later.
     */
    private int flags;

    public ActivityAssetList() {
        // apply locale settings
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.asset_management);
        context = getApplicationContext();
        // Must run before InitControls because it calls requestWindowFeature and setContentView,
        // and the views looked up afterwards come from that layout.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK with this request code reloads; a cancelled child or any other code
        // leaves the current list as it is.
        switch (requestCode) {
            case REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    InitData();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the static field only if it still refers to this instance, so it stops pointing
        // at the destroyed activity.
        if (context == this) context = getApplicationContext();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_asset_list, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();

        // Search configuration comes from what is registered for this component; text changes are
        // handled by this activity through the listener below.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The search item expands its own action view, so here it is only marked as handled.
            case R.id.action_search:
                break;
            case R.id.action_scan:
                LaunchQuickCreate();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (mAdapter != null)
            mAdapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mAdapter != null)
            mAdapter.getFilter().filter(query);
        return false;
    }

    private void SetFullScreen() {
        // requestWindowFeature has to be called before setContentView, which is why the layout is
        // set inside this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_asset_list);
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // The immersive and hide-navigation flags are used only on KitKat (API 19) or newer.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            // re-apply the immersive flags whenever the system bars become visible again
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Only the FULLSCREEN bit is tested; whenever it has been cleared, the whole
                    // stored flag set is applied again.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControls() {
        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);
        // use a linear layout manager
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        lblEmpty = findViewById(R.id.empty_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Valid only after setSupportActionBar on the line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoBack();
            }
        });
    }

    private void InitData() {
        // A new task on every call, since an AsyncTask runs only once; this runs from onCreate and
        // after each RESULT_OK.
        new AssetListRequest(this).execute();
    }

    private void GoBack() {
        finish();
    }

    private void LaunchQuickCreate() {
        Intent intent = new Intent(ActivityAssetList.this, ActivityAssetQuickCreate.class);
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void onPostSuccess(final List<JsonAssetObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDataset = resObj;

                // An empty result hides the list and shows the empty view; the adapter is still
                // built so that search has something to filter.
                if (resObj.size() <= 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                } else {
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }

                // The context passed here is whatever was assigned to the static field last,
                // normally this activity, set by the request constructor.
                mAdapter = new AssetListRecyclerViewAdapter(mDataset, context, new AssetListRecyclerViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(final JsonAssetObject item, final int position) {
                        Intent myIntent = new Intent(ActivityAssetList.this, ActivityAsset.class);
                        Bundle b = new Bundle();
                        // The detail screen receives the asset's id and code, and is started with
                        // REQUEST_CODE so that a RESULT_OK from it reloads this list.
                        b.putString("assetId", item.id);
                        b.putString("assetCode", item.code);
                        myIntent.putExtras(b);
                        startActivityForResult(myIntent, REQUEST_CODE);
                    }
                });
                mRecyclerView.setAdapter(mAdapter);
            }
        });
    }

    private void onPostFailure(final JsonErrorObject resObj) {
        // loading is failure
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null message is logged as the text "null" and also appears that way in the
                // toast.
                Log.e(TAG, String.valueOf(resObj.message));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + resObj.message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure(final String errorMessage) {
        // loading is failure
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Used for exception text and for the status line when the error body cannot be
                // parsed.
                Log.e(TAG, errorMessage);
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    //Async Task to get data from web API
    private class AssetListRequest extends AsyncTask<String, String, String> {
        /**
         * Built in field initializers, which run before the constructor body, so this URL uses the
         * context that was current before the constructor replaces it.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "assets/list";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading_asset) + "...";
        private ProgressDialog dialog;

        AssetListRequest(ActivityAssetList activity) {
            // Assigns the activity itself, so the dialog is attached to its window; this also
            // changes the shared static field that later toasts use.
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
            // isDestroyed refers to the outer activity; the dialog is dismissed only while that
            // activity is alive.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /**
         * inputStream is declared outside the try so the finally block can still close it when
         * parsing throws partway. Always returns null; results are delivered through the onPost
         * callbacks.
         */
        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = client.execute(httpGet);
                HttpEntity entity = response.getEntity();

                StatusLine statusLine = response.getStatusLine();
                inputStream = entity.getContent();
                InputStreamReader isr = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200) {
                    // On 200 the body is read as a JSON array of assets and wrapped in a
                    // fixed-size list.
                    JsonAssetObject[] resObj = gson.fromJson(isr, JsonAssetObject[].class);
                    List<JsonAssetObject> lstDataset = Arrays.asList(resObj);
                    onPostSuccess(lstDataset);
                } else {
                    JsonErrorObject resObj = gson.fromJson(isr, JsonErrorObject.class);
                    if (resObj != null) {
                        onPostFailure(resObj);
                    } else {
                        // When the error body yields no object, the raw status line is shown, for
                        // example "HTTP/1.1 404 Not Found".
                        onPostFailure(statusLine.toString());
                    }
                }

                inputStream.close();

            } catch (Exception e) {
                // Uses the exception message when there is one, and otherwise the exception's
                // string form, for example a bare class name when the message is null.
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    // A failure while closing is ignored so that the connection manager below is
                    // still shut down.
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                client.getConnectionManager().shutdown();
            }
            return null;
        }

    }
}
