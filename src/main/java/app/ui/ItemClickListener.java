/*
 * Click listener with three behaviours picked by kind. Kind 0 toggles an app's lock through the
 * adapter's setLocked callback, kind 1 copies a family code to the clipboard, and any other kind
 * removes one custom site from the stored list and rebuilds the rules screen.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.renroren.obnovan.MainActivity;
import com.renroren.obnovan.RulesActivity;

import app.actions.FamilyCode;
import app.rules.AppUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public final class ItemClickListener implements View.OnClickListener {

    public final int kind;
    public final Object owner;
    public final Object value;

    public ItemClickListener(Object owner, int kind, Object value) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                AppListAdapter appListAdapter = (AppListAdapter) this.owner;
                String packageName = (String) this.value;
                // The new value negates the lock state read at click time, not the state shown
                // when the row was bound.
                appListAdapter.setLocked.invoke(packageName, Boolean.valueOf(!AppUtils.isAppLocked(appListAdapter.context, packageName)));
                break;
            case 1:
                Context context = (MainActivity) this.owner;
                FamilyCode familyCode = (FamilyCode) this.value;
                boolean enabled = MainActivity.enabled;
                // "family code" is only the clip's label; the copied text is familyCode.code.
                context.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("family code", familyCode.code));
                Toast.makeText(context, "Code copied", Toast.LENGTH_SHORT).show();
                break;
            default:
                RulesActivity rulesActivity = (RulesActivity) this.owner;
                String domain = (String) this.value;
                int defaultValue = RulesActivity.DEFAULT_VALUE;
                Set customSites = app.rules.AppUtils.getCustomSites(rulesActivity);
                // Copying into a LinkedHashSet keeps the stored order while the domain is dropped;
                // removing a domain that isn't present leaves the set unchanged.
                LinkedHashSet remainingSites = new LinkedHashSet(customSites);
                remainingSites.remove(domain);
                // The remaining sites are saved as one comma-separated string under
                // "custom_sites", which is empty when none are left. The limit of -1 means no
                // truncation, so "..." is never appended.
                app.rules.AppUtils.getPrefs(rulesActivity).edit().putString("custom_sites", CollectionsKt.joinToString(remainingSites, ",", "", "", -1, "...", null)).apply();
                rulesActivity.rebuildSiteList();
                break;
        }
    }
}
