package rms.printdaily.com.recipeapp.activity.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rms.printdaily.com.recipeapp.activity.asset.AssetTest.*;

import android.content.DialogInterface;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.ims.ezymap.ActivityVehicleList;
import rms.printdaily.com.recipeapp.activity.ims.ezymap.ActivityVehicleMap;
import rms.printdaily.com.recipeapp.activity.ims.ezymap.ActivityVehicleMapRoute;
import rms.printdaily.com.recipeapp.activity.ims.ezysite.ActivityGatewayList;
import rms.printdaily.com.recipeapp.activity.ims.ezysite.ActivitySensorList;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;

/** IMS: gateways with their sensors' readings, and vehicles, from the main menu's IMS group, signed in as admin (branch b1). */
@RunWith(RobolectricTestRunner.class)
public class ImsTest {
    @Before
    public void setUp() { Backend.start(); }

    /** Temperature points in the chart of the list's first row (the chart stand-in keeps its data and draws nothing). */
    static int points(RecyclerView rv) {
        rows(rv);
        LineChart chart = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chart);
        List<?> sets = ReflectionHelpers.getField(ReflectionHelpers.getField(chart, "mData"), "mDataSets");
        return ((List<Entry>) ReflectionHelpers.getField(sets.get(0), "mEntries")).size();
    }

    @Test
    public void gatewayShowsItsSensorsReadingsOverTheChosenHours() {
        ActivityGatewayList gl = open(ActivityGatewayList.class, fromMenu(R.id.btn_ims_ezysite));
        awaitRow(gl, R.id.detail_list, "Cold Room Gateway");
        assertFalse(rows(gl.findViewById(R.id.detail_list)).contains("VAN 1234"));   // a vehicle, listed under EzyMap
        clickRow(gl, R.id.detail_list, 0);
        ActivitySensorList sl = open(ActivitySensorList.class, shadowOf(gl).getNextStartedActivity());
        awaitRow(sl, R.id.detail_list, "Freezer 1");
        RecyclerView rv = sl.findViewById(R.id.detail_list);
        assertTrue(rows(rv).contains("Chiller 1"));
        assertEquals(5, points(rv));                     // the default 2 hours, a reading every 30 minutes
        shadowOf(sl).clickMenuItem(R.id.action_hour1);
        Backend.await(() -> points(rv) == 3);
    }

    @Test
    public void muteSettingIsKept() {
        ActivityGatewayList gl = open(ActivityGatewayList.class, fromMenu(R.id.btn_ims_ezysite));
        shadowOf(gl).clickMenuItem(R.id.action_mute);
        ActivityManageIoTNotification m = open(ActivityManageIoTNotification.class, shadowOf(gl).getNextStartedActivity());
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioGroup) d.findViewById(R.id.mute_options)).check(R.id.mute_hour2);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(m::isFinishing);
        assertEquals(2.0f, HelperPrefs.GetPrefFloat("IOTALERTMUTEDURATION"), 0);
        assertEquals(12, HelperPrefs.GetPref("IOTALERTMUTEDATETIME").length());
    }

    @Test
    public void vehicleRouteLoadsAndRoadSnappingFailsOffline() {
        ActivityVehicleList vl = open(ActivityVehicleList.class, fromMenu(R.id.btn_ims_ezymap));
        awaitRow(vl, R.id.detail_list, "VAN 1234");
        shadowOf(vl).clickMenuItem(R.id.action_map);
        open(ActivityVehicleMap.class, shadowOf(vl).getNextStartedActivity());   // its map never loads here, so it plots nothing
        clickRow(vl, R.id.detail_list, 0);
        ActivityVehicleMapRoute route = open(ActivityVehicleMapRoute.class, shadowOf(vl).getNextStartedActivity());
        assertEquals("VAN 1234", route.getTitle().toString());
        shadowOf(route).clickMenuItem(R.id.action_hour1);   // 7 readings come back; the Roads call is refused before any traffic (no API key)
        Backend.await(() -> "Invalid API key.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
