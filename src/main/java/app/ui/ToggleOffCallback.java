/*
 * Turns app lock (mode 0) or protection (mode 1) off after a PIN check; any other mode passes a
 * fixed true to a wrapped one-argument function. Both off branches keep the same order: clear the
 * want flag in "obnovan_rules", append a log line, stop the matching service, then refresh the
 * rules screen status. The flag is therefore already false when the stop runs, and the status is
 * refreshed last. Every branch returns Unit.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.renroren.obnovan.vpn.FilterStopper;
import com.renroren.obnovan.BlockerService;
import com.renroren.obnovan.RulesActivity;
import com.renroren.obnovan.vpn.AdVpnService;

import app.actions.ObnoVanApi;
import app.obnovan.helpers.SharedUtils;
import app.rules.AppUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * One-argument callback, picked by [switching]:
 * 0 and 1 turn app lock or protection off (save the flag, log it, stop the
 * service and refresh the rules screen's status); 2 passes true on to the
 * wrapped callback.
 */
public final class ToggleOffCallback implements Function1 {

    public final Object owner;
    /**
     * 0 selects app lock, 1 selects protection, and any other value selects the forwarding branch,
     * which needs owner to be a Function1.
     */
    public final int switching;

    public ToggleOffCallback(int i, Object obj) {
        this.switching = i;
        this.owner = obj;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.switching) {
            case 0:
                RulesActivity rulesActivity = (RulesActivity) this.owner;
                // The String argument is the typed PIN; with a PIN set, only the right one turns
                // the app lock off.
                String str = (String) value;
                int i = RulesActivity.DEFAULT_VALUE;
                Intrinsics.checkNotNullParameter(str, "it");
                // With no PIN set, any string passes. With a PIN set, a wrong entry only shows a
                // toast and leaves everything unchanged.
                if (AppUtils.hasPin(rulesActivity) && !AppUtils.verifyPin(rulesActivity, str)) {
                    Toast.makeText(rulesActivity, "Wrong PIN", Toast.LENGTH_SHORT).show();
                    break;
                }
                SharedPreferences prefs = rulesActivity.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE);
                Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("want_blocker", false);
                edit.apply();
                ObnoVanApi.sharedInstance.appendLog(rulesActivity, "BLK: user turned app lock OFF");
                boolean isRunning = BlockerService.isRunning;
                SharedUtils.stopBlocker(rulesActivity);
                rulesActivity.refreshStatus();
                break;
            case 1:
                RulesActivity rulesActivity2 = (RulesActivity) this.owner;
                String str2 = (String) value;
                int i2 = RulesActivity.DEFAULT_VALUE;
                Intrinsics.checkNotNullParameter(str2, "it");
                // Same PIN rule as the app-lock branch: only a stored PIN can reject the entry.
                if (AppUtils.hasPin(rulesActivity2) && !AppUtils.verifyPin(rulesActivity2, str2)) {
                    Toast.makeText(rulesActivity2, "Wrong PIN", Toast.LENGTH_SHORT).show();
                    break;
                }
                SharedPreferences prefs2 = rulesActivity2.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE);
                Intrinsics.checkNotNullExpressionValue(prefs2, "getSharedPreferences(...)");
                SharedPreferences.Editor edit2 = prefs2.edit();
                // Only want_protection changes here; want_blocker and the app-lock service are
                // left as they are.
                edit2.putBoolean("want_protection", false);
                edit2.apply();
                ObnoVanApi.sharedInstance.appendLog(rulesActivity2, "VPN: user turned protection OFF");
                boolean isRunning2 = AdVpnService.isRunning;
                FilterStopper.stop(rulesActivity2);
                rulesActivity2.refreshStatus();
                break;
            default:
                Function1 callback = (Function1) this.owner;
                // The cast to Void accepts only null, so any non-null argument throws
                // ClassCastException. The wrapped function always receives Boolean.TRUE.
                Void unused = (Void) value;
                callback.invoke(Boolean.TRUE);
                break;
        }
        return Unit.INSTANCE;
    }
}
