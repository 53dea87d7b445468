/*
 * Shows and edits the buyer's invoice and warranty details for one asset, whose id comes in
 * through the launching intent. On create, the activity builds the year and month spinners and
 * starts a background GET that fills the form, or locks it when the server marks the record
 * locked. The date picker and the spinners write into static fields, and each change recomputes
 * the warranty start and end dates. Save validates the form, then sends a PUT with those static
 * values. Success returns RESULT_OK and any failure returns RESULT_CANCELED, and either way the
 * screen closes.
 */
package rms.printdaily.com.recipeapp.activity.asset.management;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.common.eventbus.EventBus;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.CustomSpinnerAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.EventBusObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonWarrantySub;

public class ActivityAssetManageSellerInfo extends AppCompatActivity
{
	private static final String TAG = "AssetManageSellerInfo";
	/**
	 * Application context that onCreate and each task constructor set; the tasks' field
	 * initializers and the spinner adapters read it.
	 */
	private static Context context;

	String mAssetId = "";
	String mInvoiceNo = "";
	String mCustomerPoNo = "";
	/**
	 * These values are static so the static date-picker fragment and the static recalculation
	 * method can share them with the activity; mMonth is 1-based, unlike Calendar.MONTH.
	 */
	static String mInvoiceDate = "";
	static String mWarrantyFrom = "";
	static String mWarrantyTo = "";
	/**
	 * mWarrantyYear starts at 1 to match the default year spinner position chosen in InitData.
	 */
	static int mYear, mMonth, mDay, mWarrantyYear = 1, mWarrantyMonth;
	JsonWarrantySub warrantySub;
	MenuItem _menuSave;
	/**
	 * Static so recalculateWarrantyPeriod can write to them; onDestroy nulls them again.
	 */
	static TextView _warrantyFrom, _warrantyTo;
	LinearLayout _rowWarrantyLength;
	TextView _lockAlert;
	EditText _customerPoNo, _invoiceNo, _invoiceDate;
	Spinner _ddYear, _ddMonth;
	Button _datePicker;
	List<String> yearList, monthList;

	public ActivityAssetManageSellerInfo()
	{
		// Applies the locale configuration at construction, before onCreate inflates any layout or
		// resolves any string.
		HelperLocale.updateConfig(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		setContentView(R.layout.activity_asset_sellerinfo_manage);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		// InitControls must run before InitData, because InitData attaches adapters to the
		// spinners it binds.
		InitControls();
		InitData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		//Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_asset_sellerinfo_manage, menu);
		_menuSave = menu.findItem(R.id.action_save);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_save)
		{
			Save();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		GoBack(true);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Clears the static views only if they still point at this instance's label, so a newer
		// instance that has already rebound them keeps its views.
		if (_warrantyFrom == findViewById(R.id.lbl_warranty_from))
		{
			_warrantyFrom = null;
			_warrantyTo = null;
		}
	}

	private void InitControls()
	{
		_rowWarrantyLength = findViewById(R.id.row_warranty_length);
		_invoiceNo = findViewById(R.id.txt_invoice_no);
		_invoiceDate = findViewById(R.id.txt_invoice_date);
		_customerPoNo = findViewById(R.id.txt_customer_pono);
		_ddYear = findViewById(R.id.dd_warranty_year);
		_ddMonth = findViewById(R.id.dd_warranty_month);
		_lockAlert = findViewById(R.id.lbl_lock_alert);
		_warrantyFrom = findViewById(R.id.lbl_warranty_from);
		_warrantyTo = findViewById(R.id.lbl_warranty_to);
		_datePicker = findViewById(R.id.btn_invoice_date);

		// Controls Events
		_invoiceDate.setFocusable(false);
		// The invoice date box is not focusable, so a date can only be entered through this button
		// and its picker, which also keeps the warranty dates in step.
		_datePicker.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showScheduleDatePickerDialog(v);
			}
		});
		_ddYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, final int arg2, long arg3)
			{
				// Each list entry is a numeric string, so the chosen position parses straight to a
				// year count, for example position 3 gives 3 years.
				mWarrantyYear = Integer.parseInt(yearList.get(arg2));
				recalculateWarrantyPeriod();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		_ddMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, final int arg2, long arg3)
			{
				mWarrantyMonth = Integer.parseInt(monthList.get(arg2));
				recalculateWarrantyPeriod();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

		hideSoftKeyboard();
	}

	private void InitData()
	{
		// Get extras
		mAssetId = getIntent().getExtras().getString("assetId");

		// Get current date
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		// Stored 1-based; the picker and the recalculation subtract 1 again before handing it to
		// Calendar.
		mMonth = c.get(Calendar.MONTH) + 1;
		mDay = c.get(Calendar.DAY_OF_MONTH);

		// Load setting
		yearList = new ArrayList<String>();
		// Offers 0 to 10 years (11 entries) and, below, 0 to 11 months (12 entries), so a position
		// equals its value.
		for (int i = 0; i <= 10; i++)
		{
			yearList.add(String.valueOf(i));
		}
		monthList = new ArrayList<String>();
		for (int i = 0; i <= 11; i++)
		{
			monthList.add(String.valueOf(i));
		}

		CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context, yearList);
		_ddYear.setAdapter(adapter);
		// Setting a selection fires the item listener, but recalculation does nothing until an
		// invoice date exists.
		_ddYear.setSelection(1);

		adapter = new CustomSpinnerAdapter(context, monthList);
		_ddMonth.setAdapter(adapter);
		_ddMonth.setSelection(0);

		// Load warranty info
		LoadWarrantyInfoRequest loadReq = new LoadWarrantyInfoRequest(this);
		// Runs after the spinner defaults are set, so server values loaded later override them.
		loadReq.execute();
	}

	private void hideSoftKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getCurrentFocus() != null)
		{
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	//region Button
	private void GoBack(Boolean isDiscard)
	{
		int result;
		String evenBusMsg;
		// Discard maps to RESULT_CANCELED with message suffix 0, and a successful save maps to
		// RESULT_OK with suffix 1.
		if (isDiscard)
		{
			result = RESULT_CANCELED;
			evenBusMsg = "SCHE_RESULT_0"; // Discard
		} else
		{
			result = RESULT_OK;
			evenBusMsg = "SCHE_RESULT_1"; // OK
		}
		new EventBus().post(new EventBusObject(evenBusMsg));
		// When the activity is embedded in a parent activity, the parent gets the result instead
		// of this one.
		if (getParent() == null)
		{
			setResult(result, getIntent());
		} else
		{
			getParent().setResult(result, getIntent());
		}
		finish();
	}

	private void Save()
	{
		hideSoftKeyboard();
		// Validation
		if (!Validate())
			return;

		// The PO number is kept exactly as typed, while the invoice number is trimmed, matching
		// the check in Validate.
		mCustomerPoNo = _customerPoNo.getText().toString();
		mInvoiceNo = _invoiceNo.getText().toString().trim();
		// Builds its URL from warrantySub.id, so a load must have succeeded before Save is
		// reached.
		UpdateWarrantyInfoRequest updateReq = new UpdateWarrantyInfoRequest(this);
		updateReq.execute();
	}

	private boolean Validate()
	{
		// Both fields are checked before returning, so the user sees every missing field at once;
		// a null error clears an earlier message.
		boolean valid = true;
		String invoiceNo = _invoiceNo.getText().toString().trim();
		String invoiceDate = _invoiceDate.getText().toString();

		if (invoiceNo.isEmpty() || invoiceNo == "")
		{
			_invoiceNo.setError("Customer Invoice No. is required.");
			valid = false;
		} else
		{
			_invoiceNo.setError(null);
		}

		if (invoiceDate.isEmpty() || invoiceDate == "")
		{
			_invoiceDate.setError("Customer Invoice Date is required.");
			valid = false;
		} else
		{
			_invoiceDate.setError(null);
		}

		return valid;
	}

	public void showScheduleDatePickerDialog(View v)
	{
		DialogFragment newFragment = new ProductionDatePickerFragment();
		newFragment.show(getFragmentManager(), "scheduleDatePicker");
	}
	//endregion

	//region Logic
	private static void recalculateWarrantyPeriod()
	{
		// Does nothing until an invoice date is set and the views are bound, so early spinner
		// callbacks are ignored.
		if (mInvoiceDate != "" && mInvoiceDate != null && _warrantyFrom != null)
		{
			// Get date
			Calendar c = Calendar.getInstance();
			c.set(mYear, mMonth - 1, mDay);
			Date invoiceDate = c.getTime();
			// Calculate date
			c.add(Calendar.YEAR, mWarrantyYear);
			c.add(Calendar.MONTH, mWarrantyMonth);
			// The end date is the day before the anniversary. For example, an invoice dated 15
			// March with 1 year and 2 months runs to 14 May of the following year. Calendar.add
			// clamps overflowing days, so 31 January plus 1 month gives the last day of February,
			// and the end date is the day before that.
			c.add(Calendar.DAY_OF_MONTH, -1);
			Date warrantyTo = c.getTime();
			// Parse date
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			mWarrantyFrom = sdf.format(invoiceDate);
			mWarrantyTo = sdf.format(warrantyTo);
			// Set data
			_warrantyFrom.setText(mWarrantyFrom);
			_warrantyTo.setText(mWarrantyTo);
		}
	}

	// Private Methods
	private void onPostSuccess(final JsonWarrantySub resObj)
	{
		// doInBackground calls this from the worker thread, so the view updates are posted to the
		// UI thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Recycling old vars
					warrantySub = resObj;
					mCustomerPoNo = resObj.buyerCustomerPoNo;
					mInvoiceNo = resObj.buyerInvoiceNo;
					mInvoiceDate = resObj.buyerInvoiceDate;
					mWarrantyFrom = resObj.buyerWarrantyFrom;
					mWarrantyTo = resObj.buyerWarrantyTo;
					mWarrantyYear = resObj.buyerWarrantyLengthYear;
					mWarrantyMonth = resObj.buyerWarrantyLengthMonth;
					// Mirrors the server's invoice date into the picker fields, so the picker
					// opens on it and later recalculations start from it; a date that isn't
					// yyyy-MM-dd throws, and the catch below shows its message.
					if (mInvoiceDate != null && !mInvoiceDate.isEmpty())
					{
						Calendar c = Calendar.getInstance();
						c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(mInvoiceDate));
						mYear = c.get(Calendar.YEAR);
						mMonth = c.get(Calendar.MONTH) + 1;
						mDay = c.get(Calendar.DAY_OF_MONTH);
					}
					// Load data to screen
					_customerPoNo.setText(mCustomerPoNo);
					_invoiceNo.setText(mInvoiceNo);
					_invoiceDate.setText(mInvoiceDate);
					_warrantyFrom.setText(mWarrantyFrom);
					_warrantyTo.setText(mWarrantyTo);
					// A server value outside 0 to 10 years or 0 to 11 months is not in the lists,
					// so indexOf returns -1.
					_ddYear.setSelection(yearList.indexOf(String.valueOf(mWarrantyYear)));
					_ddMonth.setSelection(monthList.indexOf(String.valueOf(mWarrantyMonth)));
					// Lock
					if (resObj.isLock)
					{
						_lockAlert.setVisibility(View.VISIBLE);
						_customerPoNo.setLongClickable(false);
						_customerPoNo.setFocusable(false);
						_invoiceDate.setLongClickable(false);
						_invoiceDate.setFocusable(false);
						_invoiceNo.setLongClickable(false);
						_invoiceNo.setFocusable(false);
						_ddYear.setEnabled(false);
						_ddMonth.setEnabled(false);
						_menuSave.setVisible(false);
						_datePicker.setVisibility(View.GONE);
						_customerPoNo.setBackgroundResource(R.drawable.textbox_readonly);
						_invoiceDate.setBackgroundResource(R.drawable.textbox_readonly);
						_invoiceNo.setBackgroundResource(R.drawable.textbox_readonly);
					}
				}
				catch (Exception ex)
				{
					Toast.makeText(ActivityAssetManageSellerInfo.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Used for both load and save errors; it logs, shows the message and closes the screen as
	 * cancelled, so a failed save also drops the user's edits.
	 */
	private void onPostFailure(final String errorMessage)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Log.e(TAG, String.valueOf(errorMessage));
				Toast.makeText(context, (getString(R.string.operation_aborted) + "." + "\n" + errorMessage), Toast.LENGTH_LONG).show();
				GoBack(true);
			}
		});
	}

	/**
	 * The PUT returned 200; the screen closes with RESULT_OK, and the response body is not read.
	 */
	private void onPostSuccess2()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(ActivityAssetManageSellerInfo.this, getString(R.string.warranty_info_updated_successfully), Toast.LENGTH_SHORT).show();
				GoBack(false);
			}
		});
	}
	//endregion

	//region AsyncTask
	// Asynchronous Load Warranty Info Data
	private class LoadWarrantyInfoRequest extends AsyncTask<String, String, String>
	{
		HelperPrefs h = new HelperPrefs(context);
		/**
		 * Field initializers run when the task is constructed, so mAssetId must already be filled
		 * in by InitData.
		 */
		public final String SERVER_URL = context.getString(R.string.apiURL) + "services/warrantysubs/assetid/" + mAssetId;
		public final String TOKEN = HelperPrefs.GetPref("TOKEN");
		public final String DIALOG_MSG = getString(R.string.loading_warranty_info) + "...";

		private ProgressDialog dialog;

		public LoadWarrantyInfoRequest(Activity activity)
		{
			// The field initializers above run before this body, so they still see the earlier
			// application context. The ProgressDialog is given this Activity so it can attach to
			// a window.
			context = activity.getApplicationContext();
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
			// The dialog is dismissed only when the activity still exists; the success or failure
			// callbacks have already been posted from doInBackground.
			if (!isDestroyed() && dialog.isShowing())
			{
				dialog.dismiss();
			}
		}

		@Override
		protected String doInBackground(String... data)
		{
			HttpClient httpClient = new DefaultHttpClient();
			InputStream content = null;
			try
			{
				HttpGet httpGet = new HttpGet(SERVER_URL);
				httpGet.setHeader("Authorization", "basic " + TOKEN);

				HttpResponse response = httpClient.execute(httpGet);
				HttpEntity entity = response.getEntity();
				StatusLine statusLine = response.getStatusLine();

				content = entity.getContent();
				InputStreamReader reader = new InputStreamReader(content);

				Gson gson = new GsonBuilder().create();
				// A 200 body is read as the warranty record, and JSON null or an empty body yields
				// null, which counts as a failure. Any other status is read as an error object
				// carrying a message.
				if (statusLine.getStatusCode() == 200)
				{
					JsonWarrantySub feedResObj = gson.fromJson(reader, JsonWarrantySub.class);
					if (feedResObj == null)
						onPostFailure("Empty response.");
					else
						onPostSuccess(feedResObj);
				} else
				{
					JsonErrorObject feedResObj = gson.fromJson(reader, JsonErrorObject.class);
					onPostFailure(feedResObj.message);
				}
				content.close();
			}
			catch (final Exception ex)
			{
				onPostFailure(ex.getMessage());
			}
			finally
			{
				if (content != null)
				{
					try
					{
						content.close();
					}
					catch (Exception ignored)
					{
					}
				}
				// Each request creates its own client, so its connection manager is shut down
				// after each call, whether it succeeded or failed.
				httpClient.getConnectionManager().shutdown();
			}
			return null;
		}
	}

	// Asynchronous Update Warranty Info Data
	private class UpdateWarrantyInfoRequest extends AsyncTask<String, String, String>
	{
		HelperPrefs h = new HelperPrefs(context);
		/**
		 * Uses the record id from the last successful load, not the asset id, to address the PUT.
		 */
		public final String SERVER_URL = context.getString(R.string.apiURL) + "services/warrantysubs/" + warrantySub.id;
		public final String TOKEN = HelperPrefs.GetPref("TOKEN");
		public final String DIALOG_MSG = getString(R.string.updating_warranty_info) + "...";

		private ProgressDialog dialog;

		public UpdateWarrantyInfoRequest(Activity activity)
		{
			context = activity.getApplicationContext();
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
			if (!isDestroyed() && dialog.isShowing())
			{
				dialog.dismiss();
			}
		}

		@Override
		protected String doInBackground(String... data)
		{
			HttpClient httpClient = new DefaultHttpClient();
			InputStream content = null;
			try
			{
				HttpPut httpPut = new HttpPut(SERVER_URL);
				httpPut.setHeader("Authorization", "basic " + TOKEN);
				// Sends all eight fields as a UTF-8 form body; the dates and warranty lengths come
				// from the static fields that the picker, the spinners and
				// recalculateWarrantyPeriod keep current.
				List<NameValuePair> postData = new ArrayList<NameValuePair>(2);
				postData.add(new BasicNameValuePair("id", warrantySub.id));
				postData.add(new BasicNameValuePair("buyerCustomerPoNo", mCustomerPoNo));
				postData.add(new BasicNameValuePair("buyerInvoiceNo", mInvoiceNo));
				postData.add(new BasicNameValuePair("buyerInvoiceDate", mInvoiceDate));
				postData.add(new BasicNameValuePair("buyerWarrantyFrom", mWarrantyFrom));
				postData.add(new BasicNameValuePair("buyerWarrantyTo", mWarrantyTo));
				postData.add(new BasicNameValuePair("buyerWarrantyLengthYear", String.valueOf(mWarrantyYear)));
				postData.add(new BasicNameValuePair("buyerWarrantyLengthMonth", String.valueOf(mWarrantyMonth)));
				httpPut.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));

				HttpResponse response = httpClient.execute(httpPut);
				HttpEntity entity = response.getEntity();
				StatusLine statusLine = response.getStatusLine();

				content = entity.getContent();
				InputStreamReader reader = new InputStreamReader(content);

				Gson gson = new GsonBuilder().create();
				// Only 200 counts as success; any other status is parsed as an error object and
				// its message is shown.
				if (statusLine.getStatusCode() == 200)
				{
					onPostSuccess2();
				} else
				{
					JsonErrorObject feedResObj = gson.fromJson(reader, JsonErrorObject.class);
					onPostFailure(feedResObj.message);
				}
				content.close();
			}
			catch (final Exception ex)
			{
				onPostFailure(ex.getMessage());
			}
			finally
			{
				if (content != null)
				{
					try
					{
						content.close();
					}
					catch (Exception ignored)
					{
					}
				}
				httpClient.getConnectionManager().shutdown();
			}
			return null;
		}
	}
	//endregion

	//region Date dialog
	// Set invoice date
	public static class ProductionDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// Use the last chosen date as the default date in the picker
			DatePickerDialog datePickerDialog = new DatePickerDialog(
			    getActivity(),
			    android.R.style.Theme_Holo_Light_Dialog, this,
			    mYear, mMonth - 1, mDay);
			// The picker opens on mYear, mMonth and mDay, which hold today's date or the loaded
			// invoice date, and the calendar view is hidden so only the spinners show.
			datePickerDialog.setTitle("Set Invoice Date");
			datePickerDialog.getDatePicker().setCalendarViewShown(false);
			return datePickerDialog;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day)
		{
			// Read date
			EditText _deliveryDate = (EditText) getActivity().findViewById(R.id.txt_invoice_date);
			// Formatting
			mYear = year;
			// DatePicker months are zero-based; for example, month 3 and day 5 are stored as 4 and
			// 5 and written as yyyy-04-05.
			mMonth = month + 1;
			mDay = day;
			mInvoiceDate = String.valueOf(mYear) + "-" + String.format("%02d", Integer.parseInt(String.valueOf(mMonth))) + "-" + String.format("%02d", Integer.parseInt(String.valueOf(mDay)));
			// Load date
			_deliveryDate.setText(mInvoiceDate);
			// Recomputes the warranty dates at once from the new invoice date and the current
			// spinner lengths.
			recalculateWarrantyPeriod();
		}
	}
	//endregion
}
