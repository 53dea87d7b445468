/*
 * Covers help, the launch-message screen, instance-id registration with the backend and the
 * notifications built by HelperNotification, all under Robolectric. Before each test setUp starts
 * Backend and fetches the NotificationManager. The notification tests read what was posted through
 * its shadow and fire each PendingIntent directly, as a tap would. They then follow the activity
 * it started, build that activity, and check what it changed or opened.
 */
package rms.printdaily.com.recipeapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.help.ActivityHelp;
import rms.printdaily.com.recipeapp.activity.ims.ActivityManageIoTNotification;
import rms.printdaily.com.recipeapp.activity.outletops.stockrequest.ActivityStockRequestManage;
import rms.printdaily.com.recipeapp.helper.HelperNotification;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import stubs.server.Store;

/** Help, the celebration screen, FCM registration and the notifications with their mute action. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    /**
     * The application context builds the intents and records activities started from
     * notifications, since no activity sends those.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager nm;

    @Before
    public void setUp() {
        Backend.start();
        // The shadow of this manager lists what HelperNotification posts and cancels.
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void helpListsTheQuestionsAndOpensAnAnswer() {
        // The intent ActivityMain sends for the "help" code.
        ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class, new Intent(app, ActivityHelp.class)).setup().get();
        ExpandableListView list = help.findViewById(R.id.list_help);
        // Six question groups; expanding group index 3 must show its question with steps numbered
        // from "1) ".
        assertEquals(6, list.getExpandableListAdapter().getGroupCount());
        list.expandGroup(3);
        // idle lets the list lay out the expanded children before their text is read.
        shadowOf(Looper.getMainLooper()).idle();
        String shown = Backend.texts(help.getWindow().getDecorView());
        assertTrue(shown, shown.contains(help.getString(R.string.how_to_create_new_recipe)));
        assertTrue(shown, shown.contains("1) " + help.getString(R.string.go_to_menu_manage_recipes)));
        // The about text belongs to another group, which stays collapsed, so only the expanded
        // group's children show.
        assertTrue(shown, !shown.contains(help.getString(R.string.about_recipe_app_desc)));
    }

    @Test
    public void mahaLaunchShowsTheMessage() {
        ActivityMaha maha = Robolectric.buildActivity(ActivityMaha.class).setup().get();
        maha.findViewById(R.id.btn_launch).performClick();
        // Launch hides its button and shows the message image in its place.
        assertEquals(View.GONE, maha.findViewById(R.id.btn_launch).getVisibility());
        assertEquals(View.VISIBLE, maha.findViewById(R.id.img_message).getVisibility());
    }

    @Test
    public void fcmInstanceIdIsRegisteredWithTheSignedInToken() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        shadowOf(login).getNextStartedActivity(); // the permission request every start makes
        ActivityLoginTest.signInToMain(login, "single", "single123");
        // The instance id comes in as the instanceId extra, and the activity sends it with the
        // token stored at sign-in.
        Robolectric.buildActivity(ActivityFCM.class, new Intent(app, ActivityFCM.class).putExtra("instanceId", "inst-42")).setup();
        // The registration reaches the db asynchronously, so the test polls until find returns it.
        Backend.await(() -> Backend.server.db.find("fcmregistrations", "instanceId", "inst-42") != null);
        JsonObject reg = Backend.server.db.find("fcmregistrations", "instanceId", "inst-42");
        // The TOKEN preference holds the session token from signing in as single, and the
        // registration must carry the same value.
        assertEquals(HelperPrefs.GetPref("TOKEN"), Store.str(reg, "token"));
        assertEquals("fcm_reg", Store.str(reg, "op"));
    }

    @Test
    public void muteActionOfAnIotAlertMutesLaterAlerts() throws Exception {
        new HelperNotification(app).ShowNotification("Chiller 2", "Temperature above 8C", "IOTALERT", "gw1");
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // An IOTALERT notification has a first action titled "Manage Notification".
        assertEquals("Manage Notification", n.actions[0].title.toString());
        // Sending the action's PendingIntent does what a tap would; after idling, the notification
        // has been cancelled.
        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // The settings screen is recorded on the application, because the action is not sent from
        // an activity.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityManageIoTNotification.class.getName(), settings.getComponent().getClassName());
        Robolectric.buildActivity(ActivityManageIoTNotification.class, settings).setup();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((RadioGroup) d.findViewById(R.id.mute_options)).check(R.id.mute_hour1);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        new HelperNotification(app).ShowNotification("Chiller 2", "Temperature above 8C", "IOTALERT", "gw1");
        // The same key gw1 posted again while muted adds no notification.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void stockRequestNotificationOpensTheStockRequest() throws Exception {
        new HelperNotification(app).ShowNotification("Stock request", "SR00001 submitted", "STOCK_REQUEST", "sr1");
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // getSavedIntent reads the intent inside the content PendingIntent without sending it; the
        // last argument of ShowNotification reaches it as the srId extra.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActivityStockRequestManage.class.getName(), open.getComponent().getClassName());
        assertEquals("sr1", open.getStringExtra("srId"));
    }
}
