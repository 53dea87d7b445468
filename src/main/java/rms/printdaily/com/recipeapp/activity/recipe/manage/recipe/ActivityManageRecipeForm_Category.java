/*
 * Lets the user tick the categories a given recipe belongs to, and saves each tick to the server
 * at once. InitData reads recipeId from the launch extras and starts CategoryRequest for all
 * categories. Its success handler stores that list, then starts RecipeCategoryRequest for the
 * categories already assigned to the recipe. That handler marks the matching rows and only then
 * builds the checkbox adapter, so the list appears only after both loads succeed. Each checkbox
 * change starts AssociateRecipeCategoryRequest, a PUT whose outcome is shown as a toast. Each
 * request reports through its own handler set (unnumbered, 1, 2); a failed assignment load closes
 * the activity.
 */
package rms.printdaily.com.recipeapp.activity.recipe.manage.recipe;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.RecipeRecyclerViewAdapter_Category;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonRecipeCategoryObject;
import rms.printdaily.com.recipeapp.object.JsonRecipeObject;

/**
 * The activity of manage recipe form
 *
 */
public class ActivityManageRecipeForm_Category extends AppCompatActivity {
    /**
     * Tag for every Log.e call in this activity.
     */
    private static final String TAG = "ManageRecipeForm_Cate";
    /**
     * Shared the same way as in the category screen: onCreate sets the application context, each
     * request constructor sets this activity, and onDestroy switches it back.
     */
    private static Context context;

    //<editor-fold desc="Data Members">

    String mRecipeId;

    RecyclerView mRecyclerView = null;
    /**
     * Built only in onPostSuccess1, after both loads have succeeded.
     */
    RecipeRecyclerViewAdapter_Category mAdapter = null;
    /**
     * The full category list from the first request; each row's selected flag is set in
     * onPostSuccess1.
     */
    List<JsonRecipeCategoryObject> mDataset = null;
    /**
     * The categories already on the recipe; they are used only to match ids against mDataset.
     */
    List<JsonRecipeCategoryObject> mSelectedDataset = null;
    /**
     * Shown instead of the list when the full category list is empty.
     */
    TextView lblEmpty;

    //</editor-fold>

    // <editor-fold desc="Constructors">

    public ActivityManageRecipeForm_Category() {
        // Runs at construction, before onCreate and before any resource is read.
        HelperLocale.updateConfig(this);
    }

    // </editor-fold>

    // Initialize the activity data members and ui components
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_manage_recipe_form_category);
        // The application context is stored first; the request constructors overwrite it with this
        // activity.
        context = this.getApplicationContext();
        setContentView(R.layout.activity_manage_recipe_form_category);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack();
            }
        });

        InitControls();

        InitData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Switches back to the application context only when the static field still points at this
        // activity.
        if (context == this) context = getApplicationContext();
    }

    // On press back button..
    @Override
    public void onBackPressed() {
        GoBack();
    }

    // <editor-fold desc="Initialize">

    private void InitControls() {

    }

    // Initialize the data members and call for the request
    private void InitData() {
        // The launching intent must carry extras with recipeId; without extras, getExtras returns
        // null and this line throws. The id is read here, before any request is built, because two
        // of the request URLs use it.
        mRecipeId = this.getIntent().getExtras().getString("recipeId");

        setTitle(getString(R.string.title_activity_manage_recipe_form_category));

        mRecyclerView = findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        // Stays a single-column list; this screen never switches to a grid.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        lblEmpty = findViewById(R.id.empty_view);

        // First step of the load chain; the second request starts only from its success handler.
        new CategoryRequest(this).execute();
    }

    private void GoBack() {
        finish();
    }

    // </editor-fold>

    // <editor-fold desc="Listener">

    // Event on request success
    // Fill the data source(category list) into collection
    // Call the request for the categories of the recipe
    private void onPostSuccess(final List<JsonRecipeCategoryObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the list is stored here; rows stay unbound until the assigned categories
                // arrive.
                mDataset = resObj;
                if (resObj.size() <= 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                } else {
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }

                // Started inside the UI-thread runnable because AsyncTask.execute must be called
                // on the UI thread. It runs even when the full list is empty.
                new RecipeCategoryRequest(ActivityManageRecipeForm_Category.this).execute();
            }
        });
    }

    // Event on request failure
    // Error message in pop-up
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null body or missing message gives an empty string, so the toast shows only
                // the loading_failed text and ".\n".
                String message = (resObj != null && resObj.message != null) ? resObj.message : "";
                Log.e(TAG, message);
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    // Error message in pop-up
    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // String.valueOf logs "null" when the exception had no message.
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    // Event on request success
    // Mark the categories of the recipe and bind the adapter into control
    private void onPostSuccess1(final List<JsonRecipeCategoryObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each row is first cleared and then set only when some assigned category has the
                // same id. For example, with all ids [1, 2, 3] and assigned [2], only row 2 ends
                // up selected.
                mSelectedDataset = resObj;
                for (int i = 0; i < mDataset.size(); i++) {
                    JsonRecipeCategoryObject row = mDataset.get(i);

                    row.setSelected(false);
                    for (int j = 0; j < mSelectedDataset.size(); j++) {
                        if (row.id.equals(mSelectedDataset.get(j).id)) {
                            row.setSelected(true);
                            // This writes the same object back in place; mDataset comes from
                            // Arrays.asList, which allows set but not add or remove.
                            mDataset.set(i, row);
                        }
                    }
                }
                // The listener passes the category id, "true" or "false", and the name, in the
                // order AssociateRecipeCategoryRequest reads its params.
                mAdapter = new RecipeRecyclerViewAdapter_Category(mDataset, new RecipeRecyclerViewAdapter_Category.OnCheckChangeListener() {
                    @Override
                    public void OnCheckedChange(JsonRecipeCategoryObject item, boolean isChecked) {
                        // Each toggle sends its own PUT; mDataset and mSelectedDataset are not
                        // updated here.
                        new AssociateRecipeCategoryRequest(ActivityManageRecipeForm_Category.this).execute(
                                item.id,
                                isChecked ? "true" : "false",
                                item.name
                        );
                    }
                });
                mRecyclerView.setAdapter(mAdapter);
            }
        });
    }

    // Event on failure of the request
    // Error message in pop-up
    private void onPostFailure1(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = (resObj != null && resObj.message != null) ? resObj.message : "";
                Log.e(TAG, message);
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
                // No adapter exists after this failure, so the activity closes instead of showing
                // an empty list.
                GoBack();
            }
        });
    }

    // Error message in pop-up
    private void onPostFailure1(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
                // Closes the activity, as the JsonErrorObject overload does.
                GoBack();
            }
        });
    }

    // Event on success of the request
    private void onPostSuccess2() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A short toast only; nothing is reloaded after an update.
                Toast.makeText(context, getString(R.string.recipe_category_updated), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Event on failure of the request
    // Error message in pop-up
    private void onPostFailure2(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = (resObj != null && resObj.message != null) ? resObj.message : "";
                Log.e(TAG, message);
                // Uses the failed_to_select_category text, without the ".\n" used by the load
                // errors.
                Toast.makeText(context, getString(R.string.failed_to_select_category) + "\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    // Error message in pop-up
    private void onPostFailure2(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, getString(R.string.failed_to_select_category) + "\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    // </editor-fold>

    // <editor-fold desc="Requests">

    /**
     * Request to get the list of all categories
     */
    private class CategoryRequest extends AsyncTask<String, String, String> {
        /**
         * Loads the same category list endpoint as the category browse screen.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "recipecategories/list";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        CategoryRequest(ActivityManageRecipeForm_Category activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        protected void onPostExecute(final String result) {
            // isDestroyed belongs to the outer activity; after destruction the dismiss is skipped.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /**
         * A status of 200 parses an array and goes to onPostSuccess; any other status goes to
         * onPostFailure with the parsed error; any exception goes to the String overload.
         */
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse httpResponse = httpClient.execute(httpGet);

                HttpEntity resEntity = httpResponse.getEntity();
                StatusLine status = httpResponse.getStatusLine();

                InputStream stream = resEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(stream);
                Gson gson = new GsonBuilder().create();

                if (status.getStatusCode() == HttpStatus.SC_OK) {
                    List<JsonRecipeCategoryObject> response = Arrays.asList(gson.fromJson(inputStreamReader, JsonRecipeCategoryObject[].class));
                    onPostSuccess(response);
                } else {
                    JsonErrorObject response = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(response);
                }

                stream.close();
            } catch (Exception ex) {
                onPostFailure(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Request to get the categories assigned to recipe
     */
    private class RecipeCategoryRequest extends AsyncTask<String, String, String> {
        /**
         * Built at construction from mRecipeId, which InitData set before the chain began.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "recipes/categories/" + mRecipeId;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        RecipeCategoryRequest(ActivityManageRecipeForm_Category activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            // Blocks the screen with a non-cancelable dialog until the assigned categories are
            // loaded.
            dialog.show();
        }

        protected void onPostExecute(final String result) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse httpResponse = httpClient.execute(httpGet);

                HttpEntity resEntity = httpResponse.getEntity();
                StatusLine status = httpResponse.getStatusLine();

                InputStream stream = resEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(stream);
                Gson gson = new GsonBuilder().create();

                if (status.getStatusCode() == HttpStatus.SC_OK) {
                    // The endpoint returns a whole recipe object, and only its recipeCategories
                    // list is used.
                    JsonRecipeObject response = gson.fromJson(inputStreamReader, JsonRecipeObject.class);
                    List<JsonRecipeCategoryObject> categories = response.recipeCategories;
                    onPostSuccess1(categories);
                } else {
                    JsonErrorObject response = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure1(response);
                }

                stream.close();
            } catch (Exception ex) {
                // Any exception, including a parse failure, reaches onPostFailure1, which also
                // closes the activity.
                onPostFailure1(ex.getMessage());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * Request to assign a category to recipe or remove it
     */
    private class AssociateRecipeCategoryRequest extends AsyncTask<String, String, String> {
        HelperPrefs prefs = new HelperPrefs(context);
        /**
         * The trailing slash lets doInBackground append "categoryId/state"; recipe 12 and category
         * 5 unchecked give ".../recipes/category/12/5/false".
         */
        public final String SERVER_URL = context.getString(R.string.apiURL) + "recipes/category/" + mRecipeId + "/";
        public final String TOKEN = HelperPrefs.GetPref("TOKEN");
        /**
         * Uses the updating text rather than loading, since this task changes data.
         */
        public final String DIALOG_MSG = getString(R.string.updating) + "...";
        private ProgressDialog dialog;

        public AssociateRecipeCategoryRequest(ActivityManageRecipeForm_Category activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        protected void onPostExecute(final String result) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        // params: category id, checked state, category name
        protected String doInBackground(String... params) {
            String categoryName = params[2];
            HttpClient httpClient = new DefaultHttpClient();
            try {
                // Category id and checked state are path segments; the PUT carries no body.
                HttpPut httpPut = new HttpPut(SERVER_URL + params[0] + "/" + params[1]);
                httpPut.setHeader("Authorization", "basic " + TOKEN);
                HttpResponse httpResponse = httpClient.execute(httpPut);

                HttpEntity resEntity = httpResponse.getEntity();
                StatusLine status = httpResponse.getStatusLine();

                InputStream stream = resEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(stream);
                Gson gson = new GsonBuilder().create();

                // On status 200 the body is not parsed; only the toast is shown.
                if (status.getStatusCode() == HttpStatus.SC_OK) {
                    onPostSuccess2();
                } else {
                    JsonErrorObject response = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure2(response);
                }

                stream.close();
            } catch (Exception ex) {
                // Exceptions go to the String overload of onPostFailure2, which shows a toast and
                // keeps the activity open.
                onPostFailure2(ex.getMessage());
            } finally {
                // Runs on every path, so each PUT shuts down its own client's connection manager.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    // </editor-fold>
}
