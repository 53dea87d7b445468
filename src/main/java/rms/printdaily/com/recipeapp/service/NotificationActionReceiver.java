package rms.printdaily.com.recipeapp.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import rms.printdaily.com.recipeapp.activity.ims.ActivityManageIoTNotification;

/**
 * Handles the "Manage Notification" action of an alert. For "MUTE" it removes that alert
 * (extra notificationId) and opens the mute settings, where the user picks how long to mute.
 */
public class NotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("action");
        int notificationId = intent.getIntExtra("notificationId", -1);

        if ("MUTE".equals(action)) {
            NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationMgr != null && notificationId != -1) {
                notificationMgr.cancel(notificationId);
            }

            Intent i = new Intent(context, ActivityManageIoTNotification.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
