package com.renroren.obnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import app.rules.AppUtils;

import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J7 schedules and limits: school hours, bedtime, weekdays, School / All day, daily limits. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {
    private Application ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.example.game";
        info.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(ctx.getPackageManager()).installPackage(info);
        AppUtils.getPrefs(ctx).edit().putString("blocked_apps", "com.example.game").apply();
    }

    private static long at(int dayOfWeek, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.DECEMBER, 14, hour, minute, 0);
        c.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        return c.getTimeInMillis();
    }

    @Test
    public void setsSchoolHoursBedtimeDaysAndLimits() {
        ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        ((MaterialSwitch) activity.findViewById(R.id.sw_focus)).performClick();
        ((MaterialSwitch) activity.findViewById(R.id.sw_bedtime)).performClick();
        assertTrue(AppUtils.isScheduleOn(ctx));
        assertTrue(AppUtils.isBedtimeOn(ctx));

        // School starts at 07:45.
        activity.findViewById(R.id.btn_f_from).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(465, AppUtils.getSchedStart(ctx));
        assertEquals("07:45", ((TextView) activity.findViewById(R.id.btn_f_from)).getText().toString());

        // Friday off.
        ((ViewGroup) activity.findViewById(R.id.f_days)).getChildAt(4).performClick();
        assertEquals("1111000", AppUtils.getPrefs(ctx).getString("sched_days", ""));

        // The blocked app is marked School, then its daily limit goes from none to 15 minutes.
        ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.f_applist)).getChildAt(0);
        assertEquals("Game", ((TextView) row.getChildAt(0)).getText().toString());
        row.getChildAt(1).performClick();
        assertTrue(AppUtils.getScheduledApps(ctx).contains("com.example.game"));
        row = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.f_applist)).getChildAt(0);
        assertEquals("School", ((TextView) row.getChildAt(1)).getText().toString());
        row.getChildAt(2).performClick();
        assertEquals(15, AppUtils.getDailyLimit(ctx, "com.example.game"));

        // School hours 07:45-15:00, Monday to Thursday.
        assertTrue(AppUtils.isInSchedule(ctx, at(Calendar.MONDAY, 10, 0)));
        assertFalse(AppUtils.isInSchedule(ctx, at(Calendar.MONDAY, 7, 30)));
        assertFalse(AppUtils.isInSchedule(ctx, at(Calendar.MONDAY, 15, 30)));
        assertFalse(AppUtils.isInSchedule(ctx, at(Calendar.FRIDAY, 10, 0)));
    }
}
