/*
 * Handles one call-screen button per instance. Action 0 writes call_mode "block" and the default
 * writes "silence"; 1 to 3 write call_level "a", "b" or "c"; 4 closes the screen and 5 asks for
 * the call-screening role. Each write is followed by refreshUi so the screen shows the new
 * setting.
 */
package app.ui;

import android.content.Context;
import android.view.View;

import com.renroren.obnovan.CallScreenActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Call-screen option buttons: set the call mode or level, close the screen,
 * or request the call-screening role. One action per instance.
 */
public final class ModeClickListener implements View.OnClickListener {
    /**
     * Any value other than 0 to 5 takes the default branch and sets silence mode.
     */
    private final int action;
    private final CallScreenActivity activity;

    public ModeClickListener(CallScreenActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Each write goes to the private "obnovan_rules" file through apply(), which updates the
        // in-memory value at once and saves to disk later, so refreshUi right after sees the new
        // value.
        switch (action) {
            case 0: {
                int i3 = CallScreenActivity.DEFAULT_FLAGS;
                CallScreenActivity activity = this.activity;
                // Throws if the activity is null, before any preference is written.
                Intrinsics.checkNotNullParameter(activity, "ctx");
                activity.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE)
                        .edit().putString("call_mode", "block").apply();
                activity.refreshUi();
                break;
            }
            case 1: {
                int i4 = CallScreenActivity.DEFAULT_FLAGS;
                CallScreenActivity activity2 = this.activity;
                Intrinsics.checkNotNullParameter(activity2, "ctx");
                activity2.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE)
                        .edit().putString("call_level", "a").apply();
                activity2.refreshUi();
                break;
            }
            case 2: {
                int i5 = CallScreenActivity.DEFAULT_FLAGS;
                CallScreenActivity activity3 = this.activity;
                Intrinsics.checkNotNullParameter(activity3, "ctx");
                activity3.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE)
                        .edit().putString("call_level", "b").apply();
                activity3.refreshUi();
                break;
            }
            case 3: {
                int i6 = CallScreenActivity.DEFAULT_FLAGS;
                CallScreenActivity activity4 = this.activity;
                Intrinsics.checkNotNullParameter(activity4, "ctx");
                activity4.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE)
                        .edit().putString("call_level", "c").apply();
                activity4.refreshUi();
                break;
            }
            case 4: {
                int i7 = CallScreenActivity.DEFAULT_FLAGS;
                // Closes the screen without writing any setting.
                this.activity.finish();
                break;
            }
            case 5: {
                int i9 = CallScreenActivity.DEFAULT_FLAGS;
                // Nothing is saved here; the role request is left to the activity.
                this.activity.requestRole();
                break;
            }
            default: {
                int i2 = CallScreenActivity.DEFAULT_FLAGS;
                CallScreenActivity ctx = this.activity;
                Intrinsics.checkNotNullParameter(ctx, "ctx");
                ctx.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE)
                        .edit().putString("call_mode", "silence").apply();
                ctx.refreshUi();
            }
        }
    }
}
