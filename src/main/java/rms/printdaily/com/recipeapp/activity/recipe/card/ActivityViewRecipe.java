/*
 * Shows one recipe in two tabs, ingredients and instructions, after loading both lists from the
 * server one after the other. InitData reads the recipe id, name, production quantity and unit
 * from the launching intent's extras, sets the title and starts the ingredient request. When the
 * ingredients arrive they are stored through HelperPrefs and the step request starts. When the
 * steps arrive they are sorted and stored, and only then are the tabs and their fragments built. A
 * failure at either stage shows a toast and ends the chain, so the tabs never appear. The static
 * context is shared by the activity and both request tasks.
 */
package rms.printdaily.com.recipeapp.activity.recipe.card;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.SmartFragmentStatePagerAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonRecipeIngredientObject;
import rms.printdaily.com.recipeapp.object.JsonStepObject;
import rms.printdaily.com.recipeapp.object.ListItem;

public class ActivityViewRecipe extends AppCompatActivity {
    ViewPager viewPager = null;
    MyPagerAdapter pagerAdapter = null;
    List<ListItem> ingredientList = null;
    private static final String TAG = "ActivityViewRecipe";
    /**
     * Holds the application context after onCreate, then the activity once a request task is
     * constructed, and goes back to the application context in onDestroy. Every toast in this
     * class is shown with it.
     */
    private static Context context;
    /**
     * These defaults hold only until InitData, which replaces all four with the intent extras
     * whether or not each key is present.
     */
    String mRecipeId = "", mRecipeName = "", mProdQty = "0", mUomName = "PCS";

    public ActivityViewRecipe() { HelperLocale.updateConfig(this); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any request task exists, so the task field initializers can resolve the API
        // URL string through it.
        context = getApplicationContext();
        setContentView(R.layout.activity_view_recipe);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack();
            }
        });

        InitData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is reset only while it still points at this instance. A newer instance that
        // has already stored itself keeps its value, and the static field stops referencing the
        // destroyed activity.
        if (context == this) context = getApplicationContext();
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    /**
     * Called only from onPostSuccess2, so the pager and its fragments are created after both lists
     * have been stored. The page-change listener moves the tab strip when the user swipes, and the
     * tab listener moves the pager when a tab is tapped.
     */
    private void InitTabs() {
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);
        pagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Requires non-null extras. The recipeName extra must be present because it is upper-cased for
     * the title. productionQuantity must later parse as a double in MyPagerAdapter.getItem.
     */
    private void InitData() {
        Bundle bundle = getIntent().getExtras();
        mRecipeId = bundle.getString("recipeId");
        mRecipeName = bundle.getString("recipeName");
        mProdQty = bundle.getString("productionQuantity");
        mUomName = bundle.getString("uomName");

        setTitle(mRecipeName.toUpperCase());
        // Starts the two-request chain. The step request is started only from the ingredient
        // success handler.
        new RecipeIngredientRequest(this).execute();
    }

    private void GoBack() { finish(); }

    /**
     * Called from doInBackground on the worker thread. The work is posted to the UI thread because
     * the step task, like any AsyncTask, must be executed from there.
     */
    private void onPostSuccess1(final List<JsonRecipeIngredientObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stored before the step request starts, so the ingredients are in place even if
                // the steps later fail.
                HelperPrefs.SetPrefViewIngredients(resObj);
                new RecipeStepRequest(ActivityViewRecipe.this).execute();
            }
        });
    }

    /**
     * Reached when the server answers with a status other than 200. A missing error body or
     * message becomes an empty string, and the step request is not started.
     */
    private void onPostFailure1(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = (resObj != null && resObj.message != null) ? resObj.message : "";
                Log.e(TAG, message);
                Toast.makeText(context, "Loading ingredients failed.\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reached when an exception escapes the ingredient request. If the exception had no message,
     * both the log line and the toast show "null".
     */
    private void onPostFailure1(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, "Loading ingredients failed.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The Arrays.asList list can be sorted in place because sorting only replaces elements and
     * never changes the size.
     */
    private void onPostSuccess2(final List<JsonStepObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null stepNo throws here.
                Collections.sort(resObj, new Comparator<JsonStepObject>() {
                    @Override
                    public int compare(JsonStepObject step1, JsonStepObject step2) {
                        // The shorter number sorts first, so "2" comes before "10" whether or not the
                        // step numbers are zero-padded.
                        int byLength = Integer.compare(step1.stepNo.length(), step2.stepNo.length());
                        // A tie on length falls back to case-insensitive text order. For example,
                        // "3", "12" and "1" sort by length to "3", "1", "12", and the tie then
                        // gives "1", "3", "12".
                        return byLength != 0 ? byLength : step1.stepNo.compareToIgnoreCase(step2.stepNo);
                    }
                });

                HelperPrefs.SetPrefViewSteps(resObj);
                // The tabs are built only after the sorted steps are stored, so both tabs are
                // created after their data is saved.
                InitTabs();
            }
        });
    }

    /**
     * A non-200 answer for the steps leaves the stored ingredients in place, but the tabs are
     * never built.
     */
    private void onPostFailure2(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = (resObj != null && resObj.message != null) ? resObj.message : "";
                Log.e(TAG, message);
                Toast.makeText(context, "Loading instructions failed.\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Exception path for the step request. A null message is shown as "null".
     */
    private void onPostFailure2(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, "Loading instructions failed.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private HashMap<String, List<JsonRecipeIngredientObject>> groupDataIntoHashMap(List<JsonRecipeIngredientObject> listOfIngredients) {
        HashMap<String, List<JsonRecipeIngredientObject>> groupedHashMap = new HashMap<String, List<JsonRecipeIngredientObject>>();
        String hashMapKey = "";

        for (JsonRecipeIngredientObject pojoOfJsonArray : listOfIngredients) {
            if (pojoOfJsonArray.childRecipeId != null) {
                hashMapKey = pojoOfJsonArray.itemName;

                for (JsonRecipeIngredientObject jsonRecipeChildItem : pojoOfJsonArray.childRecipeItems) {
                    if (groupedHashMap.containsKey(hashMapKey)) {
                        // The key is already in the HashMap; add the pojo object
                        // against the existing key.
                        groupedHashMap.get(hashMapKey).add(jsonRecipeChildItem);
                    } else {
                        // The key is not there in the HashMap; create a new key-value pair
                        List<JsonRecipeIngredientObject> list = new ArrayList<JsonRecipeIngredientObject>();
                        list.add(jsonRecipeChildItem);
                        groupedHashMap.put(hashMapKey, list);
                    }
                }
            } else {
                if (pojoOfJsonArray.semiFinishedProductId != null) {
                    hashMapKey = pojoOfJsonArray.category;
                    pojoOfJsonArray.itemName = pojoOfJsonArray.semiFgName;

                    if (groupedHashMap.containsKey(hashMapKey)) {
                        // The key is already in the HashMap; add the pojo object
                        // against the existing key.
                        groupedHashMap.get(hashMapKey).add(pojoOfJsonArray);
                    } else {
                        // The key is not there in the HashMap; create a new key-value pair
                        List<JsonRecipeIngredientObject> list = new ArrayList<JsonRecipeIngredientObject>();
                        list.add(pojoOfJsonArray);
                        groupedHashMap.put(hashMapKey, list);
                    }
                } else {
                    // set the hashmap key to the category
                    hashMapKey = pojoOfJsonArray.category;

                    if (groupedHashMap.containsKey(hashMapKey)) {
                        // The key is already in the HashMap; add the pojo object
                        // against the existing key.
                        groupedHashMap.get(hashMapKey).add(pojoOfJsonArray);
                    } else {
                        // The key is not there in the HashMap; create a new key-value pair
                        List<JsonRecipeIngredientObject> list = new ArrayList<JsonRecipeIngredientObject>();
                        list.add(pojoOfJsonArray);
                        groupedHashMap.put(hashMapKey, list);
                    }
                }
            }
        }

        return groupedHashMap;
    }

    //region class MyPagerAdapter extends SmartFragmentStatePagerAdapter
    private class MyPagerAdapter extends SmartFragmentStatePagerAdapter {
        /**
         * The fragment manager passed in is the activity's support manager from InitTabs.
         */
        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            // The page count is fixed at two, so getItem and getPageTitle are only asked for
            // positions 0 and 1.
            return 2;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            switch (position) {
                case 0: // Fragment # 0 - This will show list
                    // The quantity has every ".00" removed and is then parsed. For example,
                    // "12.00" becomes "12" and then 12.0, while "12.50" is unchanged and parses as
                    // 12.5. A null or non-numeric value throws here.
                    fragment = FragmentViewIngredient.newInstance(Double.parseDouble(mProdQty.replace(".00", "")), mUomName);
                    break;

                case 1:
                    fragment = FragmentViewStep.newInstance();
                    break;

                default:
                    // This default builds the same fragment as page 0. With a count of two it is
                    // not reached.
                    fragment = FragmentViewIngredient.newInstance(Double.parseDouble(mProdQty.replace(".00", "")), mUomName);
                    break;
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Starts with the first tab's title, so any position other than 1 gets "Ingredients".
            String title = "Ingredients";

            switch (position) {
                case 0: // Fragment # 0 - This will show list
                    title = "Ingredients";
                    break;

                case 1:
                    title = "Instructions";
                    break;
            }

            return title;
        }
    }
    // endregion

    //region class RecipeIngredientRequest extends AsyncTask<String, String, String>
    private class RecipeIngredientRequest extends AsyncTask<String, String, String> {
        /**
         * Field initializers run before the constructor body reassigns context, so this reads the
         * context as it was before. The recipe id and the token are captured once, when the task
         * is built.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "recipeItems/recipe/" + mRecipeId;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        /**
         * The activity replaces the shared context so the ProgressDialog gets an activity context,
         * which a dialog window needs. Later toasts also use this context.
         */
        RecipeIngredientRequest(Activity activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @SuppressWarnings("deprecation")
        protected void onPreExecute() {
            // The dialog cannot be dismissed by the user, so it stays up until onPostExecute hides
            // it.
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // Runs on the UI thread after doInBackground returns. The isDestroyed check avoids
            // touching the dialog of an activity that has already been torn down.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            InputStream content;
            InputStreamReader inputStreamReader;

            HttpClient client = new DefaultHttpClient();
            try {
                HttpGet request = new HttpGet(SERVER_URL);
                // Sends the stored token, prefixed with "basic ", on each request.
                request.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse execute = client.execute(request);
                HttpEntity entity = execute.getEntity();
                StatusLine statusLine = execute.getStatusLine();
                content = entity.getContent();
                inputStreamReader = new InputStreamReader(content);
                Gson gson = new GsonBuilder().create();

                // Only status 200 is parsed as an ingredient array. Any other status has its body
                // parsed as an error object.
                if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    JsonRecipeIngredientObject[] list = gson.fromJson(inputStreamReader, JsonRecipeIngredientObject[].class);
                    onPostSuccess1(Arrays.asList(list));
                } else {
                    JsonErrorObject errorObject = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure1(errorObject);
                }

                // The stream is closed only on the normal path. An exception skips straight to the
                // catch block.
                content.close();
            } catch (Exception ex) {
                // Catches network, parsing and any later runtime failure alike, and reports them
                // all as a failed ingredient load.
                onPostFailure1(ex.getMessage());
            } finally {
                // Runs on success and failure alike, so each task's client is shut down after its
                // single request.
                client.getConnectionManager().shutdown();
            }

            return null;
        }
    }
    //endregion

    //region class RecipeStepRequest extends AsyncTask<String, String, String>
    private class RecipeStepRequest extends AsyncTask<String, String, String> {
        /**
         * Same flow as the ingredient task, but for the recipe's step list. Its success handler
         * sorts the steps and builds the tabs.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "recipes/steps/new/" + mRecipeId;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        RecipeStepRequest(Activity activity) {
            // The activity again becomes the shared context, for the same dialog and toast reasons
            // as in the ingredient task.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @SuppressWarnings("deprecation")
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // On the success path this dismissal ends the loading indicator chain, because the
            // tabs are built in the posted success runnable.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            InputStream content;
            InputStreamReader inputStreamReader;

            HttpClient client = new DefaultHttpClient();
            try {
                HttpGet request = new HttpGet(SERVER_URL);
                request.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse execute = client.execute(request);
                HttpEntity entity = execute.getEntity();
                StatusLine statusLine = execute.getStatusLine();
                content = entity.getContent();
                inputStreamReader = new InputStreamReader(content);
                Gson gson = new GsonBuilder().create();

                // Only status 200 is parsed as a step array. Any other status is read as an error
                // object.
                if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    JsonStepObject[] list = gson.fromJson(inputStreamReader, JsonStepObject[].class);
                    onPostSuccess2(Arrays.asList(list));
                } else {
                    JsonErrorObject errorObject = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure2(errorObject);
                }

                content.close();
            } catch (Exception ex) {
                // A failed step load leaves the screen titled but with no tabs.
                onPostFailure2(ex.getMessage());
            } finally {
                client.getConnectionManager().shutdown();
            }

            return null;
        }
    }
    //endregion
}
