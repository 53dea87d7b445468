/*
 * Lets a user ask for a password reset by email. Clicking reset hides the keyboard, checks the
 * trimmed address, copies it into mEmail and starts ResetPasswordRequest. That task shows a
 * blocking progress dialog, posts the address as a form field and reports back through
 * onPostSuccess or one of the onPostFailure overloads. Those helpers are called from the
 * background thread and switch to the UI thread themselves, while onPostExecute only closes the
 * dialog. On HTTP 200 a toast confirms and the screen finishes; any other status or any exception
 * leaves the screen open with an error toast.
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

import butterknife.BindView;
import butterknife.ButterKnife;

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
 * Password reset request opened from the login screen. The email is posted form-encoded to
 * users/resetpassword (no token) and the screen closes on HTTP 200. Views are bound by
 * ActivityResetPassword_ViewBinding.
 */
public class ActivityResetPassword extends AppCompatActivity {

    private static final String TAG = "ResetPassword";
    /**
     * Shared by every instance. It is set to the application context in onCreate and again by each
     * request task, and the failure toasts use it.
     */
    private static Context context;

    @BindView(R.id.txt_email) EditText _email;
    @BindView(R.id.btn_reset) Button _buttonReset;
    @BindView(R.id.btn_back) Button _buttonBack;

    /**
     * Written on the UI thread just before a request starts. doInBackground and the success toast
     * read it, since the task is started without parameters.
     */
    String mEmail = "";

    private int currentApiVersion;
    private int flags;

    public ActivityResetPassword() {
        HelperLocale.updateConfig(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();

        // SetFullScreen calls setContentView, which must happen before ButterKnife.bind so the
        // bound views exist. Inside it, requestWindowFeature must come before setContentView.
        SetFullScreen();

        // Bind resources
        ButterKnife.bind(this);

        InitControls();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void SetFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_reset_password);

        currentApiVersion = Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // SYSTEM_UI_FLAG_IMMERSIVE exists from KitKat (API 19) on. The listener puts the flags
        // back whenever the system bars reappear, which shows up as the fullscreen bit being
        // cleared.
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
        _buttonReset.setOnClickListener((View view) -> Reset());
        _buttonBack.setOnClickListener((View view) -> finish());
    }

    private void Reset() {
        hideSoftKeyboard();

        String email = _email.getText().toString().trim();
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            _email.setError("A valid email is required.");
            return;
        }
        // Clears an error left over from an earlier failed attempt.
        _email.setError(null);

        mEmail = email;
        new ResetPasswordRequest(this).execute();
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    private void onPostSuccess() {
        runOnUiThread(() -> {
            Toast.makeText(ActivityResetPassword.this, "Password reset instructions have been sent to " + mEmail + ".", Toast.LENGTH_LONG).show();
            finish();
        });
    }

    private void onPostFailure(final JsonErrorObject resObj) {
        final String message = resObj != null ? resObj.message : null;
        runOnUiThread(() -> {
            // resObj is null when the error body is empty. The log then shows "null" and the toast
            // shows only its first line.
            Log.e(TAG, "" + message);
            Toast.makeText(context, "Password reset failed.\n" + (message != null ? message : ""), Toast.LENGTH_LONG).show();
        });
    }

    private void onPostFailure(final String errorMessage) {
        runOnUiThread(() -> {
            Log.e(TAG, "" + errorMessage);
            Toast.makeText(context, "Password reset failed.\n" + errorMessage, Toast.LENGTH_LONG).show();
        });
    }

    private class ResetPasswordRequest extends AsyncTask<String, String, String> {

        /**
         * Field initializers run before the constructor body, so this reads the static context
         * already set in onCreate.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "users/resetpassword";
        final String DIALOG_MSG = getString(R.string.processing) + "...";

        private ProgressDialog dialog;

        ResetPasswordRequest(ActivityResetPassword activity) {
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
            try {
                HttpPost httpPost = new HttpPost(SERVER_URL);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("email", mEmail));
                // The address is sent as a single field, email, in a UTF-8 form body.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                InputStream stream = entity.getContent();
                try {
                    InputStreamReader reader = new InputStreamReader(stream);
                    Gson gson = new GsonBuilder().create();

                    // Only the status decides the outcome, and on 200 the body is not read. Any
                    // other status is parsed as an error object, and a body that is not such JSON
                    // throws into the catch below.
                    if (statusLine.getStatusCode() == 200)
                        onPostSuccess();
                    else {
                        JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                        onPostFailure(resObj);
                    }
                } finally {
                    // Closes the response body whether or not parsing threw.
                    stream.close();
                }

            } catch (Exception ex) {
                // Network errors, parse errors and close errors all arrive here and are reported
                // as a plain message.
                onPostFailure(ex.getMessage());
            } finally {
                // Releases the client's connections on every path.
                httpClient.getConnectionManager().shutdown();
            }

            // Results reach the UI through the helper methods, so no value is returned.
            return null;
        }
    }
}
