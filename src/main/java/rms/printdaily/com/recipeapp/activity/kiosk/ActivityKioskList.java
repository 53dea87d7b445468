/*
 * Shows the kiosks returned by the server in a searchable list and opens a kiosk's open orders
 * when one is tapped. onCreate sets up the toolbar, then InitData binds the RecyclerView and
 * starts KioskListRequest. That task shows a progress dialog, sends an authorized GET for the
 * kiosk list on a background thread and hands the parsed array or the error to onPostSuccess or
 * onPostFailure, which move their work to the UI thread. The static context is shared by the
 * activity and the task: the task's constructor points it at this activity, and onDestroy puts
 * back the application context. Search text filters the adapter once a load has built it.
 */
package rms.printdaily.com.recipeapp.activity.kiosk;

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
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.KioskRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonKioskObject;

public class ActivityKioskList extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private static final String TAG = "SalesOrderList";
    /**
     * Set to the application context in onCreate, then replaced by this activity when
     * KioskListRequest is built, until it is destroyed. The progress dialog and the later toasts
     * use that activity.
     */
    private static Context context;

    LinearLayout lblEmpty;
    RecyclerView mRecyclerView = null;
    KioskRecyclerViewAdapter mAdapter = null;
    /**
     * Holds the list from the last successful load and is replaced, not merged, on each success.
     */
    List<JsonKioskObject> mDataset = null;

    public ActivityKioskList() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before InitData. KioskListRequest's field initializers call
        // context.getString before its constructor body swaps in the activity, so a null context
        // would throw there.
        context = getApplicationContext();

        setContentView(R.layout.activity_kiosk_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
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
    public void onBackPressed() {
        GoBack();
    }

    @Override
    protected void onDestroy() {
        // Restores the application context only while this instance still owns the static field,
        // so a newer activity that replaced it keeps its own. The field then no longer holds this
        // destroyed activity.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_kiosk_list, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Returning true marks the tap as handled; the SearchView action view does the rest.
        if (id == R.id.action_search) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // adapter exists only after the list has loaded
        if (mAdapter != null) {
            mAdapter.getFilter().filter(newText);
        }
        // Filtering runs on every keystroke; returning false leaves the SearchView's default
        // handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }
        return false;
    }

    private void InitData() {
        mRecyclerView = findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        // This is still the application context, because KioskListRequest has not been built yet.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        lblEmpty = findViewById(R.id.empty_view);

        // The task is built here on the UI thread, so its field initializers and ProgressDialog
        // are created before execute calls onPreExecute.
        new KioskListRequest(this).execute();
    }

    private void GoBack() {
        finish();
    }

    private void InitControls() {
    }

    private void onPostSuccess(final List<JsonKioskObject> resObj) {
        // Called from doInBackground on the worker thread, so every view change is posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDataset = resObj;
                // An empty array, e.g. [], hides the list and shows lblEmpty. The adapter is still
                // built, so search filtering works on the empty list.
                if(resObj.size() <= 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                }
                else {
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }

                // A new adapter is built for each load. The click passes the kiosk's id and name
                // as the "kioskId" and "kioskName" extras that ActivityKioskOrderList reads.
                mAdapter = new KioskRecyclerViewAdapter(mDataset, context, new KioskRecyclerViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(final JsonKioskObject item, int position) {
                        Intent intent = new Intent(ActivityKioskList.this, ActivityKioskOrderList.class);
                        Bundle extras = new Bundle();
                        extras.putString("kioskId", item.id);
                        extras.putString("kioskName", item.kioskName);
                        intent.putExtras(extras);
                        startActivity(intent);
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
                // A null resObj, which Gson can give for an empty body, still toasts. The message
                // then reads "null" after the loading_failed text and a newline. String.valueOf
                // keeps a null message from reaching Log.e.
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
                // e.getMessage() can be null, e.g. for a NullPointerException. It is then logged
                // and shown as "null".
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }



    // ---------------------------------------------------------------------------------------------
    // Begin Web Service Method
    // ---------------------------------------------------------------------------------------------
    private class KioskListRequest extends AsyncTask<String, String, String> {
        final String SERVER_URL = context.getString(R.string.apiURL) + "kiosks" + "/list";
        /**
         * The token is read once, when the task is built, not per request.
         */
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = ActivityKioskList.this.getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        KioskListRequest(ActivityKioskList activity) {
            // From here on the static context is this activity, so the dialog and the later toasts
            // attach to its window.
            ActivityKioskList.context = activity;
            dialog = new ProgressDialog(ActivityKioskList.context);
        }

        @Override
        protected void onPreExecute(){
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result){
            // isDestroyed belongs to the enclosing activity; the dismiss is skipped once its
            // window is gone. This runs on the UI thread after doInBackground, whose result is
            // always null and unused.
            if (!isDestroyed() && dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            // instantiates httpclient to make request
            HttpClient httpclient = new DefaultHttpClient();
            try {
                // defines the request method and URL
                HttpGet httpget = new HttpGet(SERVER_URL);
                //add header
                httpget.setHeader("Authorization", "basic " + TOKEN);
                // Make HTTP Request
                HttpResponse response = httpclient.execute(httpget);
                // Response
                HttpEntity responseEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream stream = responseEntity.getContent();
                InputStreamReader reader = new InputStreamReader(stream);
                Gson gson = new GsonBuilder().create();

                // Only status 200 parses the body as a kiosk array. Any other status, e.g. 401,
                // parses it as a JsonErrorObject.
                if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    JsonKioskObject[] resList = gson.fromJson(reader, JsonKioskObject[].class);
                    // Arrays.asList gives a fixed-size list backed by the array. If Gson yields
                    // null for an empty body, this throws and the catch reports it.
                    List<JsonKioskObject> resObj = Arrays.asList(resList);
                    onPostSuccess(resObj);
                }
                else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(resObj);
                }

                // Skipped when parsing throws; the finally shutdown still runs on every path.
                stream.close();
            }
            catch(Exception e) {
                onPostFailure(e.getMessage());
            }
            finally {
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }
    }
    // ---------------------------------------------------------------------------------------------
    // END Web Service Method
    // ---------------------------------------------------------------------------------------------
}
