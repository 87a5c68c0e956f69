package app.ui;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.renroren.obnovan.AccountActivity;

/**
 * Holds the account form's views together for O1.d. It adds no behaviour; the fields are only
 * assigned here.
 */
public final class AuthViews implements O1.d {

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
}
