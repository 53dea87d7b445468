/*
 * Shows the maintenance schedules of one asset as a list, fetched from the server each time the
 * view is created. newInstance stores the asset id in the arguments. onCreateView finds the views
 * and starts LoadSchedulesRequest, whose doInBackground runs a blocking GET and passes the parsed
 * array to onPostSuccess, or an error to one of the two onPostFailure overloads. Those callbacks
 * post to the UI thread, swap the loading view for the list or the empty view, and attach a new
 * adapter. Tapping a schedule that is not completed opens ActivityAssetManageSchedule for a
 * result, and an OK result loads the list again.
 */
package rms.printdaily.com.recipeapp.activity.asset.management;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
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
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.AssetScheduleViewRecyclerViewAdapter;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonAssetMaintenanceSchedules;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;

public class FragmentViewSchedule extends Fragment {

    private Context context;
    private View view;
    RecyclerView mRecyclerView = null;
    AssetScheduleViewRecyclerViewAdapter mAdapter = null;
    /**
     * Static, so every instance of this fragment shares one list, and whichever load finishes last
     * replaces it.
     */
    static List<JsonAssetMaintenanceSchedules> mDataset;
    String mAssetId;
    LinearLayout lblEmpty, lblLoading;
    /**
     * Passed to startActivityForResult when a row is tapped and checked in onActivityResult;
     * results carrying any other code are ignored.
     */
    private static final int REQUEST_CODE = 1;

    public FragmentViewSchedule() {

    }

    public static Fragment newInstance(String assetId) {
        FragmentViewSchedule fragment = new FragmentViewSchedule();
        // The asset id is kept in the fragment arguments, so each instance loads its own asset
        // and keeps it when the fragment is recreated.
        Bundle args = new Bundle();
        args.putString("assetId", assetId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This context is reassigned by every LoadSchedulesRequest constructor.
        context = getActivity();
        if (getArguments() != null) {
            mAssetId = getArguments().getString("assetId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_asset_schedule, container, false);
        // InitControls must run first, because the callbacks of the load started by InitData use
        // the views it finds and hide the loading view it shows.
        InitControls();
        InitData();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only an OK result from the manage screen reloads the list; a cancelled result leaves the
        // current rows on screen.
        if (requestCode == REQUEST_CODE) {
            if(resultCode== Activity.RESULT_OK){
                InitData();
            }
        }
    }

    private void InitControls() {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.detail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        lblEmpty = (LinearLayout)view.findViewById(R.id.empty_view);
        lblLoading =  (LinearLayout)view.findViewById(R.id.loading_view);
        lblLoading.setVisibility(View.VISIBLE);
    }

    private void InitData(){
        // A fresh task is built on every call, since an AsyncTask instance can be executed only
        // once.
        new LoadSchedulesRequest(getActivity()).execute();
    }

    private class LoadSchedulesRequest extends AsyncTask<String, String, String> {

        /**
         * Field initializers run before the constructor body, so the URL is built from the context
         * and mAssetId set in onCreate; for an asset id "42" it becomes apiURL +
         * "assetmaintenanceschedules/list/42".
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "assetmaintenanceschedules/list/" + mAssetId;
        /**
         * The token is read once, on the UI thread, when the task is created, and is not read
         * again while the request runs.
         */
        final String TOKEN= HelperPrefs.GetPref("TOKEN");
        private ProgressDialog dialog;
        final String DIALOG_MSG = "Loading Schedules...";

        LoadSchedulesRequest(Activity activity) {
            context = activity;
            dialog = new ProgressDialog(context);
        }

        // can use UI thread here
        protected void onPreExecute() {
            this.dialog.setIndeterminate(true);
            this.dialog.setMessage(DIALOG_MSG);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
        }

        protected void onPostExecute(final String result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpGet get = new HttpGet(SERVER_URL);

                // The header value is the word "basic", a space, then the stored token as it is.
                get.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse httpResponse = httpClient.execute(get);
                HttpEntity httpEntity = httpResponse.getEntity();
                // The status line is read before the body so that the status code can choose which
                // JSON shape to parse.
                StatusLine statusLine = httpResponse.getStatusLine();

                InputStream inputStream = httpEntity.getContent();
                try {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                Gson gson = new GsonBuilder().create();

                // Successful request: Json response is an array
                if (statusLine.getStatusCode() == 200) {
                    // Gson fills an array, and Arrays.asList wraps it in a fixed-size list backed
                    // by that array.
                    List<JsonAssetMaintenanceSchedules> posts = Arrays.asList(gson.fromJson(inputStreamReader, JsonAssetMaintenanceSchedules[].class));
                    onPostSuccess(posts);
                } else {
                    // Unsuccessful request: Json response is a single object
                    JsonErrorObject errorObj = gson.fromJson(inputStreamReader, JsonErrorObject.class);
                    // Gson returns null for an empty body, so errorObj can be null; the toast in
                    // onPostFailure handles that case.
                    onPostFailure(errorObj);
                }
                } finally {
                    // The stream is closed on both parse paths, even when parsing throws.
                    inputStream.close();
                }
            } catch (Exception e) {
                // Any exception from connecting, reading or parsing ends here. If its message is
                // null, string concatenation shows the text "null" in the toast.
                onPostFailure(e.getMessage());
            } finally {
                // Releases the client's connections whether the request succeeded, failed or
                // threw.
                httpClient.getConnectionManager().shutdown();
            }

            // The return value is not used; onPostExecute only dismisses the dialog.
            return null;
        }
    }

    private void onPostSuccess(final List<JsonAssetMaintenanceSchedules> resObj)
    {
        try
        {
            // doInBackground runs off the main thread, so view changes are posted to the UI
            // thread. If the fragment is no longer attached, getActivity() returns null, and the
            // catch drops the result.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    mDataset = resObj;

                    lblLoading.setVisibility(View.GONE);
                    if (mDataset == null)
                    {
                        mRecyclerView.setVisibility(View.GONE);
                        lblEmpty.setVisibility(View.VISIBLE);
                    }
                    else
                        {
                        // An empty list is treated like a null one: the empty view shows and the
                        // list is hidden.
                        if(mDataset.size() <= 0)
                        {
                            mRecyclerView.setVisibility(View.GONE);
                            lblEmpty.setVisibility(View.VISIBLE);
                        }
                        else
                            {
                            lblEmpty.setVisibility(View.GONE);
                            mRecyclerView.setVisibility(View.VISIBLE);
                        }
                    }

                    // A new adapter is built on every load and replaces the one from the previous
                    // load.
                    mAdapter = new AssetScheduleViewRecyclerViewAdapter(mDataset, context, new AssetScheduleViewRecyclerViewAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(final JsonAssetMaintenanceSchedules item, int position) {

                            // The check ignores case, so rows with status "Completed" or
                            // "COMPLETED" do nothing when tapped.
                            if(!item.status.toLowerCase().equals("completed")){
                                Intent intent = new Intent(getActivity(), ActivityAssetManageSchedule.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("assetId", mAssetId);
                                bundle.putString("scheduleId", item.id);
                                intent.putExtras(bundle);

                                // Started from the fragment rather than the activity, so the
                                // result is delivered to this fragment's onActivityResult with
                                // REQUEST_CODE.
                                startActivityForResult(intent, REQUEST_CODE);
                            }
                        }
                    });
                    mRecyclerView.setAdapter(mAdapter);
                }
            });
        }
        catch (Exception ex){

        }

    }

    private void onPostFailure(final JsonErrorObject resObj)
    {
        try
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    lblLoading.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                    // When the error body was empty, resObj is null and only the fixed text is
                    // shown.
                    Toast.makeText(context, "Failed to load Schedules.\n" + (resObj != null ? resObj.message : ""), Toast.LENGTH_LONG).show();
                }
            });
        }
        catch (Exception ex){

        }

    }

    private void onPostFailure(final String errorMessage)
    {
        try
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    lblLoading.setVisibility(View.GONE);
                    lblEmpty.setVisibility(View.VISIBLE);
                    Toast.makeText(context, "Failed to load schedules.\n" + errorMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
        catch (Exception ex){

        }

    }
}
