/*
 * The mode field picks one of three jobs, and the boolean passed in means something different in
 * each. In mode 0 it makes the update check report every outcome, in mode 1 it allows the
 * ChildLockActivity launch, and in mode 2 it chooses recreate over the sign-in prompt. Mode 0
 * walks a chain: fetch the manifest, compare versions, download, build an install intent. It logs
 * each stopping point through ObnoVanApi.sharedInstance and posts either a MainActivityTask or
 * TaskRunnable2 to the UI thread. The activity's updateCheckRunning and accountRefreshing flags
 * are cleared here.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.actions.MainActivityTask;
import app.actions.ObnoVanApi;
import app.actions.TaskRunnable2;
import app.actions.VersionInfo;
import app.work.UpdateChecker;

import kotlin.jvm.internal.Intrinsics;

import com.renroren.obnovan.ChildLockActivity;
import com.renroren.obnovan.MainActivity;

import java.io.File;

// Mode 0 checks for an app update and offers to install it, mode 1 opens ChildLockActivity,
// mode 2 recreates the activity or shows the sign-in prompt again.
public final class MainActionRunnable implements Runnable {

    public final int mode;
    public final boolean relaunch;
    public final MainActivity activity;

    /**
     * Always builds mode 2, where true recreates the activity and false shows the sign-in prompt.
     */
    public MainActionRunnable(MainActivity recreateIfLoggedIn, boolean refreshAccount) {
        this.mode = 2;
        this.relaunch = refreshAccount;
        this.activity = recreateIfLoggedIn;
    }

    /**
     * The flag is stored as relaunch whatever mode is passed; any mode other than 0 and 1 behaves
     * as mode 2.
     */
    public MainActionRunnable(MainActivity activity, boolean refreshAccount, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.relaunch = refreshAccount;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity activity = this.activity;
                boolean interactive = this.relaunch;
                boolean gatePassed = MainActivity.gatePassed;
                ObnoVanApi li = ObnoVanApi.sharedInstance;
                // The finally block clears updateCheckRunning on every path, including exceptions
                // from the network calls, so the flag never stays set.
                try {
                    // The network type is read once up front and used only in the log lines, so
                    // each line records which connection the check used.
                    String via = activity.getNetworkType();
                    VersionInfo info = UpdateChecker.fetchManifest();
                    // A null manifest means the fetch failed; UpdateChecker.lastSource, or
                    // "unknown" when it is null, is appended to the log.
                    if (info == null) {
                        String str = UpdateChecker.lastSource;
                        if (str == null) {
                            str = "unknown";
                        }
                        li.appendLog(activity, "UPDATE: fetchManifest null via " + via + " (" + str + ")");
                        // Without the interactive flag, failures are only logged. With it, each
                        // outcome posts its own MainActivityTask code: 6 for no manifest, 7 for
                        // latest, 8 for download failure, 9 for no install intent.
                        if (interactive) {
                            activity.runOnUiThread(new MainActivityTask(activity, 6));
                        }
                    } else if (info.versionCode <= 137) {
                        li.appendLog(activity, "UPDATE: on latest (" + info.versionName + ") via " + via);
                        if (interactive) {
                            activity.runOnUiThread(new MainActivityTask(activity, 7));
                        }
                    } else {
                        // A null file means the download or its SHA check failed, as the log line
                        // states.
                        File downloaded = UpdateChecker.downloadApk(activity, info);
                        if (downloaded == null) {
                            li.appendLog(activity, "UPDATE: download/SHA failed for " + info.versionName + " via " + via);
                            if (interactive) {
                                activity.runOnUiThread(new MainActivityTask(activity, 8));
                            }
                        } else {
                            Intent installer = UpdateChecker.createInstallIntent(activity, downloaded);
                            if (installer == null) {
                                li.appendLog(activity, "UPDATE: install intent null for " + info.versionName + " via " + via);
                                if (interactive) {
                                    activity.runOnUiThread(new MainActivityTask(activity, 9));
                                }
                            } else {
                                li.appendLog(activity, "UPDATE: " + info.versionName + " ready to install via " + via);
                                // This path posts TaskRunnable2 regardless of the interactive
                                // flag, so a ready update is offered even on a non-interactive
                                // check.
                                TaskRunnable2 taskRunnable2 = new TaskRunnable2(activity, info, activity, installer, 2);
                                activity.runOnUiThread(taskRunnable2);
                            }
                        }
                    }
                    // Returning from inside try still runs the finally block below before the
                    // method exits.
                    return;
                } finally {
                    activity.updateCheckRunning = false;
                }
            case 1:
                MainActivity activity2 = this.activity;
                boolean notice = this.relaunch;
                // accountRefreshing is cleared before the liveness check, so it resets even when
                // the activity is gone or no launch is wanted.
                activity2.accountRefreshing = false;
                if (!activity2.isFinishing() && !activity2.isDestroyed() && notice) {
                    Intent intent = new Intent(activity2, ChildLockActivity.class);
                    activity2.startActivity(intent);
                    // Passing 0 for both animations suppresses the transition for this launch.
                    activity2.overridePendingTransition(0, 0);
                    ObnoVanApi.sharedInstance.appendLog(activity2, "MAIN: launching ChildLockActivity");
                    return;
                }
                return;
            default:
                boolean rebuild = this.relaunch;
                MainActivity activity3 = this.activity;
                boolean z = false;
                boolean gatePassed2 = MainActivity.gatePassed;
                // True recreates the activity and skips the preference check entirely.
                if (rebuild) {
                    activity3.recreate();
                    return;
                }
                SharedPreferences sharedPreferences = activity3.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE);
                Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
                // The signed_out_notice flag is consumed on read: it is removed from obnovan_rules
                // here, so only the first prompt after it was set receives true.
                if (sharedPreferences.getBoolean("signed_out_notice", false)) {
                    z = true;
                    sharedPreferences.edit().remove("signed_out_notice").apply();
                }
                activity3.showSignInAgain(z);
                return;
        }
    }
}
