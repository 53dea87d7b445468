/*
 * Lets a user pick a job by typed number or QR scan, shows the job's product, unit, serving size
 * and label count, and posts a label print request to the server. onCreate sets the layout, binds
 * the views and starts ProductRequest. The product list fills a spinner whose selection starts
 * UomRequest, and a loaded job selects its product and, once units arrive, its serving unit. Four
 * AsyncTask subclasses do the HTTP work on a background thread and report through the onPost
 * methods, which hop back to the UI thread. The m-prefixed string fields and the static context
 * are shared by the listeners, validate and the tasks, so values must be set before a task is
 * built or run.
 */
package rms.printdaily.com.recipeapp.activity.label.fg;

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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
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
import rms.printdaily.com.recipeapp.object.JsonProductObject;
import rms.printdaily.com.recipeapp.object.JsonUomObject;

public class ActivityLabelPrintingProduct  extends AppCompatActivity {
    private static final String TAG = "ProductLabelPrint";

    /**
     * Points at the application context from onCreate, but each request constructor swaps in the
     * activity, and onDestroy swaps it back only if it still refers to this activity. Toasts,
     * spinner adapters and the request field initializers all read it.
     */
    private static Context context;
    LinearLayout _pnlDetail, _printSingle, _printMulti;
    Spinner _product, _uom1;
    TextView _jobId, _productId,  _uomId1, _uomId2;
    EditText _jobNo, _servingSize, _txtNoOfLabel;
    Button _qrButton, _clearButton;
    /**
     * Last job returned by JobRequest; it stays null until the first successful load and is kept
     * afterwards, so onPostSuccess2 can preselect its serving unit whenever units reload.
     */
    JsonJobExtendedObject _job;
    /**
     * Both lists keep server order and the spinner adapters are built from them in that same
     * order, so a spinner position is also an index into the matching list.
     */
    List<JsonProductObject> _productList;
    List<JsonUomObject> _uomList;

    /**
     * Values the background tasks send. mJobNo changes only through the scan result or scanQRCode;
     * the rest are refreshed by the spinner listeners, onPostSuccess and validate.
     */
    String mJobNo = "", mProductId = "", mUomId1 = "", mServingSize = "", mNoOfLabel = "";

    /**
     * flags is kept so the system UI listener can reapply the same immersive set.
     */
    private int currentApiVersion, flags;
    /**
     * Matches the scanner's reply in onActivityResult.
     */
    private static final int REQUEST_CODE=1;

    public ActivityLabelPrintingProduct(){
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // SetFullScreen must run first because it calls setContentView, and InitControls must bind
        // _product before the product list from InitData can be given an adapter.
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_label_print_product);
        context = getApplicationContext();
        SetFullScreen();
        InitControls();
        InitData();
    }

    /**
     * The scanner hands back the scanned text as the Intent's data Uri, and its string form
     * becomes the job number, which is loaded at once. Cancelled scans and other request codes
     * change nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode,data);

        switch(requestCode) {
            case REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    mJobNo = data.getData().toString();
                    _jobNo.setText(mJobNo);
                    loadJob();
                }
                break;
        }
    }
    @Override
    public void onBackPressed() {
        // The toolbar's up arrow routes here too, so both simply close the screen.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Keeps the static field from holding this destroyed activity when a request last set it.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated here; returning true still lets the empty menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }



    /**
     * Maps each product to its display name, keeping list order so spinner positions stay aligned
     * with _productList.
     */
    private ArrayList<String> getProductList(List<JsonProductObject> list){
        ArrayList<String> ar = new ArrayList<String>();
        for(int i=0;i<list.size();i++){
            ar.add(list.get(i).name);
        }
        return ar;
    }

    /**
     * Same mapping for units, aligned with _uomList.
     */
    private ArrayList<String> getUomList(List<JsonUomObject> list){
        ArrayList<String> ar = new ArrayList<String>();
        for(int i=0;i<list.size();i++){
            ar.add(list.get(i).name);
        }
        return ar;
    }

    /**
     * Linear search by id that returns the first matching index, or -1 when nothing matches or no
     * list has loaded yet. For ids A, B, C and ifgId B it returns 1.
     */
    private Integer getProductPosition(String ifgId) {
        Integer retVal = -1;
        for (int i = 0; _productList != null && i < _productList.size(); i++) {
            String productId = _productList.get(i).id;
            if (productId.equals(ifgId)) {
                retVal = i;
                break;
            }
        }
        return retVal;
    }

    /**
     * Same search over units, without a null check on the list, so it relies on being called right
     * after _uomList is assigned in onPostSuccess2.
     */
    private Integer getUomPosition(String uomId) {
        Integer retVal = -1;
        for (int i = 0; i < _uomList.size(); i++) {
            String productUomId = _uomList.get(i).id;
            if (productUomId.equals(uomId)) {
                retVal = i;
                break;
            }
        }
        return retVal;
    }


    /**
     * requestWindowFeature has to come before setContentView, since Android refuses feature
     * requests once content has been added.
     */
    private void SetFullScreen(){

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        setContentView(R.layout.activity_label_printing_product);

        currentApiVersion = Build.VERSION.SDK_INT;

        // Hides status and navigation bars while the layout extends under them; with the
        // non-sticky immersive flag a user swipe brings the bars back and clears these flags.
        flags =View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;


        // SYSTEM_UI_FLAG_IMMERSIVE exists from API 19, so older devices keep only the window
        // fullscreen flag.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {

            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // When the user reveals the bars the fullscreen bit clears; reapplying
                            // flags hides them again.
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
        // setSupportActionBar has just run, so the action bar is present here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        _pnlDetail = (LinearLayout)findViewById(R.id.pnl_detail);
        _printSingle = (LinearLayout)findViewById(R.id.btn_print_single);
        _printMulti = (LinearLayout)findViewById(R.id.btn_print_multiple);

        _product = (Spinner)findViewById(R.id.dd_product);
        _uom1 = (Spinner)findViewById(R.id.dd_uom_1);


        _jobId = (TextView)findViewById(R.id.lbl_job_id);
        _productId = (TextView)findViewById(R.id.lbl_product_id);

        _uomId1 = (TextView)findViewById(R.id.lbl_uom1_id);
        _uomId2 = (TextView)findViewById(R.id.lbl_uom2_id);

        _jobNo = (EditText)findViewById(R.id.txt_jobno);

        _servingSize = (EditText)findViewById(R.id.txt_serving_size);
        _txtNoOfLabel = (EditText)findViewById(R.id.txt_no_of_label);

        _qrButton = (Button)findViewById(R.id.btn_qrcode);
        _clearButton = (Button)findViewById(R.id.btn_clear);

        // Position arg2 indexes _productList directly. mProductId must be set before the
        // UomRequest is built, because its URL is fixed from mProductId when the task is
        // constructed. Giving the spinner a new adapter also selects item 0, so this runs after
        // every product load as well.
        _product.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                       long arg3) {
                JsonProductObject productObject = _productList.get(arg2);
                _productId.setText(productObject.id);
                mProductId = productObject.id;

                new UomRequest(ActivityLabelPrintingProduct.this).execute();

            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Records the chosen unit id both in the hidden label, which validate reads back, and in
        // mUomId1.
        _uom1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                       long arg3) {
                JsonUomObject uomObject = _uomList.get(arg2);
                _uomId1.setText(uomObject.id);
                mUomId1 = uomObject.id;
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

        // The option string is sent unchanged as the PrintOption form field; the two print buttons
        // differ only in this value.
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


        hideSoftKeyboard();
    }

    /**
     * Only the product list loads at start; units follow from the product selection, and the job
     * from a scan or a typed number.
     */
    private void InitData(){
        new ProductRequest(ActivityLabelPrintingProduct.this).execute();
        hideSoftKeyboard();
    }

    /**
     * Does nothing when no view has focus, since there is then no window token to hide the
     * keyboard from.
     */
    private void hideSoftKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Reads the current field texts back into the m fields first, so values edited after a job
     * load are what gets sent. Every check runs even after one fails, so all bad fields show their
     * error together and a single toast follows. The job check uses mJobNo, not the text box, so
     * typing a number without pressing the QR button leaves mJobNo as it was.
     */
    private boolean validate() {
        boolean valid = true;
        mProductId = _productId.getText().toString();
        mUomId1 = _uomId1.getText().toString();
        mServingSize = _servingSize.getText().toString();
        mNoOfLabel = _txtNoOfLabel.getText().toString();

        if (mJobNo.trim().equals("")) {
            _jobNo.setError(getString(R.string.job_number_is_required));
            valid = false;
        } else {
            _jobNo.setError(null);
        }

        // A lone "." gets past the decimal keyboard; it counts as zero.
        double servingSize = 0, noOfLabel = 0;
        try { servingSize = Double.parseDouble(mServingSize); } catch (NumberFormatException e) { }
        try { noOfLabel = Double.parseDouble(mNoOfLabel); } catch (NumberFormatException e) { }

        // Blank or whitespace text gives the required error; any other text that parses to zero or
        // less, or fails to parse, gives the greater-than-zero error. For example 0 and a lone dot
        // both fail while 2.5 passes, and for the label count 1.5 passes too since it is parsed as
        // a double.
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

        if (!valid) {
            Toast.makeText(context, getString(R.string.fill_in_required_fields), Toast.LENGTH_SHORT).show();
        }

        return valid;
    }

    /**
     * The job number travels as the task's first parameter, read there as params[0].
     */
    private void loadJob(){
        new JobRequest(ActivityLabelPrintingProduct.this).execute(mJobNo);
    }

    /**
     * A typed number is used directly and no scan happens; only an empty box opens the scanner,
     * whose result arrives in onActivityResult.
     */
    private void scanQRCode(){
        hideSoftKeyboard();
        if(!_jobNo.getText().toString().equals("")){
            mJobNo = _jobNo.getText().toString();
            loadJob();
        } else{
            Intent qr = new Intent(this, ActivityQRScanner.class);
            startActivityForResult(qr,REQUEST_CODE);
        }
    }

    /**
     * Undoes the visibility changes made by onPostSuccess, hiding the detail panel and showing the
     * scan button again.
     */
    private void clearQRCode(){
        _jobNo.setText("");
        _jobNo.requestFocus();
        _pnlDetail.setVisibility(View.GONE);
        _clearButton.setVisibility(View.GONE);
        _qrButton.setVisibility(View.VISIBLE);
    }

    /**
     * Nothing is sent unless validate passes, and validate also refreshes the values the task
     * reads.
     */
    private void printLabel(String option){
        hideSoftKeyboard();
        if(!validate()){
            return;
        }
        new PrintLabelRequest(ActivityLabelPrintingProduct.this).execute(option);
    }

    /**
     * Clears only serving size and label count; the job, product and unit selections stay so
     * another print can follow.
     */
    private void resetFields(){
        _servingSize.setText("");
        _txtNoOfLabel.setText("");
        _servingSize.setError(null);
        _txtNoOfLabel.setError(null);
        mServingSize = "";
        mNoOfLabel = "";
        _servingSize.requestFocus();
    }

    /**
     * Called from JobRequest's background thread, so all view work is posted to the UI thread. The
     * serving size is prefilled from the job quantity formatted with the ###0.## pattern and the
     * label count starts at 1; both can be edited before printing.
     */
    private void onPostSuccess(final JsonJobExtendedObject resObj) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _job = resObj;

                mServingSize = HelperNumber.Formatter(resObj.jobQty, "###0.##");
                mNoOfLabel = "1";

                _servingSize.setText(mServingSize);
                _txtNoOfLabel.setText(mNoOfLabel);

                _servingSize.requestFocus();

                // Reveals the detail panel and swaps the scan button for the clear button, which
                // clearQRCode reverses.
                _pnlDetail.setVisibility(View.VISIBLE);
                _clearButton.setVisibility(View.VISIBLE);
                _qrButton.setVisibility(View.GONE);

                // Changing the selection fires the product listener, which starts UomRequest. So a
                // job load leads to a product selection, then the UOM list, then the UOM
                // preselection. Spinner fires only when the position actually changes, so a job of
                // the product whose units are already loaded starts UomRequest here.
                if (mProductId.equals(resObj.productId))
                    new UomRequest(ActivityLabelPrintingProduct.this).execute();
                _product.setSelection(getProductPosition(resObj.productId));
            }
        });
    }

    /**
     * Used for non-200 job, product and unit replies: clears the two input fields, then shows the
     * server's message, or the text null when the body held no error object.
     */
    private void onPostFailure(final JsonErrorObject errObj) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetFields();
                Toast.makeText(context, getString(R.string.request_failed) + "\n" + (errObj != null ? errObj.message : null), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Used for exceptions, empty job replies and print errors; it logs and shows the message but,
     * unlike the other overload, leaves the input fields alone.
     */
    private void onPostFailure(final String errorMessage) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.request_failed) + "\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Replaces the product list and its adapter together so positions stay aligned; the new
     * adapter's first selection then starts a unit load.
     */
    private void onPostSuccess1(final List<JsonProductObject> resObj) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _productList = resObj;
                CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context, getProductList(_productList));
                _product.setAdapter(adapter);
            }
        });
    }

    /**
     * Runs from UomRequest's background thread, so the list and adapter are swapped on the UI
     * thread.
     */
    private void onPostSuccess2(final List<JsonUomObject> resObj) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _uomList = resObj;
                CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(context, getUomList(_uomList));
                _uom1.setAdapter(adapter);

                // Depends on _job from the last job load, to preselect the job's serving unit
                // (none yet when the product list selects its first item). getUomPosition
                // returns -1 when no entry matches.
                if (_job != null)
                    _uom1.setSelection(getUomPosition(_job.servingUomId));
            }
        });
    }

    /**
     * Print succeeded: clears serving size and label count for the next print and confirms with a
     * toast.
     */
    private void onPostSuccess3() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetFields();
                Toast.makeText(ActivityLabelPrintingProduct.this, getString(R.string.print_job_sent_successfully), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts one print job built from the m fields as they stand when doInBackground runs, and
     * reports through onPostSuccess3 or the string onPostFailure.
     */
    private class PrintLabelRequest extends AsyncTask<String, String, String> {

        /**
         * Field initializers run before the constructor body, so these read context as left by the
         * last assignment, not the activity passed in below.
         */
        HelperPrefs prefs = new HelperPrefs(context);

        public final String SERVER_URL = context.getString(R.string.apiURL) + "inventory/products/label/create";
        /**
         * The token is read once when the task is built and sent behind the word basic in the
         * Authorization header.
         */
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.sending_print_job) + "...";
        private ProgressDialog dialog;

        /**
         * Sets the shared context to the activity so the ProgressDialog has an activity window to
         * attach to.
         */
        public PrintLabelRequest(Activity activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        /**
         * Runs on the UI thread before the request; the dialog cannot be cancelled, so the screen
         * stays blocked until onPostExecute.
         */
        protected void onPreExecute() {

            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        protected void onPostExecute(final String result) {

            // onPostExecute runs after doInBackground returns, so the dialog closes only once the
            // result callbacks are queued; dismissal is skipped if the activity is already
            // destroyed.
            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            HttpClient client = new DefaultHttpClient();
            try {
                HttpPost post = new HttpPost(SERVER_URL);
                post.setHeader("Authorization", "basic " + TOKEN);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("JobNo", mJobNo));
                nameValuePairs.add(new BasicNameValuePair("ProductId", mProductId));
                nameValuePairs.add(new BasicNameValuePair("ServingSize", mServingSize));
                nameValuePairs.add(new BasicNameValuePair("UnitOfMeasurementId", mUomId1));
                nameValuePairs.add(new BasicNameValuePair("InventoryQty", mNoOfLabel));
                nameValuePairs.add(new BasicNameValuePair("PrintOption", params[0]));

                post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                HttpResponse response = client.execute(post);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream is = entity.getContent();
                InputStreamReader reader = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();
                // Only status 200 counts as success; any other code, 201 included, has its body
                // read as an error object.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    onPostSuccess3();
                } else {
                    JsonErrorObject jErrObj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(jErrObj.message);
                }

                is.close();

            } catch (Exception ex) {

                onPostFailure(ex.getMessage());
            } finally {
                client.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Loads the units of the currently selected product and hands them to onPostSuccess2.
     */
    private class UomRequest extends AsyncTask<String, String, String> {

        HelperPrefs prefs = new HelperPrefs(context);

        /**
         * The URL is fixed at construction from mProductId, so a product id of 42 gives
         * products/uoms/42 after the API base.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "products/uoms/" + mProductId;
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        public UomRequest(Activity activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        protected void onPreExecute() {

            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        protected void onPostExecute(final String result) {

            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            HttpClient client = new DefaultHttpClient();
            try {
                HttpGet request = new HttpGet(SERVER_URL);
                request.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = client.execute(request);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream is = entity.getContent();
                InputStreamReader reader = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    // Arrays.asList keeps server order, which the unit spinner relies on; a JSON
                    // null body gives a null array and ends in the catch.
                    List<JsonUomObject> objects = Arrays.asList(gson.fromJson(reader, JsonUomObject[].class));
                    onPostSuccess2(objects);
                } else {
                    JsonErrorObject jErrObj = gson.fromJson(reader, JsonErrorObject.class);
                    // Error replies go to the object overload, which also clears serving size and
                    // label count.
                    onPostFailure(jErrObj);
                }

                is.close();

            } catch (Exception ex) {

                onPostFailure(ex.getMessage());
            } finally {
                client.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Fetches the full product list once, from InitData, for the product spinner.
     */
    private class ProductRequest extends AsyncTask<String, String, String> {

        HelperPrefs prefs = new HelperPrefs(context);

        public final String SERVER_URL = context.getString(R.string.apiURL) + "products/list";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        public ProductRequest(Activity activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        protected void onPreExecute() {

            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        protected void onPostExecute(final String result) {

            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            HttpClient client = new DefaultHttpClient();
            try {
                HttpGet request = new HttpGet(SERVER_URL);
                request.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse response = client.execute(request);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream is = entity.getContent();
                InputStreamReader reader = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    List<JsonProductObject> objects = Arrays.asList(gson.fromJson(reader, JsonProductObject[].class));
                    onPostSuccess1(objects);
                } else {
                    JsonErrorObject jErrObj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(jErrObj);
                }

                is.close();

            } catch (Exception ex) {

                onPostFailure(ex.getMessage());
            } finally {
                client.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Looks up a job by number and, on success, fills the form through onPostSuccess.
     */
    private class JobRequest extends AsyncTask<String, String, String> {

        HelperPrefs prefs = new HelperPrefs(context);

        /**
         * The job number goes in the POST body as the JobNo field, not in the URL.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "jobs/fg/jobno";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.checking);
        private ProgressDialog dialog;

        public JobRequest(Activity activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        protected void onPreExecute() {

            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        protected void onPostExecute(final String result) {

            if (!isDestroyed() && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            HttpClient client = new DefaultHttpClient();
            try {
                HttpPost post = new HttpPost(SERVER_URL);
                post.setHeader("Authorization", "basic " + TOKEN);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                nameValuePairs.add(new BasicNameValuePair("JobNo", params[0]));

                post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                HttpResponse response = client.execute(post);

                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream is = entity.getContent();
                InputStreamReader reader = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    JsonJobExtendedObject object = gson.fromJson(reader, JsonJobExtendedObject.class);
                    // A 200 reply with an empty or null body parses to null and goes to the string
                    // overload, so the input fields are not cleared.
                    if (object != null) onPostSuccess(object);
                    else onPostFailure("Empty response");
                } else {
                    JsonErrorObject jErrObj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(jErrObj);
                }
                is.close();

            } catch (Exception ex) {
                // Log exception
                onPostFailure(ex.getMessage());

            } finally {
                client.getConnectionManager().shutdown();
            }

            return null;
        }
    }
}
