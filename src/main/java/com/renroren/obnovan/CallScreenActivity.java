/*
 * Runs the call screening settings screen. It checks whether the device can grant the call
 * screening role, shows the switch, mode rows and status text from stored preferences, and lists
 * recent screened calls. refreshUi rebuilds everything from SharedPreferences and AppUtils, and
 * onResume calls it, so changes made elsewhere show up when the user returns. Role checks go
 * through RoleChecker and are wrapped so that any throwable reads as "not held" or "not
 * available". requestRole sends the role request through roleLauncher, which is registered as a
 * field so it exists before the activity starts. Row taps and number actions are handled by
 * listener objects that receive this activity.
 */
package com.renroren.obnovan;

import app.listeners.CheckedChangeRouter;

import app.actions.CallbackRouter;
import app.actions.ScreenedCall;

import app.roles.RoleChecker;

import kotlin.ResultKt;

import kotlin.Result.Failure;
import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import android.app.role.RoleManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.materialswitch.MaterialSwitch;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.rules.AppUtils;

import app.ui.ModeClickListener;
import app.ui.NumberRuleClickListener;
import app.ui.OwnNumberWatcher;

public final class CallScreenActivity extends AppCompatActivity {
    public static final int DEFAULT_FLAGS = 0;
    /**
     * True only while refreshUi sets the switch from stored state, and false at all other times.
     */
    public boolean updatingSwitch;
    public final int activeColor = parseColor("");
    public final int inactiveColor = parseColor("");
    public final int dimColor = parseColor("");
    public final int blockColor = parseColor("");
    /**
     * registerForActivityResult has to run before the activity is started, which is why this is a
     * field initializer and not a call in onCreate. Results go to CallbackRouter with mode 12.
     */
    public final ActivityResultLauncher<Intent> roleLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new CallbackRouter(12, this));

    /**
     * Color.parseColor, except that a value it cannot read (the colours of this screen are blank)
     * gives grey instead of throwing, so the screen opens.
     */
    public static int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return Color.GRAY;
        }
    }

    /**
     * Returns false below API 29, when there is no RoleManager, or when RoleChecker throws. A
     * throwable is wrapped as a Kotlin Result failure and then mapped to false, so a failing check
     * reads as "role not held" and does not crash the screen.
     */
    public final boolean isRoleHeld() {
        if (Build.VERSION.SDK_INT < 29) {
            return false;
        }
        RoleManager roleManager = getRoleManager();
        if (roleManager == null) {
            return false;
        }
        Object obj;
        try {
            obj = RoleChecker.isRoleHeld(roleManager);
        } catch (Throwable th) {
            obj = ResultKt.createFailure(th);
        }
        // At this point obj is either the Boolean from RoleChecker or a Failure. The cast only
        // sees a Boolean because Failure is replaced by FALSE first.
        return (Boolean) (obj instanceof Failure ? Boolean.FALSE : obj);
    }

    /**
     * RoleManager exists only from API 29, so older devices get null, and every caller treats null
     * as "no role support".
     */
    public final RoleManager getRoleManager() {
        if (Build.VERSION.SDK_INT >= 29) {
            return getSystemService(RoleManager.class);
        }
        return null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_screen);
        findViewById(R.id.btnBack).setOnClickListener(new ModeClickListener(this, 4));
        findViewById(R.id.btnRoleSetup).setOnClickListener(new ModeClickListener(this, 5));
        ((MaterialSwitch) findViewById(R.id.swCalls)).setOnCheckedChangeListener(new CheckedChangeRouter(this, 1));
        findViewById(R.id.rowSilence).setOnClickListener(new ModeClickListener(this, 6));
        findViewById(R.id.rowBlock).setOnClickListener(new ModeClickListener(this, 0));
        findViewById(R.id.rowCareful).setOnClickListener(new ModeClickListener(this, 1));
        findViewById(R.id.rowBalanced).setOnClickListener(new ModeClickListener(this, 2));
        findViewById(R.id.rowStrict).setOnClickListener(new ModeClickListener(this, 3));
        ((EditText) findViewById(R.id.inputOwnNumber)).addTextChangedListener(new OwnNumberWatcher(this));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Redrawing on each resume picks up a role granted in system settings, or a rule changed
        // on another screen, without reopening the activity.
        refreshUi();
    }

    /**
     * Converts density-independent pixels to pixels for the current display, and the int cast
     * truncates. For example, 13dp at density 2.75 is 35.75, which becomes 35.
     */
    public final int dpToPx(float f4) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, f4, getResources().getDisplayMetrics());
    }

    /**
     * refreshUi passes the whole row id as iconId, so the entire row fades to 0.72 alpha when
     * inactive, while only the label's colour switches between activeColor and dimColor.
     */
    public final void setRowState(int iconId, int labelId, boolean isActive) {
        ((TextView) findViewById(labelId)).setTextColor(isActive ? this.activeColor : this.dimColor);
        findViewById(iconId).setAlpha(isActive ? 1.0f : 0.72f);
    }

    /**
     * Rebuilds the whole screen from stored state, and it is safe to call repeatedly because the
     * recent list is cleared before it is filled. The steps run in this order: switch state,
     * status line, own-number box, setup button and note visibility, row highlighting, today's
     * counters, then the recent calls list.
     */
    public final void refreshUi() {
        boolean supports = Build.VERSION.SDK_INT >= 29;
        boolean slotExists = isRoleAvailable();
        boolean roleHeld = isRoleHeld();
        // The stored "call_on" flag counts only when the role is held, so a saved true without the
        // role still shows the switch off and the "Not set up" status.
        boolean callEnabled = roleHeld && getSharedPreferences("obnovan_rules", MODE_PRIVATE).getBoolean("call_on", false);
        String screenMode = AppUtils.getCallMode(this);
        String strictness = AppUtils.getCallLevel(this);
        // The flag brackets only the two switch updates, so it is back to false before any other
        // view changes.
        this.updatingSwitch = true;
        ((MaterialSwitch) findViewById(R.id.swCalls)).setChecked(callEnabled);
        ((MaterialSwitch) findViewById(R.id.swCalls)).setEnabled(supports && slotExists);
        this.updatingSwitch = false;
        TextView textStatus = (TextView) findViewById(R.id.txtCallStatus);
        String str2;
        String strictnessName;
        // The first failing condition picks the message. For example, on API 30 with the slot
        // present, the role held and call_on false, the first three checks pass and the status
        // reads "Off — every call rings as normal".
        if (!supports) {
            str2 = "Needs Android 10 or newer — this phone cannot screen calls";
        } else if (!slotExists) {
            str2 = "This phone does not offer the call screening slot — its own call filter is the only option";
        } else if (!roleHeld) {
            str2 = "Not set up — Android needs to give ObnoVan the call screening slot";
        } else if (!callEnabled) {
            str2 = "Off — every call rings as normal";
        } else if (screenMode.equals("block")) {
            strictnessName = strictness.equals("") ? "careful" : strictness.equals("") ? "strict" : "balanced";
            str2 = "" + strictnessName + ", blocking what it flags";
        } else {
            strictnessName = strictness.equals("") ? "careful" : strictness.equals("") ? "strict" : "balanced";
            str2 = "" + strictnessName + ", silencing what it flags";
        }
        textStatus.setText(str2);
        TextView textStatus2 = textStatus;
        int color = this.activeColor;
        // The status text is tinted activeColor only when screening is actually on, so every
        // explanatory message above is shown in inactiveColor.
        int toneColor = callEnabled ? color : this.inactiveColor;
        textStatus2.setTextColor(toneColor);
        EditText ownNumberBox = (EditText) findViewById(R.id.inputOwnNumber);
        // The box is overwritten only when it lacks focus, so a refresh never replaces what the
        // user is typing. It is also only set when the text differs, because setText would fire
        // OwnNumberWatcher again.
        if (!ownNumberBox.hasFocus()) {
            String text = ownNumberBox.getText().toString();
            String ownNumber = AppUtils.getCallOwn(this);
            if (!Intrinsics.areEqual(text, ownNumber)) {
                ownNumberBox.setText(AppUtils.getCallOwn(this));
            }
        }
        int i = 8;
        // 8 is View.GONE and 0 is View.VISIBLE. The setup button shows only on API 29+ with the
        // slot present and the role not yet held, the one case where requestRole can do something.
        findViewById(R.id.btnRoleSetup).setVisibility((!supports || !slotExists || roleHeld) ? 8 : 0);
        View view = findViewById(R.id.roleHeldNote);
        if (roleHeld) {
            i = 0;
        }
        // The note is the mirror of the button: it is visible exactly when the role is held.
        view.setVisibility(i);
        setRowState(R.id.rowCareful, R.id.txtCareful, strictness.equals(""));
        setRowState(R.id.rowBalanced, R.id.txtBalanced, strictness.equals(""));
        setRowState(R.id.rowStrict, R.id.txtStrict, strictness.equals(""));
        setRowState(R.id.rowSilence, R.id.txtModeSilence, screenMode.equals("silence"));
        setRowState(R.id.rowBlock, R.id.txtModeBlock, screenMode.equals("block"));
        // Builds the daily summary from the two stored counters. For example, silenced 1 and
        // blocked 3 gives "Today: 1 silenced, 3 blocked.", while silenced 2 and blocked 0 gives
        // "Today: 2 silenced." with no comma.
        int blocked = AppUtils.getStat(this, "block");
        int silenced = AppUtils.getStat(this, "silence");
        TextView textToday = (TextView) findViewById(R.id.txtCallToday);
        boolean none = blocked == 0 && silenced == 0;
        if (none) {
            textToday.setText("Nothing stopped today.");
        } else {
            StringBuilder sb = new StringBuilder("Today: ");
            if (silenced > 0) {
                sb.append("" + silenced + " silenced");
            }
            if (silenced > 0 && blocked > 0) {
                sb.append(", ");
            }
            if (blocked > 0) {
                sb.append("" + blocked + " blocked");
            }
            sb.append(".");
            String str3 = sb.toString();
            textToday.setText(str3);
        }
        LinearLayout recentList = (LinearLayout) findViewById(R.id.listRecentCalls);
        // refreshUi runs on every resume, so without this clear the rows would be appended again
        // each time.
        recentList.removeAllViews();
        SharedPreferences prefs = getSharedPreferences("obnovan_rules", MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
        // call_recent holds ';'-separated entries. A missing or null value becomes "", which
        // splits to one blank piece that the filter below drops.
        String recent = prefs.getString("call_recent", "");
        String recent2 = recent == null ? "" : recent;
        Iterable lines = StringsKt.split(recent2, new String[]{";"}, false, 0);
        ArrayList nonEmpty = new ArrayList();
        for (Object element : lines) {
            // Blank pieces, such as the one left by a trailing ';', are removed before parsing.
            if (!StringsKt.isBlank((String) element)) {
                nonEmpty.add(element);
            }
        }
        // each entry is stored as at|number|verdict|reason
        ArrayList<ScreenedCall> entries = new ArrayList<>();
        // An entry is skipped when its first field is missing or is not a long, or when it has no
        // number field. Missing verdict or reason fields become "". For example, "abc|555" is
        // dropped, while "42|555" gives at 42, number "555", and an empty verdict and reason.
        for (Object line : nonEmpty) {
            List fields = StringsKt.split((String) line, new String[]{"|"}, false, 0);
            ScreenedCall screenedCall = null;
            String atStr = (String) CollectionsKt.getOrNull(fields, 0);
            if (atStr != null) {
                Long atVal = StringsKt.toLongOrNull(atStr);
                if (atVal != null) {
                    long at = atVal;
                    String numberStr = (String) CollectionsKt.getOrNull(fields, 1);
                    if (numberStr != null) {
                        String verdictStr = (String) CollectionsKt.getOrNull(fields, 2);
                        String reasonStr = (String) CollectionsKt.getOrNull(fields, 3);
                        screenedCall = new ScreenedCall(at, numberStr, verdictStr == null ? "" : verdictStr, reasonStr == null ? "" : reasonStr);
                    }
                }
            }
            if (screenedCall != null) {
                entries.add(screenedCall);
            }
        }
        // The "no calls" text is shown only when no entry survived parsing, so a stored string of
        // only malformed entries still shows it.
        findViewById(R.id.txtNoCalls).setVisibility(entries.isEmpty() ? 0 : 8);
        // These sets decide which action pill each row gets below.
        Set allowed = AppUtils.getCallAllow(this);
        Set reported = AppUtils.getCallBad(this);
        SimpleDateFormat sdf = new SimpleDateFormat("", Locale.US);
        for (ScreenedCall call : entries) {
            long at2 = call.at;
            String number = call.number;
            long timeAt = at2;
            // hex holds the verdict. "block" and "silence" choose the wording and colour, and any
            // other value, including "", is shown as let through.
            String hex = call.verdict;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(getDrawable(R.drawable.bg_row));
            row.setPadding(dpToPx(13.0f), dpToPx(11.0f), dpToPx(13.0f), dpToPx(11.0f));
            LinearLayout body = new LinearLayout(this);
            body.setOrientation(LinearLayout.VERTICAL);
            TextView textNumber = new TextView(this);
            String formatted = number;
            // Only exactly ten characters are grouped; for example "5551234567" becomes "(555)
            // 123-4567". Any other length is shown as stored.
            if (number.length() == 10) {
                String firstChars = StringsKt.take(number, 3);
                String substring = number.substring(3, 6);
                Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                String lastChars = StringsKt.takeLast(number, 4);
                formatted = "(" + firstChars + ") " + substring + "-" + lastChars;
            }
            textNumber.setText(formatted);
            textNumber.setTextColor(this.dimColor);
            textNumber.setTextSize(13.5f);
            textNumber.setTypeface(Typeface.MONOSPACE);
            body.addView(textNumber);
            TextView textInfo = new TextView(this);
            String wording = hex.equals("block") ? "blocked" : hex.equals("silence") ? "silenced" : "let through";
            String reasonCode = call.reason;
            String detail = "";
            String when;
            // Reason codes not listed here leave detail empty, so the line shows only the wording
            // and the time.
            switch (reasonCode) {
                case "invalid":
                    detail = "Not a dialable number";
                    break;
                case "reported":
                    detail = "Reported by a ObnoVan phone";
                    break;
                case "strict":
                    detail = "Not in your contacts";
                    break;
                case "repeat":
                    detail = "Kept ringing today";
                    break;
                case "impersonated":
                    detail = "Caller could not be verified";
                    break;
                case "neighbour":
                    detail = "Pretending to be a local number";
                    break;
            }
            boolean noReason = detail.length() == 0;
            if (noReason) {
                when = wording + "" + sdf.format(new Date(timeAt));
            } else {
                when = wording + "" + detail + "" + sdf.format(new Date(timeAt));
            }
            textInfo.setText(when);
            int infoColor = hex.equals("block") ? this.blockColor : hex.equals("silence") ? parseColor("") : this.inactiveColor;
            textInfo.setTextColor(infoColor);
            textInfo.setTextSize(10.5f);
            body.addView(textInfo);
            // Width 0 with weight 1 lets the text column take all the space left over, while the
            // action pill keeps its natural width. -2 is WRAP_CONTENT.
            row.addView(body, new LinearLayout.LayoutParams(0, -2, 1.0f));
            TextView action = new TextView(this);
            action.setTextSize(11.0f);
            action.setClickable(true);
            action.setPadding(dpToPx(10.0f), dpToPx(6.0f), dpToPx(10.0f), dpToPx(6.0f));
            String markText;
            int markColor;
            Drawable pill;
            // The reported set is checked before the allowed set, so a number in both shows "Not
            // spam". Each branch gives NumberRuleClickListener the number and a different mode
            // value (0, 1 or 2).
            if (reported.contains(number)) {
                markText = "Not spam";
                markColor = this.inactiveColor;
                pill = getDrawable(R.drawable.bg_pill);
                action.setText(markText);
                action.setTextColor(markColor);
                action.setBackground(pill);
                action.setOnClickListener(new NumberRuleClickListener(this, number, 0));
            } else if (allowed.contains(number)) {
                markText = "Allowed";
                markColor = this.activeColor;
                pill = getDrawable(R.drawable.bg_pill_allowed);
                action.setText(markText);
                action.setTextColor(markColor);
                action.setBackground(pill);
                action.setOnClickListener(new NumberRuleClickListener(this, number, 1));
            } else {
                markText = "Report spam";
                markColor = parseColor("");
                pill = getDrawable(R.drawable.bg_pill);
                action.setText(markText);
                action.setTextColor(markColor);
                action.setBackground(pill);
                action.setOnClickListener(new NumberRuleClickListener(this, number, 2));
            }
            row.addView(action);
            // Each row gets a 7dp bottom margin so the rows sit apart in the vertical list.
            LinearLayout.LayoutParams itemGap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            itemGap.bottomMargin = dpToPx(7.0f);
            recentList.addView(row, itemGap);
        }
    }

    /**
     * Does nothing below API 29, without a RoleManager, or when the slot is unavailable, which
     * matches when refreshUi shows the setup button. If building or launching the request intent
     * throws, the failure is caught and the status line points to the manual settings path
     * instead. The next refreshUi replaces that message.
     */
    public final void requestRole() {
        Object obj;
        if (Build.VERSION.SDK_INT >= 29) {
            RoleManager roleManager = getRoleManager();
            if (roleManager == null) {
                return;
            }
            if (!isRoleAvailable()) {
                return;
            }
            try {
                Intent intent = RoleChecker.createRequestRoleIntent(roleManager);
                Intrinsics.checkNotNullExpressionValue(intent, "createRequestRoleIntent(...)");
                this.roleLauncher.launch(intent);
                obj = Unit.INSTANCE;
            } catch (Throwable th) {
                Object obj2 = ResultKt.createFailure(th);
                obj = obj2;
            }
            if (obj instanceof Failure) {
                ((TextView) findViewById(R.id.txtCallStatus)).setText("Android would not open the role request. Grant it in Settings → Apps → Default apps → Call screening.");
            }
        }
    }

    /**
     * This follows the same guard-and-wrap pattern as isRoleHeld: API below 29, no RoleManager, or
     * a throwable from RoleChecker all give false.
     */
    public final boolean isRoleAvailable() {
        if (Build.VERSION.SDK_INT < 29) {
            return false;
        }
        RoleManager roleManager = getRoleManager();
        if (roleManager == null) {
            return false;
        }
        Object obj;
        try {
            obj = RoleChecker.isRoleAvailable(roleManager);
        } catch (Throwable th) {
            obj = ResultKt.createFailure(th);
        }
        return (Boolean) (obj instanceof Failure ? Boolean.FALSE : obj);
    }
}
