/*
 * Runs the category management screens end to end under Robolectric against the stub backend that
 * signIn starts fresh for each test. Each test starts from the admin's category list, walks the
 * form and branch picker with the Screens helpers, and checks both the list text and the store's
 * records. A child screen is built from the intent its parent started, and back hands its result
 * to the parent, so tests call next, act, await the finish, then back.
 */
package rms.printdaily.com.recipeapp.activity.recipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static rms.printdaily.com.recipeapp.activity.recipe.Screens.*;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.recipe.manage.category.ActivityManageCategories;
import rms.printdaily.com.recipeapp.activity.recipe.manage.category.ActivityManageCategoryForm;
import rms.printdaily.com.recipeapp.activity.recipe.manage.category.ActivityManageCategoryForm_Branch;
import stubs.server.Server;
import stubs.server.Store;

/** Recipe category management: create with a branch, edit name and branches, delete, the form's checks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class RecipeCategoryTest {
    /**
     * The category list from setUp; back returns child results here so it can reload.
     */
    private ActivityManageCategories list;

    @Before
    public void setUp() {
        // Waiting for "breads" makes sure the list has loaded before a test uses its menu or
        // counts records.
        list = open(signIn("admin", "admin123"), R.id.btn_recipe_managerecipecat, ActivityManageCategories.class);
        awaitText(list, "breads");
    }

    /**
     * Opens an existing category and waits until the name field holds that name ignoring case,
     * because the record arrives after the first frame and typing earlier could race with it.
     */
    private ActivityManageCategoryForm edit(String name) {
        tap(list, name);
        ActivityManageCategoryForm form = next(list, ActivityManageCategoryForm.class);
        Backend.await(() -> ((EditText) form.findViewById(R.id.txt_category_name)).getText().toString().equalsIgnoreCase(name));
        return form;
    }

    @Test
    public void newCategoryWithABranchShowsInTheList() {
        menu(list, R.id.action_new);
        ActivityManageCategoryForm form = next(list, ActivityManageCategoryForm.class);
        type(form, R.id.txt_category_name, "Pastries");
        type(form, R.id.txt_category_description, "Puff and choux");
        menu(form, R.id.action_branches);
        ActivityManageCategoryForm_Branch branches = next(form, ActivityManageCategoryForm_Branch.class);
        check(branches, "demo outlet mall");
        branches.onBackPressed();
        back(form, branches);
        // After one branch is picked and the picker is left, the branch list endpoint answers 500
        // with "Down.", so reopening the picker shows that toast.
        Backend.server.on("GET", "branches/listByUserAccess", r -> { throw new Server.Fail(500, "Down."); });
        menu(form, R.id.action_branches);   // the list fails to load: leaving keeps the choice
        branches = next(form, ActivityManageCategoryForm_Branch.class);
        awaitToast("Down.");
        branches.onBackPressed();
        back(form, branches);
        menu(form, R.id.action_save);
        awaitFinish(form);
        back(list, form);
        awaitText(list, "pastries");
        // Only b2 is stored, so the failed reload and the second exit kept the branch that was
        // checked before.
        assertEquals("[\"b2\"]", record("recipecategories", "name", "Pastries").get("branchIds").toString());
    }

    @Test
    public void editedNameAndBranchesAreStored() {
        ActivityManageCategoryForm form = edit("breads");
        type(form, R.id.txt_category_name, "Artisan Breads");
        menu(form, R.id.action_branches);
        ActivityManageCategoryForm_Branch branches = next(form, ActivityManageCategoryForm_Branch.class);
        check(branches, "demo outlet mall");   // each toggle is saved at once
        // The toggle reaches rc2 before Save is pressed; this wait shows that.
        Backend.await(() -> Store.strings(record("recipecategories", "id", "rc2"), "branchIds").contains("b2"));
        menu(form, R.id.action_save);
        awaitFinish(form);
        back(list, form);
        awaitText(list, "artisan breads");
        assertEquals("Artisan Breads", Store.str(record("recipecategories", "id", "rc2"), "name"));
    }

    @Test
    public void deletedCategoryLeavesListAndRecipes() {
        ActivityManageCategoryForm form = edit("cakes");
        menu(form, R.id.action_delete);
        yes();
        awaitFinish(form);
        back(list, form);
        Backend.await(() -> !shown(list).contains("cakes"));
        assertNull(record("recipecategories", "id", "rc1"));
        // Deleting the category also removes rc1 from recipe r1's categoryIds.
        assertFalse(Store.strings(record("recipes", "id", "r1"), "categoryIds").contains("rc1"));
    }

    @Test
    public void nameAndABranchAreRequired() {
        menu(list, R.id.action_new);
        ActivityManageCategoryForm form = next(list, ActivityManageCategoryForm.class);
        menu(form, R.id.action_save);
        assertNotNull(((EditText) form.findViewById(R.id.txt_category_name)).getError());
        awaitToast(form.getString(R.string.you_must_select_one_branch));
        assertFalse(form.isFinishing());
        // The collection still holds 3 records, so the refused save added none.
        assertEquals(3, Backend.server.db.col("recipecategories").size());
    }

    @Test
    public void savingWithoutANewPhotoKeepsTheFullImageLocation() {
        // The full image path and a different thumbnail path are written straight into rc2. A save
        // with no new photo must leave imageLocation as the full path.
        record("recipecategories", "id", "rc2").addProperty("imageLocation", "recipecategory/breads.jpg");
        record("recipecategories", "id", "rc2").addProperty("thumbnail", "recipecategory/breads_thumb.jpg");
        ActivityManageCategoryForm form = edit("breads");
        menu(form, R.id.action_save);
        awaitFinish(form);
        assertEquals("recipecategory/breads.jpg", Store.str(record("recipecategories", "id", "rc2"), "imageLocation"));
    }
}
