/*
 * Lets a user scan an attendee's QR code, looks the attendee up on a server, shows their details,
 * and passes them on to an NRIC step. The scan button opens ActivityQRScanner under REQUEST_CODE.
 * An OK result gives the scanned value, which becomes mAttendeeId and starts QueryAttendeeRequest,
 * a GET to conferenceattendees/<id>. A 200 reply fills the detail panel. Any other status retries
 * with QueryAttendeeBy3rdPartyCodeRequest at conferenceattendees/thirdparty/<id>, and that task's
 * failure shows a toast. The Proceed menu item opens ActivityConferenceQrMerchantSignUpNRIC; an OK
 * result from it resets the screen for the next scan.
 */
package rms.printdaily.com.recipeapp.activity.conference.qrreg;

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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.ActivityQRScanner;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonAttendeeObject;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;

public class ActivityConferenceQrMerchantSignUp extends AppCompatActivity {

    private static final String TAG = "ConfQrRegister";

    /**
     * Set to the application context in onCreate; both request tasks use it to build their URL and
     * to show toasts.
     */
    private static Context context;
    /**
     * REQUEST_CODE and NRIC_REQUEST_CODE tell onActivityResult whether the result came from the
     * scanner or from the NRIC step.
     */
    private static final int REQUEST_CODE = 1;
    private static final int NRIC_REQUEST_CODE = 2;

    LinearLayout _pnlInstruction;
    LinearLayout _pnlAttendeeDetail;

    TextView _attendeeName, _attendeeNric,
             _attendeePhone, _attendeeEmail,
             _attendeeShortode, _attendeeSubmittedNric,
             _attendeeSubmittedBankStmt;

    Button _btnScan;

    /**
     * Empty until a scan succeeds. Both request tasks read it in field initializers, so it must be
     * set before a task is constructed, not merely before execute.
     */
    String mAttendeeId = "";

    private int currentApiVersion;
    private int flags;

    public ActivityConferenceQrMerchantSignUp() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();

        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK){
            // The scanner returns the scanned text as the intent's data URI, and toString gives
            // that text back.
            String id = data.getData().toString();

            mAttendeeId = id;

            // The task captures mAttendeeId when it is constructed, which is why the assignment
            // above comes first.
            new QueryAttendeeRequest(this).execute();

        }else if(requestCode == NRIC_REQUEST_CODE && resultCode == Activity.RESULT_OK){
            // An OK result from the NRIC step clears the details and shows the instructions again,
            // ready for the next attendee.
            resetScreen();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_conference_qrreg, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_proceed) {
            // Proceed does not check for a completed lookup; before any scan it forwards an empty
            // id, name and NRIC.
            Proceed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    private void SetFullScreen(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_conference_qrreg);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;

        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // The immersive flags need API 19, so older devices keep only the window's
        // FLAG_FULLSCREEN.
        if(currentApiVersion >= Build.VERSION_CODES.KITKAT)
        {

            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // The bars are hidden again whenever the fullscreen bit clears.
                            if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                            {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    private void InitControls(){
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // getSupportActionBar is non-null here because setSupportActionBar has just installed the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoBack();
            }
        });

        // Called after setSupportActionBar, so the title appears on the toolbar.
        setTitle("Scan Name Tag");

        _pnlInstruction = (LinearLayout) findViewById(R.id.pnl_instruction);

        _pnlAttendeeDetail = (LinearLayout) findViewById(R.id.pnl_attendee_detail);

        _attendeeName = (TextView) findViewById(R.id.attendee_name);
        _attendeeNric = (TextView) findViewById(R.id.attendee_nric);
        _attendeePhone = (TextView) findViewById(R.id.attendee_phone);
        _attendeeEmail = (TextView) findViewById(R.id.attendee_email);
        _attendeeShortode = (TextView) findViewById(R.id.attendee_shortcode);
        _attendeeSubmittedNric = (TextView) findViewById(R.id.attendee_submitted_nric);
        _attendeeSubmittedBankStmt = (TextView) findViewById(R.id.attendee_submitted_bankstmt);

        _btnScan = (Button) findViewById(R.id.btn_scan);

        _btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanQRCode();
            }
        });
    }

    private void InitData(){

    }

    private void Proceed(){

        // The keyboard is hidden before the next screen opens.
        hideSoftKeyboard();

        Intent myIntent = new Intent(ActivityConferenceQrMerchantSignUp.this, ActivityConferenceQrMerchantSignUpNRIC.class);
        Bundle bundle = new Bundle();
        // The NRIC and name are read from what is displayed, as filled by onPostSuccess or
        // onPostSuccess1, or empty after resetScreen.
        bundle.putString("attendeeId", mAttendeeId);//id
        bundle.putString("attendeeNric", _attendeeNric.getText().toString());
        bundle.putString("attendeeName", _attendeeName.getText().toString());

        myIntent.putExtras(bundle);
        startActivityForResult(myIntent, NRIC_REQUEST_CODE);

    }



    private void GoBack(){
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        // getCurrentFocus is null when no view has focus; with no window token available, there is
        // nothing to hide.
        if(getCurrentFocus()!=null)
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    private void scanQRCode(){
        hideSoftKeyboard();

        Intent intent = new Intent(ActivityConferenceQrMerchantSignUp.this, ActivityQRScanner.class);
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void resetScreen(){

        // Puts the screen back to its pre-scan state: the instructions are visible and every
        // detail field is empty.
        _pnlInstruction.setVisibility(View.VISIBLE);
        _pnlAttendeeDetail.setVisibility(View.GONE);

        _attendeeName.setText("");
        _attendeeNric.setText("");
        _attendeePhone.setText("");
        _attendeeEmail.setText("");
        _attendeeShortode.setText("");
        _attendeeSubmittedNric.setText("");
        _attendeeSubmittedBankStmt.setText("");
    }

    /**
     * Called from doInBackground on a worker thread, so the view updates are posted with
     * runOnUiThread. The two booleans show as "YES" or "NO".
     */
    private void onPostSuccess(final JsonAttendeeObject resObj){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                _pnlInstruction.setVisibility(View.GONE);
                _pnlAttendeeDetail.setVisibility(View.VISIBLE);

                _attendeeName.setText(resObj.fullName);
                _attendeeNric.setText(resObj.icNumber);
                _attendeePhone.setText(resObj.phone);
                _attendeeEmail.setText(resObj.email);
                _attendeeShortode.setText(resObj.smsShortCode);
                _attendeeSubmittedNric.setText(resObj.hasIcImage ? "YES" : "NO");
                _attendeeSubmittedBankStmt.setText(resObj.hasBankStatement ? "YES" : "NO");
            }
        });
    }

    /**
     * Reached for any non-200 reply to the id lookup. The retry reuses mAttendeeId, and the task
     * is started on the UI thread because AsyncTask.execute has to be called there.
     */
    private void onPostFailure(final JsonErrorObject resObj){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Not found by attendee id; retry the lookup as a third-party code
                new QueryAttendeeBy3rdPartyCodeRequest(ActivityConferenceQrMerchantSignUp.this).execute();
            }
        });
    }

    /**
     * Handles exceptions and empty bodies from both tasks. String.valueOf logs "null" when an
     * exception carries no message.
     */
    private void onPostFailure(final String errorMessage){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, "Failed to load Attendee details.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private class QueryAttendeeRequest extends AsyncTask<String, String, String> {

        /**
         * Built once, when the task is constructed, from the current mAttendeeId and the apiURL
         * string resource.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "conferenceattendees/" + mAttendeeId;
        /**
         * The token is read from preferences at construction and sent in the Authorization header
         * on every request from this task.
         */
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = "Getting Attendee Info...";

        private ProgressDialog dialog;

        QueryAttendeeRequest(ActivityConferenceQrMerchantSignUp view) {
            dialog = new ProgressDialog(view);
        }

        @Override
        protected void onPreExecute(){

            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // Only dismisses while the activity still exists and the dialog is still showing.
            if (!isDestroyed() && dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected String doInBackground(final String... args) {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream content = null;
            try{
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute( httpGet );
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                content = entity.getContent();

                InputStreamReader reader = new InputStreamReader(content);
                Gson gson = new GsonBuilder().create();

                // Only status 200 counts as success; every other status is parsed as an error
                // body.
                if (statusLine.getStatusCode() == HttpsURLConnection.HTTP_OK){
                    final JsonAttendeeObject jsonObj = gson.fromJson(reader, JsonAttendeeObject.class);
                    // Gson returns null for an empty body, which is reported as "Empty response"
                    // rather than shown as blank fields.
                    if (jsonObj != null) onPostSuccess(jsonObj);
                    else onPostFailure("Empty response");
                }else {
                    final JsonErrorObject jsonObj = gson.fromJson(reader, JsonErrorObject.class);
                    onPostFailure(jsonObj);
                }

                content.close();
            }
            catch(Exception ex){
                // Network, parsing and other errors end here; they show a toast and, unlike a
                // non-200 reply, do not trigger the third-party retry.
                onPostFailure(ex.getMessage());
            }
            finally {
                // The stream is closed and the client's connection manager is shut down on every
                // path, so each request uses its own client.
                if (content != null) {
                    try { content.close(); } catch (IOException ignored) { }
                }
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }


    private class QueryAttendeeBy3rdPartyCodeRequest extends AsyncTask<String, String, String> {

        /**
         * Same lookup under the thirdparty path; it is only started from
         * onPostFailure(JsonErrorObject).
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "conferenceattendees/thirdparty/" + mAttendeeId;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = "Getting Attendee Info...";

        private ProgressDialog dialog;

        QueryAttendeeBy3rdPartyCodeRequest(ActivityConferenceQrMerchantSignUp view) {
            dialog = new ProgressDialog(view);
        }

        @Override
        protected void onPreExecute(){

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
        protected String doInBackground(final String... args) {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream content = null;
            try{
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute( httpGet );
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                content = entity.getContent();

                InputStreamReader reader = new InputStreamReader(content);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == HttpsURLConnection.HTTP_OK){
                    final JsonAttendeeObject jsonObj = gson.fromJson(reader, JsonAttendeeObject.class);
                    // A successful third-party lookup fills the same detail fields as the id
                    // lookup, through onPostSuccess1.
                    if (jsonObj != null) onPostSuccess1(jsonObj);
                    else onPostFailure("Empty response");
                }else {
                    final JsonErrorObject jsonObj = gson.fromJson(reader, JsonErrorObject.class);
                    // A non-200 reply here is final: the server's error message is shown, with no
                    // further retry.
                    onPostFailure1(jsonObj);
                }

                content.close();
            }
            catch(Exception ex){
                // Exceptions go to the same toast as in the id lookup.
                onPostFailure(ex.getMessage());
            }
            finally {
                if (content != null) {
                    try { content.close(); } catch (IOException ignored) { }
                }
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Fills the views exactly as onPostSuccess does, posting to the UI thread from the third-party
     * task's worker thread.
     */
    private void onPostSuccess1(final JsonAttendeeObject resObj){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                _pnlInstruction.setVisibility(View.GONE);
                _pnlAttendeeDetail.setVisibility(View.VISIBLE);

                _attendeeName.setText(resObj.fullName);
                _attendeeNric.setText(resObj.icNumber);
                _attendeePhone.setText(resObj.phone);
                _attendeeEmail.setText(resObj.email);
                _attendeeShortode.setText(resObj.smsShortCode);
                _attendeeSubmittedNric.setText(resObj.hasIcImage ? "YES" : "NO");
                _attendeeSubmittedBankStmt.setText(resObj.hasBankStatement ? "YES" : "NO");
            }
        });
    }

    private void onPostFailure1(final JsonErrorObject resObj){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null error object, such as one parsed from an empty body, leaves the message
                // empty; the toast still shows the generic failure text.
                String message = resObj != null ? resObj.message : "";
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, "Failed to load Attendee details.\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

}
