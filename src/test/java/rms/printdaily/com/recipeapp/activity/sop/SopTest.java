/*
 * Robolectric tests of two SOP areas, run on a 2000dp-high screen through the shared Screens
 * helpers. The read-only SOP cards go from category to approved SOP to step media, and are
 * expected to hide other companies' categories and draft SOPs. SOP category management covers
 * create, edit, branch choice and delete, with stored records checked through record(). Some tests
 * register failing routes with Backend.server.on to check the toasts and that the screens stay
 * usable.
 */
package rms.printdaily.com.recipeapp.activity.sop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static rms.printdaily.com.recipeapp.activity.recipe.Screens.*;
import static stubs.server.Store.str;
import static stubs.server.Store.strings;

import android.widget.EditText;

import com.google.gson.JsonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.ActivityMain;
import rms.printdaily.com.recipeapp.activity.sop.card.*;
import rms.printdaily.com.recipeapp.activity.sop.manage.category.*;
import stubs.server.Server;

/** SOP cards and SOP category management. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SopTest {
    /**
     * Returns the category list only after the seeded category is shown, so callers can tap it
     * straight away.
     */
    private ActivityManageSopCategories cats() {
        ActivityManageSopCategories list = open(signIn("admin", "admin123"), R.id.btn_sop_managesopcat, ActivityManageSopCategories.class);
        awaitText(list, "kitchen hygiene");
        return list;
    }

    /**
     * Waits until the form has loaded the tapped category's name, ignoring case because callers
     * pass the name as it reads in the list.
     */
    private static ActivityManageSopCategoryForm edit(ActivityManageSopCategories list, String name) {
        tap(list, name);
        ActivityManageSopCategoryForm form = next(list, ActivityManageSopCategoryForm.class);
        Backend.await(() -> ((EditText) form.findViewById(R.id.txt_category_name)).getText().toString().equalsIgnoreCase(name));
        return form;
    }

    @Test
    public void cardsShowApprovedSopsWithTheirStepsAndMedia() {
        ActivityMain main = signIn("admin", "admin123");
        ActivityViewSopCategory cats = open(main, R.id.btn_sop_sopcard, ActivityViewSopCategory.class);
        awaitText(cats, "kitchen hygiene");
        // The seeded category "opening" belongs to another company and must not be listed.
        assertFalse(shown(cats).contains("opening"));   // another company's
        tap(cats, "kitchen hygiene");
        ActivityViewSopList list = next(cats, ActivityViewSopList.class);
        awaitText(list, "hand washing");
        assertFalse(shown(list).contains("closing checklist"));   // a draft
        tap(list, "hand washing");
        ActivityViewSop sop = next(list, ActivityViewSop.class);
        // The SOP screen's title is the SOP name in upper case.
        assertEquals("HAND WASHING", sop.getTitle().toString());
        awaitText(sop, "scrub for 20 seconds");
        tap(sop, "dry with a paper towel");
        // Tapping a step opens its media under a title that gives the step number and media type.
        assertEquals("Step #3 - Image", next(sop, ActivityViewSopStepMedia.class).getTitle().toString());
    }

    @Test
    public void newCategoryWithABranchShowsInTheList() {
        ActivityManageSopCategories list = cats();
        menu(list, R.id.action_new);
        ActivityManageSopCategoryForm form = next(list, ActivityManageSopCategoryForm.class);
        type(form, R.id.txt_category_name, "Chef's Safety");   // the form builds its JSON by hand
        menu(form, R.id.action_branches);
        ActivityManageSopCategoryForm_Branch branches = next(form, ActivityManageSopCategoryForm_Branch.class);
        // Ticking a branch and going back keeps the choice in the form until save.
        check(branches, "demo hq kitchen");
        branches.onBackPressed();
        back(form, branches);
        Backend.server.on("GET", "branches/listByUserAccess", r -> { throw new Server.Fail(500, "Down."); });
        menu(form, R.id.action_branches);   // the list fails to load: leaving keeps the choice
        branches = next(form, ActivityManageSopCategoryForm_Branch.class);
        // The branch list's load failure shows the server's message as a toast.
        awaitToast("Down.");
        branches.onBackPressed();
        back(form, branches);
        menu(form, R.id.action_save);
        awaitFinish(form);
        back(list, form);
        awaitText(list, "chef's safety");
        // The saved category keeps the b1 branch ticked before the failed reload.
        assertEquals("[\"b1\"]", record("sopcategories", "name", "Chef's Safety").get("branchIds").toString());
    }

    @Test
    public void editedCategoryIsStoredAndDeletedOneLeavesTheList() {
        ActivityManageSopCategories list = cats();
        ActivityManageSopCategoryForm form = edit(list, "kitchen hygiene");
        type(form, R.id.txt_category_description, "Every shift");
        menu(form, R.id.action_branches);
        ActivityManageSopCategoryForm_Branch branches = next(form, ActivityManageSopCategoryForm_Branch.class);
        check(branches, "demo outlet mall");   // unticks it at once
        // Waits until b2 has been removed from sc1's stored branchIds.
        Backend.await(() -> !strings(record("sopcategories", "id", "sc1"), "branchIds").contains("b2"));
        menu(form, R.id.action_save);
        awaitFinish(form);
        assertEquals("Every shift", str(record("sopcategories", "id", "sc1"), "description"));
        back(list, form);
        // The category is reopened from the list before it is deleted.
        form = edit(list, "kitchen hygiene");
        menu(form, R.id.action_delete);
        yes();
        awaitFinish(form);
        back(list, form);
        // After the delete, the category leaves both the list and the store.
        Backend.await(() -> !shown(list).contains("kitchen hygiene"));
        assertNull(record("sopcategories", "id", "sc1"));
    }

    @Test
    public void nameAndABranchAreRequired() {
        ActivityManageSopCategories list = cats();
        menu(list, R.id.action_new);
        ActivityManageSopCategoryForm form = next(list, ActivityManageSopCategoryForm.class);
        // A single save reports both the missing name and the missing branch, and sopcategories
        // keeps its two seeded records.
        menu(form, R.id.action_save);
        assertNotNull(((EditText) form.findViewById(R.id.txt_category_name)).getError());
        awaitToast("You must select at least ONE branch.");
        assertEquals(2, Backend.server.db.col("sopcategories").size());
    }

    @Test
    public void sopCardsThatFailWithoutABodyShowTheFailureAndCanBeSearched() {
        ActivityMain main = signIn("admin", "admin123");
        // Only the steps load for sop1 fails, with 500 and a JSON null body.
        Backend.server.on("GET", "sops/steps/new/sop1", r -> { throw new Server.Fail(500, JsonNull.INSTANCE); });
        ActivityViewSopCategory cats = open(main, R.id.btn_sop_sopcard, ActivityViewSopCategory.class);
        tap(cats, "kitchen hygiene");
        ActivityViewSopList list = next(cats, ActivityViewSopList.class);
        tap(list, "hand washing");
        next(list, ActivityViewSop.class);
        awaitToast("Loading instructions failed.");
        // The cards list for sc1 is then made to fail. The same category screen opens it again.
        Backend.server.on("GET", "sops/list/card/sc1", r -> { throw new Server.Fail(500, JsonNull.INSTANCE); });
        tap(cats, "kitchen hygiene");
        ActivityViewSopList failed = next(cats, ActivityViewSopList.class);
        awaitToast("Loading failed.");
        // Searching a list whose load failed must not throw.
        failed.onQueryTextChange("hand");
    }

    @Test
    public void aCategoryWithoutApprovedSopsShowsNoRecords() {
        ActivityMain main = signIn("admin", "admin123");
        // With both of sc1's SOPs unapproved, the cards list shows its empty message.
        record("sops", "id", "sop1").addProperty("isApproved", false);   // sc1's other SOP is a draft too
        ActivityViewSopCategory cats = open(main, R.id.btn_sop_sopcard, ActivityViewSopCategory.class);
        tap(cats, "kitchen hygiene");
        awaitText(next(cats, ActivityViewSopList.class), "no records found");
    }
}
