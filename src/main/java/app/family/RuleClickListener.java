/*
 * Tapping a site rule opens a dialog titled with its domain; either choice shows "Saving…" and
 * starts a SaveRunnable on a new thread, which reports back on the UI thread.
 */
package app.family;

import android.app.AlertDialog;
import android.view.View;

import com.renroren.obnovan.FamilyActivity;

/**
 * A tapped site rule of FamilyActivity: switch it between blocked and allowed (SaveRunnable kind 1)
 * or remove it (kind 2).
 */
public final class RuleClickListener implements View.OnClickListener {

    public final FamilyActivity activity;
    public final String domain;
    public final boolean blocked;

    public RuleClickListener(FamilyActivity activity, String domain, boolean blocked) {
        this.activity = activity;
        this.domain = domain;
        this.blocked = blocked;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        final FamilyActivity activity = this.activity;
        // Index 0 is always the toggle, labelled with the opposite of the rule's current state.
        String[] items = {this.blocked ? "Allow" : "Block", "Remove rule"};
        new AlertDialog.Builder(activity)
                .setTitle(this.domain)
                .setItems(items, (dialog, which) -> {
                    activity.showInfo("Saving\u2026");
                    if (which == 0) {
                        // Sends the flipped state, so a blocked domain is saved as allowed.
                        new Thread(new SaveRunnable(activity, this.domain, !this.blocked, 1)).start();
                    } else {
                        // Removal keeps blocked as it is, because kind 2 sends only the domain and
                        // remove.
                        new Thread(new SaveRunnable(activity, this.domain, this.blocked, 2)).start();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
