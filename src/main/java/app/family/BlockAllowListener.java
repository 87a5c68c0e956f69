package app.family;

import android.view.View;

import com.renroren.obnovan.FamilyActivity;

/**
 * The Block (kind 0) and Allow (kind 1) buttons under FamilyActivity's site field: save the typed
 * site as blocked or allowed on every child's phone.
 */
public final class BlockAllowListener implements View.OnClickListener {

    public final FamilyActivity activity;
    public final int kind;

    public BlockAllowListener(FamilyActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.activity.saveSite(this.kind == 0);
    }
}
