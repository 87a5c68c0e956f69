package app.listeners;

import android.content.Context;
import android.widget.CompoundButton;

import com.renroren.obnovan.CallScreenActivity;

/**
 * The on/off switch of the call-screening screen (CallScreenActivity builds it with kind 1), the
 * only writer of "call_on". Changes made by refreshUi (updatingSwitch set) are ignored. The choice
 * is saved; switching on without the call-screening role asks Android for it, and screening starts
 * once the role is given. The screen is then redrawn from what is stored.
 */
public final class CheckedChangeRouter implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final CallScreenActivity activity;

    public CheckedChangeRouter(CallScreenActivity callScreenActivity, int i) {
        this.activity = callScreenActivity;
        this.kind = i;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        CallScreenActivity activity = this.activity;
        int i = CallScreenActivity.DEFAULT_FLAGS;
        if (activity.updatingSwitch) {
            return;
        }
        activity.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE).edit().putBoolean("call_on", isChecked).apply();
        if (isChecked && !activity.isRoleHeld()) {
            activity.requestRole();
        }
        activity.refreshUi();
    }
}
