/*
 * Flips one site between blocked and unblocked on the rules screen by rewriting the comma-joined
 * "unblocked_sites" preference. It then updates the button, the status color, the count label and
 * a toast to match the new state. The new state is the opposite of what AppUtils.isSiteUnblocked
 * reports for pkg, and the stored entry is pkg trimmed and lower-cased. site serves only as the
 * key for the category's count label and domain list.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.renroren.obnovan.RulesActivity;
import com.renroren.obnovan.R;

import app.actions.BlockedDomains;
import app.rules.AppUtils;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Click listener for the toggle button of one site on the rules screen.
 *
 * It adds the site to, or removes it from, the unblocked sites, saves the new
 * set, updates the button's text and style and the status text's color,
 * refreshes the category's count label and shows a toast.
 */
public final class SiteToggleListener implements View.OnClickListener {

    public final RulesActivity activity;
    public final String pkg;
    public final MaterialButton button;
    public final TextView statusText;
    public final String site;

    public SiteToggleListener(RulesActivity rulesActivity, String str, MaterialButton materialButton, TextView textView, String str2) {
        this.activity = rulesActivity;
        this.pkg = str;
        this.button = materialButton;
        this.statusText = textView;
        this.site = str2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = RulesActivity.DEFAULT_VALUE;
        RulesActivity activity = this.activity;
        String str = this.pkg;
        // True means the site is about to be unblocked; false means it is being re-blocked.
        boolean z = AppUtils.isSiteUnblocked(activity, str) ? false : true;
        Set set = AppUtils.getUnblockedSites(activity);
        Set set2 = new LinkedHashSet(set);
        // The set entry is normalized: "  Example.COM " becomes "example.com". Locale.ROOT keeps
        // lower-casing independent of the device language.
        String hostname = StringsKt.trim((CharSequence) str).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(hostname, "toLowerCase(...)");
        if (z) {
            set2.add(hostname);
        } else {
            set2.remove(hostname);
        }
        // Stored with "," and no prefix, suffix or limit; for example, {"a.com", "b.com"} becomes
        // "a.com,b.com".
        AppUtils.getPrefs(activity).edit().putString("unblocked_sites", CollectionsKt.joinToString(set2, ",", "", "", -1, "...", null)).apply();
        MaterialButton materialButton = this.button;
        materialButton.setText(activity.getString(z ? R.string.btn_approve : R.string.btn_remove));
        RulesActivity.styleButton(activity, materialButton, z);
        TextView textView = this.statusText;
        textView.setTextColor(z ? ContextCompat.getColor(activity, R.color.muted) : ContextCompat.getColor(activity, R.color.text));
        LinkedHashMap linkedHashMap = activity.countLabels;
        String str2 = this.site;
        TextView textView2 = (TextView) linkedHashMap.get(str2);
        // Nothing is refreshed when no count label is registered under this site key.
        if (textView2 != null) {
            activity.updateCountLabel(str2, textView2, CollectionsKt.toList(BlockedDomains.getCategoryDomains(str2)));
        }
        // The toast shows pkg as given, not the normalized entry.
        Toast.makeText(activity, (z ? "Unblocked " : "Re-blocked ").concat(str), Toast.LENGTH_SHORT).show();
    }
}
