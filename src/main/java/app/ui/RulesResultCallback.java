package app.ui;

import android.content.SharedPreferences;
import android.widget.TextView;
import android.widget.Toast;

import com.renroren.obnovan.RulesActivity;

import R2.g;
import app.dialogs.PinMenuListener;
import app.rules.AppUtils;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A two-argument callback used by the rules screen, picked by [switching]:
 * 0 adds an app to or removes it from the blocked apps and updates the count,
 * 1 adds an app to or removes it from the locked apps (asking for a PIN to be
 * set first when there is none), and 2 finds the first position from a start
 * index at which any of several strings occurs, returning its index and length.
 */
public final class RulesResultCallback implements Q2.p_2 {

    public final int switching;
    /**
     * This holds the RulesActivity for kinds 0 and 1, and the list of strings to search for in
     * kind 2.
     */
    public final Object activity;

    public RulesResultCallback(int i, Object obj) {
        this.switching = i;
        this.activity = obj;
    }

    @Override
    public final Object g(Object obj, Object obj2) {
        int i = this.switching;
        D2.i_2 unit = D2.i_2.a;
        switch (i) {
            case 0:
                RulesActivity rulesActivity = (RulesActivity) this.activity;
                String str = (String) obj;
                boolean booleanValue = ((Boolean) obj2).booleanValue();
                int i2 = RulesActivity.DEFAULT_VALUE;
                g.e(str, "pkg");
                Set set = AppUtils.getBlockedApps(rulesActivity);
                // Changes are made on a copy, and the whole set is then rewritten under
                // "blocked_apps".
                Set set2 = new LinkedHashSet(set);
                if (booleanValue) {
                    set2.add(str);
                } else {
                    set2.remove(str);
                }
                AppUtils.getPrefs(rulesActivity).edit().putString("blocked_apps", E2.f_2.Y(set2, ",", null, 62)).apply();
                ((TextView) rulesActivity.findViewById(2131230814)).setText(String.valueOf(AppUtils.getBlockedApps(rulesActivity).size()));
                return unit;
            case 1:
                RulesActivity rulesActivity2 = (RulesActivity) this.activity;
                String str2 = (String) obj;
                boolean booleanValue2 = ((Boolean) obj2).booleanValue();
                int i3 = RulesActivity.DEFAULT_VALUE;
                g.e(str2, "pkg");
                // Only locking needs a PIN. If "pin_hash" is null or empty, nothing is saved and
                // the user is sent to set a PIN instead.
                if (booleanValue2) {
                    SharedPreferences prefs = rulesActivity2.getSharedPreferences("obnovan_rules", 0);
                    g.d(prefs, "getSharedPreferences(...)");
                    String string = prefs.getString("pin_hash", null);
                    if (string == null || string.length() == 0) {
                        Toast.makeText(rulesActivity2, "Set an app-lock PIN first", 1).show();
                        SharedPreferences prefs2 = rulesActivity2.getSharedPreferences("obnovan_rules", 0);
                        g.d(prefs2, "getSharedPreferences(...)");
                        String string2 = prefs2.getString("pin_hash", null);
                        if (string2 == null || string2.length() == 0) {
                            rulesActivity2.showSetPinDialog();
                            return unit;
                        }
                        String[] strArr = {"Change PIN", "Remove PIN"};
                        G0.v_2 dialogBuilder = new G0.v_2(rulesActivity2);
                        f.b_2 alertParams = (f.b_2) dialogBuilder.d;
                        alertParams.d = "App-lock PIN";
                        alertParams.n = strArr;
                        PinMenuListener pinMenuListener = new PinMenuListener(2, rulesActivity2);
                        alertParams.p = pinMenuListener;
                        dialogBuilder.f();
                        return unit;
                    }
                }
                // Unlocking, or locking with a PIN set, edits a copy and rewrites "locked_apps".
                Set set3 = AppUtils.getLockedApps(rulesActivity2);
                Set set4 = new LinkedHashSet(set3);
                if (booleanValue2) {
                    set4.add(str2);
                } else {
                    set4.remove(str2);
                }
                AppUtils.getPrefs(rulesActivity2).edit().putString("locked_apps", E2.f_2.Y(set4, ",", null, 62)).apply();
                e0.B_2 listAdapter = rulesActivity2.state;
                // state may be null before the list is built; in that case only the preference
                // changes.
                if (listAdapter != null) {
                    listAdapter.a_3.b();
                }
                Toast.makeText(rulesActivity2, booleanValue2 ? "Locked — PIN required to open it" : "Lock removed", 0).show();
                return unit;
            default:
                // The text is obj and the start index is obj2. The result is (index, length) of
                // the earliest match, or null when nothing matches.
                List list = (List) this.activity;
                CharSequence charSequence = (CharSequence) obj;
                int intValue = ((Integer) obj2).intValue();
                g.e(charSequence, "$this$DelimitedRangesSequence");
                D2.c_2 match = null;
                // With a single string a plain index search is used. Because the size is 1, the
                // size checks inside never throw.
                if (list.size() == 1) {
                    int size = list.size();
                    if (size == 0) {
                        throw new NoSuchElementException("List is empty.");
                    }
                    if (size != 1) {
                        throw new IllegalArgumentException("List has more than one element.");
                    }
                    String str3 = (String) list.get(0);
                    int indexOf = Y2.e_2.d0(charSequence, str3, intValue, 4);
                    if (indexOf >= 0) {
                        match = new D2.c_2(Integer.valueOf(indexOf), str3);
                    }
                } else {
                    // A negative start index is clamped to 0.
                    if (intValue < 0) {
                        intValue = 0;
                    }
                    V2.a_2 intProgression = new V2.c_2(intValue, charSequence.length(), 1);
                    int last = intProgression.d;
                    // Walk the positions and stop at the first one where any of the strings matches
                    if (charSequence instanceof String) {
                        if (intValue <= last) {
                            while (true) {
                                String str5 = null;
                                Iterator it = list.iterator();
                                // At each position the strings are tried in list order, and the
                                // first that matches wins. For example, ["a","ab"] on "xab" from
                                // index 0 gives (1, 1), not (1, 2).
                                while (it.hasNext()) {
                                    String str4 = (String) it.next();
                                    if (Y2.m_2.X(0, intValue, str4.length(), str4, (String) charSequence, false)) {
                                        str5 = str4;
                                        break;
                                    }
                                }
                                if (str5 != null) {
                                    match = new D2.c_2(Integer.valueOf(intValue), str5);
                                    break;
                                } else if (intValue == last) {
                                    break;
                                } else {
                                    intValue++;
                                }
                            }
                        }
                    } else if (intValue <= last) {
                        while (true) {
                            String str7 = null;
                            Iterator it2 = list.iterator();
                            while (it2.hasNext()) {
                                String str6 = (String) it2.next();
                                if (Y2.e_2.g0(str6, 0, charSequence, intValue, str6.length(), false)) {
                                    str7 = str6;
                                    break;
                                }
                            }
                            if (str7 != null) {
                                match = new D2.c_2(Integer.valueOf(intValue), str7);
                                break;
                            } else if (intValue == last) {
                                break;
                            } else {
                                intValue++;
                            }
                        }
                    }
                }
                if (match != null) {
                    // The pair is (index, matched length). For example, "," found at 3 gives (3,
                    // 1).
                    return new D2.c_2(match.c, Integer.valueOf(((String) match.d).length()));
                }
                return null;
        }
    }
}
