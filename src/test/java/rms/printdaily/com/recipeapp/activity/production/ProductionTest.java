/*
 * Drives the production screens end to end under Robolectric against the stub backend and a stub
 * digital scale on a local socket: bulk-break jobs, the production dashboard, the job list and job
 * form, and the product selector. Each test opens a screen from the main menu with the helpers
 * shared from OutletOpsTest, clicks through it, waits with await for asynchronous loads, then
 * checks both the screen's text and the records in Backend.server.db. Several tests first register
 * a handler with Backend.server.on so that one route fails or answers an empty body, and then
 * check how the screen reports it. The scale is created in setUp and stopped in tearDown, so a
 * test that swaps in another scale must store it in the same field.
 */
package rms.printdaily.com.recipeapp.activity.production;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rms.printdaily.com.recipeapp.activity.outletops.OutletOpsTest.await;
import static rms.printdaily.com.recipeapp.activity.outletops.OutletOpsTest.clickRow;
import static rms.printdaily.com.recipeapp.activity.outletops.OutletOpsTest.fromMenu;
import static rms.printdaily.com.recipeapp.activity.outletops.OutletOpsTest.open;
import static rms.printdaily.com.recipeapp.activity.outletops.OutletOpsTest.returnTo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.ActivityQRScanner;
import rms.printdaily.com.recipeapp.activity.production.bulkbreak.ActivityBulkBreakJobList;
import rms.printdaily.com.recipeapp.activity.production.bulkbreak.ActivityBulkBreakJobManage;
import rms.printdaily.com.recipeapp.activity.production.bulkbreak.ActivityBulkBreakJobResultItemList;
import rms.printdaily.com.recipeapp.activity.production.bulkbreak.ActivityBulkBreakJobResultItemProcess;
import rms.printdaily.com.recipeapp.activity.production.bulkbreak.ActivityBulkBreakJobSourceItemProcessBulkMode;
import rms.printdaily.com.recipeapp.activity.production.bulkbreak.ActivityBulkBreakJobSourceItemProcessSingleMode;
import rms.printdaily.com.recipeapp.activity.production.dashboard.ActivityProductionCompleteJob;
import rms.printdaily.com.recipeapp.activity.production.dashboard.ActivityProductionDashboard;
import rms.printdaily.com.recipeapp.activity.production.job.fragment.FGFragment;
import rms.printdaily.com.recipeapp.activity.production.job.fragment.SemiFGFragment;
import rms.printdaily.com.recipeapp.activity.production.job.ActivityProductionJobItemSelector;
import rms.printdaily.com.recipeapp.activity.production.job.ActivityProductionJobUpdate;
import rms.printdaily.com.recipeapp.activity.production.job.ActivityProductionJobsList;
import rms.printdaily.com.recipeapp.modules.multipleimageselect.models.Image;
import rms.printdaily.com.recipeapp.service.RmsBackgroundUploadService;
import stubs.devices.DigitalScale;
import stubs.server.Server;
import stubs.server.Store;

/** Production from the main menu, signed in as admin (company c1, branch b1); the scale hw1 listens on 127.0.0.1:19001. */
@RunWith(RobolectricTestRunner.class)
public class ProductionTest {
    /**
     * Shared by setUp, the tests and tearDown; the bulk-mode parsing test replaces it with a scale
     * on another port, and tearDown stops whichever one the field holds then.
     */
    private DigitalScale scale;

    @Before
    public void setUp() throws Exception {
        // Started before each test, ahead of the scale; the tests read and change its records
        // through Backend.server.db.
        Backend.start();
        // Port 19001 matches the hw1 hardware record the screens connect to; readings are pushed
        // later with send.
        scale = new DigitalScale(19001, Collections.emptyList());
        scale.start();
    }

    /**
     * Stops the scale after every test, including after a failing one, so its port is released for
     * the next test's setUp.
     */
    @After
    public void tearDown() { scale.stop(); }

    /**
     * Collects the text shown under the activity's content view; tests check it with contains,
     * both directly and inside await.
     */
    static String texts(Activity a) { return Backend.texts(a.findViewById(android.R.id.content)); }

    /**
     * Looks a record up by collection and id in the stub server's store; tests read its fields
     * with Store.str and Store.num.
     */
    static JsonObject rec(String col, String id) { return Backend.server.db.get(col, id); }

    /**
     * Opens the first unfinished bulk-break job from the menu and returns its manage screen only
     * once both item names have loaded, so callers can click its menu items and buttons straight
     * away.
     */
    static ActivityBulkBreakJobManage openJob() {
        ActivityBulkBreakJobList list = open(ActivityBulkBreakJobList.class, fromMenu(R.id.btn_production_bulkbreak));
        clickRow(list, R.id.detail_list, 0);
        ActivityBulkBreakJobManage manage = open(ActivityBulkBreakJobManage.class, shadowOf(list).getNextStartedActivity());
        await(() -> texts(manage).contains("Whole Durian (crate)") && texts(manage).contains("Durian Box 1kg"));
        return manage;
    }

    /** Clicks a button of the question on screen (the newest shown AlertDialog that is not a progress dialog). */
    static void answer(int button) { question().getButton(button).performClick(); }

    /**
     * Walks the shown dialogs from newest to oldest and skips ProgressDialog, which is itself an
     * AlertDialog, and any dialog already dismissed; returns null when none is showing, in which
     * case answer throws a NullPointerException.
     */
    static AlertDialog question() {
        List<Dialog> l = ShadowDialog.getShownDialogs();
        for (int i = l.size() - 1; i >= 0; i--)
            if (l.get(i) instanceof AlertDialog && !(l.get(i) instanceof ProgressDialog) && l.get(i).isShowing()) return (AlertDialog) l.get(i);
        return null;
    }

    /** The source-item screen's label scan: the scanner hands the serial back as the intent's data. */
    static void scan(Activity a, String serial) {
        // The scanner may be launched after a dialog click or a server answer, so this waits for
        // the launch instead of reading the started activity at once.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the launch, so the next call to scan waits for a fresh
        // scanner start.
        assertEquals(ActivityQRScanner.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Delivers RESULT_OK with the serial as the intent data, which is how the source-item
        // screens read a scanned label; Robolectric matches the result to the earlier launch
        // through the request intent.
        shadowOf(a).receiveResult(new Intent(a, ActivityQRScanner.class), Activity.RESULT_OK, new Intent().setData(Uri.parse(serial)));
    }

    /**
     * Waits until the screen reports the scale as connected; tests call it before the first send
     * so that the reading reaches a screen that is already connected to the scale.
     */
    static void connected(Activity a) { await(() -> ((TextView) a.findViewById(R.id.lbl_message)).getText().toString().equals(a.getString(R.string.digital_scale_connected))); }

    @Test
    public void bulkBreakJobIsStartedWeighedCompletedAndLabelled() {
        ActivityBulkBreakJobManage manage = openJob();
        assertTrue(texts(manage).contains("CONFIRMED"));
        // Starting the job changes its server status and then opens the result-item list, so the
        // status is checked only after that launch is seen.
        shadowOf(manage).clickMenuItem(R.id.action_start);
        await(() -> shadowOf(manage).peekNextStartedActivity() != null);
        assertEquals("IN PROGRESS", Store.str(rec("bulkbreakjobs", "bb1"), "status"));

        ActivityBulkBreakJobResultItemList items = open(ActivityBulkBreakJobResultItemList.class, shadowOf(manage).getNextStartedActivity());
        clickRow(items, R.id.detail_list, 0);   // the raw-material line of the yield: two pieces weighed
        ActivityBulkBreakJobResultItemProcess weigh = open(ActivityBulkBreakJobResultItemProcess.class, shadowOf(items).getNextStartedActivity());
        connected(weigh);
        // Each reading adds one piece: 1.25 then 0.75 gives a count of 2 and a total of 2.000 kg,
        // shown with three decimals.
        scale.send(1.25);
        await(() -> "1".equals(((TextView) weigh.findViewById(R.id.lbl_total_count)).getText().toString()));
        scale.send(0.75);
        await(() -> "2".equals(((TextView) weigh.findViewById(R.id.lbl_total_count)).getText().toString()));
        assertEquals("2.000", ((TextView) weigh.findViewById(R.id.lbl_total_weight)).getText().toString());
        // Every reading is also saved at once as its own bbresults record for the durian item, so
        // two readings give two records before anything is confirmed.
        assertEquals(2, Backend.server.db.where("bbresults", o -> "it-durian".equals(Store.str(o, "itemId"))).size());
        shadowOf(weigh).clickMenuItem(R.id.action_confirm);
        // Confirm closes the weighing screen straight away, without a server round trip to wait
        // for.
        assertTrue(weigh.isFinishing());

        shadowOf(manage).clickMenuItem(R.id.action_complete);
        // The complete action asks first; the status label changes only after the positive answer
        // reaches the server.
        answer(DialogInterface.BUTTON_POSITIVE);
        await(() -> "COMPLETED".equals(((TextView) manage.findViewById(R.id.lbl_job_status)).getText().toString()));
        assertTrue(texts(manage).contains("Durian Musang King"));   // the summary of weighed results
        shadowOf(manage).clickMenuItem(R.id.action_print);
        // Printing also asks first; the toast appears after the server accepts the print request.
        answer(DialogInterface.BUTTON_POSITIVE);
        await(() -> "Label printing instruction has been sent.".equals(ShadowToast.getTextOfLatestToast()));
        // Two labels are stored for bb1, the same count as the two weighed results.
        assertEquals(2, Backend.server.db.where("labels", l -> "bb1".equals(Store.str(l, "bulkBreakJobId"))).size());

        // A job opened afresh from the menu shows the empty view, because the completed job no
        // longer appears among the unfinished ones, while the completed-jobs menu still lists
        // BB00001.
        ActivityBulkBreakJobList list = open(ActivityBulkBreakJobList.class, fromMenu(R.id.btn_production_bulkbreak));   // it left the unfinished list
        await(() -> list.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        shadowOf(list).clickMenuItem(R.id.action_completed_jobs);
        await(() -> texts(list).contains("BB00001"));
    }

    @Test
    public void sourceItemsAreStockedOutInBulkAndSingleMode() {
        ActivityBulkBreakJobManage manage = openJob();
        manage.findViewById(R.id.btn_stock_out).performClick();
        // The stock-out button opens a chooser dialog; its bulk button starts the bulk-mode
        // screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_bulk_stockout).performClick();
        ActivityBulkBreakJobSourceItemProcessBulkMode bulk = open(ActivityBulkBreakJobSourceItemProcessBulkMode.class, shadowOf(manage).getNextStartedActivity());
        // The screen asks before its first scan; the positive answer launches the scanner that
        // scan then answers.
        answer(DialogInterface.BUTTON_POSITIVE);   // PROCEED to the scanner
        scan(bulk, "RM0006");   // a label not in stock: refused, scan again
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("is not in stock"));
        connected(bulk);
        // A reading that arrives before any label is accepted only shows the scan-first hint and
        // adds nothing to the count.
        scale.send(2.1);   // no label accepted yet: nothing is stocked out
        await(() -> texts(bulk).contains(bulk.getString(R.string.scan_source_label_first)));
        // Once RM0011 is accepted, each reading counts as one more stock-out from that same label.
        scan(bulk, "RM0011");   // the crate: every piece weighed is one stock-out
        await(() -> texts(bulk).contains("RM0011"));
        scale.send(2.1);
        await(() -> "1".equals(((TextView) bulk.findViewById(R.id.lbl_total_count)).getText().toString()));
        scale.send(1.9);
        await(() -> "2".equals(((TextView) bulk.findViewById(R.id.lbl_total_count)).getText().toString()));
        // Readings of 2.1 and 1.9 kg give a count of 2 and a total of 4.000.
        assertEquals("4.000", ((TextView) bulk.findViewById(R.id.lbl_total_weight)).getText().toString());
        JsonObject crate = Backend.server.db.find("labels", "serialNo", "RM0011");
        // The server's label record for RM0011 after the two readings, checked in both of its
        // quantity fields.
        assertEquals(4, Store.num(crate, "quantity"), 1e-9);
        assertEquals(8.5, Store.num(crate, "quantity2"), 1e-9);
        shadowOf(bulk).clickMenuItem(R.id.action_confirm);
        // Confirm closes bulk mode; returnTo brings the manage screen back before the single-mode
        // chooser is opened.
        returnTo(manage, bulk);

        manage.findViewById(R.id.btn_stock_out).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_single_stockout).performClick();
        ActivityBulkBreakJobSourceItemProcessSingleMode single = open(ActivityBulkBreakJobSourceItemProcessSingleMode.class, shadowOf(manage).getNextStartedActivity());
        // Single mode opens with the two bulk stock-outs already counted.
        await(() -> "2".equals(((TextView) single.findViewById(R.id.lbl_total_count)).getText().toString()));
        answer(DialogInterface.BUTTON_POSITIVE);
        scan(single, "RM0012");   // newer than the crate: the FIFO question (409); "No" keeps it
        await(() -> question() != null && "F.I.F.O".equals(shadowOf(question()).getTitle().toString()));
        // Answering No to the FIFO question keeps RM0012 as the label in use, so the next reading
        // is taken from it.
        answer(DialogInterface.BUTTON_NEGATIVE);
        connected(single);
        scale.send(2.2);
        // One reading in single mode adds a third stock-out and marks RM0012 as OUT.
        await(() -> "3".equals(((TextView) single.findViewById(R.id.lbl_total_count)).getText().toString()));
        assertEquals("OUT", Store.str(Backend.server.db.find("labels", "serialNo", "RM0012"), "status"));
        // After each stock-out, single mode launches the scanner again for the next label.
        assertEquals(ActivityQRScanner.class.getName(), shadowOf(single).getNextStartedActivity().getComponent().getClassName());   // on to the next label
        shadowOf(single).clickMenuItem(R.id.action_confirm);
    }

    /** Single mode: a label that validation refused, its rescan left, is not stocked out by the next reading. */
    @Test
    public void singleModeStocksOutNoLabelThatValidationRefused() {
        // Every label check for bb1 fails with status 400 and the message "Refused.", which the
        // screen shows in a toast.
        Backend.server.on("POST", "bulkbreakjobsourceitems/bb1/checklabel/0", r -> { throw new Server.Fail(400, "Refused."); });
        JsonObject crate = Backend.server.db.find("labels", "serialNo", "RM0011");
        // The crate's quantity is read before the screen opens, so the final check shows that
        // nothing was taken from it.
        double before = Store.num(crate, "quantity");
        ActivityBulkBreakJobManage manage = openJob();
        manage.findViewById(R.id.btn_stock_out).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_single_stockout).performClick();
        ActivityBulkBreakJobSourceItemProcessSingleMode single = open(ActivityBulkBreakJobSourceItemProcessSingleMode.class, shadowOf(manage).getNextStartedActivity());
        answer(DialogInterface.BUTTON_POSITIVE);
        scan(single, "RM0011");
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Refused."));
        connected(single);
        scale.send(2.1);
        // With no label accepted, the reading only brings back the scan-first hint.
        await(() -> texts(single).contains(single.getString(R.string.scan_source_label_first)));
        assertEquals(before, Store.num(crate, "quantity"), 1e-9);
    }

    /** Bulk mode: a scale line that is not a plain number ("2.100 KG") is skipped and the next reading still counts. */
    @Test
    public void bulkModeSkipsAScaleLineThatIsNotANumber() throws Exception {
        scale.stop();   // a scale on another port: the stopped one may still hold 19001 for a moment
        // The hw1 record is pointed at the new port before any screen opens, so the weighing
        // screen connects to the replaced scale.
        rec("digitalhardwares", "hw1").addProperty("port", 19011);
        // Before each real reading, this scale writes a line with a unit suffix to every connected
        // client; clients is the list of connections DigitalScale keeps.
        scale = new DigitalScale(19011, Collections.emptyList()) {
            @Override public void send(double kg) {
                // A write that fails for one client is skipped so that the rest still get the
                // line.
                for (Socket c : clients) try { c.getOutputStream().write("2.100 KG\r\n".getBytes()); } catch (IOException ignored) { }
                super.send(kg);
            }
        };
        scale.start();
        ActivityBulkBreakJobManage manage = openJob();
        manage.findViewById(R.id.btn_stock_out).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_bulk_stockout).performClick();
        ActivityBulkBreakJobSourceItemProcessBulkMode bulk = open(ActivityBulkBreakJobSourceItemProcessBulkMode.class, shadowOf(manage).getNextStartedActivity());
        answer(DialogInterface.BUTTON_POSITIVE);
        scan(bulk, "RM0011");
        await(() -> texts(bulk).contains("RM0011"));
        connected(bulk);
        scale.send(2.1);
        // A count of 1 after one send shows that the line "2.100 KG" was not counted and the plain
        // number that followed it was.
        await(() -> "1".equals(((TextView) bulk.findViewById(R.id.lbl_total_count)).getText().toString()));
    }

    @Test
    public void dashboardStartsAJobAndCompletesAnother() {
        ActivityProductionDashboard board = open(ActivityProductionDashboard.class, fromMenu(R.id.btn_production_dashboard));
        // Waits for both rows, because clickStatus addresses JOB00001 and JOB00002 by their
        // positions.
        await(() -> texts(board).contains("JOB00001") && ((RecyclerView) board.findViewById(R.id.detail_list)).getAdapter().getItemCount() == 2);
        clickStatus(board, 0);   // JOB00001 is not started: confirm starts it
        // The status dialog uses its own layout, so its OK view is clicked instead of a standard
        // dialog button.
        ShadowDialog.getLatestDialog().findViewById(R.id.lil_btn_ok).performClick();
        // The job's status field is numeric and changes to 2 once the start is saved.
        await(() -> Store.num(rec("jobs", "job1"), "status") == 2);

        clickStatus(board, 1);   // JOB00002 is started: it opens the completion form
        await(() -> shadowOf(board).peekNextStartedActivity() != null);
        ActivityProductionCompleteJob complete = open(ActivityProductionCompleteJob.class, shadowOf(board).getNextStartedActivity());
        assertTrue(texts(complete).contains("JOB00002"));
        shadowOf(complete).clickMenuItem(R.id.action_save);   // no quantity: refused
        // The save is refused on the device before any request, so the toast can be checked
        // without waiting.
        assertEquals("Please fill the shrinkage field", ShadowToast.getTextOfLatestToast());
        ((EditText) complete.findViewById(R.id.etx_actualProductionQuantity)).setText("8");
        ((EditText) complete.findViewById(R.id.etx_failureReason)).setText("Dough too dry");
        shadowOf(complete).clickMenuItem(R.id.action_save);
        // Saving asks for confirmation; the form finishes only after the server accepts the
        // completion.
        ShadowDialog.getLatestDialog().findViewById(R.id.lil_btn_ok).performClick();
        await(complete::isFinishing);
        JsonObject job2 = rec("jobs", "job2");
        // After completion, job2 holds status 3, the entered quantity of 8 and a defect quantity
        // of 2.
        assertEquals(3, Store.num(job2, "status"), 0);
        assertEquals(8, Store.num(job2, "actualProductionQuantity"), 0);
        assertEquals(2, Store.num(job2, "actualDefectQuantity"), 0);
        returnTo(board, complete);
        // The completed job leaves the dashboard, so its list drops from two rows to one.
        await(() -> ((RecyclerView) board.findViewById(R.id.detail_list)).getAdapter().getItemCount() == 1);
    }

    @Test
    public void completionRefusesAQuantityThatIsNotANumber() {
        ActivityProductionDashboard board = open(ActivityProductionDashboard.class, fromMenu(R.id.btn_production_dashboard));
        clickStatus(board, 1);   // JOB00002 is started: it opens the completion form
        await(() -> shadowOf(board).peekNextStartedActivity() != null);
        ActivityProductionCompleteJob complete = open(ActivityProductionCompleteJob.class, shadowOf(board).getNextStartedActivity());
        ((EditText) complete.findViewById(R.id.etx_actualProductionQuantity)).setText(".");
        shadowOf(complete).clickMenuItem(R.id.action_save);
        assertEquals("Please fill the shrinkage field", ShadowToast.getTextOfLatestToast());
        // Status 2 means job2 is still started: nothing was sent to the server.
        assertEquals(2, Store.num(rec("jobs", "job2"), "status"), 0);
    }

    /** The server refuses the first completion; the second, with the same photo, queues that photo's upload once. */
    @Test
    public void aCompletionConfirmedAgainAfterAFailureUploadsItsPhotoOnce() {
        // A one-element array lets the lambda count calls; the first PUT fails with status 500 and
        // an empty body, and every later one succeeds.
        int[] calls = {0};
        Backend.server.on("PUT", "jobs/job2", r -> { if (calls[0]++ == 0) throw new Server.Fail(500, JsonNull.INSTANCE); return null; });
        ActivityProductionDashboard board = open(ActivityProductionDashboard.class, fromMenu(R.id.btn_production_dashboard));
        clickStatus(board, 1);   // JOB00002 is started: it opens the completion form
        await(() -> shadowOf(board).peekNextStartedActivity() != null);
        ActivityProductionCompleteJob complete = open(ActivityProductionCompleteJob.class, shadowOf(board).getNextStartedActivity());
        // One picked photo with a local path; completion is expected to hand it to the background
        // upload service.
        ArrayList<Image> photos = new ArrayList<>(Collections.singletonList(new Image(1, "dough.jpg", "/sdcard/dough.jpg", true)));
        // Delivers the photo list under the "images" extra, as the image picker's result would.
        complete.onActivityResult(2, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", photos));
        ((EditText) complete.findViewById(R.id.etx_actualProductionQuantity)).setText("10");
        shadowOf(complete).clickMenuItem(R.id.action_save);
        ShadowDialog.getLatestDialog().findViewById(R.id.lil_btn_ok).performClick();
        // The failure toast shows while the form stays open, so the same photo is still attached
        // for the second save.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(complete.getString(R.string.failed_complete_job)));
        shadowOf(complete).clickMenuItem(R.id.action_save);
        ShadowDialog.getLatestDialog().findViewById(R.id.lil_btn_ok).performClick();
        await(complete::isFinishing);
        // Runs the main looper on for five seconds so that any delayed start of the upload service
        // happens before the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        int uploads = 0;
        // Drains every service start the application recorded and counts only those of the upload
        // service; exactly one is expected across both saves.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(RmsBackgroundUploadService.class.getName())) uploads++;
        assertEquals(1, uploads);
    }

    @Test
    public void listsShowAFailedLoadWhoseErrorBodyIsEmpty() {
        // Both list routes fail with status 500 and an empty body; each list must still show its
        // own failure toast.
        Backend.server.on("GET", "bulkbreakjobs/list/unfinished", r -> { throw new Server.Fail(500, JsonNull.INSTANCE); });
        Backend.server.on("GET", "jobs/list/mobile/active", r -> { throw new Server.Fail(500, JsonNull.INSTANCE); });
        ActivityBulkBreakJobList bulkBreak = open(ActivityBulkBreakJobList.class, fromMenu(R.id.btn_production_bulkbreak));
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(bulkBreak.getString(R.string.loading_failed)));
        ActivityProductionJobsList jobs = open(ActivityProductionJobsList.class, fromMenu(R.id.btn_production_jobs));
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(jobs.getString(R.string.failed_production_list)));
        // The job list also falls back to its empty view when the load fails.
        assertEquals(View.VISIBLE, jobs.findViewById(R.id.empty_view).getVisibility());
    }

    /** The job's load answered status 200 with an empty (null) body: the job screen reports the failed load and
     * closes instead of crashing. */
    @Test
    public void aJobLoadAnsweredWithAnEmptyBodyShowsTheFailure() {
        // The route answers with a JSON null as the whole body, so the job screen has no record to
        // show.
        Backend.server.on("GET", "jobs/job3", r -> JsonNull.INSTANCE);
        ActivityProductionJobsList list = open(ActivityProductionJobsList.class, fromMenu(R.id.btn_production_jobs));
        // Row 2 of the job list is JOB00003, the job stubbed here.
        clickRow(list, R.id.detail_list, 2);
        ActivityProductionJobUpdate job = open(ActivityProductionJobUpdate.class, shadowOf(list).getNextStartedActivity());
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(job.getString(R.string.failed_load_production_job)));
        await(job::isFinishing);
    }

    /**
     * Waits until row i exists, lays the list out at a fixed large size so that view holders are
     * created up to that row, and clicks that row's status area; without a layout,
     * findViewHolderForAdapterPosition returns null.
     */
    static void clickStatus(ActivityProductionDashboard board, int i) {
        RecyclerView rv = board.findViewById(R.id.detail_list);
        await(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > i);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.con_job_status).performClick();
    }

    @Test
    public void jobIsUpdatedThenCancelled() {
        ActivityProductionJobsList list = open(ActivityProductionJobsList.class, fromMenu(R.id.btn_production_jobs));
        clickRow(list, R.id.detail_list, 2);
        ActivityProductionJobUpdate job = open(ActivityProductionJobUpdate.class, shadowOf(list).getNextStartedActivity());
        await(() -> texts(job).contains("JOB00003") && texts(job).contains("Milk Bread Loaf"));
        ((EditText) job.findViewById(R.id.txt_remark)).setText("Two trays");
        ((EditText) job.findViewById(R.id.txt_batch_quantity)).setText("2");
        shadowOf(job).clickMenuItem(R.id.action_save);
        ShadowDialog.getLatestDialog().findViewById(R.id.lil_btn_ok).performClick();
        await(job::isFinishing);
        assertEquals("Two trays", Store.str(rec("jobs", "job3"), "remarks"));
        assertEquals(2, Store.num(rec("jobs", "job3"), "quantity"), 0);
        returnTo(list, job);

        clickRow(list, R.id.detail_list, 2);
        ActivityProductionJobUpdate again = open(ActivityProductionJobUpdate.class, shadowOf(list).getNextStartedActivity());
        // The reopened form shows the saved remark, so the edit came back from the server.
        await(() -> texts(again).contains("Two trays"));
        shadowOf(again).clickMenuItem(R.id.action_cancel);
        ShadowDialog.getLatestDialog().findViewById(R.id.lil_btn_ok).performClick();
        await(again::isFinishing);
        // Cancelling sets the numeric status to 5.
        assertEquals(5, Store.num(rec("jobs", "job3"), "status"), 0);
        returnTo(list, again);
        // The cancelled job leaves the active list, so the list ends with two rows.
        await(() -> ((RecyclerView) list.findViewById(R.id.detail_list)).getAdapter().getItemCount() == 2);
        // The completed-jobs view lists JOB00003 again, now shown as CANCELLED.
        shadowOf(list).clickMenuItem(R.id.action_complete);
        await(() -> texts(list).contains("JOB00003") && texts(list).contains("CANCELLED"));
    }

    /** A save whose error answer cannot be read reports the failed update and keeps the screen with its edits. */
    @Test
    public void aFailedSaveKeepsTheJobScreenOpen() {
        // The error body is a bare JSON string instead of an object, so the screen cannot read an
        // error message from it.
        Backend.server.on("PUT", "jobs/job3", r -> { throw new Server.Fail(500, new JsonPrimitive("down")); });
        ActivityProductionJobsList list = open(ActivityProductionJobsList.class, fromMenu(R.id.btn_production_jobs));
        clickRow(list, R.id.detail_list, 2);
        ActivityProductionJobUpdate job = open(ActivityProductionJobUpdate.class, shadowOf(list).getNextStartedActivity());
        await(() -> texts(job).contains("JOB00003"));
        ((EditText) job.findViewById(R.id.txt_remark)).setText("Two trays");
        shadowOf(job).clickMenuItem(R.id.action_save);
        ShadowDialog.getLatestDialog().findViewById(R.id.lil_btn_ok).performClick();
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(job.getString(R.string.failed_update_production_job)));
        // After the failed save the screen stays open and the edited remark is still in its field.
        assertFalse(job.isFinishing());
        assertEquals("Two trays", ((EditText) job.findViewById(R.id.txt_remark)).getText().toString());
    }

    @Test
    public void jobProductIsChosenFromTheSemiFgThenTheFgTab() {
        ActivityProductionJobsList list = open(ActivityProductionJobsList.class, fromMenu(R.id.btn_production_jobs));
        pickAndSave(list, SemiFGFragment.class, 1, "Butter Cream");   // JOB00003 (FG Milk Bread Loaf) becomes the semi-FG
        JsonObject job3 = rec("jobs", "job3");
        // Choosing a semi-FG sets semiFinishedProductId, clears productId, and takes the quantity
        // 5 and the unit KG from the chosen item.
        assertEquals("sfg-cream", Store.str(job3, "semiFinishedProductId"));
        assertTrue(Store.isNull(job3, "productId"));
        assertEquals(5, Store.num(job3, "estimatedProductionQuantity"), 0);
        assertEquals("KG", Backend.server.db.nm("uoms", Store.str(job3, "unitOfMeasurementId")));

        // Choosing an FG does the reverse: productId is set, semiFinishedProductId is cleared and
        // the unit becomes PCS.
        pickAndSave(list, FGFragment.class, 0, "Butter Cake");   // and back to an FG
        assertEquals("p-cake", Store.str(job3, "productId"));
        assertTrue(Store.isNull(job3, "semiFinishedProductId"));
        assertEquals("PCS", Backend.server.db.nm("uoms", Store.str(job3, "unitOfMeasurementId")));
        // Reopening the job shows the new product and its unit as loaded from the server.
        clickRow(list, R.id.detail_list, 2);
        ActivityProductionJobUpdate again = open(ActivityProductionJobUpdate.class, shadowOf(list).getNextStartedActivity());
        await(() -> texts(again).contains("Butter Cake") && texts(again).contains("PCS"));
    }

    /** The product selector turned round: its restored semi-FG tab still gets the list it loads. */
    @Test
    public void jobProductSelectorTurnedRoundStillShowsItsList() {
        ActivityProductionJobsList list = open(ActivityProductionJobsList.class, fromMenu(R.id.btn_production_jobs));
        clickRow(list, R.id.detail_list, 2);
        ActivityProductionJobUpdate job = open(ActivityProductionJobUpdate.class, shadowOf(list).getNextStartedActivity());
        await(() -> texts(job).contains("JOB00003"));
        job.findViewById(R.id.add_product).performClick();
        // Built through an ActivityController so that the test can recreate the selector, as a
        // configuration change would.
        ActivityController<ActivityProductionJobItemSelector> selector = Robolectric.buildActivity(ActivityProductionJobItemSelector.class, shadowOf(job).getNextStartedActivity()).setup();
        selector.recreate();
        // Finds the restored SemiFGFragment among the recreated activity's fragments; get throws
        // if that tab was not restored.
        RecyclerView rv = selector.get().getSupportFragmentManager().getFragments().stream().filter(SemiFGFragment.class::isInstance).findFirst().get().getView().findViewById(R.id.detail_list);
        // The restored tab must still receive the list it loads after recreation.
        await(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
    }

    /** Opens row 2 of the job list, picks row i of a selector tab, checks the job screen shows it and saves. */
    static void pickAndSave(ActivityProductionJobsList list, Class<? extends Fragment> tab, int i, String name) {
        clickRow(list, R.id.detail_list, 2);
        ActivityProductionJobUpdate job = open(ActivityProductionJobUpdate.class, shadowOf(list).getNextStartedActivity());
        await(() -> texts(job).contains("JOB00003"));
        job.findViewById(R.id.add_product).performClick();
        ActivityProductionJobItemSelector selector = open(ActivityProductionJobItemSelector.class, shadowOf(job).getNextStartedActivity());
        // Finds the requested tab's fragment by type; get throws if the selector has no such tab.
        RecyclerView rv = selector.getSupportFragmentManager().getFragments().stream().filter(tab::isInstance).findFirst().get().getView().findViewById(R.id.detail_list);
        await(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > i);
        // Same fixed-size layout as in clickStatus, so that the view holder for row i exists
        // before it is clicked.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        // Picking a row finishes the selector; returnTo then brings the job screen back before its
        // product label is checked.
        rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.container).performClick();
        await(selector::isFinishing);
        returnTo(job, selector);
        assertEquals(name, ((TextView) job.findViewById(R.id.lbl_product_name)).getText().toString());
        shadowOf(job).clickMenuItem(R.id.action_save);
        // The save asks first; the job screen closes only after the server has accepted the
        // update.
        ShadowDialog.getLatestDialog().findViewById(R.id.lil_btn_ok).performClick();
        await(job::isFinishing);
        returnTo(list, job);
    }
}
