/*
 * Moves one app's daily limit to the next value in the activity's limitOptions list, wrapping
 * around at the end. It then saves the whole limit map back under daily_limits as a single
 * comma-joined string and rebuilds the app list. If the next option is zero or less, the app's
 * entry is removed instead of stored.
 */
package app.ui;

import app.actions.RuleFunction;
import app.rules.AppUtils;

import com.renroren.obnovan.ScheduleActivity;

import java.util.LinkedHashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class DailyLimitTask implements Function0<Unit> {
    public final ScheduleActivity activity;
    public final int currentLimit;
    public final String packageName;

    public DailyLimitTask(ScheduleActivity scheduleActivity, int i, String str) {
        this.activity = scheduleActivity;
        this.currentLimit = i;
        this.packageName = str;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Unit invoke() {
        ScheduleActivity activity = this.activity;
        List<Integer> list = activity.limitOptions;
        // A current limit that is not in the list counts as index 0, so the second option is
        // chosen next. Example: options [0, 30, 60] with current 60 gives index 2, and (2+1)%3 = 0
        // picks 0, which removes the entry. The list must not be empty, because the modulo below
        // then divides by zero.
        int indexOf = list.indexOf(this.currentLimit);
        if (indexOf < 0) {
            indexOf = 0;
        }
        // Step to the next limit option, wrapping around
        int intValue = list.get((indexOf + 1) % list.size()).intValue();
        // The map returned by getDailyLimits is copied and the copy is edited. A LinkedHashMap
        // keeps the existing order, and RuleFunction(5) formats each entry when the map is joined.
        LinkedHashMap limits = new LinkedHashMap(AppUtils.getDailyLimits(activity));
        String str = this.packageName;
        if (intValue > 0) {
            limits.put(str, Integer.valueOf(intValue));
        } else {
            limits.remove(str);
        }
        AppUtils.getPrefs(activity).edit().putString("daily_limits", CollectionsKt.joinToString(limits.entrySet(), ",", "", "", -1, "...", new RuleFunction(5))).apply();
        activity.buildAppList();
        return Unit.INSTANCE;
    }
}
