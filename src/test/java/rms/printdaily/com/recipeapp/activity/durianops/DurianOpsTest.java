/*
 * Exercises the durian collection and combi-weigher screens reached through the main menu's durian
 * group, with TCP devices started per test by device and stopped in tearDown. Several static
 * helpers are shared with other tests. fromMenu signs in and walks the menu, and next builds the
 * activity a screen started. await and pause advance the Robolectric main looper in 100 ms steps
 * while real time passes for device threads and the server. row forces a RecyclerView layout to
 * find a row by its text. call posts form requests straight to the server's HTTP API under an
 * admin session, which runningJob and orders use to seed data before the screen under test opens.
 * Assertions read the server's collections through Backend.server.db.
 */
package rms.printdaily.com.recipeapp.activity.durianops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.ActivityLogin;
import rms.printdaily.com.recipeapp.activity.ActivityLoginTest;
import rms.printdaily.com.recipeapp.activity.ActivityMain;
import rms.printdaily.com.recipeapp.activity.durianops.combiweigher.ActivityCombiWeigherJobList;
import rms.printdaily.com.recipeapp.activity.durianops.combiweigher.ActivityCombiWeigherJobManage;
import rms.printdaily.com.recipeapp.activity.durianops.combiweigher.ActivityCombiWeigherJobOrderList;
import rms.printdaily.com.recipeapp.activity.durianops.combiweigher.ActivityCombiWeigherJobOrderManage;
import rms.printdaily.com.recipeapp.activity.durianops.queueview.ActivityCombiWeigherJobList_qv;
import rms.printdaily.com.recipeapp.activity.durianops.queueview.ActivityCombiWeigherQueueView;
import rms.printdaily.com.recipeapp.activity.durianops.receiving.ActivityDurianCollection;
import rms.printdaily.com.recipeapp.activity.durianops.sorterview.ActivityCombiWeigherJobList_sv;
import rms.printdaily.com.recipeapp.activity.durianops.sorterview.ActivityCombiWeigherJobSorterList;
import rms.printdaily.com.recipeapp.activity.durianops.sorterview.ActivityCombiWeigherJobSorterView;
import stubs.devices.DigitalScale;
import stubs.devices.LabelPrinter;
import stubs.devices.Plc;
import stubs.devices.TcpDevice;
import stubs.server.Server;
import stubs.server.Store;

/** Durian operations from the main menu's durian group, signed in as admin (company c1, branch b1), with the
 * device stand-ins of the seed's hardware: scale 19001, combi line PLC 19005 (same IP as the check weigher),
 * printers 19003 (item labels) and 19004 (box labels). */
@RunWith(RobolectricTestRunner.class)
public class DurianOpsTest {
    /**
     * Register addresses on the Plc device. The test writes COUNTER, WEIGHT, ST1_SLOT and ST1_OUT
     * to play the machine, and reads NEW_ITEM, COMPLETE, ST1_FULL and ST1_OUT to see what the app
     * wrote back. WEIGHT holds kilograms times 10000, as in 3000 for 0.3 kg.
     */
    static final int COUNTER = 102, WEIGHT = 100, NEW_ITEM = 201, COMPLETE = 205, ST1_FULL = 301, ST1_OUT = 311, ST1_SLOT = 321;
    /**
     * Every device started through device, kept so that tearDown can stop each one.
     */
    final List<TcpDevice> devices = new ArrayList<>();

    @Before
    public void setUp() { Backend.start(); }

    /**
     * Stops each started device after the test, so its port is free for the next test that listens
     * on it.
     */
    @After
    public void tearDown() { devices.forEach(TcpDevice::stop); }

    <T extends TcpDevice> T device(T d) throws Exception { d.start(); devices.add(d); return d; }

    /** Signs in as admin, opens the main-menu group and clicks the button; returns the started screen. */
    public static <T extends Activity> T fromMenu(int group, int button, Class<T> cls) {
        // Discards the intent the login screen starts on setup, then signs in as admin and follows
        // the menu path with the resulting main-menu intent.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        shadowOf(login).getNextStartedActivity();
        return fromMenu(ActivityLoginTest.signInToMain(login, "admin", "admin123"), group, button, cls);
    }

    /** Opens the main menu that sign-in started, then the group and its button; returns the started screen. */
    static <T extends Activity> T fromMenu(Intent toMain, int group, int button, Class<T> cls) {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, toMain).setup().get();
        // Drains every intent main started while being set up, so next sees the intent the button
        // starts and not one from launch.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        main.findViewById(group).performClick();
        // The button must be visible once its group has been clicked; a click on a hidden button
        // would otherwise pass unnoticed.
        assertEquals(View.VISIBLE, main.findViewById(button).getVisibility());
        main.findViewById(button).performClick();
        return next(main, cls);
    }

    /** Opens the activity that `from` started last (it must be of class cls). */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** Like Backend.await, but lets the clock run on so Handler loops (PLC polls, screen refreshes) fire. */
    public static void await(BooleanSupplier done) {
        // Real-time deadline of 20 s. Each round advances the looper clock by 100 ms, then sleeps
        // 20 ms so server and device threads can progress. The condition is checked before the
        // first round, so an already true condition returns without advancing anything.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Lets the clock and the device threads run for about ms. */
    static void pause(long ms) {
        // Runs ceil(ms / 100) rounds of 100 ms of looper clock plus 30 ms of real sleep;
        // pause(1500) makes 15 rounds, about 450 ms of real time.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(30); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /**
     * All text under the window's decor view as Backend.texts collects it; callers match
     * substrings of it.
     */
    public static String shown(Activity a) { return Backend.texts(a.getWindow().getDecorView()); }

    public static void awaitText(Activity a, String text) { await(() -> shown(a).contains(text)); }

    /** The row of the list showing the text, once it shows. */
    public static View row(Activity a, int list, String text) {
        // Each poll measures and lays the list out at 1080 by 4000 px, so the RecyclerView creates
        // children for its current data. The last matching child wins, and rows that fall below
        // that height cannot be found. The one-element array lets the lambda hand the match out.
        RecyclerView rv = a.findViewById(list);
        View[] row = new View[1];
        await(() -> {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 4000);
            for (int i = 0; i < rv.getChildCount(); i++) if (Backend.texts(rv.getChildAt(i)).contains(text)) row[0] = rv.getChildAt(i);
            return row[0] != null;
        });
        return row[0];
    }

    /** Clicks OK (lil_btn_ok) of the confirmation dialog the screen shows last. */
    static void confirm() {
        // Takes the most recently shown dialog; if no dialog has shown, the findViewById call
        // throws.
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.lil_btn_ok).performClick();
    }

    /**
     * The first cwjobs record; tests that use it create a single job, so index 0 is the job under
     * test.
     */
    static JsonObject job() { return Backend.server.db.col("cwjobs").get(0); }

    /**
     * Read anew on each call, so polling with queue().size() sees items the server adds meanwhile.
     */
    static List<JsonObject> queue() { return Backend.server.db.col("cwqueue"); }

    /** A call to the stand-in backend as admin in company c1 / branch b1 (sets up a running job for the views). */
    static String call(String method, String path, String form) throws Exception {
        // Logs admin in directly on the server and fixes company c1 and branch b1 on that session,
        // so the request acts in the branch the screens use.
        Server.Session s = Backend.server.login(Backend.server.db.find("users", "loginId", "admin"));
        s.companyId = "c1";
        s.branchId = "b1";
        // Sends the session token as basic authorization to the fixed local API port.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/api/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "basic " + s.token);
        // The body is written even when form is empty, as for the start call, so every method
        // sends a form body.
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
        // Any status other than 200 fails the test, with the path as the message; the reply body
        // is returned as UTF-8 text.
        assertEquals(path, 200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Job CW00001 on line hw2 from setting cws1, started, with two items weighed (both go to sorter S1). */
    static String runningJob() throws Exception {
        call("POST", "aicombiweigherjobs", "hardwareId=hw2&productId=p-durianbox&checkerCount=6&sorterCount=4&initialOffset=1&productWeightMin=0.1&productWeightMax=2"
                + "&wrappingWeightDeduction=0.05&targetPackageWeight=1&noOfItemPerPackage=4&limitItemQuantityPerPackage=false&wastageTolerancePercent=10&uomId=6c2ccca8-e949-485a-8608-bef7742df1b6");
        // Reads the id from cwjobs[0], so this must run before any other job exists.
        String id = Store.str(job(), "id");
        call("POST", "aicombiweigherjobs/start/" + id, "");
        // Items of 0.3 and 0.4 kg nett; the sorter view test later expects them together as a 0.7
        // kg box.
        call("POST", "aicombiweigherjobitems/" + id, "grossWeight=0.35&nettWeight=0.3");
        call("POST", "aicombiweigherjobitems/" + id, "grossWeight=0.45&nettWeight=0.4");
        return id;
    }

    /** Job CW00001 (NEW) with one custom order of 30 boxes of 12; opened from the job list, its Manage Order button shows the orders. */
    static ActivityCombiWeigherJobOrderList orders() throws Exception {
        // A minimal job, then one order for it of 30 boxes of 12 with nothing fulfilled yet.
        call("POST", "aicombiweigherjobs", "hardwareId=hw2&productId=p-durianbox&checkerCount=6&sorterCount=4&targetPackageWeight=1");
        call("POST", "aicombiweigherjoborders", "jobId=" + Store.str(job(), "id") + "&noOfItemPerBox=12&minOrderQuantity=30&quantityFulfilled=0");
        ActivityCombiWeigherJobList list = fromMenu(R.id.btn_durianops, R.id.btn_durianops_combiweighing, ActivityCombiWeigherJobList.class);
        row(list, R.id.detail_list, "CW00001").performClick();
        ActivityCombiWeigherJobManage m = next(list, ActivityCombiWeigherJobManage.class);
        awaitText(m, "CW00001");                                       // the job has loaded (the screen asks for it 500 ms after opening)
        m.findViewById(R.id.btn_manage_order).performClick();
        return next(m, ActivityCombiWeigherJobOrderList.class);
    }

    /** Two taps 100 ms apart on the view (the sorter grid completes a box on a double tap). */
    static void doubleTap(View v) {
        // Each tap sends DOWN at t + 100 i and UP 20 ms later, straight to the view without the
        // looper; the gestures see 100 ms between the taps.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i, MotionEvent.ACTION_DOWN, 10, 10, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i + 20, MotionEvent.ACTION_UP, 10, 10, 0));
        }
    }

    @Test
    public void collectionRecordsEachWeighedDurianOnANewGrnAndRejectsOne() throws Exception {
        // The scale starts with no queued readings; the test sends the weight it wants later.
        DigitalScale scale = device(new DigitalScale(19001, List.of()));
        ActivityDurianCollection a = fromMenu(R.id.btn_durianops, R.id.btn_durianops_collection, ActivityDurianCollection.class);
        // Start is usable only once the screen has loaded both its scale and its raw material
        // list.
        await(() -> a.findViewById(R.id.btn_start).isEnabled() && ((RecyclerView) a.findViewById(R.id.lst_rawmat)).getAdapter() != null);
        List<JsonObject> grns = Backend.server.db.col("receivings");
        // Counts the GRNs before start, so the one start creates is at index seeded.
        int seeded = grns.size();
        a.findViewById(R.id.btn_start).performClick();
        await(() -> grns.size() > seeded && a.findViewById(R.id.btn_complete).getVisibility() == View.VISIBLE);
        JsonObject grn = grns.get(seeded);
        assertEquals("OPEN", Store.str(grn, "status"));

        // The scale sends 85.4 first; picking the raw material row then records that weight as a
        // GRN line.
        scale.send(85.4);
        row(a, R.id.lst_rawmat, "Durian MK").performClick();      // the type picked for the weight
        View tile = row(a, R.id.lst_grn_items, "85.4");
        // grn is the record in the server's list, so itemList read here shows what the server has
        // stored by now.
        JsonObject line = Store.arr(grn, "itemList").get(0).getAsJsonObject();
        assertEquals("it-durian", Store.str(line, "itemId"));
        assertEquals(85.4, Store.num(line, "quantity"), 1e-9);
        // The label printed for the line is found by its serial number and must point back to this
        // GRN.
        JsonObject label = Backend.server.db.find("labels", "serialNo", Store.str(line, "serialNo"));
        assertEquals(Store.str(grn, "id"), Store.str(label, "grnId"));

        // Selecting the tile and then pressing reject marks that line; the activity log text is
        // the signal that the server answered.
        tile.performClick();
        a.findViewById(R.id.btn_reject).performClick();
        await(() -> ((android.widget.TextView) a.findViewById(R.id.txt_activity_log)).getText().toString().contains("GRN Item rejected"));
        assertTrue(Store.bool(line, "isRejected"));
    }

    @Test
    public void collectionCanStartAgainAfterTheScaleWasUnreachable() {
        ActivityDurianCollection a = fromMenu(R.id.btn_durianops, R.id.btn_durianops_collection, ActivityDurianCollection.class);   // no scale listens
        await(() -> a.findViewById(R.id.btn_start).isEnabled() && ((RecyclerView) a.findViewById(R.id.lst_rawmat)).getAdapter() != null);
        int seeded = Backend.server.db.col("receivings").size();
        a.findViewById(R.id.btn_start).performClick();
        // With nothing listening on the scale port, start fails with a connection toast.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed to connect to Digital Scale"));
        // After the failure, start is offered again, the scale dropdown is enabled, and no GRN was
        // created.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_start).getVisibility());
        assertTrue(a.findViewById(R.id.dd_smartscale).isEnabled());
        assertEquals(seeded, Backend.server.db.col("receivings").size());
    }

    @Test
    public void combiWeigherJobIsCreatedStartedFedByThePlcAndCompleted() throws Exception {
        // PLC on 19005, item label printer on 19003 and box label printer on 19004; the box
        // printer must listen even though this test never reads it.
        Plc plc = device(new Plc(19005));
        LabelPrinter printer = device(new LabelPrinter(19003, null));
        device(new LabelPrinter(19004, null));
        ActivityCombiWeigherJobList list = fromMenu(R.id.btn_durianops, R.id.btn_durianops_combiweighing, ActivityCombiWeigherJobList.class);
        shadowOf(list).clickMenuItem(R.id.action_new);
        ActivityCombiWeigherJobManage m = next(list, ActivityCombiWeigherJobManage.class);
        Spinner hw = m.findViewById(R.id.dd_hardware);
        // Waits for two hardware entries and one setting, so the selection below has data to pick
        // from.
        await(() -> hw.getCount() == 2 && ((Spinner) m.findViewById(R.id.dd_setting)).getCount() == 1);
        hw.setSelection(1);                                            // Combi Weigher Line 1
        await(() -> true);
        m.findViewById(R.id.btn_create_job).performClick();
        awaitText(m, "CW00001");
        assertEquals("NEW", Store.str(job(), "status"));
        assertEquals("hw2", Store.str(job(), "hardwareId"));
        // Creating the job also created four sorter records.
        assertEquals(4, Backend.server.db.col("cwsorters").size());

        m.findViewById(R.id.btn_start_job).performClick();
        // Start asks for confirmation in a custom dialog; the printer status turning CONNECTED
        // shows the job has started on the devices.
        confirm();
        await(() -> "CONNECTED".contentEquals(((android.widget.TextView) m.findViewById(R.id.lbl_printer1_status)).getText()));
        assertEquals("IN PROGRESS", Store.str(job(), "status"));
        assertEquals(6, plc.get(203));                                // slot count written

        // The first counter value is only taken as the base; the change from 1 to 2 makes the app
        // read WEIGHT, and 5 kg is rejected without a queue entry.
        plc.set(WEIGHT, 50000);                                        // 5 kg: over the product's 2 kg maximum
        plc.set(COUNTER, 1);
        pause(1500);                                                   // the 500 ms counter poll takes it as its base
        plc.set(COUNTER, 2);
        await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("Item Rejected"));
        assertTrue(queue().isEmpty());

        plc.set(WEIGHT, 3000);                                         // 0.3 kg gross, 0.25 kg nett
        plc.set(COUNTER, 3);
        // 3000 means 0.3 kg and is within the limits, so one queue item lands on sorter S1.
        await(() -> queue().size() == 1);
        assertEquals(0.25, Store.num(queue().get(0), "nettWeight"), 1e-9);
        assertEquals("S1", Store.str(queue().get(0), "sorterNo"));
        // The app signals the new item on NEW_ITEM and prints its label, with the nett weight to
        // three places.
        await(() -> plc.get(NEW_ITEM) == 1);                          // the PLC told of slot 1
        await(() -> printer.lines().stream().anyMatch(l -> l.contains("0.250")));
        assertTrue(printer.lines().stream().anyMatch(l -> l.contains("1")));
        awaitText(m, "(1)");                                          // one item in the queue

        // Station 1 reports slot 1 as taken out. The app marks the queue item out, clears ST1_OUT
        // as its acknowledgement, and sets ST1_FULL.
        plc.set(ST1_SLOT, 1);                                          // station 1 took the item of slot 1
        plc.set(ST1_OUT, 1);
        await(() -> Store.bool(queue().get(0), "isOut"));
        await(() -> plc.get(ST1_OUT) == 0);                           // acknowledged
        await(() -> plc.get(ST1_FULL) == 1);                          // the box's items are all taken

        m.findViewById(R.id.btn_complete_job).performClick();
        confirm();
        // Completion is done only when the screen's total shows 1 and the app has written 1 to
        // COMPLETE.
        await(() -> "1".contentEquals(((android.widget.TextView) m.findViewById(R.id.lbl_total_item_count)).getText()) && plc.get(COMPLETE) == 1);
        assertEquals("COMPLETED", Store.str(job(), "status"));
        assertEquals(View.VISIBLE, m.findViewById(R.id.pnl_summary).getVisibility());
    }

    @Test
    public void createWithNoSettingInTheBranchShowsTheValidationMessage() {
        // Signs in by hand, because this test needs the second company, which fromMenu's admin
        // sign-in does not pick.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        shadowOf(login).getNextStartedActivity();
        ((EditText) login.findViewById(R.id.txtUsername)).setText("admin");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("admin123");
        login.findViewById(R.id.btn_login).performClick();
        await(() -> login.findViewById(R.id.company_form).getVisibility() == View.VISIBLE);
        ((Spinner) login.findViewById(R.id.dd_company)).setSelection(1);   // Second Kitchen Trading: no combi-weigher setting
        // Waits for the branch of the chosen company to fill in before proceeding.
        await(() -> "b3".contentEquals(((TextView) login.findViewById(R.id.txt_branch_id)).getText()));
        login.findViewById(R.id.btn_proceed).performClick();
        // Proceeding starts the main menu asynchronously; its intent is then handed to fromMenu.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        ActivityCombiWeigherJobList list = fromMenu(shadowOf(login).getNextStartedActivity(), R.id.btn_durianops, R.id.btn_durianops_combiweighing, ActivityCombiWeigherJobList.class);
        shadowOf(list).clickMenuItem(R.id.action_new);
        ActivityCombiWeigherJobManage m = next(list, ActivityCombiWeigherJobManage.class);
        await(() -> ((Spinner) m.findViewById(R.id.dd_setting)).getAdapter() != null);   // the branch's scale, then its empty setting list, have loaded
        m.findViewById(R.id.btn_create_job).performClick();
        // The validation toast shows at once on the click, and no job was created.
        assertEquals(m.getString(R.string.validation_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(Backend.server.db.col("cwjobs").isEmpty());
    }

    @Test
    public void manageOrderListsTheJobsCustomOrdersAndNewOpensTheOrderForm() throws Exception {
        ActivityCombiWeigherJobOrderList ol = orders();
        // The order's row shows the 30 boxes together with the 12 items per box.
        assertTrue(Backend.texts(row(ol, R.id.detail_list, "30")).contains("12"));
        shadowOf(ol).clickMenuItem(R.id.action_new);
        assertTrue(shown(next(ol, ActivityCombiWeigherJobOrderManage.class)).contains("Create New Custom Order"));
    }

    @Test
    public void anOrdersReceiverIsRecorded() throws Exception {
        ActivityCombiWeigherJobOrderList ol = orders();
        // Clicking an existing row opens the same form in edit mode.
        row(ol, R.id.detail_list, "30").performClick();
        ActivityCombiWeigherJobOrderManage om = next(ol, ActivityCombiWeigherJobOrderManage.class);
        assertTrue(shown(om).contains("Edit Custom Order"));
        ((android.widget.EditText) om.findViewById(R.id.txt_receiver_name)).setText("Ali bin Abu");
        ((android.widget.EditText) om.findViewById(R.id.txt_receiver_icno)).setText("800101-10-1234");
        shadowOf(om).clickMenuItem(R.id.action_submit);
        await(om::isFinishing);
        JsonObject o = Backend.server.db.col("cworders").get(0);
        assertEquals("Ali bin Abu", Store.str(o, "receiverName"));
        assertEquals("800101-10-1234", Store.str(o, "receiverIcNo"));
        // The form finishes with RESULT_OK after a successful save.
        assertEquals(Activity.RESULT_OK, shadowOf(om).getResultCode());   // the list reloads on it
    }

    /** New on the job's order list opens the form for that job; the numbers are typed and saved. */
    static ActivityCombiWeigherJobOrderManage newOrder(ActivityCombiWeigherJobOrderList ol, String perBox, String boxes) {
        // Does not wait: callers choose whether to await the form finishing or to check a refusal.
        shadowOf(ol).clickMenuItem(R.id.action_new);
        ActivityCombiWeigherJobOrderManage om = next(ol, ActivityCombiWeigherJobOrderManage.class);
        ((android.widget.EditText) om.findViewById(R.id.txt_no_of_item_per_box)).setText(perBox);
        ((android.widget.EditText) om.findViewById(R.id.txt_no_of_box)).setText(boxes);
        shadowOf(om).clickMenuItem(R.id.action_submit);
        return om;
    }

    @Test
    public void newCreatesCustomOrdersThatTheJobsListShows() throws Exception {
        ActivityCombiWeigherJobOrderList ol = orders();
        for (String[] v : new String[][]{{"12", "5"}, {"6", "3"}}) {
            ActivityCombiWeigherJobOrderManage om = newOrder(ol, v[0], v[1]);
            await(om::isFinishing);
            // Feeds the form's result back to the list as the system would, so the list reloads
            // with the new order.
            shadowOf(ol).receiveResult(om.getIntent(), shadowOf(om).getResultCode(), shadowOf(om).getResultIntent());
        }
        // Texts join with newlines: items per box, number of boxes, then 0 fulfilled.
        assertEquals("12\n5\n0\n", Backend.texts(row(ol, R.id.detail_list, "12\n5\n")));
        assertEquals("6\n3\n0\n", Backend.texts(row(ol, R.id.detail_list, "6\n3\n")));
        call("POST", "aicombiweigherjobs", "hardwareId=hw2&productId=p-durianbox&checkerCount=6&sorterCount=4&targetPackageWeight=1");
        // Builds the order list directly for the second job, passing the jobId and jobNo extras
        // the list reads.
        Intent other = new Intent().putExtra("jobId", Store.str(Backend.server.db.col("cwjobs").get(1), "id")).putExtra("jobNo", "CW00002");
        RecyclerView rv = Robolectric.buildActivity(ActivityCombiWeigherJobOrderList.class, other).setup().get().findViewById(R.id.detail_list);
        await(() -> rv.getAdapter() != null);
        assertEquals(0, rv.getAdapter().getItemCount());                // the other job lists none of them
    }

    @Test
    public void newRefusesAnEmptyNumber() throws Exception {
        // Empty box count is refused with a toast, the form stays open, and cworders still holds
        // only the order seeded by orders.
        ActivityCombiWeigherJobOrderManage om = newOrder(orders(), "12", "");
        assertEquals("Quantity must be a number", ShadowToast.getTextOfLatestToast());
        assertFalse(om.isFinishing());
        assertEquals(1, Backend.server.db.col("cworders").size());
    }

    @Test
    public void queueViewShowsTheFirstItemAndASwipeMarksItCollected() throws Exception {
        runningJob();
        ActivityCombiWeigherJobList_qv list = fromMenu(R.id.btn_durianops, R.id.btn_durianops_combiweighing_queueview, ActivityCombiWeigherJobList_qv.class);
        row(list, R.id.detail_list, "CW00001").performClick();
        ActivityCombiWeigherQueueView qv = next(list, ActivityCombiWeigherQueueView.class);
        // The view shows the first unfinished queue item, serial 000001 on sorter S1.
        awaitText(qv, "000001");
        assertTrue(shown(qv).contains("S1"));
        View serial = qv.findViewById(R.id.lbl_serial_no);
        // A leftward swipe on the serial label, from x 600 through 300 to 10 over 40 ms, which
        // marks the shown item collected.
        long t = SystemClock.uptimeMillis();
        serial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 100, 0));
        serial.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 100, 0));
        serial.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 10, 100, 0));
        // The next item, 000002, is then shown; only the first item is marked out.
        awaitText(qv, "000002");
        assertTrue(Store.bool(queue().get(0), "isOut"));
        assertFalse(Store.bool(queue().get(1), "isOut"));
    }

    @Test
    public void sorterViewShowsTheChosenSortersBoxAndCompletingItPrintsTheBoxLabel() throws Exception {
        LabelPrinter boxPrinter = device(new LabelPrinter(19004, null));
        runningJob();
        ActivityCombiWeigherJobList_sv list = fromMenu(R.id.btn_durianops, R.id.btn_durianops_combiweighing_sorterview, ActivityCombiWeigherJobList_sv.class);
        row(list, R.id.detail_list, "CW00001").performClick();
        ActivityCombiWeigherJobSorterList sorters = next(list, ActivityCombiWeigherJobSorterList.class);
        // Waits until the sorter list has loaded before confirming with nothing selected.
        row(sorters, R.id.detail_list, "S2");
        shadowOf(sorters).clickMenuItem(R.id.action_confirm);          // none chosen yet
        assertEquals("You must select at least ONE (1) Sorter.", ShadowToast.getTextOfLatestToast());
        row(sorters, R.id.detail_list, "S1").performClick();
        shadowOf(sorters).clickMenuItem(R.id.action_confirm);
        ActivityCombiWeigherJobSorterView sv = next(sorters, ActivityCombiWeigherJobSorterView.class);
        // The box row is found by its 0.7 kg total and lists item numbers 1 and 2.
        View box = row(sv, R.id.detail_list, "0.7");                  // S1's box: items 1 and 2, 0.3 + 0.4 kg
        assertTrue(Backend.texts(box).contains("1") && Backend.texts(box).contains("2"));
        // Only the chosen sorter S1 appears in the view.
        assertFalse(shown(sv).contains("S2"));

        // The double tap completes the box: the box label B0001 prints with its 0.700 kg total,
        // and the box is stored as full.
        doubleTap(box);
        await(() -> boxPrinter.lines().stream().anyMatch(l -> l.contains("B0001")));
        assertEquals(sv.getString(R.string.box_completed), ShadowToast.getTextOfLatestToast());
        JsonObject done = Backend.server.db.find("cwboxes", "boxNo", "B0001");
        assertTrue(Store.bool(done, "isFull"));
        assertTrue(boxPrinter.lines().stream().anyMatch(l -> l.contains("0.700")));
    }

    /** The unfinished-job list answered with an error and no message body: each durian job list shows the failure,
     * and typing in the combi-weigher list's search box after it does nothing. */
    @Test
    public void aFailedJobListLoadShowsTheFailureAndSearchStaysUsable() {
        // Makes the unfinished-job list route fail with status 500 and a JSON null body for every
        // list screen that follows.
        Backend.server.on("GET", "aicombiweigherjobs/list/unfinished", r -> { throw new Server.Fail(500, JsonNull.INSTANCE); });
        ActivityCombiWeigherJobList list = fromMenu(R.id.btn_durianops, R.id.btn_durianops_combiweighing, ActivityCombiWeigherJobList.class);
        await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Loading failed"));
        // Calls the search handler directly after the failed load; the screen must stay open.
        list.onQueryTextChange("CW");
        assertFalse(list.isFinishing());
        // Clears the last toast so the next await sees the toast of the next list screen, not the
        // old one.
        ShadowToast.reset();
        fromMenu(R.id.btn_durianops, R.id.btn_durianops_combiweighing_queueview, ActivityCombiWeigherJobList_qv.class);
        await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Loading failed"));
        ShadowToast.reset();
        fromMenu(R.id.btn_durianops, R.id.btn_durianops_combiweighing_sorterview, ActivityCombiWeigherJobList_sv.class);
        await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Loading failed"));
    }

    /** The job's load answered status 200 with an empty (null) body: the job screen reports the failed load
     * instead of crashing. */
    @Test
    public void aJobLoadAnsweredWithAnEmptyBodyShowsTheFailure() throws Exception {
        call("POST", "aicombiweigherjobs", "hardwareId=hw2&productId=p-durianbox&checkerCount=6&sorterCount=4&targetPackageWeight=1");
        // Answers the job's load with status 200 and a JSON null body; the job list itself still
        // loads normally.
        Backend.server.on("GET", "aicombiweigherjobs/simple/" + Store.str(job(), "id"), r -> JsonNull.INSTANCE);
        ActivityCombiWeigherJobList list = fromMenu(R.id.btn_durianops, R.id.btn_durianops_combiweighing, ActivityCombiWeigherJobList.class);
        row(list, R.id.detail_list, "CW00001").performClick();
        next(list, ActivityCombiWeigherJobManage.class);
        await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Loading weighing job failed"));
    }
}
