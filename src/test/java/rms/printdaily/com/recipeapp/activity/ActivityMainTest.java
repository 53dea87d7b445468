/*
 * Drives the login and main-menu activities under Robolectric against Backend, which setUp starts
 * before each test. The tests check which groups and panel items each user's rights reveal, and
 * the refusal paths. They also cover switching branch, signing out and the remembered username.
 * The helpers chain: login builds the login screen and drops the permission request it starts,
 * signIn passes it to ActivityLoginTest.signInToMain, and open checks that the resulting intent
 * targets ActivityMain before building it. menu and all turn view ids into short names, so the
 * buttons a user can reach can be compared with every button in the layout.
 */
package rms.printdaily.com.recipeapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.help.ActivityHelp;
import rms.printdaily.com.recipeapp.activity.outletops.stockreceiving.ActivityOutletDeliveryOrderList;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    @Before
    public void setUp() {
        // Runs before every test, since each test signs in and then waits on replies through
        // Backend.
        Backend.start();
    }

    private static ActivityLogin login(Intent intent) {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, intent).setup().get();
        shadowOf(login).getNextStartedActivity(); // the permission request every start makes
        return login;
    }

    private static ActivityMain open(Intent intent) {
        // Fails with the class name when sign-in or a branch switch leads anywhere but the menu,
        // instead of building the wrong activity.
        assertEquals(ActivityMain.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
    }

    private static ActivityMain signIn(String user, String password) {
        return open(ActivityLoginTest.signInToMain(login(null), user, password));
    }

    private static String name(View v) {
        // Drops the first four characters of the resource entry name, so an id btn_inventory gives
        // "inventory"; the expected strings in the tests depend on that prefix length.
        return v.getResources().getResourceEntryName(v.getId()).substring(4);
    }

    /** What the user can reach: each shown top-level button, then the items its panel shows once opened (closed again with Back). */
    private static List<String> menu(ActivityMain main) {
        List<String> seen = new ArrayList<>();
        // The top-level buttons are taken as the siblings of btn_aftersales, so that button must
        // keep the same parent as the other group buttons; its own visibility plays no part here.
        ViewGroup top = (ViewGroup) main.findViewById(R.id.btn_aftersales).getParent();
        View panel = main.findViewById(R.id.slideView);
        for (int i = 0; i < top.getChildCount(); i++) {
            View b = top.getChildAt(i);
            // A group hidden by the user's rights is skipped whole, so neither it nor anything in
            // its panel reaches the result.
            if (!b.isShown()) continue;
            seen.add(name(b));
            if (b.getId() == R.id.btn_quickscan || name(b).startsWith("confmgmt")) continue; // these open their screens directly
            b.performClick();
            assertTrue(panel.isShown());
            // Panel items get a leading space to mark them as children of the group just added;
            // getTouchables leaves out items that are not visible.
            for (View item : panel.getTouchables()) if (item instanceof Button && item.getId() != R.id.btn_back) seen.add(" " + name(item));
            // Closing the panel before the next group keeps one group's items from being read
            // under the next.
            main.findViewById(R.id.btn_back).performClick();
            assertFalse(panel.isShown());
        }
        return seen;
    }

    private static void all(View v, List<String> into) {
        // Collects every Button under v in layout order, shown or not, except the back button; the
        // admin test compares this with menu to show that no button in the layout is out of reach.
        if (v instanceof Button && v.getId() != R.id.btn_back) into.add(name(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), into);
    }

    @Test
    public void adminSeesEveryGroupAndItem() {
        ActivityMain main = signIn("admin", "admin123");
        List<String> every = new ArrayList<>(), seen = new ArrayList<>();
        all(main.findViewById(android.R.id.content), every);
        // trim removes the leading space that menu puts on panel items, so both lists hold bare
        // names.
        for (String s : menu(main)) seen.add(s.trim());
        // Equal sizes together with containsAll mean the walk reached every button in the layout
        // and added no name that is not there.
        assertEquals(every.size(), seen.size());
        assertTrue(seen.containsAll(every));
        assertEquals("ADMIN USER", ((TextView) main.findViewById(R.id.lbl_fullname)).getText().toString());
        assertEquals("Demo HQ Kitchen", ((TextView) main.findViewById(R.id.lbl_branchname)).getText().toString());
    }

    @Test
    public void singleSeesOnlyWhatItsRightsAllow() {
        ActivityMain main = signIn("single", "single123");
        // This is List.toString of menu's result: ", " plus the leading space of a panel item
        // gives the double spaces, and quickscan ends the list with no items because menu never
        // opens a panel for it.
        assertEquals("[inventory,  inventory_rawmat_stockinout,  inventory_raw_material, label,  label_rawmat, "
                + "recipe,  recipe_managerecipecat,  recipe_managerecipe,  recipe_recipecard, sop,  sop_sopcard, outletops,  outletops_stockorder, quickscan]", menu(main).toString());
        assertEquals("Second Kitchen Main", ((TextView) main.findViewById(R.id.lbl_branchname)).getText().toString());
    }

    /** limited's feature list puts ezymap (no read) after ezysite and the bare "outletops" entry (no access) after stock receipts. */
    @Test
    public void limitedSeesTheGroupsOfEachRightWhateverTheFeatureOrder() {
        ActivityMain main = signIn("limited", "limited123");
        assertEquals("[ims,  ims_ezysite, recipe,  recipe_recipecard, sop,  sop_sopcard, outletops,  outletops_delivery,  outletops_delivery_order]",
                menu(main).toString());
    }

    @Test
    public void noAccessUserNeverReachesTheMenu() {
        ActivityLogin login = login(null);
        ((EditText) login.findViewById(R.id.txtUsername)).setText("noaccess");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("noaccess123");
        login.findViewById(R.id.btn_login).performClick();
        // The sign-in reply arrives asynchronously, so the test waits for the toast before reading
        // its text.
        Backend.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("You do not have access to this App.", ShadowToast.getTextOfLatestToast());
        // After a refusal the login button is enabled again, so the user can retry.
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        // null means no activity was started, the menu included.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void panelItemsAndHelpOpenTheirScreensAndBackClosesThePanel() {
        ActivityMain main = signIn("limited", "limited123");
        main.findViewById(R.id.btn_outletops).performClick();
        // Clicking a group opens the slide panel and sets its title.
        assertEquals("Outlet operations", ((TextView) main.findViewById(R.id.lbl_title)).getText().toString());
        main.findViewById(R.id.btn_outletops_delivery).performClick();
        // A panel item starts its own screen instead of opening a nested panel.
        assertEquals(ActivityOutletDeliveryOrderList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The test keeps the latest dialog so that assertSame can show Back opened no new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // With the panel open, Back closes it.
        main.onBackPressed();
        assertFalse(main.findViewById(R.id.slideView).isShown());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        // Clicking the version label opens help.
        main.findViewById(R.id.lbl_version).performClick();
        assertEquals(ActivityHelp.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchingBranchReloadsTheBranchsDataAndMenu() {
        ActivityMain main = signIn("admin", "admin123");
        main.findViewById(R.id.btn_switchbranch).performClick();
        // Switching branch finishes the menu and starts the login screen, which opens at the
        // company form.
        assertTrue(main.isFinishing());
        ActivityLogin login = login(shadowOf(main).getNextStartedActivity());
        assertTrue(login.findViewById(R.id.company_form).isShown());
        Spinner branches = login.findViewById(R.id.dd_branch);
        // Branches load asynchronously; admin's company has two, and selecting index 1 fills
        // txt_branch_id with b2 once the selection is handled.
        Backend.await(() -> branches.getCount() == 2);
        branches.setSelection(1);
        Backend.await(() -> "b2".equals(((TextView) login.findViewById(R.id.txt_branch_id)).getText().toString()));
        login.findViewById(R.id.btn_proceed).performClick();
        // peek leaves the intent in the queue, so getNextStartedActivity on the next line can take
        // it.
        Backend.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        main = open(shadowOf(login).getNextStartedActivity());
        assertEquals("Demo Outlet Mall", ((TextView) main.findViewById(R.id.lbl_branchname)).getText().toString());
        // After the switch, the STORAGES preference holds a JSON array with the one storage of
        // branch b2.
        JsonArray storages = new com.google.gson.Gson().fromJson(HelperPrefs.GetPref("STORAGES"), JsonArray.class);
        assertEquals(1, storages.size());
        assertEquals("Outlet Store", storages.get(0).getAsJsonObject().get("description").getAsString());
    }

    /** A branch the user may no longer enter (taken away after sign-in) is refused: the company form stays and the menu does not open. */
    @Test
    public void aRefusedBranchKeepsTheCompanyForm() {
        ActivityLogin login = login(null);
        ((EditText) login.findViewById(R.id.txtUsername)).setText("admin");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("admin123");
        login.findViewById(R.id.btn_login).performClick();
        // Good credentials bring up the company form instead of starting the menu.
        Backend.await(() -> login.findViewById(R.id.company_form).isShown());
        JsonArray only = new JsonArray();
        only.add("b2");
        // Setting u1's branchIds to b2 alone after sign-in makes the backend refuse the branch
        // selected on the form.
        Backend.server.db.get("users", "u1").add("branchIds", only);
        login.findViewById(R.id.btn_proceed).performClick();
        // The form showing again after Proceed is the sign of the refusal, and no activity starts.
        Backend.await(() -> login.findViewById(R.id.company_form).isShown());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signingOutLeavesNoRightOfThePreviousUser() {
        ActivityMain main = signIn("admin", "admin123");
        main.findViewById(R.id.btn_logoff).performClick();
        // Signing out asks for confirmation; the positive button confirms, and idling the main
        // looper runs what the click posted before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        ActivityLogin login = login(shadowOf(main).getNextStartedActivity());
        assertTrue(login.findViewById(R.id.login_form).isShown());
        // single signs in right after admin, so both sessions share the same app preferences.
        main = open(ActivityLoginTest.signInToMain(login, "single", "single123"));
        // Each of these rights flags must read false in single's session; none of admin's may be
        // left over.
        for (String flag : new String[]{"STOCKRECEIPTREAD", "GRNQUICKMODE", "DELIVERYORDERAPPROVE", "SEMIFGMAINTREAD", "SEMIFGMAINTWRITE"})
            assertFalse(flag, HelperPrefs.GetPrefBool(flag));
        // The menu must hide this button for single.
        assertEquals(View.GONE, main.findViewById(R.id.btn_procurement_grn_qm).getVisibility());
    }

    @Test
    public void aRememberedUsernameIsFilledInAtTheNextStart() {
        ActivityLogin first = login(null);
        ((CheckBox) first.findViewById(R.id.chk_remember_username)).setChecked(true);
        ActivityLoginTest.signInToMain(first, "single", "single123");
        // A new login activity stands for the next app start and must read the saved name back.
        ActivityLogin next = login(null);
        assertEquals("single", ((EditText) next.findViewById(R.id.txtUsername)).getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.chk_remember_username)).isChecked());
    }
}
