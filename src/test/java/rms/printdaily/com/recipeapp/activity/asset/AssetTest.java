/*
 * Walks asset management, asset schedules and asset cases from the admin main menu under
 * Robolectric, checking the screens and the records in Backend.server.db. Most tests begin with
 * fromMenu, which signs in again and returns the intent a menu button starts; open then checks
 * that intent's target and builds the activity. RecyclerView binds only rows that fit its layout,
 * so rows measures each list at a fixed large size before reading its text, and awaitRow, clickRow
 * and tab build on rows. rec reads records back by field and value, and yes confirms the latest
 * dialog and runs what it posted.
 */
package rms.printdaily.com.recipeapp.activity.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.ActivityLogin;
import rms.printdaily.com.recipeapp.activity.ActivityLoginTest;
import rms.printdaily.com.recipeapp.activity.ActivityMain;
import rms.printdaily.com.recipeapp.activity.asset.issue.ActivityAssetCaseDetail;
import rms.printdaily.com.recipeapp.activity.asset.issue.ActivityAssetCaseList;
import rms.printdaily.com.recipeapp.activity.asset.issue.ActivityAssetCaseManage;
import rms.printdaily.com.recipeapp.activity.asset.issue.ActivityAssetCaseNoteLog;
import rms.printdaily.com.recipeapp.activity.asset.management.*;
import rms.printdaily.com.recipeapp.activity.asset.schedule.ActivityAssetScheduleList;
import stubs.server.Server;
import stubs.server.Store;

/** Assets and asset cases, from the main menu's asset group, signed in as admin (company c1, branch b1). */
@RunWith(RobolectricTestRunner.class)
public class AssetTest {
    @Before
    public void setUp() { Backend.start(); }

    /** Signs in as admin, clicks the main-menu button and returns the intent it starts. */
    public static Intent fromMenu(int button) {
        // Every call builds a new login and menu, so a test that calls fromMenu twice signs in
        // twice.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        shadowOf(login).getNextStartedActivity();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, ActivityLoginTest.signInToMain(login, "admin", "admin123")).setup().get();
        // Drains every intent the menu started while opening, so the next getNextStartedActivity
        // returns the button's.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        // The button must be visible to admin before it is clicked.
        assertEquals(View.VISIBLE, main.findViewById(button).getVisibility());
        main.findViewById(button).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    public static <T extends Activity> T open(Class<T> c, Intent i) {
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** The texts of every row of the list, laid out tall enough to show them all. */
    public static String rows(RecyclerView rv) {
        // Measured exactly at 1080 by 8000, a list shorter than that height gets every row bound,
        // so its text can be read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 8000);
        return Backend.texts(rv);
    }

    /** Waits until a row of the list shows the text. */
    public static void awaitRow(Activity a, int list, String text) {
        // The adapter is null until the list's data arrives; rows runs on each poll, so the list
        // is laid out again until the text appears.
        Backend.await(() -> ((RecyclerView) a.findViewById(list)).getAdapter() != null && rows(a.findViewById(list)).contains(text));
    }

    /** Lays the list out and clicks row i once it has loaded. */
    public static void clickRow(Activity a, int list, int i) {
        RecyclerView rv = a.findViewById(list);
        // The item count must exceed i, so that position i exists.
        Backend.await(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > i);
        // Layout creates the view holders; without it findViewHolderForAdapterPosition would
        // return null.
        rows(rv);
        rv.findViewHolderForAdapterPosition(i).itemView.performClick();
    }

    public static String texts(Activity a) { return Backend.texts(a.findViewById(android.R.id.content)); }

    /**
     * texts covers the whole content view, so any shown text counts, not only list rows.
     */
    public static void awaitText(Activity a, String t) { Backend.await(() -> texts(a).contains(t)); }

    public static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scanner results reach these screens as an intent whose data Uri holds the scanned text.
     */
    static Intent scanned(String qr) { return new Intent().setData(Uri.parse(qr)); }

    static JsonObject rec(String col, String key, String val) { return Backend.server.db.find(col, key, val); }

    ActivityAsset openAsset() {
        // The first row opens the asset whose detail shows CO-778812, and its id is as1 in the
        // later checks.
        ActivityAssetList list = open(ActivityAssetList.class, fromMenu(R.id.btn_asset_management));
        clickRow(list, R.id.detail_list, 0);
        ActivityAsset asset = open(ActivityAsset.class, shadowOf(list).getNextStartedActivity());
        awaitText(asset, "CO-778812");
        return asset;
    }

    /** Opens the asset's bottom sheet and clicks one of its buttons; returns the intent it starts. */
    static Intent bottomSheet(ActivityAsset asset, int button) {
        // action_menu shows FragmentAssetBottomSheet; idle commits the fragment so its view exists
        // before the click.
        shadowOf(asset).clickMenuItem(R.id.action_menu);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : asset.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentAssetBottomSheet) f.getView().findViewById(button).performClick();
        return shadowOf(asset).getNextStartedActivity();
    }

    @Test
    public void assetListOpensTheAssetWithItsTabs() {
        ActivityAsset asset = openAsset();
        String t = texts(asset);
        assertTrue(t, t.contains("Combi Oven") && t.contains("01/01/2024") && t.contains("31/12/2026"));   // detail tab with its warranty
        assertTrue(tab(asset, FragmentViewHistory.class).contains("Filter change"));                         // history tab: the asset's cases
        ((ViewPager) asset.findViewById(R.id.view_pager)).setCurrentItem(4);
        Backend.await(() -> tab(asset, FragmentViewSchedule.class).contains("Annual service"));              // schedule tab
        assertTrue(tab(asset, FragmentViewSchedule.class).contains("Overdue"));                              // ms1's date has passed
    }

    /** The rows of the asset's tab, once that tab's fragment exists. */
    static String tab(ActivityAsset asset, Class<?> c) {
        // Returns "" when no such fragment has a view, so a contains check keeps waiting or fails.
        for (Fragment f : asset.getSupportFragmentManager().getFragments())
            if (c.isInstance(f) && f.getView() != null) return rows(f.getView().findViewById(R.id.detail_list));
        return "";
    }

    @Test
    public void quickCreateRegistersTheScannedAssetAndSupplier() {
        ActivityAssetList list = open(ActivityAssetList.class, fromMenu(R.id.btn_asset_management));
        clickRow(list, R.id.detail_list, 0);
        // The asset intent is taken off the queue, so the next started activity is the quick
        // create from action_scan.
        shadowOf(list).getNextStartedActivity();
        shadowOf(list).clickMenuItem(R.id.action_scan);
        Intent create = shadowOf(list).getNextStartedActivity();
        ActivityAssetQuickCreate qc = open(ActivityAssetQuickCreate.class, create);
        shadowOf(qc).clickMenuItem(R.id.action_save);
        // Saving before anything is scanned is refused with must_scan_qr.
        assertEquals(qc.getString(R.string.must_scan_qr), ShadowToast.getTextOfLatestToast());
        // Quick create starts the scanner by itself; answering with the asset QR loads the asset's
        // details.
        shadowOf(qc).receiveResult(shadowOf(qc).getNextStartedActivity(), Activity.RESULT_OK, scanned("AQR-0002"));
        awaitText(qc, "BC-55120");
        qc.findViewById(R.id.btn_scan_supplier).performClick();
        // The supplier scan works the same way through its own button, and the supplier's details
        // show once loaded.
        shadowOf(qc).receiveResult(shadowOf(qc).getNextStartedActivity(), Activity.RESULT_OK, scanned("SQR-0001"));
        awaitText(qc, "support@freshfarm.local");
        shadowOf(qc).clickMenuItem(R.id.action_save);
        Backend.await(qc::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(qc).getResultCode());
        JsonObject a = rec("assets", "qrCode", "AQR-0002");
        assertEquals("Blast Chiller", Store.str(a, "name"));
        // s1 is the supplier record found by the supplier scan.
        assertEquals("s1", Store.str(a, "supplierId"));
        // Handing the create screen's result to the list makes it reload and show the new asset.
        shadowOf(list).receiveResult(create, Activity.RESULT_OK, null);
        awaitRow(list, R.id.detail_list, "Blast Chiller");
        // scanning it again finds the registered asset and opens it
        ActivityAssetQuickCreate again = open(ActivityAssetQuickCreate.class, create);
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivity(), Activity.RESULT_OK, scanned("AQR-0002"));
        Backend.await(again::isFinishing);
        assertEquals(Store.str(a, "id"), shadowOf(again).getNextStartedActivity().getStringExtra("assetId"));
    }

    @Test
    public void reportedProblemShowsInTheOpenCases() {
        Intent i = bottomSheet(openAsset(), R.id.btn_report_problem);
        ActivityAssetReportProblem rp = open(ActivityAssetReportProblem.class, i);
        shadowOf(rp).clickMenuItem(R.id.action_confirm);
        // The first confirm has no type and no remarks, so after yes both errors show and no case
        // is added.
        yes();
        assertEquals(View.VISIBLE, rp.findViewById(R.id.lbl_casetype_error).getVisibility());   // no type, no description: nothing sent
        assertNotNull(((EditText) rp.findViewById(R.id.txt_remarks)).getError());
        int before = Backend.server.db.col("servicecases").size();
        assertEquals(2, before);
        ((RadioButton) rp.findViewById(R.id.rb_technical)).setChecked(true);
        ((EditText) rp.findViewById(R.id.txt_remarks)).setText("Door seal isn't closing");
        shadowOf(rp).clickMenuItem(R.id.action_confirm);
        yes();
        Backend.await(rp::isFinishing);
        // The remarks were typed with an apostrophe but are stored with a backtick, so the lookup
        // and the row check use the backtick form.
        JsonObject c = rec("servicecases", "remarks", "Door seal isn`t closing");
        assertEquals("New", Store.str(c, "status"));
        assertEquals("TECHNICAL", Store.str(c, "caseType"));
        assertEquals("as1", Store.str(c, "assetId"));
        ActivityAssetCaseList cases = open(ActivityAssetCaseList.class, fromMenu(R.id.btn_asset_case));
        awaitRow(cases, R.id.detail_list, "Door seal isn`t closing");
        // The case row shows the caseNo the backend gave the new case.
        assertTrue(rows(cases.findViewById(R.id.detail_list)).contains(Store.str(c, "caseNo")));
    }

    @Test
    public void reportedProblemAlsoFilesTheTicketInSapC4CWhenTheCompanyIntegratesIt() {
        // Store.set writes the field and value pairs onto company c1: integrationMode 4 plus the
        // tenant credentials under which confirming also creates a saptickets record.
        Store.set(rec("companies", "id", "c1"), "integrationMode", 4, "sapC4C_TenantId", "demo", "sapC4C_Username", "svc", "sapC4C_Password", "pw1");
        ActivityAssetReportProblem rp = open(ActivityAssetReportProblem.class, bottomSheet(openAsset(), R.id.btn_report_problem));
        ((RadioButton) rp.findViewById(R.id.rb_technical)).setChecked(true);
        ((EditText) rp.findViewById(R.id.txt_remarks)).setText("Fan is loud");
        shadowOf(rp).clickMenuItem(R.id.action_confirm);
        yes();
        Backend.await(rp::isFinishing);
        assertEquals("New", Store.str(rec("servicecases", "remarks", "Fan is loud"), "status"));
        // get(0) takes the first record, so this relies on saptickets being empty before the
        // report.
        JsonObject t = Backend.server.db.col("saptickets").get(0);
        assertEquals("Fan is loud", Store.str(t.getAsJsonObject("Name"), "content"));
        assertEquals("c1", Store.str(t, "companyId"));
        // The toast ends with ": " followed by the ticket's ID.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(": " + Store.str(t, "ID")));
    }

    @Test
    public void caseDetailTakesNotesAndCloses() {
        ActivityAssetCaseList cases = open(ActivityAssetCaseList.class, fromMenu(R.id.btn_asset_case));
        awaitRow(cases, R.id.detail_list, "CS00001");
        // The list hides closed cases until action_show_closed.
        assertFalse(rows(cases.findViewById(R.id.detail_list)).contains("CS00002"));   // closed
        clickRow(cases, R.id.detail_list, 0);
        Intent d = shadowOf(cases).getNextStartedActivity();
        ActivityAssetCaseDetail detail = open(ActivityAssetCaseDetail.class, d);
        awaitText(detail, "Fan noise");
        // The detail also shows the asset the case belongs to.
        assertTrue(texts(detail).contains("CO-778812"));
        shadowOf(detail).clickMenuItem(R.id.action_chat);
        ActivityAssetCaseNoteLog notes = open(ActivityAssetCaseNoteLog.class, shadowOf(detail).getNextStartedActivity());
        awaitText(notes, "Noise started yesterday.");
        notes.findViewById(R.id.btn_send).performClick();
        // An empty message is refused with a toast.
        assertEquals(notes.getString(R.string.please_enter_some_message_first), ShadowToast.getTextOfLatestToast());
        ((EditText) notes.findViewById(R.id.txt_input)).setText("Technician visits on Monday");
        notes.findViewById(R.id.btn_send).performClick();
        awaitText(notes, "Technician visits on Monday");
        // The note is stored against cs1, the case in the first row.
        assertEquals("cs1", Store.str(rec("notes", "remarks", "Technician visits on Monday"), "caseId"));
        shadowOf(detail).clickMenuItem(R.id.action_update);
        ActivityAssetCaseManage manage = open(ActivityAssetCaseManage.class, shadowOf(detail).getNextStartedActivity());
        // Closing asks for confirmation; yes gives it.
        manage.findViewById(R.id.btn_close_case).performClick();
        yes();
        Backend.await(manage::isFinishing);
        assertEquals("Closed", Store.str(rec("servicecases", "id", "cs1"), "status"));
        // Once closed cases are shown, both CS00002 and the newly closed CS00001 appear.
        shadowOf(cases).clickMenuItem(R.id.action_show_closed);
        awaitRow(cases, R.id.detail_list, "CS00002");
        assertTrue(rows(cases.findViewById(R.id.detail_list)).contains("CS00001"));
    }

    @Test
    public void scheduleCreatedOnTheAssetShowsInTheScheduleList() {
        ActivityAssetManageSchedule ms = open(ActivityAssetManageSchedule.class, bottomSheet(openAsset(), R.id.btn_manage_schedule));
        shadowOf(ms).clickMenuItem(R.id.action_save);
        // Saving without a description puts an error on that field.
        assertNotNull(((EditText) ms.findViewById(R.id.txt_description)).getError());
        ((EditText) ms.findViewById(R.id.txt_schedule_date)).setText("2099-03-01");
        ((EditText) ms.findViewById(R.id.txt_description)).setText("Replace door gasket");
        // A schedule date far in the future keeps the new schedule out of the overdue filter.
        shadowOf(ms).clickMenuItem(R.id.action_save);
        Backend.await(ms::isFinishing);
        assertEquals("as1", Store.str(rec("schedules", "description", "Replace door gasket"), "assetId"));
        ActivityAssetScheduleList sl = open(ActivityAssetScheduleList.class, fromMenu(R.id.btn_asset_schedule));
        awaitRow(sl, R.id.detail_list, "Replace door gasket");
        assertFalse(rows(sl.findViewById(R.id.detail_list)).contains("Descale boiler"));   // overdue
        // The overdue filter lists schedules whose date has passed.
        shadowOf(sl).clickMenuItem(R.id.action_overdue);
        awaitRow(sl, R.id.detail_list, "Descale boiler");
    }

    @Test
    public void sellerInfoSavesTheBuyersWarranty() {
        ActivityAssetManageSellerInfo si = open(ActivityAssetManageSellerInfo.class, bottomSheet(openAsset(), R.id.btn_manage_warranty));
        // Waits until the warranty record for as1 exists and the warranty-year spinner sits at
        // index 0.
        Backend.await(() -> Store.str(rec("warrantysubs", "assetId", "as1"), "id") != null && ((Spinner) si.findViewById(R.id.dd_warranty_year)).getSelectedItemPosition() == 0);
        ((EditText) si.findViewById(R.id.txt_invoice_no)).setText("CINV-77");
        si.findViewById(R.id.btn_invoice_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DatePickerDialog.OnDateSetListener) si.getFragmentManager().findFragmentByTag("scheduleDatePicker")).onDateSet(null, 2024, 2, 15);
        assertEquals("2024-03-15", texts(si).split("2024-03-15", -1).length > 2 ? "2024-03-15" : texts(si));   // invoice date and warranty from
        shadowOf(si).clickMenuItem(R.id.action_save);
        Backend.await(si::isFinishing);
        JsonObject w = rec("warrantysubs", "assetId", "as1");
        assertEquals("CINV-77", Store.str(w, "buyerInvoiceNo"));
        assertEquals("2024-03-15", Store.str(w, "buyerInvoiceDate"));
    }

    @Test
    public void sellerInfoSavedAgainKeepsTheInvoicesWarrantyAndRefusesABlankInvoiceNo() {
        // Runs the first seller-info test inside this one, so a saved buyer warranty exists to
        // save again.
        sellerInfoSavesTheBuyersWarranty();
        JsonObject first = rec("warrantysubs", "assetId", "as1");
        // The warranty dates from the first save are kept for comparison after the second.
        String from = Store.str(first, "buyerWarrantyFrom"), to = Store.str(first, "buyerWarrantyTo");
        assertEquals("2024-03-15", from);
        ActivityAssetManageSellerInfo si = open(ActivityAssetManageSellerInfo.class, bottomSheet(openAsset(), R.id.btn_manage_warranty));
        awaitText(si, "CINV-77");
        ((EditText) si.findViewById(R.id.txt_invoice_no)).setText("   ");
        shadowOf(si).clickMenuItem(R.id.action_save);
        assertNotNull(((EditText) si.findViewById(R.id.txt_invoice_no)).getError());
        assertFalse(si.isFinishing());
        ((EditText) si.findViewById(R.id.txt_invoice_no)).setText("CINV-77");
        shadowOf(si).clickMenuItem(R.id.action_save);
        Backend.await(si::isFinishing);
        JsonObject w = rec("warrantysubs", "assetId", "as1");
        // Saving again with the same invoice leaves the warranty dates as they were.
        assertEquals(from, Store.str(w, "buyerWarrantyFrom"));
        assertEquals(to, Store.str(w, "buyerWarrantyTo"));
    }

    @Test
    public void scheduleListThatFailsWithoutABodyShowsTheFailureAndCanBeSearched() {
        // The schedule list request fails with status 500 and a JSON null body.
        Backend.server.on("GET", "assetmaintenanceschedules/list/status/Active", r -> { throw new Server.Fail(500, JsonNull.INSTANCE); });
        ActivityAssetScheduleList sl = open(ActivityAssetScheduleList.class, fromMenu(R.id.btn_asset_schedule));
        // String.valueOf turns a missing toast into "null", so startsWith does not throw while
        // waiting.
        Backend.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Loading failed."));
        // Searching after the failed load must not throw; the test passes if this call returns.
        sl.onQueryTextChange("service");
    }
}
