/*
 * Shows the semi-finished goods stock list, fetched by posting a JSON branch/warehouse filter to
 * the server from a background task. The first successful response also fills the branch and
 * warehouse spinners. Any spinner selection maps the chosen names back to ids and posts a new
 * request. Each response replaces the dataset and rebuilds the list adapter, which the toolbar
 * search then filters by text. Tapping an item that has a storage id opens its movement screen
 * with the item's id, storage id, description and code.
 */
package rms.printdaily.com.recipeapp.activity.inventory.semifg.stockbal;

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
import rms.printdaily.com.recipeapp.adapter.InventorySemiFGoodsListRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonInventory;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

public class ActivityInventorySemiFGList extends AppCompatActivity
		implements InventorySemiFGoodsListRecyclerViewAdapter.OnItemClickListener,
		SearchView.OnQueryTextListener
{
	private static final String TAG = "INVENTORY_LIST";

	private Animation _animDown;
	private CoordinatorLayout _container;
	private LinearLayout _filter_container;
	private RecyclerView _mRecyclerView = null;
	private FloatingActionButton _floating_go_top;
	private final Handler goTopHandler = new Handler();
	private FrameLayout _btnGoUp;
	private InventorySemiFGoodsListRecyclerViewAdapter mAdapter = null;
	private List<JsonInventory> mDataset = new ArrayList<>();
	/**
	 * Static and shared with the background task, which points it at this activity while a load
	 * runs; onCreate and InitControls point it at the application context.
	 */
	public static Context context;
	public Boolean listSelector = true;
	/**
	 * Kept so the visibility listener in SetFullScreen can reapply the same immersive flags.
	 */
	private int flags;

	private SearchableSpinner _filterStorage = null;
	private SearchableSpinner _filterBranch = null;

	private ArrayList<String> branchNameList = new ArrayList<>();
	private ArrayList<String> warehouseNameList = new ArrayList<>();
	/**
	 * Parallel to branchNameList: the same names in the same order, paired with their ids, so a
	 * selected name can be turned back into an id.
	 */
	private ArrayList<JsonBranchModel> branchList = new ArrayList<>();
	private ArrayList<JsonStorageModel> warehouseList = new ArrayList<>();

	/**
	 * Kept across filter passes. A selected name with no match in the lists leaves the previous id
	 * in place.
	 */
	private String branchIdRequest = null;
	private String wareHouseIdRequest = null;

	/**
	 * Cleared after the first successful response, so the spinner options come only from that
	 * first, unfiltered result.
	 */
	private Boolean firstRun = true;

	public ActivityInventorySemiFGList() {
		// Runs at construction, before onCreate.
		HelperLocale.updateConfig(this);
	}

	@Override
	public void onBackPressed() {
		GoBack();
	}

	@Override
	protected void onDestroy()
	{
		// Replaces the static reference only if it still points at this activity, so it does not
		// keep holding a destroyed screen.
		if (context == this)
		{
			context = getApplicationContext();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		// Must run first: it sets the content view that InitControls looks up.
		SetFullScreen();
		InitControls();
		// Needs the views from InitControls. It also starts the first, unfiltered load.
		InitData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_inventory_list, menu);

		SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);

		SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setOnQueryTextListener(this);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// Consumed here because the SearchView action view handles the input itself.
			case R.id.action_search:{
				return true;
			}
			case R.id.action_filter: {
				showOrHiddenFilter();
				return true;
			}
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// The adapter exists only after the first successful response; text typed before then is
		// ignored.
		if (mAdapter != null)
			mAdapter.getFilter().filter(newText);
		// Returning false leaves the SearchView free to run its default handling.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		if (mAdapter != null)
			mAdapter.getFilter().filter(query);
		return false;
	}

	@Override
	public void onItemClick(JsonInventory item, int position) {
		hideSoftKeyboard();
		// Items without a storage id have nothing to show in the movement screen, so only a
		// warning appears.
		if(item.storageId != null) {
			Intent intent = new Intent(ActivityInventorySemiFGList.this, ActivityInventorySemiFGMovement.class);
			Bundle extras = new Bundle();
			extras.putString("itemID", item.id);
			extras.putString("storageID", item.storageId);
			extras.putString("itemDescription", item.description);
			extras.putString("itemCode", item.code);
			intent.putExtras(extras);
			startActivityForResult(intent, 1);
		} else {
			DialogUtils.toast(context, Utils.Message.WARNING,""+getString(R.string.no_movement),Toast.LENGTH_SHORT);
		}
	}

	private void SetFullScreen()
	{
		// The title feature must be requested before setContentView, which comes two steps later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_inventory_item_list);

		if(Build.VERSION.SDK_INT >= 19)
		{
			flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE;
			getWindow().getDecorView().setSystemUiVisibility(flags);
			final View decorView = getWindow().getDecorView();
			// When the system bars come back (the fullscreen bit is cleared), the stored flags are
			// applied again to hide them.
			decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
					decorView.setSystemUiVisibility(flags);
				}
			});
		}
	}

	private void InitControls()
	{
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		toolbar.setNavigationOnClickListener(v -> GoBack());

		context = getApplicationContext();

		_animDown =  AnimationUtils.loadAnimation(this, R.anim.slide_down);
		_mRecyclerView = findViewById(R.id.detail_list);
		_mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
		// Fixed size: item changes do not resize the RecyclerView itself.
		_mRecyclerView.setHasFixedSize(true);

		_container = findViewById(R.id.parent);

		_filter_container = findViewById(R.id.filter_container);
		_floating_go_top = findViewById(R.id.floating_go_top);
		_filterBranch = findViewById(R.id.filter_branch);
		_filterStorage = findViewById(R.id.filter_warehouse);
		_btnGoUp = findViewById(R.id.btn_go_up);
		_btnGoUp.setOnClickListener(v -> showOrHiddenFilter());

		// Every selection, whether from the user or from setting the adapter, schedules a new
		// filtered load.
		_filterBranch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				filterAction();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		_filterStorage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				filterAction();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
	}

	/**
	 * Loads the unfiltered list; shows a network warning if the request cannot be started.
	 */
	private void loadInventorySemiFGoodsList() {
		try {
			// Both ids null: with Gson's default of skipping nulls, the body serializes as an
			// empty object.
			loadSemiFGoodsList(null,null);
		} catch (Exception e) {
			// Reached only if building or starting the request throws here; network failures
			// inside the task are reported by its own failure handlers.
			DialogUtils.toast(context, Utils.Message.ERROR,""+getString(R.string.check_network),Toast.LENGTH_SHORT);
			e.printStackTrace();
		}
	}

	/**
	 * Function Loading Data from server.
	 */
	private void loadSemiFGoodsList(String branchID, String warehouseID) {
		// For example, ("B1", null) serializes as {"branchId":"B1"}, since Gson omits null fields
		// by default.
		JsonFilterModel jsonModel = new JsonFilterModel(branchID, warehouseID);
		Gson gson = new Gson();
		String jsonString = gson.toJson(jsonModel);
		new LoadInventorySemiFGoodsList(ActivityInventorySemiFGList.this).execute(jsonString);
	}

	/**
	 *  Show or Hidden filter items,
	 * Animated filter items before showing or hiding
	 */
	private void showOrHiddenFilter() {
		Transition transition = new ChangeBounds();
		transition.setInterpolator(new OvershootInterpolator());
		// Animates the bounds change of the whole container with an overshoot when the filter row
		// is shown or removed.
		TransitionManager.beginDelayedTransition(_container, transition);

		if(_filter_container.getVisibility() == View.GONE){
			// The slide-down animation plays only when showing; hiding relies on the bounds
			// transition alone.
			_filter_container.startAnimation(_animDown);
			_filter_container.setVisibility(View.VISIBLE);
		} else {
			_filter_container.setVisibility(View.GONE);
		}
	}

	/**
	 * Each call posts its own delayed load, so two selections made inside the delay produce two
	 * requests.
	 */
	private void filterAction() {
		// The 500 ms delay lets both spinners settle before the ids are read. A spinner can report
		// its initial selection once its adapter is set, so the first filter pass can come from
		// InitFilterList rather than from the user. A screen left meanwhile loads nothing.
		new Handler().postDelayed(() -> {
			if (isFinishing()) return;
			if (_filterStorage.getSelectedItem() != null) {
				// The loop does not stop at the first match. Names are unique after
				// InitFilterList, so at most one entry matches. Selecting "All" matches the first
				// entry and sets the id to null.
				for (JsonStorageModel f : warehouseList) {
					if (_filterStorage.getSelectedItem().toString().equals(f.storageName)) {
						wareHouseIdRequest = f.storageId;
					}
				}
			}
			if (_filterBranch.getSelectedItem() != null) {
				for (JsonBranchModel f : branchList) {
					if (_filterBranch.getSelectedItem().toString().equals(f.branchName)) {
						branchIdRequest = f.branchId;
					}
				}
			}
			// Sends the branch and warehouse ids found above, or values left from an earlier pass.
			loadSemiFGoodsList(branchIdRequest, wareHouseIdRequest);
		}, 500);
	}

	private void InitData()
	{
		setTitle(getString(R.string.semi_f_goods_inventory));
		_floating_go_top.setOnClickListener(v -> _mRecyclerView.smoothScrollToPosition(0));
		_mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Scrolling up shows the button at once and cancels pending hides. Scrolling down or
				// stopping hides it after 3 s.
				if (dy > 0) {
					// Posts a hide without cancelling earlier ones, so several hides may be
					// pending.
					goTopHandler.postDelayed(() -> _floating_go_top.setVisibility(View.GONE), 3000);
				} else if (dy < 0) {
					goTopHandler.removeCallbacksAndMessages(null);
					_floating_go_top.setVisibility(View.VISIBLE);
				}
			}
			@Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					goTopHandler.postDelayed(() -> _floating_go_top.setVisibility(View.GONE), 3000);
				}
			}
		});
		listSelector = true;
		// The list starts unfiltered; the filters are built from this first result.
		loadInventorySemiFGoodsList();
	}

	private void InitAdapter()
	{
		if(mDataset != null) {
			// A fresh adapter per response replaces the previous one together with its filter
			// state.
			mAdapter = new InventorySemiFGoodsListRecyclerViewAdapter(ActivityInventorySemiFGList.this, mDataset);
			_mRecyclerView.setAdapter(mAdapter);
		}
	}

	private void InitFilterList() {
		// The "All" entry goes first, at index 0, with a null id, which means no filter in the
		// request.
		branchList.add(new JsonBranchModel(null,"All"));
		warehouseList.add(new JsonStorageModel(null,"All"));

		branchNameList.add("All");
		warehouseNameList.add("All");

		for (JsonInventory inventory : mDataset) {
			// Names are compared and stored in upper case, so "Main" and "MAIN" collapse into one
			// entry carrying the first item's id.
			if(inventory.branchName != null && !branchNameList.contains(inventory.branchName.toUpperCase())) {
				branchNameList.add(inventory.branchName.toUpperCase());
				branchList.add(new JsonBranchModel(inventory.branchId, inventory.branchName.toUpperCase()));
			}

			if(inventory.storageName != null && !warehouseNameList.contains(inventory.storageName.toUpperCase())) {
				warehouseNameList.add(inventory.storageName.toUpperCase());
				warehouseList.add(new JsonStorageModel(inventory.storageId, inventory.storageName.toUpperCase()));
			}
		}

		initFilterAdapter();
	}

	/** Initializing adapters for the branch and warehouse filter spinners */
	private void initFilterAdapter() {
		// Both adapters wrap the name lists that filterAction resolves against the id lists.
		ArrayAdapter<String> adapterBranchName = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, branchNameList);
		_filterBranch.setAdapter(adapterBranchName);
		_filterBranch.setTitle(getString(R.string.select_branch));

		ArrayAdapter<String> adapterStorageName = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, warehouseNameList);
		_filterStorage.setAdapter(adapterStorageName);
		_filterStorage.setTitle(getString(R.string.select_warehouse));
	}

	private void hideSoftKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Without a focused view there is no window token to hide the keyboard from.
		if(getCurrentFocus() != null)
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	}

	private void GoBack()
	{
		hideSoftKeyboard();
		finish();
	}

	private class LoadInventorySemiFGoodsList extends AsyncTask<String, String, String>
	{
		/**
		 * These fields are set when the task is constructed on the UI thread, before execute.
		 */
		final String TOKEN = HelperPrefs.GetPref("TOKEN");
		final String SERVER_URL = Utils.INVENTORY_SEMI_F_GOODS;
		final String DIALOG_MSG = getString(R.string.loading)+"...";

		private ProgressDialog dialog;

		/**
		 * The ProgressDialog needs an activity context, so the activity is also stored in the
		 * shared static field until onDestroy resets it.
		 */
		LoadInventorySemiFGoodsList(ActivityInventorySemiFGList activity) { context = activity; dialog = new ProgressDialog(context); }

		@Override
		protected void onPreExecute()
		{
			dialog.setIndeterminate(true);
			dialog.setMessage(DIALOG_MSG);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected void onPostExecute(final String result)
		{
			// The result is always null; this only dismisses the dialog, and only if the activity
			// still exists.
			if(!isDestroyed() && dialog.isShowing()) dialog.dismiss();
		}

		@Override
		protected String doInBackground(String... params)
		{
			HttpClient httpClient = new DefaultHttpClient();
			try
			{
				HttpPost httpPost = new HttpPost(SERVER_URL);
				// The stored token is sent after the word "basic"; the filter JSON goes in the
				// body as UTF-8.
				httpPost.setHeader("Authorization", "basic " + TOKEN);
				httpPost.setHeader("Content-Type", "application/json");

				HttpEntity entity = new ByteArrayEntity(params[0].getBytes("UTF8"));

				httpPost.setEntity(entity);

				HttpResponse response = httpClient.execute(httpPost);

				HttpEntity httpEntity = response.getEntity();

				StatusLine statusLine = response.getStatusLine();

				InputStream inputStream = httpEntity.getContent();
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

				Gson gson = new GsonBuilder().create();
				// Status 200 is parsed as an array of inventory items. Any other status is parsed
				// as an error object from the same body.
				if (statusLine.getStatusCode() == 200)
					onPostSuccess(Arrays.asList(gson.fromJson(inputStreamReader, JsonInventory[].class)));
				else
					onPostFailure(gson.fromJson(inputStreamReader, JsonErrorObject.class));

				inputStream.close();
			}
			catch (Exception ex) { onPostFailure(ex.getMessage()); }
			finally
			{
				// Runs on every path, so each task's client is shut down after its single request.
				httpClient.getConnectionManager().shutdown();
			}

			return null;
		}

		private void onPostSuccess(final List<JsonInventory> resObj)
		{
			runOnUiThread(() -> {
				// Runs on the UI thread, so the dataset and adapter are replaced where the
				// RecyclerView reads them.
				mDataset = resObj;
				if (firstRun) {
					// Later, filtered results never shrink the spinner options, because the
					// options are built only on the first run.
					InitFilterList();
					firstRun = false;
				}
				InitAdapter();
			});
		}

		private void onPostFailure(final JsonErrorObject resObj)
		{
			runOnUiThread(() -> {
				// A body that parses to null still yields a toast; the message text then reads
				// "null".
				String message = resObj != null ? resObj.message : null;
				Log.e(TAG, String.valueOf(message));
				DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.connecting_server_failed) + ".\n" + message, Toast.LENGTH_LONG);
			});
		}

		private void onPostFailure(final String errorMessage)
		{
			runOnUiThread(() -> {
				Log.e(TAG, String.valueOf(errorMessage));
				DialogUtils.toast(context, Utils.Message.ERROR, getString(R.string.connecting_server_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG);
			});
		}
	}

	/**
	 * Request body for the list call: either id may be null to leave that side unfiltered.
	 */
	public static class JsonFilterModel
	{
		public String branchId = null;
		public String storageId = null;

		public JsonFilterModel(String branchId, String storageId) {
			this.branchId = branchId;
			this.storageId = storageId;
		}
	}

	/**
	 * Branch spinner entry: an upper-cased name and its id, with a null id for "All".
	 */
	public static class JsonBranchModel
	{
		public String branchId = null;
		public String branchName = null;

		public JsonBranchModel(String branchId, String branchName) {
			this.branchId = branchId;
			this.branchName = branchName;
		}
	}

	/**
	 * Warehouse spinner entry: an upper-cased name and its storage id, with a null id for "All".
	 */
	public static class JsonStorageModel
	{
		public String storageId = null;
		public String storageName = null;

		public JsonStorageModel(String storageId, String storageName) {
			this.storageId = storageId;
			this.storageName = storageName;
		}
	}
}
