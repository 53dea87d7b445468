/*
 * Registers the device's instance id with the server, then closes itself. onCreate reads the
 * instanceId extra and starts PostRequest, which shows a non-cancelable progress dialog and posts
 * a form with op fcm_reg, the stored TOKEN and the id. The parsed result or error is only logged.
 * onPostExecute dismisses the dialog and finishes the activity whatever the outcome.
 */
package rms.printdaily.com.recipeapp.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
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
import rms.printdaily.com.recipeapp.object.JsonResultObject;

public class ActivityFCM extends AppCompatActivity{
    private static final String TAG ="ActivityFCM";
    /**
     * Application context set in onCreate; PostRequest's field initializers read it, so it must be
     * set before the task is created.
     */
    private static Context context;
    String mInstanceId="";

    public ActivityFCM(){
        HelperLocale.updateConfig(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this.getApplicationContext();
        // Expects an instanceId extra; a missing extras bundle throws here.
        mInstanceId = getIntent().getExtras().getString("instanceId");
        new PostRequest(this).execute(mInstanceId);
    }

    /**
     * Left empty so back cannot close the screen; it closes itself when the request finishes.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Called from the background thread; it only logs, so no hop to the UI thread is needed.
     */
    private void onPostSuccess(final JsonResultObject resObj){
        Log.i(TAG, resObj.resultCode+" :: "+resObj.resultMessage);
    }

    private void onPostFailure(final JsonErrorObject resObj){
        Log.e(TAG, String.valueOf(resObj.message));
    }

    private void onPostFailure(final String errorMessage){
        // Concatenating with "" lets a null message be logged as the text null.
        Log.e(TAG, "" + errorMessage);
    }

    private class PostRequest extends AsyncTask<String,String,String> {

        HelperPrefs h = new HelperPrefs(context);

        public final String SERVER_URL = context.getString(R.string.apiURL);
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        public final String DIALOG_MSG = getString(R.string.registering_device)+"...";

        private ProgressDialog dialog;

        public PostRequest(Context ctx) {
            // The ProgressDialog uses the passed context so it can attach to an activity window.
            dialog = new ProgressDialog(ctx);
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
        protected void onPostExecute(final String result){
            if(!isDestroyed() && dialog.isShowing()){
                dialog.dismiss();
            }
            // Finishes whether registration succeeded or failed, since outcomes are only logged.
            ActivityFCM.this.finish();
        }

        @Override
        protected String doInBackground(String... args) {
            InputStream inputStream = null;
            HttpClient httpClient = new DefaultHttpClient();
            try{
                HttpPost httpPost = new HttpPost(SERVER_URL);
                List<NameValuePair> params = new ArrayList<NameValuePair>(2);
                params.add(new BasicNameValuePair("op", "fcm_reg"));
                params.add(new BasicNameValuePair("token", TOKEN));
                params.add(new BasicNameValuePair("instanceId", args[0]));
                // Sent as a URL-encoded form body with three fields.
                httpPost.setEntity(new UrlEncodedFormEntity(params));
                HttpResponse httpResponse = httpClient.execute(httpPost);

                HttpEntity httpEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                inputStream = httpEntity.getContent();
                Reader reader = new InputStreamReader(inputStream);

                Gson gson = new GsonBuilder().create();
                // A 200 status is parsed as a result object; other codes as an error object, or
                // reported by status line when the body parses to null.
                if(statusLine.getStatusCode()==200){
                    JsonResultObject resObj = gson.fromJson(reader, JsonResultObject.class);
                    onPostSuccess(resObj);
                }else{
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    if (resObj != null)
                        onPostFailure(resObj);
                    else
                        onPostFailure(statusLine.toString());
                }
            }
            catch(Exception ex){
                onPostFailure(ex.getMessage());
            }
            finally{
                // Shuts down the connection manager and closes the stream on every path, including
                // after an exception.
                httpClient.getConnectionManager().shutdown();
                if(inputStream!=null){
                    try{
                        inputStream.close();
                    }catch(Exception ignored){
                    }
                }
            }
            return null;
        }

    }
}
