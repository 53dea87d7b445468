/*
 * Shows one gateway's GPS trace for a chosen number of recent hours on a Google map. The starting
 * intent supplies the gateway id and description. Once the map has loaded, DrawRoute starts
 * IotGpsReadingRequest, which fetches the readings from the server. On success, onPostSuccess
 * keeps the readings, turns them into captured locations and starts TaskSnapToRoads, which snaps
 * them to roads in pages and draws a polyline with one marker per snapped point. Each marker's
 * title carries its reading as JSON, which is decoded on click to fill the custom info panel.
 * mHour, mReadings, mCapturedLocations and mBounds are shared across these steps, and FitScreen
 * reuses mBounds.
 */
package rms.printdaily.com.recipeapp.activity.ims.ezymap;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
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
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.maps.GeoApiContext;
import com.google.maps.RoadsApi;
import com.google.maps.model.LatLng;
import com.google.maps.model.SnappedPoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperNumber;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import rms.printdaily.com.recipeapp.object.JsonErrorObject;
import rms.printdaily.com.recipeapp.object.JsonIotGpsObject;
import rms.printdaily.com.recipeapp.object.JsonIotGpsReadingObject;

public class ActivityVehicleMapRoute extends AppCompatActivity implements OnMapReadyCallback {

    private static final String TAG = "IotVehicleMapRoute";
    private static final int PAGINATION_OVERLAP = 5;
    /**
     * Maximum number of points sent in one Roads API call; for example, 250 captured locations
     * become the pages [0,100), [100,200) and [200,250), so three requests are made in sequence.
     */
    private static final int PAGE_SIZE_LIMIT = 100;
    /**
     * Pixel padding around the route bounds, used both after drawing and by FitScreen.
     */
    private static final int BOUND_PADDING = 150;

    private int currentApiVersion;
    /**
     * Immersive-mode flags, kept in a field so the visibility listener can reapply the same set.
     */
    private int flags;
    /**
     * Starts as the application context in onCreate; every IotGpsReadingRequest then overwrites it
     * with the activity itself.
     */
    private Context context;

    /**
     * Holds one location per entry of mReadings, in the same order, so a snapped point's
     * originalIndex also indexes mReadings.
     */
    List<LatLng> mCapturedLocations;
    List<SnappedPoint> mSnappedPoints;

    /**
     * Roads API context built in InitData; TaskSnapToRoads needs it to exist before it runs.
     */
    GeoApiContext mContext;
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
    GoogleMap mGoogleMap = null;
    /**
     * Null whenever nothing is drawn; FitScreen then leaves the camera alone.
     */
    LatLngBounds mBounds = null;

    String mGatewayId = "";
    String mGatewayDesc = "";
    /**
     * Hour window placed in the request URL; it defaults to 12 and is changed by the menu before a
     * redraw.
     */
    String mHour = "12";

    List<JsonIotGpsReadingObject> mReadings = null;


    /**
     * Locale configuration is applied when the activity is constructed, before onCreate inflates
     * any resources.
     */
    public ActivityVehicleMapRoute() {
        HelperLocale.updateConfig(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();

        // Order matters: SetFullScreen must request the no-title feature before it sets the
        // content view, and InitControls and InitData look up views and set the title only after
        // that layout exists.
        SetFullScreen();
        InitControls();
        InitData();
    }


    @Override
    public void onBackPressed() {
        GoBack();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_iotvehicle_maproute, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each hour item sets mHour before DrawRoute because the request task reads mHour when it
        // is constructed.
        if (id == R.id.action_refresh) {
            DrawRoute();

        } else if (id == R.id.action_fit) {
            FitScreen();

        } else if (id == R.id.action_hour1) {
            mHour = "1";
            DrawRoute();

        } else if (id == R.id.action_hour2) {
            mHour = "2";
            DrawRoute();

        } else if (id == R.id.action_hour3) {
            mHour = "3";
            DrawRoute();

        } else if (id == R.id.action_hour6) {
            mHour = "6";
            DrawRoute();

        } else if (id == R.id.action_hour9) {
            mHour = "9";
            DrawRoute();

        } else if (id == R.id.action_hour12) {
            mHour = "12";
            DrawRoute();

        } else if (id == R.id.action_hour24) {
            mHour = "24";
            DrawRoute();
        }

        // Returning the superclass result also lets the home/up item reach the default handling.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {

        mGoogleMap = googleMap;
        // Disables the built-in map controls so that only the custom info panel and the menu
        // actions drive the screen.
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
        mGoogleMap.getUiSettings().setTiltGesturesEnabled(false);
        mGoogleMap.getUiSettings().setRotateGesturesEnabled(false);
        mGoogleMap.getUiSettings().setIndoorLevelPickerEnabled(false);

        // setup listener on 'map loaded'
        googleMap.setOnMapLoadedCallback(() -> DrawRoute());

        // listener on each marker
        mGoogleMap.setOnMarkerClickListener(marker -> {

            // Consumes the click (returns true), so the default info window is not shown; the
            // custom panel is shown in its place.
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            DisplayCustomeInfoWindow(marker);
            return true;
        });
    }

    // -------------------------------------
    // PRIVATE FUNCTIONS
    // -------------------------------------


    private void SetFullScreen() {

        // No title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature has to run before setContentView, which is why the layout is set
        // here and not in onCreate.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_iotvehicle_maproute);

        currentApiVersion = Build.VERSION.SDK_INT;
        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // The immersive flags are only applied on KitKat or newer.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            this.getWindow().getDecorView().setSystemUiVisibility(flags);

            final View decorView = this.getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {

                    // When the system bars reappear (the fullscreen bit is cleared), the flags are
                    // set again to hide them.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                        decorView.setSystemUiVisibility(flags);
                }
            });
        }
    }


    private void InitControls() {

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was installed as the action bar
        // just above.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // setup listener on toolbar back button
        toolbar.setNavigationOnClickListener(view -> GoBack());

        mCustomInfoWindow = this.findViewById(R.id.customInfoWindow);
        mVehicleNo = this.findViewById(R.id.lbl_vehicle_no);
        mTimestamp = this.findViewById(R.id.lbl_timestamp);
        mLatLng = this.findViewById(R.id.lbl_coordinates);
        mSpeedKph = this.findViewById(R.id.lbl_speed);
        mTemperature = this.findViewById(R.id.lbl_temperature);
        mHumidity = this.findViewById(R.id.lbl_humidity);
        mBtnCloseInfo = this.findViewById(R.id.btn_close_info);
        mProgressBar = this.findViewById(R.id.progress_bar);

        // setup listener on button
        mBtnCloseInfo.setOnClickListener(view -> mCustomInfoWindow.setVisibility(View.GONE));

        mMap = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called back asynchronously; until then mGoogleMap stays null.
        mMap.getMapAsync(this);
    }


    private void InitData() {

        Bundle bundle = getIntent().getExtras();
        // getExtras returns null when the intent has no extras, so this activity requires the
        // starter to pass gatewayId and gatewayDesc.
        mGatewayId = bundle.getString("gatewayId");
        mGatewayDesc = bundle.getString("gatewayDesc");

        setTitle(mGatewayDesc);

        // Builds the Roads API client with the map key and a base URL taken from resources, not
        // the library default.
        mContext = new GeoApiContext.Builder().apiKey(getString(R.string.googleMapApiKey)).baseUrlOverride(getString(R.string.roadsApiURL)).build();
    }


    private void GoBack() {

        this.finish();
    }


    /**
     * Each call starts a fresh request task. Refresh and the hour items therefore always refetch
     * from the server, rather than redrawing cached points.
     */
    private void DrawRoute() {

        // refresh screen
        new IotGpsReadingRequest(ActivityVehicleMapRoute.this).execute();

    }


    private void DisplayCustomeInfoWindow(Marker marker) {

        // The title was written by TaskSnapToRoads as the reading serialised with Gson, so it is
        // parsed back into the same type here.
        JsonIotGpsReadingObject reading = new Gson().fromJson(marker.getTitle(), JsonIotGpsReadingObject.class);
        mVehicleNo.setText(reading.description);
        mTimestamp.setText(reading.timestamp);
        mLatLng.setText("(GPS: " + reading.gpsLat + ", " + reading.gpsLng + ")");
        mSpeedKph.setText(HelperNumber.Formatter(reading.speedKph, "#,##0"));

        // The code treats -999 as the marker for no temperature value and shows a dash instead.
        if (reading.temperature == -999) {
            mTemperature.setText("-");
        } else {
            mTemperature.setText(HelperNumber.Formatter(reading.temperature, "#,##0.0"));
        }

        // Likewise, -1 is treated as no humidity value.
        if (reading.humidity == -1) {
            mHumidity.setText("-");
        } else {
            mHumidity.setText(HelperNumber.Formatter(reading.humidity, "#,##0"));
        }

        mCustomInfoWindow.setVisibility(View.VISIBLE);
    }


    private void FitScreen() {

        // hide custom infowindow
        mCustomInfoWindow.setVisibility(View.GONE);

        // No bounds means no route is drawn, so the info panel is hidden but the camera is left
        // unchanged.
        if (mBounds == null) {
            return;
        }

        // adjust camera
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mBounds, BOUND_PADDING));
    }


    /**
     * Sends the pages one after another with blocking await calls. It therefore has to run off the
     * UI thread, which is why only TaskSnapToRoads calls it. Any failing page throws out of the
     * whole method.
     */
    private List<SnappedPoint> snapToRoads(GeoApiContext context) throws Exception {
        List<SnappedPoint> snappedPoints = new ArrayList<>();
        int upperBound;
        // Request the captured locations in pages of at most PAGE_SIZE_LIMIT points
        for (int offset = 0; offset < mCapturedLocations.size(); offset = upperBound) {
            upperBound = Math.min(offset + PAGE_SIZE_LIMIT, mCapturedLocations.size());

            // Grab the data we need for this page.
            LatLng[] page = mCapturedLocations.subList(offset, upperBound)
                    .toArray(new LatLng[upperBound - offset]);

            // The false argument turns interpolation off, so only points matched to captured
            // locations are returned.
            SnappedPoint[] points = RoadsApi.snapToRoads(context, false, page).await();

            for (SnappedPoint point : points) {
                // Points with a negative originalIndex are skipped. The index is relative to the
                // page, so a point at index 7 in the page at offset 200 becomes 207 in the full
                // list.
                if (point.originalIndex >= 0) {
                    // map the index back to the full list of captured locations
                    point.originalIndex += offset;
                    snappedPoints.add(point);
                }
            }
        }
        return snappedPoints;
    }


    /**
     * Exceptions surface on a background thread, so the toast is posted to the UI thread.
     */
    private void toastException(final Exception ex) {
        runOnUiThread( new Runnable(){
            @Override
            public void run(){
                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Runs the snapping in the background and then redraws the map on the UI thread with the
     * result.
     */
    private class TaskSnapToRoads extends AsyncTask<Void,Void,List<SnappedPoint>> {

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setIndeterminate(true);
        }


        @Override
        protected List<SnappedPoint> doInBackground(Void... params) {

            try{
                // On failure the exception is toasted and null is returned, which tells
                // onPostExecute to leave the current drawing untouched.
                return snapToRoads(mContext);
            } catch(Exception ex){
                toastException(ex);
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<SnappedPoint> snappedPoints){
            mSnappedPoints = snappedPoints;
            mProgressBar.setVisibility(View.INVISIBLE);

            // snapping failed, the error has already been shown
            if (mSnappedPoints == null) {
                return;
            }

            // Clearing removes the previous route's markers and polyline before the new ones are
            // added.
            mGoogleMap.clear();

            // An empty result leaves a blank map and clears the bounds, so FitScreen does nothing.
            if (mSnappedPoints.isEmpty()) {
                mBounds = null;
                return;
            }

            // One map point per snapped point, in order, so the polyline follows the snapped
            // sequence.
            com.google.android.gms.maps.model.LatLng[] mapPoints = new com.google.android.gms.maps.model.LatLng[mSnappedPoints.size()];
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            int i = 0;
            for(SnappedPoint point : mSnappedPoints) {
                mapPoints[i] = new com.google.android.gms.maps.model.LatLng(point.location.lat, point.location.lng);
                bounds.include(mapPoints[i]);
                com.google.android.gms.maps.model.LatLng location = new com.google.android.gms.maps.model.LatLng(point.location.lat, point.location.lng);

                if (point.originalIndex >= 0) {
                    // This index is valid because mCapturedLocations was built one per reading, in
                    // the same order as mReadings.
                    JsonIotGpsReadingObject reading = mReadings.get(point.originalIndex);

                    // parse object into json string
                    String strReading = new Gson().toJson(reading);

                    mGoogleMap.addMarker(new MarkerOptions()
                            .position(location)
                            .title(strReading));
                }

                i++;
            }

            mBounds = bounds.build();
            mGoogleMap.addPolyline(new PolylineOptions().add(mapPoints).jointType(JointType.ROUND).color(Color.BLUE));
            // Frames the whole route with the same padding that FitScreen uses later.
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mBounds, BOUND_PADDING));
        }
    }


    // ----------------------------------------------
    // REQUEST GPS READINGS
    // ----------------------------------------------

    private class IotGpsReadingRequest extends AsyncTask<String, String, String> {

        private ProgressDialog dialog;
        /**
         * These fields are evaluated when the task is constructed, that is inside DrawRoute, so
         * the gateway id and the current mHour are captured then. A later menu change does not
         * affect a request already running.
         */
        final String SERVER_URL = context.getString(R.string.apiURL) + "iotgpsreadings/list/byhour/" + mGatewayId + "/" + mHour;
        final String TOKEN = HelperPrefs.GetPref("TOKEN");
        final String DIALOG_MSG = getString(R.string.loading_route_trace);

        IotGpsReadingRequest(ActivityVehicleMapRoute activity) {
            // Replaces the shared context with this activity, so the dialog and the toasts
            // in onPostFailure use an activity context.
            context = activity;
            // Built from the activity context that was assigned just before, because a dialog
            // needs an activity window.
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

            // The dialog is dismissed only if the activity still exists. It closes when the HTTP
            // request ends, while road snapping may still be running under the progress bar.
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
        }


        @Override
        protected String doInBackground(String... params) {

            HttpClient client = null;
            InputStream inputStream = null;
            try {
                // HTTP Parameters
                client = new DefaultHttpClient();
                HttpPost request = new HttpPost(SERVER_URL);
                // The stored token is sent as the Authorization header with a basic scheme.
                request.setHeader("Authorization", "basic " + TOKEN);

                // Execute HTTP Post Request
                HttpResponse response = client.execute(request);

                HttpEntity responseEntity = response.getEntity();
                StatusLine stat = response.getStatusLine();

                inputStream = responseEntity.getContent();
                InputStreamReader isr = new InputStreamReader(inputStream);

                Gson gson = new GsonBuilder().create();

                // A 200 response is parsed as the reading list, and any other status is parsed as
                // an error object.
                if (stat.getStatusCode() == 200) {

                    JsonIotGpsObject res = null;
                    res = gson.fromJson(isr, JsonIotGpsObject.class);

                    // Gson returns null for an empty body, which is reported as a failure rather
                    // than passed on.
                    if (res != null)
                        onPostSuccess(res);
                    else
                        onPostFailure("Empty response");

                } else {

                    JsonErrorObject resError = null;
                    resError = gson.fromJson(isr, JsonErrorObject.class);

                    // Falls back to the HTTP reason phrase when the error body cannot be turned
                    // into an object.
                    if (resError != null) {
                        onPostFailure(resError);
                    } else {
                        onPostFailure(stat.getReasonPhrase());
                    }

                }

                inputStream.close();

            } catch (Exception e) {
                // Some exceptions carry no message, so their toString is shown instead.
                onPostFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                // Closing again in finally covers the exception path. On success the stream was
                // already closed above.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                if (client != null) {
                    // Shutting down the connection manager releases the connections of this
                    // client, which is created anew for every request.
                    client.getConnectionManager().shutdown();
                }
            }

            // Results are not passed through the return value; onPostSuccess and onPostFailure
            // deliver them on the UI thread instead.
            return null;
        }
    }


    private void onPostSuccess(final JsonIotGpsObject resObj) {

        // Called from the background thread of the request, so all state changes and view updates
        // are posted to the UI thread.
        runOnUiThread(() -> {

            // keep the objects
            mReadings = resObj.gwReadings;

            mCapturedLocations = new ArrayList<>();
            // Both lists are reset on every response, so a redraw never mixes points from an
            // earlier request.
            mSnappedPoints = new ArrayList<>();

            // hide customize window
            mCustomInfoWindow.setVisibility(View.GONE);

            // do not continue if there is no readings
            if (resObj.gwReadings.size() == 0) {
                // The map may not be ready yet if a refresh arrives before onMapReady.
                if (mGoogleMap != null) {
                    mGoogleMap.clear();
                }
                mBounds = null;
                return;
            }

            // build latlng pair
            for (JsonIotGpsReadingObject reading : mReadings) {

                // Locations are appended in the same order as mReadings, which the snapping step
                // relies on when it maps originalIndex back to a reading.
                LatLng loc = new LatLng();
                loc.lat = Float.valueOf(reading.gpsLat);
                loc.lng = Float.valueOf(reading.gpsLng);
                mCapturedLocations.add(loc);
            }

            // call google snaptoroad API to draw route on map
            new TaskSnapToRoads().execute();
        });

    }


    /**
     * Shows the server's error message, logging it under TAG and toasting it with the activity
     * context.
     */
    private void onPostFailure(final JsonErrorObject resObj) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.e(TAG, String.valueOf(resObj.message));
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + resObj.message, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Shows a plain-text failure such as a parse or network error, logging it and toasting it on
     * the UI thread.
     */
    private void onPostFailure(final String errorMessage) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.e(TAG, errorMessage);
                Toast.makeText(context, getString(R.string.loading_failed) + ".\n" + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
}
