/*
 * Shows the server's asset cases for one status (open, closed or converted) in a list that can be
 * narrowed by search text. onCreate calls SetFullScreen, InitControls and InitData in that order;
 * InitData binds the list and starts an AssetIssueListRequest for open cases, and each status menu
 * item starts a new request. The request shows a progress dialog, fetches and parses the list off
 * the main thread, then hands the result to onPostSuccess or onPostFailure, which update the UI
 * through runOnUiThread. The static context is shared: onCreate sets it to the application
 * context, each request constructor replaces it with this activity, and onDestroy restores it.
 * Tapping a row opens ActivityAssetCaseDetail, and an OK result reloads the open cases.
 */
package rms.printdaily.com.recipeapp.activity.asset.issue;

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
import rms.printdaily.com.recipeapp.adapter.AssetIssueListRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonAssetCase;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;

/**
 * Display reported asset cases with status filters and search
 */


public class ActivityAssetCaseList extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private static final String TAG = "AssetCaseList";
    /**
     * Request code for the detail screen launched from a row tap; onActivityResult acts only on
     * results carrying it.
     */
    private static final int REQUEST_CODE = 1;
    /**
     * Used for the layout manager, the adapter, toasts and the API URL string; it alternates
     * between the application context and this activity as described above.
     */
    private static Context context;

    /**
     * Kept as fields so the system UI listener can reapply exactly the same flags later.
     */
    private int currentApiVersion, flags;
    RecyclerView mRecyclerView = null;
    AssetIssueListRecyclerViewAdapter mAdapter = null;
    List<JsonAssetCase> mDataset = null;
    LinearLayout lblEmpty;

    public ActivityAssetCaseList() { HelperLocale.updateConfig(this); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle(R.string.asset_reported_cases);

        context = getApplicationContext();

        // SetFullScreen must run first: it calls requestWindowFeature, which has to come before
        // setContentView, and it is the method that sets the content view that InitControls and
        // InitData look up views in.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            if(resultCode == RESULT_OK){
                // Rebuilds the list from scratch, so it always shows open cases again, whatever
                // status menu item was chosen before.
                InitData();
            }
        }
    }//onActivityResult

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only drops the reference if a request constructor left it pointing at this instance.
        if (context == this) context = getApplicationContext();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_asset_case_list, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_show_open:
                // The status string becomes the last URL path segment, e.g. "closed" requests
                // apiURL + "servicecases/list/closed".
                new AssetIssueListRequest(this).execute("open");
                return true;
            case R.id.action_show_closed:
                new AssetIssueListRequest(this).execute("closed");
                return true;
            case R.id.action_show_converted:
                new AssetIssueListRequest(this).execute("converted");
                return true;
            case R.id.action_search:
                // Consumed here; search input itself arrives through the query listener methods
                // below.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // mAdapter stays null until the first successful load, so typing before then filters
        // nothing.
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }
        // Returning false lets the SearchView also carry out its default handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }
        return false;
    }

    private void SetFullScreen() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_asset_case_list);

        // Hide the system bars so they don't overlap the application,
        // and hide them again whenever they are shown
        currentApiVersion = Build.VERSION.SDK_INT;
        // Hides the status and navigation bars while keeping the layout stable; IMMERSIVE keeps
        // the bars hidden until the user swipes them in.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // SYSTEM_UI_FLAG_IMMERSIVE exists only from KitKat on, so older devices skip hiding the
        // bars.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // A cleared FULLSCREEN bit means the bars were revealed; reapplying the flags
                    // hides them again.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }//SetFullScreen

    private void InitControls() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Safe to dereference because setSupportActionBar has just installed the toolbar as the
        // action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack();
            }
        });
    }

    private void InitData() {
        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);

        //set layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);

        //set layout to list
        mRecyclerView.setLayoutManager(mLayoutManager);

        //get empty view
        lblEmpty = (LinearLayout) findViewById(R.id.empty_view);

        //get open cases by default
        new AssetIssueListRequest(this).execute("open");
    }

    private void GoBack() {
        finish();
    }

    /**
     * Called on the request's background thread; all view work is posted to the UI thread.
     */
    private void onPostSuccess(final List<JsonAssetCase> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDataset = resObj;

                // An empty result hides the list and shows the empty view, and the reverse
                // otherwise.
                if (resObj.size() <= 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                } else {
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }

                // specify an adapter
                mAdapter = new AssetIssueListRecyclerViewAdapter(mDataset, context, new AssetIssueListRecyclerViewAdapter.OnItemClickListener() {
                    @Override public void onItemClick(final JsonAssetCase item, int position) {
                        Intent _intent = new Intent(ActivityAssetCaseList.this, ActivityAssetCaseDetail.class);
                        Bundle _bundle = new Bundle();
                        // The detail screen receives the case id under the key "logdeId".
                        _bundle.putString("logdeId", item.id);
                        _intent.putExtras(_bundle);
                        startActivityForResult(_intent, REQUEST_CODE);
                    }
                });

                mRecyclerView.setAdapter(mAdapter);
            }
        });
    }//onPostSuccess

    private void onPostFailure(final JsonErrorObject resObj){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // String.valueOf keeps the log call from receiving a null message; the toast then
                // shows the text "null".
                Log.e(TAG, String.valueOf(resObj.message));
                Toast.makeText(context, getString(R.string.loading_failed) + "." + "\n" + resObj.message, Toast.LENGTH_LONG).show();
            }
        });
    }//onPostFailure

    private void onPostFailure(final String errorMessage){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, errorMessage);
                Toast.makeText(context, getString(R.string.loading_failed) + "." + "\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }//onPostFailure

    /**
     * Executed with one string, the status filter. Field initializers run before the constructor
     * body, so SERVER_URL is built from whatever context was stored before this request replaced
     * it.
     */
    private class AssetIssueListRequest extends AsyncTask<String, String, String> {
        final String SERVER_URL = context.getString(R.string.apiURL) + "servicecases/list/";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading_cases) + "...";
        private ProgressDialog dialog;

        AssetIssueListRequest(ActivityAssetCaseList activity) {
            context = activity;
            // The progress dialog is built on the activity rather than the application context.
            dialog = new ProgressDialog(context);
        }//AssetIssueListRequest

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // Not cancelable, so the user cannot dismiss the dialog or start other actions until
            // the request ends.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }//onPreExecute

        @Override
        protected void onPostExecute(final String result) {
            // Dismissing a dialog whose activity has been destroyed would fail, so this is skipped
            // in that case.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }//onPostExecute

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            InputStream instream = null;
            try
            {

                // A call to execute without arguments throws here and ends in the catch block as a
                // failure toast.
                String filterType = params[0];
                HttpGet get = new HttpGet(SERVER_URL + filterType);
                get.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse responseGet = client.execute(get);
                HttpEntity resEntityGet = responseGet.getEntity();
                StatusLine resStatus = responseGet.getStatusLine();
                // The body stream is opened before the status check because both branches parse
                // it.
                instream = resEntityGet.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(instream);

                Gson gsonObj = new GsonBuilder().create();
                // Only status 200 counts as success; any other code, including other 2xx codes, is
                // read as an error body.
                if(resStatus.getStatusCode() == 200) {
                    List<JsonAssetCase> resObj = Arrays.asList(gsonObj.fromJson(inputStreamReader, JsonAssetCase[].class));

                    //notifies UI
                    onPostSuccess(resObj);
                }else {
                    JsonErrorObject resObj = gsonObj.fromJson(inputStreamReader, JsonErrorObject.class);
                    if (resObj != null) {
                        onPostFailure(resObj);
                    } else {
                        // An empty error body makes Gson return null, so the status line text,
                        // e.g. "HTTP/1.1 500 Internal Server Error", is shown instead.
                        onPostFailure(resStatus.toString());
                    }
                }

            } catch (Exception e) {
                // Falls back to the exception's class and details when it carries no message.
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                // The stream is closed and the client shut down on every path.
                if (instream != null) {
                    try {
                        instream.close();
                    } catch (IOException ignored) {
                    }
                }
                // A client is created per request, so its connections are released here on every
                // path.
                client.getConnectionManager().shutdown();
            }
            // The result is not used; onPostExecute only closes the dialog.
            return null;
        }//doInBackground
    }//Asset issue request async class
}
