package app.actions;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Picks one conversion by kind; any kind above 9 falls to the default branch. The input must match
 * the type each branch casts to, or a ClassCastException is thrown.
 */
public final class RuleFunction implements Q2.l_2 {
    public final int kind;

    public RuleFunction(int i) {
        this.kind = i;
    }

    @Override // Q2.l_2
    public final Object h(Object input) {
        switch (this.kind) {
            case 0:
                StackTraceElement e = (StackTraceElement) input;
                return "  at " + e;
            case 1:
                Map.Entry entry = (Map.Entry) input;
                R2.g.e(entry, "it");
                Object obj = entry.getKey();
                Object obj2 = entry.getValue();
                return obj + "=" + obj2;
            case 2:
                D2.c_2 pair = (D2.c_2) input;
                R2.g.e(pair, "<destruct>");
                long lC = ((Number) pair.c).longValue();
                // Field d of the input is itself cast to D2.c_2, so the output reads "c:c:d", e.g.
                // "5:a:b".
                D2.c_2 pair2 = (D2.c_2) pair.d;
                Object first = pair2.c;
                Object second = pair2.d;
                return lC + ":" + first + ":" + second;
            case 3:
                D2.c_2 pair3 = (D2.c_2) input;
                R2.g.e(pair3, "it");
                Object first2 = pair3.c;
                Object second2 = pair3.d;
                return first2 + ":" + second2;
            case 4:
                Map.Entry entry2 = (Map.Entry) input;
                R2.g.e(entry2, "it");
                Object obj3 = entry2.getKey();
                Object obj4 = entry2.getValue();
                return obj3 + ":" + obj4;
            case 5:
                Map.Entry entry3 = (Map.Entry) input;
                R2.g.e(entry3, "it");
                Object obj5 = entry3.getKey();
                Object obj6 = entry3.getValue();
                return obj5 + "=" + obj6;
            case 6:
                R2.g.e(input, "it");
                T2.a_2 defaultRandom = T2.e_2.c;
                // If nextInt(n) yields 0 to n-1, the result spans 65536 to 2147483647: the largest
                // draw, 2147418111, plus 65536 is exactly Integer.MAX_VALUE, so the sum never
                // wraps.
                return T2.e_2.c.a().nextInt(2147418112) + 65536;
            case 7:
                Context c = (Context) input;
                R2.g.e(c, "c");
                SharedPreferences prefs = c.getSharedPreferences("obnovan_rules", 0);
                R2.g.d(prefs, "getSharedPreferences(...)");
                return Boolean.valueOf(prefs.getBoolean("cat_video", true));
            case 8:
                Context c2 = (Context) input;
                R2.g.e(c2, "c");
                SharedPreferences prefs2 = c2.getSharedPreferences("obnovan_rules", 0);
                R2.g.d(prefs2, "getSharedPreferences(...)");
                return Boolean.valueOf(prefs2.getBoolean("cat_gambling", true));
            case 9:
                Context c3 = (Context) input;
                R2.g.e(c3, "c");
                SharedPreferences prefs3 = c3.getSharedPreferences("obnovan_rules", 0);
                R2.g.d(prefs3, "getSharedPreferences(...)");
                // Dating is the only category here that is off until set; video, gambling and
                // social default to on.
                return Boolean.valueOf(prefs3.getBoolean("cat_dating", false));
            default:
                Context c4 = (Context) input;
                R2.g.e(c4, "c");
                SharedPreferences prefs4 = c4.getSharedPreferences("obnovan_rules", 0);
                R2.g.d(prefs4, "getSharedPreferences(...)");
                return Boolean.valueOf(prefs4.getBoolean("cat_social", true));
        }
    }
}
