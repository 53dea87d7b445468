package rms.printdaily.com.recipeapp.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.File;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperMisc;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;

/**
 * Uploads one media file in the background, after the screen has saved the record that points at
 * it. Extras: notifyId (progress notification id), objectId and objectType (the record the file
 * belongs to), mediaPath (local file) and azurePath (the relative storage path the record holds).
 * The file is sent with a PUT to the media store (localURL when SERVERMODE is 0, else blobURL)
 * under azurePath; the server links it to the records that hold that path.
 */
public class RmsBackgroundUploadService extends IntentService {
    private static final String TAG = "RmsBackgroundUpload";

    public RmsBackgroundUploadService() {
        super("RmsBackgroundUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        int notifyId = intent.getIntExtra("notifyId", HelperMisc.GetRandomNumber());
        String objectId = intent.getStringExtra("objectId");
        String objectType = intent.getStringExtra("objectType");
        String mediaPath = intent.getStringExtra("mediaPath");
        String azurePath = intent.getStringExtra("azurePath");

        new HelperPrefs(this);
        ShowNotification(notifyId, "Uploading media (" + objectType + ") ...", true);

        HttpClient httpClient = new DefaultHttpClient();
        try {
            File file = new File(mediaPath);
            String baseUrl = (HelperPrefs.GetPrefFloat("SERVERMODE") == 0.0F) ? getString(R.string.localURL) : getString(R.string.blobURL);

            HttpPut httpPut = new HttpPut(baseUrl + azurePath);
            httpPut.setHeader("Authorization", "basic " + HelperPrefs.GetPref("TOKEN"));
            httpPut.setEntity(new FileEntity(file, HelperMisc.GetMimeType(mediaPath)));

            HttpResponse response = httpClient.execute(httpPut);
            int statusCode = response.getStatusLine().getStatusCode();
            if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }

            if (statusCode == 200 || statusCode == 201) {
                onPostSuccess(objectType, azurePath);
                ShowNotification(notifyId, "Media uploaded.", false);
            } else {
                Log.e(TAG, "Upload of " + objectType + " " + objectId + " failed: HTTP " + statusCode);
                ShowNotification(notifyId, "Media upload failed (HTTP " + statusCode + ").", false);
            }
        } catch (Exception e) {
            Log.e(TAG, "Upload of " + objectType + " " + objectId + " failed: " + e.getMessage());
            ShowNotification(notifyId, "Media upload failed.\n" + e.getMessage(), false);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * The profile photo path is kept in prefs, so the profile shows the new photo from now on.
     */
    private void onPostSuccess(String objectType, String azurePath) {
        if ("profile".equals(objectType)) {
            HelperPrefs.SetPref("PROFILEIMAGE", azurePath);
        }
    }

    private void ShowNotification(int notifyId, String message, boolean inProgress) {
        String channelId = getString(R.string.channelId);
        NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationMgr == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.channelName), NotificationManager.IMPORTANCE_HIGH);
            notificationMgr.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setOngoing(inProgress)
                .setAutoCancel(!inProgress)
                .setProgress(inProgress ? 100 : 0, 0, inProgress);

        notificationMgr.notify(notifyId, notificationBuilder.build());
    }
}
