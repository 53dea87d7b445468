/*
 * Shows the first queued item of a combi weigher job and marks it as collected on a swipe.
 * InitData reads the job id and number from the launching intent and starts a Handler loop. While
 * the activity is resumed, that loop fires a FirstQueueItemRequest every second. Each AsyncTask
 * works on a background thread and reports through the onPost callbacks, which switch to the UI
 * thread to update labels, show toasts or finish. The success callback stores the current queue
 * id, and MarkAsCollectedRequest reads it to build its URL; a successful mark fetches the first
 * item again at once.
 */
package rms.printdaily.com.recipeapp.activity.durianops.queueview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperString;
import rms.printdaily.com.recipeapp.listener.OnSwipeTouchListener;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherQueueItemObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;

public class ActivityCombiWeigherQueueView extends AppCompatActivity 
{
	/**
	 * Each request's constructor sets this to the activity; onDestroy resets it to the application
	 * context only if it still points at this instance. Toasts and HelperPrefs use whatever it
	 * holds at the time.
	 */
	private static Context context;  
	private static final String TAG = "ACWQueueView";
	
	TextView lblJobNo;
	TextView lblSorterNo;
	TextView lblSerialNo;
	
	Button btnRefresh;
	Button btnExit;
		
	private int currentApiVersion;
	/**
	 * Kept in a field so the visibility listener can re-apply exactly the same immersive flags.
	 */
	private int flags;
	
	/**
	 * Created once in InitData, so onPause, onResume and Refresh all work with one Handler.
	 */
	Handler mHandler;
	
	String mJobId;
	String mJobNo;
	/**
	 * Set from the latest first-item response and cleared to "" when none is returned;
	 * MarkAsCollectedRequest reads it when it is constructed.
	 */
	String mQueueId;
	String mItemId;
	String mSorterId;
	String mSorterNo;
	String mSerialNo;
	    	
	public ActivityCombiWeigherQueueView() {
	    HelperLocale.updateConfig(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
    {
	    super.onCreate(savedInstanceState);
	    
	    context = getApplicationContext();	
		    		
		// Order matters: SetFullScreen inflates the layout, InitControls looks up its views, and
		// InitData writes into lblJobNo.
		SetFullScreen();
		InitControls();		
		InitData();
    }
	
	@Override
	public void onBackPressed()
	{
		GoBack();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Stops the loop here as well as in onPause, so no tick is left posted after the activity
		// is gone.
		stopRepeatingTask();
		if (context == this)
		{
			context = getApplicationContext();
		}
	}
	
	@Override
    public void onPause()  
    {
        super.onPause();
        stopRepeatingTask();
    }
	
	@Override
	public void onResume()  
	{
	    super.onResume();
		startRepeatingTask();
	}
	    
	private void SetFullScreen()
	{
		// Must run before setContentView, which Android requires for requestWindowFeature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_combiweigher_qv_queueview);
		
		currentApiVersion = Build.VERSION.SDK_INT;
		flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
		
	    // This work only for android 4.4+
	    if(currentApiVersion >= Build.VERSION_CODES.KITKAT)
	    {
			getWindow().getDecorView().setSystemUiVisibility(flags);
	    	
	        // Re-apply the immersive flags whenever the system bars become visible again
	        final View decorView = getWindow().getDecorView();
	        decorView.setOnSystemUiVisibilityChangeListener
	                (new View.OnSystemUiVisibilityChangeListener() 
	                {
		            @Override
		            public void onSystemUiVisibilityChange(int visibility) 
		            {
		                // A cleared fullscreen bit means the system bars were shown again, for
		                // example after an edge swipe.
		                if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
		                {
		                    decorView.setSystemUiVisibility(flags);
		                }
		            }
	        });
	    }
	}
	
	private void InitControls()
    {
    	lblJobNo = (TextView) findViewById(R.id.lbl_job_no);  
    	lblSorterNo = (TextView) findViewById(R.id.lbl_sorter_no);     	
    	lblSerialNo = (TextView) findViewById(R.id.lbl_serial_no);
    	
    	btnRefresh = (Button) findViewById(R.id.btn_refresh);
    	btnExit = (Button) findViewById(R.id.btn_exit);
    	    	
    	lblSorterNo.setOnTouchListener(swipeListener);
    	lblSerialNo.setOnTouchListener(swipeListener);
    	
    	btnRefresh.setOnClickListener((view) -> 
    		{
    			InitData();
    		});
    	
    	btnExit.setOnClickListener((view) ->
    	{
    		GoBack();
    	});
    }	
	
	private void InitData()
	{
		// Expects the caller to put "jobId" and "jobNo" in the intent extras.
		Bundle bundle = getIntent().getExtras();
		mJobId = bundle.getString("jobId");
		mJobNo = bundle.getString("jobNo");
		lblJobNo.setText(mJobNo);
		
		if(mHandler == null) mHandler = new Handler();
    	// Refresh calls this again; startRepeatingTask removes any pending tick first, so repeated
    	// presses do not stack polling loops.
    	startRepeatingTask();
	}
	
	private void GoBack()
    {
    	// back to calling activity
    	if(getParent() == null) 
    	{
            setResult(Activity.RESULT_OK, getIntent());
        } 
    	else 
    	{
            getParent().setResult(Activity.RESULT_OK, getIntent());
        }
    	finish();
    }
	
	private void MarkAsCollected()
	{
		// The URL is built from mQueueId when the request is created, so it targets the item shown
		// by the most recent poll.
		new MarkAsCollectedRequest(this).execute();
	}
	
	View.OnTouchListener touchListener = new View.OnTouchListener() 
	{
		private GestureDetector gestureDetector = new GestureDetector(
			context,
			new GestureDetector.SimpleOnGestureListener() 
			{
		        @Override
		        public boolean onSingleTapConfirmed(MotionEvent e) 
		        {
		            return false;
		        }
	
		        @Override
		        public boolean onDoubleTap(MotionEvent e) 
		        {
					Toast.makeText(context, "Double Tap", Toast.LENGTH_SHORT).show();
		            return super.onDoubleTap(e);
		        }
	
		    });
	
	    @Override
		public boolean onTouch(View v, MotionEvent event) 
	    {
	        gestureDetector.onTouchEvent(event);
	        return true;
	    }    
	};
	
	/**
	 * Every swipe direction on the sorter or serial label does the same thing.
	 */
	OnSwipeTouchListener swipeListener = new OnSwipeTouchListener(context)
	{
		public void onSwipeTop()
		{
			MarkAsCollected();
		}
		
		public void onSwipeRight()
		{
			MarkAsCollected();
		}
		
		public void onSwipeLeft()
		{
			MarkAsCollected();
		}
		
		public void onSwipeBottom()
		{
			MarkAsCollected();
		}
	};
	
	/**
	 * Each tick starts a new AsyncTask without waiting for the previous one. The finally block
	 * reposts the tick even if execute throws, at 1 * 1000 = 1000 ms.
	 */
	Runnable UpdateQueue = new Runnable() 
    {
        @Override 
        public void run() 
        {
			try 
			{
		        new FirstQueueItemRequest(ActivityCombiWeigherQueueView.this).execute();   
	        } 
			finally 
	        {
	        	mHandler.postDelayed(UpdateQueue, 1 * 1000);
	        }	        
        }
    };
    
    private void startRepeatingTask() 
    {
    	mHandler.removeCallbacks(UpdateQueue);
    	UpdateQueue.run();
    }
    
    private void stopRepeatingTask() 
    {
        mHandler.removeCallbacks(UpdateQueue);
    }
	
	/**
	 * Called from a background thread. A null object, which Gson returns for an empty body, clears
	 * the ids and shows "-" and "..." as placeholders.
	 */
	private void onPostSuccess1(final JsonCombiWeigherQueueItemObject resObj) 
	{
	    runOnUiThread(() -> 
	    {
	    	if(resObj == null)
	    	{
	    		mQueueId = "";
	    		mItemId = "";
	    		mSorterId = "";
    			mSorterNo = "-";
    			mSerialNo = "...";
	    	}
	    	else
	    	{
	    		mQueueId = resObj.id;
	    		mItemId = resObj.itemId;
	    		mSorterId = resObj.sorterId;
	    		mSorterNo = resObj.sorterNo;
	    		// Pads the serial number to a width of 6 for display.
	    		mSerialNo = HelperString.PadLeft(resObj.serialNo, 6);
	    	}
	    	
			lblSorterNo.setText(mSorterNo);
    		lblSerialNo.setText(mSerialNo);
	    });
	}
	
	/**
	 * Any non-200 answer to the poll shows the server message and closes the screen. If the body
	 * parsed to nothing, the text shows "null".
	 */
	private void onPostFailure1(final JsonErrorObject resObj) 
	{
	    final String message = resObj != null ? resObj.message : null;
	    runOnUiThread(() -> 
	    {
			Log.e(TAG, String.valueOf(message));
			
	    	Toast toast = Toast.makeText(context, getString(R.string.loading_first_queue_item_failed) + "\n" + message, Toast.LENGTH_LONG);
	    	toast.show();
			
	    	GoBack();
	    });
	}
	
	/**
	 * Handles thrown exceptions, such as network or JSON errors; it also closes the screen.
	 */
	private void onPostFailure1(final String errorMessage) 
	{
	    runOnUiThread(() -> 
	    {
			Log.e(TAG, String.valueOf(errorMessage));
			
	    	Toast toast = Toast.makeText(context, getString(R.string.loading_first_queue_item_failed) + "\n" + errorMessage, Toast.LENGTH_LONG);
	    	toast.show();
			
	    	GoBack();
	    });
	}
	
	/**
	 * Reloads the first item at once instead of waiting for the next tick. It is posted to the UI
	 * thread because AsyncTask.execute must be called from there.
	 */
	private void onPostSuccess2() 
	{
	    runOnUiThread(() -> 
	    {
	    	new FirstQueueItemRequest(this).execute();
	    });
	}
	
	/**
	 * Unlike a poll failure, a failed mark only shows a toast; the screen and the polling stay.
	 */
	private void onPostFailure2(final JsonErrorObject resObj) 
	{
	    final String message = resObj != null ? resObj.message : null;
	    runOnUiThread(() -> 
	    {
			Log.e(TAG, String.valueOf(message));
			
	    	Toast toast = Toast.makeText(context, getString(R.string.failed_to_mark_as_collected) + "\n" + message, Toast.LENGTH_LONG);
	    	toast.show();
	    });
	}
	
	private void onPostFailure2(final String errorMessage) 
	{
	    runOnUiThread(() -> 
	    {
			Log.e(TAG, String.valueOf(errorMessage));
	    	
			Toast toast = Toast.makeText(context, getString(R.string.failed_to_mark_as_collected) + "\n" + errorMessage, Toast.LENGTH_LONG);
	    	toast.show();
	    });
	}
	
	/**
	 * Field initializers run before the constructor body. So prefs and the URL use context as it
	 * was before this constructor replaced it, and mJobId is fixed at construction.
	 */
	private class FirstQueueItemRequest extends AsyncTask<String, String, String> 
	{
		HelperPrefs prefs = new HelperPrefs(context);
	    public final String SERVER_URL = context.getString(R.string.apiURL) + "aicombiweigherjobqueueitems/first/" + mJobId;
	    public final String TOKEN = HelperPrefs.GetPref("TOKEN");
	    
	    public FirstQueueItemRequest(ActivityCombiWeigherQueueView activity) 
	    {
	        ActivityCombiWeigherQueueView.context = activity;
	    }
    
	    @Override
	    protected void onPreExecute() 
	    {
	    }
    
	    @Override
	    protected void onPostExecute(final String result) 
	    {
	    }
    
	    @Override
	    protected String doInBackground(String... params) 
	    {
			// Uses a new client per request and shuts it down in the outer finally.
			HttpClient httpClient = new DefaultHttpClient();
			try 
			{
				HttpGet httpGet = new HttpGet(SERVER_URL);
				httpGet.setHeader("Authorization", "basic " + TOKEN);
				
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				StatusLine statusLine = httpResponse.getStatusLine();
				
				// get content
				InputStream inputStream = httpEntity.getContent();
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				
				// convert JSON to POJO
				Gson gson = new GsonBuilder().create();
				
				try
				{
				// Only 200 counts as success. Any other status is parsed as an error object, and a
				// non-JSON body throws into the catch below.
				if(statusLine.getStatusCode() == 200) 
				{
					JsonCombiWeigherQueueItemObject resObj = gson.fromJson(inputStreamReader, JsonCombiWeigherQueueItemObject.class);
					onPostSuccess1(resObj);
				} 
				else 
				{
					JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
					onPostFailure1(resObj);
				}
				}
				finally
				{
					// Closes the stream after either branch, even if parsing throws.
					inputStream.close();
				}
			} 
			catch (Exception ex) 
			{
				// getMessage may be null, and the toast then shows "null".
				onPostFailure1(ex.getMessage());
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
	    	        
	        // Results go out through the onPost callbacks, so onPostExecute receives nothing to
	        // use.
	        return null;
	    }
	}
	
	private class MarkAsCollectedRequest extends AsyncTask<String, String, String> 
	{
		HelperPrefs prefs = new HelperPrefs(context);
	    public final String SERVER_URL = context.getString(R.string.apiURL) + "aicombiweigherjobqueueitems/markascollected/" + mQueueId;
	    public final String TOKEN = HelperPrefs.GetPref("TOKEN");
	    /**
	     * getString resolves on the enclosing activity, not on the static context.
	     */
	    public final String DIALOG_MSG = getString(R.string.marking_as_collected) + "...";
	    
	    private ProgressDialog dialog;
    
	    public MarkAsCollectedRequest(ActivityCombiWeigherQueueView activity) 
	    {
	        ActivityCombiWeigherQueueView.context = activity;
	        // Built with the activity so the dialog can attach to its window.
	        dialog = new ProgressDialog(ActivityCombiWeigherQueueView.context);
	    }
    
	    @Override
	    protected void onPreExecute() 
	    {
	        dialog.setIndeterminate(true);
	        dialog.setMessage(DIALOG_MSG);
	        // The user cannot dismiss it; only onPostExecute does.
	        dialog.setCancelable(false);
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.show();
	    }
    
	    @Override
	    protected void onPostExecute(final String result) 
	    {
	        // Skips dismissing once the activity is destroyed, because its window is gone by then.
	        if (!isDestroyed() && dialog.isShowing()) 
	        {
	            dialog.dismiss();
	        }
	    }
    
	    @Override
	    protected String doInBackground(String... params) 
	    {
			HttpClient httpClient = new DefaultHttpClient();
			try
			{
				HttpPost httpPost = new HttpPost(SERVER_URL);
				httpPost.setHeader("Authorization", "basic " + TOKEN);
				
				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				StatusLine statusLine = httpResponse.getStatusLine();
				
				// get content
				InputStream inputStream = httpEntity.getContent();
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				
				// convert JSON to POJO
				Gson gson = new GsonBuilder().create();
				
				try
				{
				// The body of a 200 reply is not read; the stream is still closed in the finally
				// below.
				if(statusLine.getStatusCode() == 200) 
				{
					onPostSuccess2();
				} 
				else
				{
					JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
					onPostFailure2(resObj);
				}
				}
				finally
				{
					inputStream.close();
				}
			} 
			catch (Exception ex) 
			{
				onPostFailure2(ex.getMessage());
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
	    	        
	        return null;
	    }
	}
}
