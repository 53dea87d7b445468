/*
 * Browses recipe cards under Robolectric against the stub backend: categories of the branch, the
 * recipes of one category, a recipe's ingredients and steps, and a step's media. Each test signs
 * in as admin through the Screens helpers, opens screens from the main menu, taps rows by their
 * text, follows each started activity with next, and checks the shown text with awaitText and
 * shown. One test changes a recipe record before opening the screens to check the empty view.
 */
package rms.printdaily.com.recipeapp.activity.recipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static rms.printdaily.com.recipeapp.activity.recipe.Screens.*;

import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.ActivityMain;
import rms.printdaily.com.recipeapp.activity.recipe.card.ActivityViewRecipe;
import rms.printdaily.com.recipeapp.activity.recipe.card.ActivityViewRecipeCategory;
import rms.printdaily.com.recipeapp.activity.recipe.card.ActivityViewRecipeList;
import rms.printdaily.com.recipeapp.activity.recipe.card.ActivityViewStepMedia;

/** Recipe cards: categories of the branch, approved public recipes of a category, a recipe's ingredients and steps, a step's media. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class RecipeCardTest {
    /**
     * A fresh signed-in main screen for every test, set in setUp.
     */
    private ActivityMain main;

    @Before
    public void setUp() { main = signIn("admin", "admin123"); }

    /**
     * Follows category, then recipe list, then recipe, tapping each row by its shown text.
     */
    private ActivityViewRecipe openRecipe(String category, String recipe) {
        ActivityViewRecipeCategory cats = open(main, R.id.btn_recipe_recipecard, ActivityViewRecipeCategory.class);
        tap(cats, category);
        ActivityViewRecipeList list = next(cats, ActivityViewRecipeList.class);
        tap(list, recipe);
        return next(list, ActivityViewRecipe.class);
    }

    @Test
    public void categoryListRecipeAndStepMedia() {
        ActivityViewRecipeCategory cats = open(main, R.id.btn_recipe_recipecard, ActivityViewRecipeCategory.class);
        awaitText(cats, "breads");
        assertFalse(shown(cats).contains("desserts"));   // another company's category
        tap(cats, "cakes");
        ActivityViewRecipeList list = next(cats, ActivityViewRecipeList.class);
        awaitText(list, "butter cake");
        assertFalse(shown(list).contains("ganache"));   // not approved, not public
        tap(list, "butter cake");

        ActivityViewRecipe recipe = next(list, ActivityViewRecipe.class);
        assertEquals("BUTTER CAKE", recipe.getTitle().toString());
        awaitText(recipe, "wheat flour");
        // Passing the shown text as the message puts the whole screen's text in the failure
        // report.
        assertTrue(shown(recipe), shown(recipe).contains("0.5 kg") && shown(recipe).contains("450 g"));
        ((ViewPager) recipe.findViewById(R.id.view_pager)).setCurrentItem(1);
        tap(recipe, "bake at 170c");   // the step with an image
        ActivityViewStepMedia media = next(recipe, ActivityViewStepMedia.class);
        // Tapping the step with an image opens its media screen, titled with the step number and
        // the media type.
        assertEquals("Step #3 - Image", media.getTitle().toString());
    }

    @Test
    public void linkedRecipeAndSemiFgIngredientsAreShownByName() {
        ActivityViewRecipe recipe = openRecipe("breads", "milk bread");
        awaitText(recipe, "fresh milk");                       // the linked recipe's own items
        assertTrue(shown(recipe), shown(recipe).contains("bread dough"));   // the semi-FG by its name
    }

    @Test
    public void batchCountMultipliesTheQuantities() {
        ActivityViewRecipe recipe = openRecipe("cakes", "butter cake");
        awaitText(recipe, "450 g");
        recipe.findViewById(R.id.btn_plus).performClick();   // an empty count becomes 1, then 2
        recipe.findViewById(R.id.btn_plus).performClick();
        // Two batches double each quantity: 450 g becomes 900 g.
        awaitText(recipe, "900 g");
    }

    @Test
    public void batchCountThatIsNotAWholeNumberStartsAgainAtOne() {
        ActivityViewRecipe recipe = openRecipe("cakes", "butter cake");
        awaitText(recipe, "450 g");
        EditText count = recipe.findViewById(R.id.txt_portion);
        // A count that is not a whole number is not incremented; plus resets it to 1.
        count.setText("1.5");
        recipe.findViewById(R.id.btn_plus).performClick();
        assertEquals("1", count.getText().toString());
    }

    @Test
    public void categoryWithNoApprovedPublicRecipeShowsTheEmptyView() {
        // With r2 no longer approved, breads has no approved public recipe to list, so the
        // empty-records text is shown.
        record("recipes", "id", "r2").addProperty("isApproved", false);
        ActivityViewRecipeCategory cats = open(main, R.id.btn_recipe_recipecard, ActivityViewRecipeCategory.class);
        tap(cats, "breads");
        ActivityViewRecipeList list = next(cats, ActivityViewRecipeList.class);
        awaitText(list, list.getString(R.string.ui_no_records_found));
    }
}
