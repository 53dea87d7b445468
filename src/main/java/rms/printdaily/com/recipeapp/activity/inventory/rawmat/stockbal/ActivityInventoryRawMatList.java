/*
 * Shows the raw-material stock balance as a searchable list, loaded by posting a JSON
 * branch/storage filter to the inventory endpoint. Create-time setup goes in this order: the
 * full-screen window, then the views and listeners, then the first unfiltered load. The background
 * task parses the reply and hands the rows back on the UI thread. The first successful reply also
 * builds the branch and warehouse spinner choices, and changing either spinner reloads the list
 * with the matching ids. Tapping a row that has a storage id opens its movement screen, and the
 * search box filters the current adapter.
 */
package rms.printdaily.com.recipeapp.activity.inventory.rawmat.stockbal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.InventoryRawMatListRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonInventory;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivityInventoryRawMatList extends AppCompatActivity implements InventoryRawMatListRecyclerViewAdapter.OnItemClickListener, SearchView.OnQueryTextListener {
    private static final String TAG = "INVENTORY_LIST";
    /**
     * Static and reassigned through the screen's life: the application context from create and
     * control setup, this activity while a load task is built, and the application context again
     * on destroy; toasts and the progress dialog read whichever is current.
     */
    public static Context context;
    public Boolean listSelector = true;
    private CoordinatorLayout _container;
    /**
     * Created in InitControls and given a new adapter after every successful load.
     */
    private RecyclerView _mRecyclerView = null;
    /**
     * Stays null until the first load succeeds, so the search callbacks check it before filtering.
     */
    private InventoryRawMatListRecyclerViewAdapter mAdapter = null;
    /**
     * Replaced wholesale by each server reply; the replacement comes from Arrays.asList, so it is
     * fixed-size and must not be added to.
     */
    private List<JsonInventory> mDataset = new ArrayList<JsonInventory>();

    private FloatingActionButton _floating_go_top;
    private SearchableSpinner _filterStorage = null;
    private SearchableSpinner _filterBranch = null;
    /**
     * Spinner labels, index-aligned with branchList; index 0 is always the "All" entry with a null
     * id.
     */
    private ArrayList<String> branchNameList = new ArrayList<>();
    /**
     * Spinner labels, index-aligned with warehouseList, with "All" (null id) first.
     */
    private ArrayList<String> warehouseNameList = new ArrayList<>();
    private ArrayList<JsonBranchModel> branchList = new ArrayList();
    private ArrayList<JsonStorageModel> warehouseList = new ArrayList<>();

    /**
     * Last branch id resolved from the spinner; null means no branch filter, which is also the
     * "All" choice.
     */
    private String branchIdRequest = null;
    private String wareHouseIdRequest = null;

    private Animation _animDown;
    private LinearLayout _filter_container;
    private FrameLayout _btnGoUp;

    /**
     * System UI flags kept so the visibility listener can re-apply the same set when the bars come
     * back.
     */
    private int flags;
    /**
     * Makes the filter choices come only from the first successful load, which is unfiltered;
     * later filtered loads leave the spinners alone.
     */
    private Boolean firstRun = true;

    public ActivityInventoryRawMatList() {
        // Runs at construction, before onCreate, so the locale update precedes any resource
        // lookup.
        HelperLocale.updateConfig(this);
    }


    @Override
    public void onBackPressed() {
        GoBack();
    }

    @Override
    protected void onDestroy() {
        // Only resets the static context if no later task has already pointed it at another
        // screen.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        // Must run before the controls are looked up, because it sets the content view.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_inventory_list, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_filter:
                showOrHiddenFilter();
                return true;
            case R.id.action_search:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // The adapter only exists once the list has been loaded
        if (mAdapter != null) {
            // Filters the adapter's current rows in place without a server round-trip.
            mAdapter.getFilter().filter(query);
        }
        // Returning false leaves the SearchView's own handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query);
        }
        return false;
    }

    @Override
    public void onItemClick(JsonInventory object, int position) {
        hideSoftKeyboard();

        // Rows without a storage id have no movement history to show, so a warning toast is shown
        // instead.
        if (object.storageId != null) {
            Intent intent = new Intent(this, ActivityInventoryRawMatMovement.class);
            Bundle mBundle = new Bundle();
            mBundle.putString("itemID", object.id);
            mBundle.putString("storageID", object.storageId);
            mBundle.putString("itemDescription", object.description);
            mBundle.putString("itemCode", object.code);
            intent.putExtras(mBundle);
            // Passes id, storage id, description and code as extras under the key names the
            // movement screen reads, with request code 1.
            startActivityForResult(intent, 1);
        } else {
            DialogUtils.toast(context, Utils.Message.WARNING, "" + getString(R.string.no_movement), Toast.LENGTH_SHORT);
        }
    }


    private void SetFullScreen() {
        //  REQUEST NO TITLE
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_inventory_item_list);
        // HIDE SYSTEM BARS
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // The immersive flags need KitKat or later; older devices keep only the window
        // FLAG_FULLSCREEN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Full Screen Mode
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Note that system bars will only be "visible" if none of the
                    // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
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
        // The toolbar's up arrow goes through GoBack, just like the hardware back key.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoBack();

            }
        });

        context = getApplicationContext();
        _animDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        _mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        _mRecyclerView.setLayoutManager(mLayoutManager);

        // Fixed size is declared because each data change swaps in a whole new adapter rather than
        // resizing the view.
        _mRecyclerView.setHasFixedSize(true);
        _container = (CoordinatorLayout) findViewById(R.id.parent);
        _filter_container = (LinearLayout) findViewById(R.id.filter_container);

        _floating_go_top = (FloatingActionButton) findViewById(R.id.floating_go_top);
        _filterBranch = (SearchableSpinner) findViewById(R.id.filter_branch);
        _filterStorage = (SearchableSpinner) findViewById(R.id.filter_warehouse);
        _btnGoUp = (FrameLayout) findViewById(R.id.btn_go_up);

        _btnGoUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrHiddenFilter();
            }
        });

        // Both spinners share filterAction, which reads both selections, so changing either one
        // re-sends the full filter pair.
        _filterBranch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                filterAction();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        _filterStorage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                filterAction();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });
    }

    private void loadInventoryRawList() {
        // Starts the first, unfiltered load; a failure while starting the task shows the network
        // toast, and request failures are reported by the task itself.
        try {
            loadRawList(null,null);
        } catch (Exception e) {
            DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.check_network) + "", Toast.LENGTH_SHORT);
            e.printStackTrace();
        }
    }

    private void loadRawList(String branchRequest, String warehouseRequest) {
        // Gson leaves out null fields by default, so (null, null) is sent as {} and ("B1", "S2")
        // as {"branchId":"B1","storageId":"S2"}.
        JsonFilterModel jsonFilterModel = new JsonFilterModel(branchRequest,warehouseRequest);
        String jsonBalance = new Gson().toJson(jsonFilterModel);
        // Each call builds a new task because an AsyncTask instance can run only once.
        new LoadInventoryRawList(this).execute(jsonBalance);

    }

    private void showOrHiddenFilter() {
        Transition transition = new ChangeBounds();
        transition.setInterpolator(new OvershootInterpolator());
        // Animates the layout shift of the siblings while the filter panel is shown or collapsed.
        TransitionManager.beginDelayedTransition(_container, transition);
        // When the panel is hidden it slides down into view; when shown it is collapsed with no
        // slide animation.
        if (_filter_container.getVisibility() == View.GONE) {
            _filter_container.startAnimation(_animDown);
            _filter_container.setVisibility(View.VISIBLE);
        } else {
            _filter_container.setVisibility(View.GONE);
        }
    }

    private void filterAction()
    {
        // The 500 ms delay lets the spinner settle on its new selection before it is read on the
        // main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(_filterStorage.getSelectedItem() != null) {
                    for(JsonStorageModel jsonStorageModel : warehouseList){
                        // Matches by the upper-cased label; labels are de-duplicated, so at most
                        // one entry matches, and "All" resolves to a null id.
                        if(_filterStorage.getSelectedItem().toString().equals(jsonStorageModel.storageName)){
                            wareHouseIdRequest = jsonStorageModel.storageId;
                        }
                    }
                }

                if(_filterBranch.getSelectedItem() != null) {
                    for(JsonBranchModel jsonBranchModel : branchList){
                        if(_filterBranch.getSelectedItem().toString().equals(jsonBranchModel.branchName)){
                            branchIdRequest = jsonBranchModel.branchId;
                        }
                    }
                }

                // Reloads with both ids, so a warehouse change keeps the branch chosen earlier.
                loadRawList(branchIdRequest,wareHouseIdRequest);
            }
        },500L);
    }

    private void InitData() {
        setTitle(getString(R.string.raw_mat_inventory));
        _floating_go_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _mRecyclerView.smoothScrollToPosition(0);
            }
        });
        _mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Once scrolling stops, the go-to-top button is hidden after 3 seconds.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _floating_go_top.setVisibility(View.GONE);
                        }
                    }, 3000);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scrolling down (dy > 0) schedules a hide after 3 s; scrolling up shows the
                // button at once. Each event posts its own delayed hide.
                if (dy > 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _floating_go_top.setVisibility(View.GONE);
                        }
                    }, 3000);
                } else if (dy < 0) {
                    _floating_go_top.setVisibility(View.VISIBLE);
                }
            }
        });
        listSelector = true;
        loadInventoryRawList();
    }


    private void InitAdapter() {
        // A new adapter is built on each load, so any text filter that was applied before is not
        // carried over.
        if (mDataset != null) {
            mAdapter = new InventoryRawMatListRecyclerViewAdapter(ActivityInventoryRawMatList.this, mDataset);
            _mRecyclerView.setAdapter(mAdapter);
        }
    }

    private void InitFilterList() {
        // The "All" entries go in first so index 0 of both spinners means no filter (null id).
        branchList.add(new JsonBranchModel(null, "All"));
        warehouseList.add(new JsonStorageModel(null, "All"));
        branchNameList.add("All");
        warehouseNameList.add("All");
        for (JsonInventory object : mDataset) {
            // Names are upper-cased before the duplicate check, so "north" and "North" give one
            // "NORTH" entry that keeps the first row's branch id; rows with a null name are
            // skipped.
            if(object.branchName != null && !branchNameList.contains(object.branchName.toUpperCase())){
                branchNameList.add(object.branchName.toUpperCase());
                branchList.add(new JsonBranchModel(object.branchId, object.branchName.toUpperCase()));
            }
            // Same rule for warehouses: one entry per upper-cased storage name, keeping the first
            // row's storage id.
            if(object.storageName != null && !warehouseNameList.contains(object.storageName.toUpperCase())){
                warehouseNameList.add(object.storageName.toUpperCase());
                warehouseList.add(new JsonStorageModel(object.storageId, object.storageName.toUpperCase()));
            }
        }
        initFilterAdapter();
    }

    private void initFilterAdapter() {
        // Uses the field lists directly, so the spinner labels and the model lists must stay
        // index-aligned.
        ArrayAdapter<String> branchAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, branchNameList);
        _filterBranch.setAdapter(branchAdapter);
        ArrayAdapter<String> warehouseAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, warehouseNameList);
        _filterStorage.setAdapter(warehouseAdapter);
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to close the keyboard against, so nothing
        // is done.
        if (getCurrentFocus() != null) {

            inputMethodManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void GoBack() {
        hideSoftKeyboard();
        finish();
    }

    /**
     * Pairs a branch id with its upper-cased display name for turning spinner labels into request
     * ids.
     */
    public static class JsonBranchModel {
        public String branchId;

        public String branchName;

        public JsonBranchModel(String branchId, String branchName) {
            this.branchId = branchId;
            this.branchName = branchName;
        }

    }

    private class LoadInventoryRawList extends AsyncTask<String, String, String> {
        /**
         * The token and endpoint are read when the task is created, on the UI thread.
         */
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String SERVER_URL = Utils.INVENTORY_RAW_LIST;
        final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        LoadInventoryRawList(ActivityInventoryRawMatList activity) {
            // Points the shared context at this activity because a ProgressDialog needs an
            // activity window, not the application context.
            ActivityInventoryRawMatList.context = activity;
            dialog = new ProgressDialog(ActivityInventoryRawMatList.context);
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
            // Dismisses only while the activity still exists, so a finished screen's window is
            // left alone; results reach the UI through runOnUiThread, not through this callback.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient client = null;
            InputStream is = null;
            try {
                client = new DefaultHttpClient();
                HttpPost poster = new HttpPost(SERVER_URL);
                // The stored token is sent as-is after the "basic " prefix, with the filter JSON
                // as a UTF-8 body.
                poster.setHeader("Authorization", "basic " + TOKEN);
                poster.setHeader("Content-Type", "application/json");
                poster.setEntity(new ByteArrayEntity(
                        params[0].getBytes("UTF8")));
                HttpResponse response = client.execute(poster);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                is = entity.getContent();
                InputStreamReader reader = new InputStreamReader(is);
                GsonBuilder builder = new GsonBuilder();
                Gson gson = builder.create();
                // Only HTTP 200 is read as an array of inventory rows; any other status is read as
                // an error object with a message.
                if (statusLine.getStatusCode() == 200) {
                    JsonInventory[] result = gson.fromJson(reader, JsonInventory[].class);
                    onPostSuccess(Arrays.asList(result));
                } else {
                    JsonErrorObject result = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(result);
                }
                is.close();
            } catch (Exception ex) {
                onPostFailure(ex.getMessage());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ignored) {
                    }
                }
                if (client != null) {
                    client.getConnectionManager().shutdown();
                }
            }

            // Always null; success and failure go through the post methods instead.
            return null;
        }

        private void onPostSuccess(final List<JsonInventory> resObj) {
            ActivityInventoryRawMatList.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The rows are assigned on the UI thread so the adapter and filter builders
                    // never see a list that is half swapped.
                    mDataset = resObj;
                    if(firstRun){
                        InitFilterList();
                        firstRun = false;
                    }
                    InitAdapter();
                }
            });
        }

        /**
         * A null error body still shows the toast, with "null" as its detail text.
         */
        private void onPostFailure(final JsonErrorObject resObj) {
            ActivityInventoryRawMatList.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String message = resObj != null ? resObj.message : null;
                    Log.e(TAG, "" + message);
                    DialogUtils.toast(context, Utils.Message.ERROR, ActivityInventoryRawMatList.this.getString(R.string.connecting_server_failed) + ".\n" + message, Toast.LENGTH_LONG);
                }
            });
        }

        private void onPostFailure(final String errorMessage) {
            ActivityInventoryRawMatList.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "" + errorMessage);
                    DialogUtils.toast(context, Utils.Message.ERROR, ActivityInventoryRawMatList.this.getString(R.string.connecting_server_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG);
                }
            });
        }
    }


    /**
     * Pairs a storage id with its upper-cased display name for the warehouse spinner.
     */
    public static class JsonStorageModel {
        public String storageId;
        public String storageName;

        public JsonStorageModel(String storageId, String storageName) {
            this.storageId = storageId;
            this.storageName = storageName;
        }

    }

    /**
     * Request body for the list endpoint; a null field means that dimension is not filtered.
     */
    public static class JsonFilterModel {
        public String branchId;
        public String storageId;

        public JsonFilterModel(String branchId, String storageId) {
            this.branchId = branchId;
            this.storageId = storageId;
        }
    }

}
