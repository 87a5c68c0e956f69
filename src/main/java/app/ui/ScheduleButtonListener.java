/*
 * Click handler for the schedule screen's buttons, chosen by mode. Mode 0 closes the screen. Modes
 * 1, 2, 3 and any other value open a time picker for school start, school end, bedtime start and
 * bedtime end in that order. Each picker starts from the saved minutes-since-midnight value and
 * passes the chosen time to a ScheduleTimeCallback whose mode matches that field.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.renroren.obnovan.ScheduleActivity;

public final class ScheduleButtonListener implements View.OnClickListener {
    public final int mode;
    public final ScheduleActivity activity;

    public ScheduleButtonListener(ScheduleActivity scheduleActivity, int mode) {
        this.mode = mode;
        this.activity = scheduleActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int mode = this.mode;
        ScheduleActivity scheduleActivity = this.activity;
        switch (mode) {
            case 0: {
                int origin = ScheduleActivity.ORIGIN;
                scheduleActivity.finish();
                return;
            }
            case 1: {
                int origin = ScheduleActivity.ORIGIN;
                SharedPreferences prefs = scheduleActivity.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE);
                // The default 480 minutes is 08:00; callback mode 1 stores sched_start.
                scheduleActivity.showTimePicker("School hours start", prefs.getInt("sched_start", 480), new ScheduleTimeCallback(scheduleActivity, 1));
                return;
            }
            case 2: {
                int origin = ScheduleActivity.ORIGIN;
                SharedPreferences prefs2 = scheduleActivity.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE);
                // The default 900 is 15:00; callback mode 0 stores sched_end.
                scheduleActivity.showTimePicker("School hours end", prefs2.getInt("sched_end", 900), new ScheduleTimeCallback(scheduleActivity, 0));
                return;
            }
            case 3: {
                int origin = ScheduleActivity.ORIGIN;
                SharedPreferences prefs3 = scheduleActivity.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE);
                // The default 1260 is 21:00; callback mode 2 stores bedtime_start.
                scheduleActivity.showTimePicker("Bedtime starts", prefs3.getInt("bedtime_start", 1260), new ScheduleTimeCallback(scheduleActivity, 2));
                return;
            }
            default: {
                int origin = ScheduleActivity.ORIGIN;
                SharedPreferences prefs4 = scheduleActivity.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE);
                // The default 420 is 07:00; callback mode 3 stores bedtime_end, so the default
                // bedtime runs past midnight.
                scheduleActivity.showTimePicker("Bedtime ends", prefs4.getInt("bedtime_end", 420), new ScheduleTimeCallback(scheduleActivity, 3));
                return;
            }
        }
    }
}
