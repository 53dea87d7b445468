/*
 * Lists the service case history of one asset, fetched from the server when the view is created.
 * newInstance stores the asset id in the arguments, and onCreateView shows the loading view and
 * starts LoadHistoryRequest. Its background thread performs the GET and passes the outcome to
 * onPostSuccess or to one of the two onPostFailure overloads. Those callbacks switch to the UI
 * thread, hide the loading view and show the list or the empty view, with a toast on failure.
 */
package rms.printdaily.com.recipeapp.activity.asset.management;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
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
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.AssetHistoryViewRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonAssetCaseHistory;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;

public class FragmentViewHistory extends Fragment {
	private View view;
	private Context context;

	/**
	 * Static, so the last loaded list is shared by all instances; each successful load replaces
	 * it.
	 */
	static List<JsonAssetCaseHistory> mDataset = null;
	/**
	 * Read from the arguments set by newInstance, before the view is created, because the
	 * request URL is built from it.
	 */
	String mAssetId;

	RecyclerView mRecyclerView = null;
	AssetHistoryViewRecyclerViewAdapter mAdapter = null;
	LinearLayout lblEmpty;
	LinearLayout lblLoading;


	public FragmentViewHistory() {
	}


	public static Fragment newInstance(String assetId) {
		FragmentViewHistory fragment = new FragmentViewHistory();

		Bundle args = new Bundle();
		args.putString("assetId", assetId);
		fragment.setArguments(args);

		return fragment;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// Without arguments mAssetId stays null, and the request URL ends in the text null.
		if (getArguments() != null) {
			mAssetId = getArguments().getString("assetId");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_asset_history, container, false);
		InitControls();
		InitData();
		return view;
	}

	private void InitControls() {
		mRecyclerView = (RecyclerView) view.findViewById(R.id.detail_list);
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
		lblEmpty = (LinearLayout) view.findViewById(R.id.empty_view);
		lblLoading = (LinearLayout) view.findViewById(R.id.loading_view);
		// Stays visible until one of the onPost callbacks hides it.
		lblLoading.setVisibility(View.VISIBLE);
	}

	private void InitData() {
		// The request is built here, after onCreate, because its field initializers read mAssetId
		// and context when it is constructed.
		new LoadHistoryRequest(getActivity()).execute();
	}

	private void onPostSuccess(final List<JsonAssetCaseHistory> resObj) {
		try {
			// getActivity() returns null once the fragment is detached; the resulting exception is
			// caught and ignored, so a late response changes nothing.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mDataset = resObj;

					lblLoading.setVisibility(View.GONE);
					// A null list and an empty list both show the empty view; the adapter is still
					// created and set in every case, including with null.
					if (mDataset == null) {
						mRecyclerView.setVisibility(View.GONE);
						lblEmpty.setVisibility(View.VISIBLE);
					} else if (mDataset.size() <= 0) {
						mRecyclerView.setVisibility(View.GONE);
						lblEmpty.setVisibility(View.VISIBLE);
					} else {
						lblEmpty.setVisibility(View.GONE);
						mRecyclerView.setVisibility(View.VISIBLE);
					}

					// Item clicks do nothing.
					mAdapter = new AssetHistoryViewRecyclerViewAdapter(mDataset, context, new AssetHistoryViewRecyclerViewAdapter.OnItemClickListener() {
						@Override
						public void onItemClick(final JsonAssetCaseHistory item, int position) {
						}
					});
					mRecyclerView.setAdapter(mAdapter);
				}
			});
		} catch (Exception e) {
		}
	}

	private void onPostFailure(final JsonErrorObject resObj) {
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					lblLoading.setVisibility(View.GONE);
					lblEmpty.setVisibility(View.VISIBLE);
					// With a null error object the toast ends in the text null, because string
					// concatenation turns a null into that word.
					String msg = "Failed to load history records.\n" + (resObj == null ? null : resObj.message);
					Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
				}
			});
		} catch (Exception ex) {
		}
	}

	private void onPostFailure(final String errorMessage) {
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					lblLoading.setVisibility(View.GONE);
					lblEmpty.setVisibility(View.VISIBLE);
					// errorMessage comes from an exception's getMessage and may itself be null,
					// which gives the same trailing null.
					String msg = "Failed to load history records.\n" + errorMessage;
					Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
				}
			});
		} catch (Exception ex) {
		}
	}


	private class LoadHistoryRequest extends AsyncTask<String, String, String>{
		/**
		 * Field initializers run before the constructor body, so the URL uses the context from
		 * onCreate, not the activity assigned below; for asset id 42 the path ends in
		 * servicecases/list/42.
		 */
		final String SERVER_URL = context.getString(R.string.apiURL) + "servicecases/list/" + mAssetId;
		final String TOKEN = HelperPrefs.GetPref("TOKEN");
		final String DIALOG_MSG = "Loading Service History...";
		private ProgressDialog dialog;

		LoadHistoryRequest(Activity activity){
			// Overwrites the context with the hosting activity, and the toasts use it
			// afterwards.
			context = activity;
			dialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			// Makes the dialog indeterminate, so neither the back key nor an outside touch can
			// close it.
			dialog.setIndeterminate(true);
			dialog.setMessage(DIALOG_MSG);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected void onPostExecute(final String result) {
			if (dialog.isShowing()){
				dialog.dismiss();
			}
		}

		/**
		 * Runs off the UI thread and returns null; results reach the UI only through the onPost
		 * callbacks, which is why they use runOnUiThread.
		 */
		@Override
		protected String doInBackground(String... strings) {
			HttpClient httpclient = null;
			InputStream content = null;
			try {
				httpclient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(SERVER_URL);
				httpGet.setHeader("Authorization", "basic " + TOKEN);
				HttpResponse response = httpclient.execute(httpGet);
				HttpEntity entity = response.getEntity();
				StatusLine statusLine = response.getStatusLine();
				content = entity.getContent();
				InputStreamReader streamReader = new InputStreamReader(content);
				Gson gson = new GsonBuilder().create();
				// Only status 200 is parsed as an array of history entries, and any other status
				// has its body parsed as one error object; a body that is not valid JSON throws,
				// and the catch reports the exception message instead.
				if (statusLine.getStatusCode() == 200) {
					List<JsonAssetCaseHistory> jsonObjects = Arrays.asList(gson.fromJson(streamReader, JsonAssetCaseHistory[].class));
					onPostSuccess(jsonObjects);
				} else {
					JsonErrorObject jsonResponse = gson.fromJson(streamReader, JsonErrorObject.class);
					onPostFailure(jsonResponse);
				}
				content.close();
			} catch (Exception e) {
				onPostFailure(e.getMessage());
			} finally {
				// The finally block closes the stream and shuts down the client's connection
				// manager on every path, including after an exception.
				if (content != null) {
					try {
						content.close();
					} catch (Exception ignored) {
					}
				}
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			return null;
		}
	}

}
