/*
 * Drives a two-scan flow that registers a new asset from QR codes. On creation the screen opens
 * the QR scanner for the asset at once, and the returned code is looked up with a GET that either
 * fills the asset labels or, on HTTP 409, jumps to the existing asset's screen. The user then
 * scans a supplier code, whose GET fills the supplier and warranty labels, and the save menu item
 * POSTs both codes to create the asset. Each request is an AsyncTask that shows a modal progress
 * dialog, does its HTTP work on a worker thread and hands results to onPost* methods that run on
 * the UI thread and may close the screen. The scanned codes and a static context are shared
 * between the activity and its tasks.
 */
package rms.printdaily.com.recipeapp.activity.asset.management;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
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
import rms.printdaily.com.recipeapp.activity.ActivityQRScanner;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonAssetObject;
import rms.printdaily.com.recipeapp.object.JsonAssetWarrantyObject;
import rms.printdaily.com.recipeapp.object.JsonCompanyWarrantyObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;

/**
 * The caller sees RESULT_OK only through GoBack(false) after a successful create; back, the up
 * arrow, aborts and the jump to an existing asset all end with a cancelled result.
 */
public class ActivityAssetQuickCreate extends AppCompatActivity {
	private final static String TAG = "AssetQuickCreate";
	/**
	 * Request codes let onActivityResult tell which of the two scans returned.
	 */
	private final static int REQUEST_CODE_ASSET = 1;
	private final static int REQUEST_CODE_SUPPLIER = 2;
	/**
	 * Static and reassigned over the lifecycle: the application context in onCreate, the activity
	 * in each task constructor, and the application context again in onDestroy. Toasts and the
	 * tasks' field initializers read it.
	 */
	private static Context context;
	/**
	 * Starts as an empty string, so CreateAsset refuses to save until a scan has stored a code
	 * here; the same holds for the supplier code below.
	 */
	String mAssetQrCode = "";
	String mSupplierQrCode = "";

	/************ Android UI Related ************/
    LinearLayout _layoutSupplierPrescan;
    LinearLayout _layoutSupplierDetail;
    RelativeLayout _rowInvNo;
    RelativeLayout _rowWarrantyFrom;
    RelativeLayout _rowWarrantyTo;
    TextView _itemName;
    TextView _itemDesc;
    TextView _itemInvNo;
	TextView _itemSerialNo;
	TextView _itemWarrantyFrom;
	TextView _itemWarrantyTo;

    TextView _supplierName;
    TextView _supplierCoRegNo;
    TextView _supplierContact;
    TextView _supplierAddress1;
    TextView _supplierAddress2;
    TextView _supplierAddress3;
    TextView _supplierState;
    TextView _supplierPostCode;
    TextView _supplierCountry;
    TextView _supplierTel;
    TextView _supplierFax;
    TextView _supplierEmail;

    Button _rescanAsset;
    Button _rescanSupplier;
    Button _scanSupplier;

	/* Android UI Related - Full-Screen Mode */
	private int currentApiVersion;
	/**
	 * Kept as a field so the visibility listener can re-apply the same immersive flags later.
	 */
	private int flags;

	public ActivityAssetQuickCreate() {
		// Runs as the instance is built, before any lifecycle callback.
		HelperLocale.updateConfig(this);  // Set Locale
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_activity_asset_quick_create);
		// Set before the tasks are created because their field initializers call
		// context.getString.
		context = getApplicationContext();
		// Must come before InitControls, since SetFullScreen is where setContentView inflates the
		// views that InitControls looks up.
		SetFullScreen();  // Set Full Screen Mode
        InitControls();
		InitData();
		// The asset scan starts straight away; the rest of the flow continues from
		// onActivityResult.
		LaunchQRScanner_Asset();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_ASSET && resultCode == RESULT_OK) {
			// The scanner hands the code back as the intent's data URI, stored here in string
			// form.
			mAssetQrCode = data.getData().toString();
			// The task is constructed only after the code is stored, because its URL is built from
			// mAssetQrCode in a field initializer at construction time.
			new LoadAssetRequest(this).execute();
		} else if (requestCode == REQUEST_CODE_SUPPLIER && resultCode == RESULT_OK){
			mSupplierQrCode = data.getData().toString();
			new LoadCompanyRequest(this).execute();
		} else
            GoBack(true);
	}

	@Override
	protected void onDestroy() {
		// Points the static field back at the application context so it no longer holds this
		// activity once it is destroyed.
		context = getApplicationContext();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_asset_quick_create, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// Save starts CreateAsset, which checks that both codes are present before posting.
		if (id == R.id.action_save) {
			CreateAsset();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// When this activity is embedded in a parent, the result is set on the parent instead;
		// GoBack uses the same rule.
		if (getParent() == null) {
			setResult(RESULT_CANCELED, getIntent());
		} else {
			getParent().setResult(RESULT_CANCELED, getIntent());
		}
		finish();
	}

	private void SetFullScreen() {
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_asset_quick_create);

		// Fullscreen Mode
		currentApiVersion = android.os.Build.VERSION.SDK_INT;
		// Combines layout-stable, hide-navigation and fullscreen flags with IMMERSIVE, which keeps
		// the bars hidden until the user swipes them in.
		flags =
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE;

		// This work only for android 4.4+
		if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
			// Both the flags and the listener below apply only on API 19 and up; older devices get
			// just the FLAG_FULLSCREEN window flag.
			getWindow().getDecorView().setSystemUiVisibility(flags);

		final View decorView = getWindow().getDecorView();
		decorView
				.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						// A cleared FULLSCREEN bit means the system bars came back, so the saved
						// flags are applied again to hide them.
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
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow goes through onBackPressed, so it also cancels.
        toolbar.setNavigationOnClickListener( view -> onBackPressed() );

        // onPostSuccess swaps these two: the prescan layout is hidden and the supplier detail
        // layout is shown once the supplier lookup succeeds.
        _layoutSupplierPrescan = (LinearLayout) findViewById(R.id.layout_supplier_prescan);
        _layoutSupplierDetail = (LinearLayout) findViewById(R.id.layout_supplier_details);

        // Invoice and warranty rows are made visible only by onPostSuccess, after a supplier
        // lookup.
        _rowInvNo = (RelativeLayout) findViewById(R.id.row_invoice_no);
        _rowWarrantyFrom = (RelativeLayout) findViewById(R.id.row_warranty_from);
        _rowWarrantyTo = (RelativeLayout) findViewById(R.id.row_warranty_to);

        _itemName = (TextView) findViewById(R.id.label_asset_name);
        _itemDesc = (TextView) findViewById(R.id.label_asset_description);
        _itemInvNo = (TextView) findViewById(R.id.label_asset_invno);
		_itemSerialNo = (TextView) findViewById(R.id.label_asset_serialno);
		_itemWarrantyFrom = (TextView) findViewById(R.id.label_asset_warrantyfrom);
		_itemWarrantyTo = (TextView) findViewById(R.id.label_asset_warrantyto);

        _supplierName = (TextView) findViewById(R.id.label_supplier_name);
        _supplierCoRegNo = (TextView) findViewById(R.id.label_supplier_companyregno);
        _supplierContact = (TextView) findViewById(R.id.label_supplier_contactperson);
        _supplierAddress1 = (TextView) findViewById(R.id.label_supplier_address1);
        _supplierAddress2 = (TextView) findViewById(R.id.label_supplier_address2);
        _supplierAddress3 = (TextView) findViewById(R.id.label_supplier_address3);
        _supplierState = (TextView) findViewById(R.id.label_supplier_state);
        _supplierPostCode = (TextView) findViewById(R.id.label_supplier_postcode);
        _supplierCountry = (TextView) findViewById(R.id.label_supplier_country);
        _supplierTel = (TextView) findViewById(R.id.label_supplier_tel);
        _supplierFax = (TextView) findViewById(R.id.label_supplier_fax);
        _supplierEmail = (TextView) findViewById(R.id.label_supplier_email);

        _rescanAsset = (Button) findViewById(R.id.btn_rescan_asset);
        _rescanSupplier = (Button) findViewById(R.id.btn_rescan_supplier);
        _scanSupplier = (Button) findViewById(R.id.btn_scan_supplier);

        // Rescanning reuses REQUEST_CODE_ASSET, so the new code replaces mAssetQrCode and the
        // asset lookup runs again.
        _rescanAsset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	LaunchQRScanner_Asset();
            }
        });

        _rescanSupplier.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	LaunchQRScanner_Supplier();
            }
        });

        // Both supplier buttons launch the same scan, so the first scan and a rescan follow the
        // same path.
        _scanSupplier.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				LaunchQRScanner_Supplier();
			}
		});

        hideSoftKeyboard();
    }

	private void hideSoftKeyboard() {
		InputMethodManager inputMethodManager =
				(InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// With no focused view there is no window token to pass, so the call is skipped.
		if (getCurrentFocus() != null)
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	}

    private void GoBack(Boolean isDiscard) {
		// true maps to RESULT_CANCELED and false to RESULT_OK; GoBack(false) is called only from
		// onPostSuccess2.
		int resultCode = (isDiscard) ? RESULT_CANCELED : RESULT_OK;

		if (getParent() == null) {
			setResult(resultCode, getIntent());
		} else {
			getParent().setResult(resultCode, getIntent());
		}
		finish();
	}

	private void CreateAsset() {
		hideSoftKeyboard();
		// Null and empty both count as not scanned; for example, an asset scan alone leaves
		// mSupplierQrCode as "" and only the toast appears.
		if ( mAssetQrCode == null || mAssetQrCode.isEmpty() ||
			 mSupplierQrCode == null || mSupplierQrCode.isEmpty() ) {
			Toast.makeText(context, getString(R.string.must_scan_qr), Toast.LENGTH_SHORT).show();
		} else {
			new CreateAssetRequest(this).execute();
		}
	}

    private void LaunchQRScanner_Asset() {
        Intent mainIntent = new Intent(ActivityAssetQuickCreate.this, ActivityQRScanner.class);
        ActivityAssetQuickCreate.this.startActivityForResult(mainIntent, REQUEST_CODE_ASSET);
    }

	private void LaunchQRScanner_Supplier() {
		Intent mainIntent = new Intent(ActivityAssetQuickCreate.this, ActivityQRScanner.class);
		ActivityAssetQuickCreate.this.startActivityForResult(mainIntent, REQUEST_CODE_SUPPLIER);
	}

	private void showSnackBar(String message, float fontSize, int textColor) {
		Snackbar snackbar = Snackbar.make(findViewById(R.id.parent), message, Snackbar.LENGTH_SHORT);
		View snackBarView = snackbar.getView();
		TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
		textView.setTextColor(textColor);
		textView.setTextSize(fontSize);
		snackbar.show();
	}

	/**
	 * Called from the worker thread, so every view change is wrapped in runOnUiThread; touching
	 * views off the UI thread would throw.
	 */
	private void onPostSuccess(final JsonCompanyWarrantyObject resObj) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_supplierName.setText(resObj.name);
				_supplierCoRegNo.setText(resObj.regNo);
				_supplierContact.setText(resObj.supportContact);
				_supplierAddress1.setText(resObj.address1);
				_supplierAddress2.setText(resObj.address2);
				_supplierAddress3.setText(resObj.address3);
				_supplierState.setText(resObj.state);
				_supplierPostCode.setText(resObj.postcode);
				_supplierCountry.setText(resObj.country);
				_supplierTel.setText(resObj.tel);
				_supplierFax.setText(resObj.fax);
				_supplierEmail.setText(resObj.supportEmail);

				// Invoice number and warranty dates come from the supplier response, not the asset
				// response, so they appear only after the supplier scan.
				_itemInvNo.setText(resObj.invoiceNo);
				_itemWarrantyFrom.setText(resObj.warrantyFrom);
				_itemWarrantyTo.setText(resObj.warrantyTo);

				// Display rows
				_rowInvNo.setVisibility(View.VISIBLE);
				_rowWarrantyFrom.setVisibility(View.VISIBLE);
				_rowWarrantyTo.setVisibility(View.VISIBLE);

				_rescanSupplier.setVisibility(View.VISIBLE);

				// Toggle
				_layoutSupplierPrescan.setVisibility(View.GONE);
				// Shows the supplier details in place of the prescan prompt, which held the scan
				// button.
				_layoutSupplierDetail.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Only logs and toasts, leaving the screen open so the supplier can be scanned again.
	 */
	private void onPostFailure(final String errorMessage) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// String.valueOf turns a null message, such as one from an exception without a
				// message, into the text "null" before logging.
				Log.e(TAG, String.valueOf(errorMessage));
				Toast.makeText(ActivityAssetQuickCreate.context, errorMessage, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Fills only name, description and serial number; the invoice and warranty rows wait for the
	 * supplier lookup.
	 */
	private void onPostSuccess1(final JsonAssetWarrantyObject resObj) {
		runOnUiThread(() -> {
			_itemName.setText(resObj.name);
			_itemDesc.setText(resObj.description);
			_itemSerialNo.setText(resObj.serialNo);
		});
	}

	/**
	 * Reached on HTTP 409: opens ActivityAsset with the returned id and code as extras, then
	 * finishes so Back does not return here.
	 */
	private void onPostSuccess1a(final JsonAssetObject resObj) {
		runOnUiThread(() -> {
			Toast.makeText(context, "Asset found.", Toast.LENGTH_LONG).show();
			Intent intent = new Intent(ActivityAssetQuickCreate.this, ActivityAsset.class);
			Bundle b = new Bundle();
			b.putString("assetId", resObj.id);
			b.putString("assetCode", resObj.code);
			intent.putExtras(b);
			startActivity(intent);
			finish();
		});
	}

	/**
	 * Prefixes the aborted text, then closes the screen as cancelled; the asset lookup uses this
	 * for all of its failures.
	 */
	private void onPostFailure1(final String errorMessage) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.e(TAG, String.valueOf(errorMessage));
				Toast.makeText(ActivityAssetQuickCreate.context,
						getString(R.string.operation_aborted) + ". " + errorMessage,
						Toast.LENGTH_LONG).show();

                GoBack(true);
			}
		});
	}

	/**
	 * Shows success and closes with RESULT_OK.
	 */
	private void onPostSuccess2() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ActivityAssetQuickCreate.this, getString(R.string.new_asset_created_successfully),
						Toast.LENGTH_SHORT).show();
				GoBack(false);
			}
		});
	}

	/**
	 * Same as onPostFailure1 but puts a line break between the aborted text and the server
	 * message.
	 */
	private void onPostFailure2(final String errorMessage) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.e(TAG, String.valueOf(errorMessage));
				Toast.makeText(ActivityAssetQuickCreate.context,
						getString(R.string.operation_aborted) + ".\n" + errorMessage,
						Toast.LENGTH_LONG).show();

                GoBack(true);
			}
		});
	}

	private void InitData() {

	}

	/**
	 * Asynchronous GET HTTP Request for loading Supplier/Warranty Details.
	 */
	private class LoadCompanyRequest extends AsyncTask<String, String, String> {
		HelperPrefs h = new HelperPrefs(context);

		/**
		 * Built once when the task is constructed, so both scanned codes must already be stored;
		 * the path is supplier code then asset code.
		 */
		public final String SERVER_URL =
				context.getString(R.string.apiURL) + "companies/warranty/" + mSupplierQrCode + "/" + mAssetQrCode;
		/**
		 * Sent in the Authorization header after the word "basic".
		 */
		public final String TOKEN = HelperPrefs.GetPref("TOKEN");
		public final String DIALOG_MSG = getString(R.string.checking_for_supplier_info) + "...";

		private ProgressDialog dialog;

		public LoadCompanyRequest(Activity activity) {
			// The progress dialog needs the activity rather than the application context, which is
			// why the static field is replaced here.
			context = activity;
			dialog = new ProgressDialog(context);
		}

		// Can use UI thread here
		@Override
		protected void onPreExecute() {
			this.dialog.setIndeterminate(true);
			this.dialog.setMessage(DIALOG_MSG);
			// The dialog cannot be dismissed by the user, so the screen stays blocked until
			// onPostExecute runs.
			this.dialog.setCancelable(false);
			this.dialog.setCanceledOnTouchOutside(false);
			this.dialog.show();
		}

		// Can use UI thread here
		@Override
		protected void onPostExecute(final String result) {
			// Dismissal is skipped once the activity is destroyed, since the dialog's window is
			// gone by then.
			if (!isDestroyed() && this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
		}

		// Automatically done on worker thread (separate from UI thread)
		@Override
		protected String doInBackground(final String... args) {
			// A new client per request; its connection manager is shut down in the finally block
			// whether the request succeeded or threw.
			HttpClient httpclient = new DefaultHttpClient();
			try {
				//Setup the request and set request parameter
				HttpGet httpget = new HttpGet(SERVER_URL);
				httpget.setHeader("Authorization", "basic " + TOKEN);
				HttpResponse response = httpclient.execute(httpget);
				//Read the response
				HttpEntity rst = response.getEntity();
				StatusLine status = response.getStatusLine();
				InputStream is = rst.getContent();
				InputStreamReader isr = new InputStreamReader(is);
				Gson gsonObj = new GsonBuilder().create();
				// Only 200 is read as supplier data; every other status is parsed as an error
				// body.
				if (status.getStatusCode() == 200) { // OK
					JsonCompanyWarrantyObject resObj = gsonObj.fromJson(isr, JsonCompanyWarrantyObject.class);
					// Gson returns null for an empty body, which becomes the "Empty response"
					// failure.
					if (resObj != null)
						onPostSuccess(resObj);
					else
						onPostFailure("Empty response");
				} else { // FAILED (BadRequest, NotFound etc)
					// If the error body is empty, resObj is null and reading message throws, so
					// the catch block reports it instead.
					JsonErrorObject resObj = gsonObj.fromJson(isr, JsonErrorObject.class);
					onPostFailure(resObj.message);
				}
				is.close();
			} catch (final Exception e) {
				// Unlike the status failures above, which only toast, an exception here goes
				// through onPostFailure1 and closes the screen.
				onPostFailure1(e.getMessage());
			} finally {
				httpclient.getConnectionManager().shutdown();
			}

			// The result is not used; onPostExecute only dismisses the dialog.
			return null;
		}
	}

	/**
	 * Asynchronous GET HTTP Request for loading Asset/Warranty Details.
	 */
	private class LoadAssetRequest extends AsyncTask<String, String, String> {
		HelperPrefs h = new HelperPrefs(context);

		/**
		 * Uses only the asset code, so this lookup can run before any supplier scan.
		 */
		public final String SERVER_URL =
				context.getString(R.string.apiURL) + "assets/view/" + mAssetQrCode;
		public final String TOKEN = HelperPrefs.GetPref("TOKEN");
		public final String DIALOG_MSG = getString(R.string.checking_for_warranty_info) + "...";

		private ProgressDialog dialog;

		public LoadAssetRequest(Activity activity) {
			context = activity;
			dialog = new ProgressDialog(context);
		}

		// Can use UI thread here
		@Override
		protected void onPreExecute() {
			this.dialog.setIndeterminate(true);
			this.dialog.setMessage(DIALOG_MSG);
			this.dialog.setCancelable(false);
			this.dialog.setCanceledOnTouchOutside(false);
			this.dialog.show();
		}

		// Can use UI thread here
		@Override
		protected void onPostExecute(final String result) {
			if (!isDestroyed() && this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
		}

		// Automatically done on worker thread (separate from UI thread)
		@Override
		protected String doInBackground(final String... args) {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				//Setup the request and set request parameter
				HttpGet httpget = new HttpGet(SERVER_URL);
				httpget.setHeader("Authorization", "basic " + TOKEN);
				HttpResponse response = httpclient.execute(httpget);
				//Read the response
				HttpEntity rst = response.getEntity();
				StatusLine status = response.getStatusLine();
				InputStream is = rst.getContent();
				InputStreamReader isr = new InputStreamReader(is);
				Gson gsonObj = new GsonBuilder().create();
				// Three outcomes: 200 fills the asset labels, 409 means the asset already exists,
				// and anything else aborts the screen.
				if (status.getStatusCode() == 200) { // OK
					JsonAssetWarrantyObject resObj = gsonObj.fromJson(isr, JsonAssetWarrantyObject.class);
					if (resObj != null)
						onPostSuccess1(resObj);
					else
						onPostFailure1("Empty response");
				} else if (status.getStatusCode() == 409) { // Conflict (Asset exists)
					// The 409 body is read as an existing asset, whose id and code onPostSuccess1a
					// uses to open its screen.
					JsonAssetObject resObj = gsonObj.fromJson(isr, JsonAssetObject.class);
					if (resObj != null)
						onPostSuccess1a(resObj);
					else
						onPostFailure1("Empty response");
				} else { // FAILED (BadRequest, NotFound etc)
					JsonErrorObject resObj = gsonObj.fromJson(isr, JsonErrorObject.class);
					// Every non-200, non-409 status closes the screen through onPostFailure1.
					onPostFailure1(resObj.message);
				}
				is.close();
			} catch (final Exception e) {
				// An exception closes the screen as well, including one raised by an empty error
				// body.
				onPostFailure1(e.getMessage());
			} finally {
				httpclient.getConnectionManager().shutdown();
			}

			return null;
		}
	}

	/**
	 * Asynchronous POST HTTP Request for creating a new asset.
	 */
	private class CreateAssetRequest extends AsyncTask<String, String, String> {
		HelperPrefs h = new HelperPrefs(context);

		/**
		 * The path order here is asset code then supplier code, the reverse of the supplier lookup
		 * URL.
		 */
		public final String SERVER_URL =
				context.getString(R.string.apiURL) + "assets/quickcreate/" + mAssetQrCode + "/" + mSupplierQrCode;
		public final String TOKEN = HelperPrefs.GetPref("TOKEN");
		public final String DIALOG_MSG = getString(R.string.creating_new_asset) + "...";
		private ProgressDialog dialog;

		public CreateAssetRequest(Activity activity) {
			context = activity;
			dialog = new ProgressDialog(context);
		}

		// Can use UI thread here
		@Override
		protected void onPreExecute() {
			this.dialog.setIndeterminate(true);
			this.dialog.setMessage(DIALOG_MSG);
			this.dialog.setCancelable(false);
			this.dialog.setCanceledOnTouchOutside(false);
			this.dialog.show();
		}

		// Can use UI thread here
		@Override
		protected void onPostExecute(final String result) {
			if (!isDestroyed() && this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
		}

		// Automatically done on worker thread (separate from UI thread)
		@Override
		protected String doInBackground(final String... args) {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				//Setup the request and set request parameter
				HttpPost httppost = new HttpPost(SERVER_URL);
				httppost.setHeader("Authorization", "basic " + TOKEN);
				HttpResponse response = httpclient.execute(httppost);
				//Read the response
				HttpEntity rst = response.getEntity();
				StatusLine status = response.getStatusLine();
				InputStream is = rst.getContent();
				InputStreamReader isr = new InputStreamReader(is);
				Gson gsonObj = new GsonBuilder().create();
				// On 200 the body is not read; success depends on the status alone.
				if (status.getStatusCode() == 200) { // OK
					onPostSuccess2();
				} else { // FAILED (BadRequest, NotFound etc)
					JsonErrorObject resObj = gsonObj.fromJson(isr, JsonErrorObject.class);
					// A server rejection closes the screen as cancelled through onPostFailure2.
					onPostFailure2(resObj.message);
				}
				is.close();
			} catch (final Exception e) {
				// An exception only shows a toast and leaves the screen open, so save can be tried
				// again with the same codes.
				onPostFailure(e.getMessage());
			} finally {
				httpclient.getConnectionManager().shutdown();
			}

			return null;
		}
	}
}
