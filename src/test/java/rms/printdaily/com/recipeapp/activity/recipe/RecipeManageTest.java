/*
 * Runs the recipe management screens under Robolectric against a fresh stub backend, with a
 * sign-in as admin before each test. The helpers chain the navigation: list opens a category from
 * the recipe manager and keeps that screen in the list field, form taps a recipe there and waits
 * for its name to load, and ingredients and steps open those screens from the form's menu. Tests
 * act through the Screens helpers, then check the stub store's records, the list text, toasts and
 * whether a screen finished. Package limits are tested by writing recipeLimit or recipeStepLimit
 * onto company c1 before acting.
 */
package rms.printdaily.com.recipeapp.activity.recipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static rms.printdaily.com.recipeapp.activity.recipe.Screens.*;
import static stubs.server.Store.str;
import static stubs.server.Store.strings;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.ActivityMain;
import rms.printdaily.com.recipeapp.activity.recipe.card.*;
import rms.printdaily.com.recipeapp.activity.recipe.manage.recipe.*;
import rms.printdaily.com.recipeapp.service.RmsBackgroundUploadService;
import rms.printdaily.com.recipeapp.utility.ItemTouchHelperAdapter;

import java.time.Duration;

/** Recipe management: a recipe created in a category, edited, assigned, deleted; its ingredients and steps; the package limits. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class RecipeManageTest {
    /**
     * The main menu from sign-in. Every screen path starts here, and the step photo test comes
     * back here to open the recipe cards.
     */
    private ActivityMain main;
    /**
     * Set only as a side effect of list(category), so any next(list, ...) or back(list, ...) call
     * must follow a list call in the same test.
     */
    private ActivityManageRecipeList list;

    @Before
    public void setUp() { main = signIn("admin", "admin123"); }

    /**
     * Opens the recipe manager's category screen, taps the category row, then stores and returns
     * the recipe list that tap started.
     */
    private ActivityManageRecipeList list(String category) {
        ActivityManageRecipeCategory cats = open(main, R.id.btn_recipe_managerecipe, ActivityManageRecipeCategory.class);
        tap(cats, category);
        return list = next(cats, ActivityManageRecipeList.class);
    }

    /**
     * Waits until the name field matches the recipe ignoring case, so the record has loaded before
     * a test types or saves.
     */
    private ActivityManageRecipeForm form(String category, String recipe) {
        tap(list(category), recipe);
        ActivityManageRecipeForm form = next(list, ActivityManageRecipeForm.class);
        Backend.await(() -> text(form, R.id.txt_recipe_name).equalsIgnoreCase(recipe));
        return form;
    }

    /**
     * Reads an EditText's current text; the cast throws if the id belongs to another kind of view.
     */
    private static String text(android.app.Activity a, int id) { return ((EditText) a.findViewById(id)).getText().toString(); }

    /**
     * Reaches the ingredient screen from a loaded form, so the recipe already has a stored record.
     */
    private ActivityManageRecipeForm_Ingredient ingredients(String category, String recipe) {
        ActivityManageRecipeForm form = form(category, recipe);
        menu(form, R.id.action_ingredient);
        return next(form, ActivityManageRecipeForm_Ingredient.class);
    }

    private ActivityManageRecipeForm_Step steps(String category, String recipe) {
        ActivityManageRecipeForm form = form(category, recipe);
        menu(form, R.id.action_steps);
        return next(form, ActivityManageRecipeForm_Step.class);
    }

    @Test
    public void newRecipeIsStoredInItsCategoryAndListed() {
        // The list call runs as the argument, so the list field is set before next(list, ...)
        // reads it.
        menu(list("cakes"), R.id.action_new);
        ActivityManageRecipeForm form = next(list, ActivityManageRecipeForm.class);
        type(form, R.id.txt_recipe_name, "Lemon Tart");
        type(form, R.id.txt_production_quantity, "8");
        choose(form, R.id.dd_uom, "PCS");
        menu(form, R.id.action_save);
        awaitToast(form.getString(R.string.recipe_is_now_ready));
        JsonObject r = record("recipes", "name", "Lemon Tart");
        // A recipe created from the cakes list gets rc1 as its only category.
        assertEquals("[\"rc1\"]", r.get("categoryIds").toString());
        // The chosen PCS entry is stored by its id, uom-pcs, and the typed 8 as the string "8".
        assertEquals("uom-pcs", str(r, "unitOfMeasurementId"));
        assertEquals("8", str(r, "productionQuantity"));
        // Going back from the saved form brings up a confirmation first; only after yes does the
        // form finish.
        form.onBackPressed();
        yes();
        awaitFinish(form);
        back(list, form);
        awaitText(list, "lemon tart");
    }

    @Test
    public void editedRecipeIsStoredAndDeletedOneLeavesTheList() {
        ActivityManageRecipeForm form = form("cakes", "chocolate ganache");
        type(form, R.id.txt_remarks, "Dark, 70%");
        menu(form, R.id.action_save);
        awaitToast(form.getString(R.string.recipe_updated_successfully));
        // r3 is the chocolate ganache record, and the same open form then deletes it.
        assertEquals("Dark, 70%", str(record("recipes", "id", "r3"), "remarks"));
        menu(form, R.id.action_delete);
        yes();
        awaitFinish(form);
        back(list, form);
        Backend.await(() -> !shown(list).contains("chocolate ganache"));
        assertNull(record("recipes", "id", "r3"));
    }

    @Test
    public void recipeIsAssignedToAnotherCategory() {
        ActivityManageRecipeForm form = form("cakes", "butter cake");
        menu(form, R.id.action_categories);
        ActivityManageRecipeForm_Category cats = next(form, ActivityManageRecipeForm_Category.class);
        check(cats, "breads");
        // Checking breads in the picker writes rc2 into r1's categoryIds without a save on the
        // recipe form.
        Backend.await(() -> strings(record("recipes", "id", "r1"), "categoryIds").contains("rc2"));
    }

    @Test
    public void rawMaterialIngredientIsAddedWithItsUom() {
        ActivityManageRecipeForm_Ingredient ings = ingredients("cakes", "chocolate ganache");
        awaitText(ings, "fresh milk");
        menu(ings, R.id.action_new);
        ActivityManageRecipeForm_Ingredient_Manage ing = next(ings, ActivityManageRecipeForm_Ingredient_Manage.class);
        ing.findViewById(R.id.tab_raw_material).performClick();
        type(ing, R.id.txt_search_rawmat, "flour");
        Spinner uom = ing.findViewById(R.id.dd_uom);
        // The adapter the UOM spinner holds before a raw material is chosen. The wait below treats
        // any other adapter object as the item's own UOM list.
        SpinnerAdapter all = uom.getAdapter();
        choose(ing, R.id.dd_raw_material, "Wheat Flour");
        Object[] last = {all};
        int[] still = {0};   // the item's own UOMs replace the full list: wait until they stop changing
        // Each poll counts how many polls in a row the adapter object has stayed the same, and
        // resets to 0 when it changes. The wait passes once the adapter differs from the first one
        // and has been stable for more than 10 polls. For example, a swap at poll 3 with no later
        // swap passes at poll 14.
        Backend.await(() -> { still[0] = uom.getAdapter() == last[0] ? still[0] + 1 : 0; last[0] = uom.getAdapter(); return last[0] != all && still[0] > 10; });
        choose(ing, R.id.dd_uom, "G");
        type(ing, R.id.txt_category, "dry");
        type(ing, R.id.txt_quantity, "200");
        menu(ing, R.id.action_save);
        awaitFinish(ing);
        // Finds the new item by recipe r3 and the name in capitals, because the chosen Wheat Flour
        // is stored as WHEAT FLOUR.
        JsonObject ri = Backend.server.db.where("recipeitems", o -> "r3".equals(str(o, "recipeId")) && "WHEAT FLOUR".equals(str(o, "itemName"))).get(0);
        assertEquals("it-flour", str(ri, "itemId"));
        assertEquals("uom-g", str(ri, "unitOfMeasurementId"));
        back(ings, ing);
        // A typed 200 is listed as 200.0 with the unit; shown lower-cases the text before
        // matching.
        awaitText(ings, "200.0 g");
    }

    @Test
    public void semiFgIngredientKeepsItsLink() {
        ActivityManageRecipeForm_Ingredient ings = ingredients("cakes", "chocolate ganache");
        menu(ings, R.id.action_new);
        ActivityManageRecipeForm_Ingredient_Manage ing = next(ings, ActivityManageRecipeForm_Ingredient_Manage.class);
        ing.findViewById(R.id.tab_semi_fg).performClick();
        type(ing, R.id.txt_search_semifg, "cream");
        choose(ing, R.id.dd_semi_fg, "Butter Cream");
        type(ing, R.id.txt_quantity, "2");
        menu(ing, R.id.action_save);
        awaitFinish(ing);
        // A semi-finished pick keeps its link in semiFinishedProductId, here sfg-cream for Butter
        // Cream.
        assertEquals("sfg-cream", str(record("recipeitems", "itemName", "BUTTER CREAM"), "semiFinishedProductId"));
    }

    @Test
    public void ingredientIsEditedThenDeleted() {
        ActivityManageRecipeForm_Ingredient ings = ingredients("cakes", "chocolate ganache");
        tap(ings, "fresh milk");
        ActivityManageRecipeForm_Ingredient_Manage ing = next(ings, ActivityManageRecipeForm_Ingredient_Manage.class);
        type(ing, R.id.txt_quantity, "1.5");
        menu(ing, R.id.action_save);
        awaitFinish(ing);
        // ri7 is the fresh milk item, and the typed 1.5 is stored as "1.5".
        assertEquals("1.5", str(record("recipeitems", "id", "ri7"), "quantity"));
        back(ings, ing);
        // After the result is handed back, tapping the same row opens a new manage screen, which
        // is then used to delete the item.
        tap(ings, "fresh milk");
        ing = next(ings, ActivityManageRecipeForm_Ingredient_Manage.class);
        menu(ing, R.id.action_delete);
        yes();
        awaitFinish(ing);
        assertNull(record("recipeitems", "id", "ri7"));
    }

    @Test
    public void newStepIsStoredAndListed() {
        ActivityManageRecipeForm_Step steps = steps("breads", "milk bread");
        awaitText(steps, "proof the dough");
        menu(steps, R.id.action_new);
        ActivityManageRecipeForm_Step_Manage step = next(steps, ActivityManageRecipeForm_Step_Manage.class);
        type(step, R.id.txt_step_name, "Glaze");
        type(step, R.id.txt_step_description, "Brush with milk before baking.");
        menu(step, R.id.action_save);
        awaitFinish(step);
        JsonObject s = record("recipesteps", "name", "Glaze");
        assertEquals("r2", str(s, "recipeId"));
        // Stored step numbers count from 0, so "1" makes Glaze the second step of r2, after proof
        // the dough.
        assertEquals("1", str(s, "step"));
        back(steps, step);
        awaitText(steps, "brush with milk");
    }

    @Test
    public void pickedStepPhotoIsUploadedAndShownByTheStepMedia() throws Exception {
        ActivityManageRecipeForm_Step steps = steps("breads", "milk bread");
        awaitText(steps, "proof the dough");
        menu(steps, R.id.action_new);
        ActivityManageRecipeForm_Step_Manage step = next(steps, ActivityManageRecipeForm_Step_Manage.class);
        type(step, R.id.txt_step_name, "Glaze");
        type(step, R.id.txt_step_description, "Brush with milk before baking.");
        // pickPhoto returns the logo PNG bytes as the gallery result, so the upload can be
        // compared byte for byte below.
        pickPhoto(step);
        menu(step, R.id.action_save);
        awaitFinish(step);
        JsonObject s = record("recipesteps", "name", "Glaze");
        String path = str(s, "attachmentLocation");
        // The path sits under c1/recipestep with a name of hex digits and dashes and a .png
        // ending, and the attachment type is image.
        assertTrue(path, path.matches("c1/recipestep/[-0-9a-f]+\\.png") && "image".equals(str(s, "attachmentType")));
        assertNull(Backend.server.blobs.get(path));   // the record first, then the upload in the background

        // Robolectric only records started services, so the test takes the upload intent the save
        // started and runs the service itself.
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RmsBackgroundUploadService.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildIntentService(RmsBackgroundUploadService.class, upload).create().handleIntent();
        // Once the service has run, the blob at the stored path equals the picked logo's bytes.
        assertTrue(java.util.Arrays.equals(Backend.server.blobs.get("company/demo-logo.png"), Backend.server.blobs.get(path)));
        assertEquals(path, str(s, "thumbnail"));

        // The recipe card's step opens the step media screen, which loads the photo from the media store (c1: localURL).
        ActivityViewRecipeCategory cats = open(main, R.id.btn_recipe_recipecard, ActivityViewRecipeCategory.class);
        tap(cats, "breads");
        ActivityViewRecipeList cards = next(cats, ActivityViewRecipeList.class);
        tap(cards, "milk bread");
        ActivityViewRecipe recipe = next(cards, ActivityViewRecipe.class);
        ((ViewPager) recipe.findViewById(R.id.view_pager)).setCurrentItem(1);
        // The pager is moved to its second page before the step row is looked for and tapped.
        tap(recipe, "brush with milk");
        ActivityViewStepMedia media = next(recipe, ActivityViewStepMedia.class);
        // The stored step "1" is titled Step #2, so the title counts from one, and it shows the
        // attachment type as Image.
        assertEquals("Step #2 - Image", media.getTitle().toString());
        ImageView img = media.findViewById(R.id.image_step);
        Backend.await(() -> {   // Picasso batches its results on a delay
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // Each poll moves the main looper on by 250 ms. The wait ends only when the view holds
            // a bitmap 4 pixels wide.
            return img.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth() == 4;
        });
    }

    @Test
    public void stepIsEditedThenDeleted() {
        ActivityManageRecipeForm_Step steps = steps("breads", "milk bread");
        tap(steps, "proof the dough");
        ActivityManageRecipeForm_Step_Manage step = next(steps, ActivityManageRecipeForm_Step_Manage.class);
        // Waiting for the loaded name "Proof" keeps the typing below from happening before the
        // record has arrived.
        Backend.await(() -> text(step, R.id.txt_step_name).equals("Proof"));
        type(step, R.id.txt_step_extra_description, "Cover with a damp cloth.");
        menu(step, R.id.action_save);
        awaitFinish(step);
        // rs4 is the proof-the-dough step, edited and then deleted through two separate manage
        // screens.
        assertEquals("Cover with a damp cloth.", str(record("recipesteps", "id", "rs4"), "extraDescription"));
        back(steps, step);
        tap(steps, "proof the dough");
        ActivityManageRecipeForm_Step_Manage again = next(steps, ActivityManageRecipeForm_Step_Manage.class);
        menu(again, R.id.action_delete);
        yes();
        awaitFinish(again);
        assertNull(record("recipesteps", "id", "rs4"));
    }

    @Test
    public void stepAddedAfterADeleteTakesTheNextFreeNumber() {
        ActivityManageRecipeForm_Step steps = steps("cakes", "butter cake");
        // Deleting this step leaves butter cake two steps; the adapter count wait shows that the
        // list has reloaded before the new step is added.
        tap(steps, "add eggs one at a time");
        ActivityManageRecipeForm_Step_Manage mix = next(steps, ActivityManageRecipeForm_Step_Manage.class);
        menu(mix, R.id.action_delete);
        yes();
        awaitFinish(mix);
        back(steps, mix);
        Backend.await(() -> ((RecyclerView) steps.findViewById(R.id.detail_list)).getAdapter().getItemCount() == 2);
        menu(steps, R.id.action_new);
        ActivityManageRecipeForm_Step_Manage cool = next(steps, ActivityManageRecipeForm_Step_Manage.class);
        type(cool, R.id.txt_step_name, "Cool");
        type(cool, R.id.txt_step_description, "Cool on a rack.");
        menu(cool, R.id.action_save);
        awaitFinish(cool);
        assertEquals("1", str(record("recipesteps", "id", "rs3"), "step"));   // Bake moved up
        // Once one of the three steps is deleted, Bake (rs3) ends at 1 and Cool takes 2, the count
        // of remaining steps, with no gap left in the numbers.
        assertEquals("2", str(record("recipesteps", "name", "Cool"), "step"));
    }

    @Test
    public void reorderedStepsAreBothRenumbered() {
        ActivityManageRecipeForm_Step steps = steps("cakes", "butter cake");
        awaitText(steps, "bake at 170c");
        ((ItemTouchHelperAdapter) ((RecyclerView) steps.findViewById(R.id.detail_list)).getAdapter()).onItemMove(0, 1);   // what a drag does
        // Both moved steps are written back: rs1, the first row, gets 1 and rs2 gets 0.
        Backend.await(() -> "1".equals(str(record("recipesteps", "id", "rs1"), "step")) && "0".equals(str(record("recipesteps", "id", "rs2"), "step")));
        // The unmoved step rs3 keeps its other fields after the renumbering.
        assertEquals("Check with a skewer.", str(record("recipesteps", "id", "rs3"), "extraDescription"));
    }

    @Test
    public void packageRecipeLimitRefusesANewRecipe() {
        // The limit is written straight into the company record before the list opens, so the next
        // create is checked against it.
        Backend.server.db.get("companies", "c1").addProperty("recipeLimit", 3);   // c1 holds 3 recipes
        menu(list("cakes"), R.id.action_new);
        ActivityManageRecipeForm form = next(list, ActivityManageRecipeForm.class);
        type(form, R.id.txt_recipe_name, "Lemon Tart");
        menu(form, R.id.action_save);
        awaitToast(form.getString(R.string.recipe_creation_failed));
        // Only the failure toast and the missing record are checked here.
        assertNull(record("recipes", "name", "Lemon Tart"));
    }

    @Test
    public void packageStepLimitRefusesANewStep() {
        Backend.server.db.get("companies", "c1").addProperty("recipeStepLimit", 3);   // butter cake has 3 steps
        ActivityManageRecipeForm_Step steps = steps("cakes", "butter cake");
        awaitText(steps, "bake at 170c");
        menu(steps, R.id.action_new);
        ActivityManageRecipeForm_Step_Manage step = next(steps, ActivityManageRecipeForm_Step_Manage.class);
        type(step, R.id.txt_step_name, "Cool");
        menu(step, R.id.action_save);
        awaitToast("Step creation failed.");
        // The refused step leaves the manage screen open and writes no Cool record.
        assertFalse(step.isFinishing());
        assertNull(record("recipesteps", "name", "Cool"));
    }

    @Test
    public void emptyNamesAreRefusedAndANewRecipeMustBeSavedFirst() {
        menu(list("cakes"), R.id.action_new);
        ActivityManageRecipeForm form = next(list, ActivityManageRecipeForm.class);
        menu(form, R.id.action_ingredient);
        // A new recipe that has never been saved refuses to open its ingredients and shows the
        // please-save toast instead.
        awaitToast(form.getString(R.string.please_save_new_recipe));
        menu(form, R.id.action_save);
        assertNotNull(((EditText) form.findViewById(R.id.txt_recipe_name)).getError());

        form.onBackPressed();
        // After backing out of the unsaved form, a fresh path runs from the main menu to butter
        // cake's ingredients, which also resets the list field.
        ActivityManageRecipeForm_Ingredient ings = ingredients("cakes", "butter cake");
        menu(ings, R.id.action_new);
        ActivityManageRecipeForm_Ingredient_Manage ing = next(ings, ActivityManageRecipeForm_Ingredient_Manage.class);
        menu(ing, R.id.action_save);
        assertNotNull(((EditText) ing.findViewById(R.id.txt_item_name)).getError());
        assertNotNull(((EditText) ing.findViewById(R.id.txt_quantity)).getError());
        // With 7 ingredient items and 4 recipes still in the store, neither refused save wrote
        // anything.
        assertEquals(7, Backend.server.db.col("recipeitems").size());
        assertTrue(Backend.server.db.col("recipes").size() == 4);
    }

    @Test
    public void newRecipeSavedAgainKeepsItsUploadedImage() throws Exception {
        menu(list("cakes"), R.id.action_new);
        ActivityManageRecipeForm form = next(list, ActivityManageRecipeForm.class);
        type(form, R.id.txt_recipe_name, "Lemon Tart");
        pickPhoto(form);
        menu(form, R.id.action_save);
        awaitToast(form.getString(R.string.recipe_is_now_ready));
        String image = str(record("recipes", "name", "Lemon Tart"), "imageLocation");
        // The first save stores the uploaded path; this wait shows the form now displays it as its
        // current image.
        Backend.await(() -> image.equals(((TextView) form.findViewById(R.id.txt_image_filename_current)).getText().toString()));
        // Started services are cleared so the check after the second save sees only what that save
        // starts. Finding none means no second upload.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        menu(form, R.id.action_save);
        awaitToast(form.getString(R.string.recipe_updated_successfully));
        assertEquals(image, str(record("recipes", "name", "Lemon Tart"), "imageLocation"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void manualIngredientChosenAfterARawMaterialIsNotLinkedToIt() {
        ActivityManageRecipeForm_Ingredient ings = ingredients("cakes", "chocolate ganache");
        menu(ings, R.id.action_new);
        ActivityManageRecipeForm_Ingredient_Manage ing = next(ings, ActivityManageRecipeForm_Ingredient_Manage.class);
        ing.findViewById(R.id.tab_raw_material).performClick();
        type(ing, R.id.txt_search_rawmat, "flour");
        choose(ing, R.id.dd_raw_material, "Wheat Flour");
        // The item id label must show it-flour before the switch to manual, so the manual save
        // starts with a raw material already linked.
        Backend.await(() -> ((TextView) ing.findViewById(R.id.lbl_item_id)).getText().toString().equals("it-flour"));
        ing.findViewById(R.id.tab_manual).performClick();
        type(ing, R.id.txt_item_name, "Cocoa Nibs");
        type(ing, R.id.txt_quantity, "50");
        menu(ing, R.id.action_save);
        awaitFinish(ing);
        // The manual item is saved with no itemId, so the earlier raw-material link was dropped.
        assertNull(str(record("recipeitems", "itemName", "COCOA NIBS"), "itemId"));
    }

    @Test
    public void editedSemiFgIngredientKeepsItsUom() {
        ActivityManageRecipeForm_Ingredient ings = ingredients("breads", "milk bread");
        tap(ings, "bread dough");
        ActivityManageRecipeForm_Ingredient_Manage ing = next(ings, ActivityManageRecipeForm_Ingredient_Manage.class);
        // Waiting for the semi-FG id confirms the item loaded with its link before the quantity is
        // changed.
        Backend.await(() -> ((TextView) ing.findViewById(R.id.lbl_semifg_id)).getText().toString().equals("sfg-dough"));
        type(ing, R.id.txt_quantity, "12");
        menu(ing, R.id.action_save);
        awaitFinish(ing);
        JsonObject ri = record("recipeitems", "id", "ri5");
        assertEquals("12", str(ri, "quantity"));
        // The edit changed only the quantity, and the unit id is still this fixed value.
        assertEquals("6c2ccca8-e949-485a-8608-bef7742df1b6", str(ri, "unitOfMeasurementId"));
    }

    @Test
    public void savingWithoutANewPhotoKeepsTheFullImageLocation() {
        // Writes the full image path and a different thumbnail path straight into r1. Saving with
        // no new photo must leave imageLocation as the full path.
        record("recipes", "id", "r1").addProperty("imageLocation", "recipe/butter.jpg");
        record("recipes", "id", "r1").addProperty("thumbnail", "recipe/butter_thumb.jpg");
        ActivityManageRecipeForm form = form("cakes", "butter cake");
        menu(form, R.id.action_save);
        awaitToast(form.getString(R.string.recipe_updated_successfully));
        assertEquals("recipe/butter.jpg", str(record("recipes", "id", "r1"), "imageLocation"));
    }
}
