/*
 * Shows the recipes of one category fetched from a server, lets the user filter them from the
 * toolbar search box, and opens the recipe form for a new recipe or a tapped one. onCreate sets up
 * the toolbar and then calls InitData, which reads the categoryId extra and starts
 * RecipeListRequest. That task runs an authorized GET off the UI thread and hands the parsed list
 * or the error to onPostSuccess or onPostFailure, which switch to the UI thread to build the
 * adapter or show a toast. The static context field is shared by the activity and the task. When
 * the form returns RESULT_OK, InitData runs again and the list is reloaded.
 */
package rms.printdaily.com.recipeapp.activity.recipe.manage.recipe;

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
import rms.printdaily.com.recipeapp.adapter.RecipeRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonRecipeObject;

public class ActivityManageRecipeList  extends AppCompatActivity implements SearchView.OnQueryTextListener {
	private static final String TAG                     = "ManageRecipeList";
	/**
	 * Both the new-recipe launch and the item-click launch use this code, so onActivityResult
	 * reloads after either one.
	 */
	private static final int    REQUEST_CODE            = 1; // The request code
	/**
	 * Set to the application context in onCreate, then replaced by this activity whenever a
	 * RecipeListRequest is constructed; the adapter, layout manager and toasts read it.
	 */
	private static Context context                      = null;

	public ActivityManageRecipeList() {
		// Runs at construction, before onCreate.
		HelperLocale.updateConfig(this);
	}

	// The adapter only exists once the list has been loaded
	@Override public boolean onQueryTextChange(String newText)  { if (mAdapter != null) { mAdapter.getFilter().filter(newText); } return false;}
	/**
	 * Returning false from both callbacks leaves the SearchView free to do its default handling
	 * after the adapter is filtered.
	 */
	@Override public boolean onQueryTextSubmit(String query)    { if (mAdapter != null) { mAdapter.getFilter().filter(query); } return false;}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.select_a_recipe);
		// This is what the first InitData call and its task's field initializers see.
		context = this.getApplicationContext();
		this.setContentView(R.layout.activity_manage_recipe_list);
		this.InitControls();
		this.InitData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Reset only while it still refers to this activity, so the static field does not keep
		// pointing at a destroyed activity.
		if (context == this) context = getApplicationContext();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		if (requestCode == ActivityManageRecipeList.REQUEST_CODE) {
			// A cancelled form or any other result code leaves the current list as it is.
			if (resultCode == RESULT_OK) { this.InitData(); }
		}
	}

	@Override public void onBackPressed() {
		this.GoBack();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_manage_recipe, menu);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setOnQueryTextListener(this);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			// The click is consumed here; the SearchView action view handles typing.
			case R.id.action_search:    return true;
			case R.id.action_new:       this.AddNew(); return true;
		}
		return super.onOptionsItemSelected(item);
	}


	RecyclerView mRecyclerView           = null;
	/**
	 * Null until the first successful load; the search callbacks check for this.
	 */
	RecipeRecyclerViewAdapter mAdapter   = null;
	/**
	 * Mutable copy of the last loaded list, rebuilt on each load.
	 */
	List<JsonRecipeObject> mDataset      = null;
	/**
	 * Filled from the categoryId extra in InitData, then passed on to the form in both launch
	 * paths.
	 */
	String mCategoryId                   = "";
	/**
	 * Shown in place of the list when the server returns no recipes.
	 */
	LinearLayout lblEmpty;


	private void InitControls() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { ActivityManageRecipeList.this.GoBack(); }
		});
	}

	private void InitData() {
		// getExtras() is dereferenced directly, so the activity must be started with an extras
		// bundle. A missing categoryId gives null.
		mCategoryId = this.getIntent().getExtras().getString("categoryId");
		mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
		mRecyclerView.setHasFixedSize(true);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
		mRecyclerView.setLayoutManager(mLayoutManager);
		lblEmpty = (LinearLayout)findViewById(R.id.empty_view);
		// Each call starts a new task, so a reload after the form returns repeats the whole
		// request.
		new RecipeListRequest(this).execute(mCategoryId);
	}

	private void AddNew() {
		Intent ACT = new Intent(this, ActivityManageRecipeForm.class );
		Bundle B = new Bundle();
		B.putString("categoryId",mCategoryId);
		// Passes an empty recipeId where the item-click path passes the tapped recipe's id.
		B.putString("recipeId", "");
		ACT.putExtras(B);
		this.startActivityForResult(ACT, ActivityManageRecipeList.REQUEST_CODE);
	}

	private void GoBack() {
		this.finish();
	}

	/*********  ASYNCHRONOUS HTTP REQUESTS  *********/
	private class RecipeListRequest extends AsyncTask<String, String, String> {
		/**
		 * Field initializers run before the constructor body, so this reads whatever context held
		 * before the constructor reassigns it. The category id is appended in doInBackground.
		 */
		final String SERVER_URL    = context.getString(R.string.apiURL) + "recipes/list/";
		final String TOKEN         = HelperPrefs.GetPref("TOKEN");
		final String DIALOG_MSG    = getString(R.string.loading) + "...";
		private ProgressDialog dialog;

		RecipeListRequest(ActivityManageRecipeList activity) {
			// Points the shared static context at the activity, because a ProgressDialog needs an
			// activity context to show its window.
			ActivityManageRecipeList.context = activity;
			dialog = new ProgressDialog(ActivityManageRecipeList.context);
		}

		@Override protected void onPreExecute() {
			this.dialog.setIndeterminate(true);
			this.dialog.setMessage(this.DIALOG_MSG);
			this.dialog.setCancelable(false);
			this.dialog.setCanceledOnTouchOutside(false);
			// Not cancelable by back or outside touch, so it stays up until onPostExecute
			// dismisses it.
			this.dialog.show();
		}

		@Override protected void onPostExecute(final String result) {
			// The result is always null and is ignored. The isDestroyed check skips dismissing a
			// dialog whose activity is already gone.
			if (!isDestroyed() && this.dialog.isShowing()) { this.dialog.dismiss(); }
		}

		@Override protected String doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				// params[0] is the category id: with id 12 the URL ends in "recipes/list/12".
				HttpGet httpget       = new HttpGet(this.SERVER_URL + params[0]); // GET  object
				httpget.setHeader("Authorization", "basic " + this.TOKEN);        // HEADER token
				HttpResponse response = httpclient.execute(httpget);                  // EXECUTE get  request
				HttpEntity entity = response.getEntity();                             // RESPONSE body
				StatusLine statusLine = response.getStatusLine();                     // RESPONSE success failure
				InputStream inputStream = entity.getContent();                        // RESPONSE data
				InputStreamReader reader = new InputStreamReader(inputStream);        // DATA to reader
				Gson gson = new GsonBuilder().create();                               // GSon formatter

				// Only 200 is parsed as a recipe array; every other status is read as a
				// JsonErrorObject.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					JsonRecipeObject[] res = gson.fromJson(reader, JsonRecipeObject[].class);
					// Arrays.asList gives a fixed-size view; onPostSuccess copies it into an
					// ArrayList.
					List<JsonRecipeObject> resList = Arrays.asList(res);
					onPostSuccess(resList);
				}
				else {
					JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
					onPostFailure(resObj);
				}
				inputStream.close();
			} catch (final Exception e) {
				// Network, stream and parse errors all land here. The message may be null, and
				// that null goes to the string overload.
				onPostFailure(e.getMessage());
			} finally {
				// Runs on success and failure alike, releasing the client's connections.
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}
	}

	private void onPostSuccess(final List<JsonRecipeObject> resObj) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDataset = new ArrayList<JsonRecipeObject>();
				for (JsonRecipeObject JRO: resObj) {
					mDataset.add(JRO);
				}

				// An empty array hides the list and shows the empty view, but an adapter is still
				// built below.
				if (resObj.size() <= 0) {
					mRecyclerView.setVisibility(View.GONE);
					lblEmpty.setVisibility(View.VISIBLE);
				}
				else {
					lblEmpty.setVisibility(View.GONE);
					mRecyclerView.setVisibility(View.VISIBLE);
				}

				// A new adapter replaces any earlier one on each load. A tap opens the form for
				// that recipe with the same request code.
				mAdapter = new RecipeRecyclerViewAdapter(mDataset, context, new RecipeRecyclerViewAdapter.OnItemClickListener() {
					@Override public void onItemClick(final JsonRecipeObject item, int pos) {
						Intent ACT = new Intent(ActivityManageRecipeList.this, ActivityManageRecipeForm.class );
						Bundle B = new Bundle();
						B.putString("categoryId",mCategoryId);
						B.putString("recipeId", item.id);
						ACT.putExtras(B);
						startActivityForResult(ACT, ActivityManageRecipeList.REQUEST_CODE);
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
				// Falls back to an empty message when the error body or its message is null.
				String message = (resObj != null && resObj.message != null) ? resObj.message : "";
				Log.e(TAG, message);
				Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
			}
		});
	}
	private void onPostFailure(final String errorMessage) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// String.valueOf logs a null message as "null"; the toast concatenation does the
				// same.
				Log.e(TAG, String.valueOf(errorMessage));
				Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
			}
		});
	}

}
