/*
 * Runs the screen that prints labels for semi-finished goods (semi-FG) against a job number. On
 * start it loads the semi-FG list into a spinner, and each semi-FG selection loads that product's
 * units of measurement into a second spinner. A job number, typed or returned by the QR scanner
 * activity, is posted to the server, and the reply fills the serving size, sets the label count to
 * one, and preselects the job's product and serving unit. The print buttons check the inputs and
 * post the job, product, size, unit, count and a print option. Each server call is an AsyncTask
 * that shows a blocking progress dialog and hands its result to the UI thread through a
 * runOnUiThread helper.
 */
package rms.printdaily.com.recipeapp.activity.label.semifg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.ActivityQRScanner;
import rms.printdaily.com.recipeapp.adapter.CustomSpinnerAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonJobExtendedObject;
import rms.printdaily.com.recipeapp.object.JsonSemiFgObject;
import rms.printdaily.com.recipeapp.object.JsonUomObject;

public class ActivityLabelPrintingSemiFG extends AppCompatActivity {

    /**
     * Shared by every instance, so its value changes over time: onCreate sets the application
     * context, and each AsyncTask constructor replaces it with the activity so the ProgressDialog
     * gets an activity context.
     */
    private static Context context;
    private static final String TAG = "SemiFGLabelPrint";
    /**
     * Request code for the QR scanner; onActivityResult only acts on results that carry this code.
     */
    private static final int REQUEST_CODE = 1;

    LinearLayout _pnlDetail;
    LinearLayout _printSingle;
    LinearLayout _printMulti;
    Spinner _ddSemiFg;
    Spinner _ddServingUom;
    EditText _jobNo;
    EditText _servingSize;
    EditText _txtNoOfLabel;
    Button _qrButton;
    Button _clearButton;
    /**
     * Filled by the semi-FG list request; its indexes match the spinner positions because the
     * adapter is built from it in the same order.
     */
    List<JsonSemiFgObject> _ddSemiFgList;
    List<JsonUomObject> _uomList;
    /**
     * Last job returned by the server; it is set only in onPostSuccess and read when the unit list
     * arrives, to preselect the job's serving unit.
     */
    JsonJobExtendedObject _job;

    /**
     * Values sent by PrintLabelRequest; they are updated from the spinners, the scanner and
     * validate() rather than read from the views at send time.
     */
    String mJobNo = "";
    String mSemiFgId = "";
    String mUomId = "";
    String mServingSize = "";
    String mNoOfLabel = "";

    /**
     * Calls the locale helper when the object is built, before onCreate loads any string or layout
     * resources.
     */
    public ActivityLabelPrintingSemiFG() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_label_print_semifg);
        context = getApplicationContext();

        // SetFullScreen must run first because it requests a window feature and then calls
        // setContentView, and InitControls needs the inflated views.
        SetFullScreen();
        InitControls();
        InitData();
    }

    /**
     * The scanner returns the scanned text as the data URI of its result Intent; its string form
     * becomes the job number, which is shown and looked up right away.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri contentUri = data.getData();
                mJobNo = contentUri.toString();
                _jobNo.setText(mJobNo);
                loadJob();
            }
        }
    }

    /**
     * Closes the screen directly; the toolbar's up arrow also routes here.
     */
    @Override
    public void onBackPressed() {
        this.finish();
    }

    /**
     * Resets the shared context only when it still refers to this activity, so a later screen does
     * not keep a reference to a destroyed one.
     */
    @Override
    protected void onDestroy() {
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    /**
     * Returns true without inflating a menu resource, so the options menu has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the spinner labels in list order, so position i in the spinner is element i in the
     * list.
     */
    private ArrayList<String> getProductList(List<JsonSemiFgObject> list) {
        ArrayList<String> stringList = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            stringList.add(list.get(i).description);
        }
        return stringList;
    }

    private ArrayList<String> getUomList(List<JsonUomObject> list) {
        ArrayList<String> stringList = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            stringList.add(list.get(i).name);
        }
        return stringList;
    }

    /**
     * Returns the index of the semi-FG whose id matches, or -1 when nothing matches or the list
     * has not loaded yet, which can happen if the list request failed before a job was looked up.
     */
    private Integer getProductPosition(String value) {
        for(int i = 0; _ddSemiFgList != null && i< _ddSemiFgList.size(); i++) {
            if (_ddSemiFgList.get(i).id.equals(value))
                return i;
        }
        return -1;
    }

    /**
     * Has no null check on the unit list; its only caller is onPostSuccess2, which runs right
     * after the list is assigned.
     */
    private Integer getUomPosition(String value) {
        for(int i = 0; i< _uomList.size(); i++) {
            if (_uomList.get(i).id.equals(value))
                return i;
        }
        return -1;
    }

    /**
     * Helper Methods
     **/

    private int currentApiVersion;
    /**
     * Kept as a field so the visibility listener below can reapply the same flags later.
     */
    private int flags;
    private void SetFullScreen() {

        // requestWindowFeature must be called before setContentView, which is why the layout is
        // set here and not in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_label_printing_semifg);

        currentApiVersion = Build.VERSION.SDK_INT;

        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // This work only for android 4.4+
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {

            getWindow().getDecorView().setSystemUiVisibility(flags);

            // Re-apply the immersive flags whenever the system bars become visible again
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }
    /**
     * Binds the views and wires the spinners and buttons; the panel, buttons and spinners it sets
     * up are shown and hidden later by the job and clear handlers.
     */
    private void InitControls() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Shows the up arrow; its clicks go to the navigation listener below rather than to
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        _pnlDetail        = (LinearLayout) findViewById(R.id.pnl_detail);
        _printSingle      = (LinearLayout) findViewById(R.id.btn_print_single);
        _printMulti       = (LinearLayout) findViewById(R.id.btn_print_multiple);
        _ddSemiFg         = (Spinner) findViewById(R.id.dd_semifg);
        _ddServingUom     = (Spinner) findViewById(R.id.dd_serving_uom);
        _jobNo            = (EditText) findViewById(R.id.txt_jobno);
        _servingSize      = (EditText) findViewById(R.id.txt_serving_size);
        _txtNoOfLabel     = (EditText) findViewById(R.id.txt_no_of_label);
        _qrButton         = (Button) findViewById(R.id.btn_qrcode);
        _clearButton      = (Button) findViewById(R.id.btn_clear);

        // Fires for the first item as soon as the adapter is set, so each list load also starts a
        // unit load for that first semi-FG.
        _ddSemiFg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // mSemiFgId must be set before the UomRequest is built, because that task reads it
                // into its URL while being constructed.
                JsonSemiFgObject semiFg = _ddSemiFgList.get(position);
                mSemiFgId = semiFg.id;

                // Load the units of measurement for the selected semi-FG
                new UomRequest((Activity)ActivityLabelPrintingSemiFG.this).execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Only records the chosen unit id; the unit is sent with the print request.
        _ddServingUom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                JsonUomObject uom = _uomList.get(position);
                mUomId = uom.id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        _qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanQRCode();
            }
        });

        _clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearQRCode();
            }
        });

        // Print option "1" is sent from the single-print button and "2" from the multiple-print
        // button, as the PrintOption form value.
        _printSingle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printLabel("1");
            }
        });

        _printMulti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printLabel("2");
            }
        });

        // Runs after the views are bound; it only acts when a view already has focus.
        hideSoftKeyboard();
    }

    /**
     * Starts the chain list load, then first selection, then unit load.
     */
    private void InitData() {
        new LoadSemiFgListRequest((Activity)this).execute();
        hideSoftKeyboard();
    }

    /**
     * getCurrentFocus is null when no view has focus, and then there is no window token to pass,
     * so nothing is done.
     */
    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null){
            inputMethodManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Reads the size and count from the fields into the fields sent by PrintLabelRequest, then
     * flags each bad field. Each check always runs, so all errors show at once. Example: job "J1",
     * size "0", count "3" sets the size error "must be greater than zero" and returns false.
     */
    private boolean validate() {
        boolean valid = true;
        mServingSize = _servingSize.getText().toString();
        mNoOfLabel = _txtNoOfLabel.getText().toString();

        // Checks mJobNo, set by a lookup or a scan, not the text currently in the job field.
        if (mJobNo.trim().equals("")) {
            _jobNo.setError(getString(R.string.job_number_is_required));
            valid = false;
        } else {
            _jobNo.setError(null);
        }

        // A lone "." gets past the decimal keyboard; it counts as zero.
        double servingSize = 0, noOfLabel = 0;
        // A value that does not parse keeps its default of 0, so it fails the greater-than-zero
        // check below instead of throwing.
        try { servingSize = Double.parseDouble(mServingSize); } catch (NumberFormatException e) { }
        try { noOfLabel = Double.parseDouble(mNoOfLabel); } catch (NumberFormatException e) { }

        // Blank and whitespace-only input is reported as required before the zero check, so "  "
        // gives "required" and "." gives "must be greater than zero".
        if (mServingSize.trim().equals("")) {
            _servingSize.setError(getString(R.string.required));
            valid = false;
        } else if (servingSize <= 0) {
            _servingSize.setError(getString(R.string.must_be_greater_than_zero));
            valid = false;
        } else {
            _servingSize.setError(null);
        }

        if (mNoOfLabel.trim().equals("")) {
            _txtNoOfLabel.setError(getString(R.string.required));
            valid = false;
        } else if (noOfLabel <= 0) {
            _txtNoOfLabel.setError(getString(R.string.must_be_greater_than_zero));
            valid = false;
        } else {
            _txtNoOfLabel.setError(null);
        }

        // One toast for all failed checks, shown after the field errors are set.
        if (!valid) Toast.makeText(context, getString(R.string.fill_in_required_fields), Toast.LENGTH_SHORT).show();

        return valid;
    }

    private void loadJob() {
        new JobRequest((Activity)this).execute(mJobNo);
    }

    /**
     * The same button either looks up a typed job number or, when the field is empty, opens the
     * scanner, whose result comes back through onActivityResult.
     */
    private void scanQRCode() {
        hideSoftKeyboard();

        if (!_jobNo.getText().toString().equals("")) {
            mJobNo = _jobNo.getText().toString();
            loadJob();
        } else {
            Intent intent = new Intent(this, ActivityQRScanner.class);
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    /**
     * Returns the screen to its job entry state by hiding the detail panel and swapping the clear
     * button back for the scan button; mJobNo and the loaded job are left as they were.
     */
    private void clearQRCode() {
        _jobNo.setText("");
        _jobNo.requestFocus();
        _pnlDetail.setVisibility(View.GONE);
        _clearButton.setVisibility(View.GONE);
        _qrButton.setVisibility(View.VISIBLE);
    }

    /**
     * Nothing is sent unless validate() passes, and validate also refreshes the size and count
     * that the request sends.
     */
    private void printLabel(String option) {
        hideSoftKeyboard();
        if (!validate()) return;
        new PrintLabelRequest((Activity)this).execute(option);
    }

    /**
     * Clears both inputs, their errors and their stored values, so a new print starts from empty
     * fields.
     */
    private void resetFields() {
        _servingSize.setText("");
        _txtNoOfLabel.setText("");

        _servingSize.setError(null);
        _txtNoOfLabel.setError(null);

        mServingSize = "";
        mNoOfLabel = "";

        _servingSize.requestFocus();
    }

    /**
     * Called from JobRequest's background thread, so all view work is posted to the UI thread.
     */
    private void onPostSuccess(final JsonJobExtendedObject resObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                _job = resObj;
                // Uses the job quantity as the default serving size, formatted with the pattern
                // "###0.##".
                mServingSize = HelperNumber.Formatter(resObj.jobQty, "###0.##");
                // A freshly loaded job always starts at one label.
                mNoOfLabel = "1";
                _servingSize.setText(mServingSize);
                _txtNoOfLabel.setText(mNoOfLabel);
                _servingSize.requestFocus();
                _pnlDetail.setVisibility(View.VISIBLE);
                _clearButton.setVisibility(View.VISIBLE);
                _qrButton.setVisibility(View.GONE);

                // The spinner fires only when the position changes, so a job of the semi-FG whose
                // units are already loaded starts the UOM load here.
                if (mSemiFgId.equals(resObj.productId))
                    new UomRequest((Activity)ActivityLabelPrintingSemiFG.this).execute();
                _ddSemiFg.setSelection(getProductPosition(resObj.productId));
            }
        });
    }

    /**
     * Used for non-OK replies with an error body; it clears the size and count. A null error
     * object shows "null" as the message.
     */
    private void onPostFailure(final JsonErrorObject errObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                resetFields();
                Toast.makeText(context, getString(R.string.request_failed) + "\n" + (errObj != null ? errObj.message : null), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Used for exceptions, empty replies and print rejections; unlike the other overload it leaves
     * the fields filled, so a failed print can be sent again as it is.
     */
    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.request_failed) + "\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Setting the adapter makes the spinner select its first item, which starts the unit load
     * through the selection listener.
     */
    private void onPostSuccess1(final List<JsonSemiFgObject> resObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                _ddSemiFgList = resObj;
                CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context, getProductList(_ddSemiFgList));
                _ddSemiFg.setAdapter(adapter);
            }
        });
    }

    /**
     * Replaces the unit list and adapter on each semi-FG change; the spinner's own first-item
     * selection sets mUomId until the job's unit is applied.
     */
    private void onPostSuccess2(final List<JsonUomObject> resObj) {
        runOnUiThread(new Runnable() {
            public void run() {
                _uomList = resObj;
                CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context, getUomList(_uomList));
                _ddServingUom.setAdapter(adapter);
                // No job may be loaded yet when the semi-FG list selects its first item
                if (_job != null) {
                    // getUomPosition gives -1 when the job's serving unit is not in the list for
                    // the selected product.
                    _ddServingUom.setSelection(getUomPosition(_job.servingUomId));
                }
            }
        });
    }

    /**
     * After a print is accepted the inputs are cleared while the job and spinner choices stay, so
     * more labels for the same job need only a new size and count.
     */
    private void onPostSuccess3() {
        runOnUiThread(new Runnable() {
            public void run() {
                resetFields();
                Toast.makeText(ActivityLabelPrintingSemiFG.this, getString(R.string.print_job_sent_successfully), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * AsyncTasks
     **/
    private class JobRequest extends AsyncTask<String, String, String> {

        /**
         * Field initializers run before the constructor body, so these read the shared context as
         * it was before this task replaced it with the activity.
         */
        HelperPrefs h = new HelperPrefs(context);
        /**
         * The job number is sent as a form field in the body, not in the URL.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "jobs/semifg/jobno";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.checking);

        /**
         * Not cancelable and blocks outside touches, so the screen cannot be used while the
         * request runs.
         */
        private ProgressDialog dialog;

        public JobRequest(Activity activity) {
            // Sets the shared context to the activity, because a ProgressDialog needs an activity
            // context for its window.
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
            // The dialog is dismissed only while the activity is alive; results have already been
            // posted to the UI thread from doInBackground.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... param) {
            // A new client for each request; the finally block shuts down its connection manager
            // whether the call succeeded or threw.
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpPost postRequest = new HttpPost(SERVER_URL);
                // The token is read from preferences when the task is built, so each request uses
                // the token stored at that moment.
                postRequest.setHeader("Authorization", "basic " + TOKEN);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("JobNo", param[0]));
                postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(postRequest);
                HttpEntity entity = response.getEntity();

                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                InputStreamReader isr = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                // Reads the body as a job on 200 and as an error object on any other status; both
                // read the same stream once.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    JsonJobExtendedObject obj = gson.fromJson(isr, JsonJobExtendedObject.class);
                    // A 200 reply that parses to null, such as an empty body, is reported as a
                    // failure rather than shown as a job.
                    if (obj != null) onPostSuccess(obj);
                    else onPostFailure("Empty response");
                } else {
                    JsonErrorObject errObject = gson.fromJson(isr, JsonErrorObject.class);
                    onPostFailure(errObject);
                }

                inputStream.close();
            } catch (Exception e) {
                // Network, stream and JSON errors all end here, and their message is shown in a
                // toast and written to the log.
                onPostFailure(e.getMessage());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Loads every semi-FG with a GET; its success handler fills the product spinner and so starts
     * the first unit load.
     */
    private class LoadSemiFgListRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "semifgs/list";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        public LoadSemiFgListRequest(Activity activity) {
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
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... param) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpGet getRequest = new HttpGet(SERVER_URL);
                getRequest.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpclient.execute(getRequest);
                HttpEntity entity = response.getEntity();

                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                InputStreamReader isr = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    // The body is read as a JSON array and wrapped as a fixed-size list whose
                    // order sets the spinner positions.
                    List<JsonSemiFgObject> list = Arrays.asList(gson.fromJson(isr, JsonSemiFgObject[].class));
                    onPostSuccess1(list);
                } else {
                    JsonErrorObject errObject = gson.fromJson(isr, JsonErrorObject.class);
                    onPostFailure(errObject);
                }

                inputStream.close();
            } catch (Exception e) {
                onPostFailure(e.getMessage());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Loads the units for one semi-FG; a new instance is needed for each product because the id is
     * fixed into the URL when the task is built.
     */
    private class UomRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);
        /**
         * Uses mSemiFgId as it is at construction, so callers assign it before creating the task.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "semifgs/uoms/" + mSemiFgId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        public UomRequest(Activity activity) {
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
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... param) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpGet getRequest = new HttpGet(SERVER_URL);
                getRequest.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpclient.execute(getRequest);
                HttpEntity entity = response.getEntity();

                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                InputStreamReader isr = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    List<JsonUomObject> list = Arrays.asList(gson.fromJson(isr, JsonUomObject[].class));
                    onPostSuccess2(list);
                } else {
                    JsonErrorObject errObject = gson.fromJson(isr, JsonErrorObject.class);
                    onPostFailure(errObject);
                }

                inputStream.close();
            } catch (Exception e) {
                onPostFailure(e.getMessage());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Posts one print job made from the values stored by the lookup, the spinners and validate,
     * plus the print option passed to execute.
     */
    private class PrintLabelRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "inventory/semifgs/label/create";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.sending_print_job) + "...";

        private ProgressDialog dialog;

        public PrintLabelRequest(Activity activity) {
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
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... param) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpPost postRequest = new HttpPost(SERVER_URL);
                postRequest.setHeader("Authorization", "basic " + TOKEN);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                // All values are sent as the strings captured earlier, so the server receives the
                // size and count exactly as typed, such as "2.50".
                nameValuePairs.add(new BasicNameValuePair("JobNo", mJobNo));
                nameValuePairs.add(new BasicNameValuePair("ProductId", mSemiFgId));
                nameValuePairs.add(new BasicNameValuePair("ServingSize", mServingSize));
                nameValuePairs.add(new BasicNameValuePair("UnitOfMeasurementId", mUomId));
                nameValuePairs.add(new BasicNameValuePair("InventoryQty", mNoOfLabel));
                // param[0] is "1" or "2", set by whichever print button was pressed.
                nameValuePairs.add(new BasicNameValuePair("PrintOption", param[0]));

                postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(postRequest);
                HttpEntity entity = response.getEntity();

                StatusLine statusLine = response.getStatusLine();
                InputStream inputStream = entity.getContent();
                InputStreamReader isr = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                // Only the status is checked on success; the body is not parsed.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    onPostSuccess3();
                } else {
                    JsonErrorObject errObject = gson.fromJson(isr, JsonErrorObject.class);
                    // A non-OK reply without a readable error body throws here, and the catch
                    // below reports that exception's message instead.
                    onPostFailure(errObject.message);
                }

                inputStream.close();
            } catch (Exception e) {
                onPostFailure(e.getMessage());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }
    }
}
