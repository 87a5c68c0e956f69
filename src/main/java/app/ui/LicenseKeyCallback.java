package app.ui;

import android.app.Activity;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.renroren.obnovan.PaywallActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Result callback for a license-key activation.
 *
 * It re-enables the button; on success it sets RESULT_OK and closes the
 * Activity, otherwise it shows the returned message or a default one.
 */
public final class LicenseKeyCallback implements Function2 {

    public final MaterialButton button;
    public final PaywallActivity activity;

    public LicenseKeyCallback(MaterialButton materialButton, PaywallActivity paywallActivity) {
        this.button = materialButton;
        this.activity = paywallActivity;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // obj is whether the key was accepted, and obj2 is an optional message.
        boolean valid = ((Boolean) obj).booleanValue();
        String str = (String) obj2;
        int i = PaywallActivity.DEFAULT_FLAGS;
        MaterialButton materialButton = this.button;
        // The button is restored in both outcomes, so a rejected key can be retried.
        materialButton.setEnabled(true);
        materialButton.setText("Activate license key");
        Activity activity = this.activity;
        if (valid) {
            Toast.makeText(activity, "Thanks! ObnoVan is yours forever.", 0).show();
            // -1 is Activity.RESULT_OK, which tells the caller the activation succeeded.
            activity.setResult(-1);
            activity.finish();
        } else {
            // A null message falls back to the default rejection text.
            if (str == null) {
                str = "That key was not accepted";
            }
            Toast.makeText(activity, str, 1).show();
        }
        return Unit.INSTANCE;
    }
}
