/*
 * Shows each vehicle's last known GPS position as a marker on a Google map, in a full-screen
 * activity with a custom info panel. onCreate sets up the window, toolbar and panel views and asks
 * the map fragment for its map; once the map has loaded, or refresh is chosen, an AsyncTask posts
 * to the server's last-known endpoint with the stored token and passes the parsed readings to
 * onPostSuccess, or the error to an onPostFailure overload, both of which run on the UI thread.
 * Each marker stores its whole reading as JSON in its title, and the marker click handler parses
 * it back to fill the panel. The bounds of the plotted markers are kept so the fit menu item can
 * frame them again.
 */
package rms.printdaily.com.recipeapp.activity.ims.ezymap;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.maps.GeoApiContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonIotGpsReadingObject;

public class ActivityVehicleMap extends AppCompatActivity implements OnMapReadyCallback {

    private static final String TAG = "IotVehicleMap";
    /**
     * Shared by the activity and its request task: onCreate and onDestroy point it at the
     * application context, the task's constructor points it at this activity, and the task's URL
     * and the failure toasts read it.
     */
    private static Context context = null;

    /**
     * Padding in pixels around the marker bounds, used both after plotting and by FitScreen.
     */
    private static final int BOUND_PADDING = 200;

    /**
     * Compared against KITKAT in SetFullScreen to decide whether the immersive flags are applied.
     */
    private int currentApiVersion;
    // This work only for android 4.4+
    private int flags;

    /**
     * Built in InitData from the googleMapApiKey string resource.
     */
    GeoApiContext mContext;

    /**
     * Panel shown by DisplayCustomeInfoWindow and hidden by its close button and by FitScreen.
     */
    LinearLayout mCustomInfoWindow = null;
    TextView mVehicleNo = null;
    TextView mTimestamp = null;
    TextView mLatLng = null;
    TextView mSpeedKph = null;
    TextView mTemperature = null;
    TextView mHumidity = null;
    ImageView mBtnCloseInfo = null;
    ProgressBar mProgressBar = null;

    SupportMapFragment mMap = null;
    /**
     * Stays null until onMapReady, so onPostSuccess checks it before plotting.
     */
    GoogleMap mGoogleMap = null;
    /**
     * Stays null until a plot has at least one marker; FitScreen does nothing while it is null.
     */
    LatLngBounds mBounds = null;
    List<JsonIotGpsReadingObject> mReadings = null;

    /**
     * Runs in the constructor, so the locale is applied before onCreate inflates any layout.
     */
    public ActivityVehicleMap() {
        //Set language locale
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // SetFullScreen must run before InitControls because it calls requestWindowFeature, which
        // Android only allows before setContentView, and then inflates the layout that
        // InitControls looks up.
        super.onCreate(savedInstanceState);

        context = getApplicationContext();

        SetFullScreen();

        InitControls();

        InitData();
    }

    // Handle back button press
    @Override
    public void onBackPressed() {
        // Back press and the toolbar's up arrow both end here and simply finish the activity.
        GoBack();
    }

    @Override
    protected void onDestroy() {
        // Point the static context back at the application once this screen is gone
        context = getApplicationContext();
        super.onDestroy();
    }

    // Create option menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resources
        getMenuInflater().inflate(R.menu.menu_iotvehicle_map, menu);
        return true;
    }

    // Handle option menu item click
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Refresh starts a new request; fit only reframes the markers already plotted.
        if (id == R.id.action_refresh) {
            PlotLocations();
        } else if (id == R.id.action_fit) {
            FitScreen();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;

        // Turns off the built-in map toolbar, zoom buttons, tilt, rotation and indoor picker,
        // leaving plain pan and pinch zoom.
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
        mGoogleMap.getUiSettings().setTiltGesturesEnabled(false);
        mGoogleMap.getUiSettings().setRotateGesturesEnabled(false);
        mGoogleMap.getUiSettings().setIndoorLevelPickerEnabled(false);

        // Plotting waits for the map to load because newLatLngBounds needs the map to have its
        // size laid out.
        mGoogleMap.setOnMapLoadedCallback(() -> PlotLocations());
        // Returning true suppresses the default info window and camera move; the handler centres
        // on the marker itself and shows the custom panel instead.
        mGoogleMap.setOnMarkerClickListener(marker -> {
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));

            DisplayCustomeInfoWindow(marker);

            return true;
        });
    }

    // Set the activity to immersive full screen
    private void SetFullScreen() {
        // Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Make the window full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set the contents of the activity
        setContentView(R.layout.activity_iotvehicle_map);

        currentApiVersion = android.os.Build.VERSION.SDK_INT;
        // Kept in a field because the visibility listener below applies the same flags again.
        flags = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE);

        if (currentApiVersion >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(flags);

            // Hide the system bars again whenever they become visible
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // When the fullscreen bit is cleared, the system bars were shown, so
                            // the flags are reapplied to hide them.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }

    // Init all components
    private void InitControls() {
        // Initiate toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> GoBack());

        // Get all controls
        mCustomInfoWindow = (LinearLayout) findViewById(R.id.customInfoWindow);
        mVehicleNo = (TextView) findViewById(R.id.lbl_vehicle_no);
        mTimestamp = (TextView) findViewById(R.id.lbl_timestamp);
        mLatLng = (TextView) findViewById(R.id.lbl_coordinates);
        mSpeedKph = (TextView) findViewById(R.id.lbl_speed);
        mTemperature = (TextView) findViewById(R.id.lbl_temperature);
        mHumidity = (TextView) findViewById(R.id.lbl_humidity);
        mBtnCloseInfo = (ImageView) findViewById(R.id.btn_close_info);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // Closing only hides the panel; the markers and camera stay as they are.
        mBtnCloseInfo.setOnClickListener(view -> mCustomInfoWindow.setVisibility(View.GONE));

        // Initiate map fragment
        mMap = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later through onMapReady, so mGoogleMap is null until then.
        mMap.getMapAsync(this);
    }

    // Init all data
    private void InitData() {
        setTitle(R.string.last_known_location);

        mContext = new GeoApiContext.Builder()
                .apiKey(getString(R.string.googleMapApiKey))
                .build();
    }

    private void GoBack() {
        finish();
    }

    private void PlotLocations() {
        // A new task is made on every call because an AsyncTask instance can execute only once.
        new LastKnownLocationRequest(this).execute();
    }

    // Display custom info window
    private void DisplayCustomeInfoWindow(Marker marker) {
        // Convert marker object to object data
        JsonIotGpsReadingObject data = new Gson().fromJson(marker.getTitle(), JsonIotGpsReadingObject.class);

        mVehicleNo.setText(data.description);
        mTimestamp.setText(data.timestamp);
        mLatLng.setText("(GPS: " + data.gpsLat + ", " + data.gpsLng + ")");
        mSpeedKph.setText(HelperNumber.Formatter(data.speedKph, "#,##0"));

        // A temperature of -999 or a humidity of -1 is shown as "-" instead of a number.
        if (data.temperature == -999) {
            mTemperature.setText("-");
        } else {
            mTemperature.setText(HelperNumber.Formatter(data.temperature, "#,##0.0"));
        }

        if (data.humidity == -1) {
            mHumidity.setText("-");
        } else {
            mHumidity.setText(HelperNumber.Formatter(data.humidity, "#,##0"));
        }

        mCustomInfoWindow.setVisibility(View.VISIBLE);
    }

    // Reset the screen to fit the boundary
    private void FitScreen() {
        // The panel is hidden first, even when there are no bounds to fit yet.
        mCustomInfoWindow.setVisibility(View.GONE);
        // No boundary yet when no locations have been plotted
        if (mBounds == null) {
            return;
        }
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mBounds, BOUND_PADDING));
    }

    // Handle callback when last known locations retrieval is Successful
    private void onPostSuccess(final List<JsonIotGpsReadingObject> readings) {
        // Called from doInBackground on a worker thread, so all map work is moved to the UI
        // thread.
        runOnUiThread(() -> {
            mReadings = readings;

            // With no map yet or an empty list, the previous markers and bounds are left
            // untouched.
            if (mGoogleMap == null || mReadings.size() == 0) {
                return;
            }

            // Refresh plots every vehicle again, so the markers of the previous plot go first.
            mGoogleMap.clear();
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            boolean plotted = false;

            // Add a marker for each reading with a timestamp and coordinates
            for (JsonIotGpsReadingObject row : mReadings) {
                // Readings with an empty timestamp or coordinate are skipped; for example latitude
                // "3.1" with longitude "" adds no marker and does not widen the bounds.
                if (!row.timestamp.equals("") && !row.gpsLat.equals("") && !row.gpsLng.equals("")) {
                    final LatLng GPS = new LatLng(Double.parseDouble(row.gpsLat), Double.parseDouble(row.gpsLng));
                    builder.include(GPS);
                    plotted = true;

                    // Add a marker with title
                    String objAsString = new Gson().toJson(row);

                    mGoogleMap.addMarker(new MarkerOptions()
                            .position(GPS)
                            .title(objAsString));
                }
            }

            // LatLngBounds.Builder.build throws when no point was included, so the flag stops the
            // build when every reading was skipped.
            if (!plotted) {
                return;
            }

            // Update the bounds for "Fit to Screen" option
            mBounds = builder.build();

            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mBounds, BOUND_PADDING));
        });
    }

    // Handle callback when last known locations retrieval encounters error
    private void onPostFailure(final JsonErrorObject resObj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Used when the server answered with a non-OK status and a parseable error object;
                // its message goes to both the log and the toast.
                Log.e(TAG, String.valueOf(resObj.message));

                String msg = getString(R.string.loading_failed) + ".\n" + resObj.message;

                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    // Handle callback when last known locations retrieval encounters error
    private void onPostFailure(final String errorMessage) {
        // Used for a non-OK status with no parseable body, where the status line is the message,
        // and for any exception during the request.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Write error message in logs
                Log.e(TAG, errorMessage);
                // Show error message in toast
                String msg = getString(R.string.loading_failed) + ".\n" + errorMessage;

                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    // Asynchronous process to get last known locations
    private class LastKnownLocationRequest extends AsyncTask<String, String, String> {
        /**
         * Field initializers run before the constructor body, so this reads context as it stood
         * before the constructor replaces it.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "iotgpsreadings/list/lastknown";
        /**
         * Read from preferences when the task is created and sent as a "basic " Authorization
         * header.
         */
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading_last_known_locations);

        private ProgressDialog dialog;//progress dialog to show user that the locations are loading.

        LastKnownLocationRequest(ActivityVehicleMap activity) {
            // The dialog is built on the activity rather than the application context.
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setIndeterminate(true);
            dialog.setMessage(DIALOG_MSG);
            // The dialog cannot be dismissed by the user, so it blocks the screen until
            // onPostExecute.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            // Skips dismissing when the activity is already destroyed, such as when it was closed
            // while the request was running.
            if (!isDestroyed() && dialog.isShowing()){
                dialog.dismiss();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            //Process the REST POST request with token authentication
            // Establish HTTP connection
            HttpClient client = new DefaultHttpClient();
            InputStream stream = null;
            try {
                HttpPost post = new HttpPost(SERVER_URL);

                post.setHeader("Authorization", "basic " + TOKEN);

                HttpResponse response = client.execute(post);

                // Retrieve output data from HttpResponse
                HttpEntity entity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                stream = entity.getContent();
                InputStreamReader reader = new InputStreamReader(stream);

                // Gets the object mapper
                Gson gson = new GsonBuilder().create();

                // Check response status
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    List<JsonIotGpsReadingObject> modelList = Arrays.asList(gson.fromJson(reader, JsonIotGpsReadingObject[].class));
                    // Call onPostSuccess to update list and show result
                    onPostSuccess(modelList);
                } else {
                    // Returns the error object from the server
                    JsonErrorObject resObj = gson.fromJson(reader, JsonErrorObject.class);
                    if (resObj != null) {
                        onPostFailure(resObj);
                    } else {
                        onPostFailure(statusLine.toString());
                    }
                }
                stream.close();
            } catch (Exception ex) {
                // Some exceptions carry no message, so toString supplies the class name instead.
                onPostFailure(ex.getMessage() != null ? ex.getMessage() : ex.toString());
            } finally {
                // Closes the stream on the exception path too, where the close in the try block
                // was never reached.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
                client.getConnectionManager().shutdown();
            }

            // The result is always null; readings and errors are delivered through the callbacks
            // instead.
            return null;
        }
    }
}
