package app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.renroren.obnovan.AccountActivity;
import com.renroren.obnovan.R;

/**
 * Tab listener of the account form. The selected tab picks the fields shown and the button text:
 * tab 0 signs in, tab 1 creates an account and any other tab joins a family, as ClickHandler kind 0
 * reads them.
 */
public final class AuthViews implements TabLayout.OnTabSelectedListener {

    public final LinearLayout firstGroup;
    public final LinearLayout secondGroup;
    public final EditText firstField;
    public final EditText secondField;
    public final TextView firstLabel;
    public final TextView secondLabel;
    public final MaterialButton button;
    public final AccountActivity activity;
    public final TextView message;

    public AuthViews(LinearLayout firstGroup, LinearLayout secondGroup, EditText firstField, EditText secondField, TextView firstLabel, TextView secondLabel, MaterialButton button, AccountActivity activity, TextView message) {
        this.firstGroup = firstGroup;
        this.secondGroup = secondGroup;
        this.firstField = firstField;
        this.secondField = secondField;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
        this.button = button;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        boolean join = position != 0 && position != 1;
        // The first group holds email and password, the second the family code. The phone field
        // is asked for only when creating an account, the forgot-password link only when signing
        // in.
        this.firstGroup.setVisibility(join ? View.GONE : View.VISIBLE);
        this.secondGroup.setVisibility(join ? View.VISIBLE : View.GONE);
        this.activity.findViewById(R.id.pwWrap).setVisibility(position == 1 ? View.VISIBLE : View.GONE);
        this.firstLabel.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        this.secondField.setHint(position == 1 ? "Password (at least 6 characters)" : "Password");
        this.secondLabel.setText(position == 0 ? "Sign in to your ObnoVan account."
                : position == 1 ? "Create an account — the free trial starts right away."
                : "Type the 8-character family code from the parent's app.");
        this.button.setText(position == 0 ? "Sign in" : position == 1 ? "Create account" : "Join family");
        // A message left from the other tab no longer applies.
        this.message.setText("");
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
    }
}
