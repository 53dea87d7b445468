/*
 * Shows the note log of one work order and lets the user post a new note to it. onCreate builds
 * the toolbar, list and send button, reads the workId and workNo extras, then starts a background
 * GET of the notes. Sending trims the input, rejects blank text and POSTs workId and remarks as
 * form fields; an HTTP 200 reply starts a new GET, so the list is rebuilt from the server. Both
 * request tasks report from their worker thread through onPostSuccess, onPostSuccess2 or
 * onPostFailure, which move the work onto the UI thread. The static context is shared state:
 * onCreate sets it to the application context, each request constructor replaces it with the
 * activity, and onDestroy restores the application context.
 */
package rms.printdaily.com.recipeapp.activity.services.workorder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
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
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.AssetCaseNoteLogRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonAssetCaseNoteLog;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;

public class ActivityWorkOrderDetailNotes extends AppCompatActivity {

	private final static String TAG = "WorkOrderDetailNotes";

	/**
	 * Shared by the activity and both request tasks. Toasts, the list's layout manager, new
	 * adapters and the tasks' progress dialogs all use whatever this holds at that moment.
	 */
	private static Context context;

	RecyclerView mRecyclerView = null;
	AssetCaseNoteLogRecyclerViewAdapter mAdapter = null;
	/**
	 * Replaced as a whole on each successful load and never appended to.
	 */
	List<JsonAssetCaseNoteLog> mDataset = null;

	Toolbar toolbar;
	EditText _msgInput;
	Button _btnSend;

	String mWorkId;
	String mWorkNo;
	/**
	 * Trimmed text of the last send. SendMessageRequest reads it on its worker thread when it
	 * builds the form.
	 */
	String mMessage;

	// REGION Activity events

	public ActivityWorkOrderDetailNotes() {
		// This runs in the constructor, so the helper is called before onCreate inflates any
		// layout.
		HelperLocale.updateConfig(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getApplicationContext();

		setContentView(R.layout.activity_workorder_detail_notes);

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GoBack();
			}
		});

		// InitControls must run first because InitData starts a load whose success handler sets an
		// adapter on mRecyclerView, and InitData also sets the toolbar subtitle.
		InitControls();
		InitData();
	}

	@Override
	public void onBackPressed() { GoBack(); }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The field is reset only while it still holds this activity, so the shared static stops
		// pointing at a destroyed screen.
		if (context == this) context = getApplicationContext();
	}

	// ENDREGION

	// REGION Activity Helper Methods

	private void InitControls() {
		// setup recyclerview
		mRecyclerView = findViewById(R.id.detail_list);
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

		_msgInput = (EditText) findViewById(R.id.txt_input);

		_btnSend = findViewById(R.id.btn_send);
		_btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) { SendMessage(); }
		});

	}

	private void InitData() {
		Bundle bundle = getIntent().getExtras();
		// get current Work ID and WorkNo
		mWorkId = bundle.getString("workId");
		mWorkNo = bundle.getString("workNo");
		setTitle(mWorkNo);
		toolbar.setSubtitle("Notes");
		RefreshChatRoom();
	}

	private void SendMessage() {
		// close soft keyboard
		hideSoftKeyboard();

		// retrieve message
		mMessage = _msgInput.getText().toString().trim();

		// reset message input value
		_msgInput.setText("");

		// The input box has already been cleared at this point. Whitespace-only text such as "   "
		// trims to "", so it shows the toast and nothing is sent.
		if(mMessage.equals("")) {
			Toast.makeText(context, "Please enter some message first.", Toast.LENGTH_SHORT).show();
		} else {
			// send message to server
			new SendMessageRequest(this).execute();
		}
	}

	private void RefreshChatRoom() {
		// populate data
		new NoteLogRequest(this).execute();
	}

	private void GoBack() {
		// go back
		finish();
	}

	// ENDREGION

	// REGION Helper Methods

	private void hideSoftKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Check if no view has focus:
		View view = getCurrentFocus();
		// getCurrentFocus returns null when no view has focus. In that case there is no window
		// token to pass, so nothing is done.
		if (view != null) {
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	// ENDREGION

	// REGION Handler Methods

	private void onPostSuccess(final List<JsonAssetCaseNoteLog> resObj) {
		// Called from doInBackground on a worker thread, so the view changes are posted to the UI
		// thread. Each load builds a new adapter. Scrolling to size - 1 shows the newest note, for
		// example index 4 when there are five notes.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDataset = resObj;
				mAdapter = new AssetCaseNoteLogRecyclerViewAdapter(context, mDataset);
				mRecyclerView.setAdapter(mAdapter);
				mRecyclerView.scrollToPosition(mDataset.size() - 1);
			}
		});
	}

	private void onPostFailure(final JsonErrorObject resObj) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null error object or a missing message becomes "", so the toast shows only the
				// loading-failed text followed by ".\n".
				String message = (resObj == null || resObj.message == null) ? "" : resObj.message;
				Log.e(TAG, message);
				Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void onPostFailure(final String errorMessage) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// String.valueOf keeps the log call working when an exception has no message. In
				// that case both the log and the toast show "null".
				Log.e(TAG, String.valueOf(errorMessage));
				Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * After a successful post the whole list is fetched again. The note is never added to the list
	 * locally.
	 */
	private void onPostSuccess2() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// refresh page
				RefreshChatRoom();
			}
		});
	}

	// ENDREGION

	// REGION API Helper Methods

	private class NoteLogRequest extends AsyncTask<String, String, String> {
		// connection parameters
		final String SERVER_URL = context.getString(R.string.apiURL) + "serviceworknotelogs/list/" + mWorkId;
		/**
		 * Field initializers run when the task is built, so the URL captures the mWorkId value at
		 * that moment. The URL is read through the context the static held before the constructor
		 * body reassigns it.
		 */
		final String TOKEN = HelperPrefs.GetPref("TOKEN");
		final String DIALOG_MSG = getString(R.string.loading_messages) + "...";

		private ProgressDialog dialog;

		NoteLogRequest(ActivityWorkOrderDetailNotes activity) {
			// The shared static now points at the activity, and the progress dialog is created on
			// it.
			context = activity;
			dialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute()
		{
			dialog.setIndeterminate(true);
			dialog.setMessage(DIALOG_MSG);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		/**
		 * Results were already handed over inside doInBackground. The result value here is always
		 * null, and the only job left is to close the dialog while the activity still exists.
		 */
		@Override
		protected void onPostExecute(final String result) {
			// dismiss the progress dialog
			if (!isDestroyed() && dialog.isShowing())
				dialog.dismiss();
		}

		@Override
		protected String doInBackground(String... params) {
			// setup HTTPClient
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpGet httpGet = new HttpGet(SERVER_URL);
				// The stored token is sent after the literal prefix "basic ".
				httpGet.setHeader("Authorization", "basic " + TOKEN);

				// execute request and store response
				HttpResponse response = httpClient.execute(httpGet);
				// get response entity and status message
				HttpEntity responseEntity = response.getEntity();
				StatusLine responseStatus = response.getStatusLine();

				// retrieve content
				InputStream content = responseEntity.getContent();
				InputStreamReader reader = new InputStreamReader(content);
				Gson gson = new GsonBuilder().create();
				// Only status 200 is read as an array of notes. Any other status parses the same
				// body as a JsonErrorObject.
				if (responseStatus.getStatusCode() == 200) {
					// convert content to array
					JsonAssetCaseNoteLog[] jsonObj = gson.fromJson(reader, JsonAssetCaseNoteLog[].class);
					// convert array to list
					List<JsonAssetCaseNoteLog> myList = Arrays.asList(jsonObj);
					onPostSuccess(myList);
				} else {
					// convert content to error object
					JsonErrorObject jsonObj = gson.fromJson(reader, JsonErrorObject.class);
					onPostFailure(jsonObj);
				}
				content.close();
			} catch(Exception ex) {
				// handle error message
				onPostFailure(ex.getMessage());
			} finally {
				// Runs whether the request succeeded, failed or threw, so every client's
				// connections are shut down.
				httpClient.getConnectionManager().shutdown();
			}

			return null;
		}
	}

	private class SendMessageRequest extends AsyncTask<String, String, String> {
		/**
		 * Built from the context the static holds before this constructor reassigns it.
		 */
		HelperPrefs h;

		// connection parameters
		final String SERVER_URL;
		final String TOKEN;
		final String DIALOG_MSG;
		private ProgressDialog dialog;

		public SendMessageRequest(Activity activity) {
			h = new HelperPrefs(context);
			SERVER_URL = context.getString(R.string.apiURL) + "serviceworknotelogs";
			TOKEN = HelperPrefs.GetPref("TOKEN");
			DIALOG_MSG = getString(R.string.sending_message) + "...";

			// The dialog is built on the activity passed in, the same way NoteLogRequest does it.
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
			// dismiss the progress dialog
			if (!isDestroyed() && dialog.isShowing())
				dialog.dismiss();
		}

		@Override
		protected String doInBackground(String... params) {
			// setup HTTPClient
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpPost httpPost = new HttpPost(SERVER_URL);
				httpPost.setHeader("Authorization", "basic " + TOKEN);

				// setup form parameters
				List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
				nvps.add(new BasicNameValuePair("workId", mWorkId));
				nvps.add(new BasicNameValuePair("remarks", mMessage));
				// The two fields are form-encoded as UTF-8, so non-ASCII note text is sent in that
				// encoding.
				httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

				// execute request and store response
				HttpResponse response = httpClient.execute(httpPost);
				// get response entity and status message
				HttpEntity responseEntity = response.getEntity();
				StatusLine responseStatus = response.getStatusLine();
				// retrieve content
				InputStream content = responseEntity.getContent();
				InputStreamReader reader = new InputStreamReader(content);
				Gson gson = new GsonBuilder().create();
				// The success body is not read. A 200 only triggers a refresh of the note list.
				if (responseStatus.getStatusCode() == 200) {
					onPostSuccess2();
				} else {
					JsonErrorObject jsonObj = gson.fromJson(reader, JsonErrorObject.class);
					// Only the message string is passed on, so the String overload of
					// onPostFailure shows it.
					onPostFailure(jsonObj.message);
				}
				content.close();
			} catch(Exception ex) {
				// handle error message
				onPostFailure(ex.getMessage());
			} finally {
				httpClient.getConnectionManager().shutdown();
			}

			return null;
		}
	}

	// ENDREGION

}
