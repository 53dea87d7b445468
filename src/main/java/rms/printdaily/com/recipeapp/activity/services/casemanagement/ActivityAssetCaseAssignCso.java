/*
 * Lets the user pick a customer-service user from a spinner and assigns the case named by the
 * caseId extra to that user. onCreate sets up the toolbar, then InitControls and InitData.
 * InitData starts LoadCSORequest; its GET result is stored in _csoList on the UI thread and shown
 * in the spinner. The Save menu action takes the selected entry's id and starts UpdateCSORequest,
 * which sends a PUT built from mCaseId and mUserId. On 200 the activity finishes with RESULT_OK,
 * while back or up finishes with RESULT_CANCELED. Both tasks share the static context field, and
 * their constructors point it at the activity.
 */
package rms.printdaily.com.recipeapp.activity.services.casemanagement;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.CustomSpinnerAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonCsoObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;

public class ActivityAssetCaseAssignCso extends AppCompatActivity {
	private static final String TAG = "AssetCaseAssignCso";
	/**
	 * Application context after onCreate; each task constructor replaces it with this activity,
	 * and onDestroy restores it.
	 */
	private static Context context;
	Spinner _ddUser;
	/**
	 * Null until the list loads. Spinner positions index straight into it.
	 */
	List<JsonCsoObject> _csoList;
	/**
	 * Read from the caseId extra and built into the assign URL.
	 */
	String mCaseId = "";
	/**
	 * Set by the spinner listener and again by Save just before the PUT task is created.
	 */
	String mUserId = "";

	public ActivityAssetCaseAssignCso() {
		HelperLocale.updateConfig(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.assign_cso);
		context = this.getApplicationContext();
		setContentView(R.layout.activity_asset_case_assign_cso);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The up arrow goes through onBackPressed, so it also reports a cancel.
				ActivityAssetCaseAssignCso.this.onBackPressed();
			}
		});
		this.InitControls();
		this.InitData();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_asset_assign_cso, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_save) {
			// Save only starts an async request, so control returns to the super call right away.
			Save();
		}
		return super.onOptionsItemSelected(item);
	}

	//* BACK button handling *//
	@Override public void onBackPressed() {
		// Back always finishes with RESULT_CANCELED.
		this.GoBack(true);
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		if (context == this) context = getApplicationContext();
	}


	private void InitControls() {
		_ddUser = (Spinner) findViewById(R.id.dd_user);
		_ddUser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Spinner labels are built from _csoList in the same order, so the position picks
				// the matching entry.
				JsonCsoObject item = _csoList.get(position);
				mUserId = item.id;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		// Only acts when a view already has focus.
		this.hideSoftKeyboard();
	}

	private void InitData() {
		// getExtras() is dereferenced directly, so the launching intent must carry an extras
		// bundle.
		mCaseId = getIntent().getExtras().getString("caseId");
		// No parameters are passed because this request's URL is fixed.
		new LoadCSORequest(this).execute();
	}

	private void hideSoftKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getCurrentFocus() != null) {
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	private void GoBack(Boolean isDiscard) {
		int statusCode = RESULT_OK;
		if (isDiscard == true) { statusCode = RESULT_CANCELED; } // Discard
		// When the activity is embedded in a parent, the result is set on the parent instead.
		// Either way the launching intent is returned as the result data.
		if (getParent() == null) { setResult(statusCode, getIntent()); } else {
			getParent().setResult(statusCode, getIntent());
		}
		finish();
	}

	private void Save() {
		this.hideSoftKeyboard();
		// This reads the id straight from the spinner position, so the CSO list must be loaded and
		// an entry selected. With no list, or an empty spinner at position -1, nothing is saved.
		if (this._csoList == null || this._ddUser.getSelectedItemPosition() < 0) { return; }
		// Re-reads the id from the current position rather than trusting the listener's last
		// value.
		this.mUserId = this._csoList.get(this._ddUser.getSelectedItemPosition()).id;
		// Must come after mUserId is set, because the task builds its URL from mUserId in a field
		// initializer at construction.
		new UpdateCSORequest(this).execute();
	}

	private ArrayList<String> getCSOList() {
		ArrayList<String> userNames = new ArrayList<>();
		for (int i = 0; i < _csoList.size(); i++) {
			// Each label is the on-hand case count in brackets, then the first and last name: a
			// count of 3 gives "[3] " followed by the two names with a space between them.
			userNames.add("[" + _csoList.get(i).caseOnHandCount  + "] " + _csoList.get(i).firstName + " " +  _csoList.get(i).lastName);
		}
		return userNames;
	}

	/*** ASYNCHRONOUS HTTP REQUEST : REQUEST CSOS ***/
	private class LoadCSORequest extends AsyncTask<String, String, String> {
		/**
		 * Uses context before the constructor body runs, so this still sees the context from
		 * before the reassignment.
		 */
		HelperPrefs h     = new HelperPrefs(context);
		public final String SERVER_URL    = context.getString(R.string.apiURL) + "users/list/customerservices";
		public final String TOKEN         = h.GetPref("TOKEN");
		public final String DIALOG_MSG    = getString(R.string.loading_cso_list) + " ...";
		private ProgressDialog dialog;
		public LoadCSORequest(Activity activity) {
			// Activity context for the ProgressDialog; field initializers above have already run.
			context = activity;
			dialog = new ProgressDialog(context);
		}

		@Override protected void onPreExecute() {
			this.dialog.setIndeterminate(true);
			this.dialog.setMessage(this.DIALOG_MSG);
			this.dialog.setCancelable(false);
			this.dialog.setCanceledOnTouchOutside(false);
			this.dialog.show();
		}

		@Override protected void onPostExecute(final String result) {
			// The result is always null and is ignored. The isDestroyed check skips dismissing a
			// dialog whose activity is already gone.
			if (!isDestroyed() && this.dialog.isShowing()) { this.dialog.dismiss(); }
		}

		@Override protected String doInBackground(String... params) {
			HttpClient httpclient       = new DefaultHttpClient();
			try {
				HttpGet httpget             = new HttpGet(this.SERVER_URL);               // GET  object
				httpget.setHeader("Authorization", "basic " + this.TOKEN);                        // HEADER token

				HttpResponse response       = httpclient.execute(httpget);                  // EXECUTE get  request
				HttpEntity entity           = response.getEntity();                             // RESPONSE body
				StatusLine statusLine       = response.getStatusLine();                     // RESPONSE success failure
				InputStream inputStream     = entity.getContent();                        // RESPONSE data
				InputStreamReader reader    = new InputStreamReader(inputStream);        // DATA to reader
				Gson gson                   = new GsonBuilder().create();                // GSon formatter

				// Only 200 is parsed as a user array; every other status is read as an error body.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) { 
					JsonCsoObject[] res     = gson.fromJson(reader, JsonCsoObject[].class);
					List<JsonCsoObject> resList     = Arrays.asList(res);
					onPostSuccess(resList);
				}
				else {
					JsonErrorObject resObj  = gson.fromJson(reader, JsonErrorObject.class);
					onPostFailure(resObj.message);
				}
				inputStream.close();
			} catch (final Exception e) {
				// Any network, stream or parse error ends up as a toast; the message may be null.
				onPostFailure(e.getMessage());
			} finally {
				// Runs on both paths, releasing the client's connections.
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}
	}

	private void onPostSuccess(final List<JsonCsoObject> resObj) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Stored before building the labels, since getCSOList reads this field.
				_csoList = resObj;
				CustomSpinnerAdapter csAdapter = new CustomSpinnerAdapter(context, getCSOList());
				// From here on, spinner positions line up with _csoList indexes.
				_ddUser.setAdapter(csAdapter);
			}
		});
	}
	private void onPostFailure(final String errorMessage) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.e(TAG, String.valueOf(errorMessage));
				Toast.makeText(context, getString(R.string.operation_aborted) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
			}
		});
	}

	/*** ASYNCHRONOUS HTTP REQUEST : ASSIGN CSO ***/
	private class UpdateCSORequest extends AsyncTask<String, String, String> {
		HelperPrefs h     = new HelperPrefs(context);
		/**
		 * Built once at construction. With case id 7 and user id 42 the URL ends in
		 * "servicecases/casemanagement/7/assign/42", so both ids must be set before the task is
		 * created.
		 */
		public final String SERVER_URL    = context.getString(R.string.apiURL) + "servicecases/casemanagement/" + mCaseId + "/assign/" + mUserId;
		public final String TOKEN         = h.GetPref("TOKEN");
		public final String DIALOG_MSG    = getString(R.string.creating_new_asset) + "...";
		private ProgressDialog dialog;
		public UpdateCSORequest(Activity activity) {
			context = activity;
			dialog = new ProgressDialog(context);
		}

		@Override protected void onPreExecute() {
			this.dialog.setIndeterminate(true);
			this.dialog.setMessage(this.DIALOG_MSG);
			this.dialog.setCancelable(false);
			this.dialog.setCanceledOnTouchOutside(false);
			this.dialog.show();
		}

		@Override protected void onPostExecute(final String result) {
			if (!isDestroyed() && this.dialog.isShowing()) { this.dialog.dismiss(); }
		}

		@Override protected String doInBackground(String... arg0) {
			HttpClient httpclient       = new DefaultHttpClient();
			try {
				// The PUT carries no body; the ids travel in the path only.
				HttpPut httpput     = new HttpPut(this.SERVER_URL);                         // PUT  object
				httpput.setHeader("Authorization", "basic " + this.TOKEN);                            // HEADER token

				HttpResponse response       = httpclient.execute(httpput);                  // EXECUTE PUT  request
				HttpEntity entity           = response.getEntity();                             // RESPONSE body
				StatusLine statusLine       = response.getStatusLine();                     // RESPONSE success failure
				InputStream inputStream     = entity.getContent();                        // RESPONSE data
				InputStreamReader reader    = new InputStreamReader(inputStream);        // DATA to reader
				Gson gson                   = new GsonBuilder().create();                // GSon formatter

				// On 200 the response body is not parsed.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) { 
					onPostSuccess2();
				}
				else {
					JsonErrorObject resObj  = gson.fromJson(reader, JsonErrorObject.class);
					onPostFailure(resObj.message);
				}
				inputStream.close();
			} catch (final Exception e) {
				onPostFailure(e.getMessage());
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}
	}

	private void onPostSuccess2() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ActivityAssetCaseAssignCso.this, getString(R.string.cso_signed_successfully), Toast.LENGTH_SHORT).show();
				// Finishes with RESULT_OK so the caller can tell a completed assignment from a
				// back press.
				GoBack(false);
			}
		});
	}
	
}
