package apps;

import android.content.pm.PackageManager;

import com.renroren.obnovan.ScheduleActivity;

import java.util.Comparator;

/**
 * Orders the package names of the Schedule screen's app list (ScheduleActivity builds it with kind
 * 2) by the label the list shows for each app, ignoring case; a package with no label sorts by its
 * name.
 */
public final class AppLabelComparator implements Comparator<String> {
    public final int kind;
    public final ScheduleActivity activity;

    public AppLabelComparator(int i, ScheduleActivity scheduleActivity) {
        this.kind = i;
        this.activity = scheduleActivity;
    }

    @Override // java.util.Comparator
    public final int compare(String a, String b) {
        PackageManager pm = this.activity.getPackageManager();
        return label(pm, a).compareToIgnoreCase(label(pm, b));
    }

    public static String label(PackageManager pm, String pkg) {
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Exception e) {
            return pkg;
        }
    }
}
