/*
 * Lets the user pick a production item from two tabs, semi-finished and finished goods, and hands
 * it back to the activity that started this one. getSemiFGProducts and getFGProducts take a search
 * keyword. Each starts an AsyncTask that sends an authorized GET to a list endpoint, parses the
 * JSON array with Gson on a background thread and passes the list to the matching fragment on the
 * UI thread. returnItem fetches the chosen item's recipe info, puts id, name, quantity, unit and
 * type into a RESULT_OK Intent and finishes. The tasks share the context field and the two
 * fragment fields, which the pager adapter keeps pointing at the fragments actually on screen.
 */
package rms.printdaily.com.recipeapp.activity.production.job;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.production.job.fragment.FGFragment;
import rms.printdaily.com.recipeapp.activity.production.job.fragment.SemiFGFragment;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonJobProductFGObject;
import rms.printdaily.com.recipeapp.object.JsonJobProductSemiFGObject;
import rms.printdaily.com.recipeapp.object.JsonProductInfoObject;
import rms.printdaily.com.recipeapp.utility.DialogUtils;
import rms.printdaily.com.recipeapp.utility.Utils.Message;

public class ActivityProductionJobItemSelector extends AppCompatActivity {

    private String TAG = "ActivityProductionJobItemSelector";


    /**
     * Set to the application context in InitControls, then replaced with the activity by each task
     * constructor before it builds its ProgressDialog. A dialog shown from the application context
     * has no activity window to attach to.
     */
    private Context context;
    private List<JsonJobProductSemiFGObject> mDataset;
    /**
     * Kept in a field so the visibility listener can reapply exactly the same system UI flags.
     */
    private int flags;

    /**
     * Each field holds the fragment instance the pager shows, new or restored, so the load tasks
     * update the same fragments the pager shows.
     */
    private FGFragment fgFragment = new FGFragment();
    private SemiFGFragment semiFGFragment = new SemiFGFragment();


    //---------------------------- MAIN FUNCTION AREA --------------------------------//

    public ActivityProductionJobItemSelector() {
        // Runs when the activity object is constructed, before onCreate and before any layout is
        // inflated.
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.production_item_selector));

        // SetFullScreen must run first because it calls setContentView, and InitControls looks up
        // the toolbar, pager and tabs in that layout.
        SetFullScreen();
        InitControls();
    }


    //---------------------------- USER DEFINED METHODS --------------------------------//

    private void SetFullScreen() {

        // requestWindowFeature is only accepted before setContentView; calling it afterwards makes
        // Android throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(R.layout.activity_job_item_selector);

        // SYSTEM_UI_FLAG_IMMERSIVE exists only from API 19, so older devices keep just the
        // window-level FLAG_FULLSCREEN.
        if (Build.VERSION.SDK_INT >= 19) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(visibility -> {

                // When the system clears FULLSCREEN, for example after the user swipes the bars
                // into view, the full flag set is reapplied so the bars hide again.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(flags);
                }
            });

        }
    }

    private void InitControls() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was called with a
        // toolbar just before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(view -> GoBack());
        context = getApplicationContext();

        ViewPager viewPager = findViewById(R.id.view_pager);
        // setupWithViewPager builds one tab per page and takes its labels from the adapter's
        // getPageTitle.
        viewPager.setAdapter(new JobSelectorViewPagerAdapter(getSupportFragmentManager()));
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
        // The selection indicator and the selected tab's text share one colour; unselected tab
        // text is black.
        tabs.setSelectedTabIndicatorColor(Color.parseColor("#00A8E6"));
        tabs.setTabTextColors(Color.parseColor("#000000"), Color.parseColor("#00A8E6"));

    }

    private void GoBack() {
        hideSoftKeyboard();
        finish();
    }

    /**
     * An AsyncTask instance can execute only once, so every search builds a new task.
     */
    public void getSemiFGProducts(String barcodeNumber) {
        hideSoftKeyboard();
        new SemiFGLoadItemsRequest(this, barcodeNumber).execute();
    }

    public void getFGProducts(String barcodeNumber) {
        hideSoftKeyboard();
        new FGLoadItemsRequest(this, barcodeNumber).execute();
    }

    public void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * The constructor takes the name before the id, so the two arguments are passed in that
     * swapped order.
     */
    public void returnItem(String itemId, String item_name, String type) {
        new GetProductInfo(this, item_name, itemId, type).execute();
    }

    /**
     * Looks up the recipe info of one chosen item and, on success, returns it to the caller as the
     * activity result. While the request runs, a non-cancelable dialog blocks the screen.
     */
    public class GetProductInfo extends AsyncTask<String, String, String> {

        private ProgressDialog dialog;
        String id;
        String type;
        String name;
        /**
         * The token is read from preferences once, when the task object is created.
         */
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        String SERVER_URL;
        final String DIALOG_MSG = getString(R.string.loading) + "...";

        /**
         * Reassigns the outer context field to the activity, so the dialog and later toasts use an
         * activity context.
         */
        GetProductInfo(ActivityProductionJobItemSelector activity, String item_name, String itemId, String type) {
            context = activity;
            this.dialog = new ProgressDialog(context);
            this.id = itemId;
            this.type = type;
            this.name = item_name;
        }

        @Override
        protected void onPreExecute() {

            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            // type must be non-null because equals is called on it. "FG" selects the products
            // endpoint and any other value selects semifgs; for example, id "42" with type "FG"
            // gives apiURL + "/products/recipe/42".
            if (type.equals("FG"))
                SERVER_URL = context.getString(R.string.apiURL) + "/products/recipe/" + id;
            else
                SERVER_URL = context.getString(R.string.apiURL) + "/semifgs/recipe/" + id;
        }

        @Override
        protected void onPostExecute(final String result) {
            // Dismissing is skipped once the activity is destroyed, since the dialog's window is
            // gone by then.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /**
         * Always returns null. The outcome reaches the UI through runOnUiThread callbacks, which
         * are queued before this method returns and so run before onPostExecute dismisses the
         * dialog.
         */
        @Override
        protected String doInBackground(String... arg) {

            HttpClient httpclient = new DefaultHttpClient();
            try {

                HttpGet httpget = new HttpGet(SERVER_URL);
                // The stored token is sent after the literal scheme word "basic ".
                httpget.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpclient.execute(httpget);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                InputStream inputStream = entity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                // Only status 200 counts as success; a body with any other code is parsed as an
                // error object.
                if (statusLine.getStatusCode() == 200) {
                    final JsonProductInfoObject resObj = gson.fromJson(inputStreamReader, JsonProductInfoObject.class);
                    onPostSuccess(resObj);
                } else {
                    final JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(resObj);
                }
                inputStream.close();

            } catch (Exception ex) {
                // Network, stream and parse errors all land here. The exception message may be
                // null, which is why the handlers wrap it in String.valueOf.
                onPostFailure(ex.getMessage());

            } finally {
                // Runs on every path, so the client's connections are released even after an
                // exception.
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        private void onPostSuccess(final JsonProductInfoObject resObj) {
            runOnUiThread(() -> {

                // Gson returns null for an empty body. In that case nothing happens: the activity
                // stays open and no toast appears.
                if (resObj != null) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("product_id", id);
                    returnIntent.putExtra("product_name", name);
                    returnIntent.putExtra("product_quantity", resObj.productionQuantity);
                    returnIntent.putExtra("product_uomName", resObj.uomName);
                    returnIntent.putExtra("product_type", type);
                    // The result is set before GoBack calls finish, so the caller receives these
                    // extras.
                    setResult(Activity.RESULT_OK, returnIntent);
                    GoBack();
                    DialogUtils.toast(context, Message.SUCCESS, getString(R.string.item_selected), Toast.LENGTH_SHORT);
                }
            });
        }

        private void onPostFailure(final JsonErrorObject resObj) {
            runOnUiThread(() -> {
                // An error body that failed to parse arrives as null and is logged as the text
                // "null".
                String message = resObj != null ? resObj.message : null;
                Log.e(TAG, String.valueOf(message));
                // The toast names the item type rather than the server message; the message goes
                // only to the log.
                DialogUtils.toast(context, Message.ERROR, getString(R.string.failed_selected_item) + " " + type, Toast.LENGTH_LONG);
            });
        }

        private void onPostFailure(final String errorMessage) {
            runOnUiThread(() -> {
                Log.e(TAG, String.valueOf(errorMessage));
                DialogUtils.toast(context, Message.ERROR, getString(R.string.failed_selected_item) + " " + type, Toast.LENGTH_LONG);
            });
        }

    }


    //------------------------- INNER CLASS AREA ---------------------------//

    private class FGLoadItemsRequest extends AsyncTask<String, String, String> {

        /**
         * Searches finished-good products by keyword, caches the result list in preferences and
         * fills the FG tab.
         */
        private ProgressDialog dialog;
        String keyword;
        String url;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        /**
         * Field initializers run before the constructor body. This line therefore reads context as
         * InitControls or an earlier task left it, not the activity assigned below.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "products/list/";
        final String DIALOG_MSG = getString(R.string.loading) + "...";

        FGLoadItemsRequest(ActivityProductionJobItemSelector activity, String keyword) {
            context = activity;
            dialog = new ProgressDialog(context);
            this.keyword = keyword;
        }

        @Override
        protected void onPreExecute() {

            try {
                // Spaces become %20 only when the keyword has more than one character. For
                // example, "choc cake" gives SERVER_URL + "choc%20cake". A null keyword throws
                // here, the exception is caught, url stays null and the request falls back to the
                // bare list URL.
                if (keyword.length() > 1) {
                    url = keyword.replace(" ", "%20");
                } else {
                    url = keyword;
                }
                url = SERVER_URL + url;
            } catch (Exception e) {
                e.printStackTrace();
            }

            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... arg) {

            HttpClient httpclient = new DefaultHttpClient();
            try {

                // url is null only when building it in onPreExecute threw; the bare endpoint is
                // requested then.
                HttpGet httpget = new HttpGet(url != null ? url : SERVER_URL);
                httpget.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpclient.execute(httpget);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                InputStream inputStream = entity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200) {
                    // If Gson returns null for an empty body, Arrays.asList throws. The catch
                    // block then reports it through onPostFailure with the exception's message.
                    JsonJobProductFGObject[] resObj = gson.fromJson(inputStreamReader, JsonJobProductFGObject[].class);
                    onPostSuccess(Arrays.asList(resObj));
                } else {
                    final JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(resObj);
                }
                inputStream.close();

            } catch (Exception ex) {
                onPostFailure(ex.getMessage());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }

        private void onPostSuccess(final List<JsonJobProductFGObject> resObj) {
            runOnUiThread(() -> {

                // The full list is stored as JSON under a fixed key, replacing any earlier search
                // result, before the fragment receives it.
                HelperPrefs.SetPref("SO_FG_PRODUCTION_ITEM_LIST", new Gson().toJson(resObj));
                // fgFragment may have been swapped by instantiateItem for the restored instance,
                // so the list reaches the visible tab.
                fgFragment.prepareAdapter(resObj);

            });
        }

        private void onPostFailure(final JsonErrorObject resObj) {
            runOnUiThread(() -> {
                String message = resObj != null ? resObj.message : null;
                Log.e(TAG, String.valueOf(message));
                DialogUtils.toast(context, Message.ERROR, getString(R.string.failed_fg_items) + ".\n" + message, Toast.LENGTH_LONG);
            });
        }

        private void onPostFailure(final String errorMessage) {
            runOnUiThread(() -> {
                Log.e(TAG, String.valueOf(errorMessage));
                DialogUtils.toast(context, Message.ERROR, getString(R.string.failed_fg_items) + ".\n" + errorMessage, Toast.LENGTH_LONG);
            });
        }

    }

    /**
     * Same request flow as the FG task, but for semi-finished goods: it logs the built URL and
     * does not cache the result in preferences.
     */
    private class SemiFGLoadItemsRequest extends AsyncTask<String, String, String> {

        private ProgressDialog dialog;
        String keyword;
        String url;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        /**
         * As in the FG task, this initializer runs before the constructor and reads the context
         * already set.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "semifgs/list/";
        final String DIALOG_MSG = getString(R.string.loading) + "...";

        SemiFGLoadItemsRequest(ActivityProductionJobItemSelector activity, String keyword) {
            context = activity;
            dialog = new ProgressDialog(context);
            this.keyword = keyword;
        }

        @Override
        protected void onPreExecute() {

            try {
                // Same encoding rule as the FG search: spaces become %20 only for keywords longer
                // than one character, and a null keyword leaves url null.
                if (keyword.length() > 1) {
                    url = keyword.replace(" ", "%20");
                } else {
                    url = keyword;
                }

                url = SERVER_URL + url;
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.d(TAG, "Url : " + url);

            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... arg) {

            HttpClient httpclient = new DefaultHttpClient();
            try {

                // Falls back to the bare list endpoint when onPreExecute failed to build a URL.
                HttpGet httpget = new HttpGet(url != null ? url : SERVER_URL);
                httpget.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpclient.execute(httpget);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                InputStream inputStream = entity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200) {
                    // A null parse result makes Arrays.asList throw, and the catch block turns
                    // that into an error toast.
                    JsonJobProductSemiFGObject[] resObj = gson.fromJson(inputStreamReader, JsonJobProductSemiFGObject[].class);
                    onPostSuccess(Arrays.asList(resObj));
                } else {
                    final JsonErrorObject resObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    onPostFailure(resObj);
                }
                inputStream.close();

            } catch (Exception ex) {
                onPostFailure(ex.getMessage());
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }

        private void onPostSuccess(final List<JsonJobProductSemiFGObject> resObj) {
            // Unlike the FG task, the list is handed straight to the fragment without being saved
            // to preferences.
            runOnUiThread(() -> semiFGFragment.prepareAdapter(resObj));
        }

        private void onPostFailure(final JsonErrorObject resObj) {
            runOnUiThread(() -> {
                String message = resObj != null ? resObj.message : null;
                Log.e(TAG, String.valueOf(message));
                DialogUtils.toast(context, Message.ERROR, getString(R.string.failed_semi_fg_items) + ".\n" + message, Toast.LENGTH_LONG);
            });
        }

        private void onPostFailure(final String errorMessage) {
            runOnUiThread(() -> {
                Log.e(TAG, String.valueOf(errorMessage));
                DialogUtils.toast(context, Message.ERROR, getString(R.string.failed_semi_fg_items) + ".\n" + errorMessage, Toast.LENGTH_LONG);
            });
        }
    }

    /**
     * Serves the two tab pages: position 0 is semi-finished goods and position 1 is finished
     * goods.
     */
    private class JobSelectorViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * Page count; getItem and getPageTitle handle exactly positions 0 and 1.
         */
        private static final int CARD_ITEM_SIZE = 2;

        public JobSelectorViewPagerAdapter(FragmentManager fragmentActivity) {
            super(fragmentActivity);

        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return semiFGFragment;
                case 1:
                    return fgFragment;
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either the fragment already held by the FragmentManager or the one
            // from getItem. The matching field is then reassigned so the load tasks update the
            // instance on screen.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Any position other than 0 is treated as the FG page; with a count of 2, that is only
            // position 1.
            if (position == 0) semiFGFragment = (SemiFGFragment) fragment;
            else fgFragment = (FGFragment) fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return CARD_ITEM_SIZE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab labels are fixed strings, not resources, so the locale set in the constructor
            // does not change them.
            switch (position) {
                case 0:
                    return "Semi FG";
                case 1:
                    return "FG";

                default:
                    break;
            }
            // Reached only for positions outside 0 and 1, which getCount never produces.
            return "";
        }
    }

}
