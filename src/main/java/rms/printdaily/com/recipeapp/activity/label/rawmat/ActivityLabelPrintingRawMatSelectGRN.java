/*
 * Loads the list of GRNs from the server, shows it in a list the toolbar search view can filter,
 * and returns the tapped GRN's receivingNo to the calling screen as the result intent's data URI.
 * onCreate starts GrnListRequest. Its success handler builds the adapter that the query callbacks
 * then filter. Back and the up arrow return RESULT_CANCELED. The static context is shared with the
 * request task in the same way as in the print screen.
 */
package rms.printdaily.com.recipeapp.activity.label.rawmat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import rms.printdaily.com.recipeapp.adapter.GrnRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonGrnObject;

public class ActivityLabelPrintingRawMatSelectGRN extends AppCompatActivity implements SearchView.OnQueryTextListener {

    // region Variables

    private static final String TAG = "RawMatLabelSelectGRN";

    private int currentApiVersion;
    private int flags;

    /**
     * Static. It holds the application context from onCreate until GrnListRequest's constructor
     * replaces it with the activity, and again once the activity is destroyed.
     */
    private static Context context;
    /**
     * mAdapter stays null until the list arrives, so the query callbacks check for null before
     * filtering.
     */
    RecyclerView mRecyclerView = null;
    GrnRecyclerViewAdapter mAdapter = null;
    List<JsonGrnObject> mDataset = null;
    LinearLayout lblEmpty;

    // endregion

    // region Life Cycle

    public ActivityLabelPrintingRawMatSelectGRN() {
        // Runs before onCreate, ahead of any resource lookup.
        HelperLocale.updateConfig(this);
    }

    //Initial execution pointer (Main)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Select a GRN");
        // Used by InitControls for the layout manager before GrnListRequest's constructor replaces
        // it.
        context = getApplicationContext();

        // setContentView happens inside SetFullScreen, so it must come before InitControls'
        // findViewById calls. InitData comes last, so the request's handlers find the views ready.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onBackPressed() {
        // Routes back through GoBack, so the caller gets an explicit RESULT_CANCELED.
        GoBack();
    }

    @Override
    protected void onDestroy() {
        // Restores the application context only when the field still points at this instance, so
        // the static field does not keep a destroyed activity.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_labelprint_rawmat_selectgrn, menu);
        // Connects the search view in the inflated menu to this component's searchable
        // configuration.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView)menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Returning true consumes the search item's click here, so the superclass never handles
        // it.
        if (id == R.id.action_search) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Every change to the text refilters the adapter. Text typed before the list loads is
        // ignored, because mAdapter is still null. Returning false leaves the SearchView's own
        // handling in place.
        if (mAdapter != null) mAdapter.getFilter().filter(query);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting applies the same filter again. Returning false keeps the SearchView's default
        // submit behaviour.
        if (mAdapter != null) mAdapter.getFilter().filter(query);
        return false;
    }

    // endregion

    // region Helpers

    private void SetFullScreen() {
        //hide title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // hide status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //set layout
        setContentView(R.layout.activity_labelprinting_rawmat_grn_list);

        // set current API version
        currentApiVersion = android.os.Build.VERSION.SDK_INT;

        // This work only for android 4.4+
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // From API 19 the immersive flags are applied, and the listener below reapplies them
        // whenever the status bar comes back.
        if(currentApiVersion >= Build.VERSION_CODES.KITKAT)
        {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                            {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    private void InitControls() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow cancels the selection the same way the back button does.
        toolbar.setNavigationOnClickListener(view -> {GoBack();});

        mRecyclerView = findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        lblEmpty = findViewById(R.id.empty_view);
    }

    private void InitData() {
        // The list is requested once per onCreate. Nothing retries it after a failure.
        GrnListRequest req = new GrnListRequest(this);
        req.execute();
    }

    private void GoBack() {
        // getParent is non-null only when this activity is embedded in a parent activity, so the
        // result is set on the parent. In both cases the launching intent is returned unchanged
        // with RESULT_CANCELED.
        if (getParent() == null) {
            setResult(Activity.RESULT_CANCELED, getIntent());
        } else {
            getParent().setResult(Activity.RESULT_CANCELED, getIntent());
        }
        finish();
    }

    // endregion

    // region Response Handlers

    private void onPostSuccess(final List<JsonGrnObject> resObj) {
        runOnUiThread(() -> {
            mDataset = resObj;

            // An empty list hides the recycler and shows the empty view. The adapter is still
            // built, so filtering stays harmless.
            if (mDataset.size() <= 0) {
                mRecyclerView.setVisibility(View.GONE);
                lblEmpty.setVisibility(View.VISIBLE);
            } else {
                lblEmpty.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }

            // Tapping a GRN returns its receivingNo as the data URI with RESULT_OK. The caller
            // reads it back with getData().toString(). For example, "R100" becomes
            // Uri.parse("R100") and comes back as "R100".
            mAdapter = new GrnRecyclerViewAdapter(mDataset, context, (grn, position) -> {
                Intent intent = new Intent();
                intent.setData(Uri.parse(grn.receivingNo));
                setResult(RESULT_OK, intent);
                finish();
            });

            mRecyclerView.setAdapter(mAdapter);
        });
    }

    /**
     * Used for non-200 replies. A body that parses to null shows the text "null" after the failure
     * text.
     */
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = resObj != null ? resObj.message : null;
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, getString(R.string.loading_failed)+".\n"+message,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Used when the request throws. The toast shows the exception's message, or "null" if it has
     * none.
     */
    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed)+".\n"+errorMessage,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    // endregion

    // region Web Methods

    private class GrnListRequest extends AsyncTask<String, String, String> {
        /**
         * Built in a field initializer, so it reads context before the constructor reassigns it.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "receivings/list/new/0";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        GrnListRequest(ActivityLabelPrintingRawMatSelectGRN activity) {
            // Switches the static context to this activity so the ProgressDialog is created with a
            // window-capable context.
            context = activity;
            dialog = new ProgressDialog(context);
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
            // The isDestroyed check skips the dismiss when the activity's window is already gone.
            if (!isDestroyed() && dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                // Sends the stored token after the literal prefix "basic ".
                httpGet.setHeader("Authorization", "basic "+TOKEN);

                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream content = entity.getContent();
                InputStreamReader reader = new InputStreamReader(content);
                Gson gson = new GsonBuilder().create();

                // A 200 body is read as a JSON array. Arrays.asList wraps that array in a
                // fixed-size list, which becomes mDataset.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    final JsonGrnObject[] resObj = gson.fromJson(reader, JsonGrnObject[].class);
                    onPostSuccess(Arrays.asList(resObj));
                } else {
                    // A non-200 body is parsed as an error object and passed whole to the
                    // JsonErrorObject overload of onPostFailure.
                    final JsonErrorObject errObj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(errObj);
                }
                content.close();
            } catch (Exception e) {
                onPostFailure(e.getMessage());
            } finally {
                // Releases the client's connections on every path, including after an exception.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    // endregion
}
