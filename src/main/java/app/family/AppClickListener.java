package app.family;

import android.app.AlertDialog;
import android.view.View;

import com.renroren.obnovan.FamilyActivity;

/**
 * A tapped app row of FamilyActivity: a dialog picks the app's rule on the child's phone (blocked,
 * a daily limit, unlimited or no rule), which is then saved (SaveRunnable kind 0).
 */
public final class AppClickListener implements View.OnClickListener {

    /** Minutes a day of the choices below, in order: -2 blocked, -1 unlimited, 0 no rule. */
    private static final int[] CHOICES = {-2, 15, 30, 60, 120, -1, 0};

    public final FamilyActivity activity;
    public final String label;
    public final String pkg;
    public final String serial;

    public AppClickListener(FamilyActivity activity, String label, String pkg, String serial) {
        this.activity = activity;
        this.label = label;
        this.pkg = pkg;
        this.serial = serial;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        final FamilyActivity activity = this.activity;
        String[] items = {"Blocked", "15 min a day", "30 min a day", "1 hour a day", "2 hours a day", "Unlimited", "No rule"};
        new AlertDialog.Builder(activity)
                .setTitle(this.label)
                .setItems(items, (dialog, which) -> {
                    int choice = CHOICES[which];
                    boolean blocked = choice == -2;
                    activity.showInfo("Saving\u2026");
                    new Thread(new SaveRunnable(activity, this.serial, this.pkg, blocked, blocked ? 0 : choice)).start();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
