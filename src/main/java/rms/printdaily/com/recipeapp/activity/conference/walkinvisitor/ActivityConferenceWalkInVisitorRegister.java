/*
 * Registers a walk-in visitor for a conference from a typed full name and mobile number, then
 * posts them to the server. The toolbar's proceed item asks for confirmation. Submit then
 * validates both fields, hides the keyboard and runs RegisterWalkInVisitorRequest. That task posts
 * the inputs with fixed filler fields and a source tag, and reports through onPostSuccess or an
 * onPostFailure overload on the UI thread. ValidateInput writes mAttendeeName and mAttendeePhone,
 * and the background task reads them, so validation must come before the request starts.
 */
package rms.printdaily.com.recipeapp.activity.conference.walkinvisitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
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
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;

public class ActivityConferenceWalkInVisitorRegister extends AppCompatActivity {

    TextView _attendeeName;
    TextView _attendeePhone;

    /**
     * Static and reassigned. onCreate stores the application context, and each request's
     * constructor stores it again; ProgressDialog gets the activity as its window context. Toasts
     * use whichever context is current.
     */
    private static Context context;
    private static final String TAG = "ConfWalkinReg";

    /**
     * Set in SetFullScreen; flags is kept so the visibility listener can apply the same immersive
     * set again.
     */
    private int currentApiVersion;
    private int flags;

    private static final int REQUEST_CODE = 1; // The request code

    /**
     * Field text captured by ValidateInput; the request sends these values rather than reading the
     * views from the background thread.
     */
    String mAttendeeName = "";
    String mAttendeePhone = "";
    /**
     * Sent as the conferenceId form field in every request.
     */
    String mConferenceId = "D58AAAD9-7A6D-442B-9B11-4FB08776AC4A";

    /**
     * Runs at object construction, before onCreate.
     */
    public ActivityConferenceWalkInVisitorRegister() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before a request is built, since RegisterWalkInVisitorRequest builds its URL
        // from this static field.
        context = getApplicationContext();

        // Includes setContentView, so it must come before InitControls looks up the views.
        SetFullScreen();

        InitControls();
        InitData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_conference_qrreg, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the proceed item is handled here; all others, home included, go to the superclass.
        if (id == R.id.action_proceed) {
            PromptSubmit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Same cancelled result as the toolbar arrow.
        GoBack();
    }

    private void SetFullScreen() {
        // Must come before setContentView, since window features can only be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_conference_walkinreg);

        // Check Current SDK Version
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        // Ensure that Flags is Immersive
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // Hide Navigation Buttons and Status bar
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {

            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Hides the system bars again whenever they reappear, using the stored flags.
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

        // Safe to dereference because the toolbar was set as the action bar just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack();
            }
        });

        setTitle("Walk-In Visitor Registration");

        _attendeeName = (TextView) findViewById(R.id.txt_fullname);
        _attendeePhone = (TextView) findViewById(R.id.txt_phone);
    }

    private void InitData() {

    }

    private void PromptSubmit() {
        // Submit runs only on Yes; No just closes the dialog.
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_logoff)
                .setTitle("Confirm Submit")
                .setMessage("Confirm Submit Walk-In Visitor Registration?")
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Submit();
                            }
                        }
                )
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    /**
     * Both checks run before returning, so both errors can show together. Example: an empty name
     * and phone "0123" set the name error, clear the phone error and return false.
     */
    private boolean ValidateInput() {
        boolean valid = true;
        mAttendeeName = _attendeeName.getText().toString();
        mAttendeePhone = _attendeePhone.getText().toString();

        if (mAttendeeName.isEmpty() || mAttendeeName.equals("")) {
            _attendeeName.setError("Visitor Full Name is required.");
            valid = false;
        } else {
            _attendeeName.setError(null);
        }

        if (mAttendeePhone.isEmpty() || mAttendeePhone.equals("")) {
            _attendeePhone.setError("Mobile Number is required.");
            valid = false;
        } else {
            _attendeePhone.setError("Mobile Number is required.");
            _attendeePhone.setError(null);
        }

        return valid;
    }

    private void Submit() {
        // Stops before any network work if a field is empty, leaving the error markers in place.
        if (!ValidateInput()) {
            return;
        }

        hideSoftKeyboard();

        // A fresh task is needed per submit because an AsyncTask can execute only once.
        RegisterWalkInVisitorRequest registerRequest = new RegisterWalkInVisitorRequest(this);
        registerRequest.execute();
    }

    private void GoBack() {
        // The caller receives a cancelled result with an empty intent.
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);

        // Skips hiding when nothing has focus, since there is no window token to pass.
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Posts the registration off the UI thread behind a non-cancellable progress dialog; its
     * generic parameters carry no data and doInBackground returns null.
     */
    private class RegisterWalkInVisitorRequest extends AsyncTask<String, String, String> {

        private ProgressDialog dialog;
        /**
         * Initialized before the constructor body runs, using the application context stored in
         * onCreate.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "conferenceattendees/register";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = "Registering Walk-In Visitor...";

        RegisterWalkInVisitorRequest(ActivityConferenceWalkInVisitorRegister activity) {
            // The static field keeps the application context for toasts, while the dialog below is
            // built on the activity itself because it needs a window.
            ActivityConferenceWalkInVisitorRegister.context = activity.getApplicationContext();
            dialog = new ProgressDialog(activity);
        }

        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // Back and outside touches cannot dismiss it; only onPostExecute does.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... args0) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httppost = new HttpPost(SERVER_URL);

                // Sends the stored token with a "basic " prefix.
                httppost.setHeader("Authorization", "basic " + TOKEN);

                List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                nameValuePairs.add(new BasicNameValuePair("conferenceId", mConferenceId));
                nameValuePairs.add(new BasicNameValuePair("name", mAttendeeName));
                nameValuePairs.add(new BasicNameValuePair("phone", mAttendeePhone));

                // Placeholder values for the remaining fields
                nameValuePairs.add(new BasicNameValuePair("nric", "-"));
                nameValuePairs.add(new BasicNameValuePair("email", "-"));
                nameValuePairs.add(new BasicNameValuePair("address", "-"));
                nameValuePairs.add(new BasicNameValuePair("postcode", "-"));

                // For special tag
                nameValuePairs.add(new BasicNameValuePair("sourceTag", "SPECIAL"));
                // Both source-tag fields are fixed, so every request from this screen carries the
                // same tag pair.
                nameValuePairs.add(new BasicNameValuePair("sourceTagPrefix", "SP"));

                // Form-encoded as UTF-8 so non-ASCII names survive.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = httpClient.execute(httppost);

                HttpEntity httpEntity = response.getEntity();
                StatusLine status = response.getStatusLine();

                InputStream jsonResponse = httpEntity.getContent();
                InputStreamReader reader = new InputStreamReader(jsonResponse);
                Gson gson = new GsonBuilder().create();

                // Only status 200 is treated as success; any other status is parsed as a JSON
                // error body.
                if (status.getStatusCode() == 200) {
                    onPostSuccess();
                } else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    // A usable message goes to the object overload. Otherwise the status line text
                    // is shown, for example "HTTP/1.1 500 Internal Server Error".
                    if (resObj != null && resObj.message != null) {
                        onPostFailure(resObj);
                    } else {
                        onPostFailure(status.toString());
                    }
                }

                jsonResponse.close();
            } catch (Exception e) {
                // Connection, parsing and I/O failures all arrive here with only the exception
                // message, which may be null.
                onPostFailure(e.getMessage());
            } finally {
                // Releases the client's connections whether or not the request succeeded.
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }

        protected void onPostExecute(final String response) {
            // Dismisses only if the activity still exists and the dialog is still up; there is no
            // context to restore, because the constructor kept the application context.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Clears both inputs after a success so the next visitor starts from empty fields.
     */
    private void resetScreen() {
        _attendeeName.setText("");
        _attendeePhone.setText("");
    }

    private void onPostSuccess() {
        // Called from the background thread, so the toast and field changes are posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(context, "Walk-In Visitor registered successfully.", Toast.LENGTH_LONG);
                toast.show();

                resetScreen();
            }
        });
    }

    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The only caller checks that resObj and its message are non-null first;
                // String.valueOf just converts it for the log.
                Log.e(TAG, String.valueOf(resObj.message));
                Toast toast = Toast.makeText(context, "Failed to register Walk-In Visitor.\n" + resObj.message, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // String.valueOf turns a null message into text, because Log.e does not accept
                // null.
                Log.e(TAG, String.valueOf(errorMessage));
                Toast toast = Toast.makeText(context, "Failed to register Walk-In Visitor.\n" + errorMessage, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }
}
