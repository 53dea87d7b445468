/*
 * Collects a new account's name, email, username and password, checks them locally and sends them
 * to the server. Clicking sign up hides the keyboard and runs Validate. If that passes, it copies
 * the field values into the m* fields and starts SignUpRequest, which shows a blocking progress
 * dialog, posts five form fields and reports through onPostSuccess or an onPostFailure overload on
 * the UI thread. On HTTP 200 a toast tells the user to sign in and the screen finishes; otherwise
 * the form stays filled in and an error toast is shown.
 */
package rms.printdaily.com.recipeapp.activity;

import android.app.ProgressDialog;
import android.content.Context;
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
import rms.printdaily.com.recipeapp.object.JsonErrorObject;

/**
 * Sign-up form opened from the login screen. The account is posted form-encoded to
 * users/signup (no token, the user is not signed in yet) and the screen closes on HTTP 200.
 */
public class ActivitySignUp extends AppCompatActivity {

    private static final String TAG = "SignUp";

    /**
     * Static, and overwritten with the application context in onCreate and by each request task.
     * Failure toasts use it.
     */
    private static Context context = null;

    EditText _firstName = null;
    EditText _lastName = null;
    EditText _email = null;
    EditText _username = null;
    EditText _password1 = null;
    EditText _password2 = null;
    Button _btnSignUp = null;

    /**
     * A snapshot of the form taken on the UI thread just before a request. doInBackground reads
     * these because the task is started without parameters.
     */
    String mFirstName = "";
    String mLastName = "";
    String mEmail = "";
    String mUsername = "";
    String mPassword = "";

    private int currentApiVersion;
    private int flags;

    public ActivitySignUp() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_up);
        context = getApplicationContext();

        // SetFullScreen calls setContentView, so it must run before InitControls looks up the
        // views.
        SetFullScreen();
        InitControls();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void SetFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_signup);

        currentApiVersion = Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // Immersive mode needs API 19. The listener reapplies the flags whenever the fullscreen
        // bit is cleared, which happens when the system bars come back.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(flags);
                }
            });
        }
    }

    private void InitControls() {
        _firstName = (EditText) findViewById(R.id.txt_firstname);
        _lastName = (EditText) findViewById(R.id.txt_lastname);
        _email = (EditText) findViewById(R.id.txt_email);
        _username = (EditText) findViewById(R.id.txt_username);
        _password1 = (EditText) findViewById(R.id.txt_password1);
        _password2 = (EditText) findViewById(R.id.txt_password2);
        _btnSignUp = (Button) findViewById(R.id.btn_signup);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Non-null here because setSupportActionBar was just given the toolbar. The up arrow then
        // closes the screen through the navigation listener.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        _btnSignUp.setOnClickListener(v -> SignUp());
    }

    private void SignUp() {
        hideSoftKeyboard();

        // On a validation failure the form stays as typed, with error markers, and nothing is
        // sent.
        if (!Validate())
            return;

        mFirstName = _firstName.getText().toString().trim();
        mLastName = _lastName.getText().toString().trim();
        mEmail = _email.getText().toString().trim();
        mUsername = _username.getText().toString().trim();
        // The password is taken untrimmed, matching how Validate compares the two entries.
        mPassword = _password1.getText().toString();

        new SignUpRequest(this).execute();
    }

    /**
     * Every check runs even after one fails, so all bad fields are marked in one pass, and the
     * method returns false if any check failed. Errors are cleared first so a corrected field
     * loses its old marker. The last name is neither checked nor cleared.
     */
    private boolean Validate() {
        boolean b = true;

        _firstName.setError(null);
        _email.setError(null);
        _username.setError(null);
        _password1.setError(null);
        _password2.setError(null);

        if (_firstName.getText().toString().trim().equals("")) {
            _firstName.setError("First name is required.");
            b = false;
        }

        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(_email.getText().toString().trim()).matches()) {
            _email.setError("A valid email is required.");
            b = false;
        }

        if (_username.getText().toString().trim().equals("")) {
            _username.setError("Username is required.");
            b = false;
        }

        // Not trimmed, so a password made only of spaces counts as entered.
        if (_password1.getText().toString().equals("")) {
            _password1.setError("Password is required.");
            b = false;
        }

        // The comparison is exact: "abc " and "abc" do not match. If both are empty, the required
        // error above fires and this one does not.
        if (!_password1.getText().toString().equals(_password2.getText().toString())) {
            _password2.setError("Passwords do not match.");
            b = false;
        }

        return b;
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    private void onPostSuccess() {
        runOnUiThread(() -> {
            Toast.makeText(ActivitySignUp.this, "Sign up successful. You may now sign in.", Toast.LENGTH_LONG).show();
            finish();
        });
    }

    /**
     * Reads resObj.message directly, so it must be called with a non-null object. doInBackground
     * routes a null parse result to the String overload instead.
     */
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
            Log.e(TAG, String.valueOf(resObj.message));
            Toast.makeText(context, "Sign up failed.\n" + resObj.message, Toast.LENGTH_LONG).show();
        });
    }

    private void onPostFailure(final String errorMessage) {
        runOnUiThread(() -> {
            Log.e(TAG, "" + errorMessage);
            Toast.makeText(context, "Sign up failed.\n" + errorMessage, Toast.LENGTH_LONG).show();
        });
    }

    private class SignUpRequest extends AsyncTask<String, String, String> {

        /**
         * Field initializers run before the constructor body, so this uses the context set in
         * onCreate.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "users/signup";
        final String DIALOG_MSG = getString(R.string.processing) + "...";

        private ProgressDialog dialog;

        SignUpRequest(ActivitySignUp activity) {
            // The dialog is given the activity rather than the application context, because it has
            // to open a window.
            context = activity.getApplicationContext();
            dialog = new ProgressDialog(activity);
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
            // onPostSuccess posts finish() before this runs, so the activity may already be
            // destroyed; in that case the dismiss is skipped.
            if (!isDestroyed() && dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... strParam) {
            HttpClient httpClient = new DefaultHttpClient();
            // Declared outside the try so the finally block can close it even when parsing throws.
            InputStream stream = null;
            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
                nameValuePairs.add(new BasicNameValuePair("firstName", mFirstName));
                nameValuePairs.add(new BasicNameValuePair("lastName", mLastName));
                nameValuePairs.add(new BasicNameValuePair("email", mEmail));
                // The username is sent under the key loginId.
                nameValuePairs.add(new BasicNameValuePair("loginId", mUsername));
                nameValuePairs.add(new BasicNameValuePair("password", mPassword));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                stream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(stream);
                Gson gson = new GsonBuilder().create();

                // On 200 the body is not read; the status alone means success.
                if (statusLine.getStatusCode() == 200)
                    onPostSuccess();
                else {
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    // An empty body parses to null. In that case the status line text, such as
                    // "HTTP/1.1 409 Conflict", is shown instead.
                    if (resObj != null)
                        onPostFailure(resObj);
                    else
                        onPostFailure(statusLine.toString());
                }

            } catch (Exception ex) {
                // Any failure, including a body that is not the expected JSON, is reported by its
                // message.
                onPostFailure(ex.getMessage());
            } finally {
                // Close errors are ignored so they cannot replace the outcome already reported,
                // and the connection manager is still shut down.
                try {
                    if (stream != null) stream.close();
                } catch (Exception ignored) { }
                httpClient.getConnectionManager().shutdown();
            }

            // Results go through the helper methods, so onPostExecute receives null and only
            // closes the dialog.
            return null;
        }
    }
}
