/*
 * Click handler shared by two screens, chosen by mode. Mode 0, on the safe-zone screen, saves day
 * as the new zone radius while keeping the centre and the on flag. It then re-registers the fence
 * if the zone is on, syncs and redraws. Any other mode, on the schedule screen, flips one weekday
 * in the sched_days string and rebuilds the day buttons.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.renroren.obnovan.data.GeofenceStore;
import com.renroren.obnovan.SafeZoneActivity;
import com.renroren.obnovan.ScheduleActivity;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.text.StringsKt;

public final class SafeZoneClickListener2 implements View.OnClickListener {
    public final int mode;
    public final AppCompatActivity host;
    /**
     * In mode 0 this holds the radius passed to saveZone; in other modes it holds a day index into
     * the seven-character sched_days string.
     */
    public final int day;

    public SafeZoneClickListener2(AppCompatActivity hostActivity, int day, int mode) {
        this.mode = mode;
        this.host = hostActivity;
        this.day = day;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int mode = this.mode;
        int day = this.day;
        AppCompatActivity hostActivity = this.host;
        switch (mode) {
            case 0: {
                // The host must be a SafeZoneActivity in this mode, or the cast throws.
                SafeZoneActivity safeZoneActivity = (SafeZoneActivity) hostActivity;
                int defaultIndex = SafeZoneActivity.DEFAULT_VALUE;
                double latitude = GeofenceStore.getLatitude(safeZoneActivity);
                double longitude = GeofenceStore.getLongitude(safeZoneActivity);
                boolean on = GeofenceStore.isGeoOn(safeZoneActivity);
                GeofenceStore.saveZone(safeZoneActivity, latitude, longitude, day, on);
                if (GeofenceStore.isGeoOn(safeZoneActivity)) {
                    // Mode 1 only shows a toast with the result; the new radius is already saved.
                    GeofenceStore.registerFence(safeZoneActivity, new SafeZoneCallback(safeZoneActivity, 1));
                }
                safeZoneActivity.syncAccount();
                safeZoneActivity.refreshState();
                return;
            }
            default: {
                ScheduleActivity scheduleActivity = (ScheduleActivity) hostActivity;
                int origin = ScheduleActivity.ORIGIN;
                SharedPreferences sharedPreferences = scheduleActivity.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE);
                // "1111100" is used when nothing is saved yet; each character is one day, with '1'
                // meaning on.
                String string = sharedPreferences.getString("sched_days", "1111100");
                // Padding with '0' to seven characters turns a short or null value into missing
                // days that are off, for example "111" becomes "1110000". This keeps indexes 0 to
                // 6 in range. A longer string keeps its extra characters.
                char[] charArray = StringsKt.padEnd(string == null ? "" : string, 7, '0').toCharArray();
                // Flip the day between on ('1') and off ('0')
                charArray[day] = charArray[day] == '1' ? '0' : '1';
                String str = new String(charArray);
                SharedPreferences sharedPreferences2 = scheduleActivity.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE);
                // Saving before rebuilding lets buildDayButtons and refreshUi read the flipped
                // value.
                sharedPreferences2.edit().putString("sched_days", str).apply();
                scheduleActivity.buildDayButtons();
                scheduleActivity.refreshUi();
                return;
            }
        }
    }
}
