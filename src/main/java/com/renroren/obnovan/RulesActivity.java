/*
 * Builds and drives the rules screen: switches for blocking apps, sites and ads, one expandable
 * card per domain category, a list of custom sites, and status rows for the DNS filter and
 * app-lock services. onCreate wires the screen: it loads saved preferences into the three top
 * switches, builds the category cards in the insertion order of the categories map, registers each
 * card's count label in countLabels, then builds the custom-site list and reads the services'
 * status. A category's on/off state is always read through the getter stored first in its
 * categories pair, so the card switch and the "(off)" label agree. Listeners are built with this
 * activity plus a selector number or the relevant views, and onResume re-reads service status each
 * time the screen returns.
 */
package com.renroren.obnovan;

import app.actions.BlockedDomains;
import app.actions.CallbackRouter;
import app.actions.DispatchRunnable;
import app.actions.ObnoVanApi;
import app.actions.RuleFunction;

import app.callbacks.CategorySetter;

import app.rules.AppUtils;

import app.ui.ActionClickListener;
import app.ui.AppListAdapter;
import app.ui.ClickHandler;
import app.ui.ItemClickListener;
import app.ui.PinDialogListener;
import app.ui.RuleSwitchListener;
import app.ui.RulesClickListener;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Ref;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroren.obnovan.vpn.FilterStopper;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.renroren.obnovan.vpn.AdVpnService;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RulesActivity extends AppCompatActivity {

    public static final int DEFAULT_VALUE = 0;
    public static final int flags = 0;

    public LinearLayout catContainer;
    public LinearLayout siteList;
    public AppListAdapter appListAdapter;
    /**
     * Registered in a field initializer so registration happens before the activity reaches
     * STARTED, which the Activity Result API requires; results go to a CallbackRouter built with
     * selector 13 and this activity.
     */
    public final ActivityResultLauncher<Intent> vpnConsentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new CallbackRouter(13, this));
    public final LinkedHashMap expandedCategories = new LinkedHashMap<>();
    /**
     * Category key to its count TextView; cleared and refilled in onCreate so a rebuild never
     * keeps labels of views that were removed.
     */
    public final LinkedHashMap countLabels = new LinkedHashMap<>();
    // Category key -> pair of (enabled getter, enabled setter)
    public final LinkedHashMap categories;
    // Category key -> title string resource
    public final Object categoryTitleRes;

    /**
     * A LinkedHashMap keeps insertion order, so onCreate lays the cards out as SOCIAL, VIDEO,
     * GAMBLING, DATING.
     */
    public RulesActivity() {
        Pair[] categoryPairs = new Pair[4];
        Pair social = new Pair(new RuleFunction(10), new CategorySetter(5));
        categoryPairs[0] = new Pair("SOCIAL", social);
        Pair video = new Pair(new RuleFunction(7), new CategorySetter(2));
        categoryPairs[1] = new Pair("VIDEO", video);
        Pair gambling = new Pair(new RuleFunction(8), new CategorySetter(3));
        categoryPairs[2] = new Pair("GAMBLING", gambling);
        Pair dating = new Pair(new RuleFunction(9), new CategorySetter(4));
        categoryPairs[3] = new Pair("DATING", dating);
        // mapCapacity(4) sizes the map so the four entries fit without a resize.
        LinkedHashMap map = new LinkedHashMap<>(MapsKt.mapCapacity(4));
        MapsKt.putAll(map, categoryPairs);
        categories = map;
        Pair[] titlePairs = new Pair[4];
        Integer socialTitle = R.string.rules_cat_social;
        titlePairs[0] = new Pair("SOCIAL", socialTitle);
        Integer videoTitle = R.string.rules_cat_video;
        titlePairs[1] = new Pair("VIDEO", videoTitle);
        Integer gamblingTitle = R.string.rules_cat_gambling;
        titlePairs[2] = new Pair("GAMBLING", gamblingTitle);
        Integer datingTitle = R.string.rules_cat_dating;
        titlePairs[3] = new Pair("DATING", datingTitle);
        // Any category key missing here makes onCreate fall back to the rules_cat_other title.
        categoryTitleRes = MapsKt.mapOf(titlePairs);
    }

    /**
     * Ties the category cards to the sites switch: unchecked gives the container alpha 0.35 and
     * setEnabled(false), checked restores alpha 1.0 and enables it; the three icon frames are
     * refreshed either way.
     */
    public static final void applyCategoryEnabled(SwitchCompat sitesSwitch, SwitchCompat appsSwitch, SwitchCompat adsSwitch, RulesActivity activity) {
        boolean checked = sitesSwitch.isChecked();
        View container = activity.catContainer;
        container.setAlpha(checked ? 1.0F : 0.35F);
        View container2 = activity.catContainer;
        container2.setEnabled(checked);
        setIconBackground(appsSwitch, sitesSwitch, adsSwitch, activity);
    }

    /**
     * Parameter order is apps, sites, ads, unlike applyCategoryEnabled which takes sites first;
     * each switch's checked state picks the on or off background of its frame.
     */
    public static final void setIconBackground(SwitchCompat appsSwitch, SwitchCompat sitesSwitch, SwitchCompat adsSwitch, RulesActivity activity) {
        setIconState(activity, R.id.frameApps, appsSwitch.isChecked());
        setIconState(activity, R.id.frameSites, sitesSwitch.isChecked());
        setIconState(activity, R.id.frameAds, adsSwitch.isChecked());
    }

    /**
     * frameId must name a FrameLayout in the current layout, otherwise the cast or the call fails.
     */
    public static final void setIconState(RulesActivity activity, int frameId, boolean active) {
        ((FrameLayout) activity.findViewById(frameId)).setBackgroundResource(active ? R.drawable.bg_icon_on : R.drawable.bg_icon_off);
    }

    public static EditText createPinField(RulesActivity activity, String hint) {
        EditText field = new EditText(activity);
        field.setHint(hint);
        // Numeric keyboard with password masking, so entered digits are hidden.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        try {
            // 1 is View.IMPORTANT_FOR_AUTOFILL_YES, which marks the field for the autofill
            // service.
            field.setImportantForAutofill(1);
        } catch (Throwable e) {
            // Autofill hints are not available on every platform version.
        }
        return field;
    }

    /**
     * ColorStateList.valueOf(0) is fully transparent, so the outlined style shows no fill and only
     * muted text; the filled style uses the accent colour with on_accent text.
     */
    public static void styleButton(RulesActivity activity, MaterialButton button, boolean outlined) {
        if (outlined) {
            button.setBackgroundTintList(ColorStateList.valueOf(0));
            button.setTextColor(ContextCompat.getColor(activity, R.color.muted));
            return;
        }
        button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.accent)));
        button.setTextColor(ContextCompat.getColor(activity, R.color.on_accent));
    }

    /**
     * The OK listener receives onPin, selector 3 and the field itself; Cancel has no listener and
     * only dismisses the dialog.
     */
    public final void askPin(String title, Function1 onPin) {
        EditText field = createPinField(this, "PIN");
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(title).setView(field)
                .setPositiveButton("OK", new ActionClickListener(onPin, 3, field)).setNegativeButton("Cancel", null).show();
    }

    /**
     * The hint advertises a minimum of four digits; the Save listener is handed the field and this
     * activity.
     */
    public final void showSetPinDialog() {
        EditText field = createPinField(this, "New PIN (4+ digits)");
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("Set app-lock PIN").setView(field)
                .setPositiveButton("Save", new PinDialogListener(field, this)).setNegativeButton("Cancel", null).show();
    }

    /**
     * Text precedence: running shows "on — blocking"; otherwise a non-null statusText is appended,
     * e.g. statusText "no network" gives "Filter: off — no network". The service switches use
     * click listeners, so setChecked here does not re-trigger them.
     */
    public final void refreshStatus() {
        boolean filterRunning = AdVpnService.isRunning;
        String statusText = AdVpnService.statusText;
        ((TextView) findViewById(R.id.txtFilterStatus))
                .setText(filterRunning ? "Filter: on \u2014 blocking" : statusText != null ? "Filter: off \u2014 ".concat(statusText) : "Filter: off");
        ((MaterialSwitch) findViewById(R.id.swFilter)).setChecked(filterRunning);
        boolean blockerRunning = BlockerService.isRunning;
        ((TextView) findViewById(R.id.txtBlockerStatus)).setText(blockerRunning ? "App blocking: on" : "App blocking: off");
        ((MaterialSwitch) findViewById(R.id.swBlocker)).setChecked(blockerRunning);
    }

    /**
     * Clears and rebuilds every row, so calling it after a site is added or removed leaves no
     * stale rows.
     */
    public final void rebuildSiteList() {
        ViewGroup listView = siteList;
        listView.removeAllViews();
        // toList copies the stored sites into a list, so the loop works on a snapshot.
        List domains = CollectionsKt.toList(AppUtils.getCustomSites(this));
        // With no custom sites a single muted placeholder line is shown and no rows are built.
        if (domains.isEmpty()) {
            ViewGroup emptyParent = siteList;
            TextView textView = new TextView(this);
            textView.setText(getString(R.string.rules_no_custom_sites));
            textView.setTextColor(ContextCompat.getColor(this, R.color.muted));
            textView.setTextSize(13.0F);
            textView.setPadding(dp(14), dp(12), dp(14), dp(12));
            emptyParent.addView(textView);
            return;
        }
        for (String domain : (List<String>) domains) {
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setGravity(Gravity.CENTER_VERTICAL);
            linearLayout.setPadding(dp(14), dp(7), dp(10), dp(7));
            TextView textView2 = new TextView(this);
            textView2.setText(domain);
            textView2.setTextColor(ContextCompat.getColor(this, R.color.text));
            textView2.setTextSize(13.0F);
            textView2.setTypeface(Typeface.MONOSPACE);
            // Width 0 with weight 1 makes the domain text take all space the remove button leaves;
            // -2 is WRAP_CONTENT height.
            textView2.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
            MaterialButton materialButton = new MaterialButton(this, null);
            materialButton.setText("\u2715");
            materialButton.setInsetTop(0);
            materialButton.setInsetBottom(0);
            materialButton.setMinHeight(0);
            materialButton.setTextSize(14.0F);
            materialButton.setTextColor(ContextCompat.getColor(this, R.color.danger));
            // The remove button's listener gets selector 2 and this row's domain.
            materialButton.setOnClickListener(new ItemClickListener(this, 2, domain));
            linearLayout.addView(textView2);
            linearLayout.addView(materialButton);
            ViewGroup parent = siteList;
            parent.addView(linearLayout);
        }
    }

    /**
     * appLock picks between the two fixed explanations; the dialog has no action beyond
     * dismissing.
     */
    public final void showInfo(boolean appLock) {
        String title;
        String message;
        if (appLock) {
            title = "App lock";
            message = "Locks the apps you choose behind your PIN, so they can't just be opened.\n\nWhen a locked app is opened, ObnoVan puts a block screen over it. Entering your PIN lets that app through until you leave it.\n\nWhich apps are locked is set in the \"Blocked apps\" list below.\n\nThe first time you switch it on, Android asks for two permissions:\n\u2022 Usage access \u2014 so ObnoVan can tell which app was just opened.\n\u2022 Display over other apps \u2014 so it can put the block screen on top.\n\nUse the switch on the right to turn the app lock on or off.";
        } else {
            title = "Web filter";
            message = "Blocks the websites and apps you've chosen, on this phone.\n\nIt filters DNS locally using Android's VPN service \u2014 nothing is sent to a remote VPN server, and none of your browsing leaves the phone.\n\nWhat gets blocked is set in this screen.\n\nIt has to stay switched on to work, and Android shows a small key icon in the status bar while it's running. Use the switch on the right to turn it on or off.";
        }
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("Got it", null).show();
    }

    /**
     * Counts the entries of list missing from the unblocked set, e.g. 10 domains with 3 unblocked
     * gives "  ·  7/10 blocked", plus " (off)" when the category getter returns false.
     */
    public final void updateCountLabel(String str, TextView textView, List list) {
        Set unblocked = AppUtils.getUnblockedSites(this);
        int blocked = 0;
        for (Object o : list) {
            if (!unblocked.contains((String) o)) {
                blocked++;
            }
        }
        // str must be a key of categories; otherwise get returns null and this line throws.
        boolean zBooleanValue = (Boolean) ((Function1) ((Pair) categories.get(str)).getFirst()).invoke(this);
        StringBuilder sb = new StringBuilder();
        sb.append("  \u00b7  ").append(blocked).append("/");
        sb.append(list.size()).append(" blocked");
        sb.append(zBooleanValue ? "" : " (off)");
        textView.setText(sb.toString());
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        // Called after super so the exit plays no animation, matching the zero transition set in
        // onCreate.
        overridePendingTransition(0, 0);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_rules);
        // catContainer and siteList must be assigned before applyCategoryEnabled and
        // rebuildSiteList, which dereference them.
        View viewFindViewById = findViewById(R.id.catContainer);
        this.catContainer = (LinearLayout) viewFindViewById;
        View viewFindViewById2 = findViewById(R.id.rules_site_list);
        this.siteList = (LinearLayout) viewFindViewById2;
        ((ImageButton) findViewById(R.id.btnBack)).setOnClickListener(new RulesClickListener(this, 0));
        ((ImageButton) findViewById(R.id.btnVpnWarn)).setOnClickListener(new RulesClickListener(this, 3));
        SwitchCompat appsSwitch = (SwitchCompat) findViewById(R.id.swApps);
        SwitchCompat sitesSwitch = (SwitchCompat) findViewById(R.id.rules_block_sites);
        SwitchCompat adsSwitch = (SwitchCompat) findViewById(R.id.rules_block_ads);
        // The apps switch has no stored flag: it is on exactly when the blocked-app set is
        // non-empty.
        appsSwitch.setChecked(!AppUtils.getBlockedApps(this).isEmpty());
        SharedPreferences sp = AppUtils.getPrefs(this);
        // With nothing stored, site blocking defaults to on and ad blocking to off.
        sitesSwitch.setChecked(sp.getBoolean("block_sites", true));
        SharedPreferences sp2 = AppUtils.getPrefs(this);
        adsSwitch.setChecked(sp2.getBoolean("block_ads", false));
        // Listeners are attached only after the initial setChecked calls, so loading saved state
        // does not fire them.
        sitesSwitch.setOnCheckedChangeListener(new RuleSwitchListener(sitesSwitch, appsSwitch, adsSwitch, this));
        appsSwitch.setOnCheckedChangeListener(new RuleSwitchListener(appsSwitch, sitesSwitch, adsSwitch, this, 1));
        adsSwitch.setOnCheckedChangeListener(new RuleSwitchListener(appsSwitch, sitesSwitch, adsSwitch, this, 2));
        applyCategoryEnabled(sitesSwitch, appsSwitch, adsSwitch, this);
        ViewGroup viewGroup = catContainer;
        // Clears the container and the label map together so cards and countLabels stay in step.
        viewGroup.removeAllViews();
        LinkedHashMap labels = countLabels;
        labels.clear();
        LinkedHashMap linkedHashMap = this.categories;
        boolean first = true;
        for (String catId : (Iterable<String>) linkedHashMap.keySet()) {
            // The first flag puts a divider between cards but not before the first, so four
            // categories give three dividers.
            if (!first) {
                ViewGroup dividerParent = catContainer;
                View divider = new View(this);
                divider.setBackgroundColor(ContextCompat.getColor(this, R.color.divider));
                divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
                dividerParent.addView(divider);
            }
            ViewGroup parent = catContainer;
            // The same domain list is shared by the count label, the card switch listener and the
            // expand handler.
            List list = CollectionsKt.toList(BlockedDomains.getCategoryDomains(catId));
            Integer titleRes = (Integer) ((Map) categoryTitleRes).get(catId);
            String title = getString(titleRes != null ? titleRes.intValue() : R.string.rules_cat_other);
            Function1 isEnabled = (Function1) ((Pair) linkedHashMap.get(catId)).getFirst();
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cardParams.bottomMargin = dp(9);
            linearLayout.setLayoutParams(cardParams);
            int iconRes;
            // Keys without a dedicated icon get ic_cat_other.
            switch (catId) {
                case "SOCIAL":
                    iconRes = R.drawable.ic_cat_social;
                    break;
                case "GAMBLING":
                    iconRes = R.drawable.ic_cat_gambling;
                    break;
                case "VIDEO":
                    iconRes = R.drawable.ic_cat_video;
                    break;
                case "DATING":
                    iconRes = R.drawable.ic_cat_dating;
                    break;
                default:
                    iconRes = R.drawable.ic_cat_other;
                    break;
            }
            LinearLayout linearLayout2 = new LinearLayout(this);
            linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout2.setGravity(Gravity.CENTER_VERTICAL);
            linearLayout2.setPadding(dp(13), dp(13), dp(13), dp(13));
            linearLayout2.setClickable(true);
            linearLayout2.setFocusable(true);
            linearLayout2.setBackground(AppCompatResources.getDrawable(this, R.drawable.bg_row));
            FrameLayout iconFrame = new FrameLayout(this);
            iconFrame.setBackground(AppCompatResources.getDrawable(this, R.drawable.bg_icon_on));
            iconFrame.setLayoutParams(new LinearLayout.LayoutParams(dp(38), dp(38)));
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(iconRes);
            imageView.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, R.color.accent), PorterDuff.Mode.SRC_IN));
            // 17 is Gravity.CENTER, centring the 20dp icon inside its 38dp frame.
            imageView.setLayoutParams(new FrameLayout.LayoutParams(dp(20), dp(20), 17));
            iconFrame.addView(imageView);
            linearLayout2.addView(iconFrame);
            TextView textView = new TextView(this);
            textView.setText(title);
            textView.setTextColor(ContextCompat.getColor(this, R.color.text));
            textView.setTextSize(14.0F);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            textView.setPadding(dp(12), 0, 0, 0);
            TextView countView = new TextView(this);
            countView.setTextColor(ContextCompat.getColor(this, R.color.muted));
            countView.setTextSize(12.0F);
            countView.setTypeface(Typeface.DEFAULT);
            // Weight 1 lets the count label absorb spare width, pushing the switch and arrow to
            // the right edge.
            countView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
            // The label is registered before its first update so it is already in countLabels when
            // the update runs.
            labels.put(catId, countView);
            updateCountLabel(catId, countView, list);
            SwitchCompat categorySwitch = new SwitchCompat(this, null);
            // Checked before its listener is attached, so building the card does not fire it.
            categorySwitch.setChecked((Boolean) isEnabled.invoke(this));
            categorySwitch.setOnCheckedChangeListener(new RuleSwitchListener(this, catId, countView, list));
            ImageView categoryIcon = new ImageView(this);
            categoryIcon.setImageResource(R.drawable.ic_expand_more);
            categoryIcon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, R.color.muted), PorterDuff.Mode.SRC_IN));
            categoryIcon.setLayoutParams(new LinearLayout.LayoutParams(dp(22), dp(22)));
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            linearLayout2.addView(textView);
            linearLayout2.addView(countView);
            linearLayout2.addView(categorySwitch);
            linearLayout2.addView(categoryIcon);
            LinearLayout linearLayout3 = new LinearLayout(this);
            linearLayout3.setOrientation(LinearLayout.VERTICAL);
            // The card body starts hidden; expanded is a mutable boolean box, initially false,
            // shared with the row's click handler.
            linearLayout3.setVisibility(View.GONE);
            Ref.BooleanRef expanded = new Ref.BooleanRef();
            linearLayout.addView(linearLayout2);
            linearLayout.addView(linearLayout3);
            linearLayout2.setOnClickListener(new ClickHandler(this, catId, linearLayout3, categoryIcon, expanded, list, 1));
            parent.addView(linearLayout);
            first = false;
        }
        rebuildSiteList();
        ((TextView) findViewById(R.id.btnAddSite)).setOnClickListener(new RulesClickListener(this, 10));
        ((TextView) findViewById(R.id.btnSave)).setOnClickListener(new RulesClickListener(this, 11));
        // Both service switches get the same thumb and track tint lists.
        Iterator iterator = CollectionsKt.listOf(new Integer[]{R.id.swFilter, R.id.swBlocker}).iterator();
        while (iterator.hasNext()) {
            MaterialSwitch toggle = (MaterialSwitch) findViewById(((Number) iterator.next()).intValue());
            toggle.setThumbTintList(ContextCompat.getColorStateList(this, R.color.switch_thumb));
            toggle.setTrackTintList(ContextCompat.getColorStateList(this, R.color.switch_track));
        }
        ((LinearLayout) findViewById(R.id.rowFilterInfo)).setOnClickListener(new RulesClickListener(this, 1));
        ((LinearLayout) findViewById(R.id.rowLockInfo)).setOnClickListener(new RulesClickListener(this, 2));
        ((ImageView) findViewById(R.id.infoFilter)).setOnClickListener(new RulesClickListener(this, 4));
        ((ImageView) findViewById(R.id.infoLock)).setOnClickListener(new RulesClickListener(this, 5));
        ((MaterialSwitch) findViewById(R.id.swFilter)).setOnClickListener(new RulesClickListener(this, 6));
        ((MaterialSwitch) findViewById(R.id.swBlocker)).setOnClickListener(new RulesClickListener(this, 7));
        ((TextView) findViewById(R.id.txtFilterStatus)).setOnClickListener(new RulesClickListener(this, 8));
        refreshStatus();
        ((RecyclerView) findViewById(R.id.rulesList)).setLayoutManager(new LinearLayoutManager(this));
        ((LinearLayout) findViewById(R.id.sitesHeader)).setOnClickListener(new RulesClickListener(this, 9));
        int blockedCount = AppUtils.getBlockedApps(this).size();
        ((TextView) findViewById(R.id.txtBlockedCount)).setText(String.valueOf(blockedCount));
        // Starts a background thread running DispatchRunnable with selector 22; its work runs off
        // the UI thread.
        new Thread(new DispatchRunnable(22, this)).start();
    }

    @Override
    public final void onPause() {
        super.onPause();
        ObnoVanApi.instance.sync(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // refreshStatus casts and dereferences the status views, so it runs only when the status
        // view exists in the current layout.
        if (this.findViewById(R.id.txtFilterStatus) != null) {
            refreshStatus();
        }
    }

    /**
     * The positive button's listener receives this activity, selector 4 and the intent; "Not now"
     * only dismisses.
     */
    public final void showSettingsDialog(String title, String message, Intent intent) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("Open settings", new ActionClickListener(this, 4, intent)).setNegativeButton("Not now", null).show();
    }

    /**
     * Returns false at once when account_removed is absent or false; otherwise it stops a running
     * filter, writes a log line, shows the dialog and returns true.
     */
    public final boolean checkAccountRemoved() {
        SharedPreferences sharedPreferences = getSharedPreferences("obnovan_rules", MODE_PRIVATE);
        if (!sharedPreferences.getBoolean("account_removed", false)) {
            return false;
        }
        // FilterStopper.stop is called only while the filter is running.
        if (AdVpnService.isRunning) {
            FilterStopper.stop(this);
        }
        ObnoVanApi.logger.appendLog(this, "ACCOUNT: blocked action \u2014 account was removed for inactivity");
        new AlertDialog.Builder(this).setTitle("Account removed")
                .setMessage("This ObnoVan account was deleted after 60 days of inactivity, so the app no longer filters anything.\n\nThe account's data has been removed and the purchase is not refunded. To start again, create a new account.")
                .setPositiveButton("OK", null).show();
        return true;
    }

    public final int dp(int i) {
        // Multiplies by screen density and truncates toward zero, e.g. density 2.75 turns dp(9)
        // into 24.75 and then 24 pixels.
        return (int) (getResources().getDisplayMetrics().density * i);
    }

    public final void showPinTip() {
        SharedPreferences sharedPreferences = getSharedPreferences("obnovan_rules", MODE_PRIVATE);
        String pinHash = sharedPreferences.getString("pin_hash", null);
        // Only hint when no PIN has been set yet
        if (!(pinHash == null || pinHash.length() == 0)) {
            return;
        }
        Toast.makeText(this, "Tip: set the app-lock PIN and this switch will ask for it", Toast.LENGTH_LONG).show();
    }
}
