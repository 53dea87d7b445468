/*
 * Robolectric tests of the IMS screens, each started after Backend.start() and reached from the
 * main menu through helpers statically imported from AssetTest. Work the screens do in the
 * background is checked with Backend.await, which polls a condition. Chart and map contents are
 * read from private fields through ReflectionHelpers, because the tests need the plotted values
 * and not the drawn output. The gateway path goes from the gateway list to the sensor list and its
 * per-row readings chart. The vehicle path goes from the vehicle list to a map of all vehicles and
 * a route for one vehicle. Further tests cover failed readings, a loading dialog that must close
 * with its screen, and the stored mute setting.
 */
package rms.printdaily.com.recipeapp.activity.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rms.printdaily.com.recipeapp.activity.asset.AssetTest.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.ims.ezymap.ActivityVehicleList;
import rms.printdaily.com.recipeapp.activity.ims.ezymap.ActivityVehicleMap;
import rms.printdaily.com.recipeapp.activity.ims.ezymap.ActivityVehicleMapRoute;
import rms.printdaily.com.recipeapp.activity.ims.ezysite.ActivityGatewayList;
import rms.printdaily.com.recipeapp.activity.ims.ezysite.ActivitySensorList;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;
import stubs.server.Server;

/** IMS: gateways with their sensors' readings, and vehicles, from the main menu's IMS group, signed in as admin (branch b1). */
@RunWith(RobolectricTestRunner.class)
public class ImsTest {
    /**
     * Runs before every test, so each test starts the backend before opening any screen.
     */
    @Before
    public void setUp() { Backend.start(); }

    /** Temperature points in the chart of the list's first row (the chart stand-in keeps its data and draws nothing). */
    static int points(RecyclerView rv) {
        // The returned texts are discarded. The call must come before the view-holder lookup,
        // because findViewHolderForAdapterPosition returns null for a position with no bound
        // holder, and the next line would then throw.
        rows(rv);
        LineChart chart = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chart);
        // Reads the chart's private data object and then its list of data sets.
        List<?> sets = ReflectionHelpers.getField(ReflectionHelpers.getField(chart, "mData"), "mDataSets");
        // Counts the entries of the first data set only. The cast is unchecked and relies on the
        // data set storing Entry objects.
        return ((List<Entry>) ReflectionHelpers.getField(sets.get(0), "mEntries")).size();
    }

    @Test
    public void gatewayShowsItsSensorsReadingsOverTheChosenHours() {
        ActivityGatewayList gl = open(ActivityGatewayList.class, fromMenu(R.id.btn_ims_ezysite));
        awaitRow(gl, R.id.detail_list, "Cold Room Gateway");
        // The gateway list must leave out the vehicle gateway, which belongs to the EzyMap
        // screens.
        assertFalse(rows(gl.findViewById(R.id.detail_list)).contains("VAN 1234"));   // a vehicle, listed under EzyMap
        clickRow(gl, R.id.detail_list, 0);
        ActivitySensorList sl = open(ActivitySensorList.class, shadowOf(gl).getNextStartedActivity());
        awaitRow(sl, R.id.detail_list, "Freezer 1");
        RecyclerView rv = sl.findViewById(R.id.detail_list);
        assertTrue(rows(rv).contains("Chiller 1"));
        // Two hours at one reading per 30 minutes gives 120 / 30 + 1 = 5 points, because both ends
        // of the range are counted.
        assertEquals(5, points(rv));                     // the default 2 hours, a reading every 30 minutes
        shadowOf(sl).clickMenuItem(R.id.action_hour1);
        // The one-hour choice reloads in the background, so the test polls for 60 / 30 + 1 = 3
        // points.
        Backend.await(() -> points(rv) == 3);
    }

    @Test
    public void sensorReadingsThatFailWithAnEmptyErrorBodyShowTheFailureAndLeaveTheSearchUsable() {
        // Replaces the readings handler for gw1 so it fails with status 500 and a JSON null body.
        Backend.server.on("GET", "iothub/readingbygateway/gw1/2", r -> { throw new Server.Fail(500, JsonNull.INSTANCE); });
        ActivityGatewayList gl = open(ActivityGatewayList.class, fromMenu(R.id.btn_ims_ezysite));
        awaitRow(gl, R.id.detail_list, "Cold Room Gateway");
        clickRow(gl, R.id.detail_list, 0);
        ActivitySensorList sl = open(ActivitySensorList.class, shadowOf(gl).getNextStartedActivity());
        // String.valueOf turns a missing toast into the text "null", so the poll keeps waiting
        // instead of throwing.
        Backend.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(sl.getString(R.string.loading_failed)));
        // There is no assertion here: the test passes if filtering with no readings loaded throws
        // nothing.
        sl.onQueryTextChange("Freezer");   // a search with no readings loaded
    }

    @Test
    public void sensorListClosedWhileLoadingTakesItsLoadingDialogAlong() {
        ActivityGatewayList gl = open(ActivityGatewayList.class, fromMenu(R.id.btn_ims_ezysite));
        awaitRow(gl, R.id.detail_list, "Cold Room Gateway");
        clickRow(gl, R.id.detail_list, 0);
        // The screen is built, checked and destroyed while the test holds the db monitor, so the
        // dialog is seen before any readings answer could close it.
        synchronized (Backend.server.db) {   // the readings are not answered yet
            // setup() takes the activity through create, start and resume, which shows the loading
            // dialog.
            ActivityController<ActivitySensorList> c = Robolectric.buildActivity(ActivitySensorList.class, shadowOf(gl).getNextStartedActivity()).setup();
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            // Destroying the activity through pause and stop must also dismiss the dialog it
            // showed.
            c.pause().stop().destroy();
            assertFalse(loading.isShowing());
        }
    }

    @Test
    public void muteSettingIsKept() {
        ActivityGatewayList gl = open(ActivityGatewayList.class, fromMenu(R.id.btn_ims_ezysite));
        shadowOf(gl).clickMenuItem(R.id.action_mute);
        ActivityManageIoTNotification m = open(ActivityManageIoTNotification.class, shadowOf(gl).getNextStartedActivity());
        // The mute choices appear as an alert dialog once the notification screen opens.
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioGroup) d.findViewById(R.id.mute_options)).check(R.id.mute_hour2);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving the choice finishes the screen, possibly after background work, so the test polls
        // instead of asserting at once.
        Backend.await(m::isFinishing);
        // The second mute option is stored as a duration of 2.0.
        assertEquals(2.0f, HelperPrefs.GetPrefFloat("IOTALERTMUTEDURATION"), 0);
        // Only the length of the stored mute time is checked, because its value depends on the
        // clock.
        assertEquals(12, HelperPrefs.GetPref("IOTALERTMUTEDATETIME").length());
    }

    /** What a vehicle screen's stand-in map keeps ("markers", "polylines"), and the points of its one polyline. */
    static <T> List<T> onMap(Activity a, String what) { return ReflectionHelpers.getField(ReflectionHelpers.getField(a, "mGoogleMap"), what); }

    /**
     * Returns the points only when there is exactly one polyline. With none or several it returns
     * an empty list, so a size poll keeps waiting instead of failing.
     */
    static List<LatLng> line(Activity a) {
        List<PolylineOptions> p = onMap(a, "polylines");
        return p.size() == 1 ? ReflectionHelpers.getField(p.get(0), "points") : List.of();
    }

    @Test
    public void vehicleMapMarksEachVehicleShowsAReadingOnTapAndReplots() {
        ActivityVehicleList vl = open(ActivityVehicleList.class, fromMenu(R.id.btn_ims_ezymap));
        awaitRow(vl, R.id.detail_list, "VAN 1234");
        shadowOf(vl).clickMenuItem(R.id.action_map);
        ActivityVehicleMap map = open(ActivityVehicleMap.class, shadowOf(vl).getNextStartedActivity());
        List<Marker> markers = onMap(map, "markers");
        // The marker list is read once from the map, and the test polls until it holds one marker.
        Backend.await(() -> markers.size() == 1);   // branch b1's one vehicle, at the start of its seeded route
        Marker m = markers.get(0);
        assertEquals(101.6869, m.getPosition().longitude, 0);
        // Calls the map's stored marker-click listener directly with the marker, the same call a
        // tap would make.
        ReflectionHelpers.<GoogleMap.OnMarkerClickListener>getField(ReflectionHelpers.getField(map, "mGoogleMap"), "markerClick").onMarkerClick(m);
        assertEquals(View.VISIBLE, map.findViewById(R.id.customInfoWindow).getVisibility());
        // Reads the five info-window labels in order: vehicle number, GPS coordinates to four
        // decimals, speed 40, temperature 4.0, and "-" for humidity.
        assertEquals("VAN 1234\n(GPS: 3.1390, 101.6869)\n40\n4.0\n-", Stream.of(R.id.lbl_vehicle_no, R.id.lbl_coordinates, R.id.lbl_speed,
                R.id.lbl_temperature, R.id.lbl_humidity).map(id -> ((TextView) map.findViewById(id)).getText()).collect(Collectors.joining("\n")));
        // Changes the first point of the seeded route in the server database, so the next position
        // request returns 3.2000, 101.7500.
        Backend.server.db.get("gateways", "gw2").getAsJsonArray("route").set(0, JsonParser.parseString("[\"3.2000\",\"101.7500\"]"));   // the van moves
        shadowOf(map).clickMenuItem(R.id.action_refresh);
        // After refresh, the same first marker must be at latitude 3.2.
        Backend.await(() -> markers.get(0).getPosition().latitude == 3.2);
        // Refreshing moves the existing marker; it does not add a second one.
        assertEquals(1, markers.size());
    }

    @Test
    public void vehicleRouteFollowsTheReadingsOfTheChosenHours() {
        ActivityVehicleList vl = open(ActivityVehicleList.class, fromMenu(R.id.btn_ims_ezymap));
        clickRow(vl, R.id.detail_list, 0);
        ActivityVehicleMapRoute route = open(ActivityVehicleMapRoute.class, shadowOf(vl).getNextStartedActivity());
        assertEquals("VAN 1234", route.getTitle().toString());
        // Twelve hours at one reading per 10 minutes gives 720 / 10 + 1 = 73 points.
        Backend.await(() -> line(route).size() == 73);   // the default 12 hours, a reading every 10 minutes, snapped by the stand-in
        shadowOf(route).clickMenuItem(R.id.action_hour3);
        // Three hours gives 180 / 10 + 1 = 19 points.
        Backend.await(() -> line(route).size() == 19);
        JsonArray seeded = Backend.server.db.get("gateways", "gw2").getAsJsonArray("route");
        // Worked example: i = 0 is the reading from 180 minutes ago and uses seeded step 18 %
        // size. i = 18 is the latest reading and uses step 0. The modulo wraps the route when it
        // has fewer than 19 steps.
        for (int i = 0; i < 19; i++) {   // oldest first: reading i was taken (18 - i) * 10 minutes ago, at that step of the seeded route
            JsonArray at = seeded.get((18 - i) % seeded.size()).getAsJsonArray();
            assertEquals(at.get(0).getAsDouble(), line(route).get(i).latitude, 1e-5);
            assertEquals(at.get(1).getAsDouble(), line(route).get(i).longitude, 1e-5);
        }
        // The route shows one marker for each of the 19 plotted points.
        assertEquals(19, onMap(route, "markers").size());
    }
}
