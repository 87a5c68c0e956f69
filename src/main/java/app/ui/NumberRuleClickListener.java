/*
 * Edits the blocked and allowed caller lists for one number per instance. Each branch reduces the
 * number to its digits, keeps the first ten, loads the list into a LinkedHashSet, changes it,
 * writes it back as one comma-joined string and calls refreshUi. Action 0 removes from call_bad, 1
 * removes from call_allow, and any other value adds to call_bad and reports the number.
 */
package app.ui;

import android.view.View;

import com.renroren.obnovan.CallScreenActivity;

import app.actions.ObnoVanApi;
import app.rules.AppUtils;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Per-number buttons: remove a number from the blocked or allowed list, or add
 * it to the blocked list.
 */
public final class NumberRuleClickListener implements View.OnClickListener {
    private final int action;
    /**
     * Raw number with any punctuation; the stored lists hold only its digit-only, ten-digit form.
     */
    private final String number;
    private final CallScreenActivity activity;

    public NumberRuleClickListener(CallScreenActivity activity, String number, int action) {
        this.action = action;
        this.activity = activity;
        this.number = number;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                int i2 = CallScreenActivity.DEFAULT_FLAGS;
                CallScreenActivity ctx = activity;
                // LinkedHashSet keeps the stored order and drops duplicates, so removal deletes
                // the single matching entry.
                Set<String> set2 = new LinkedHashSet(AppUtils.getCallBad(ctx));
                StringBuilder sb = new StringBuilder();
                String str = number;
                int length = str.length();
                for (int i4 = 0; i4 < length; i4++) {
                    char charAt = str.charAt(i4);
                    if (Character.isDigit(charAt)) {
                        sb.append(charAt);
                    }
                }
                String str2 = sb.toString();
                // Only the first ten digits are kept, e.g. "+1 (555) 123-4567" gives 15551234567,
                // cut to 1555123456; a stored entry matches only if it was cut the same way.
                if (str2.length() > 10) {
                    str2 = StringsKt.take(str2, 10);
                }
                set2.remove(str2);
                // A limit of -1 writes every element with no "..." truncation; an empty set writes
                // an empty string.
                AppUtils.getPrefs(ctx).edit()
                        .putString("call_bad", CollectionsKt.joinToString(set2, ",", "", "", -1, "...", null))
                        .apply();
                ctx.refreshUi();
                break;
            case 1: {
                int i5 = CallScreenActivity.DEFAULT_FLAGS;
                CallScreenActivity ctx2 = activity;
                // Same normalizing and removal as above, applied to the allowed list.
                Set<String> set3 = new LinkedHashSet(AppUtils.getCallAllow(ctx2));
                StringBuilder sb2 = new StringBuilder();
                String str3 = number;
                int length2 = str3.length();
                for (int i6 = 0; i6 < length2; i6++) {
                    char charAt2 = str3.charAt(i6);
                    if (Character.isDigit(charAt2)) {
                        sb2.append(charAt2);
                    }
                }
                String str4 = sb2.toString();
                if (str4.length() > 10) {
                    str4 = StringsKt.take(str4, 10);
                }
                set3.remove(str4);
                AppUtils.getPrefs(ctx2).edit()
                        .putString("call_allow", CollectionsKt.joinToString(set3, ",", "", "", -1, "...", null))
                        .apply();
                ctx2.refreshUi();
                break;
            }
            default: {
                int i7 = CallScreenActivity.DEFAULT_FLAGS;
                CallScreenActivity ctx3 = activity;
                Set<String> set4 = new LinkedHashSet(AppUtils.getCallBad(ctx3));
                StringBuilder sb3 = new StringBuilder();
                String str5 = number;
                for (int i8 = 0; i8 < str5.length(); i8++) {
                    char c = str5.charAt(i8);
                    if (Character.isDigit(c)) {
                        sb3.append(c);
                    }
                }
                String str6 = sb3.toString();
                if (str6.length() > 10) {
                    str6 = StringsKt.take(str6, 10);
                }
                // Adding a number already present keeps its old position, since LinkedHashSet does
                // not move existing entries.
                set4.add(str6);
                // Keep at most the last 2000 blocked numbers.
                Set<String> f0 = CollectionsKt.toSet(CollectionsKt.takeLast(CollectionsKt.toList(set4), 2000));
                // E.g. with 2001 entries, takeLast drops the first, which is the oldest by
                // insertion order.
                AppUtils.getPrefs(ctx3).edit()
                        .putString("call_bad", CollectionsKt.joinToString(f0, ",", "", "", -1, "...", null))
                        .apply();
                // The report gets the raw number, not the cut digit string.
                ObnoVanApi.reportPhoneNumber(ctx3, str5);
                ctx3.refreshUi();
            }
        }
    }
}
