/*
 * Lets the user choose a GRN number by typing it, scanning a QR code or picking it from
 * ActivityLabelPrintingRawMatSelectGRN, then loads that GRN and its items from the server and
 * shows them in a list. The chosen number travels in mGrnNo to LoadGRNRequest, whose success
 * handler stores the parsed GRN in mGrn. PrintLabelRequest later posts mGrn back to the server as
 * JSON. Both requests do their HTTP work on a background thread and hand results to handlers that
 * switch to the UI thread with runOnUiThread. The static context field is shared by the activity
 * and both tasks.
 */
package rms.printdaily.com.recipeapp.activity.label.rawmat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.ActivityQRScanner;
import rms.printdaily.com.recipeapp.adapter.GrnItemRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonGrnItemObject;
import rms.printdaily.com.recipeapp.object.JsonGrnObject;

public class ActivityLabelPrintingRawMat extends AppCompatActivity {

    // region Variables

    private static final String TAG = "RawMatLabelPrinting";

    /**
     * Saved by SetFullScreen. The visibility listener reads flags again later to reapply the same
     * bits.
     */
    private int currentApiVersion;
    private int flags;

    /**
     * Tells onActivityResult which child activity answered: 1 is the QR scanner and 2 is the GRN
     * list screen.
     */
    private static final int REQUEST_CODE_QR = 1;
    private static final int REQUEST_CODE_GRN = 2;

    /**
     * Static and shared by both request tasks. It starts as the application context set in
     * onCreate, and each task's constructor replaces it with the activity until it is destroyed.
     */
    private static Context context;
    /**
     * Rebuilt with a new adapter after every successful load, so it always shows only the last GRN
     * loaded.
     */
    RecyclerView mRecyclerView = null;
    GrnItemRecyclerViewAdapter mAdapter = null;

    String mGrnNo;
    /**
     * Set only by onPostSuccess. PrintLabelRequest serializes whatever this holds when it runs,
     * and clearQRCode leaves it unchanged.
     */
    JsonGrnObject mGrn = null;
    List<JsonGrnItemObject> mGrnItems = null;

    LinearLayout _pnlDetail;
    LinearLayout _pnlButton;
    LinearLayout _printButton;
    Button _grnListButton;
    Button _qrButton;
    Button _clearButton;
    EditText _txtGrnNo;

    // endregion

    // region Life Cycle

    public ActivityLabelPrintingRawMat() {
        // Runs in the constructor, so it happens before onCreate and before any layout or string
        // resource is loaded.
        HelperLocale.updateConfig(this);
    }

    //Initial execution pointer (Main)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_activity_label_print_rawmat);
        // Must be set before InitControls, because the layout manager there is built from this
        // static context.
        context = getApplicationContext();

        // Order matters. SetFullScreen calls requestWindowFeature and then setContentView, so the
        // views exist for InitControls. InitData writes to _txtGrnNo, so it must run after
        // InitControls.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes are handled the same way: the child returns the GRN number as the
        // result intent's data URI. For example, a list pick of "R100" is set as
        // Uri.parse("R100"), and toString() gives "R100" back. Cancelled results leave the field
        // and the loaded data as they were.
        if (requestCode == REQUEST_CODE_QR && resultCode == RESULT_OK) {
            mGrnNo = data.getData().toString();
            _txtGrnNo.setText(mGrnNo);
            LoadGrnDetails();
        }
        else if (requestCode == REQUEST_CODE_GRN && resultCode == RESULT_OK) {
            mGrnNo = data.getData().toString();
            _txtGrnNo.setText(mGrnNo);
            LoadGrnDetails();
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes without setting a result.
        finish();
    }

    @Override
    protected void onDestroy() {
        // A task's constructor may have pointed the static field at this instance. Swapping back
        // to the application context stops the static field from holding a destroyed activity. If
        // a newer instance owns the field, it is left alone.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    // endregion

    // region Helpers

    private void SetFullScreen() {
        //hide title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // hide status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //set layout
        setContentView(R.layout.activity_label_printing_rawmat);

        // set current API version
        currentApiVersion = android.os.Build.VERSION.SDK_INT;

        // This work only for android 4.4+
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // The immersive flag bits need API 19. On older versions only the window-level
        // FLAG_FULLSCREEN set above applies.
        if(currentApiVersion >= Build.VERSION_CODES.KITKAT)
        {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // When the system shows the status bar again, for example after a
                            // swipe from the edge, the FULLSCREEN bit clears and the flags are
                            // reapplied to hide the bars once more.
                            if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                            {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    private void InitControls() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow goes through onBackPressed, which just finishes this screen.
        toolbar.setNavigationOnClickListener(view -> { onBackPressed(); });

        mRecyclerView = findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        // Here context is still the application context from onCreate, because no task has been
        // constructed yet.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        _pnlDetail = findViewById(R.id.pnl_detail);
        _pnlButton = findViewById(R.id.pnl_button);
        _printButton = findViewById(R.id.btn_print);
        _txtGrnNo = findViewById(R.id.txt_grnno);
        _grnListButton = findViewById(R.id.btn_grn_list);
        _qrButton = findViewById(R.id.btn_qrcode);
        _clearButton = findViewById(R.id.btn_clear);

        // The QR button does two jobs (see scanQRCode), and the clear button undoes the locked
        // state that LoadGrnDetails sets.
        _qrButton.setOnClickListener(view -> {scanQRCode();});
        _grnListButton.setOnClickListener(view -> {promptGrnList();});
        _clearButton.setOnClickListener(view -> {clearQRCode();});
        _printButton.setOnClickListener(view -> {printLabel();});

        hideSoftKeyboard();
    }

    private void InitData() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A caller can pass the number as the "grnNo" extra. A non-empty value loads the
            // details at once, with no user action.
            mGrnNo = extras.getString("grnNo");
        }

        if (mGrnNo != null && !mGrnNo.equals("")) {
            _txtGrnNo.setText(mGrnNo);
            LoadGrnDetails();
        }
        hideSoftKeyboard();
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to use, so the keyboard is left as it is.
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), 0);
        }
    }

    private boolean validate() {
        boolean valid = true;

        // The text is trimmed first, so whitespace-only input counts as empty and also resets
        // mGrnNo to "".
        if (_txtGrnNo.getText().toString().trim().equals("")) {
            mGrnNo = "";
            _txtGrnNo.setError(getString(R.string.job_number_is_required));
            valid = false;
        } else {
            _txtGrnNo.setError(null);
        }

        if (!valid)
            Toast.makeText(context, getString(R.string.fill_in_required_fields), Toast.LENGTH_SHORT).show();

        return valid;
    }

    /**
     * Starts the list screen for a result. The chosen number comes back to onActivityResult under
     * REQUEST_CODE_GRN.
     */
    private void promptGrnList() {
        hideSoftKeyboard();

        Intent intentChooseCreatedJob = new Intent(this, ActivityLabelPrintingRawMatSelectGRN.class);
        this.startActivityForResult(intentChooseCreatedJob, REQUEST_CODE_GRN);
    }

    private void scanQRCode() {
        hideSoftKeyboard();
        // If the field is empty, the scanner opens. Otherwise the typed text, untrimmed, is used
        // as the number and loaded directly, so " 123" is sent with its leading space.
        if (_txtGrnNo.getText().toString().equals("")) {
            // Launches the QR Code Scanner
            Intent intentScanQR = new Intent(this, ActivityQRScanner.class);
            this.startActivityForResult(intentScanQR, REQUEST_CODE_QR);
        }
        else {
            mGrnNo = _txtGrnNo.getText().toString();
            LoadGrnDetails();
        }
    }

    /**
     * Puts the form back to its first state: the field is editable and empty, and the detail and
     * print panels are hidden. mGrnNo and mGrn keep their old values until the next load.
     */
    private void clearQRCode() {
        _txtGrnNo.setEnabled(true);
        _txtGrnNo.setText("");
        _txtGrnNo.requestFocus();
        _pnlDetail.setVisibility(View.GONE);
        _pnlButton.setVisibility(View.GONE);
        _clearButton.setVisibility(View.GONE);
        _qrButton.setVisibility(View.VISIBLE);
    }

    private void printLabel() {
        hideSoftKeyboard();
        if (!validate())
            return;

        // validate checks only the text field. The request body comes from mGrn, the last loaded
        // GRN.
        new PrintLabelRequest(this).execute();
    }

    private void LoadGrnDetails() {
        // The field is locked and the QR button swapped for the clear button before the request
        // starts. The shown details can only be replaced after clearQRCode unlocks the field.
        _txtGrnNo.setEnabled(false);
        _clearButton.setVisibility(View.VISIBLE);
        _qrButton.setVisibility(View.GONE);
        new LoadGRNRequest(this).execute();
    }

    // endregion

    // region Response Handlers

    private void onPostSuccess(final JsonGrnObject resObj) {
        // Called from doInBackground on a worker thread, so view changes are posted to the UI
        // thread.
        runOnUiThread(() -> {
            _pnlDetail.setVisibility(View.VISIBLE);
            _pnlButton.setVisibility(View.VISIBLE);
            mGrn = resObj;
            mGrnItems = resObj.itemList;
            mRecyclerView.setVisibility(View.VISIBLE);
            // The item click listener has an empty body, so tapping a row does nothing.
            mAdapter = new GrnItemRecyclerViewAdapter(mGrnItems, context, new GrnItemRecyclerViewAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(final JsonGrnItemObject item, int position) {}
            });
            mRecyclerView.setAdapter(mAdapter);
        });
    }

    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // String.valueOf turns a null message into the text "null", both for the log and
                // for the toast.
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.request_failed)+"\n"+errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostSuccess2(final JsonErrorObject errObj) {
        runOnUiThread(() -> {
            // After a 200 reply the form is cleared. The toast shows the server's message when the
            // body parsed to an object. An empty body parses to null in Gson, which shows the
            // built-in success text.
            clearQRCode();
            Toast.makeText(ActivityLabelPrintingRawMat.this, errObj != null ? errObj.message : getString(R.string.print_job_sent_successfully), Toast.LENGTH_LONG).show();
        });
    }

    private void onPostFailure2(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.request_failed)+"\n"+errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    // endregion

    // region Web Methods

    private class LoadGRNRequest extends AsyncTask<String, String, String> {
        /**
         * Field initializers run before the constructor body, so SERVER_URL is built from whatever
         * context held at that moment: the application context or a previous activity.
         */
        HelperPrefs h = new HelperPrefs(context);
        public final String SERVER_URL = context.getString(R.string.apiURL) + "inventory/items/label/loadgrn";
        /**
         * The token is read once, when the task is constructed. A token changed later does not
         * affect a task already created.
         */
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.loading_grn_items);
        private ProgressDialog dialog;

        public LoadGRNRequest(Activity activity) {
            // Points the shared static context at the activity, because a ProgressDialog needs an
            // activity context to show its window.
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
            // dialog.dismiss is skipped once the activity is destroyed and its window gone. result
            // is always null, because doInBackground returns nothing.
            if (!isDestroyed() && dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);
                // Sends the stored token after the literal prefix "basic ".
                httpPost.setHeader("Authorization", "basic "+TOKEN);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                // mGrnNo is read on the worker thread when the request runs, not when the task was
                // created.
                nameValuePairs.add(new BasicNameValuePair("grnNo", mGrnNo));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream content = entity.getContent();
                InputStreamReader reader = new InputStreamReader(content);
                Gson gson = new GsonBuilder().create();

                // A 200 body is parsed as one GRN. An empty body gives null and is reported as
                // "Empty response". Any other status is parsed as an error object. Network and
                // parse exceptions go to onPostFailure with the exception's message.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    final JsonGrnObject resObj = gson.fromJson(reader, JsonGrnObject.class);
                    if (resObj != null) onPostSuccess(resObj);
                    else onPostFailure("Empty response");
                } else {
                    final JsonErrorObject errObj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(errObj.message);
                }
                content.close();
            } catch (Exception e) {
                onPostFailure(e.getMessage());
            } finally {
                // Runs whether or not an exception occurred, so the client's connections are
                // always released.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    private class PrintLabelRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        /**
         * Built in a field initializer, like LoadGRNRequest's, so it uses the context value from
         * before this constructor runs.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "inventory/items/label/create";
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
            if (!isDestroyed() && dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);
                httpPost.setHeader("Authorization", "basic "+TOKEN);

                // The whole loaded GRN, including the item list from the last load, is sent as the
                // JSON body.
                String json = new Gson().toJson(mGrn);
                StringEntity stringEntity = new StringEntity(json);
                stringEntity.setContentEncoding("UTF-8");
                stringEntity.setContentType("application/json");

                httpPost.setEntity(stringEntity);

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream content = entity.getContent();
                InputStreamReader reader = new InputStreamReader(content);
                Gson gson = new GsonBuilder().create();

                // Any 200 counts as success, even with an empty body. Other statuses pass the
                // error object's message to onPostFailure2.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    final JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostSuccess2(resObj);
                } else {
                    final JsonErrorObject errObj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure2(errObj.message);
                }
                content.close();
            } catch (Exception e) {
                onPostFailure2(e.getMessage());
            } finally {
                // Shuts down the connection manager on every path, including after an exception.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }
    
    // endregion
}
