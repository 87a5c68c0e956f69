/*
 * Adds an app to the scheduled set or removes it, rewrites the whole set under sched_apps as a
 * comma-joined string, and rebuilds the app list. Because the set is a LinkedHashSet, existing
 * order is kept and adding an app that is already there changes nothing.
 */
package app.ui;

import app.rules.AppUtils;

import com.renroren.obnovan.ScheduleActivity;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ScheduleAppToggleTask implements Function0 {
    public final String app;
    public final ScheduleActivity activity;
    public final boolean remove;

    public ScheduleAppToggleTask(ScheduleActivity scheduleActivity, String str, boolean z) {
        this.activity = scheduleActivity;
        this.app = str;
        this.remove = z;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int origin = ScheduleActivity.ORIGIN;
        ScheduleActivity scheduleActivity = this.activity;
        Set<String> scheduledApps = AppUtils.getScheduledApps(scheduleActivity);
        // A copy is edited, so the set returned by getScheduledApps is left unchanged.
        LinkedHashSet linkedHashSet = new LinkedHashSet(scheduledApps);
        String str = this.app;
        if (!this.remove) {
            linkedHashSet.add(str);
        } else {
            linkedHashSet.remove(str);
        }
        // No transform is passed, so each package name is written as it is.
        AppUtils.getPrefs(scheduleActivity).edit().putString("sched_apps", CollectionsKt.joinToString(linkedHashSet, ",", "", "", -1, "...", null)).apply();
        scheduleActivity.buildAppList();
        return Unit.INSTANCE;
    }
}
