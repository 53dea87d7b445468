/*
 * Loads the steps of one SOP, whose id and name arrive as intent extras, and shows them in a
 * single-tab pager. onCreate sets up the toolbar and calls InitData, which titles the screen and
 * starts SopStepRequest. The request fetches the steps over HTTP on a background thread and hands
 * the parsed list or the error to onPostSuccess2 or onPostFailure2, which move their work to the
 * UI thread. The steps are sorted and stored through HelperPrefs, and the tabs built, only on
 * success. The static context field is shared between the activity and its request task.
 */
package rms.printdaily.com.recipeapp.activity.sop.card;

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
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.SmartFragmentStatePagerAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonStepObject;
import rms.printdaily.com.recipeapp.object.ListItem;

public class ActivityViewSop extends AppCompatActivity {

    private static final String TAG = "ActivityViewSop";
    /**
     * Static, so it is shared across instances: onCreate sets it to the application context,
     * SopStepRequest's constructor replaces it with the activity, and onDestroy restores the
     * application context only if it still points at this activity.
     */
    private static Context context;
    ViewPager viewPager = null;
    MyPagerAdapter pagerAdapter = null;

    List<ListItem> ingredientList = null;
    String mSopId = "";
    String mSopName = "";

    public ActivityViewSop() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        setContentView(R.layout.activity_view_sop);

        // initialize the Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar here only because setSupportActionBar was called
        // on the line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack();
            }
        });

        // InitData must come after setContentView and the toolbar setup, because it sets the title
        // and the request later builds the pager inside this layout.
        InitData();
    }

    @Override
    protected void onDestroy() {
        // Another instance's request may have replaced the shared reference since this one
        // started, and in that case the value is left alone.
        if (context == this) context = getApplicationContext();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back and the toolbar's up arrow both just finish the activity.
        GoBack();
    }

    /**
     * Called only from onPostSuccess2 on the UI thread, so the pager is built after the steps have
     * been stored. Pager and tabs are linked both ways: swiping updates the selected tab, and
     * tapping a tab moves the pager.
     */
    private void InitTabs() {

        // Find the view pager that will allow the user to swipe between fragments
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.view_pager);

        // Create an adapter that knows which fragment should be shown on each page
        pagerAdapter = new MyPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // Selecting a tab jumps the pager to that tab's position, while reselecting or leaving a
        // tab does nothing.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });

    }

    /**
     * getItem returns a new FragmentViewSopStep for any position, and every page title is the
     * fixed text Instructions.
     */
    private class MyPagerAdapter extends SmartFragmentStatePagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {

            Fragment fragment = null;
            switch (pos) {
                case 0: {

                    fragment = FragmentViewSopStep.newInstance();

                    break;
                }
                default: {

                    fragment = FragmentViewSopStep.newInstance();

                    break;
                }
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // One page, so the tab bar shows a single tab however many steps there are.
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int pos) {

            String text = "Instructions";

            return text;
        }
    }

    /**
     * Requires extras holding sopId and sopName: a missing bundle throws at the first getString,
     * and a missing sopName throws when the title is upper-cased.
     */
    private void InitData() {

        // get arguments from the caller
        final Bundle bundle = getIntent().getExtras();
        mSopId = bundle.getString("sopId");
        mSopName = bundle.getString("sopName");
        setTitle(mSopName.toUpperCase());

        // get steps
        new SopStepRequest(this).execute();

    }

    private void GoBack() {
        this.finish();
    }

    /**
     * Its result type is unused: doInBackground returns null and reports through the activity's
     * callbacks instead, so onPostExecute only closes the dialog.
     */
    private class SopStepRequest extends AsyncTask<String, String, String> {

        /**
         * Field initializers run before the constructor body, so this reads context while it still
         * holds the application context set in onCreate. For example, an mSopId of 42 gives the
         * apiURL string followed by sops/steps/new/42.
         */
        final String SERVER_URL =  context.getString(R.string.apiURL) + "sops/steps/new/" + mSopId;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";
        private ProgressDialog dialog;

        SopStepRequest(Activity activity) {
            // From here on the static context is the activity, which the dialog and the failure
            // toasts then use.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // The user cannot dismiss the dialog, so it stays up until onPostExecute closes it
            // after doInBackground returns.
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
        protected String doInBackground(final String... arg) {

            HttpClient httpClient = new DefaultHttpClient();
            try {

                HttpGet httpGet = new HttpGet(SERVER_URL);
                // The header is the word basic followed by the stored TOKEN preference, read when
                // the task was constructed.
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse httpResponse = httpClient.execute(httpGet);
                final HttpEntity entity = httpResponse.getEntity();
                StatusLine statusline = httpResponse.getStatusLine();

                InputStream is = entity.getContent();
                InputStreamReader isr = new InputStreamReader(is);
                Gson gson = new GsonBuilder().create();

                // Only status 200 is parsed as a step array, and any other status is read as a
                // JsonErrorObject body.
                if (statusline.getStatusCode() == HttpStatus.SC_OK) {

                    // process result;
                    final JsonStepObject[] resArr = gson.fromJson(isr, JsonStepObject[].class);
                    // Arrays.asList gives a fixed-size list backed by the array, and
                    // Collections.sort still works on it because sorting only replaces elements.
                    final List<JsonStepObject> resList = Arrays.asList(resArr);

                    // Called on this background thread, and onPostSuccess2 posts its own work to
                    // the UI thread.
                    onPostSuccess2(resList);

                } else {
                    final JsonErrorObject resObj = gson.fromJson(isr, JsonErrorObject.class);
                    onPostFailure2(resObj);
                }

                is.close();

            } catch (final Exception e) {
                // Network errors, unreadable JSON and exceptions thrown while handing off the
                // result all end here. A null message is shown as the text null.
                onPostFailure2(e.getMessage());
            } finally {
                // Runs on every path, so the client's connections are released even when execute
                // or parsing throws.
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    /**
     * Its work is posted to the UI thread because InitTabs creates views and fragments.
     */
    private void onPostSuccess2(final List<JsonStepObject> resObj) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // sort result
                Collections.sort(resObj, new Comparator<JsonStepObject>() {
                    // Each stepNo must be non-null, or compare throws on the UI thread. Example:
                    // stepNo values 10, 2, 1a and 1 sort to 1, 2, 10, 1a, since length decides
                    // first and equal lengths compare as text.
                    @Override
                    public int compare(JsonStepObject step1, JsonStepObject step2) {
                        // The shorter number sorts first, so "2" comes before "10" whether or not the
                        // step numbers are zero-padded.
                        int byLength = Integer.compare(step1.stepNo.length(), step2.stepNo.length());
                        return byLength != 0 ? byLength : step1.stepNo.compareToIgnoreCase(step2.stepNo);
                    }
                });

                // save result to objects
                HelperPrefs.SetPrefViewSteps(resObj);

                // init the tabs
                InitTabs();
            }
        });
    }

    private void onPostFailure2(final JsonErrorObject resObj) {
        // Reading the message here means a null error body produces the text null instead of
        // throwing.
        final String message = resObj != null ? resObj.message : null;

        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(message));
                // Uses the static context, which the request's constructor set to this activity.
                Toast.makeText(context, "Loading instructions failed.\n" + message, Toast.LENGTH_LONG).show();
            }
        });
    }


    private void onPostFailure2(final String errorMessage) {

        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, String.valueOf(errorMessage));
                Toast.makeText(context, "Loading instructions failed.\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
}
