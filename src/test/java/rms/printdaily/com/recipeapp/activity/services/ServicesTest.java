/*
 * Robolectric tests that drive the after-sales screens, case management and work orders, against
 * the backend started by setUp, whose database and blob store the tests seed and inspect directly.
 * Most tests follow the same path. They open a list from a main-menu intent, click a row, open the
 * activity that click started, wait for its text, and then act through menu items, buttons or
 * dialog buttons. They finish by asserting on stored records, toasts, started services or
 * notifications. Several tests register a failing route with Backend.server.on before opening a
 * screen, so they can check how it reports errors. Robolectric does not return activity results on
 * its own, so the tests pass them back with receiveResult.
 */
package rms.printdaily.com.recipeapp.activity.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rms.printdaily.com.recipeapp.activity.asset.AssetTest.*;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.services.casemanagement.*;
import rms.printdaily.com.recipeapp.activity.services.workorder.*;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import stubs.server.Server;
import stubs.server.Store;

/** After-sales: case management and work orders, from the main menu's after-sales group, signed in as admin. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Runs before every test. The tests depend on the seed state that follows, such as case cs1
     * with status New and no officer, and work order wo1 with process pr1.
     */
    @Before
    public void setUp() { Backend.start(); }

    /**
     * Looks up one record by collection and id in the server's database, for assertions through
     * Store.str or for seeding extra data into it.
     */
    static JsonObject rec(String col, String id) { return Backend.server.db.get(col, id); }

    /**
     * Idles the main looper before reading the menu, so that menu changes queued after a load have
     * been applied when the assign item's visibility is read.
     */
    static boolean assignShown(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_assign).isVisible();
    }

    /**
     * Assumes the first row of the case list is CS00001. It returns only after the detail screen
     * shows that case's text, so callers get a loaded cs1.
     */
    ActivityAssetCaseDetail openCase(ActivityAssetCaseMgmtList list) {
        awaitRow(list, R.id.detail_list, "CS00001");
        clickRow(list, R.id.detail_list, 0);
        ActivityAssetCaseDetail d = open(ActivityAssetCaseDetail.class, shadowOf(list).getNextStartedActivity());
        awaitText(d, "Fan noise");
        return d;
    }

    @Test
    public void caseIsAssignedToAnOfficerAndNotesAreKept() {
        // The list is opened from the intent that the after-sales case-management menu button
        // produces.
        ActivityAssetCaseMgmtList list = open(ActivityAssetCaseMgmtList.class, fromMenu(R.id.btn_aftersales_casemgmt));
        ActivityAssetCaseDetail d = openCase(list);
        assertTrue(assignShown(d));   // no officer yet
        // The chat item opens the note log for the case, where a note is sent and then listed.
        shadowOf(d).clickMenuItem(R.id.action_chat);
        ActivityAssetCaseNoteLog notes = open(ActivityAssetCaseNoteLog.class, shadowOf(d).getNextStartedActivity());
        ((EditText) notes.findViewById(R.id.txt_input)).setText("Called the customer");
        // Sending must append the note and keep the existing ones; the seeded note is checked to
        // be still present next.
        notes.findViewById(R.id.btn_send).performClick();
        awaitRow(notes, R.id.detail_list, "Called the customer");
        assertTrue(rows(notes.findViewById(R.id.detail_list)).contains("Noise started yesterday."));
        // The intent is kept so that the assign screen's result can later be handed back to the
        // detail screen.
        shadowOf(d).clickMenuItem(R.id.action_assign);
        Intent a = shadowOf(d).getNextStartedActivity();
        ActivityAssetCaseAssignCso assign = open(ActivityAssetCaseAssignCso.class, a);
        Spinner users = assign.findViewById(R.id.dd_user);
        // Waits until the officer list has loaded both of its entries. Selecting position 1 is
        // what leads to u-tech being stored as the officer below.
        Backend.await(() -> users.getAdapter() != null && users.getAdapter().getCount() == 2);
        users.setSelection(1);
        shadowOf(assign).clickMenuItem(R.id.action_save);
        // Saving both finishes with RESULT_OK and updates cs1's status and officer id on the
        // server.
        Backend.await(assign::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(assign).getResultCode());
        assertEquals("Assigned", Store.str(rec("servicecases", "cs1"), "status"));
        assertEquals("u-tech", Store.str(rec("servicecases", "cs1"), "customerServiceUserId"));
        // Handing back the result makes the detail screen show the officer's name and hide the
        // assign item, since the case now has an officer.
        shadowOf(d).receiveResult(a, Activity.RESULT_OK, null);
        awaitText(d, "Tech Support");
        assertFalse(assignShown(d));
        // With cs1 assigned, the unassigned filter must leave the list with no rows.
        shadowOf(list).clickMenuItem(R.id.action_show_unassigned);
        Backend.await(() -> ((androidx.recyclerview.widget.RecyclerView) list.findViewById(R.id.detail_list)).getAdapter().getItemCount() == 0);
    }

    @Test
    public void caseConvertsToAnOpenWorkOrder() {
        ActivityAssetCaseDetail d = openCase(open(ActivityAssetCaseMgmtList.class, fromMenu(R.id.btn_aftersales_casemgmt)));
        // The update item opens the manage screen. Its convert button asks for confirmation, which
        // yes() accepts.
        shadowOf(d).clickMenuItem(R.id.action_update);
        ActivityAssetCaseManage m = open(ActivityAssetCaseManage.class, shadowOf(d).getNextStartedActivity());
        m.findViewById(R.id.btn_convert_case).performClick();
        yes();
        Backend.await(m::isFinishing);
        // Converting marks the case Converted and must create a work order, which appears as
        // WO00002 with the case's equipment.
        assertEquals("Converted", Store.str(rec("servicecases", "cs1"), "status"));
        ActivityWorkOrderList wl = open(ActivityWorkOrderList.class, fromMenu(R.id.btn_aftersales_workorder));
        awaitRow(wl, R.id.detail_list, "WO00002");
        assertTrue(rows(wl.findViewById(R.id.detail_list)).contains("Combi Oven"));
    }

    @Test
    public void caseAndWorkOrderMediaShowAnUploadedVideoWithItsPicture() {
        // Stores bytes at the blob path the media record names, so that a request for this media's
        // file finds content.
        Backend.server.blobs.put("c1/case/clip.mp4", new byte[]{0, 0, 0, 24});   // uploaded
        // One video media record is attached to cs1's media array and also stored for work order
        // wo1.
        JsonObject video = Store.obj("id", "m-clip", "mediaType", "video", "mediaFile", "c1/case/clip.mp4", "remarks", "Fan clip");
        Store.arr(rec("servicecases", "cs1"), "asServiceCaseMedias").add(video);
        // deepCopy keeps the workId added here off the entry already placed in the case's array.
        Backend.server.db.col("workmedias").add(Store.set(video.deepCopy(), "workId", "wo1"));
        // This case list and detail are the asset-side issue screens, separate classes from the
        // after-sales ones opened later in this test.
        Activity cases = open(rms.printdaily.com.recipeapp.activity.asset.issue.ActivityAssetCaseList.class, fromMenu(R.id.btn_asset_case));
        clickRow(cases, R.id.detail_list, 0);
        Activity issue = open(rms.printdaily.com.recipeapp.activity.asset.issue.ActivityAssetCaseDetail.class, shadowOf(cases).getNextStartedActivity());
        awaitRow(issue, R.id.detail_list, "Fan clip");
        // The media row is expected at adapter position 1 of the detail list.
        ImageView picture = ((RecyclerView) issue.findViewById(R.id.detail_list)).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image_thumbnail);
        Backend.await(() -> {   // Picasso batches its results on a delay
            // Each poll moves the main looper clock forward 250 ms so that delayed deliveries can
            // run. It then checks whether the thumbnail holds a bitmap 16 pixels wide.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return picture.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 16;
        });
        // The same media must also be listed in the after-sales case detail and in the work
        // order's media screen.
        awaitRow(openCase(open(ActivityAssetCaseMgmtList.class, fromMenu(R.id.btn_aftersales_casemgmt))), R.id.detail_list, "Fan clip");
        ActivityWorkOrderList wl = open(ActivityWorkOrderList.class, fromMenu(R.id.btn_aftersales_workorder));
        clickRow(wl, R.id.detail_list, 0);
        ActivityWorkOrderDetail d = open(ActivityWorkOrderDetail.class, shadowOf(wl).getNextStartedActivity());
        awaitText(d, "Astoria / Plus4You");
        d.findViewById(R.id.btn_medias).performClick();
        awaitRow(open(ActivityWorkOrderDetailMedias.class, shadowOf(d).getNextStartedActivity()), R.id.detail_list, "Fan clip");
    }

    @Test
    public void workOrderWorkIsTimedNotedAndPhotographed() throws Exception {
        ActivityWorkOrderList wl = open(ActivityWorkOrderList.class, fromMenu(R.id.btn_aftersales_workorder));
        clickRow(wl, R.id.detail_list, 0);
        ActivityWorkOrderDetail d = open(ActivityWorkOrderDetail.class, shadowOf(wl).getNextStartedActivity());
        awaitText(d, "Astoria / Plus4You");
        // The start-work button is shown only once the detail has finished its loads, so the test
        // waits for it before clicking.
        Backend.await(() -> d.findViewById(R.id.btn_startwork).isShown());
        // start work on Inspection
        d.findViewById(R.id.btn_startwork).performClick();
        // The intent is kept so the process screen's result can be delivered back to the detail
        // below.
        Intent s = shadowOf(d).getNextStartedActivity();
        ActivityWorkOrderDetailProcesses p = open(ActivityWorkOrderDetailProcesses.class, s);
        awaitRow(p, R.id.detail_list, "Cleaning");
        // Row 0 of the process list is the process that the detail later reports as INSPECTION.
        // Confirming it starts the timer and sets wo1 IN PROGRESS.
        clickRow(p, R.id.detail_list, 0);
        yes();
        Backend.await(p::isFinishing);
        assertEquals("IN PROGRESS", Store.str(rec("serviceworks", "wo1"), "status"));
        shadowOf(d).receiveResult(s, Activity.RESULT_OK, null);
        // After the result is delivered, the detail swaps start for stop and names the process
        // that is running.
        Backend.await(() -> d.findViewById(R.id.btn_stopwork).isShown());
        awaitText(d, "INSPECTION");
        // stop it with a remark
        d.findViewById(R.id.btn_stopwork).performClick();
        ActivityWorkOrderDetailProcesses stop = open(ActivityWorkOrderDetailProcesses.class, shadowOf(d).getNextStartedActivity());
        // The stop list's rows carry the worker's name, and only the running process is offered.
        awaitRow(stop, R.id.detail_list, "Admin User");
        assertFalse(rows(stop.findViewById(R.id.detail_list)).contains("Cleaning"));   // only the process being worked on
        // Clicking the running process opens a remarks dialog; its positive button stops the work.
        clickRow(stop, R.id.detail_list, 0);
        AlertDialog remarks = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) remarks.findViewById(R.id.dialogInput)).setText("Valve replaced");
        remarks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(stop::isFinishing);
        // The time log for wo1 must now hold the remark and an end time.
        JsonObject log = Backend.server.db.find("timelogs", "workId", "wo1");
        assertEquals("Valve replaced", Store.str(log, "remarks"));
        assertNotNull(Store.str(log, "endTime"));
        // the time log summary counts it
        d.findViewById(R.id.btn_timelog).performClick();
        ActivityWorkOrderDetailTimeLogs tl = open(ActivityWorkOrderDetailTimeLogs.class, shadowOf(d).getNextStartedActivity());
        // The summary lists the worker's name in upper case.
        awaitRow(tl, R.id.detail_list, "ADMIN USER");
        // notes
        d.findViewById(R.id.btn_notes).performClick();
        ActivityWorkOrderDetailNotes n = open(ActivityWorkOrderDetailNotes.class, shadowOf(d).getNextStartedActivity());
        // With an empty input, sending only shows this toast.
        n.findViewById(R.id.btn_send).performClick();
        assertEquals("Please enter some message first.", ShadowToast.getTextOfLatestToast());
        ((EditText) n.findViewById(R.id.txt_input)).setText("Customer signed off");
        n.findViewById(R.id.btn_send).performClick();
        awaitRow(n, R.id.detail_list, "Customer signed off");
        // The stored note is tied to wo1 through its workId.
        assertEquals("wo1", Store.str(Backend.server.db.find("notes", "remarks", "Customer signed off"), "workId"));
        // a photo from the gallery
        d.findViewById(R.id.btn_medias).performClick();
        ActivityWorkOrderDetailMedias m = open(ActivityWorkOrderDetailMedias.class, shadowOf(d).getNextStartedActivity());
        // The photo item opens a source-choice dialog. The gallery choice starts an activity whose
        // result is answered here with the temp file's Uri.
        shadowOf(m).clickMenuItem(R.id.action_photo);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_gallery).performClick();
        File photo = File.createTempFile("valve", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // After a picture arrives, a remarks dialog asks for its caption before the media is
        // saved.
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.dialogInput)).setText("Old valve");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitRow(m, R.id.detail_list, "Old valve");
        // The upload service intent must match the saved media record: its objectId is the
        // record's id, its azurePath is the record's mediaFile, and its mediaPath is the picked
        // file's path.
        JsonObject media = Backend.server.db.find("workmedias", "remarks", "Old valve");
        Intent upload = shadowOf(m).getNextStartedService();
        assertEquals(Store.str(media, "id"), upload.getStringExtra("objectId"));
        assertEquals(Store.str(media, "mediaFile"), upload.getStringExtra("azurePath"));
        assertEquals(photo.getPath(), upload.getStringExtra("mediaPath"));
    }

    @Test
    public void aWorkOrderPhotoTakenWhileTheScreenIsRecreatedIsUploaded() {
        ActivityWorkOrderList wl = open(ActivityWorkOrderList.class, fromMenu(R.id.btn_aftersales_workorder));
        clickRow(wl, R.id.detail_list, 0);
        ActivityWorkOrderDetail d = open(ActivityWorkOrderDetail.class, shadowOf(wl).getNextStartedActivity());
        d.findViewById(R.id.btn_medias).performClick();
        Intent i = shadowOf(d).getNextStartedActivity();
        // Registers an activity that accepts ACTION_IMAGE_CAPTURE in the default category, so the
        // screen's camera intent resolves in Robolectric's package manager.
        ComponentName camera = new ComponentName("camera", "camera.Capture");
        shadowOf(d.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(d.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // The screen is built with an ActivityController rather than open(), because the test
        // needs recreate() on it.
        ActivityController<ActivityWorkOrderDetailMedias> c = Robolectric.buildActivity(ActivityWorkOrderDetailMedias.class, i).setup();
        shadowOf(c.get()).clickMenuItem(R.id.action_photo);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_camera).performClick();
        Intent shot = shadowOf(c.get()).getNextStartedActivity();
        // The output Uri the screen gave the camera. With a null result intent, this Uri is the
        // only link to the photo.
        Uri photo = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        c.recreate();   // the system recreates the screen while the camera app is open
        // recreate() replaces the activity instance, so the new one must be fetched from the
        // controller before the result is delivered to it.
        ActivityWorkOrderDetailMedias m = c.get();
        shadowOf(m).receiveResult(shot, Activity.RESULT_OK, null);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.dialogInput)).setText("Gauge reading");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitRow(m, R.id.detail_list, "Gauge reading");
        // The upload must point at the file named in the camera's output Uri. That shows the
        // screen kept that Uri across recreation.
        assertEquals(photo.getLastPathSegment(), new File(shadowOf(m).getNextStartedService().getStringExtra("mediaPath")).getName());
    }

    @Test
    public void workOrderOpensWhenTheWorkInProgressCheckAnswersAnErrorWithoutBody() {
        // The work-in-progress check for wo1 fails with 404 and a JSON null body.
        Backend.server.on("GET", "serviceworktimelogs/workinprogress/wo1", r -> { throw new Server.Fail(404, JsonNull.INSTANCE); });
        ActivityWorkOrderList wl = open(ActivityWorkOrderList.class, fromMenu(R.id.btn_aftersales_workorder));
        clickRow(wl, R.id.detail_list, 0);
        ActivityWorkOrderDetail d = open(ActivityWorkOrderDetail.class, shadowOf(wl).getNextStartedActivity());
        awaitText(d, "Astoria / Plus4You");
        Dialog check = ShadowDialog.getLatestDialog();   // the work-in-progress check, started once the order loaded
        // The test waits for the check's dialog to close. The detail must then treat the failure
        // as no work in progress, rather than finishing.
        Backend.await(() -> !check.isShowing());
        assertTrue(d.findViewById(R.id.btn_startwork).isShown());   // no work in progress: work can start
        assertFalse(d.findViewById(R.id.btn_stopwork).isShown());
        assertFalse(d.isFinishing());
    }

    @Test
    public void failedListLoadsAreReportedAndLeaveTheSearchUsable() {
        // The open-cases load fails with 401 and no body. The list must still report it with a
        // toast that starts with the loading_failed string.
        Backend.server.on("GET", "servicecases/casemanagement/open", r -> { throw new Server.Fail(401, JsonNull.INSTANCE); });
        ActivityAssetCaseMgmtList cases = open(ActivityAssetCaseMgmtList.class, fromMenu(R.id.btn_aftersales_casemgmt));
        Backend.await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(cases.getString(R.string.loading_failed)));
        Intent i = fromMenu(R.id.btn_aftersales_workorder);
        // Order matters here: the stored token is replaced after the menu intent is obtained and
        // before the work order list opens.
        HelperPrefs.SetPref("TOKEN", "expired");   // the session has ended: the load is refused
        ActivityWorkOrderList wl = open(ActivityWorkOrderList.class, i);
        Backend.await(() -> ShadowToast.getTextOfLatestToast().contains("Authorization has been denied"));
        // A search typed into a list whose load failed must not finish the screen.
        wl.onQueryTextChange("WO");
        assertFalse(wl.isFinishing());
    }

    @Test
    public void workOrderNotesKeepTextBeyondLatin1() {
        ActivityWorkOrderList wl = open(ActivityWorkOrderList.class, fromMenu(R.id.btn_aftersales_workorder));
        clickRow(wl, R.id.detail_list, 0);
        ActivityWorkOrderDetail d = open(ActivityWorkOrderDetail.class, shadowOf(wl).getNextStartedActivity());
        d.findViewById(R.id.btn_notes).performClick();
        ActivityWorkOrderDetailNotes n = open(ActivityWorkOrderDetailNotes.class, shadowOf(d).getNextStartedActivity());
        ((EditText) n.findViewById(R.id.txt_input)).setText("Pelanggan puas – 客户已签收");
        n.findViewById(R.id.btn_send).performClick();
        awaitRow(n, R.id.detail_list, "客户已签收");
        assertEquals("wo1", Store.str(Backend.server.db.find("notes", "remarks", "Pelanggan puas – 客户已签收"), "workId"));
    }

    /**
     * Looks up the notification posted with tag "wo1" and id 99999 through the given activity's
     * notification manager; the result is null when there is none.
     */
    static Object workInProgressNotification(Activity a) {
        return shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("wo1", 99999);
    }

    @Test
    public void aFailedStartShowsNoWorkInProgressNotification() {
        // Only the start call for process pr1 fails, with 503 and a message body.
        Backend.server.on("POST", "serviceworktimelogs/startwork/pr1", r -> { throw new Server.Fail(503, "Service unavailable"); });
        ActivityWorkOrderList wl = open(ActivityWorkOrderList.class, fromMenu(R.id.btn_aftersales_workorder));
        clickRow(wl, R.id.detail_list, 0);
        ActivityWorkOrderDetail d = open(ActivityWorkOrderDetail.class, shadowOf(wl).getNextStartedActivity());
        Backend.await(() -> d.findViewById(R.id.btn_startwork).isShown());
        d.findViewById(R.id.btn_startwork).performClick();
        ActivityWorkOrderDetailProcesses p = open(ActivityWorkOrderDetailProcesses.class, shadowOf(d).getNextStartedActivity());
        clickRow(p, R.id.detail_list, 0);
        yes();
        Backend.await(p::isFinishing);
        // The toast joins a fixed text to the server's message on a new line.
        assertEquals("Failed to Start Work.\nService unavailable", ShadowToast.getTextOfLatestToast());
        // A start the server refused must not leave a work-in-progress notification.
        assertNull(workInProgressNotification(p));
    }

    @Test
    public void aFailedStopKeepsTheWorkInProgressNotification() {
        ActivityWorkOrderList wl = open(ActivityWorkOrderList.class, fromMenu(R.id.btn_aftersales_workorder));
        clickRow(wl, R.id.detail_list, 0);
        ActivityWorkOrderDetail d = open(ActivityWorkOrderDetail.class, shadowOf(wl).getNextStartedActivity());
        Backend.await(() -> d.findViewById(R.id.btn_startwork).isShown());
        d.findViewById(R.id.btn_startwork).performClick();
        Intent s = shadowOf(d).getNextStartedActivity();
        ActivityWorkOrderDetailProcesses p = open(ActivityWorkOrderDetailProcesses.class, s);
        clickRow(p, R.id.detail_list, 0);
        yes();
        Backend.await(p::isFinishing);
        // A successful start posts the notification while the work runs.
        assertNotNull(workInProgressNotification(d));
        shadowOf(d).receiveResult(s, Activity.RESULT_OK, null);
        Backend.await(() -> d.findViewById(R.id.btn_stopwork).isShown());
        // The stop route fails only after work has started, so the start above succeeds.
        Backend.server.on("POST", "serviceworktimelogs/stopwork/pr1", r -> { throw new Server.Fail(503, "Service unavailable"); });
        d.findViewById(R.id.btn_stopwork).performClick();
        ActivityWorkOrderDetailProcesses stop = open(ActivityWorkOrderDetailProcesses.class, shadowOf(d).getNextStartedActivity());
        // The remarks dialog is confirmed without text.
        clickRow(stop, R.id.detail_list, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(stop::isFinishing);
        // With the stop refused, the time log keeps no end time and the notification stays up.
        assertNull(Store.str(Backend.server.db.find("timelogs", "workId", "wo1"), "endTime"));   // still in progress
        assertNotNull(workInProgressNotification(stop));
    }

    @Test
    public void savingAnAssignmentWhenTheCompanyHasNoOfficersKeepsTheScreenOpen() {
        // Clears isCustomerService on every user, so that no officer can be offered.
        Backend.server.db.col("users").forEach(u -> u.addProperty("isCustomerService", false));
        ActivityAssetCaseDetail d = openCase(open(ActivityAssetCaseMgmtList.class, fromMenu(R.id.btn_aftersales_casemgmt)));
        shadowOf(d).clickMenuItem(R.id.action_assign);
        ActivityAssetCaseAssignCso assign = open(ActivityAssetCaseAssignCso.class, shadowOf(d).getNextStartedActivity());
        Spinner users = assign.findViewById(R.id.dd_user);
        // Only a non-null adapter is awaited, since the list it holds is expected to be empty.
        Backend.await(() -> users.getAdapter() != null);
        shadowOf(assign).clickMenuItem(R.id.action_save);
        // Checked right after the click: the screen stays open and cs1 keeps its New status.
        assertFalse(assign.isFinishing());
        assertEquals("New", Store.str(rec("servicecases", "cs1"), "status"));
    }
}
