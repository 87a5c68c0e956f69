/*
 * Receives a picked time in minutes since midnight and stores it as one end of a time window. Mode
 * 0 sets school end, mode 1 school start, mode 2 bedtime start, and any other mode bedtime end.
 * Each write also saves the other end of the pair, as read through AppUtils, in the same apply,
 * and then the screen refreshes.
 */
package app.ui;

import app.rules.AppUtils;

import com.renroren.obnovan.ScheduleActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ScheduleTimeCallback implements Function1 {
    public final int mode;
    public final ScheduleActivity activity;

    public ScheduleTimeCallback(ScheduleActivity scheduleActivity, int mode) {
        this.mode = mode;
        this.activity = scheduleActivity;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int mode = this.mode;
        Unit unit = Unit.INSTANCE;
        ScheduleActivity scheduleActivity = this.activity;
        // obj must be an Integer. TimePickerCallback supplies hour*60+minute, so 15:30 gives 930.
        int intValue = ((Integer) obj).intValue();
        switch (mode) {
            case 0: {
                int origin = ScheduleActivity.ORIGIN;
                // The start read through AppUtils is saved back with the new end, so a value that
                // was only a default becomes stored.
                int schedStart = AppUtils.getSchedStart(scheduleActivity);
                // The order of the two ends is not checked, so an end before the start is stored
                // as it is.
                AppUtils.getPrefs(scheduleActivity).edit().putInt("sched_start", schedStart).putInt("sched_end", intValue).apply();
                scheduleActivity.refreshUi();
                return unit;
            }
            case 1: {
                int origin = ScheduleActivity.ORIGIN;
                int schedEnd = AppUtils.getSchedEnd(scheduleActivity);
                AppUtils.getPrefs(scheduleActivity).edit().putInt("sched_start", intValue).putInt("sched_end", schedEnd).apply();
                scheduleActivity.refreshUi();
                return unit;
            }
            case 2: {
                int origin = ScheduleActivity.ORIGIN;
                // The bedtime end is kept as AppUtils reports it while the new start is written.
                int bedtimeEnd = AppUtils.getBedtimeEnd(scheduleActivity);
                AppUtils.getPrefs(scheduleActivity).edit().putInt("bedtime_start", intValue).putInt("bedtime_end", bedtimeEnd).apply();
                scheduleActivity.refreshUi();
                return unit;
            }
            default: {
                int origin = ScheduleActivity.ORIGIN;
                int bedtimeStart = AppUtils.getBedtimeStart(scheduleActivity);
                AppUtils.getPrefs(scheduleActivity).edit().putInt("bedtime_start", bedtimeStart).putInt("bedtime_end", intValue).apply();
                scheduleActivity.refreshUi();
                return unit;
            }
        }
    }
}
