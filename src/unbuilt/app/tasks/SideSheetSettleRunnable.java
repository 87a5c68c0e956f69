/*
 * Runs one of two posted actions: kind 0 passes state to the target callback's onFontFailed, and
 * any other kind passes state to the side sheet's t method, but only when p.get() returns a
 * non-null view.
 */
package app.tasks;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;

/** Reports a font failure or settles a side sheet, depending on {@code kind}. */
public final class SideSheetSettleRunnable implements Runnable {
    public final int kind;
    public final Object target;
    /**
     * Value passed to onFontFailed for kind 0, and the sheet state otherwise.
     */
    public final int state;

    public SideSheetSettleRunnable(Object target, int state, int kind) {
        this.kind = kind;
        this.target = target;
        this.state = state;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((FontLoadCallback) this.target).onFontFailed(this.state);
                return;
            default:
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) this.target;
                View view = (View) sideSheetBehavior.p.get();
                if (view != null) {
                    sideSheetBehavior.t(view, this.state, false);
                    return;
                }
                return;
        }
    }
}
