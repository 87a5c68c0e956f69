/*
 * Sorts ApplicationInfo entries through the given PackageManager, which supplies each label.
 */
package app.sorting;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.Comparator;

/** Orders installed apps by their label as the launcher shows it, ignoring case. */
public final class AppInfoComparator implements Comparator<ApplicationInfo> {
    public final int kind;
    public final PackageManager packageManager;

    public AppInfoComparator(int kind, PackageManager packageManager) {
        this.kind = kind;
        this.packageManager = packageManager;
    }

    @Override
    public final int compare(ApplicationInfo a, ApplicationInfo b) {
        // Both labels are looked up again on every comparison; nothing is cached.
        String labelA = this.packageManager.getApplicationLabel(a).toString();
        String labelB = this.packageManager.getApplicationLabel(b).toString();
        // For example, "camera" sorts before "Clock" because 'a' precedes 'l' once case is
        // ignored.
        return labelA.compareToIgnoreCase(labelB);
    }
}
