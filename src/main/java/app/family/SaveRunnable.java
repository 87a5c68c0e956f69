package app.family;

import app.actions.ObnoVanApi;

import com.renroren.obnovan.FamilyActivity;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves one FamilyActivity rule to the server on a worker thread, then reports on the UI thread.
 * Kind 0: the rule of one app (action family_app_rule {serial, pkg, blocked, limit_min}); kind 1:
 * block (blocked = true) or allow a site on every child's phone (action family_site_rule
 * {domain, blocked}); kind 2: remove that site rule (family_site_rule {domain, remove: true}).
 * Kind 3 is the UI step after a save (error null) or a failure.
 */
public final class SaveRunnable implements Runnable {

    public final FamilyActivity activity;
    public final String key;
    public final boolean blocked;
    public final int kind;
    public final String serial;
    public final int limitMin;
    public final int savedKind;
    public final String error;

    public SaveRunnable(FamilyActivity activity, String domain, boolean blocked, int kind) {
        this(activity, domain, blocked, kind, null, 0, kind, null);
    }

    /** Kind 0: the rule of app pkg (blocked, or limit_min: -1 unlimited, 0 no rule, n minutes a day). */
    public SaveRunnable(FamilyActivity activity, String serial, String pkg, boolean blocked, int limitMin) {
        this(activity, pkg, blocked, 0, serial, limitMin, 0, null);
    }

    public SaveRunnable(FamilyActivity activity, String key, boolean blocked, int kind, String serial, int limitMin, int savedKind, String error) {
        this.activity = activity;
        this.key = key;
        this.blocked = blocked;
        this.kind = kind;
        this.serial = serial;
        this.limitMin = limitMin;
        this.savedKind = savedKind;
        this.error = error;
    }

    @Override // java.lang.Runnable
    public final void run() {
        FamilyActivity activity = this.activity;
        if (this.kind == 3) {
            showResult();
            return;
        }
        String failure = null;
        activity.busy = true;
        try {
            String token = ObnoVanApi.getToken(activity);
            if (token == null || StringsKt.isBlank(token)) {
                failure = "Sign in to manage your family.";
            } else {
                JSONObject reply;
                switch (this.kind) {
                    case 0:
                        reply = ObnoVanApi.request(ObnoVanApi.instance, "family_app_rule", token, MapsKt.mapOf(
                                new Pair("serial", this.serial == null ? "" : this.serial), new Pair("pkg", this.key),
                                new Pair("blocked", this.blocked), new Pair("limit_min", this.limitMin)), 8);
                        break;
                    case 1:
                        reply = ObnoVanApi.request(ObnoVanApi.instance, "family_site_rule", token, MapsKt.mapOf(
                                new Pair("domain", this.key), new Pair("blocked", this.blocked)), 8);
                        break;
                    default:
                        reply = ObnoVanApi.request(ObnoVanApi.instance, "family_site_rule", token, MapsKt.mapOf(
                                new Pair("domain", this.key), new Pair("remove", true)), 8);
                        break;
                }
                if (reply == null) {
                    failure = "Couldn't reach ObnoVan \u2014 check your connection.";
                } else if (!reply.optBoolean("ok", false)) {
                    String message = reply.optString("error", "");
                    failure = message.length() > 0 ? message : "Not saved";
                }
            }
        } catch (Exception e) {
            failure = "Couldn't reach ObnoVan \u2014 check your connection.";
        } finally {
            activity.busy = false;
        }
        activity.runOnUiThread(new SaveRunnable(activity, this.key, this.blocked, 3, this.serial, this.limitMin, this.kind, failure));
    }

    /** UI thread: on success update the rules shown and say "Updated", else show the error. */
    private void showResult() {
        FamilyActivity activity = this.activity;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (this.error != null) {
            activity.showError(this.error);
            return;
        }
        try {
            switch (this.savedKind) {
                case 0: {
                    JSONObject rule = new JSONObject();
                    rule.put("blocked", this.blocked);
                    rule.put("limit_min", this.limitMin);
                    activity.appLimits.put(this.key, rule);
                    // The device rows are drawn from the server's list, so it is loaded again.
                    new Thread(new LoadRunnable(activity, 2)).start();
                    break;
                }
                case 1:
                    activity.siteRules.put(this.key, this.blocked);
                    activity.renderSiteRules();
                    if (activity.siteInput != null) {
                        activity.siteInput.setText("");
                    }
                    break;
                default:
                    activity.siteRules.remove(this.key);
                    activity.renderSiteRules();
                    break;
            }
        } catch (JSONException ignored) {
        }
        activity.showSaved();
    }
}
