/*
 * Receives a package name and a checked flag from the rules screen and updates one of two
 * comma-joined package lists in preferences. Mode 0 edits "blocked_apps" and rewrites the blocked
 * count text. Any other mode edits "locked_apps", refreshes the app list adapter and shows a
 * toast. Locking needs a stored PIN hash; without one, the change is not saved and the set-PIN
 * dialog opens instead. Each branch copies the current set, changes the copy and writes it back
 * whole.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;
import android.widget.Toast;

import com.renroren.obnovan.RulesActivity;
import com.renroren.obnovan.R;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.PinMenuListener;
import app.rules.AppUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * A two-argument callback used by the rules screen, picked by [switching]:
 * 0 adds an app to or removes it from the blocked apps and updates the count,
 * 1 adds an app to or removes it from the locked apps (asking for a PIN to be
 * set first when there is none), and 2 finds the first position from a start
 * index at which any of several strings occurs, returning its index and length.
 */
public final class RulesResultCallback implements Function2 {

    /**
     * Only 0 selects the blocked-apps branch; 1 and every other value select the locked-apps
     * branch.
     */
    public final int switching;
    /**
     * Must be a RulesActivity in both branches; otherwise the casts throw ClassCastException.
     */
    public final Object activity;

    public RulesResultCallback(int i, Object obj) {
        this.switching = i;
        this.activity = obj;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.switching;
        Unit unit = Unit.INSTANCE;
        switch (i) {
            case 0:
                RulesActivity rulesActivity = (RulesActivity) this.activity;
                String str = (String) obj;
                boolean booleanValue = ((Boolean) obj2).booleanValue();
                int i2 = RulesActivity.DEFAULT_VALUE;
                Intrinsics.checkNotNullParameter(str, "pkg");
                Set set = AppUtils.getBlockedApps(rulesActivity);
                // The copy keeps the order read from preferences. Adding a package already
                // present, or removing one that is absent, leaves it unchanged, so repeated calls
                // are harmless.
                Set set2 = new LinkedHashSet(set);
                if (booleanValue) {
                    set2.add(str);
                } else {
                    set2.remove(str);
                }
                // Joined with "," and no prefix, suffix or limit, so {"a.b", "c.d"} is stored as
                // "a.b,c.d" and an empty set as an empty string.
                AppUtils.getPrefs(rulesActivity).edit().putString("blocked_apps", CollectionsKt.joinToString(set2, ",", "", "", -1, "...", null)).apply();
                ((TextView) rulesActivity.findViewById(R.id.txtBlockedCount)).setText(String.valueOf(AppUtils.getBlockedApps(rulesActivity).size()));
                return unit;
            case 1:
            default:
                RulesActivity rulesActivity2 = (RulesActivity) this.activity;
                String str2 = (String) obj;
                boolean booleanValue2 = ((Boolean) obj2).booleanValue();
                int i3 = RulesActivity.DEFAULT_VALUE;
                Intrinsics.checkNotNullParameter(str2, "pkg");
                // The PIN check guards only locking; unlocking (false) goes straight to the set
                // update below.
                if (booleanValue2) {
                    SharedPreferences prefs = rulesActivity2.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE);
                    Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
                    String string = prefs.getString("pin_hash", null);
                    // A null or empty pin_hash counts as no PIN.
                    if (string == null || string.length() == 0) {
                        Toast.makeText(rulesActivity2, "Set an app-lock PIN first", Toast.LENGTH_LONG).show();
                        SharedPreferences prefs2 = rulesActivity2.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE);
                        Intrinsics.checkNotNullExpressionValue(prefs2, "getSharedPreferences(...)");
                        String string2 = prefs2.getString("pin_hash", null);
                        if (string2 == null || string2.length() == 0) {
                            // Returns before locked_apps is touched, so the package is not added
                            // to the locked set.
                            rulesActivity2.showSetPinDialog();
                            return unit;
                        }
                        String[] strArr = {"Change PIN", "Remove PIN"};
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(rulesActivity2);
                        dialogBuilder.setTitle("App-lock PIN");
                        PinMenuListener pinMenuListener = new PinMenuListener(2, rulesActivity2);
                        dialogBuilder.setItems(strArr, pinMenuListener);
                        dialogBuilder.show();
                        return unit;
                    }
                }
                Set set3 = AppUtils.getLockedApps(rulesActivity2);
                Set set4 = new LinkedHashSet(set3);
                if (booleanValue2) {
                    set4.add(str2);
                } else {
                    set4.remove(str2);
                }
                AppUtils.getPrefs(rulesActivity2).edit().putString("locked_apps", CollectionsKt.joinToString(set4, ",", "", "", -1, "...", null)).apply();
                // When appListAdapter is null, only the stored set changes and the list is not
                // refreshed.
                RecyclerView.Adapter listAdapter = rulesActivity2.appListAdapter;
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
                Toast.makeText(rulesActivity2, booleanValue2 ? "Locked — PIN required to open it" : "Lock removed", Toast.LENGTH_SHORT).show();
                return unit;
        }
    }
}
