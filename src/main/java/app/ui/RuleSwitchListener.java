/*
 * Routes switch changes on the rules screen to RulesActivity helpers, with kind fixed by the
 * constructor. Kinds 0, 1 and 2 ignore the new checked value and pass the three stored switches,
 * with the activity, to a static helper, which therefore reads their states itself. Kind 3 passes
 * the value to the category's stored toggle function and then refreshes that category's count
 * label.
 */
package app.ui;

import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.renroren.obnovan.RulesActivity;

import kotlin.Pair;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * Checked-change listener for the switches on the rules screen, picked by
 * [kind]:
 * 0 applies a category's switch state, 1 and 2 update the category's icons
 * from its three switches, and 3 runs the category's toggle action and
 * refreshes its count label.
 */
public final class RuleSwitchListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * The four-argument switch constructor gives 0 and the string constructor gives 3; the
     * five-argument one takes any value, and anything other than 0, 1 or 2 takes the category
     * branch.
     */
    public final int kind;
    public final Object primary;
    /**
     * In kinds 0 to 2 this holds the second SwitchCompat, which fits because SwitchCompat is a
     * TextView; in kind 3 it is the count label.
     */
    public final TextView label;
    /**
     * Holds the third SwitchCompat in kinds 0 to 2 and the category's list in kind 3.
     */
    public final Object extra;
    public final RulesActivity activity;

    public RuleSwitchListener(SwitchCompat switchCompat, SwitchCompat switchCompat2, SwitchCompat switchCompat3, RulesActivity rulesActivity) {
        this.kind = 0;
        this.primary = switchCompat;
        this.activity = rulesActivity;
        this.label = switchCompat2;
        this.extra = switchCompat3;
    }

    public RuleSwitchListener(RulesActivity rulesActivity, String str, TextView textView, List list) {
        this.kind = 3;
        this.activity = rulesActivity;
        this.primary = str;
        this.label = textView;
        this.extra = list;
    }

    public RuleSwitchListener(SwitchCompat switchCompat, SwitchCompat switchCompat2, SwitchCompat switchCompat3, RulesActivity rulesActivity, int i) {
        this.kind = i;
        this.primary = switchCompat;
        this.label = switchCompat2;
        this.extra = switchCompat3;
        this.activity = rulesActivity;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        int i = this.kind;
        Object obj = this.extra;
        TextView textView = this.label;
        Object obj2 = this.primary;
        RulesActivity rulesActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = RulesActivity.DEFAULT_VALUE;
                Intrinsics.checkNotNullParameter(compoundButton, "<unused var>");
                RulesActivity.applyCategoryEnabled((SwitchCompat) obj2, (SwitchCompat) textView, (SwitchCompat) obj, rulesActivity);
                return;
            case 1:
                int i3 = RulesActivity.DEFAULT_VALUE;
                Intrinsics.checkNotNullParameter(compoundButton, "<unused var>");
                RulesActivity.setIconBackground((SwitchCompat) obj2, (SwitchCompat) textView, (SwitchCompat) obj, rulesActivity);
                return;
            // Kind 2 runs exactly the same call as kind 1.
            case 2:
                int i4 = RulesActivity.DEFAULT_VALUE;
                Intrinsics.checkNotNullParameter(compoundButton, "<unused var>");
                RulesActivity.setIconBackground((SwitchCompat) obj2, (SwitchCompat) textView, (SwitchCompat) obj, rulesActivity);
                return;
            default:
                String str = (String) obj2;
                List list = (List) obj;
                int i5 = RulesActivity.DEFAULT_VALUE;
                Intrinsics.checkNotNullParameter(compoundButton, "<unused var>");
                // The category key must be in the categories map; for a missing key, checkNotNull
                // throws NullPointerException before anything changes.
                Object entry = rulesActivity.categories.get(str);
                Intrinsics.checkNotNull(entry);
                ((Function2) ((Pair) entry).getSecond()).invoke(rulesActivity, Boolean.valueOf(z));
                // The label is refreshed after the toggle function runs, so it is computed from
                // whatever that function changed.
                rulesActivity.updateCountLabel(str, textView, list);
                return;
        }
    }
}
