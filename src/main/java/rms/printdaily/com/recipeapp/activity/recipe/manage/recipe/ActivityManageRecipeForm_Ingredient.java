/*
 * Shows a recipe's ingredients in a list loaded from the server, and opens an edit form to add an
 * ingredient or change one. onCreate sets up the toolbar and then calls InitData. InitData reads
 * the recipe id from the intent extras, binds the list views and starts RecipeIngredientRequest.
 * That task fetches and parses the JSON on a background thread. It hands the list or the error to
 * onPostSuccess or onPostFailure, which move to the UI thread to sort and bind the list or to show
 * a toast. The new-item menu and a row tap both start the edit form with REQUEST_CODE, and a
 * RESULT_OK return reloads through InitData.
 */
package rms.printdaily.com.recipeapp.activity.recipe.manage.recipe;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.IngredientRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonRecipeIngredientObject;

/**
 * An instance initializer calls HelperLocale.updateConfig when the object is constructed, so it
 * runs before onCreate and before any view is inflated.
 */
public class ActivityManageRecipeForm_Ingredient extends AppCompatActivity {
    {HelperLocale.updateConfig(this);}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_activity_manage_recipe_form_ingredient);
        // The static context starts as the application context. RecipeIngredientRequest reads it
        // in its field initializers and then points it at this activity, so it must be set before
        // InitData runs.
        context = getApplicationContext();

        //--- initial layout ---//
        setContentView(R.layout.activity_manage_recipe_form_ingredient);

        //--- initial toolbar ---//
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the layout's toolbar here only because setSupportActionBar
        // was called on the line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //--- set toolbar's navigation click event ---//
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack();                               //--- return previous activity ---//
                return;
            }
        });

        // InitData binds views with findViewById, so it has to run after setContentView;
        // InitControls currently does nothing.
        InitControls();
        InitData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the static reference only when it still points at this instance, so the shared
        // field does not keep a destroyed activity; a context set by another instance is left as
        // it is.
        if (context == this) context = getApplicationContext();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the edit form started with REQUEST_CODE reloads the list; a
        // cancelled form leaves the shown data untouched.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // reload the ingredient list
            InitData();
        }
    }

    @Override
    public void onBackPressed() {
        GoBack();
        return;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_manage_recipe_form_step, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            // A new ingredient is opened with every field as an empty string except recipeId,
            // unlike the row-tap path, which passes the row's own ids, category and quantity.
            case R.id.action_new:
                Intent intent = new Intent(ActivityManageRecipeForm_Ingredient.this, ActivityManageRecipeForm_Ingredient_Manage.class);
                Bundle b = new Bundle();
                b.putString("recipeId", mRecipeId);
                b.putString("ingId", "");
                b.putString("itemId", "");
                b.putString("itemName", "");
                b.putString("quantity", "");
                b.putString("uomId", "");
                intent.putExtras(b);
                startActivityForResult(intent, REQUEST_CODE);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private static final String TAG = "ManageRecipeForm_Ing";
    private static final int REQUEST_CODE = 1;
    /**
     * Shared by every instance of this activity and by its inner task. It is swapped between the
     * application context and the activity while a request runs.
     */
    private static Context context;

    RecyclerView mRecyclerView = null;
    IngredientRecyclerViewAdapter mAdapter = null;
    /**
     * Holds the last list after sorting; it is replaced on each successful load.
     */
    List<JsonRecipeIngredientObject> mDataset = null;

    TextView lblEmpty;

    String mRecipeId;

    private void InitControls() {
    }
    private void InitData(){
        // Needs extras holding "recipeId"; with no extras getExtras returns null and this line
        // throws on the UI thread.
        mRecipeId = getIntent().getExtras().getString("recipeId");

        setTitle(getString(R.string.title_activity_manage_recipe_form_ingredient));

        // Views and the layout manager are looked up and set again on every reload, not only once.
        mRecyclerView = findViewById(R.id.detail_list);     //--- recycler view ---//
        mRecyclerView.setHasFixedSize(true);                // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        lblEmpty = (TextView)findViewById(R.id.empty_view);

        // The task's field initializers run before its constructor body, so SERVER_URL is built
        // from the context held before this call and from the mRecipeId read above.
        RecipeIngredientRequest recipeIngredientRequest = new RecipeIngredientRequest(ActivityManageRecipeForm_Ingredient.this);
        recipeIngredientRequest.execute();

    }
    private void GoBack(){
        finish();
        return;
    }

    /**
     * Called from the background thread, so all list and view work is posted to the UI thread.
     */
    private void onPostSuccess(final List<JsonRecipeIngredientObject> resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Sort array list
                Collections.sort(resObj, new Comparator<JsonRecipeIngredientObject>() {
                    @Override
                    public int compare(JsonRecipeIngredientObject o1, JsonRecipeIngredientObject o2) {
                        // A null category compares as an empty string and case is ignored. For
                        // example, null, "meat" and "Dairy" sort as null, "Dairy", "meat";
                        // Collections.sort is stable, so equal categories keep the server's order.
                        String p1 = o1.category == null ? "" : o1.category;
                        String p2 = o2.category == null ? "" : o2.category;
                        return p1.compareToIgnoreCase(p2);
                    }
                });
                mDataset = resObj;

                // List and Empty Alert
                if (resObj.size() <= 0)
                {
                    mRecyclerView.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                }
                else {
                    lblEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
                // A new adapter is built for each load. A row tap also sends semiFgId,
                // childRecipeId and category, which the new-item path leaves out.
                mAdapter = new IngredientRecyclerViewAdapter(mDataset, context, 1, new IngredientRecyclerViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(final JsonRecipeIngredientObject item, final int position) {

                        Intent intent = new Intent(ActivityManageRecipeForm_Ingredient.this, ActivityManageRecipeForm_Ingredient_Manage.class);
                        Bundle b = new Bundle();
                        b.putString("recipeId", item.recipeId);
                        b.putString("ingId", item.id);
                        b.putString("itemId", item.itemId);
                        b.putString("semiFgId", item.semiFinishedProductId);
                        b.putString("childRecipeId", item.childRecipeId);
                        b.putString("itemName", item.itemName);
                        b.putString("category", item.category);
                        b.putString("quantity", item.quantity);
                        b.putString("uomId", item.unitOfMeasurementId);

                        intent.putExtras(b);
                        startActivityForResult(intent, REQUEST_CODE);
                    }
                });
                mRecyclerView.setAdapter(mAdapter);
            }
        });
    }
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Falls back to empty text when the error body parsed to null or has no message,
                // so the toast then shows only the loading-failed line.
                String message = (resObj != null && resObj.message != null) ? resObj.message : "";
                Log.e(TAG, message);
                Toast.makeText(context,
                        getString(R.string.loading_failed) + ".\n" + message,
                        Toast.LENGTH_LONG).show();

            }
        });
    }
    private void onPostFailure(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // String.valueOf keeps Log.e from receiving null when an exception has no message;
                // the toast text then ends in "null".
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context,
                        getString(R.string.loading_failed) + ".\n" + errorMessage,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A GET to recipeItems/recipe/{recipeId} with the stored token, shown behind a progress dialog
     * that cannot be cancelled.
     */
    private class RecipeIngredientRequest extends AsyncTask<String, String, String> {
        final String SERVER_URL = context.getString(R.string.apiURL) + "recipeItems/recipe/" + mRecipeId;
        private final ProgressDialog dialog;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";

        RecipeIngredientRequest(ActivityManageRecipeForm_Ingredient activity) {
            context = activity;
            // The dialog is created after context has been switched to the activity, since a
            // dialog needs an activity window rather than the application context.
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // The String result is always null and is not used; this only closes the dialog, and
            // it skips that once the activity is destroyed.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {

            HttpClient httpClient = new DefaultHttpClient();
            try {

                HttpGet put = new HttpGet(SERVER_URL);

                // The token read from prefs is sent as "basic " followed by its value in the
                // Authorization header.
                put.setHeader("Authorization", "basic " + TOKEN);

                final HttpResponse re = httpClient.execute(put);
                final HttpEntity reEntity = re.getEntity();
                final StatusLine reStatus = re.getStatusLine();

                InputStream instream = reEntity.getContent();
                InputStreamReader is = new InputStreamReader(instream);

                Gson gson = new GsonBuilder().create();

                // Only status 200 is parsed as an ingredient array; any other status reads the
                // body as a JsonErrorObject.
                if (reStatus.getStatusCode() == 200) {
                    // Arrays.asList wraps the parsed array in a fixed-size list, which still
                    // allows the in-place sort in onPostSuccess.
                    final List<JsonRecipeIngredientObject> resObj = Arrays.asList(gson.fromJson(is, JsonRecipeIngredientObject[].class));
                    onPostSuccess(resObj);
                } else {
                    final JsonErrorObject resObj = gson.fromJson(is, JsonErrorObject.class);
                    onPostFailure(resObj);
                }
                instream.close();
            } catch (final Exception ex) {

                // Network, stream and JSON errors all end here. doInBackground still returns
                // normally, so onPostExecute closes the dialog.
                onPostFailure(ex.getMessage());
            } finally {
                // The client's connections are shut down on every path, success or failure.
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }
}
