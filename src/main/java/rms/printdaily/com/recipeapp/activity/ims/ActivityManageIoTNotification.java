/*
 * Shows a dialog that cannot be dismissed by touch or back, where the user chooses how long IoT
 * alerts are muted. InitData loads the stored duration in hours and the stored mute end time from
 * HelperPrefs. DisplayDialog checks the radio button that matches the stored duration and updates
 * mMuteDuration as the user changes the choice. Confirm calls SaveSetting, which writes the new
 * end time (now plus the duration) and the duration, and then the activity finishes. Cancel
 * finishes without saving. The activity has no layout of its own and shows only the dialog.
 */
package rms.printdaily.com.recipeapp.activity.ims;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.helper.HelperLocale;
import rms.printdaily.com.recipeapp.helper.HelperPrefs;

public class ActivityManageIoTNotification extends Activity {

    /**
     * Mute length in hours; the radio group sets only 0, 0.5, 1, 2, 6, 12 or 24.
     */
    float mMuteDuration = 0.0f;
    /**
     * Loaded from preferences; SaveSetting writes this key as a yyyyMMddHHmm string.
     */
    String mMuteDateTime = "";
    //Global variable declaration area
    HelperPrefs helperPrefs;
    //Global variable declaration area

    public ActivityManageIoTNotification() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        InitData();
        DisplayDialog();

    }

    private void InitData() {
        helperPrefs = new HelperPrefs(this);
        mMuteDuration = helperPrefs.GetPrefFloat("IOTALERTMUTEDURATION");
        mMuteDateTime = helperPrefs.GetPref("IOTALERTMUTEDATETIME");
    }

    private void DisplayDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.activity_iot_notif_mgmt, null);
        dialogBuilder.setView(dialogView);

        RadioGroup rg = (RadioGroup) dialogView.findViewById(R.id.mute_options);
        // The listener is registered before the rg.check calls below, so the initial check also
        // fires it and assigns the same value again.
        rg.setOnCheckedChangeListener((radioGroup, i) -> {
            if (i == R.id.no_mute) {
                mMuteDuration = 0.0f;
            } else if (i == R.id.mute_min30) {
                mMuteDuration = 0.5f;
            } else if (i == R.id.mute_hour1) {
                mMuteDuration = 1.0f;
            } else if (i == R.id.mute_hour2) {
                mMuteDuration = 2.0f;
            } else if (i == R.id.mute_hour6) {
                mMuteDuration = 6.0f;
            } else if (i == R.id.mute_hour12) {
                mMuteDuration = 12.0f;
            } else if (i == R.id.mute_hour24) {
                mMuteDuration = 24.0f;
            }
        });

        // Exact float comparisons work because every option value is exactly representable in
        // binary. A stored value matching none of them leaves no button checked, and mMuteDuration
        // keeps that value unless the user picks an option.
        if (mMuteDuration == 0.0f) {
            rg.check(R.id.no_mute);
        } else if (mMuteDuration == 0.5f) {
            rg.check(R.id.mute_min30);
        } else if (mMuteDuration == 1.0f) {
            rg.check(R.id.mute_hour1);
        } else if (mMuteDuration == 2.0f) {
            rg.check(R.id.mute_hour2);
        } else if (mMuteDuration == 6.0f) {
            rg.check(R.id.mute_hour6);
        } else if (mMuteDuration == 12.0f) {
            rg.check(R.id.mute_hour12);
        } else if (mMuteDuration == 24.0f) {
            rg.check(R.id.mute_hour24);
        }

        // setCancelable(false) blocks dismissal by back key or outside touch, so the activity only
        // ends through one of the two buttons.
        dialogBuilder.setCancelable(false)
                .setPositiveButton("Confirm", (dialog, which) -> {
                    // continue with saving
                    try {
                        // finish runs only if SaveSetting completes; if it throws, the exception
                        // message is shown as a toast instead.
                        SaveSetting();
                        finish();
                    } catch (Exception ex) {
                        Toast.makeText(ActivityManageIoTNotification.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                        ex.printStackTrace();
                    }
                })
                .setNegativeButton("Cancel", (dialog, which) -> {
                    // cancel the alert box
                    dialog.cancel();
                    finish();
                });

        // Create the alert dialog using alert dialog builder
        AlertDialog alertDialog = dialogBuilder.create();

        // Finally, display the dialog
        alertDialog.show();
    }

    private void SaveSetting() throws ParseException {
        // Example: at 12:40 with a duration of 0.5, 30 minutes are added and "…1310" is stored. A
        // duration of 0 stores the current minute. Every option value gives a whole number of
        // minutes, so the int cast loses nothing.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Duration is in hours and may be fractional (e.g. 0.5 for 30 minutes)
        calendar.add(Calendar.MINUTE, (int) (mMuteDuration * 60));

        // The format uses the device default time zone, so the stored end time is local wall-clock
        // time to the minute.
        helperPrefs.SetPref("IOTALERTMUTEDATETIME", new SimpleDateFormat("yyyyMMddHHmm").format(calendar.getTime()));
        helperPrefs.SetPref("IOTALERTMUTEDURATION", mMuteDuration);
        Toast.makeText(this, "Settings have been saved.", Toast.LENGTH_SHORT).show();
    }

}
