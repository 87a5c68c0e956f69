/*
 * Converts a time-picker choice into minutes since midnight and passes it to the wrapped function
 * as an Integer; for example, 21:05 gives 1265.
 */
package app.ui;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.renroren.obnovan.ScheduleActivity;

import kotlin.jvm.functions.Function1;

public final class TimePickerCallback implements TimePickerDialog.OnTimeSetListener {
    public final Function1 callback;

    public TimePickerCallback(Function1 function) {
        this.callback = function;
    }

    @Override // android.app.TimePickerDialog.OnTimeSetListener
    public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        int origin = ScheduleActivity.ORIGIN;
        this.callback.invoke(Integer.valueOf((hourOfDay * 60) + minute));
    }
}
