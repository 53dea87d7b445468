/*
 * Collects front and back photos of an attendee's identity card and submits a merchant application
 * for that attendee over HTTP. Tapping either mask view opens the custom camera, and the request
 * code tells onActivityResult which image path to fill. The toolbar's submit item asks for
 * confirmation; Submit then checks that both photos exist, checks the storage quota and derives
 * blob paths for the server mode before starting ApplyMerchantRequest. That task PUTs the attendee
 * id and both blob paths: a 200 leads to onPostSuccess, and any other status falls back to
 * ApplyMerchantBy3rdPartyCodeRequest, which ends in onPostSuccess1 or onPostFailure1. Both success
 * handlers hand the images to RmsBackgroundUploadService, clear the paths and finish with
 * RESULT_OK, while back navigation finishes with RESULT_CANCELED.
 */
package rms.printdaily.com.recipeapp.activity.conference.qrreg;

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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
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
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.conference.ActivityCustomCamera;
import rms.printdaily.com.recipeapp.helper.HelperAzure;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperMisc;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.helper.HelperUpload;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.service.RmsBackgroundUploadService;

public class ActivityConferenceQrMerchantSignUpNRIC extends AppCompatActivity {

    /**
     * Shared static holder, set to the application context in onCreate and again in each task
     * constructor; it is used for toasts and for reading the API URL resource, and is never an
     * activity window.
     */
    private static Context context;
    private static final String TAG = "ConfQrRegNric";

    ImageView _imageFront, _imageBack;
    ImageView _imageFrontMask, _imageBackMask;
    TextView _attendeeName, _attendeeNric;
    /**
     * Filled from the launching intent's extras in InitData; mAttendeeId is also appended to both
     * endpoint URLs and sent as the id form field.
     */
    String mAttendeeId = "", mAttendeeName = "", mAttendeeNric = "";
    /**
     * Original camera file paths; an empty string means no photo yet, which Submit rejects.
     * onPostSuccess and onPostSuccess1 reset them to empty after starting the uploads.
     */
    String mNricImageFrontPath = "", mNricImageBackPath = "";
    /**
     * Remote blob paths derived in Submit from the local paths; they are sent as nricImageFront
     * and nricImageBack and passed to the upload service as azurePath.
     */
    String azureImageFrontPath = "", azureImageBackPath = "";

    private int currentApiVersion;
    /**
     * Immersive system UI flags, computed in SetFullScreen and reapplied by its visibility
     * listener.
     */
    private int flags;

    /**
     * Request codes passed to the camera activity; onActivityResult uses them to tell which side
     * of the card was captured.
     */
    private static final int REQUEST_CODE_FRONT = 1;
    private static final int REQUEST_CODE_BACK = 2;

    /**
     * The locale configuration is applied at construction, before onCreate inflates any layout or
     * reads string resources.
     */
    public ActivityConferenceQrMerchantSignUpNRIC() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before InitControls and before either task is created, since both read the
        // static context.
        context = getApplicationContext();
        // SetFullScreen also calls setContentView, so it has to run before InitControls does its
        // findViewById lookups; requestWindowFeature inside it must come before content is set.
        SetFullScreen();
        InitControls();
        InitData();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful camera returns are handled; a cancelled capture leaves the earlier path,
        // or the empty string, untouched.
        if (requestCode == REQUEST_CODE_FRONT && resultCode == RESULT_OK) {
            try {
                // The original path is what gets uploaded later; the compressed copy below is only
                // used for the on-screen preview.
                mNricImageFrontPath = data.getStringExtra("imagePath");

                //compress front
                Compressor compressor = new Compressor(this);
                File actualImage = new File(mNricImageFrontPath);
                // compressToFile writes a smaller copy. An IOException is shown as a toast, but
                // the path was already assigned above, so Submit will still accept this side.
                File compressedImage = compressor.compressToFile(actualImage);

                Picasso.get().load(compressedImage).into(_imageFront);
            } catch (IOException e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_CODE_BACK && resultCode == RESULT_OK) {
            try {
                // Same handling as the front image, filling the back path and preview.
                mNricImageBackPath = data.getStringExtra("imagePath");

                //compress back
                Compressor compressor = new Compressor(this);
                File actualImage = new File(mNricImageBackPath);
                File compressedImage = compressor.compressToFile(actualImage);

                Picasso.get().load(compressedImage).into(_imageBack);

            } catch (IOException e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that supplies the action_submit item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_conference_qrreg_nric, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_submit:
                // Submission goes through a confirmation dialog rather than starting directly.
                PromptSubmit();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onBackPressed() {
        // Hardware back behaves like the toolbar's up arrow: both report RESULT_CANCELED and
        // close.
        GoBack();
    }

    // [ METHODS ] ---------------------------------------------------------------------------------

    private void SetFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_conference_qrreg_nric);
        // The SDK level is stored so the immersive flags are only applied on KITKAT or later.
        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the system clears the fullscreen bit, for example after the user swipes
                    // the bars in, the full flag set is applied again so the screen returns to
                    // immersive mode.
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
        // getSupportActionBar returns the toolbar only because setSupportActionBar ran on the line
        // above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoBack();
            }
        });
        setTitle(getString(R.string.take_photo));

        _imageFront = (ImageView) findViewById(R.id.img_front);
        _imageBack = (ImageView) findViewById(R.id.img_back);

        _imageFrontMask = (ImageView) findViewById(R.id.img_front_mask);
        _imageBackMask = (ImageView) findViewById(R.id.img_back_mask);

        _attendeeName = (TextView) findViewById(R.id.attendee_name);
        _attendeeNric = (TextView) findViewById(R.id.attendee_nric);

        // The mask views over each photo take the taps; each opens the camera with its own request
        // code.
        _imageFrontMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeFrontPhoto();
            }
        });

        _imageBackMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeBackPhoto();
            }
        });

    }

    private void InitData() {

        // Requires the launching intent to carry attendeeId, attendeeName and attendeeNric extras;
        // a missing key yields null from getString.
        Bundle bundle = getIntent().getExtras();
        mAttendeeId = bundle.getString("attendeeId");
        mAttendeeName = bundle.getString("attendeeName");
        mAttendeeNric = bundle.getString("attendeeNric");

        _attendeeName.setText(mAttendeeName);
        _attendeeNric.setText(mAttendeeNric);

    }

    private void PromptSubmit() {
        // Only the yes button submits; the no button has a null listener, so the dialog simply
        // closes.
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_logoff)
                .setTitle("Confirm Submit")
                .setMessage("Confirm Submit Merchant Application?")
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Submit();
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    private void Submit() {

        // Both photos are required; with either path still empty the method stops before any quota
        // check or network call.
        if( mNricImageFrontPath.equals("") || mNricImageBackPath.equals("") ) {
            Toast.makeText(context, "You must take picture of MyKad first.",
                    Toast.LENGTH_LONG).show();
            return;
        } else {

            // create azure front blob id
            if(!mNricImageFrontPath.equals("")) {
                HelperAzure helperAzure = new HelperAzure(this, context);
                HelperUpload helperUpload = new HelperUpload();
                HelperPrefs helperPrefs = new HelperPrefs(context);

                // A quota failure stops submission before any blob path is assigned or any request
                // is sent.
                if (helperAzure.IsExceedQuota()) {
                    Toast.makeText(context, "Uploading new media is not possible as the Cloud Storage Quota has been used up. Please contact your admiminstrator for more info.",
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // SERVERMODE 0 builds a local blob path and 1 an Azure blob path, both under the
                // conference_prospect folder; any other value leaves azureImageFrontPath as it
                // was.
                if (HelperPrefs.GetPrefFloat("SERVERMODE") == 0) {
                    azureImageFrontPath = helperUpload.GetLocalBlobPath("conference_prospect", mNricImageFrontPath);
                } else if (HelperPrefs.GetPrefFloat("SERVERMODE") == 1) {
                    azureImageFrontPath = helperAzure.GetAzureBlobFilePath("conference_prospect", mNricImageFrontPath);
                }
            }

            // create azure back blob id
            if(!mNricImageBackPath.equals("")) {
                HelperAzure helperAzure = new HelperAzure(this, context);
                HelperUpload helperUpload = new HelperUpload();
                HelperPrefs helperPrefs = new HelperPrefs(context);

                // The back image repeats the quota check and the path selection independently, so
                // both blob paths are set before the request starts.
                if (helperAzure.IsExceedQuota()) {
                    Toast.makeText(context, "Uploading new media is not possible as the Cloud Storage Quota has been used up. Please contact your admiminstrator for more info.",
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (HelperPrefs.GetPrefFloat("SERVERMODE") == 0) {
                    azureImageBackPath = helperUpload.GetLocalBlobPath("conference_prospect", mNricImageBackPath);
                } else if (HelperPrefs.GetPrefFloat("SERVERMODE") == 1) {
                    azureImageBackPath = helperAzure.GetAzureBlobFilePath("conference_prospect", mNricImageBackPath);
                }
            }

            // The task reads the activity fields when it runs, so the blob paths must be assigned
            // above before execute is called.
            new ApplyMerchantRequest(ActivityConferenceQrMerchantSignUpNRIC.this).execute();
        }

    }




    private void GoBack() {
        // An empty intent is returned with RESULT_CANCELED so the caller knows no application was
        // submitted.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    private void takeFrontPhoto() {
        // ActivityCustomCamera is expected to return the captured file path in the imagePath
        // extra, which onActivityResult reads.
        startActivityForResult(new Intent(this, ActivityCustomCamera.class),
                REQUEST_CODE_FRONT);
    }

    private void takeBackPhoto() {
        startActivityForResult(new Intent(this, ActivityCustomCamera.class),
                REQUEST_CODE_BACK);
    }

    // [ SUBMIT ] ----------------------------------------------------------------------------------

    private class ApplyMerchantRequest extends AsyncTask<String, String, String> {
        /**
         * Built when the task object is created; the attendee id becomes the last path segment.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "conferenceattendees/applyasmerchant/" + mAttendeeId;
        /**
         * The token is read from preferences when the task is created and sent in the
         * Authorization header.
         */
        final String TOKEN = HelperPrefs.GetPref("TOKEN");

        final String DIALOG_MSG = "Submitting...";
        /**
         * Created in the constructor on the activity, shown in onPreExecute and dismissed in
         * onPostExecute.
         */
        private ProgressDialog dialog;

        ApplyMerchantRequest(ActivityConferenceQrMerchantSignUpNRIC activity) {
            // The ProgressDialog is built on this activity, because it needs an activity window.
            // The shared static context keeps only the application context for later toasts.
            // Field initializers such as SERVER_URL run before this body, so they read the
            // previous context.
            context = activity.getApplicationContext();
            dialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled by back or by an outside touch, so the user waits for
            // the request to finish.
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // The isDestroyed check avoids dismissing a dialog whose activity has already been
            // destroyed, which can happen after a success handler calls finish.
            if (!isDestroyed() && dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... strings) {
            // A new client is made for each request; its connection manager is shut down in the
            // outer finally whatever the outcome.
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpPut put = new HttpPut(SERVER_URL);

                //Add Authorization Token
                put.setHeader("Authorization", "basic " + TOKEN);

                // Form body of id, nricImageFront and nricImageBack, URL-encoded as the PUT
                // entity.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("id", mAttendeeId));
                nameValuePairs.add(new BasicNameValuePair("nricImageFront", azureImageFrontPath));
                nameValuePairs.add(new BasicNameValuePair("nricImageBack", azureImageBackPath));
                put.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(put);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                // The body is only parsed when the status is not 200; the inner finally closes the
                // stream either way.
                InputStream inputStream = entity.getContent();
                try {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    Gson gsonBuilder = new GsonBuilder().create();
                    // A 200 leads to onPostSuccess. Any other status parses the body as a
                    // JsonErrorObject and passes it to onPostFailure, which retries through the
                    // third-party endpoint.
                    if (statusLine.getStatusCode() == 200) {
                        onPostSuccess();
                    } else {
                        JsonErrorObject responseError = gsonBuilder.fromJson(inputStreamReader, JsonErrorObject.class);
                        onPostFailure(responseError);
                    }
                } finally {
                    inputStream.close();
                }

            } catch (Exception e) {
                // Network, stream or parsing errors skip the retry and go straight to the error
                // toast.
                onPostFailure( e.getMessage() );
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            // The result is unused; onPostExecute only dismisses the dialog.
            return null;
        }
    }

    /**
     * Called from the background thread, so all UI and service work is posted with runOnUiThread.
     */
    private void onPostSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Upload NRIC images
                if( !mNricImageFrontPath.equals("") ) {
                    // Each image gets its own service start with a fresh random notifyId;
                    // mediaPath is the original file and azurePath is the destination chosen in
                    // Submit.
                    Intent intent = new Intent(ActivityConferenceQrMerchantSignUpNRIC.this, RmsBackgroundUploadService.class);
                    intent.putExtra("notifyId", HelperMisc.GetRandomNumber());
                    intent.putExtra("objectId", mAttendeeId);
                    intent.putExtra("objectType", "conference_prospect");
                    intent.putExtra("mediaPath", mNricImageFrontPath);
                    intent.putExtra("azurePath", azureImageFrontPath);
                    startService(intent);
                    // Clearing the path means a repeated success call would not queue the same
                    // image again.
                    mNricImageFrontPath = "";
                }

                if( !mNricImageBackPath.equals("") ) {
                    Intent intent = new Intent(ActivityConferenceQrMerchantSignUpNRIC.this, RmsBackgroundUploadService.class);
                    intent.putExtra("notifyId", HelperMisc.GetRandomNumber());
                    intent.putExtra("objectId", mAttendeeId);
                    intent.putExtra("objectType", "conference_prospect");
                    intent.putExtra("mediaPath", mNricImageBackPath);
                    intent.putExtra("azurePath", azureImageBackPath);
                    startService(intent);
                    mNricImageBackPath = "";
                }

                Toast.makeText(ActivityConferenceQrMerchantSignUpNRIC.this,
                        "Application submitted successfully.", Toast.LENGTH_SHORT).show();

                // RESULT_OK tells the caller the application was accepted.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();

            }
        });
    }
    /**
     * The parsed error body is not shown here. A non-200 response from the first endpoint instead
     * starts ApplyMerchantBy3rdPartyCodeRequest with the same fields.
     */
    private void onPostFailure( final JsonErrorObject resObj ) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Retry the application through the third-party endpoint
                new ApplyMerchantBy3rdPartyCodeRequest(ActivityConferenceQrMerchantSignUpNRIC.this).execute();
            }
        });
    }
    /**
     * Handles exceptions from either task. String.valueOf keeps the log call working when the
     * exception message is null; the toast then shows the text null.
     */
    private void onPostFailure( final String errorMessage ) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, "Application submission failed.\n" + errorMessage,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Second attempt, made only after the first endpoint returns a non-200 status. It PUTs the
     * same form to the thirdparty path and has no further fallback.
     */
    private class ApplyMerchantBy3rdPartyCodeRequest extends AsyncTask<String, String, String> {
        /**
         * Evaluated before the constructor body runs, like the first task's URL, and with the
         * attendee id as the last segment.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "conferenceattendees/applyasmerchant/thirdparty/" + mAttendeeId;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");

        final String DIALOG_MSG = "Submitting...";
        private ProgressDialog dialog;

        ApplyMerchantBy3rdPartyCodeRequest(ActivityConferenceQrMerchantSignUpNRIC activity) {
            // As in ApplyMerchantRequest, only the application context is kept statically, while
            // the dialog is built on the activity window.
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
            if (!isDestroyed() && dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... strings) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpPut put = new HttpPut(SERVER_URL);

                //Add Authorization Token
                put.setHeader("Authorization", "basic " + TOKEN);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("id", mAttendeeId));
                nameValuePairs.add(new BasicNameValuePair("nricImageFront", azureImageFrontPath));
                nameValuePairs.add(new BasicNameValuePair("nricImageBack", azureImageBackPath));
                put.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(put);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                InputStream inputStream = entity.getContent();
                try {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    Gson gsonBuilder = new GsonBuilder().create();
                    // A 200 leads to onPostSuccess1, and any other status leads to onPostFailure1
                    // with the parsed error; exceptions fall back to the shared
                    // onPostFailure(String).
                    if (statusLine.getStatusCode() == 200) {
                        onPostSuccess1();
                    } else {
                        JsonErrorObject responseError = gsonBuilder.fromJson(inputStreamReader, JsonErrorObject.class);
                        onPostFailure1(responseError);
                    }
                } finally {
                    inputStream.close();
                }

            } catch (Exception e) {
                onPostFailure( e.getMessage() );
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }
    }
    /**
     * Same upload, clear and finish sequence as onPostSuccess, reached only through the
     * third-party endpoint.
     */
    private void onPostSuccess1() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Upload NRIC images
                if( !mNricImageFrontPath.equals("") ) {
                    Intent intent = new Intent(ActivityConferenceQrMerchantSignUpNRIC.this, RmsBackgroundUploadService.class);
                    intent.putExtra("notifyId", HelperMisc.GetRandomNumber());
                    intent.putExtra("objectId", mAttendeeId);
                    intent.putExtra("objectType", "conference_prospect");
                    intent.putExtra("mediaPath", mNricImageFrontPath);
                    intent.putExtra("azurePath", azureImageFrontPath);
                    startService(intent);
                    mNricImageFrontPath = "";
                }

                if( !mNricImageBackPath.equals("") ) {
                    Intent intent = new Intent(ActivityConferenceQrMerchantSignUpNRIC.this, RmsBackgroundUploadService.class);
                    intent.putExtra("notifyId", HelperMisc.GetRandomNumber());
                    intent.putExtra("objectId", mAttendeeId);
                    intent.putExtra("objectType", "conference_prospect");
                    intent.putExtra("mediaPath", mNricImageBackPath);
                    intent.putExtra("azurePath", azureImageBackPath);
                    startService(intent);
                    mNricImageBackPath = "";
                }

                Toast.makeText(ActivityConferenceQrMerchantSignUpNRIC.this,
                        "Application submitted successfully.", Toast.LENGTH_SHORT).show();

                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
    private void onPostFailure1( final JsonErrorObject resObj ) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // resObj is null-checked because Gson returns null for an empty body; the message
                // then prints as null in both the log and the toast.
                String message = resObj != null ? resObj.message : null;
                Log.e(TAG, String.valueOf(message));
                Toast.makeText(context, "Application submission failed.\n" + message,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

}
