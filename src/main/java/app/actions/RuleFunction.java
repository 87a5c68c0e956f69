package app.actions;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Picks one conversion by kind; any kind above 9 falls to the default branch. The input must match
 * the type each branch casts to, or a ClassCastException is thrown.
 */
public final class RuleFunction implements Function1 {
    public final int kind;

    public RuleFunction(int i) {
        this.kind = i;
    }

    @Override // Function1
    public final Object invoke(Object input) {
        switch (this.kind) {
            case 0:
                StackTraceElement e = (StackTraceElement) input;
                return "  at " + e;
            case 1:
                Map.Entry entry = (Map.Entry) input;
                Intrinsics.checkNotNullParameter(entry, "it");
                Object obj = entry.getKey();
                Object obj2 = entry.getValue();
                return obj + "=" + obj2;
            case 2:
                Pair pair = (Pair) input;
                Intrinsics.checkNotNullParameter(pair, "<destruct>");
                long lC = ((Number) pair.getFirst()).longValue();
                // The second field of the input is itself a Pair, so the output reads
                // "number:first:second", e.g. "5:a:b".
                Pair pair2 = (Pair) pair.getSecond();
                Object first = pair2.getFirst();
                Object second = pair2.getSecond();
                return lC + ":" + first + ":" + second;
            case 3:
                Pair pair3 = (Pair) input;
                Intrinsics.checkNotNullParameter(pair3, "it");
                Object first2 = pair3.getFirst();
                Object second2 = pair3.getSecond();
                return first2 + ":" + second2;
            case 4:
                Map.Entry entry2 = (Map.Entry) input;
                Intrinsics.checkNotNullParameter(entry2, "it");
                Object obj3 = entry2.getKey();
                Object obj4 = entry2.getValue();
                return obj3 + ":" + obj4;
            case 5:
                Map.Entry entry3 = (Map.Entry) input;
                Intrinsics.checkNotNullParameter(entry3, "it");
                Object obj5 = entry3.getKey();
                Object obj6 = entry3.getValue();
                return obj5 + "=" + obj6;
            case 7:
                Context c = (Context) input;
                Intrinsics.checkNotNullParameter(c, "c");
                SharedPreferences prefs = c.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE);
                Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
                return Boolean.valueOf(prefs.getBoolean("cat_video", true));
            case 8:
                Context c2 = (Context) input;
                Intrinsics.checkNotNullParameter(c2, "c");
                SharedPreferences prefs2 = c2.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE);
                Intrinsics.checkNotNullExpressionValue(prefs2, "getSharedPreferences(...)");
                return Boolean.valueOf(prefs2.getBoolean("cat_gambling", true));
            case 9:
                Context c3 = (Context) input;
                Intrinsics.checkNotNullParameter(c3, "c");
                SharedPreferences prefs3 = c3.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE);
                Intrinsics.checkNotNullExpressionValue(prefs3, "getSharedPreferences(...)");
                // Dating is the only category here that is off until set; video, gambling and
                // social default to on.
                return Boolean.valueOf(prefs3.getBoolean("cat_dating", false));
            default:
                Context c4 = (Context) input;
                Intrinsics.checkNotNullParameter(c4, "c");
                SharedPreferences prefs4 = c4.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE);
                Intrinsics.checkNotNullExpressionValue(prefs4, "getSharedPreferences(...)");
                return Boolean.valueOf(prefs4.getBoolean("cat_social", true));
        }
    }
}
