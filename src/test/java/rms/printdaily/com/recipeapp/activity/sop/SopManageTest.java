/*
 * Robolectric tests of the SOP management screens, run on a 2000dp-high screen through the shared
 * Screens helpers. Each path signs in as admin, opens SOP management from the main menu, taps a
 * category, then goes from the SOP list to an SOP's form and from there to its steps or
 * categories. Results are checked on server records fetched with record(), and on toasts, field
 * errors and started services.
 */
package rms.printdaily.com.recipeapp.activity.sop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static rms.printdaily.com.recipeapp.activity.recipe.Screens.*;
import static stubs.server.Store.str;
import static stubs.server.Store.strings;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.ActivityMain;
import rms.printdaily.com.recipeapp.activity.sop.manage.sop.*;
import rms.printdaily.com.recipeapp.utility.ItemTouchHelperAdapter;

/** SOP management: an SOP created in a category, edited, assigned, deleted; its steps; the package's SOP limit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SopManageTest {
    /**
     * Set by list(main) each time a category is opened. Tests that call list() for its side effect
     * use this field later to reach the same list screen, so it is only valid after such a call.
     */
    private ActivityManageSopList list;

    private ActivityManageSopList list() { return list(signIn("admin", "admin123")); }

    /**
     * Opens the manage-SOP category screen and taps the seeded category, which the stored records
     * show as sc1.
     */
    private ActivityManageSopList list(ActivityMain main) {
        ActivityManageSopCategory cats = open(main, R.id.btn_sop_managesop, ActivityManageSopCategory.class);
        tap(cats, "kitchen hygiene");
        return list = next(cats, ActivityManageSopList.class);
    }

    private ActivityManageSopForm form(String sop) { return form(list(), sop); }

    /**
     * The loaded name is compared ignoring case, since callers pass it as it reads in the list, in
     * lower case.
     */
    private ActivityManageSopForm form(ActivityManageSopList list, String sop) {
        tap(list, sop);
        ActivityManageSopForm form = next(list, ActivityManageSopForm.class);
        Backend.await(() -> ((EditText) form.findViewById(R.id.txt_sop_name)).getText().toString().equalsIgnoreCase(sop));
        return form;
    }

    /**
     * The steps screen is reached through the form's menu, so the SOP must exist and be loaded
     * first.
     */
    private ActivityManageSopForm_Step steps(String sop) {
        ActivityManageSopForm form = form(sop);
        menu(form, R.id.action_steps);
        return next(form, ActivityManageSopForm_Step.class);
    }

    @Test
    public void newSopIsStoredInItsCategoryAndListed() {
        menu(list(), R.id.action_new);
        ActivityManageSopForm form = next(list, ActivityManageSopForm.class);
        choose(form, R.id.dd_soptype, "Cleaning");
        type(form, R.id.txt_sop_name, "Fridge Cleaning");
        menu(form, R.id.action_save);
        awaitToast("S.O.P is now ready!");
        JsonObject s = record("sops", "name", "Fridge Cleaning");
        // The new SOP takes the category it was created from, and the chosen type is stored as its
        // id.
        assertEquals("[\"sc1\"]", s.get("categoryIds").toString());
        assertEquals("sty3", str(s, "sopTypeId"));
        // Leaving the form asks for confirmation. The list is then shown again and must include
        // the new SOP.
        form.onBackPressed();
        yes();
        awaitFinish(form);
        back(list, form);
        awaitText(list, "fridge cleaning");
    }

    @Test
    public void editedSopIsStoredAssignedAndDeleted() {
        ActivityManageSopForm form = form("closing checklist");
        type(form, R.id.txt_remarks, "Lights, gas, doors");
        menu(form, R.id.action_save);
        awaitToast("S.O.P updated successfully!");
        assertEquals("Lights, gas, doors", str(record("sops", "id", "sop2"), "remarks"));
        menu(form, R.id.action_categories);
        ActivityManageSopForm_Category cats = next(form, ActivityManageSopForm_Category.class);
        // Unticking the SOP's only category is stored at once, before any save, which leaves
        // categoryIds empty.
        check(cats, "kitchen hygiene");   // unticks the current one
        Backend.await(() -> strings(record("sops", "id", "sop2"), "categoryIds").isEmpty());
        // Delete asks for confirmation and then removes the sop2 record.
        menu(form, R.id.action_delete);
        yes();
        awaitFinish(form);
        assertNull(record("sops", "id", "sop2"));
    }

    @Test
    public void stepIsAddedEditedAndDeleted() {
        ActivityManageSopForm_Step steps = steps("hand washing");
        awaitText(steps, "scrub for 20 seconds");
        menu(steps, R.id.action_new);
        ActivityManageSopForm_Step_Manage step = next(steps, ActivityManageSopForm_Step_Manage.class);
        type(step, R.id.txt_step_name, "Sanitise");
        type(step, R.id.txt_step_description, "Apply hand sanitiser.");
        menu(step, R.id.action_save);
        awaitFinish(step);
        JsonObject s = record("sopsteps", "name", "Sanitise");
        // The new step is stored with step number 3.
        assertEquals("3", str(s, "step"));
        back(steps, step);
        tap(steps, "apply hand sanitiser");
        ActivityManageSopForm_Step_Manage edit = next(steps, ActivityManageSopForm_Step_Manage.class);
        Backend.await(() -> ((EditText) edit.findViewById(R.id.txt_step_name)).getText().toString().equals("Sanitise"));
        type(edit, R.id.txt_step_extra_description, "Let it dry.");
        menu(edit, R.id.action_save);
        awaitFinish(edit);
        // The edit is checked on the same step record, which now carries the extra description.
        assertEquals("Let it dry.", str(s, "extraDescription"));
        back(steps, edit);
        tap(steps, "apply hand sanitiser");
        ActivityManageSopForm_Step_Manage del = next(steps, ActivityManageSopForm_Step_Manage.class);
        // Deleting the step asks for confirmation and then removes its record.
        menu(del, R.id.action_delete);
        yes();
        awaitFinish(del);
        assertNull(record("sopsteps", "name", "Sanitise"));
    }

    @Test
    public void reorderedStepsAreBothRenumbered() {
        ActivityManageSopForm_Step steps = steps("hand washing");
        awaitText(steps, "scrub for 20 seconds");
        ((ItemTouchHelperAdapter) ((RecyclerView) steps.findViewById(R.id.detail_list)).getAdapter()).onItemMove(1, 2);   // what a drag does
        Backend.await(() -> "2".equals(str(record("sopsteps", "id", "ss2"), "step")) && "1".equals(str(record("sopsteps", "id", "ss3"), "step")));
    }

    @Test
    public void packageSopLimitRefusesANewSop() {
        menu(list(), R.id.action_new);
        // The limit is set only after the new form is requested, so it is the save that the limit
        // refuses.
        Backend.server.db.get("companies", "c1").addProperty("sopLimit", 2);   // c1 holds 2 SOPs
        ActivityManageSopForm form = next(list, ActivityManageSopForm.class);
        choose(form, R.id.dd_soptype, "Kitchen");
        type(form, R.id.txt_sop_name, "Fridge Cleaning");
        menu(form, R.id.action_save);
        awaitToast("S.O.P creation failed.");
        assertNull(record("sops", "name", "Fridge Cleaning"));
    }

    @Test
    public void usedUpStorageQuotaRefusesAStepWithNewMedia() throws Exception {
        // Restarts the backend before changing the company's quota, and then signs in with login()
        // instead of signIn().
        Backend.start();
        Backend.server.db.get("companies", "c1").addProperty("azureBlobQuotaMB", 0);   // the seed's media already use more
        ActivityManageSopForm form = form(list(login("admin", "admin123")), "hand washing");
        menu(form, R.id.action_steps);
        ActivityManageSopForm_Step steps = next(form, ActivityManageSopForm_Step.class);
        awaitText(steps, "scrub for 20 seconds");
        menu(steps, R.id.action_new);
        ActivityManageSopForm_Step_Manage step = next(steps, ActivityManageSopForm_Step_Manage.class);
        type(step, R.id.txt_step_name, "Sanitise");
        pickPhoto(step);
        menu(step, R.id.action_save);
        // The save is refused with the quota message. No step is stored and no upload service is
        // started.
        awaitToast("Cloud Storage Quota has been used up");
        assertNull(record("sopsteps", "name", "Sanitise"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void emptyNameIsRefusedAndANewSopMustBeSavedFirst() {
        menu(list(), R.id.action_new);
        ActivityManageSopForm form = next(list, ActivityManageSopForm.class);
        // The steps item is refused while the SOP is unsaved.
        menu(form, R.id.action_steps);
        awaitToast("Please save the new SOP first.");
        // An empty name sets a field error, and the sops collection keeps its three seeded
        // records.
        menu(form, R.id.action_save);
        assertNotNull(((EditText) form.findViewById(R.id.txt_sop_name)).getError());
        assertEquals(3, Backend.server.db.col("sops").size());
    }

    @Test
    public void savingWithoutANewPhotoKeepsTheFullImageLocation() {
        ActivityManageSopList list = list();
        // sop2 gets both a full image and a thumbnail. A save without a new photo must keep
        // imageLocation as the full image.
        record("sops", "id", "sop2").addProperty("imageLocation", "sop/closing.jpg");
        record("sops", "id", "sop2").addProperty("thumbnail", "sop/closing_thumb.jpg");
        ActivityManageSopForm form = form(list, "closing checklist");
        menu(form, R.id.action_save);
        awaitToast("S.O.P updated successfully!");
        assertEquals("sop/closing.jpg", str(record("sops", "id", "sop2"), "imageLocation"));
    }

    @Test
    public void newSopSavedAgainKeepsItsUploadedImage() throws Exception {
        menu(list(), R.id.action_new);
        ActivityManageSopForm form = next(list, ActivityManageSopForm.class);
        choose(form, R.id.dd_soptype, "Cleaning");
        type(form, R.id.txt_sop_name, "Fridge Cleaning");
        pickPhoto(form);
        menu(form, R.id.action_save);
        awaitToast("S.O.P is now ready!");
        String image = str(record("sops", "name", "Fridge Cleaning"), "imageLocation");
        // After the first save, the form shows the stored image path as the current file.
        Backend.await(() -> image.equals(((TextView) form.findViewById(R.id.txt_image_filename_current)).getText().toString()));
        // Started services are cleared so that the final assertion sees only what the second save
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        menu(form, R.id.action_save);
        awaitToast("S.O.P updated successfully");
        assertEquals(image, str(record("sops", "name", "Fridge Cleaning"), "imageLocation"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
