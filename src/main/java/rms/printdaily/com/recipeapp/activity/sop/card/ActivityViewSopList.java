/*
 * Shows the SOP cards of one category. onCreate sets up the toolbar and calls InitData, which
 * reads the categoryId extra, wires the RecyclerView and starts a SopListRequest. The request
 * fetches the list on a background thread and passes the parsed result to onPostSuccess or to one
 * of the onPostFailure overloads. Those switch to the UI thread to fill the list or show a toast.
 * Only public and approved entries are kept, and the search box filters them through the adapter's
 * filter. The static context field is shared with the request, which sets it to the activity so
 * the progress dialog can be shown, and onDestroy sets it back.
 */
package rms.printdaily.com.recipeapp.activity.sop.card;

import android.app.Activity;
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
import rms.printdaily.com.recipeapp.adapter.SopRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonSopObject;

public class ActivityViewSopList extends AppCompatActivity implements SearchView.OnQueryTextListener {
	private static final String TAG = "ViewSopList";
	/**
	 * Request code for opening a single SOP; a RESULT_OK return with this code reloads the list.
	 */
	private static final int REQUEST_CODE = 1;
	
	RecyclerView mRecyclerView = null;
	SopRecyclerViewAdapter mAdapter = null;
	List<JsonSopObject> mDataset = null;
	LinearLayout lblEmpty;
	
	/**
	 * Static, so the inner request and the UI callbacks share it; it holds the application context
	 * except while a SopListRequest has set it to this activity.
	 */
	private static Context context;

	String mCategoryId = "";

	public ActivityViewSopList(){
		//Update app locale
		HelperLocale.updateConfig(ActivityViewSopList.this);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_manage_sop_list);
		
		context = getApplicationContext();
        setContentView(R.layout.activity_manage_sop_list);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloading fetches the list from the server again, so changes made in the opened SOP
        // appear when it returns with RESULT_OK.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			InitData();
        }
    }
	
	@Override
	protected void onDestroy() {
		// Reset only when it still points at this activity, so the static field does not keep
		// holding a finished activity.
		if (context == this) context = getApplicationContext();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		GoBack();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_manage_sop_view, menu);
		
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
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onQueryTextChange(String query) {
		// Filters on every keystroke, and returning false leaves the SearchView's own handling in
		// place. Before the first successful load the adapter is null and the query is ignored.
		if (mAdapter != null) mAdapter.getFilter().filter(query);
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		if (mAdapter != null) mAdapter.getFilter().filter(query);
		return false;
	}

	private void InitControls(){
	
	}
	
	private void InitData(){
		Bundle b = this.getIntent().getExtras();
		// Throws if the activity was started without extras; categoryId becomes the last path
		// segment of the request URL.
		mCategoryId = b.getString("categoryId");
		
		setTitle(getString(R.string.title_activity_manage_sop_list));
		
		mRecyclerView = (RecyclerView) findViewById(R.id.detail_list);
		mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        
		lblEmpty = (LinearLayout) findViewById(R.id.empty_view);
		
		new HelperPrefs(context);
		HelperPrefs.GetPrefBool("VIEWOWNRECIPE").booleanValue();

		// A new task is built each time because an AsyncTask can be executed only once, and
		// InitData runs again after a RESULT_OK return.
		SopListRequest requestSopsAll = new SopListRequest(this);
		requestSopsAll.execute(mCategoryId);
	}

	private void GoBack()
	{
		finish();
	}

	private void onPostSuccess(final List<JsonSopObject> resObj){
		// Called from doInBackground, so the list and its views are updated on the UI thread.
		runOnUiThread(new Runnable() { public void run() {
			mDataset = new ArrayList<>();
			for (JsonSopObject sop : resObj){
				// Keeps only entries that are both public and approved: if five come back and
				// three of them are public and approved, three cards are shown.
				if (sop.isPublic && sop.isApproved){
					mDataset.add(sop);
				}
			}

			// With no entries left, the empty view replaces the list.
			if (mDataset.size() <=0){
				mRecyclerView.setVisibility(View.GONE);
				lblEmpty.setVisibility(View.VISIBLE);
			}
			else {
				lblEmpty.setVisibility(View.GONE);
				mRecyclerView.setVisibility(View.VISIBLE);
			}

			// A fresh adapter is made on every load, and onQueryTextChange filters whichever
			// adapter is current.
			mAdapter = new SopRecyclerViewAdapter(mDataset, context, new SopRecyclerViewAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(final JsonSopObject item, int position) {
					Intent intent = new Intent(ActivityViewSopList.this, ActivityViewSop.class);
					Bundle b = new Bundle();
					b.putString("sopId", item.id);
					b.putString("sopName", item.name);
					intent.putExtras(b);
					// Started for a result so that a RESULT_OK return reloads the list through
					// onActivityResult.
					startActivityForResult(intent, REQUEST_CODE);
				}
			});

			mRecyclerView.setAdapter(mAdapter);
		}});
	}

	private void onPostFailure(final JsonErrorObject resObj){
		// A null error body still produces a toast, with the message text null.
		final String message = resObj != null ? resObj.message : null;
		runOnUiThread(new Runnable() { public void run() {
			Log.e(TAG, String.valueOf(message));
			Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
		}});
	}

	private void onPostFailure(final String errorMessage){
		runOnUiThread(new Runnable() { public void run() {
			Log.e(TAG, String.valueOf(errorMessage));
			Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
		}});
	}

	private class SopListRequest extends AsyncTask<String, String, String> {
		/**
		 * These fields are set when the task is constructed, so the token and URL are read at that
		 * moment.
		 */
		final String SERVER_URL = context.getString(R.string.apiURL) + "sops/list/card/";
		final String TOKEN = HelperPrefs.GetPref("TOKEN");
		final String DIALOG_MSG = getString(R.string.loading) + "...";

		private ProgressDialog dialog;
		SopListRequest(ActivityViewSopList activity) {
			// Replaces the shared static context with the activity, because a ProgressDialog needs
			// an activity context; onDestroy restores the application context.
			context = activity;
			dialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			dialog.setIndeterminate(true);
			dialog.setMessage(DIALOG_MSG);
			// Neither the back key nor an outside touch cancels the dialog, so it stays up until
			// onPostExecute.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected void onPostExecute(final String result) {
			// Skips the dismiss when the activity is already destroyed, since its window is gone
			// by then.
			if (!isDestroyed() && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		protected String doInBackground(String... strings){
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpGet httpGet = new HttpGet(SERVER_URL + strings[0]);
				httpGet.setHeader("Authorization", "basic " + TOKEN);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				StatusLine statusLine = httpResponse.getStatusLine();
				
				InputStream inputStream = httpEntity.getContent();
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				
				Gson gson = new GsonBuilder().create();

				// Only status 200 is parsed as an array of SOPs; any other status is parsed as a
				// JsonErrorObject.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					JsonSopObject objArr[] = gson.fromJson(inputStreamReader, JsonSopObject[].class);
					List<JsonSopObject> resObj = Arrays.asList(objArr);

					onPostSuccess(resObj);
				}
				else {
					JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);

					onPostFailure(resObj);
				}

				inputStream.close();								
			} catch (Exception e) { 
				// Any exception, whether from the network call or from parsing the body, ends up
				// here with its message.
				onPostFailure(e.getMessage());
			} finally {
				// Runs on success and on failure alike, releasing the client's connections.
				httpClient.getConnectionManager().shutdown();
			}
			
			return null;
		}
	}
}
