/*
 * Shows the movement history of one finished-goods item. The launching intent supplies the item
 * ID, an optional storage ID, and the name and code; the IDs are appended to a base URL and
 * fetched on a background task with an HTTP GET that carries the stored token. A 200 response is
 * parsed by Gson into a list that replaces the dataset and gets a new adapter on the UI thread;
 * any other outcome becomes an error toast. The search box filters that adapter, and a floating
 * button scrolls back to the top, appearing on upward scrolls and hiding three seconds after
 * downward scrolls or idling.
 */
package rms.printdaily.com.recipeapp.activity.inventory.fg.stockbal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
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
import rms.printdaily.com.recipeapp.adapter.InventoryMovementRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonInventoryMovement;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

/**
 * Clicks reported through OnItemClickListener are ignored, so rows are view-only; search text goes
 * straight to the adapter's filter.
 */
public class ActivityInventoryProductMovement extends AppCompatActivity implements InventoryMovementRecyclerViewAdapter.OnItemClickListener, SearchView.OnQueryTextListener {
    private static final String TAG = "INVENTORY_MOVEMENT";

    /**
     * This is reassigned several times. onCreate and InitControls set it to the application
     * context, and LoadMovement's constructor then sets it to the application context as well, so
     * the result toasts use the application context.
     */
    private static Context context;

    FloatingActionButton _floating_go_top;
    /**
     * Created on the main thread, so its delayed hide runnables run there and may touch the
     * button; all scroll callbacks share this one queue.
     */
    private final Handler goTopHandler = new Handler();

    TextView _labelItemDescription;
    TextView _labelItemCode;
    /**
     * storageID is either empty or starts with a slash, so plain concatenation yields a valid
     * path: item "A1" with storage "S2" gives base + "A1/S2", and with no storage gives base +
     * "A1".
     */
    String itemID, itemName, itemCode, storageID;

    RecyclerView mRecyclerView = null;
    InventoryMovementRecyclerViewAdapter mAdapter = null;
    /**
     * Starts empty and is later replaced wholesale by the fixed-size list that Arrays.asList
     * returns in onPostSuccess.
     */
    List<JsonInventoryMovement> mDataset = new ArrayList<>();

    public ActivityInventoryProductMovement() {
        HelperLocale.updateConfig(this);
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this.getApplicationContext();
        // SetFullScreen sets the content view, so it must run before InitControls, whose
        // findViewById calls need it; InitData in turn uses the views that InitControls finds.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_inventory_movement, menu);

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
            // Returns true to mark the search item as handled; typing is handled by the action
            // view's listener set in onCreateOptionsMenu.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The menu can exist before the fetch finishes; until then the adapter is null and typed
        // text is dropped, so a later adapter starts unfiltered.
        if (mAdapter != null) {
            mAdapter.getFilter().filter(newText);
        }
        // Returning false leaves the SearchView to do its default handling as well.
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
     * Kept as a field so the visibility listener can re-apply exactly the same flag set.
     */
    private int flags;

    private void SetFullScreen() {
        // FEATURE_NO_TITLE must be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//set full screen
        this.setContentView(R.layout.activity_inventory_movement);

        int currentApiVersion = Build.VERSION.SDK_INT;

        // The LAYOUT flags keep the content sized as if the bars were hidden, the HIDE_NAVIGATION
        // and FULLSCREEN flags hide them, and IMMERSIVE keeps them hidden until the user swipes
        // from an edge.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // The immersive flag exists only from KitKat, so older devices keep just the window
        // FULLSCREEN flag.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            // Re-apply the immersive flags whenever the system leaves fullscreen
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // The system clears the FULLSCREEN bit when the bars reappear; for
                            // example, a visibility of 0 masks to 0, so the flags are set again.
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
        // Safe to dereference because setSupportActionBar has just installed the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> GoBack());

        context = this.getApplicationContext();

        mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));


        _floating_go_top = (FloatingActionButton) findViewById(R.id.floating_go_top);

        _labelItemDescription = (TextView) findViewById(R.id.label_item_description);
        _labelItemCode = (TextView) findViewById(R.id.label_item_code);

    }

    private void InitData() {
        this.setTitle(getString(R.string.finished_goods_movement));

        // The launching intent must carry extras; each absent key falls back to an empty string.
        Bundle bundle = getIntent().getExtras();
        itemID = bundle.getString("itemID") == null ? "" : bundle.getString("itemID");
        // The leading slash is added here, so that an absent storage ID leaves no trailing
        // separator in the URL.
        storageID = bundle.getString("storageID") == null ? "" : "/"+bundle.getString("storageID");
        itemName = bundle.getString("itemName") == null ? "" : bundle.getString("itemName");
        itemCode = bundle.getString("itemCode") == null ? "" : bundle.getString("itemCode");

        _labelItemDescription.setText(itemName);
        _labelItemCode.setText(itemCode);

        Log.d(TAG, "ItemID1 :" + itemID);
        Log.d(TAG, "storageID1 :" + storageID);


        _floating_go_top.setOnClickListener(view -> mRecyclerView.smoothScrollToPosition(0));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A positive dy means the list moved down; each such event queues one more hide.
                if (dy > 0) {
                    // Every downward scroll event posts its own hide. A show cancels the hides
                    // that are still pending.
                    goTopHandler.postDelayed(() -> _floating_go_top.setVisibility(View.GONE), 3000);
                } else if(dy<0) {
                    // Passing null removes every pending runnable, so no queued hide overrides
                    // this show.
                    goTopHandler.removeCallbacksAndMessages(null);
                    _floating_go_top.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // State 0 is SCROLL_STATE_IDLE, so the button also hides three seconds after any
                // scroll ends, even an upward one.
                if (newState == 0)
                    goTopHandler.postDelayed(() -> _floating_go_top.setVisibility(View.GONE), 3000);
            }
        });

        // Runs last, because the task builds its URL from itemID and storageID when it is
        // constructed.
        loadMovement();
    }

    public void loadMovement() {
        // Only failures in creating or starting the task land here; network and parse errors
        // happen in the background and are reported through onPostFailure.
        try {
            new LoadMovement(this).execute();
        } catch (Exception e) {
            DialogUtils.toast(context, Utils.Message.ERROR, "" + getString(R.string.check_network), Toast.LENGTH_SHORT);
            e.printStackTrace();
        }
    }

    private void InitAdapter() {
        // Each call builds a fresh adapter, so a filter typed earlier is not carried over to the
        // new data.
        if (mDataset != null) {
            mAdapter = new InventoryMovementRecyclerViewAdapter(this, mDataset);
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    private void GoBack() {
        hideSoftKeyboard();
        finish();
    }

    @Override
    public void onItemClick(JsonInventoryMovement item, int position) {

    }

    /**
     * Results are not returned through onPostExecute: doInBackground always returns null and posts
     * the data or the error to the UI thread itself, while onPostExecute only closes the dialog.
     */
    private class LoadMovement extends AsyncTask<String, String, String> {
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        /**
         * Evaluated when the task object is created, so it captures the item and storage IDs set
         * in InitData.
         */
        final String SERVER_URL = Utils.INVENTORY_FINISHED_GOODS_MOVEMENT+itemID+storageID;
        final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        LoadMovement(ActivityInventoryProductMovement _context) {
            context = _context.getApplicationContext();
            // A dialog needs an activity window, so it is given the activity rather than the
            // application context.
            dialog = new ProgressDialog(_context);
        }

        @Override
        protected void onPreExecute() {

            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            Log.d(TAG, "ItemID :" + itemID);
            Log.d(TAG, "storageID :" + storageID);
            Log.d(TAG, "SERVER_URL :" + SERVER_URL);
        }

        @Override
        protected void onPostExecute(final String result) {

            // Skips the dismiss once the activity is destroyed, because its window is already
            // gone.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet getMethod = new HttpGet(SERVER_URL);
                // The token read from preferences is sent with a "basic " prefix on every request.
                getMethod.setHeader("Authorization", "basic " + TOKEN);
                getMethod.setHeader("Content-Type", "application/json");

                HttpResponse response = httpClient.execute(getMethod);
                HttpEntity responseEntity = response.getEntity();
                final StatusLine statusLine = response.getStatusLine();
                final InputStream inputStream = responseEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                Gson gson = new GsonBuilder().create();

                // Only status 200 counts as success. A 200 with an empty body makes Gson return
                // null, which makes Arrays.asList throw and sends the request to the catch.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    onPostSuccess(Arrays.asList(gson.fromJson(inputStreamReader, JsonInventoryMovement[].class)));
                } else {
                    JsonErrorObject errObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(errObj);
                }

                // On an exception the shutdown in finally releases the stream and connection.
                inputStream.close();
            } catch (Exception e) {
                // getMessage can be null, in which case the toast ends with the text "null".
                onPostFailure(e.getMessage());
            } finally {
                // Runs on every path and releases the connection even when the stream was never
                // closed.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        private void onPostSuccess(final List<JsonInventoryMovement> resObj) {
            // Posted to the UI thread because the field and the RecyclerView are touched there.
            runOnUiThread(() -> {
                mDataset = resObj;
                InitAdapter();
            });
        }

        private void onPostFailure(final JsonErrorObject resObj) {
            // An error body that is empty or unparsable gives a null object, reported as a null
            // message.
            final String message = resObj == null ? null : resObj.message;
            runOnUiThread(() -> {
                Log.e(TAG, "" + message);
                DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.connecting_server_failed) + ".\n" + message, Toast.LENGTH_LONG);
            });
        }

        private void onPostFailure(final String errorMessage) {
            runOnUiThread(() -> {
                Log.e(TAG, "" + errorMessage);
                DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.connecting_server_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG);
            });
        }
    }
}
