/*
 * Shows the approved purchase orders fetched from the server, lets the user narrow them with a
 * search box or switch between all and today's deliveries, and opens the chosen order for
 * receiving. onCreate builds the window and views, then InitData starts a PoListRequest. Its
 * background GET hands a parsed list to onPostSuccess or an error to one of the onPostFailure
 * overloads, and each of these posts its UI work to the main thread. The static context field is
 * shared by the activity and the request: onCreate sets it to the application context, the request
 * swaps in the activity for its dialog, and onDestroy swaps it back. A change to mShowTodayOnly
 * only takes effect through the next InitData call, because the request reads it when it is
 * constructed.
 */
package rms.printdaily.com.recipeapp.activity.orders.goodsreceipt;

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
import rms.printdaily.com.recipeapp.adapter.ReceivingPoRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonPurchaseOrderObject;

public class ActivityReceivingPoList extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private static final String TAG = "ReceivingPoList";
    /**
     * Static, so it outlives each instance; it holds either the application context or, once a
     * request is built, this activity, and onDestroy resets it so it stops pointing at this
     * activity after destruction.
     */
    private static Context context;

    /**
     * Request code for the order header screen; a RESULT_OK reply under this code triggers a
     * reload of the list.
     */
    private static final int REQUEST_CODE = 1;
    RecyclerView mRecyclerView = null;
    ReceivingPoRecyclerViewAdapter mAdapter = null;
    List<JsonPurchaseOrderObject> mDataset = null;
    /**
     * Path suffix appended to the list URL: empty lists every approved order, and "/1" (set by the
     * show-today menu item) asks for today's deliveries. InitData also uses it to pick the title.
     */
    String mShowTodayOnly = "";
    LinearLayout lblEmpty;

    private int currentApiVersion;
    private int flags;

    /**
     * Runs in the constructor, so it happens before onCreate and before any resource is read.
     */
    public ActivityReceivingPoList() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.select_a_purchase_order);
        // Must be set before InitControls, which builds the layout manager from it, and before the
        // request reads it for the URL.
        context = getApplicationContext();
        // SetFullScreen calls setContentView, so it has to run before InitControls looks up views.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    protected void onDestroy() {
        // Resets only while the static field still refers to this instance, so a value set by
        // another instance is left alone.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The header screen was started with REQUEST_CODE; on RESULT_OK the list is fetched again
        // so it reflects changes made there, and any other result keeps the current list.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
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
        getMenuInflater().inflate(R.menu.menu_receiving_polist, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Wires the toolbar search box to the searchable configuration and routes its text events
        // to this activity's listener methods.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_show_today:
                // Appending "/1" changes the request path, e.g. apiURL +
                // purchaseorders/list/approved/1 instead of .../approved; InitData then fetches
                // again with the new path.
                mShowTodayOnly = "/1";
                InitData();
                return true;
            case R.id.action_show_all:
                mShowTodayOnly = "";
                InitData();
                return true;
            // Consumed so the click goes no further; the SearchView handles its own input.
            case R.id.action_search:
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The adapter is null until the first successful load, so typing before then filters
        // nothing.
        if (mAdapter != null) {
            mAdapter.getFilter().filter(newText);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false below also lets the SearchView run its default submit action with the
        // searchable info set in onCreateOptionsMenu.
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }
        return false;
    }

    private void SetFullScreen() {
        // requestWindowFeature has to be called before setContentView, which is why the content
        // view is set here rather than in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_receiving_po_list);

        currentApiVersion = Build.VERSION.SDK_INT;
        // These immersive flags hide the status and navigation bars and lay content out behind
        // them; they are kept in the field so the listener below can reapply the same set.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);

            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the fullscreen bit is cleared, for instance because the bars reappear,
                    // the stored flags are applied again to restore immersive mode.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControls() {
        // Set Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Toolbar navigation and the back key both route through GoBack, so they behave the same.
        toolbar.setNavigationOnClickListener(view -> GoBack());

        // mRecyclerView
        mRecyclerView = findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        lblEmpty = findViewById(R.id.empty_view);
    }

    private void InitData() {
        // An empty suffix means all approved orders; any other value gets the today title.
        if (mShowTodayOnly.equals("")){
            setTitle(R.string.all_deliveries);
        }
        else{
            setTitle(R.string.today_deliveries);
        }

        // A new task is created for each load, since an AsyncTask instance can execute only once.
        new PoListRequest(this).execute();
    }

    private void GoBack() {
        finish();
    }

    private class PoListRequest extends AsyncTask<String, String, String> {
        /**
         * Field initializers run before the constructor body, so this URL is built with whatever
         * context holds at that moment, and mShowTodayOnly is fixed for the life of this request.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "purchaseorders/list/approved" + mShowTodayOnly;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        PoListRequest(ActivityReceivingPoList activity) {
            // Replaces the static context with the activity so the ProgressDialog is created on an
            // activity context; onDestroy later undoes this.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // The user cannot dismiss the dialog, so it stays up until onPostExecute.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // Runs on the main thread after doInBackground returns; the result is always null, so
            // only the dialog is handled here.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = new DefaultHttpClient();
            InputStream content = null;
            try {
                HttpGet post = new HttpGet(SERVER_URL);
                // The token read from preferences is sent after the literal "basic " prefix.
                post.setHeader("Authorization", "basic " + TOKEN);

                // Execute HTTP GET request
                HttpResponse response = client.execute(post);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                content = entity.getContent();
                InputStreamReader streamReader = new InputStreamReader(content);
                Gson gson = new GsonBuilder().create();

                // Only status 200 is parsed as an order list; any other status, including other
                // 2xx codes, is parsed as an error body.
                if(statusLine.getStatusCode() == 200)
                {
                    JsonPurchaseOrderObject[] items = gson.fromJson(streamReader, JsonPurchaseOrderObject[].class);
                    // If fromJson yields null, for example for an empty body, Arrays.asList throws
                    // and the catch block reports it as a failure.
                    List<JsonPurchaseOrderObject> resObj = Arrays.asList(items);

                    onPostSuccess(resObj);
                }
                else
                {
                    // The error body may be absent or lack a message; the fallbacks guarantee an
                    // object with a message, e.g. the status line text "HTTP/1.1 500 Internal
                    // Server Error".
                    JsonErrorObject resObj = gson.fromJson(streamReader, JsonErrorObject.class);
                    if (resObj == null) resObj = new JsonErrorObject();
                    if (resObj.message == null) resObj.message = statusLine.toString();
                    onPostFailure(resObj);
                }

            } catch (Exception e) {
                // Network, parsing and null errors all land here; the exception message is used,
                // or toString when the message is null.
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                // Runs on every path, closing the response stream and shutting down this request's
                // own client.
                try {
                    if (content != null) content.close();
                } catch (IOException ignored) {
                }
                client.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    private void onPostSuccess(final List<JsonPurchaseOrderObject> resObj) {
        // Called from the background thread, so all view work is posted to the UI thread.
        runOnUiThread(() -> {
            // In case there are no Pos
            mDataset = resObj;
            // An empty list hides the recycler and shows the empty view; the adapter below is
            // still replaced, so no stale rows remain.
            if (resObj.size() <= 0) {
                mRecyclerView.setVisibility(View.GONE);
                lblEmpty.setVisibility(View.VISIBLE);
            } else {
                lblEmpty.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }

            // specify an adapter
            mAdapter = new ReceivingPoRecyclerViewAdapter(mDataset, context, new ReceivingPoRecyclerViewAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(final JsonPurchaseOrderObject item, int position) {
                    Intent intent = new Intent(ActivityReceivingPoList.this, ActivityReceivingHeader.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("poId", item.id);
                    bundle.putString("poNo", item.purchaseOrderNo);

                    intent.putExtras(bundle);
                    // Started for a result so onActivityResult can reload the list when the header
                    // screen reports RESULT_OK.
                    startActivityForResult(intent, REQUEST_CODE);
                }
            });

            mRecyclerView.setAdapter(mAdapter);
        });
    }

    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                // String.valueOf keeps the log call from receiving a null message.
                Log.e(TAG, String.valueOf(resObj.message));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + resObj.message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, errorMessage);
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
}
