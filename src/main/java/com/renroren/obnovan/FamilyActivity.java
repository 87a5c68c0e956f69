/*
 * Builds one scrolling screen for setting per-app daily limits and per-site block or allow rules
 * on linked child devices, with a status line pinned below the scroll area. onCreate lays out the
 * fixed title, intro and websites section, records how many children of listHost are fixed, shows
 * a loading message and starts a Worker running LoadRunnable. renderDevices reads per-app rules
 * from appLimits and rebuilds the device rows after the fixed views. renderSiteRules draws
 * siteRules into the panel that attachRulesPanel places inside the websites section. saveSite
 * checks the typed domain and starts a SaveRunnable worker, and the show methods report progress
 * in a status line that can clear itself after a delay.
 */
package com.renroren.obnovan;

import kotlin.jvm.internal.Intrinsics;

import kotlin.sequences.Sequence;

import kotlin.sequences.SequencesKt;

import kotlin.text.StringsKt;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.family.ClearStatusTask;
import app.family.LoadRunnable;
import app.family.RuleClickListener;
import app.family.AppClickListener;
import app.family.BlockAllowListener;
import app.family.SaveRunnable;

public final class FamilyActivity extends Activity {
    /**
     * Vertical container inside the ScrollView; its first fixedChildCount children are the fixed
     * views built in onCreate, and every child after them belongs to the device list.
     */
    public LinearLayout listHost;
    /**
     * Status line below the scroll area; every show and clear method needs it set, which happens
     * in onCreate.
     */
    public TextView status;
    public volatile boolean busy;
    public EditText siteInput;
    /**
     * Maps a package name to a rule object with optional blocked and limit_min fields, read once
     * per app row in renderDevices; being volatile, a new reference stored by one thread is seen
     * by the others.
     */
    public volatile JSONObject appLimits = new JSONObject();
    /**
     * Maps a domain to a boolean, true meaning blocked; its keys become the rows drawn by
     * renderSiteRules.
     */
    public volatile JSONObject siteRules = new JSONObject();
    /**
     * Panel of site rule rows; null until attachRulesPanel creates it, and renderSiteRules does
     * nothing while it is null.
     */
    public LinearLayout rulesHost;
    /**
     * Set once in onCreate after the title, intro note, websites header and websites section are
     * added, so it is 4; renderDevices trims listHost back to 4 children and attachRulesPanel
     * looks at index 4 - 1 = 3.
     */
    public int fixedChildCount;
    /**
     * Posted on the status view by showError and showSaved and removed by them and by clearStatus;
     * because every post is preceded by a removal, at most one timed clear is ever queued.
     */
    public final ClearStatusTask clearStatusTask = new ClearStatusTask(this, 2);

    /**
     * Zero, passed as the Toast duration, where it means Toast.LENGTH_SHORT, and as the first
     * Worker argument.
     */
    public static final int DEFAULT_FLAG;

    static {
        DEFAULT_FLAG = 0;
    }

    /**
     * Builds a non-capitalised button with a rounded background; primary picks one text and
     * background colour pair and false picks another, so Block and Allow look different. The style
     * argument 1 is Typeface.BOLD.
     */
    public static final Button makeActionButton(FamilyActivity activity, String label, boolean primary) {
        Button btn = new Button(activity);
        btn.setText(label);
        btn.setAllCaps(false);
        btn.setTextSize(13.0f);
        btn.setTypeface(btn.getTypeface(), 1);
        btn.setTextColor(primary ? -33934 : -8461656);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(primary ? 587168626 : 578740904);
        bg.setCornerRadius(22.0f);
        btn.setBackground(bg);
        btn.setPadding(36, 18, 36, 18);
        return btn;
    }

    /**
     * Cancels any pending timed clear and empties the status text. When status is null the call
     * goes to Intrinsics.throwUninitializedPropertyAccessException and then throw null, so the method never returns normally
     * before onCreate has set the view.
     */
    public final void clearStatus() {
        TextView statusView = this.status;
        if (statusView != null) {
            statusView.removeCallbacks(this.clearStatusTask);
            TextView current = this.status;
            if (current != null) {
                current.setText("");
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("status");
                throw null;
            }
        }
        Intrinsics.throwUninitializedPropertyAccessException("status");
        throw null;
    }

    /**
     * Shows msg in the error colour and restarts the clear timer, so the text stays for 4000 ms
     * after the latest call rather than the first.
     */
    public final void showError(String msg) {
        TextView statusView = this.status;
        TextView postTarget = null;
        if (statusView != null) {
            statusView.setText(msg);
            TextView colorTarget = this.status;
            if (colorTarget != null) {
                colorTarget.setTextColor(-33934);
                TextView callbackTarget = this.status;
                if (callbackTarget != null) {
                    // Without this removal an earlier pending clear could blank the new message
                    // early.
                    callbackTarget.removeCallbacks(this.clearStatusTask);
                    TextView delayTarget = this.status;
                    if (delayTarget != null) {
                        postTarget = delayTarget;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("status");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("status");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("status");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("status");
            throw null;
        }
        postTarget.postDelayed(this.clearStatusTask, 4000L);
    }

    /**
     * Works like showError but with the fixed text Updated, the same colour the non-primary button
     * uses, and a shorter 1600 ms before clearing.
     */
    public final void showSaved() {
        TextView statusView = this.status;
        TextView postTarget = null;
        if (statusView != null) {
            statusView.setText("Updated");
            TextView colorTarget = this.status;
            if (colorTarget != null) {
                colorTarget.setTextColor(-8461656);
                TextView callbackTarget = this.status;
                if (callbackTarget != null) {
                    callbackTarget.removeCallbacks(this.clearStatusTask);
                    TextView delayTarget = this.status;
                    if (delayTarget != null) {
                        postTarget = delayTarget;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("status");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("status");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("status");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("status");
            throw null;
        }
        postTarget.postDelayed(this.clearStatusTask, 1600L);
    }

    /**
     * Sets text and a muted colour but posts no timer; a clear already queued by showError or
     * showSaved stays queued and may blank this text when it fires, otherwise the text stays until
     * the next status call.
     */
    public final void showInfo(String msg) {
        TextView statusView = this.status;
        if (statusView != null) {
            statusView.setText(msg);
            TextView colorTarget = this.status;
            if (colorTarget != null) {
                colorTarget.setTextColor(-7629666);
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("status");
                throw null;
            }
        }
        Intrinsics.throwUninitializedPropertyAccessException("status");
        throw null;
    }

    /**
     * Rebuilds the device section: one header per device object, then one tappable row per app
     * object showing minutes used and the rule from appLimits. Entries in either array that are
     * not JSON objects produce no output.
     */
    public final void renderDevices(JSONArray devices) {
        LinearLayout noteHost;
        LinearLayout host = this.listHost;
        if (host != null) {
            // Drop the device rows from the previous render, keeping the fixed header views.
            while (host.getChildCount() > this.fixedChildCount) {
                LinearLayout current = this.listHost;
                if (current != null) {
                    current.removeViewAt(current.getChildCount() - 1);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("listHost");
                    throw null;
                }
            }
            // An empty array gets a single note in place of any headers.
            if (devices.length() != 0) {
                int deviceIndex = 0;
                int n = devices.length();
                while (deviceIndex < n) {
                    JSONObject devObj = devices.optJSONObject(deviceIndex);
                    if (devObj != null) {
                        // A missing or blank model falls back to the same generic label.
                        String deviceName = devObj.optString("model", "Child device");
                        if (StringsKt.isBlank(deviceName)) {
                            deviceName = "Child device";
                        }
                        // With no fallback given, optString yields an empty string when serial is
                        // absent; the value is only handed to each row's click listener.
                        String serial = devObj.optString("serial");
                        LinearLayout headerHost = this.listHost;
                        if (headerHost != null) {
                            TextView header = new TextView(this);
                            header.setText(deviceName);
                            header.setTextSize(16.0f);
                            header.setTypeface(header.getTypeface(), 1);
                            header.setTextColor(-1643021);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.topMargin = 52;
                            header.setLayoutParams(params);
                            headerHost.addView(header);
                            JSONArray apps = devObj.optJSONArray("apps");
                            // Missing apps or usage become empty objects, so the app loop runs
                            // zero times and every usage lookup gives 0.
                            if (apps == null) {
                                apps = new JSONArray();
                            }
                            JSONArray appList = apps;
                            JSONObject usage = devObj.optJSONObject("usage");
                            JSONObject usageObj;
                            if (usage != null) {
                                usageObj = usage;
                            } else {
                                usageObj = new JSONObject();
                            }
                            // A device with no apps keeps its header and gets a note under it.
                            if (appList.length() == 0) {
                                noteHost = this.listHost;
                                if (noteHost != null) {
                                    addNote(noteHost, "The child's phone hasn't sent its app list yet. It will appear within a few minutes.");
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("listHost");
                                    throw null;
                                }
                            }
                            int n2 = appList.length();
                            for (int appIndex = 0; appIndex < n2; appIndex++) {
                                JSONObject appObj = appList.optJSONObject(appIndex);
                                if (appObj != null) {
                                    String pkg = appObj.optString("pkg");
                                    // The label falls back to the package name when absent.
                                    String label = appObj.optString("label", pkg);
                                    Intrinsics.checkNotNull(label);
                                    // Usage is keyed by package name and holds minutes; a package
                                    // missing from usage counts as 0 and shows no time.
                                    int usedMin = usageObj.optInt(pkg, 0);
                                    Intrinsics.checkNotNull(pkg);
                                    LinearLayout row = new LinearLayout(this);
                                    row.setOrientation(LinearLayout.HORIZONTAL);
                                    row.setGravity(Gravity.CENTER_VERTICAL);
                                    row.setPadding(28, 26, 28, 26);
                                    GradientDrawable bg = new GradientDrawable();
                                    bg.setColor(-15328220);
                                    bg.setCornerRadius(26.0f);
                                    row.setBackground(bg);
                                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    params2.topMargin = 16;
                                    row.setLayoutParams(params2);
                                    TextView tvLabel = new TextView(this);
                                    tvLabel.setText(label);
                                    tvLabel.setTextSize(14.0f);
                                    tvLabel.setTextColor(-1643021);
                                    // Width 0 with weight 1 gives the label all leftover width,
                                    // and the single-line cap keeps a long name from pushing the
                                    // stats text off the row.
                                    tvLabel.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
                                    tvLabel.setMaxLines(1);
                                    row.addView(tvLabel);
                                    JSONObject limit = this.appLimits.optJSONObject(pkg);
                                    // -2 = blocked, -1 = unlimited, > 0 = minutes per day, 0 = no rule
                                    int mode = 0;
                                    if (limit != null) {
                                        // blocked takes priority over limit_min; when not blocked,
                                        // limit_min is copied as it is, so a stored -1 shows as
                                        // Unlimited.
                                        if (!limit.optBoolean("blocked", false)) {
                                            int limitMin = limit.optInt("limit_min", 0);
                                            mode = limitMin == 0 ? 0 : limitMin;
                                        } else {
                                            mode = -2;
                                        }
                                    }
                                    // Any negative value other than -2 and -1 falls through to the
                                    // empty string, the same as no rule.
                                    String limitText = mode == -2 ? "Blocked" : mode == -1 ? "Unlimited" : mode > 0 ? String.valueOf(mode) + " min a day" : "";
                                    StringBuilder status = new StringBuilder();
                                    if (usedMin > 0) {
                                        // Under an hour prints minutes alone, so 45 gives 45m;
                                        // from 60 up it splits into hours and zero-padded minutes,
                                        // so 125 gives 2h 05m. Locale.ROOT keeps the digits the
                                        // same under any device language.
                                        status.append(usedMin >= 60 ? String.format(Locale.ROOT, "%dh %02dm", Arrays.copyOf(new Object[]{Integer.valueOf(usedMin / 60), Integer.valueOf(usedMin % 60)}, 2)) : String.valueOf(usedMin) + "m");
                                    }
                                    // The dot separator is added only when both parts exist; usage
                                    // 125 with limit_min 90 gives "2h 05m  ·  90 min a day".
                                    if (limitText.length() > 0) {
                                        if (status.length() > 0) {
                                            status.append("  ·  ");
                                        }
                                        status.append(limitText);
                                    }
                                    String stats = status.toString();
                                    TextView tvStats = new TextView(this);
                                    // With no usage and no rule the row shows a tap hint instead
                                    // of an empty string.
                                    if (StringsKt.isBlank(stats)) {
                                        stats = "tap to set";
                                    }
                                    tvStats.setText(stats);
                                    tvStats.setTextSize(12.0f);
                                    // Blocked and timed rows each get their own colour; unlimited
                                    // and no-rule rows share the muted one.
                                    tvStats.setTextColor(mode == -2 ? -33934 : mode > 0 ? -2971393 : -7629666);
                                    row.addView(tvStats);
                                    // The listener is built with this row's label, package and the
                                    // device serial.
                                    row.setOnClickListener(new AppClickListener(this, label, pkg, serial));
                                    LinearLayout rowHost = this.listHost;
                                    if (rowHost != null) {
                                        rowHost.addView(row);
                                    } else {
                                        Intrinsics.throwUninitializedPropertyAccessException("listHost");
                                        throw null;
                                    }
                                }
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("listHost");
                            throw null;
                        }
                    }
                    deviceIndex++;
                }
                return;
            } else {
                noteHost = this.listHost;
                if (noteHost != null) {
                    addNote(noteHost, "No child devices linked yet. Use 'Family link' on this screen's list to connect a child's phone.");
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("listHost");
                    throw null;
                }
            }
        }
        Intrinsics.throwUninitializedPropertyAccessException("listHost");
        throw null;
    }

    /**
     * Puts a fresh site rules panel inside the websites section and fills it. An existing panel is
     * first detached from its LinearLayout parent; if its parent is not a LinearLayout the method
     * returns at once and keeps the current panel.
     */
    public final void attachRulesPanel() {
        LinearLayout currentHost = this.rulesHost;
        LinearLayout target = null;
        if (currentHost != null) {
            ViewParent parent = currentHost.getParent();
            LinearLayout anchor = parent instanceof LinearLayout ? (LinearLayout) parent : null;
            if (anchor != null) {
                anchor.removeView(currentHost);
            } else {
                return;
            }
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // rulesHost is reassigned before the target is looked up, so when no LinearLayout sits at
        // that index the new panel is stored but neither attached nor filled.
        this.rulesHost = layout;
        LinearLayout host = this.listHost;
        if (host != null) {
            // The panel goes into the last fixed child, the websites section.
            View childAt = host.getChildAt(this.fixedChildCount - 1);
            if (childAt instanceof LinearLayout) {
                target = (LinearLayout) childAt;
            }
            if (target != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = 24;
                target.addView(layout, params);
                // Fills the newly attached panel from the current siteRules.
                renderSiteRules();
                return;
            }
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("listHost");
        throw null;
    }

    /**
     * Clears the panel and redraws one row per key of siteRules. The key iterator is wrapped in a
     * Sequence and collected into a list by SequencesKt.toList; each element is then cast to String.
     */
    public final void renderSiteRules() {
        LinearLayout host = this.rulesHost;
        if (host == null) {
            return;
        }
        host.removeAllViews();
        Iterator<String> it = this.siteRules.keys();
        Intrinsics.checkNotNullExpressionValue(it, "keys(...)");
        Sequence keySequence = SequencesKt.asSequence(it);
        List sites = SequencesKt.toList(keySequence);
        // No keys gives a single note rather than an empty panel.
        if (sites.isEmpty()) {
            addNote(host, "No site rules yet.");
            return;
        }
        for (Object item : sites) {
            String domain = (String) item;
            // A value that does not read as a boolean counts as false, so its row shows Allowed.
            boolean blocked = this.siteRules.optBoolean(domain, false);
            Intrinsics.checkNotNull(domain);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(28, 22, 28, 22);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(-15328220);
            bg.setCornerRadius(26.0f);
            row.setBackground(bg);
            TextView tvDomain = new TextView(this);
            tvDomain.setText(domain);
            tvDomain.setTextSize(14.0f);
            tvDomain.setTextColor(-1643021);
            tvDomain.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
            row.addView(tvDomain);
            TextView tvState = new TextView(this);
            tvState.setText(blocked ? "Blocked" : "Allowed");
            tvState.setTextSize(12.0f);
            tvState.setTypeface(tvState.getTypeface(), 1);
            tvState.setTextColor(blocked ? -33934 : -8461656);
            row.addView(tvState);
            // The listener is built with the domain and its current blocked state.
            row.setOnClickListener(new RuleClickListener(this, domain, blocked));
            host.addView(row);
        }
    }

    /**
     * Normalises the typed site and, if it passes a minimal domain check, starts a save with the
     * requested blocked state.
     */
    public final void saveSite(boolean blocked) {
        EditText input = this.siteInput;
        if (input != null) {
            String raw = StringsKt.trim(input.getText().toString()).toString();
            Locale locale = Locale.ROOT;
            Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
            // Locale.ROOT keeps the case mapping independent of the device language.
            String s = raw.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(s, "toLowerCase(...)");
            String stripped = StringsKt.removePrefix(StringsKt.removePrefix(s, "https://"), "http://");
            // Drop trailing slashes.
            CharSequence trimmed = "";
            // Scans back to the last non-slash character; empty input or input made only of
            // slashes leaves trimmed empty, which the blank check then rejects.
            for (int index = stripped.length() - 1; index >= 0; index--) {
                if (stripped.charAt(index) != '/') {
                    trimmed = stripped.subSequence(0, index + 1);
                    break;
                }
            }
            String domain = trimmed.toString();
            // The only checks are non-blank and at least one dot, so localhost is refused and
            // example.com passes; any path after the host is kept.
            if (StringsKt.isBlank(domain) || domain.indexOf('.', 0) < 0) {
                Toast.makeText(this, "Enter a domain like example.com", DEFAULT_FLAG).show();
                return;
            } else {
                // Saving… stays in the status line until a later status call replaces it.
                showInfo("Saving…");
                new Thread(new SaveRunnable(this, domain, blocked, 1)).start();
                return;
            }
        }
        Intrinsics.throwUninitializedPropertyAccessException("siteInput");
        throw null;
    }

    /**
     * Appends a muted, full-width note with a small top gap to any layout; used for empty states
     * and section hints.
     */
    public final void addNote(LinearLayout layout, String text) {
        TextView note = new TextView(this);
        note.setText(text);
        note.setTextSize(13.0f);
        note.setTextColor(-7629666);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 14;
        note.setLayoutParams(params);
        layout.addView(note);
    }

    /**
     * Builds the whole view tree in code, then starts loading. The order matters: status must
     * exist before showInfo is called, and every fixed view must be in listHost before
     * fixedChildCount is read.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(-15723237);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(-15723237);
        LinearLayout listLayout = new LinearLayout(this);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        listLayout.setPadding(40, 48, 40, 48);
        this.listHost = listLayout;
        sv.addView(listLayout);
        // Height 0 with weight 1 gives the ScrollView all height left after the status line, so
        // the status line stays visible below the list.
        root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        TextView statusView = new TextView(this);
        statusView.setText("");
        statusView.setTextSize(13.0f);
        statusView.setTextColor(-8461656);
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(0, 18, 0, 18);
        this.status = statusView;
        root.addView(statusView);
        setContentView(root);
        LinearLayout titleHost = this.listHost;
        if (titleHost != null) {
            TextView header = new TextView(this);
            header.setText("Family settings");
            header.setTextSize(24.0f);
            header.setTypeface(header.getTypeface(), 1);
            header.setTextColor(-1643021);
            titleHost.addView(header);
            LinearLayout introHost = this.listHost;
            if (introHost != null) {
                addNote(introHost, "Set daily time limits and blocks on your kids' phones. Changes apply the next time the child's phone checks in (usually within a few minutes).");
                LinearLayout websitesList = new LinearLayout(this);
                websitesList.setOrientation(LinearLayout.VERTICAL);
                websitesList.setId(View.generateViewId());
                LinearLayout sectionHost = this.listHost;
                if (sectionHost != null) {
                    TextView websitesHeader = new TextView(this);
                    websitesHeader.setText("Websites");
                    websitesHeader.setTextSize(17.0f);
                    websitesHeader.setTypeface(websitesHeader.getTypeface(), 1);
                    websitesHeader.setTextColor(-1643021);
                    LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    headerParams.topMargin = 44;
                    websitesHeader.setLayoutParams(headerParams);
                    sectionHost.addView(websitesHeader);
                    // The hint note, input and button row go into websitesList rather than
                    // listHost, so the whole websites section counts as one fixed child.
                    addNote(websitesList, "Block or allow a site on every child's phone (e.g. roblox.com).");
                    EditText inputSiteUrl = new EditText(this);
                    inputSiteUrl.setHint("example.com");
                    inputSiteUrl.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
                    inputSiteUrl.setTextColor(-1643021);
                    inputSiteUrl.setHintTextColor(-9537919);
                    inputSiteUrl.setBackgroundTintList(ColorStateList.valueOf(-13617603));
                    inputSiteUrl.setSingleLine(true);
                    this.siteInput = inputSiteUrl;
                    websitesList.addView(inputSiteUrl);
                    LinearLayout row = new LinearLayout(this);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    Button bBlock = makeActionButton(this, "Block", true);
                    Button bAllow = makeActionButton(this, "Allow", false);
                    // Both buttons use BlockAllowListener, told apart only by the second argument.
                    bBlock.setOnClickListener(new BlockAllowListener(this, 0));
                    bAllow.setOnClickListener(new BlockAllowListener(this, 1));
                    row.addView(bBlock);
                    // Only Allow gets weight 1 and a 20 px start margin, so it sits after Block
                    // and takes the leftover width of the row.
                    LinearLayout.LayoutParams allowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    allowParams.setMarginStart(20);
                    row.addView(bAllow, allowParams);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    rowParams.topMargin = 28;
                    websitesList.addView(row, rowParams);
                    LinearLayout addHost = this.listHost;
                    if (addHost != null) {
                        addHost.addView(websitesList);
                        LinearLayout countHost = this.listHost;
                        if (countHost != null) {
                            // Views added so far stay; device rows are appended after them.
                            this.fixedChildCount = countHost.getChildCount();
                            showInfo("Loading…");
                            // Loading runs through LoadRunnable on a Worker; Loading… stays in the
                            // status line until a later status call replaces it.
                            new Thread(new LoadRunnable(this, 1)).start();
                            return;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("listHost");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("listHost");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("listHost");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("listHost");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("listHost");
        throw null;
    }
}
