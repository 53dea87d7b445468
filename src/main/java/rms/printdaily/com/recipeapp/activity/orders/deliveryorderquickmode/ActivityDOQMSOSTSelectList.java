package rms.printdaily.com.recipeapp.activity.orders.deliveryorderquickmode;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonSalesOrderObject;
import rms.printdaily.com.recipeapp.object.JsonStockTransferObject;

/**
 * Source picker for a quick-mode delivery order: one tab of sales orders and one of stock
 * transfers that have no delivery order yet. Both lists are loaded before the tabs are built,
 * because the fragments take their list at construction. The fragments open ActivityDOQMManage
 * themselves; once it reports a created order this screen closes with RESULT_OK so the caller
 * reloads its delivery orders.
 */
public class ActivityDOQMSOSTSelectList extends AppCompatActivity {

    private static final String TAG = "DOQMSOSTSelect";

    private static Context context;
    private int flags;

    List<JsonSalesOrderObject> mSalesOrders = new ArrayList<>();
    List<JsonStockTransferObject> mStockTransfers = new ArrayList<>();
    Boolean mHasUpdate = false;

    public ActivityDOQMSOSTSelectList() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();

        SetFullScreen();
        InitControls();
        InitData();
    }

    @Override
    protected void onDestroy() {
        if (context == this) {
            context = getApplicationContext();
        }
        super.onDestroy();
    }

    /**
     * The fragments start ActivityDOQMManage; its result passes through here before it is handed
     * on to the fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            mHasUpdate = true;
            GoBack();
        }
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    private void SetFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_job_item_selector);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
            getWindow().getDecorView().setSystemUiVisibility(flags);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(flags);
                }
            });
        }
    }

    private void InitControls() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> GoBack());

        getSupportActionBar().setTitle(getString(R.string.all_deliveries_quick_mode));
        getSupportActionBar().setSubtitle(getString(R.string.select_source_document));
    }

    private void InitData() {
        new SalesOrderListRequest(this).execute();
    }

    private void InitPager() {
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new SOSTViewPagerAdapter(getSupportFragmentManager()));
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
        tabs.setSelectedTabIndicatorColor(Color.parseColor("#00A8E6"));
        tabs.setTabTextColors(Color.parseColor("#000000"), Color.parseColor("#00A8E6"));
    }

    private void GoBack() {
        int resultCode = mHasUpdate ? RESULT_OK : RESULT_CANCELED;

        if (getParent() == null) {
            setResult(resultCode, getIntent());
        } else {
            getParent().setResult(resultCode, getIntent());
        }

        finish();
    }

    private void onPostSuccess(final List<JsonSalesOrderObject> resObj) {
        runOnUiThread(() -> {
            mSalesOrders = resObj;
            new StockTransferListRequest(this).execute();
        });
    }

    private void onPostSuccess2(final List<JsonStockTransferObject> resObj) {
        runOnUiThread(() -> {
            mStockTransfers = resObj;
            InitPager();
        });
    }

    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(() -> {
            String message = (resObj == null || resObj.message == null) ? "" : resObj.message;
            Log.e(TAG, message);
            Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + message, Toast.LENGTH_LONG).show();
        });
    }

    private void onPostFailure(final String errorMessage) {
        runOnUiThread(() -> {
            Log.e(TAG, "" + errorMessage);
            Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
        });
    }

    private class SOSTViewPagerAdapter extends FragmentPagerAdapter {

        public SOSTViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0)
                return FragmentDOQMSalesOrder.newInstance(mSalesOrders);
            return FragmentDOQMStockTransfer.newInstance(mStockTransfers);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? getString(R.string.sales_orders) : getString(R.string.stock_transfers);
        }
    }

    private class SalesOrderListRequest extends AsyncTask<String, String, String> {

        HelperPrefs prefs = new HelperPrefs(context);
        final String SERVER_URL = context.getString(R.string.apiURL) + "deliveryorders/quickmode/list/salesorders";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        SalesOrderListRequest(ActivityDOQMSOSTSelectList activity) {
            context = activity;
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
            if (!isDestroyed() && dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                inputStream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200)
                    onPostSuccess(Arrays.asList(gson.fromJson(reader, JsonSalesOrderObject[].class)));
                else
                    onPostFailure(gson.fromJson(reader, JsonErrorObject.class));

            } catch (Exception e) {
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    private class StockTransferListRequest extends AsyncTask<String, String, String> {

        HelperPrefs prefs = new HelperPrefs(context);
        final String SERVER_URL = context.getString(R.string.apiURL) + "deliveryorders/quickmode/list/stocktransfers";
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading) + "...";

        private ProgressDialog dialog;

        StockTransferListRequest(ActivityDOQMSOSTSelectList activity) {
            context = activity;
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
            if (!isDestroyed() && dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream inputStream = null;
            try {
                HttpGet httpGet = new HttpGet(SERVER_URL);
                httpGet.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();

                inputStream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                if (statusLine.getStatusCode() == 200)
                    onPostSuccess2(Arrays.asList(gson.fromJson(reader, JsonStockTransferObject[].class)));
                else
                    onPostFailure(gson.fromJson(reader, JsonErrorObject.class));

            } catch (Exception e) {
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }
    }
}
