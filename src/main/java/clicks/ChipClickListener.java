package clicks;

import android.view.View;

import kotlin.jvm.functions.Function0;

/**
 * Click listener of the Schedule screen's chips (ScheduleActivity.makeChip builds it with kind 7):
 * a tap runs the chip's action, which saves the change and rebuilds the list.
 */
public final class ChipClickListener implements View.OnClickListener {
    public final int kind;
    public final Function0 action;

    public ChipClickListener(int i, Function0 function0) {
        this.kind = i;
        this.action = function0;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.action.invoke();
    }
}
