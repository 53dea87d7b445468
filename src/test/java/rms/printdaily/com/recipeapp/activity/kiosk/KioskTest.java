/*
 * Robolectric tests for the robotic kiosk screens of the main menu and the self-service kiosk
 * flow, run against the stub server started before each test. They order a drink from the order
 * screen, find it among a kiosk's open orders and cancel it, follow the kiosk from its start
 * screen through drink choice to the progress screen, and check that a cancel failing with an
 * empty error body leaves the order open. Menu navigation, waits and row lookups come from
 * DurianOpsTest helpers; press answers the latest dialog.
 */
package rms.printdaily.com.recipeapp.activity.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rms.printdaily.com.recipeapp.activity.durianops.DurianOpsTest.await;
import static rms.printdaily.com.recipeapp.activity.durianops.DurianOpsTest.awaitText;
import static rms.printdaily.com.recipeapp.activity.durianops.DurianOpsTest.fromMenu;
import static rms.printdaily.com.recipeapp.activity.durianops.DurianOpsTest.next;
import static rms.printdaily.com.recipeapp.activity.durianops.DurianOpsTest.row;
import static rms.printdaily.com.recipeapp.activity.durianops.DurianOpsTest.shown;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import rms.printdaily.com.recipeapp.Backend;
import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.activity.kiosk.obsolete.ActivityKioskMain;
import rms.printdaily.com.recipeapp.activity.kiosk.obsolete.ActivityKioskMainMenu;
import rms.printdaily.com.recipeapp.activity.kiosk.obsolete.ActivityKioskMenuHotColdDrink;
import rms.printdaily.com.recipeapp.activity.kiosk.obsolete.ActivityKioskProgress;
import stubs.server.Server;
import stubs.server.Store;

/** The robotic kiosk group of the main menu (admin, branch b1 with kiosk KIOSK01) and the self-service kiosk flow. */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {
    /**
     * Only the backend is started here; each test opens its screens through fromMenu or builds
     * them directly.
     */
    @Before
    public void setUp() { Backend.start(); }

    /**
     * Clicks a button of the most recent dialog, which must be an AppCompat AlertDialog for the
     * cast to work, then idles the main looper so the click's follow-up, such as the next dialog,
     * shows before the next press.
     */
    static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDrinkOrderedShowsInTheKiosksOpenOrdersAndCanBeCancelled() {
        ActivityKioskOrderScreen screen = fromMenu(R.id.btn_robotic, R.id.btn_robotic_orderscreen, ActivityKioskOrderScreen.class);
        screen.findViewById(R.id.btn_cappucino).performClick();
        await(() -> "Order sent successfully!".equals(ShadowToast.getTextOfLatestToast()));
        List<JsonObject> orders = Backend.server.db.col("kioskorders");
        // The last stored order is the one just sent; it gets receipt K00002, after the existing
        // K00001, and kiosk k1.
        JsonObject o = orders.get(orders.size() - 1);
        assertEquals("K00002", Store.str(o, "receiptNo"));
        assertEquals("k1", Store.str(o, "kioskId"));
        assertTrue(Store.str(o, "products").contains("Cappuccino"));

        ActivityKioskList kiosks = fromMenu(R.id.btn_robotic, R.id.btn_robotic_ordermgmt, ActivityKioskList.class);
        row(kiosks, R.id.detail_list, "KIOSK01").performClick();
        ActivityKioskOrderList list = next(kiosks, ActivityKioskOrderList.class);
        row(list, R.id.detail_list, "K00001");
        row(list, R.id.detail_list, "K00002").performClick();
        press(DialogInterface.BUTTON_POSITIVE);                       // Cancel
        press(DialogInterface.BUTTON_POSITIVE);                       // Yes
        // The first yes picks Cancel on the order's dialog and the second confirms; the stored
        // order then has orderStatus 9 and its row leaves the list.
        await(() -> Store.num(o, "orderStatus") == 9 && !shown(list).contains("K00002"));
        assertTrue(shown(list).contains("K00001"));
    }

    @Test
    public void selfServiceKioskSendsThePickedDrinksProgramToTheProgressScreen() {
        // The login screen is built only as the context for the intent that starts the kiosk main
        // screen.
        Activity login = Robolectric.buildActivity(rms.printdaily.com.recipeapp.activity.ActivityLogin.class).setup().get();
        ActivityKioskMain main = Robolectric.buildActivity(ActivityKioskMain.class, new Intent(login, ActivityKioskMain.class)).setup().get();   // as the login screen's kiosk button
        main.findViewById(R.id.btn_start).performClick();
        ActivityKioskMainMenu menu = next(main, ActivityKioskMainMenu.class);
        row(menu, R.id.detail_list, "Hot").performClick();
        Intent pick = shadowOf(menu).getNextStartedActivity();
        ActivityKioskMenuHotColdDrink drinks = Robolectric.buildActivity(ActivityKioskMenuHotColdDrink.class, pick).setup().get();
        row(drinks, R.id.detail_list, "Cappuccino").performClick();
        assertTrue(drinks.isFinishing());
        // Hands the finished drink screen's result code and intent to the menu by hand, which then
        // starts the progress screen.
        shadowOf(menu).receiveResult(pick, shadowOf(drinks).getResultCode(), shadowOf(drinks).getResultIntent());
        ActivityKioskProgress progress = next(menu, ActivityKioskProgress.class);
        // Waits for the progress screen to show the decimal text of this constant.
        awaitText(progress, String.valueOf(0x8A1));
        assertFalse(Backend.server.db.col("kioskorders").size() > 1);   // this flow makes no server call
    }

    @Test
    public void aCancelAnsweredWithAnEmptyErrorLeavesTheOrderOpen() {
        // Makes the server answer the cancel of ko1 with status 500 and a JSON null body.
        Backend.server.on("PUT", "kioskorders/ordercancel/ko1", r -> { throw new Server.Fail(500, JsonNull.INSTANCE); });
        ActivityKioskList kiosks = fromMenu(R.id.btn_robotic, R.id.btn_robotic_ordermgmt, ActivityKioskList.class);
        row(kiosks, R.id.detail_list, "KIOSK01").performClick();
        ActivityKioskOrderList list = next(kiosks, ActivityKioskOrderList.class);
        row(list, R.id.detail_list, "K00001").performClick();
        press(DialogInterface.BUTTON_POSITIVE);                       // Cancel
        press(DialogInterface.BUTTON_POSITIVE);                       // Yes
        // The latest dialog closing marks the end of the request; the list must stay open with ko1
        // still at orderStatus 1 and its row shown.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());     // the request has ended
        assertFalse(list.isFinishing());
        assertEquals(1, Store.num(Backend.server.db.get("kioskorders", "ko1"), "orderStatus"), 0);
        assertTrue(shown(list).contains("K00001"));
    }
}
