/*
 * Lets a user create a custom order item for a combi weigher job, or record who received an order,
 * then reports back to the screen that opened it. onCreate sets up a full-screen window, binds the
 * five text fields and reads the mode, id, jobId and jobNo extras. The mode decides which fields
 * show and which request the submit menu item starts. SaveData checks the input, then runs one of
 * two AsyncTask classes whose doInBackground sends a form POST and passes its outcome to the UI
 * thread through runOnUiThread. The static context field is read and replaced by both the activity
 * and the tasks, and GoBack is the only place here that calls finish.
 */
package rms.printdaily.com.recipeapp.activity.durianops.combiweigher;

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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonCombiWeigherJobOrderItemObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils;

/**
 * Screen that creates a custom order of job jobId (mode NEW: items per box and number of boxes) or
 * records who received an order (name, IC number, remarks) and posts it to the order's
 * "delivered" endpoint. It closes with RESULT_OK only after a 200 reply. Back and the toolbar
 * arrow close it with RESULT_CANCELED.
 */
public class ActivityCombiWeigherJobOrderManage extends AppCompatActivity {
    private static final String TAG = "CWJOrderManage";
    /**
     * Shared by every instance. onCreate sets it to the application context, and each
     * UpdateRecipientRequest constructor replaces it with the activity, so later toasts use
     * whichever was stored last. onDestroy puts the application context back.
     */
    private static Context context;

    /**
     * Runs HelperLocale.updateConfig on the instance as soon as it is built, before any lifecycle
     * method runs.
     */
    public ActivityCombiWeigherJobOrderManage() {
        HelperLocale.updateConfig(this);
    }

    /**
     * Bound in InitControls. In NEW mode only the two number fields stay visible; in any other
     * mode none of the five is hidden here.
     */
    EditText txtName = null;
    EditText txtIcNo = null;
    EditText txtRemarks = null;
    EditText txtNoOfItemPerBox = null;
    EditText txtNoOfBox = null;

    /**
     * flags holds the immersive system UI bits that SetFullScreen applies and its listener applies
     * again; currentApiVersion is the device SDK level it checks.
     */
    private int flags, currentApiVersion;
    /**
     * Defaults only: InitData overwrites all four from the launch extras, so a missing extra
     * leaves null, not these values. Any mode other than NEW is treated as editing.
     */
    String mMode = "NEW";
    String mId = "";
    String mJobId = "";
    String mJobNo = "";

    /**
     * Copied from the three receiver fields in SaveData just before UpdateRecipientRequest starts,
     * so the background thread reads fixed strings instead of the views.
     */
    String mReceiverName = "";
    String mReceiverIcNo = "";
    String mReceiverRemarks = "";
    /**
     * Filled by validate in NEW mode and read by AddNewJobOrderItemRequest on its background
     * thread.
     */
    JsonCombiWeigherJobOrderItemObject mCWJorderItem = new JsonCombiWeigherJobOrderItemObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the setup helpers run, so anything that reads context during setup gets the
        // application context.
        context = getApplicationContext();

        // SetFullScreen must come first: it sets the content view, which InitControls needs to
        // find its views and InitData needs for the action bar.
        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v = getCurrentFocus();
        // Edit views whose class name starts with android.webkit. are left alone.
        if ( v != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Maps the raw screen point into the same space as getLeft and getRight. Subtracting
            // the view's screen x gives the offset inside the view, and adding getLeft shifts it
            // into parent coordinates. E.g. a view with left 20 drawn at screen x 120, touched at
            // raw x 50, gives 50 + 20 - 120 = -50, which is below 20, so the keyboard closes.
            float x = event.getRawX() + v.getLeft() - scrcoords[0];
            float y = event.getRawY() + v.getTop() - scrcoords[1];
            if ( x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom() )
                ((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((this.getWindow().getDecorView().getApplicationWindowToken()), 0);
        }
        return super.dispatchTouchEvent( event );
    }

    @Override
    public void onBackPressed() {
        // Back discards: GoBack(true) returns RESULT_CANCELED instead of the default back
        // handling.
        GoBack(true);
    }

    @Override
    protected void onDestroy() {
        // Compares by identity, so the shared reference is only replaced while it still points at
        // this instance. Later toasts then use the application context rather than a destroyed
        // activity.
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_combiweigher_joborder_manage, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the submit item is handled here; every other item, including home, goes to the base
        // class.
        if(id == R.id.action_submit)
        {
            SaveData();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void SetFullScreen() {
        // requestWindowFeature must be called before setContentView, or the window throws, which
        // is why the layout is set here and not in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_combiweigher_joborder_manage);

        currentApiVersion = Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // On KITKAT and above the immersive flags are applied. The listener applies them again
        // whenever the FULLSCREEN bit is cleared, e.g. after the user swipes the system bars into
        // view.
        if(currentApiVersion >= Build.VERSION_CODES.KITKAT)
        {
            final View decorView = getWindow().getDecorView();
            getWindow().getDecorView().setSystemUiVisibility(flags);
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener(){
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                    {
                        decorView.setSystemUiVisibility(flags);
                    }
                }
            });
        }
    }

    private void InitControls() {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar. The arrow then
        // exits through GoBack(true), like back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        myToolbar.setNavigationOnClickListener(view -> GoBack(true));

        txtName = (EditText) findViewById(R.id.txt_receiver_name);
        txtIcNo = (EditText) findViewById(R.id.txt_receiver_icno);
        txtRemarks = (EditText) findViewById(R.id.txt_remarks);
        txtNoOfItemPerBox = (EditText) findViewById(R.id.txt_no_of_item_per_box);
        txtNoOfBox = (EditText) findViewById(R.id.txt_no_of_box);

    }

    private void InitData() {
        // Expects extras with a non-null mode. Without extras, getExtras returns null and the next
        // line throws; a missing mode throws at mMode.equals, so onCreate fails either way.
        Bundle bundle = getIntent().getExtras();
        mMode = bundle.getString("mode");
        mId = bundle.getString("id");
        mJobId = bundle.getString("jobId");
        mJobNo = bundle.getString("jobNo");

        if(mMode.equals("NEW")) {
            getSupportActionBar().setTitle("Create New Custom Order");
            // A new order takes its two numbers; the receiver is recorded later, on edit.
            txtNoOfItemPerBox.setVisibility(View.VISIBLE);
            txtNoOfBox.setVisibility(View.VISIBLE);
            txtName.setVisibility(View.GONE);
            txtIcNo.setVisibility(View.GONE);
            txtRemarks.setVisibility(View.GONE);
        } else {
            // Edit mode hides no fields and only changes the title.
            getSupportActionBar().setTitle("Edit Custom Order");
        }
        // The job number becomes the subtitle in both modes.
        getSupportActionBar().setSubtitle(mJobNo);
    }

    private void GoBack(Boolean isDiscard) {
        // isDiscard true gives RESULT_CANCELED and false gives RESULT_OK. The intent that launched
        // this screen is handed back as the result data.
        int resultCode = (isDiscard ? RESULT_CANCELED : RESULT_OK);

        // Prepare data intent
        Intent data = getIntent();

        // Return the result to the caller
        if(getParent() == null) {
            setResult(resultCode, data);
        } else {
            // When this activity is embedded in a parent activity, the result is set on the parent
            // instead.
            getParent().setResult(resultCode, data);
        }

        finish();
    }

    private void hideSoftKeyboard() {
        // Uses the focused view's window token; with no focused view there is nothing to hide, so
        // the call is skipped.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(getCurrentFocus()!=null)
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    private void SaveData() {
        hideSoftKeyboard();

        // validate can only fail in NEW mode, so this toast only appears there. Edit mode always
        // goes on to the receiver update.
        if(!validate())
        {
            Toast.makeText(this, getString(R.string.quantity_must_be_a_number), Toast.LENGTH_LONG).show();
        } else if(mMode.equals("NEW")) {
            // A new task is built on every submit because an AsyncTask instance can run only once.
            // This task ignores its argument.
            new AddNewJobOrderItemRequest(this).execute("");
        } else {
            mReceiverName = txtName.getText().toString();
            mReceiverIcNo = txtIcNo.getText().toString();
            mReceiverRemarks = txtRemarks.getText().toString();
            // The argument passed to execute becomes the podImage form value in the request.
            UpdateRecipientRequest mWeighingJob = new UpdateRecipientRequest(this);
            mWeighingJob.execute("");
        }

    }

    /**
     * Returns false only when a NEW-mode field does not parse as an int, so empty text, decimals
     * like 2.5, padded text like "12 " and values beyond int range all fail. Outside NEW mode it
     * returns true without reading any field.
     */
    public boolean validate() {
        boolean valid = true;
        // In NEW mode both fields must hold whole numbers; they go into mCWJorderItem for the request.
        if(mMode.equals("NEW")) {
            try {
                // The fields are assigned in order. With per box "12" and boxes "x",
                // noOfItemPerBox is already 12 when the second parse throws.
                mCWJorderItem.noOfItemPerBox = Integer.parseInt(txtNoOfItemPerBox.getText().toString());
                mCWJorderItem.minOrderQuantity = Integer.parseInt(txtNoOfBox.getText().toString());
            } catch (NumberFormatException e) {
                valid = false;
            }
        }
        return valid;
    }

    private void onPostSuccess(final String azurePath) {
        // Called from UpdateRecipientRequest's background thread; the toast and the RESULT_OK exit
        // are posted to the UI thread.
        runOnUiThread(() -> {
            Toast.makeText(ActivityCombiWeigherJobOrderManage.this, getString(R.string.do_completed), Toast.LENGTH_LONG).show();
            GoBack(false);
        });
    }

    /**
     * Both failure overloads run on the UI thread and leave the screen open. They toast through
     * the static context, which by then is whatever the last request constructor stored.
     */
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));
            Toast.makeText(context, getString(R.string.failed_to_update) + "\n" + resObj.message, Toast.LENGTH_LONG).show();
        });
    }

    private void onPostFailure(final String message) {
        runOnUiThread(() -> {
            Log.e(TAG, message);
            Toast.makeText(context, getString(R.string.failed_to_update) + "\n" + message, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Posts the receiver name, IC number and remarks, plus the execute argument as podImage, for
     * the order whose id came in the id extra. A non-cancelable progress dialog covers the screen
     * while it runs.
     */
    private class UpdateRecipientRequest extends AsyncTask<String, String, String> {
        HelperPrefs h = new HelperPrefs(context);
        /**
         * Field initializers run before the constructor body, so this URL is resolved with the
         * context as it was before this task stored the activity. With mId 42, the URL ends in
         * deliveryorders/42/delivered.
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "deliveryorders/"+ mId +"/delivered";
        /**
         * The saved token is sent as a basic Authorization header.
         */
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.processing) + "...";

        /** progress dialog shown while the request is processing. */
        private ProgressDialog dialog;

        public UpdateRecipientRequest(ActivityCombiWeigherJobOrderManage activity) {
            context = activity;
            // The dialog needs an activity context, so it is built after context is set to the
            // activity.
            dialog = new ProgressDialog(context);
        }

        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // Skips the dismiss once the activity is destroyed, since the dialog's window went
            // with it.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            // A new client is made per request; the outer finally shuts its connection manager
            // down on every path.
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpPost httppost = new HttpPost(SERVER_URL);
                httppost.setHeader("Authorization", "basic " + TOKEN);

                List<NameValuePair> params = new ArrayList<NameValuePair>(2);
                params.add(new BasicNameValuePair("receiverName", mReceiverName));
                params.add(new BasicNameValuePair("receiverIcNo", mReceiverIcNo));
                params.add(new BasicNameValuePair("receiverRemarks", mReceiverRemarks));
                params.add(new BasicNameValuePair("podImage", args[0]));

                // The form body is encoded as UTF-8.
                httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                // Any I/O or protocol error from here on jumps to the catch and is reported as a
                // string.
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity resEntity = response.getEntity();

                StatusLine status = response.getStatusLine();

                // The inner finally closes the body stream even if Gson throws while parsing.
                InputStream inputStream = resEntity.getContent();
                try {
                    InputStreamReader inputReader = new InputStreamReader(inputStream);
                    Gson gson = new GsonBuilder().create();

                    // Only 200 counts as success, and then the body is not read. Any other status
                    // parses the body as JsonErrorObject. For an empty body Gson returns null, so
                    // the status line text, e.g. HTTP/1.1 500 Internal Server Error, becomes the
                    // message.
                    if (status.getStatusCode() == 200) {
                        onPostSuccess(args[0]);
                    } else {
                        JsonErrorObject resObj = gson.fromJson(inputReader, JsonErrorObject.class);
                        if (resObj != null) {
                            onPostFailure(resObj);
                        } else {
                            onPostFailure(status.toString());
                        }
                    }
                } finally {
                    inputStream.close();
                }
            } catch (Exception e) {
                // An exception with no message, such as a bare NullPointerException, falls back to
                // toString, so the toast is never blank.
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            // onPostExecute only closes the dialog, so results reach the UI through the post
            // methods, not through this value.
            return null;
        }
    }

    /**
     * Creates an order item for job mJobId by POST to the collection endpoint, taking the per-box
     * count and the minimum order quantity from mCWJorderItem, which validate fills.
     */
    private class AddNewJobOrderItemRequest extends AsyncTask<String, String, String> {

        HelperPrefs h = new HelperPrefs(context);
        /**
         * Unlike the recipient update, this task shows no progress dialog. Its URL initializer
         * also reads context before the constructor replaces it with the activity.
         */
        public final String SERVER_URL    = context.getString(R.string.apiURL) + "aicombiweigherjoborders";
        public final String TOKEN         = HelperPrefs.GetPref("TOKEN");

        public AddNewJobOrderItemRequest(ActivityCombiWeigherJobOrderManage activity){
            context = activity;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(final String result) {}

        @Override
        protected String doInBackground(String... params) {

            DefaultHttpClient httpclient = new DefaultHttpClient();
            try {
                HttpPost httppost = new HttpPost(SERVER_URL);
                httppost.setHeader("Authorization", "basic " + TOKEN);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("jobId", mJobId));
                // The counts come from validate and are formatted with pattern ###0. The entity is
                // built without a charset argument, so the library's default form encoding
                // applies.
                nameValuePairs.add(new BasicNameValuePair("noOfItemPerBox", HelperNumber.Formatter(mCWJorderItem.noOfItemPerBox, "###0")));
                nameValuePairs.add(new BasicNameValuePair("minOrderQuantity", HelperNumber.Formatter(mCWJorderItem.minOrderQuantity, "###0")));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity resEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                InputStream is = resEntity.getContent();
                try {
                    InputStreamReader isr = new InputStreamReader(is);
                    Gson gson = new GsonBuilder().create();

                    // Same status handling as the recipient update, but success goes to this
                    // task's own onPostSuccess, which closes the screen without a toast.
                    if (statusLine.getStatusCode() == 200){
                        onPostSuccess();
                    }else{
                        JsonErrorObject resObj = gson.fromJson(isr,JsonErrorObject.class);
                        if (resObj != null) {
                            onPostFailure(resObj);
                        } else {
                            onPostFailure(statusLine.toString());
                        }
                    }
                } finally {
                    is.close();
                }
            } catch (Exception e) {
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }

        /**
         * A successful add closes the form with RESULT_OK, on which the order list reloads.
         */
        private void onPostSuccess(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GoBack(false);
                }
            });
        }

        /**
         * Errors here go through DialogUtils with the ERROR type, not a plain Toast, and are
         * logged under CWJManage. The screen stays open.
         */
        private void onPostFailure(final JsonErrorObject resObj){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("CWJManage", String.valueOf(resObj.message));
                    DialogUtils.toast(context, Utils.Message.ERROR, resObj.message, Toast.LENGTH_LONG);
                }
            });
        }

        private void onPostFailure(final String errorMessage){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("CWJManage", errorMessage);
                    DialogUtils.toast(context, Utils.Message.ERROR, errorMessage, Toast.LENGTH_LONG);
                }
            });
        }
    }
}
