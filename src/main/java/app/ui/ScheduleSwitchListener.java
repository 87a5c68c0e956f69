/*
 * Saves the state of the schedule screen's two switches. Mode 0 writes sched_on and any other mode
 * writes bedtime_on, and each write is followed by refreshUi.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.renroren.obnovan.ScheduleActivity;

public final class ScheduleSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final ScheduleActivity activity;

    public ScheduleSwitchListener(ScheduleActivity scheduleActivity, int mode) {
        this.mode = mode;
        this.activity = scheduleActivity;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        int mode = this.mode;
        ScheduleActivity scheduleActivity = this.activity;
        switch (mode) {
            case 0: {
                int origin = ScheduleActivity.ORIGIN;
                // While the activity's updatingSwitches flag is true, the change is ignored, so
                // nothing is saved and refreshUi is not called again.
                if (!scheduleActivity.updatingSwitches) {
                    SharedPreferences prefs = scheduleActivity.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE);
                    prefs.edit().putBoolean("sched_on", isChecked).apply();
                    // refreshUi runs after the save, so the screen can follow the new setting.
                    scheduleActivity.refreshUi();
                    return;
                }
                return;
            }
            default: {
                int origin = ScheduleActivity.ORIGIN;
                // The same guard as mode 0, applied to the bedtime switch.
                if (!scheduleActivity.updatingSwitches) {
                    SharedPreferences prefs2 = scheduleActivity.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE);
                    prefs2.edit().putBoolean("bedtime_on", isChecked).apply();
                    scheduleActivity.refreshUi();
                    return;
                }
                return;
            }
        }
    }
}
