/*
 * Lets the signed-in user change their password: the old password and the new one typed twice are
 * checked on the device, then posted as a URL-encoded form to the server by a background task.
 * Save runs Validate, copies the fields into mOldPassword and mNewPassword, and starts
 * ChangePasswordRequest, which reads those fields on its worker thread. An HTTP 200 shows a
 * success toast and closes the screen through GoBack; any other status is parsed as a JSON error
 * and shown in a toast. SetFullScreen must run before InitControls because it sets the content
 * view that the controls are looked up in.
 */
package rms.printdaily.com.recipeapp.activity;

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

public class ActivityChangePassword extends AppCompatActivity {

    // constants
    private static final String TAG = "ChangePassword";

    // variables
    private static Context context = null;

    // activity controls
    EditText _oldPassword = null;
    EditText _newPassword1 = null;
    EditText _newPassword2 = null;
    Button _btnUpdate = null;

    // data
    String mOldPassword = "";
    String mNewPassword = "";

    // full screen
    private int currentApiVersion;
    private int flags;

    {
        // This instance initializer runs before onCreate, so HelperLocale.updateConfig is applied
        // before any string resource here is loaded.
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTitle(R.string.change_password);

        // The static context must be set before a request is built, because ChangePasswordRequest
        // reads it for SERVER_URL and the failure toasts use it.
        context = getApplicationContext();

        // SetFullScreen also calls setContentView, so it has to come before InitControls calls
        // findViewById.
        SetFullScreen();

        InitControls();

        InitData();

    }


    @Override
    public void onBackPressed() {
        GoBack();
    }

    private void SetFullScreen() {
        // requestWindowFeature must be called before setContentView, or Android throws when the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_change_password);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        // The flags are kept in a field so the listener below can apply the same immersive set
        // again.
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // Several of these flags, SYSTEM_UI_FLAG_IMMERSIVE among them, exist only from API 19, so
        // older devices keep just the window-level FLAG_FULLSCREEN.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {

            getWindow().getDecorView().setSystemUiVisibility(flags);

            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // When the system bars come back, for example after the user swipes
                            // from an edge, the fullscreen bit clears and the bars are hidden
                            // again.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    private void InitControls() {

        // get controls
        _oldPassword = (EditText) findViewById(R.id.txt_oldpwd);
        _newPassword1 = (EditText) findViewById(R.id.txt_newpwd1);
        _newPassword2 = (EditText) findViewById(R.id.txt_newpwd2);
        _btnUpdate = (Button) findViewById(R.id.btn_update);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack();
            }
        });

        _btnUpdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Save();
            }
        });

    }

    private void InitData() {

    }

    private void Save() {

        hideSoftKeyboard();

        // Validate also hides the keyboard, so a failed check still leaves the error hints
        // visible.
        if (!Validate())
            return;

        // The values are copied on the UI thread before the task starts, because doInBackground
        // reads these fields. Only the first new-password box is sent, since Validate already
        // required both boxes to match.
        mOldPassword = _oldPassword.getText().toString();
        mNewPassword = _newPassword1.getText().toString();

        ChangePasswordRequest request = new ChangePasswordRequest(this);
        request.execute();
    }

    private void GoBack() {
        Intent intent = new Intent();
        // The success path also ends here, so the caller gets RESULT_CANCELED with an empty intent
        // in both cases.
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Every check runs even after an earlier one fails, so all errors show at once. Example: old
     * empty, new1 "a", new2 "" sets "old required", then the "retype" error on new2, which the
     * mismatch check overwrites, and returns false.
     */
    private boolean Validate() {

        hideSoftKeyboard();

        boolean b = true;

        _oldPassword.setError(null);
        _newPassword1.setError(null);
        _newPassword2.setError(null);

        if (_oldPassword.getText().toString().equals("")) {
            _oldPassword.setError(getString(R.string.old_password_required));
            b = false;
        }

        if (_newPassword1.getText().toString().equals("")) {
            _newPassword1.setError(getString(R.string.new_password_required));
            b = false;
        }

        if (_newPassword2.getText().toString().equals("")) {
            _newPassword2.setError(getString(R.string.retype_new_password));
            b = false;
        }

        if (!_newPassword1.getText().toString().equals(_newPassword2.getText().toString())) {
            _newPassword2.setError(getString(R.string.new_passwords_do_not_match));
            b = false;
        }

        return b;
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);

        if (getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    0);
    }

    private void onPostSuccess() {

        // Called from doInBackground on the worker thread, so the toast and finish are posted to
        // the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ActivityChangePassword.this, getString(R.string.password_updated_successfully),
                        Toast.LENGTH_SHORT).show();
                GoBack();
            }
        });
    }

    private void onPostFailure(final JsonErrorObject resObj) {

        runOnUiThread(new Runnable() {
            public void run() {
                // String.valueOf logs "null" when the server error has no message; the toast
                // concatenation does the same.
                Log.e(TAG, String.valueOf(resObj.message));
                Toast.makeText(context, getString(R.string.failed_to_update_password) + "\n" + resObj.message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onPostFailure(final String errorMessage) {

        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, errorMessage);
                Toast.makeText(context, getString(R.string.failed_to_update_password) + "\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }


    //region ChangePasswordRequest class
    private class ChangePasswordRequest extends AsyncTask<String, String, String> {

        /**
         * These initializers run when the task is constructed on the UI thread in Save; the token
         * is read from preferences then, not when the request is sent.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "users/updatepasswordApp";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.update_password) + "...";

        private ProgressDialog dialog;


        ChangePasswordRequest(ActivityChangePassword activity) {
            // A ProgressDialog needs an activity context to show a window.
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
            // onPostExecute can run after the activity has finished, for example after
            // onPostSuccess called GoBack, so the dialog is dismissed only while the activity
            // still exists.
            if (!isDestroyed() && dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... strParam) {

            // create client
            HttpClient httpClient = new DefaultHttpClient();
            InputStream stream = null;
            try {

                // The result is always null; the outcome goes to onPostSuccess or onPostFailure,
                // called directly from this worker thread.
                HttpPost httpPost = new HttpPost(SERVER_URL);

                // set header
                httpPost.setHeader("Authorization", "basic " + TOKEN);

                // set form
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("oldPassword", mOldPassword));
                nameValuePairs.add(new BasicNameValuePair("newPassword", mNewPassword));
                // Both values are form-encoded as UTF-8 under the keys oldPassword and
                // newPassword.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                // send request
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                stream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(stream);
                Gson gson = new GsonBuilder().create();

                // Only exactly 200 counts as success, so a 201 or 204 takes the error branch; the
                // body is parsed only on that branch.
                if (statusLine.getStatusCode()==200) // success
                    onPostSuccess();
                else { // error
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    // Gson returns null for an empty body, so the raw status line, for example
                    // "HTTP/1.1 500 Internal Server Error", is shown instead.
                    if (resObj != null)
                        onPostFailure(resObj);
                    else
                        onPostFailure(statusLine.toString());
                }
                stream.close();

            } catch(Exception ex) {
                // Any exception, including network failures and JSON parse errors, reaches the
                // user as its toString text.
                onPostFailure(ex.toString());
            } finally {
                try {
                    if (stream != null)
                        stream.close();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                // The connection manager is shut down on every path, success or failure, which
                // frees the client's connections.
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }

    }
    // endregion
}
