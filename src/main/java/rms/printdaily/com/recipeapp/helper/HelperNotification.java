/*
 * Posts system notifications through NotificationManager for a context given at construction.
 * Plain messages use the channel and group named in string resources. Tagged messages map a tag to
 * a screen to open, then go either to a red siren channel for IoT alerts, which a stored mute time
 * can suppress, or to a blue channel for other tags, and they wake the screen. A work-progress
 * notification is posted under its tag and a fixed id, and Clear cancels that same tag and id
 * pair. On Android O and later each call registers its channel before notifying.
 */
package rms.printdaily.com.recipeapp.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.asset.issue.ActivityAssetCaseDetail;
import rms.printdaily.com.recipeapp.activity.ims.ezysite.ActivitySensorList;
import rms.printdaily.com.recipeapp.activity.orders.deliveryorder.ActivityDeliveryOrderManage;
import rms.printdaily.com.recipeapp.activity.orders.deliveryorder.approval.ActivityDeliveryOrderCreditLimitApproval;
import rms.printdaily.com.recipeapp.activity.orders.deliveryorderquickmode.approval.ActivityDOQMCreditLimitApproval;
import rms.printdaily.com.recipeapp.activity.orders.salesorder.ActivitySalesOrderManage;
import rms.printdaily.com.recipeapp.activity.orders.salesorder.approval.ActivitySalesOrderCreditLimitApproval;
import rms.printdaily.com.recipeapp.activity.services.casemanagement.ActivityAssetCaseNoteLog;
import rms.printdaily.com.recipeapp.activity.services.workorder.ActivityWorkOrderDetail;
import rms.printdaily.com.recipeapp.activity.services.workorder.ActivityWorkOrderDetailNotes;
import rms.printdaily.com.recipeapp.service.NotificationActionReceiver;

public class HelperNotification {
    /**
     * Supplies resources, system services, the package name and the Intent targets for every
     * method.
     */
    private Context mContext;
    /**
     * A fixed id shared by ShowWorkProgressNotification and Clear; together with a tag it
     * identifies one progress notification per tag.
     */
    private int mNotify = 99999;

    public HelperNotification(Context context) {
        mContext = context;
    }

    public void ShowNotification(String title, String messageBody) {
        // A random id in 0 to 1999996, so successive messages usually stack; two calls that draw
        // the same id replace one another.
        int notificationId = HelperMisc.GetRandomNumber();
        String channelId = mContext.getString(R.string.channelId);
        String channelName = mContext.getString(R.string.channelName);
        String notificationGrpId = mContext.getString(R.string.notifGroupId);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, channelId)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setGroup(notificationGrpId)
                .setGroupSummary(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setPriority(NotificationManager.IMPORTANCE_HIGH) ;

        NotificationManager notificationMgr;
        notificationMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. Registering an existing id again doesn't change
        // its sound or importance, so the settings of the first registration stay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationMgr.createNotificationChannel(notificationChannel);
        }
        notificationMgr.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Tags not listed in the switch leave i null, so the notification is posted with no tap
     * action. A null notifyTag throws NullPointerException at the switch.
     */
    public void ShowNotification(String title, String messageBody, String notifyTag, String tagId){
        int notificationId = HelperMisc.GetRandomNumber();

        Intent i = null;

        Bitmap warning = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_warning);
        Bitmap fileInfo = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_file_info);
        // Raw resource URIs for the two alert sounds, built from the package name so they resolve
        // to this app's res/raw files.
        Uri siren = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/siren");
        Uri moduleAlert = Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/modulealert");

        // Each case picks the screen for its tag and puts tagId under that tag's extra key; some
        // cases also add a fixed status or a direct flag.
        switch (notifyTag) {
            case "ASSETCASE" -> {
                i = new Intent(mContext, ActivityAssetCaseDetail.class);
                i.putExtra("logdeId", tagId);
            }
            case "ASSETCASENOTE" -> {
                i = new Intent(mContext, rms.printdaily.com.recipeapp.activity.asset.issue.ActivityAssetCaseNoteLog.class);
                i.putExtra("caseId", tagId);
            }
            case "SERVICECASE" -> {
                i = new Intent(mContext, rms.printdaily.com.recipeapp.activity.services.casemanagement.ActivityAssetCaseDetail.class);
                i.putExtra("logdeId", tagId);
            }
            case "SERVICECASENOTE" -> {
                i = new Intent(mContext, ActivityAssetCaseNoteLog.class);
                i.putExtra("caseId", tagId);
            }
            case "SERVICEWORK" -> {
                i = new Intent(mContext, ActivityWorkOrderDetail.class);
                i.putExtra("workId", tagId);
            }
            case "SERVICEWORKNOTE" -> {
                i = new Intent(mContext, ActivityWorkOrderDetailNotes.class);
                i.putExtra("workId", tagId);
            }
            case "IOTALERT" -> {
                i = new Intent(mContext, ActivitySensorList.class);
                i.putExtra("gatewayId", tagId);
                i.putExtra("gatewayDesc", "Alert");
            }
            case "SALES_ORDER" -> {
                i = new Intent(mContext, ActivitySalesOrderManage.class);
                i.putExtra("soId", tagId);
                i.putExtra("srlStatus", "SUBMITTED");
            }
            case "STOCK_REQUEST" -> {
                i = new Intent(mContext, rms.printdaily.com.recipeapp.activity.outletops.stockrequest.ActivityStockRequestManage.class);
                i.putExtra("srId", tagId);
                i.putExtra("srlStatus", "SUBMITTED");
            }
            case "SALES_ORDER_CREDIT_APPROVAL" -> {
                i = new Intent(mContext, ActivitySalesOrderCreditLimitApproval.class);
                i.putExtra("soId", tagId);
                i.putExtra("isDirect", "1");
            }
            case "DELIVERY_ORDER" -> {
                i = new Intent(mContext, ActivityDeliveryOrderManage.class);
                i.putExtra("doId", tagId);
            }
            case "DELIVERY_ORDER_CREDIT_APPROVAL" -> {
                i = new Intent(mContext, ActivityDeliveryOrderCreditLimitApproval.class);
                i.putExtra("doId", tagId);

                i.putExtra("isDirect", "1");
            }
            case "DOQM_CREDIT_APPROVAL" -> {
                i = new Intent(mContext, ActivityDOQMCreditLimitApproval.class);
                i.putExtra("doId", tagId);

                i.putExtra("isDirect", "1");
            }
        }

        NotificationManager notificationMgr;
        notificationMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder;

        // IoT alerts use channel000001 with the siren, a red light and a mute action; every other
        // tag uses channel000002.
        if (notifyTag.equals("IOTALERT")){
            int displayAlert = 1;
            //Check if set the mute notification
            HelperPrefs readPref = new HelperPrefs(mContext);
            String muteTime = readPref.GetPref("IOTALERTMUTEDATETIME");
            // Both strings are 12-digit yyyyMMddHHmm numbers, whose numeric order matches time
            // order, so a mute time at or after the current minute suppresses the alert. A null or
            // empty preference means no mute; a non-numeric value makes parseLong throw
            // NumberFormatException out of this method.
            if (muteTime != null && !muteTime.equals("")){
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                DateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
                String nowDateTime = df.format(cal.getTime());
                if (Long.parseLong(muteTime) >= Long.parseLong(nowDateTime)){
                    displayAlert = 0;
                }
            }
            if (displayAlert == 1){
                // When the button is pressed, NotificationActionReceiver gets this notification's
                // id and the MUTE action.
                Intent intentMute = new Intent(mContext, NotificationActionReceiver.class);
                intentMute.putExtra("notificationId", notificationId);
                intentMute.putExtra("action", "MUTE");
                // The request code is this notification's id, so each mute PendingIntent stays
                // separate and keeps its own notificationId.
                PendingIntent pendingIntentMute = PendingIntent.getBroadcast(mContext, notificationId, intentMute, PendingIntent.FLAG_UPDATE_CURRENT);

                notificationBuilder = new NotificationCompat.Builder(mContext, "channel000001")
                        .setPriority(NotificationManager.IMPORTANCE_HIGH)
                        .setSmallIcon(R.drawable.ic_warning)
                        .setLargeIcon(warning)
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setGroup("group000001")
                        .setSound(siren)
                        .setVibrate(new long[]{1000,1000,1000,1000,1000})
                        .setLights(Color.RED, 300, 1000)
                        .addAction(R.drawable.volume_off,"Manage Notification", pendingIntentMute)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));

                // From Android O on, the channel rather than the builder controls sound, light and
                // vibration, so the same settings are put on the channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Set the audio attributes as sonification and notification.
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();

                    NotificationChannel notificationChannel = new NotificationChannel("channel000001", "channel000001", NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.enableLights(true);
                    notificationChannel.setVibrationPattern(new long[]{1000,1000,1000,1000,1000 });
                    notificationChannel.enableVibration(true);
                    notificationChannel.setSound(siren, audioAttributes);

                    notificationMgr.createNotificationChannel(notificationChannel);
                }
            }
            else{
                //Alerts are muted, so no notification is shown
                return;
            }
        }
        else {
            notificationBuilder = new NotificationCompat.Builder(mContext, "channel000002")
                    .setPriority(NotificationManager.IMPORTANCE_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(R.drawable.app_logo)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(messageBody)
                    .setSound(moduleAlert)
                    .setGroup("group000002")
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setLights(Color.BLUE, 300, 1000)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));

            // Only these two tags get the file-info large icon.
            if (notifyTag.equals("SALES_ORDER") || notifyTag.equals("DELIVERY_ORDER")){
                notificationBuilder.setLargeIcon(fileInfo);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Set the audio attributes as sonification and notification.
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                NotificationChannel notificationChannel = new NotificationChannel("channel000002", "channel000002", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.enableLights(true);
                notificationChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                notificationChannel.enableVibration(true);
                notificationChannel.setSound(moduleAlert, audioAttributes);

                notificationMgr.createNotificationChannel(notificationChannel);
            }
        }

        if (i != null){
            // If the target screen is already on top it is reused, and any activities above an
            // existing instance are closed instead of a new copy being stacked.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A time-based action makes this Intent differ from earlier ones under filterEquals.
            // Because every call uses request code 1, FLAG_UPDATE_CURRENT would otherwise
            // overwrite the extras of a PendingIntent that an earlier notification still holds.
            i.setAction(Long.toString(System.currentTimeMillis()));

            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);
        }
        notificationMgr.notify(notificationId, notificationBuilder.build());

        //Switch on screen
        PowerManager powerMgr = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // This is reached only after a notification was posted. ACQUIRE_CAUSES_WAKEUP turns the
        // screen on, and the timed acquire releases the lock by itself after 15 seconds.
        PowerManager.WakeLock wakeLock = powerMgr.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "myapp:wakeLogTag");
        wakeLock.acquire(15000);
    }

    /**
     * Posts an ongoing notification that doesn't cancel on tap and shows an indeterminate progress
     * bar. A later call with the same tagId replaces it, and it stays until Clear is called with
     * that tagId.
     */
    public void ShowWorkProgressNotification(String tagId, String title, String messageBody){
        String channelId = mContext.getString(R.string.channelId);
        String channelName = mContext.getString(R.string.channelName);
        String notificationGrpId = mContext.getString(R.string.notifGroupId);

        Intent i = new Intent(mContext, ActivityWorkOrderDetail.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("workId", tagId);
        // The same time-based action as in ShowNotification, so this PendingIntent keeps its own
        // workId extra.
        i.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, channelId)
                .setPriority(NotificationManager.IMPORTANCE_HIGH)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.notification_icon)
                .setAutoCancel(false)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setGroup(notificationGrpId)
                .setGroupSummary(true)
                .setOngoing(true)
                .setProgress(100, 0, true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));

        NotificationManager notificationMgr;
        notificationMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationMgr.createNotificationChannel(notificationChannel);
        }
        notificationMgr.notify(tagId, mNotify, notificationBuilder.build());
    }

    /**
     * Cancels only the notification posted by ShowWorkProgressNotification for this tagId;
     * notifications from ShowNotification use random ids with no tag and are not affected.
     */
    public void Clear(String tagId){
        NotificationManager notificationMgr;
        notificationMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationMgr.cancel(tagId,mNotify);
    }
}
