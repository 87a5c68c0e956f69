/*
 * Click listener shared by two screens and chosen by kind, with loosely typed fields cast per
 * kind. Kind 0 submits the account form: it reads the tab to pick the mode, validates the fields,
 * disables the button and starts an AuthRequest on a new thread, which later re-enables the button
 * through AuthResultRunnable. Any other kind toggles one site category in RulesActivity. The first
 * click fills the category's list with a row per site, and every click flips that category's entry
 * in expandedCategories and shows or hides the list to match.
 */
package app.ui;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.renroren.obnovan.AccountActivity;
import com.renroren.obnovan.R;
import com.renroren.obnovan.RulesActivity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class ClickHandler implements View.OnClickListener {

    /**
     * Selects the branch in onClick: 0 for the account form, any other value for a rules category.
     */
    public final int kind;
    public final KeyEvent.Callback callback;
    public final Object primary;
    public final ViewGroup group;
    public final View view;
    public final Object secondary;
    public final Object tertiary;

    public ClickHandler(KeyEvent.Callback callback, Object primary, ViewGroup group, View view, Object secondary, Object tertiary, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.primary = primary;
        this.group = group;
        this.view = view;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }

    @Override
    public final void onClick(View v) {
        int kind = this.kind;
        int visibility = View.GONE;
        Object tertiary = this.tertiary;
        Object secondary = this.secondary;
        View view = this.view;
        ViewGroup group = this.group;
        Object primary = this.primary;
        KeyEvent.Callback callback = this.callback;
        switch (kind) {
            case 0:
                MaterialButton submitButton = (MaterialButton) callback;
                TextView errorView = (TextView) primary;
                TabLayout tabLayout = (TabLayout) group;
                EditText emailInput = (EditText) view;
                EditText passwordInput = (EditText) secondary;
                AccountActivity accountActivity = (AccountActivity) tertiary;
                int defaultPosition = AccountActivity.DEFAULT_POSITION;
                // Disabling first prevents a second request while this one is pending; every
                // validation failure below re-enables it.
                submitButton.setEnabled(false);
                errorView.setText("");
                int selectedTabPosition = tabLayout.getSelectedTabPosition();
                // Tab 0 gives "login", tab 1 "signup" and any other position "join", the same
                // split AuthViews uses to choose the visible fields.
                String mode = selectedTabPosition != 0 ? selectedTabPosition != 1 ? "join" : "signup" : "login";
                String email = StringsKt.trim(emailInput.getText().toString()).toString();
                String password = passwordInput.getText().toString();
                // The phone number is read from the pwWrap view, which AuthViews shows only on the
                // signup tab.
                String phone = StringsKt.trim(((EditText) accountActivity.findViewById(R.id.pwWrap)).getText().toString()).toString();
                // Spaces and dashes are stripped and letters upper-cased, so "ab12-cd34" becomes
                // "AB12CD34", 8 characters.
                String familyCode = StringsKt.replace(StringsKt.replace(((EditText) accountActivity.findViewById(R.id.familyInput)).getText().toString(), " ", "", false), "-", "", false).toUpperCase(Locale.ROOT);
                // Outside join, email and password are required, and signup also needs a phone;
                // the startsWith "log" test is true only for login. Join skips these checks and
                // depends on the family code alone.
                if (!mode.equals("join") && (email.length() == 0 || password.length() == 0 || (!StringsKt.startsWith(mode, "log", false) && phone.length() == 0))) {
                    errorView.setText("Fill in all fields.");
                    submitButton.setEnabled(true);
                    return;
                }
                // For example a 5-character password such as "12345" stops here, while "123456"
                // passes.
                if (mode.equals("signup") && password.length() < 6) {
                    errorView.setText("Password must be at least 6 characters.");
                    submitButton.setEnabled(true);
                    return;
                }
                // Login and signup always pass this test; join goes ahead only with exactly 8
                // characters after cleanup. The thread starts at once and is not a daemon.
                if (!mode.equals("join") || familyCode.length() == 8) {
                    ThreadsKt.thread(true, false, null, null, -1, new AuthRequest(mode, accountActivity, email, password, familyCode, phone, submitButton, errorView));
                    return;
                } else {
                    errorView.setText("Type the 8-character family code from the parent's app.");
                    submitButton.setEnabled(true);
                    return;
                }
            default:
                RulesActivity rulesActivity = (RulesActivity) callback;
                LinkedHashMap expandedMap = rulesActivity.expandedCategories;
                String category = (String) primary;
                LinearLayout siteList = (LinearLayout) group;
                ImageView arrowView = (ImageView) view;
                Ref.BooleanRef loadedRef = (Ref.BooleanRef) secondary;
                List sites = (List) tertiary;
                int defaultValue = RulesActivity.DEFAULT_VALUE;
                // loadedRef is shared across clicks on the same category, so rows are built only
                // on the first click and later clicks just toggle visibility.
                if (!loadedRef.element) {
                    loadedRef.element = true;
                    // An empty site list gets a single muted placeholder line instead of rows.
                    if (sites.isEmpty()) {
                        TextView emptyView = new TextView(rulesActivity);
                        emptyView.setText("No sites in this category yet");
                        emptyView.setTextColor(ContextCompat.getColor(rulesActivity, R.color.muted));
                        emptyView.setTextSize(13.0f);
                        emptyView.setPadding(rulesActivity.dp(16), rulesActivity.dp(8), rulesActivity.dp(8), rulesActivity.dp(8));
                        siteList.addView(emptyView);
                    } else {
                        Iterator it = sites.iterator();
                        while (it.hasNext()) {
                            String site = (String) it.next();
                            LinearLayout row = new LinearLayout(rulesActivity);
                            row.setOrientation(LinearLayout.HORIZONTAL);
                            row.setGravity(Gravity.CENTER_VERTICAL);
                            row.setPadding(rulesActivity.dp(20), rulesActivity.dp(7), rulesActivity.dp(10), rulesActivity.dp(7));
                            // An unblocked site is shown muted with the approve label, a blocked
                            // one in normal text with the remove label; SiteToggleListener gets
                            // the button and text view so it can restyle them in place.
                            boolean isUnblocked = app.rules.AppUtils.isSiteUnblocked(rulesActivity, site);
                            TextView siteView = new TextView(rulesActivity);
                            siteView.setText(site);
                            siteView.setTextColor(isUnblocked ? ContextCompat.getColor(rulesActivity, R.color.muted) : ContextCompat.getColor(rulesActivity, R.color.text));
                            siteView.setTextSize(13.0f);
                            siteView.setTypeface(Typeface.MONOSPACE);
                            // Width 0 with weight 1 lets the site name fill the space left of the
                            // button; -2 is WRAP_CONTENT for the height.
                            siteView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
                            MaterialButton actionButton = new MaterialButton(rulesActivity, null);
                            actionButton.setText(rulesActivity.getString(isUnblocked ? R.string.btn_approve : R.string.btn_remove));
                            actionButton.setInsetTop(0);
                            actionButton.setInsetBottom(0);
                            actionButton.setMinHeight(0);
                            actionButton.setAllCaps(false);
                            actionButton.setTextSize(12.0f);
                            RulesActivity.styleButton(rulesActivity, actionButton, isUnblocked);
                            actionButton.setOnClickListener(new SiteToggleListener(rulesActivity, site, actionButton, siteView, category));
                            row.addView(siteView);
                            row.addView(actionButton);
                            siteList.addView(row);
                        }
                    }
                }
                // A category with no map entry counts as collapsed, so its first click expands it.
                boolean expanded = Intrinsics.areEqual(expandedMap.get(category), Boolean.TRUE);
                expandedMap.put(category, Boolean.valueOf(!expanded));
                if (!expanded) {
                    visibility = View.VISIBLE;
                }
                siteList.setVisibility(visibility);
                // An expanded list shows the arrow rotated 180 degrees; collapsing turns it back
                // to 0.
                arrowView.setRotation(expanded ? 0.0f : 180.0f);
                return;
        }
    }
}
