/*
 * Shows the lines of one stock-count document and lets the user open a count screen for a line,
 * either by tapping it or by scanning a label. Three AsyncTask subclasses do the network work: one
 * loads the document's lines with a GET, one resolves a scanned serial into label data with a
 * POST, and one final-submits the document with a POST. Each task runs its HTTP call on a
 * background thread and passes the result to a numbered success or failure method, which switches
 * to the UI thread with runOnUiThread. The activity's shared fields are the loaded list, the
 * adapter and the document id and number. Each task's constructor also sets the static context,
 * which the later toasts use.
 */
package rms.printdaily.com.recipeapp.activity.inventory.fg.stockcount;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.ActivityQRScanner;
import rms.printdaily.com.recipeapp.adapter.StockCountDetailRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonLabelObject;
import rms.printdaily.com.recipeapp.object.JsonStockCountDetailObject;
import rms.printdaily.com.recipeapp.object.JsonStockCountObject;

public class ActivityInventoryProductStockCountDetailList extends 
		AppCompatActivity implements
		SearchView.OnQueryTextListener
{
	private static final String TAG = "ProductStkCntDet";
	/**
	 * Request code for the count-detail screen; a RESULT_OK reply with this code reloads the list
	 * from the server.
	 */
	private static final int SC_REQUEST_CODE = 1;
	/**
	 * Request code for the QR scanner; a RESULT_OK reply carries the scanned text.
	 */
	private static final int QR_REQUEST_CODE = 2;
	private int currentApiVersion;
	private int flags;
	RecyclerView mRecyclerView = null;
	StockCountDetailRecyclerViewAdapter mAdapter = null;
	/**
	 * Stays null until the first successful load. It is replaced, not merged, on each reload.
	 */
	List<JsonStockCountDetailObject> mDataset = null;
	/**
	 * Read from the launching intent's extras in InitData and appended to the load and submit
	 * URLs.
	 */
	String mDocId = "";
	String mDocNo = "";

	CoordinatorLayout container;
	TextView lblSoNo;
	LinearLayout lblEmpty;

	/**
	 * Holds the application context after onCreate, then the activity once any request task is
	 * built. onDestroy sets it back to the application context if it still points at this
	 * activity.
	 */
	private static Context context;

	{
		// Instance initializer, run at construction before onCreate, so the locale configuration
		// is applied before any view or resource is created.
		HelperLocale.updateConfig(ActivityInventoryProductStockCountDetailList.this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		// SetFullScreen must run first because it requests a window feature and sets the content
		// view. InitControls then looks up views that only exist after setContentView.
		SetFullScreen();
		InitControls();
		InitData();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A count screen returning RESULT_OK means a line may have changed, so the whole document
		// is fetched again rather than patched locally.
		if (requestCode == SC_REQUEST_CODE)
		{
			if (resultCode == AppCompatActivity.RESULT_OK)
			{
				InitData();
			}
		}
		else if (requestCode == QR_REQUEST_CODE)
		{
			if (resultCode == AppCompatActivity.RESULT_OK)
			{
				// The scanner's result intent carries the scanned text as its data URI. The text
				// is used as a serial number and sent for label lookup.
				String result = data.getData().toString();
				LaunchCountScreen(result);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// Both the system back key and the toolbar's up arrow take this same two-step path.
		SaveChanges();
		GoBack();
	}

	@Override
	protected void onDestroy()
	{
		if (context == this)
		{
			context = getApplicationContext();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_inventory_stockcount_detail_list, menu);

		// Associate searchable configuration with the SearchView
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// The search field is the action view of the search menu item, so it exists only after the
		// menu has been inflated above.
		SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		// Query changes come back to this activity and are passed on to the adapter's filter.
		searchView.setOnQueryTextListener(this);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The SearchView action view handles typing itself, so selecting the item only marks
			// the event as consumed.
			case R.id.action_search:
			{
				break;
			}
			case R.id.action_scan:
			{
				LaunchQRScan();
				break;
			}
			case R.id.action_submit:
			{
				FinalSubmit();
				break;
			}
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		// The adapter is created only after the first successful load, so typing before then
		// filters nothing.
		if (mAdapter != null)
		{
			mAdapter.getFilter().filter(newText);
		}
		// Returning false tells the SearchView to also perform its default action for the query.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String newText)
	{
		if (mAdapter != null)
		{
			mAdapter.getFilter().filter(newText);
		}
		return false;
	}

	private void SetFullScreen()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must come before setContentView, which is why the layout is set
		// inside this method.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Finally setting the xml file
		setContentView(R.layout.activity_inventory_stockcount_detail);

		// To hide the Navigation bar when swiping from its location
		currentApiVersion = android.os.Build.VERSION.SDK_INT;
		flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
		// The immersive flags exist from API 19 on, so older devices keep only the fullscreen
		// window flag.
		if (currentApiVersion >= Build.VERSION_CODES.KITKAT)
		{
			getWindow().getDecorView().setSystemUiVisibility(flags);

			// Setting listener to the decor view
			final View decorView = getWindow().getDecorView();
			decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
			{
				@Override
				public void onSystemUiVisibilityChange(int visibility)
				{
					// When the system clears fullscreen, for example after a swipe from the edge,
					// the full flag set is applied again so the bars hide once more.
					if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
					{
						decorView.setSystemUiVisibility(flags);
					}
				}
			});
		}
	}

	private void InitControls()
	{
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The up arrow saves and finishes this activity directly instead of using the
		// parent-activity navigation.
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				SaveChanges();
				GoBack();
			}
		});

		mRecyclerView = findViewById(R.id.detail_list);
		// Item size does not change with content, which lets RecyclerView skip a full relayout
		// when the data set changes.
		mRecyclerView.setHasFixedSize(true);
		RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(context);
		mRecyclerView.setLayoutManager(linearLayoutManager);

		container = findViewById(R.id.parent);
		lblSoNo = findViewById(R.id.lbl_so_no);
		lblEmpty = findViewById(R.id.empty_view);
	}

	private void InitData()
	{
		Bundle extras = getIntent().getExtras();
		// Both extras are required. They are read again on every reload, so a reload always uses
		// the intent that started this activity.
		mDocId = extras.getString("docId");
		mDocNo = extras.getString("docNo");
		ActivityInventoryProductStockCountDetailList.this.setTitle(getString(R.string.stock_listing));
		lblSoNo.setText("Doc No: " + mDocNo);

		// The task's constructor points the static context at this activity before its field
		// initializers run.
		LoadStockItemListRequest task = new LoadStockItemListRequest(ActivityInventoryProductStockCountDetailList.this);
		task.execute();
	}

	private void InitAdapter()
	{
		// An empty list shows the empty-state view in place of the rows.
		if (mDataset.size() == 0)
		{
			lblEmpty.setVisibility(View.VISIBLE);
		}
		else
		{
			lblEmpty.setVisibility(View.GONE);
		}

		// A fresh adapter is built on each load, so any filter text from before is not applied to
		// the new rows.
		mAdapter = new StockCountDetailRecyclerViewAdapter(mDataset, context, new StockCountDetailRecyclerViewAdapter.OnItemClickListener()
		{
			@Override
			public void onItemClick(final JsonStockCountDetailObject item, int position)
			{
				LaunchCountScreen(item);
			}
		});
		mRecyclerView.setAdapter(mAdapter);
	}

	private void GoBack()
	{
		// RESULT_OK is always returned, whether the user went back or the document was submitted
		// or found closed.
		setResult(RESULT_OK, new Intent());
		finish();
	}

	private void LaunchQRScan()
	{
		Intent intent;
		intent = new Intent(ActivityInventoryProductStockCountDetailList.this, ActivityQRScanner.class);
		this.startActivityForResult(intent, QR_REQUEST_CODE);
	}

	private void LaunchCountScreen(JsonStockCountDetailObject item)
	{
		// A tapped line has no serial, so an empty serial is passed and no unit-of-measure extras
		// are set.
		LaunchCountScreen(item.id, item.itemId, item.itemCode, item.itemDescription, "");
	}

	private void LaunchCountScreen(String serialNo)
	{
		LoadLabelInfoRequest task = new LoadLabelInfoRequest(ActivityInventoryProductStockCountDetailList.this);
		// The scanned serial cannot open the count screen directly. It first has to be resolved to
		// a product and then matched to a line.
		task.execute(serialNo);
	}

	private void LaunchCountScreen(String detailId, String itemId, String itemCode, String itemDescription, String serialNo)
	{
		Intent intent = new Intent(ActivityInventoryProductStockCountDetailList.this, ActivityInventoryProductStockCountDetailInfo.class);
		Bundle bundle = new Bundle();
		bundle.putString("detailId", detailId);
		bundle.putString("itemId", itemId);
		bundle.putString("itemCode", itemCode);
		bundle.putString("itemDescription", itemDescription);
		bundle.putString("serialNo", serialNo);
		intent.putExtras(bundle);
		// Opened for a result so that a RESULT_OK return triggers a reload through
		// onActivityResult.
		startActivityForResult(intent, SC_REQUEST_CODE);
	}

	private void LaunchCountScreen(String detailId, JsonLabelObject obj)
	{
		Intent intent = new Intent(ActivityInventoryProductStockCountDetailList.this, ActivityInventoryProductStockCountDetailInfo.class);
		Bundle bundle = new Bundle();
		bundle.putString("detailId", detailId);
		bundle.putString("itemId", obj.productId);
		bundle.putString("itemCode", obj.itemCode);
		bundle.putString("itemDescription", obj.itemName);
		bundle.putString("serialNo", obj.serialNo);
		// Only the scan path sends the two unit-of-measure ids. The tap path leaves these keys out
		// of the bundle.
		bundle.putString("uomId", obj.uomId);
		bundle.putString("uomId2", obj.uomId2);
		intent.putExtras(bundle);
		startActivityForResult(intent, SC_REQUEST_CODE);
	}

	private void FinalSubmit()
	{
		// Submission starts only after the user confirms. The negative button has no listener, so
		// "no" just dismisses the dialog.
		new AlertDialog.Builder(ActivityInventoryProductStockCountDetailList.this)
				.setIcon(R.drawable.ic_send)
				.setTitle(getString(R.string.final_submit))
				.setMessage(getString(R.string.confirm_final_submit))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						FinalSubmitRequest task = new FinalSubmitRequest(ActivityInventoryProductStockCountDetailList.this);
						task.execute();
					}
				})
				.setNegativeButton(getString(R.string.no), null).show();
	}

	// HTTP GET request
	private class LoadStockItemListRequest extends AsyncTask<String, String, String>
	{
  	/**
  	 * Field initializers run before the constructor body, so this and the URL below read the
  	 * static context as it was before this task reassigned it.
  	 */
  	HelperPrefs prefs = new HelperPrefs(ActivityInventoryProductStockCountDetailList.context);
		/**
		 * GET target built from the configured API base, the stock-count path and the document id,
		 * for example base + "productstockcount/" + "42".
		 */
		public final String SERVER_URL = ActivityInventoryProductStockCountDetailList.this.context.getString(R.string.apiURL) +
				"productstockcount/" +
				ActivityInventoryProductStockCountDetailList.this.mDocId;
		public final String TOKEN = HelperPrefs.GetPref("TOKEN");
		public final String DIALOG_MSG = ActivityInventoryProductStockCountDetailList.this.getString(R.string.loading_stock_item_listing) + "...";

		private ProgressDialog dialog;

		public LoadStockItemListRequest(ActivityInventoryProductStockCountDetailList activity)
		{
			// Points the static context at the activity so the toasts from the failure methods are
			// shown with it.
			ActivityInventoryProductStockCountDetailList.this.context = activity;
			dialog = new ProgressDialog(activity);
		}

    @Override
    protected void onPreExecute()
    {
			dialog.setIndeterminate(true);
			dialog.setMessage(DIALOG_MSG);
			// Not cancelable, so the user cannot interact with the list until the request
			// finishes.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
    }

    @Override
    protected void onPostExecute(final String result)
    {
     	// dismiss the dialog once the request is done
			if ((dialog != null) && !isDestroyed() && dialog.isShowing())
			{
				// The dialog is dismissed only if the activity is still alive, since dismissing a
				// dialog of a destroyed activity would touch a window that is gone.
				dialog.dismiss();
			}
    }

		@Override
		protected String doInBackground(String... args)
		{
			HttpClient client = new DefaultHttpClient();
			try
			{
				HttpGet get = new HttpGet(SERVER_URL);
				// Every request sends the stored token with the "basic " prefix as its
				// Authorization header.
				get.setHeader("Authorization", "basic " + TOKEN);

				HttpResponse response = client.execute(get);
				HttpEntity entity = response.getEntity();
				StatusLine statusLine = response.getStatusLine();
				InputStream content = entity.getContent();
				InputStreamReader reader = new InputStreamReader(content);
				Gson gson = new GsonBuilder().create();

				// Only 200 counts as success. Any other status is read as an error body.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK)
				{
					JsonStockCountObject resObj = gson.fromJson(reader, JsonStockCountObject.class);
					// Gson returns null for an empty body, which becomes the "Empty response"
					// failure.
					if (resObj != null) onPostSuccess1(resObj);
					else onPostFailure1("Empty response");
				}
				else
				{
					// If the error body is not valid JSON, Gson throws, and the catch below
					// reports the exception message instead.
					JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class) ;
					if (resObj != null)
					{
						onPostFailure1(resObj);
					}
					else
					{
						// With no error body, the raw status line, such as "HTTP/1.1 404 Not
						// Found", is shown as the message.
						onPostFailure1(statusLine.toString());
					}
				}

				// Reached only on the normal path. If an exception is thrown, the
				// connection-manager shutdown in finally still releases the connection.
				content.close();
			}
			catch (Exception e)
    	{
				// Network, parsing and other errors all end up in the string failure handler, with
				// the exception message as the text.
				onPostFailure1(e.getMessage());
    	}
			finally
			{
				client.getConnectionManager().shutdown();
			}
			// The return value is not used. The outcome has already been delivered through the
			// callbacks.
			return null;
		}
	}

	private void onPostSuccess1(final JsonStockCountObject resObj)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A document in any of these three states is closed to counting, so the user is
				// told its status and sent back instead of shown the lines.
				if (resObj.status.equals("SUBMITTED") || resObj.status.equals("APPROVED") || resObj.status.equals("POSTED"))
				{
					Toast.makeText(ActivityInventoryProductStockCountDetailList.this, ActivityInventoryProductStockCountDetailList.this.getString(R.string.this_stock_count_has_been) + " " + resObj.status + ".", Toast.LENGTH_LONG).show();
					GoBack();
					return;
				}
				else
				{
					// Replaces the whole list with the server's lines and rebuilds the adapter and
					// the empty-state view.
					mDataset = resObj.items;
					InitAdapter();
				}
			}
		});
	}

	private void onPostFailure1(final JsonErrorObject resObj)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Log.e(TAG, String.valueOf(resObj.message));
				// Failure text is the localized "loading failed" string, a period, a line break,
				// then the server's message.
				Toast.makeText(context, ActivityInventoryProductStockCountDetailList.this.getString(R.string.loading_failed) + ".\n" + resObj.message, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void onPostFailure1(final String errorMessage)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Log.e(TAG, String.valueOf(errorMessage));
				Toast.makeText(context, ActivityInventoryProductStockCountDetailList.this.getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
			}
		});
	}

	private class LoadLabelInfoRequest extends AsyncTask<String, String, String>
	{
  	HelperPrefs prefs = new HelperPrefs(ActivityInventoryProductStockCountDetailList.context);
		/**
		 * POST target for label lookup. Unlike the other two tasks, no document id is in the path.
		 */
		public final String SERVER_URL = ActivityInventoryProductStockCountDetailList.this.context.getString(R.string.apiURL) +
				"labels/product/labelinfo/";
		public final String TOKEN = HelperPrefs.GetPref("TOKEN");
		public final String DIALOG_MSG = "Loading Label Info...";

		private ProgressDialog dialog;

		public LoadLabelInfoRequest(ActivityInventoryProductStockCountDetailList activity)
		{
			ActivityInventoryProductStockCountDetailList.this.context = activity;
			dialog = new ProgressDialog(activity);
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

    @Override
    protected void onPostExecute(final String result)
    {
     	// dismiss the dialog once the request is done
			if ((dialog != null) && !isDestroyed() && dialog.isShowing())
			{
				dialog.dismiss();
			}
    }

		@Override
		protected String doInBackground(String... args)
		{
			HttpClient client = new DefaultHttpClient();
			try
			{
				HttpPost post = new HttpPost(SERVER_URL);
				post.setHeader("Authorization", "basic " + TOKEN);
				post.setHeader("Content-Type", "application/json");

				// build the body with Gson so the scanned value is escaped
				JsonObject body = new JsonObject();
				// The only body field is the serial passed to execute, so exactly one argument is
				// expected.
				body.addProperty("serialNo", args[0]);
				String json = body.toString();
				post.setEntity(new ByteArrayEntity(json.getBytes("UTF8")));

				HttpResponse response = client.execute(post);
				HttpEntity entity = response.getEntity();
				StatusLine statusLine = response.getStatusLine();
				InputStream content = entity.getContent();
				InputStreamReader reader = new InputStreamReader(content);
				Gson gson = new GsonBuilder().create();

				if (statusLine.getStatusCode() == HttpStatus.SC_OK)
				{
					JsonLabelObject resObj = gson.fromJson(reader, JsonLabelObject.class);
					// The label is resolved first, and only afterwards matched against the loaded
					// lines in onPostSuccess2.
					if (resObj != null) onPostSuccess2(resObj);
					else onPostFailure2("Empty response");
				}
				else
				{
					JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class) ;
					if (resObj != null)
					{
						onPostFailure2(resObj);
					}
					else
					{
						onPostFailure2(statusLine.toString());
					}
				}

				content.close();
			}
			catch (Exception e)
    	{
				onPostFailure2(e.getMessage());
    	}
			finally
			{
				client.getConnectionManager().shutdown();
			}
			return null;
		}
	}

	private void onPostSuccess2(final JsonLabelObject resObj)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A scan that arrives before the list has loaded is dropped with no message.
				if (mDataset == null)
				{
					return;
				}
				// Linear search by product id. The first line whose itemId equals the label's
				// productId wins, and if none matches, nothing happens and no message is shown.
				for (JsonStockCountDetailObject item : mDataset)
				{
					if (item.itemId.equals(resObj.productId))
					{
						// The matched line's detail id is combined with the label's product,
						// serial and unit fields to open the count screen.
						LaunchCountScreen(item.id, resObj);
						return;
					}
				}
			}
		});
	}

	private void onPostFailure2(final JsonErrorObject resObj)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Log.e(TAG, String.valueOf(resObj.message));
				Toast.makeText(context, ActivityInventoryProductStockCountDetailList.this.getString(R.string.loading_failed) + ".\n" + resObj.message, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void onPostFailure2(final String errorMessage)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Log.e(TAG, String.valueOf(errorMessage));
				Toast.makeText(context, ActivityInventoryProductStockCountDetailList.this.getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
			}
		});
	}

	private class FinalSubmitRequest extends AsyncTask<String, String, String>
	{
    HelperPrefs prefs = new HelperPrefs(ActivityInventoryProductStockCountDetailList.context);
		/**
		 * POST target for submission, built like the load URL but with the submit segment, for
		 * example base + "productstockcount/submit/" + "42".
		 */
		public final String SERVER_URL = ActivityInventoryProductStockCountDetailList.this.context.getString(R.string.apiURL) +
				"productstockcount/submit/" +
				ActivityInventoryProductStockCountDetailList.this.mDocId;
		public final String TOKEN = HelperPrefs.GetPref("TOKEN");
		public final String DIALOG_MSG = "Final Submitting ...";

		private ProgressDialog dialog;

		public FinalSubmitRequest(ActivityInventoryProductStockCountDetailList activity)
		{
			ActivityInventoryProductStockCountDetailList.this.context = activity;
			dialog = new ProgressDialog(activity);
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

    @Override
    protected void onPostExecute(final String result)
    {
     	// dismiss the dialog once the request is done
			if ((dialog != null) && !isDestroyed() && dialog.isShowing())
			{
				dialog.dismiss();
			}
    }

		@Override
		protected String doInBackground(String... args)
		{
			HttpClient client = new DefaultHttpClient();
			try
			{
				// No entity is set, so the submit request carries only headers and the document id
				// in the URL.
				HttpPost post = new HttpPost(SERVER_URL);
				post.setHeader("Authorization", "basic " + TOKEN);
				post.setHeader("Content-Type", "application/json");

				HttpResponse response = client.execute(post);
				HttpEntity entity = response.getEntity();
				StatusLine statusLine = response.getStatusLine();
				InputStream content = entity.getContent();
				InputStreamReader reader = new InputStreamReader(content);
				Gson gson = new GsonBuilder().create();

				if (statusLine.getStatusCode() == HttpStatus.SC_OK)
				{
					// On 200 the response body is not read. Success is judged from the status code
					// alone.
					onPostSuccess3();
				}
				else
				{
					// Error bodies are parsed the same way as in the other two tasks, with the
					// same fallback to the status line.
					JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class) ;
					if (resObj != null)
					{
						onPostFailure3(resObj);
					}
					else
					{
						onPostFailure3(statusLine.toString());
					}
				}

				content.close();
			}
			catch (Exception e)
    	{
				onPostFailure3(e.getMessage());
    	}
			finally
			{
				client.getConnectionManager().shutdown();
			}
			return null;
		}
	}

	private void onPostSuccess3()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// After the success toast the activity finishes with RESULT_OK, so the caller can
				// refresh its own list.
				Toast.makeText(context, ActivityInventoryProductStockCountDetailList.this.getString(R.string.stock_count_final_submitted_successfully), Toast.LENGTH_LONG).show();
				GoBack();
			}
		});
	}

	private void onPostFailure3(final JsonErrorObject resObj)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Log.e(TAG, String.valueOf(resObj.message));
				// Submit failures use their own localized prefix and a single line break, with no
				// period as the load failures have.
				Toast.makeText(context, ActivityInventoryProductStockCountDetailList.this.getString(R.string.final_submit_failed) + "\n" + resObj.message, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void onPostFailure3(final String errorMessage)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Log.e(TAG, String.valueOf(errorMessage));
				Toast.makeText(context, ActivityInventoryProductStockCountDetailList.this.getString(R.string.final_submit_failed) + "\n" + errorMessage, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void SaveChanges()
	{
	}

}
