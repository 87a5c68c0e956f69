package app.rules;

import D2.c_2;

import E2.f_2;
import E2.h;
import E2.s_2;

import G0.v_2;

import L.E_2;
import L.Q_2;
import L.o_2;

import L1.d;
import L1.i_2;

import Q2.p_2;

import R2.g;

import X1.r_2;

import Y2.e_2;
import Y2.l_2;
import Y2.m_2;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.method.TransformationMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.widget.EdgeEffect;

import androidx.activity.C_2;

import com.renroren.obnovan.MainActivity;

import d2.b_2;

import e0.J_2;
import e0.W_2;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

public abstract class AppUtils {

    public static void resetDailyStats(MainActivity activity) {
        SharedPreferences prefs = AppUtils.getPrefs(activity);
        // Locale.US keeps the stored date in ASCII digits whatever the device locale is. The day
        // boundary still follows the device's time zone.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        if (g.a(prefs.getString("stat_day", null), today)) {
            return;
        }

        // The day and both counters go in one edit, so a new day is never recorded without the
        // counters being zeroed.
        prefs.edit().putString("stat_day", today).putInt("stat_blocked", 0).putInt("stat_silenced", 0).apply();
    }

    /**
     * A null value writes nothing at all, not even a header, so the reader sees the field as
     * absent. The other write* helpers follow the same rule.
     */
    public static void writeParcelable(Parcel parcel, int field, Parcelable val, int flags) {
        if (val == null) {
            return;
        }

        int start = AppUtils.beginObjectHeader(parcel, field);
        val.writeToParcel(parcel, flags);
        AppUtils.endObjectHeader(parcel, start);
    }

    public static int getThemeColor(Context ctx, int attr, int defaultColor) {
        TypedValue value = B0.f_2.E(ctx, attr);
        Integer color;
        if (value != null) {
            int resourceId = value.resourceId;
            // A resource reference is resolved through the context. Otherwise the raw data value
            // is used, and an unresolved attribute falls back to defaultColor.
            color = resourceId != 0 ? A.b_2.a(ctx, resourceId) : value.data;
        } else {
            color = null;
        }

        if (color != null) {
            return color;
        }

        return defaultColor;
    }

    public static int getAttrColor(View view, int attr) {
        Context context = view.getContext();
        TypedValue value = B0.f_2.G(attr, view.getContext(), view.getClass().getCanonicalName());
        int resourceId = value.resourceId;
        if (resourceId != 0) {
            return A.b_2.a(context, resourceId);
        }

        return value.data;
    }

    /**
     * On failure the completion is given B0.f_2.h(error), and the error is still rethrown to the
     * caller.
     */
    public static void runRequest(p_2 block, Z2.a_2 receiver, Z2.a_2 completion) {
        try {
            e3.a_2.g(H0.a_2.u(((K2.a_2) block).a(completion, receiver)), D2.i_2.a);
            return;
        } catch (Throwable error) {
            completion.i(B0.f_2.h(error));
            throw error;
        }
    }

    /**
     * Goes back to the 4-byte placeholder just before start, stores the payload length, and
     * returns to the end. Example: start 100 and end 132 write 32 at position 96.
     */
    public static void endObjectHeader(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    /**
     * Items are written with flags 0. writeParcelableArray, by contrast, passes the caller's flags
     * through.
     */
    public static void writeParcelableList(Parcel parcel, int field, List list) {
        if (list == null) {
            return;
        }

        int start = AppUtils.beginObjectHeader(parcel, field);
        int size = list.size();
        parcel.writeInt(size);
        for (int index = 0; index < size; index++) {
            Parcelable item = (Parcelable) list.get(index);
            if (item == null) {
                parcel.writeInt(0);
            } else {
                // The 1 written here is a placeholder that is overwritten with the item's byte
                // length. A null item is written as 0.
                int lengthPosition = parcel.dataPosition();
                parcel.writeInt(1);
                int itemStart = parcel.dataPosition();
                item.writeToParcel(parcel, 0);
                int itemEnd = parcel.dataPosition();
                parcel.setDataPosition(lengthPosition);
                parcel.writeInt(itemEnd - itemStart);
                parcel.setDataPosition(itemEnd);
            }
        }

        AppUtils.endObjectHeader(parcel, start);
    }

    public static void writeIBinder(Parcel parcel, int field, IBinder iBinder) {
        if (iBinder == null) {
            return;
        }

        int start = AppUtils.beginObjectHeader(parcel, field);
        parcel.writeStrongBinder(iBinder);
        AppUtils.endObjectHeader(parcel, start);
    }

    /**
     * Writes 0xFFFF in the high half with the field number in the low half, then a placeholder
     * length of 0. The returned position is the start of the payload, and endObjectHeader expects
     * exactly this.
     */
    public static int beginObjectHeader(Parcel parcel, int extraSize) {
        parcel.writeInt(65535 << 16 | extraSize);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    public static void require(String message, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public abstract void setItemState(int arg);

    public abstract void setEnabledState(boolean arg);

    public abstract View findViewAt(int arg);

    public abstract void setFlagState(boolean arg);

    public static void updateVerticalOffset(View child, L1.g drawable) {
        E1.a_2 elevationOverlay = drawable.c.b;
        if (elevationOverlay != null && elevationOverlay.a_3) {
            ViewParent parent = child.getParent();
            float elevation = 0f;
            // Elevations of all ancestor views are added up. The drawable is updated only when the
            // sum changed.
            for (; parent instanceof View; parent = parent.getParent()) {
                View view = (View) parent;
                WeakHashMap viewProperties = Q_2.a;
                elevation += E_2.i(view);
            }

            L1.f_2 state = drawable.c;
            if (state.l != elevation) {
                state.l = elevation;
                drawable.n();
            }
        }
    }

    public abstract void setTypefaceStyle(Typeface arg, boolean arg1);

    public abstract InputFilter[] applyInputFilters(InputFilter[] arg);

    public abstract boolean isFocusableState();

    public abstract boolean isAttachedState();

    public abstract TransformationMethod applyTransformation(TransformationMethod arg);

    public static void requireNonNull(Object obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
    }

    public abstract void onSwapItems(p.f_2 arg, p.f_2 arg1);

    public abstract boolean onValueChange(p.g arg, Object arg1, Object arg2);

    public abstract void onThreadBound(p.f_2 arg, Thread arg1);

    public abstract boolean onRangeChange(p.g arg, p.f_2 arg1, p.f_2 arg2);

    public abstract boolean onCompareChange(p.g arg, p.c_2 arg1, p.c_2 arg2);

    public static final void setLifecycleTag(View view, C_2 owner) {
        g.e(view, "<this>");
        view.setTag(2131231395, owner);
    }

    public static final void setSavedStateTag(View view, i0.e_2 owner) {
        g.e(view, "<this>");
        view.setTag(2131231396, owner);
    }

    public static int computeScrollOffset(W_2 state, androidx.emoji2.text.f_2 helper, View startChild, View endChild,
            J_2 layoutManager, boolean smoothScrollbarEnabled) {
        // Every result is 0 when v() or state.b() is 0, or when either child is null.
        if (layoutManager.v() != 0 && state.b() != 0 && startChild != null && endChild != null) {
            if (!smoothScrollbarEnabled) {
                // Without the smooth scrollbar this counts positions inclusively: children at 3
                // and 7 give 5.
                return Math.abs(J_2.H(startChild) - J_2.H(endChild)) + 1;
            }

            int extent = helper.b(endChild) - helper.e(startChild);
            return Math.min(helper.l(), extent);
        }

        return 0;
    }

    public static int computeScrollExtent(W_2 state, androidx.emoji2.text.f_2 helper, View startChild, View endChild,
            J_2 layoutManager, boolean smoothScrollbarEnabled, boolean reverseLayout) {
        if (layoutManager.v() != 0 && state.b() != 0 && startChild != null && endChild != null) {
            int minPosition = Math.min(J_2.H(startChild), J_2.H(endChild));
            int maxPosition = Math.max(J_2.H(startChild), J_2.H(endChild));
            int itemsBefore;
            // In reverse layout the count runs from the far end: with b() of 20 and a maximum of
            // 15, it is 4.
            if (reverseLayout) {
                itemsBefore = Math.max(0, state.b() - maxPosition - 1);
            } else {
                itemsBefore = Math.max(0, minPosition);
            }

            if (!smoothScrollbarEnabled) {
                return itemsBefore;
            }

            return Math.round(itemsBefore
                    * ((float) Math.abs(helper.b(endChild) - helper.e(startChild))
                            / (Math.abs(J_2.H(startChild) - J_2.H(endChild)) + 1))
                    + (helper.k() - helper.e(startChild)));
        }

        return 0;
    }

    public static int computeScrollRange(W_2 state, androidx.emoji2.text.f_2 helper, View startChild, View endChild,
            J_2 layoutManager, boolean smoothScrollbarEnabled) {
        if (layoutManager.v() != 0 && state.b() != 0 && startChild != null && endChild != null) {
            if (!smoothScrollbarEnabled) {
                return state.b();
            }

            // The average span per position times b(), truncated toward zero. Example: 300 across
            // 5 positions times 20 gives 1200.
            return (int) ((float) (helper.b(endChild) - helper.e(startChild))
                    / (Math.abs(J_2.H(startChild) - J_2.H(endChild)) + 1) * state.b());
        }

        return 0;
    }

    public static boolean isAppLocked(Context ctx, String pkg) {
        g.e(ctx, "ctx");
        return AppUtils.getLockedApps(ctx).contains(pkg);
    }

    public static void setDrawableTint(Drawable drawable, int color) {
        D.a_2.g(drawable, color);
    }

    public static boolean isOwned(Context ctx) {
        g.e(ctx, "ctx");
        if (getPrefs(ctx).getBoolean("owned", false)) {
            long ownedUntil = getPrefs(ctx).getLong("owned_until_ms", 0L);
            // An owned_until_ms of 0 means ownership never expires. Otherwise it lasts only until
            // that time.
            if (ownedUntil == 0L || ownedUntil > System.currentTimeMillis()) {
                return true;
            }
        }

        return false;
    }

    public static boolean isScheduleOn(Context ctx) {
        g.e(ctx, "ctx");
        return getPrefs(ctx).getBoolean("sched_on", false);
    }

    /**
     * Stored as one comma-joined string in the shared prefs file. A missing key reads as no
     * entries.
     */
    public static Set getBlockedApps(Context ctx) {
        g.e(ctx, "ctx");
        String stored = getPrefs(ctx).getString("blocked_apps", "");
        Iterable parts = e_2.j0(stored != null ? stored : "", new String[]{","}, 6);
        ArrayList nonBlank = new ArrayList<>();
        for (Object part : parts) {
            if (!e_2.e0((String) part)) {
                nonBlank.add(part);
            }
        }
        return f_2.f0(nonBlank);
    }

    /**
     * A null stored value is turned into "", so callers never get null.
     */
    public static String getCallMode(Context ctx) {
        g.e(ctx, "ctx");
        String mode = getPrefs(ctx).getString("call_mode", "silence");
        return mode == null ? "" : mode;
    }

    public static void setDrivePauseUntil(Context ctx, long ms) {
        g.e(ctx, "ctx");
        getPrefs(ctx).edit().putLong("drive_pause_until", ms).apply();
    }

    public static boolean isSiteUnblocked(Context ctx, String site) {
        g.e(site, "site");
        Set sites = AppUtils.getUnblockedSites(ctx);
        // The lookup is lower-cased with Locale.ROOT so that device locale rules do not change
        // letters. Stored entries are compared as they are, so they must already be lower-case to
        // match.
        String normalized = e_2.p0(site).toString().toLowerCase(Locale.ROOT);
        g.d(normalized, "toLowerCase(...)");
        return sites.contains(normalized);
    }

    public static boolean isAccountRemoved(Context ctx) {
        g.e(ctx, "ctx");
        return getPrefs(ctx).getBoolean("account_removed", false);
    }

    public static float getEdgeDistance(EdgeEffect edgeEffect) {
        // Before API 31 the distance is always reported as 0.
        if (Build.VERSION.SDK_INT >= 31) {
            return R.e_2.b(edgeEffect);
        }

        return 0f;
    }

    /**
     * Example: overlay alpha 200 with overlayAlpha 0.5 becomes alpha 100 before being combined
     * with backgroundColor.
     */
    public static int applyAlpha(int backgroundColor, int overlayColor, float overlayAlpha) {
        return C.a_2.c(C.a_2.e(overlayColor, Math.round(Color.alpha(overlayColor) * overlayAlpha)), backgroundColor);
    }

    public static long getTrialDaysLeft(Context ctx) {
        g.e(ctx, "ctx");
        long trialStart = getPrefs(ctx).getLong("trial_start_ms", 0L);
        if (trialStart == 0L) {
            return 14L;
        }

        // 14 days in milliseconds, minus the time already used, in whole days
        long daysLeft = (1209600000L - (System.currentTimeMillis() - trialStart)) / 86400000L;
        if (daysLeft < 0L) {
            return 0L;
        }

        return daysLeft;
    }

    /**
     * Values are not wrapped at 24 hours: 75 gives "01:15" and 1500 gives "25:00".
     */
    public static String formatMinutes(int minutes) {
        return String.format(Locale.US, "%02d:%02d", Arrays.copyOf(new Object[]{Integer.valueOf(minutes / 60), Integer.valueOf(minutes % 60)}, 2));
    }

    /**
     * Only the hash is checked. pin_salt and pin_len play no part here.
     */
    public static boolean hasPin(Context ctx) {
        g.e(ctx, "ctx");
        String hash = getPrefs(ctx).getString("pin_hash", null);
        return !(hash == null || hash.length() == 0);
    }

    public static Set getLockedApps(Context ctx) {
        g.e(ctx, "ctx");
        String stored = getPrefs(ctx).getString("locked_apps", "");
        Iterable parts = e_2.j0(stored != null ? stored : "", new String[]{","}, 6);
        ArrayList nonBlank = new ArrayList<>();
        for (Object part : parts) {
            if (!e_2.e0((String) part)) {
                nonBlank.add(part);
            }
        }
        return f_2.f0(nonBlank);
    }

    /**
     * Every rule reader and writer in this class uses this single file, opened with mode 0
     * (MODE_PRIVATE).
     */
    public static SharedPreferences getPrefs(Context ctx) {
        g.e(ctx, "ctx");
        SharedPreferences prefs = ctx.getSharedPreferences("obnovan_rules", 0);
        g.d(prefs, "getSharedPreferences(...)");
        return prefs;
    }

    public static Set getCallAllow(Context ctx) {
        g.e(ctx, "ctx");
        String stored = getPrefs(ctx).getString("call_allow", "");
        Iterable parts = e_2.j0(stored != null ? stored : "", new String[]{","}, 6);
        ArrayList nonBlank = new ArrayList<>();
        for (Object part : parts) {
            if (!e_2.e0((String) part)) {
                nonBlank.add(part);
            }
        }
        return f_2.f0(nonBlank);
    }

    public static boolean isDrivePaused(Context ctx) {
        g.e(ctx, "ctx");
        // A pause is active only while its end lies strictly in the future. Storing 0 or any past
        // time clears it.
        return getPrefs(ctx).getLong("drive_pause_until", 0L) > System.currentTimeMillis();
    }

    public static Set getUnblockedSites(Context ctx) {
        g.e(ctx, "ctx");
        String stored = getPrefs(ctx).getString("unblocked_sites", "");
        Iterable parts = e_2.j0(stored != null ? stored : "", new String[]{","}, 6);
        ArrayList nonBlank = new ArrayList<>();
        for (Object part : parts) {
            if (!e_2.e0((String) part)) {
                nonBlank.add(part);
            }
        }
        return f_2.f0(nonBlank);
    }

    public static String getCallLevel(Context ctx) {
        g.e(ctx, "ctx");
        String level = getPrefs(ctx).getString("call_level", "b");
        return level == null ? "" : level;
    }

    /**
     * A fresh UUID-based salt is made on every call, so setting the same PIN twice stores
     * different hashes. The order salt+pin must match verifyPin.
     */
    public static void setPin(Context ctx, String pin) {
        String uuid = UUID.randomUUID().toString();
        g.d(uuid, "toString(...)");
        String salt = e_2.n0(m_2.Y(uuid, "-", ""), 16);
        getPrefs(ctx).edit().putString("pin_salt", salt).putString("pin_hash", AppUtils.sha256Hex(salt.concat(pin)))
                .putInt("pin_len", pin.length()).apply();
    }

    public static String getCallOwn(ContextWrapper wrapper) {
        String own = getPrefs(wrapper).getString("call_own", "");
        if (own == null) {
            return "";
        }

        return own;
    }

    public static Set getCustomSites(Context ctx) {
        g.e(ctx, "ctx");
        String stored = getPrefs(ctx).getString("custom_sites", "");
        Iterable parts = e_2.j0(stored != null ? stored : "", new String[]{","}, 6);
        ArrayList nonBlank = new ArrayList<>();
        for (Object part : parts) {
            if (!e_2.e0((String) part)) {
                nonBlank.add(part);
            }
        }
        return f_2.f0(nonBlank);
    }

    /**
     * 0 returns false right away. Otherwise alpha is ignored and true means relative luminance
     * above 0.5. White scores 1.0, while grey 128 scores about 0.216 and returns false. The
     * thread-local array is overwritten as a side effect.
     */
    public static boolean isColorDark(int color) {
        if (color == 0) {
            return false;
        }

        ThreadLocal buffer = C.a_2.a;
        double[] xyz = (double[]) buffer.get();
        if (xyz == null) {
            xyz = new double[3];
            buffer.set(xyz);
        }

        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        if (xyz.length != 3) {
            throw new IllegalArgumentException("outXyz must have a length of 3.");
        }

        double redNorm = red / 255.0;
        double redLinear = redNorm < 0.04045 ? redNorm / 12.92 : Math.pow((redNorm + 0.055) / 1.055, 2.4);
        double greenNorm = green / 255.0;
        double greenLinear;
        if (greenNorm < 0.04045) {
            greenLinear = greenNorm / 12.92;
        } else {
            greenLinear = Math.pow((greenNorm + 0.055) / 1.055, 2.4);
        }

        double blueNorm = blue / 255.0;
        double blueLinear;
        if (blueNorm < 0.04045) {
            blueLinear = blueNorm / 12.92;
        } else {
            blueLinear = Math.pow((blueNorm + 0.055) / 1.055, 2.4);
        }

        xyz[0] = (0.1805 * blueLinear + (0.3576 * greenLinear + 0.4124 * redLinear)) * 100.0;
        double luminance = xyz[1] = (0.0722 * blueLinear + (0.7152 * greenLinear + 0.2126 * redLinear)) * 100.0;
        xyz[2] = (blueLinear * 0.9505 + (greenLinear * 0.1192 + redLinear * 0.0193)) * 100.0;
        return luminance / 100.0 > 0.5;
    }

    public static boolean isBedtimeOn(Context ctx) {
        g.e(ctx, "ctx");
        return getPrefs(ctx).getBoolean("bedtime_on", false);
    }

    public static Map getBlockHistory(Context ctx) {
        String stored = getPrefs(ctx).getString("block_history", "");
        Iterable entries = e_2.j0(stored != null ? stored : "", new String[]{","}, 6);
        ArrayList validEntries = new ArrayList<>();
        for (Object entry : entries) {
            if (e_2.a0((String) entry, ":")) {
                validEntries.add(entry);
            }
        }

        ArrayList pairs = new ArrayList<>();
        int size = validEntries.size();
        int index = 0;
        while (index < size) {
            Object entry = validEntries.get(index);
            index++;
            // Each entry reads "time:count". Entries whose time or count fails to parse are
            // dropped.
            List parts = e_2.j0((String) entry, new String[]{":"}, 6);
            String first = (String) f_2.W(0, parts);
            c_2 pair = null;
            Long time;
            if (first != null) {
                time = l_2.W(first);
            } else {
                time = null;
            }

            String second = (String) f_2.W(1, parts);
            Integer count;
            if (second != null) {
                count = l_2.V(second);
            } else {
                count = null;
            }

            if (time != null && count != null) {
                pair = new c_2(time, count);
            }

            if (pair != null) {
                pairs.add(pair);
            }
        }

        return E2.r_2.a0(pairs);
    }

    public static void writeString(Parcel parcel, int field, String val) {
        if (val == null) {
            return;
        }

        int start = AppUtils.beginObjectHeader(parcel, field);
        parcel.writeString(val);
        AppUtils.endObjectHeader(parcel, start);
    }

    public static int getBedtimeEnd(Context ctx) {
        g.e(ctx, "ctx");
        return getPrefs(ctx).getInt("bedtime_end", 420);
    }

    public static void writeParcelableArray(Parcel parcel, int field, Parcelable[] val, int flags) {
        if (val == null) {
            return;
        }

        int start = AppUtils.beginObjectHeader(parcel, field);
        int length = val.length;
        parcel.writeInt(length);
        for (int index = 0; index < length; index++) {
            Parcelable item = val[index];
            if (item == null) {
                parcel.writeInt(0);
            } else {
                int lengthPosition = parcel.dataPosition();
                parcel.writeInt(1);
                int itemStart = parcel.dataPosition();
                item.writeToParcel(parcel, flags);
                int itemEnd = parcel.dataPosition();
                parcel.setDataPosition(lengthPosition);
                parcel.writeInt(itemEnd - itemStart);
                parcel.setDataPosition(itemEnd);
            }
        }

        AppUtils.endObjectHeader(parcel, start);
    }

    /**
     * Any kind other than "block" reads the silenced counter.
     */
    public static int getStat(Context ctx, String kind) {
        g.e(ctx, "ctx");
        String key = kind.equals("block") ? "stat_blocked" : "stat_silenced";
        return getPrefs(ctx).getInt(key, 0);
    }

    public static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }

        if (value > max) {
            return max;
        }

        return value;
    }

    public static boolean isInSchedule(Context ctx, long triggerMs) {
        if (AppUtils.isScheduleOn(ctx)) {
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(triggerMs);
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(triggerMs);
            // Monday is index 0 in the stored day mask
            int dayIndex = (day.get(7) + 5) % 7;
            String days = getPrefs(ctx).getString("sched_days", "1111100");
            if (days == null) {
                days = "";
            }

            // A mask shorter than the day index counts that day as off. So does a null stored
            // value, which becomes "".
            if (dayIndex >= 0 && dayIndex < days.length() && days.charAt(dayIndex) == '1') {
                int hourMinutes = time.get(11) * 60;
                int minuteOfDay = time.get(12) + hourMinutes;
                int start = AppUtils.getSchedStart(ctx);
                int end = AppUtils.getSchedEnd(ctx);
                // Times are minutes since midnight, and the end is exclusive. When start > end the
                // window wraps midnight: with 1320 and 360, 23:30 and 05:00 are inside. When start
                // == end, no minute is inside.
                if (start <= end ? start > minuteOfDay || minuteOfDay >= end : minuteOfDay < start && minuteOfDay >= end) {
                    return false;
                }

                return true;
            }
        }

        return false;
    }

    public static final String readAll(Reader reader) throws IOException {
        StringWriter writer = new StringWriter();
        char[] buffer = new char[8192];
        // Reads until end of stream and leaves the reader open. Closing it is up to the caller.
        for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
            writer.write(buffer, 0, read);
        }

        String text = writer.toString();
        g.d(text, "toString(...)");
        return text;
    }

    public static F2.g getDailyLimits(Context ctx) {
        g.e(ctx, "ctx");
        F2.g limits = new F2.g();
        String stored = getPrefs(ctx).getString("daily_limits", "");
        Iterable entries = e_2.j0(stored != null ? stored : "", new String[]{","}, 6);
        ArrayList validEntries = new ArrayList<>();
        for (Object entry : entries) {
            if (e_2.a0((String) entry, "=")) {
                validEntries.add(entry);
            }
        }

        int size = validEntries.size();
        int index = 0;
        while (index < size) {
            Object entry = validEntries.get(index);
            index++;
            // Each entry reads "pkg=minutes". Only limits above 0 are kept, so 0 or a negative
            // value removes the limit.
            List parts = e_2.j0((String) entry, new String[]{"="}, 6);
            String pkg = (String) parts.get(0);
            Number minutes = l_2.V((String) parts.get(1));
            if (minutes != null) {
                int value = minutes.intValue();
                if (value > 0) {
                    limits.put(pkg, value);
                }
            }
        }

        return limits.b();
    }

    public static F2.g getWhitelistUntil(Context ctx) {
        F2.g until = new F2.g();
        String stored = getPrefs(ctx).getString("whitelist_until", "");
        Iterable entries = e_2.j0(stored != null ? stored : "", new String[]{","}, 6);
        ArrayList validEntries = new ArrayList<>();
        for (Object entry : entries) {
            if (e_2.a0((String) entry, ":")) {
                validEntries.add(entry);
            }
        }

        int size = validEntries.size();
        int index = 0;
        while (index < size) {
            Object entry = validEntries.get(index);
            index++;
            List parts = e_2.j0((String) entry, new String[]{":"}, 6);
            String key = (String) parts.get(0);
            String value = (String) parts.get(1);
            // Each entry reads "key:ms". Entries whose value is not a number are skipped.
            if (l_2.W(value) != null) {
                until.put(key, Long.parseLong(value));
            }
        }

        return until.b();
    }

    public static Map getCallHistory(ContextWrapper wrapper) {
        String stored = getPrefs(wrapper).getString("call_history", "");
        Iterable entries = e_2.j0(stored != null ? stored : "", new String[]{","}, 6);
        ArrayList validEntries = new ArrayList<>();
        for (Object entry : entries) {
            if (e_2.a0((String) entry, ":")) {
                validEntries.add(entry);
            }
        }

        ArrayList pairs = new ArrayList<>();
        int size = validEntries.size();
        int index = 0;
        while (index < size) {
            Object entry = validEntries.get(index);
            index++;
            // Each entry reads "time:a:b". Only the time has to parse. A missing or bad count
            // becomes 0.
            List parts = e_2.j0((String) entry, new String[]{":"}, 6);
            String first = (String) f_2.W(0, parts);
            Long time;
            c_2 pair;
            if (first != null && (time = l_2.W(first)) != null) {
                String second = (String) f_2.W(1, parts);
                Integer parsedFirst;
                int firstCount;
                if (second != null && (parsedFirst = l_2.V(second)) != null) {
                    firstCount = parsedFirst;
                } else {
                    firstCount = 0;
                }

                String third = (String) f_2.W(2, parts);
                Integer parsedSecond;
                int secondCount;
                if (third != null && (parsedSecond = l_2.V(third)) != null) {
                    secondCount = parsedSecond;
                } else {
                    secondCount = 0;
                }

                c_2 counts = new c_2(firstCount, secondCount);
                pair = new c_2(time, counts);
            } else {
                pair = null;
            }

            if (pair != null) {
                pairs.add(pair);
            }
        }

        return E2.r_2.a0(pairs);
    }

    public static final void checkIndexRange(int toIndex, int size) {
        // Only the upper bound is checked. A negative toIndex passes.
        if (toIndex > size) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
        }
    }

    public static void updateCallLists(Context ctx, Collection before, Collection after) throws IOException {
        g.e(ctx, "ctx");
        // Numbers are compared by their last 10 digits
        ArrayList allowedNumbers = new ArrayList<>(h.U(after));
        Iterator iterator = after.iterator();
        while (iterator.hasNext()) {
            String raw = (String) iterator.next();
            String number = raw != null ? raw : "";
            StringBuilder builder = new StringBuilder();
            int length = number.length();
            for (int index = 0; index < length; index++) {
                char ch = number.charAt(index);
                if (Character.isDigit(ch)) {
                    builder.append(ch);
                }
            }

            String digits = builder.toString();
            if (digits.length() > 10) {
                digits = e_2.o0(digits, 10);
            }
            allowedNumbers.add(digits);
        }

        ArrayList validAllowed = new ArrayList<>();
        int allowedCount = allowedNumbers.size();
        int allowedIndex = 0;
        while (allowedIndex < allowedCount) {
            Object number = allowedNumbers.get(allowedIndex);
            allowedIndex++;
            if (((String) number).length() >= 10) {
                validAllowed.add(number);
            }
        }

        Set allowed = f_2.f0(validAllowed);
        // Only digits are kept. Entries with fewer than 10 digits are dropped, so "(555) 12-34"
        // never reaches either list.
        ArrayList badNumbers = new ArrayList<>(h.U(before));
        for (String raw : (Collection<String>) before) {
            String number = raw != null ? raw : "";
            StringBuilder builder = new StringBuilder();
            int length = number.length();
            for (int index = 0; index < length; index++) {
                char ch = number.charAt(index);
                if (Character.isDigit(ch)) {
                    builder.append(ch);
                }
            }

            String digits = builder.toString();
            if (digits.length() > 10) {
                digits = e_2.o0(digits, 10);
            }
            badNumbers.add(digits);
        }

        ArrayList newBad = new ArrayList<>();
        int badCount = badNumbers.size();
        int badIndex = 0;
        while (badIndex < badCount) {
            Object entry = badNumbers.get(badIndex);
            badIndex++;
            String number = (String) entry;
            // A number reported in both collections counts as allowed, not bad.
            if (number.length() >= 10 && !allowed.contains(number)) {
                newBad.add(entry);
            }
        }

        Set currentBad = AppUtils.getCallBad(ctx);
        Set badSet = new LinkedHashSet<>(currentBad);
        boolean badAdded = newBad.isEmpty() ? false : badSet.addAll(newBad);
        // Allowed numbers are also taken out of the stored bad list, which can shrink it.
        boolean badRemoved = allowed.isEmpty() ? false : badSet.removeAll(allowed);
        Set currentAllow = AppUtils.getCallAllow(ctx);
        Set allowSet = new LinkedHashSet<>(currentAllow);
        boolean allowChanged = false;
        // The allow list only ever grows here. Nothing removes entries from it.
        if (!allowed.isEmpty()) {
            allowChanged = allowSet.addAll(allowed);
        }

        // The bad list is capped at 2000 entries, and each list is written only when it changed.
        if (badAdded || badRemoved) {
            Set trimmed = f_2.f0(f_2.c0(2000, f_2.e0(badSet)));
            getPrefs(ctx).edit().putString("call_bad", f_2.Y(trimmed, ",", null, 62)).apply();
        }

        if (allowChanged) {
            getPrefs(ctx).edit().putString("call_allow", f_2.Y(allowSet, ",", null, 62)).apply();
        }
    }

    /**
     * call_bad is read in the same comma-joined form that updateCallLists writes.
     */
    public static Set getCallBad(Context ctx) {
        g.e(ctx, "ctx");
        String stored = getPrefs(ctx).getString("call_bad", "");
        Iterable parts = e_2.j0(stored != null ? stored : "", new String[]{","}, 6);
        ArrayList nonBlank = new ArrayList<>();
        for (Object part : parts) {
            if (!e_2.e0((String) part)) {
                nonBlank.add(part);
            }
        }
        return f_2.f0(nonBlank);
    }

    public static void requireNonNegative(int arg) {
        if (arg < 0) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Returns false whenever no salt or no hash is stored, so no PIN ever verifies before setPin
     * has run.
     */
    public static boolean verifyPin(Context ctx, String pin) {
        g.e(ctx, "ctx");
        g.e(pin, "pin");
        SharedPreferences prefs = getPrefs(ctx);
        String salt = prefs.getString("pin_salt", null);
        if (salt != null) {
            String hash = prefs.getString("pin_hash", null);
            if (hash != null) {
                return g.a(AppUtils.sha256Hex(salt.concat(pin)), hash);
            }
        }

        return false;
    }

    /**
     * Gives 64 lower-case hex characters. "%02x" on a Byte prints its two's-complement value, so
     * -1 becomes "ff". The empty appends add nothing.
     */
    public static String sha256Hex(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = s.getBytes(Y2.a_2.a);
            g.d(bytes, "getBytes(...)");
            byte[] hash = digest.digest(bytes);
            g.b(hash);
            StringBuilder builder = new StringBuilder();
            builder.append("");
            int count = 0;
            for (byte value : hash) {
                if (++count > 1) {
                    builder.append("");
                }
                builder.append(String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1)));
            }
            builder.append("");
            return builder.toString();
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Packs val into the high 16 bits and field into the low 16. A field above 0xFFFF would spill
     * into val's bits.
     */
    public static void writeHeaderInt(Parcel parcel, int field, int val) {
        parcel.writeInt(val << 16 | field);
    }

    /**
     * Multiply, rotate left 15, multiply. The long products are cast to int, so only the low 32
     * bits are kept.
     */
    public static int hashInt(int value) {
        return (int) (Integer.rotateLeft((int) (value * -862048943L), 15) * 461845907L);
    }

    /**
     * Blocked apps come first in iteration order, and a package in both sets appears once.
     */
    public static LinkedHashSet combineBlockedAndLocked(f.i_2 activity) {
        Set blocked = AppUtils.getBlockedApps(activity);
        Collection locked = AppUtils.getLockedApps(activity);
        int lockedSize = locked.size();
        int capacity = s_2.V(blocked.size() + lockedSize);
        LinkedHashSet combined = new LinkedHashSet<>(capacity);
        combined.addAll(blocked);
        combined.addAll(locked);
        return combined;
    }

    public static Set getScheduledApps(Context ctx) {
        g.e(ctx, "ctx");
        String stored = getPrefs(ctx).getString("sched_apps", "");
        Iterable parts = e_2.j0(stored != null ? stored : "", new String[]{","}, 6);
        ArrayList nonBlank = new ArrayList<>();
        for (Object part : parts) {
            if (!e_2.e0((String) part)) {
                nonBlank.add(part);
            }
        }
        return f_2.f0(nonBlank);
    }

    public static int getSchedEnd(Context ctx) {
        g.e(ctx, "ctx");
        return getPrefs(ctx).getInt("sched_end", 900);
    }

    public static int getSchedStart(Context ctx) {
        g.e(ctx, "ctx");
        return getPrefs(ctx).getInt("sched_start", 480);
    }

    public static boolean isProtectionOff(Context ctx) {
        g.e(ctx, "ctx");
        // Protection is off when the account is removed, or when the app is neither owned nor has
        // trial days left. Less than a day left already truncates to 0 and turns protection off.
        return !(!AppUtils.isAccountRemoved(ctx) && (AppUtils.isOwned(ctx) || AppUtils.getTrialDaysLeft(ctx) > 0L));
    }

    /**
     * 0 means no limit is set for the package.
     */
    public static int getDailyLimit(Context ctx, String pkg) {
        Integer limit = (Integer) AppUtils.getDailyLimits(ctx).get(pkg);
        if (limit != null) {
            return limit;
        }

        return 0;
    }

    public static String getDeviceSerial(Context ctx) {
        try {
            g.e(ctx, "ctx");
            SharedPreferences prefs = getPrefs(ctx);
            String androidId;
            try {
                androidId = Settings.Secure.getString(ctx.getContentResolver(), "android_id");
                if (androidId == null) {
                    androidId = "";
                }
            } catch (Throwable error) {
                androidId = "";
            }

            // The listed id value is treated like a missing id, and a random serial is used
            // instead.
            if (!e_2.e0(androidId) && !androidId.equals("9774d56d682e549c")) {
                String cached = prefs.getString("device_serial", null);
                // The cached serial is reused only while it was derived from the same android id.
                // A changed id derives a new one.
                if (cached != null && g.a(prefs.getString("device_serial_for", null), androidId)) {
                    return cached;
                }

                // Derive a stable serial from the device id
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] input = "obnovan:".concat(androidId).getBytes(Y2.a_2.a);
                g.d(input, "getBytes(...)");
                byte[] hash = digest.digest(input);
                V2.a_2 positions = H0.a_2.N(0, 8);
                ArrayList chars = new ArrayList<>(h.U(positions));
                Iterator iterator = positions.iterator();
                // Each character comes from one hash byte taken modulo 30. Example: byte 0xff
                // gives 255 % 30 = 15.
                while (((V2.b_2) iterator).e) {
                    chars.add(Character.valueOf("23456789ABCDEFGHJKMNPQRSTVWXYZ"
                            .charAt((hash[((V2.b_2) iterator).nextInt()] & 0xff) % 30)));
                }

                String code = f_2.Y(chars, "", null, 62);
                // The code is split after four characters into the OL-XXXX-XXXX shape.
                String head = code.substring(0, 4);
                g.d(head, "substring(...)");
                String tail = code.substring(4);
                g.d(tail, "substring(...)");
                String serial = A.c_2.o("OL-", head, "-", tail);
                prefs.edit().putString("device_serial", serial).putString("device_serial_for", androidId).apply();
                return serial;
            }

            // A serial stored without device_serial_for is kept only until a usable android id
            // appears. After that, the derived serial replaces it.
            String stored = prefs.getString("device_serial", null);
            if (stored != null) {
                return stored;
            }

            // No usable device id: fall back to a random serial
            Random random = new SecureRandom();
            V2.a_2 positions = new V2.c_2(1, 8, 1);
            ArrayList chars = new ArrayList<>(h.U(positions));
            Iterator iterator = positions.iterator();
            while (((V2.b_2) iterator).e) {
                ((V2.b_2) iterator).nextInt();
                chars.add(Character.valueOf("23456789ABCDEFGHJKMNPQRSTVWXYZ".charAt(random.nextInt(30))));
            }

            String code = f_2.Y(chars, "", null, 62);
            String head = code.substring(0, 4);
            g.d(head, "substring(...)");
            String tail = code.substring(4);
            g.d(tail, "substring(...)");
            String serial = A.c_2.o("OL-", head, "-", tail);
            // The random serial is stored without device_serial_for, so it stays stable across
            // calls while no usable id exists.
            prefs.edit().putString("device_serial", serial).apply();
            return serial;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * 1 selects d. Every other family, 0 included, selects i_2.
     */
    public static H0.a_2 createCornerTreatment(int cornerFamily) {
        if (cornerFamily != 0) {
            if (cornerFamily != 1) {
                return new i_2();
            }
            return new d();
        }
        return new i_2();
    }

    public static b_2 encodeQrCode(String contents, int width, int height, Map hints) {
        try {
            int[] alphanumericTable = w2.b_2.a;
            if (contents.isEmpty()) {
                throw new IllegalArgumentException("Found empty contents");
            }
            if (width < 0 || height < 0) {
                String message = "Requested dimensions are too small: " + width + "x" + height;
                throw new IllegalArgumentException(message);
            }

            X1.e_2 errorCorrectionKey = X1.e_2.ERROR_CORRECTION;
            int ecLevel;
            if (hints.containsKey(errorCorrectionKey)) {
                String levelName = hints.get(errorCorrectionKey).toString();
                if (levelName == null) {
                    throw new NullPointerException("Name is null");
                }
                if (!levelName.equals("L")) {
                    if (levelName.equals("M")) {
                        ecLevel = 2;
                    } else if (levelName.equals("Q")) {
                        ecLevel = 3;
                    } else {
                        if (!levelName.equals("H")) {
                            String message = "No enum constant com.google.zxing.qrcode.decoder.ErrorCorrectionLevel."
                                    .concat(levelName);
                            throw new IllegalArgumentException(message);
                        }
                        ecLevel = 4;
                    }
                } else {
                    ecLevel = 1;
                }
            } else {
                ecLevel = 1;
            }

            X1.e_2 marginKey = X1.e_2.MARGIN;
            int margin;
            if (hints.containsKey(marginKey)) {
                margin = Integer.parseInt(hints.get(marginKey).toString());
            } else {
                margin = 4;
            }

            X1.e_2 charsetKey = X1.e_2.CHARACTER_SET;
            boolean hasCharset = hints.containsKey(charsetKey);
            String charset;
            if (hasCharset) {
                charset = hints.get(charsetKey).toString();
            } else {
                charset = "ISO-8859-1";
            }

            // Pick the most compact mode that can hold the contents
            boolean isShiftJis = "Shift_JIS".equals(charset);
            u2.d byteMode = u2.d.BYTE;
            u2.d mode;
            chooseMode: {
                notKanji: {
                    if (isShiftJis) {
                        byte[] bytes;
                        try {
                            bytes = contents.getBytes("Shift_JIS");
                        } catch (UnsupportedEncodingException error) {
                            break notKanji;
                        }
                        int length = bytes.length;
                        if (length % 2 == 0) {
                            for (int index = 0; index < length; index += 2) {
                                int lead = bytes[index] & 0xff;
                                if ((lead < 129 || lead > 159) && (lead < 224 || lead > 235)) {
                                    break notKanji;
                                }
                            }
                            mode = u2.d.KANJI;
                            break chooseMode;
                        }
                    }
                }
                int index = 0;
                int hasAlphanumeric = 0;
                int hasNumeric = 0;
                while (true) {
                    if (index < contents.length()) {
                        char ch = contents.charAt(index);
                        if (ch >= '0' && ch <= '9') {
                            hasNumeric = 1;
                            index++;
                            continue;
                        }
                        // Only characters below '`' are looked up in the table. Lower-case letters
                        // and anything above therefore force byte mode.
                        if ((ch < '`' ? alphanumericTable[ch] : -1) != -1) {
                            hasAlphanumeric = 1;
                            index++;
                            continue;
                        }
                    } else {
                        if (hasAlphanumeric != 0) {
                            mode = u2.d.ALPHANUMERIC;
                            break;
                        }
                        if (hasNumeric != 0) {
                            mode = u2.d.NUMERIC;
                            break;
                        }
                    }
                    mode = byteMode;
                    break;
                }
            }

            d2.a_2 headerBits = new d2.a_2();
            // The ECI header (indicator 7, then the charset's 8-bit value) is written only in byte
            // mode, and only when the caller named a charset. The ISO-8859-1 default never emits
            // one.
            if (mode == byteMode && hasCharset) {
                d2.d eci = (d2.d) d2.d.f.get(charset);
                if (eci != null) {
                    headerBits.b(7, 4);
                    headerBits.b(eci.c[0], 8);
                }
            }

            X1.e_2 gs1Key = X1.e_2.GS1_FORMAT;
            if (hints.containsKey(gs1Key) && Boolean.parseBoolean(hints.get(gs1Key).toString())) {
                headerBits.b(5, 4);
            }

            headerBits.b(mode.d, 4);
            d2.a_2 dataBits = new d2.a_2();
            int ordinal = mode.ordinal();
            // Ordinals 1, 2, 4 and 6 reach the numeric, alphanumeric, byte and kanji encoders
            // respectively. Any other mode is rejected.
            if (ordinal != 1) {
                if (ordinal != 2) {
                    if (ordinal != 4) {
                        if (ordinal != 6) {
                            String message = "Invalid mode: ".concat(String.valueOf(mode));
                            throw new r_2(message);
                        }
                        byte[] bytes;
                        try {
                            bytes = contents.getBytes("Shift_JIS");
                        } catch (UnsupportedEncodingException error) {
                            throw new r_2(error);
                        }
                        if (bytes.length % 2 != 0) {
                            throw new r_2("Kanji byte size not even");
                        }
                        int last = bytes.length - 1;
                        for (int index = 0; index < last; index += 2) {
                            int code = (bytes[index] & 0xff) << 8 | bytes[index + 1] & 0xff;
                            int offset = 33088;
                            int subtracted;
                            // Shift_JIS codes 0x8140–0x9FFC have 0x8140 subtracted, and
                            // 0xE040–0xEBBF have 0xC140 subtracted. The result is packed as
                            // high*192+low in 13 bits. Example: 0x935F becomes 0x121F, then
                            // 18*192+31 = 3487.
                            if (code < 33088 || code > 40956) {
                                if (code < 57408 || code > 60351) {
                                    subtracted = -1;
                                } else {
                                    offset = 49472;
                                    subtracted = code - offset;
                                }
                            } else {
                                subtracted = code - offset;
                            }
                            if (subtracted == -1) {
                                throw new r_2("Invalid byte sequence");
                            }
                            dataBits.b((subtracted >> 8) * 192 + (subtracted & 0xff), 13);
                        }
                    } else {
                        byte[] bytes;
                        try {
                            bytes = contents.getBytes(charset);
                        } catch (UnsupportedEncodingException error) {
                            throw new r_2(error);
                        }
                        for (byte value : bytes) {
                            dataBits.b(value, 8);
                        }
                    }
                } else {
                    int length = contents.length();
                    int index = 0;
                    while (index < length) {
                        char first = contents.charAt(index);
                        int firstCode;
                        if (first < '`') {
                            firstCode = alphanumericTable[first];
                        } else {
                            firstCode = -1;
                        }
                        if (firstCode == -1) {
                            throw new r_2();
                        }
                        int next = index + 1;
                        if (next < length) {
                            char second = contents.charAt(next);
                            int secondCode;
                            if (second < '`') {
                                secondCode = alphanumericTable[second];
                            } else {
                                secondCode = -1;
                            }
                            if (secondCode == -1) {
                                throw new r_2();
                            }
                            // Alphanumeric pairs pack as first*45+second in 11 bits. A trailing
                            // odd character takes 6 bits.
                            dataBits.b(firstCode * 45 + secondCode, 11);
                            index += 2;
                            continue;
                        }
                        dataBits.b(firstCode, 6);
                        index = next;
                    }
                }
            } else {
                int length = contents.length();
                int index = 0;
                while (index < length) {
                    // Digits go in groups of three as 10 bits ("123" stores 123). Two left over
                    // take 7 bits and one left over takes 4 bits.
                    int firstDigit = contents.charAt(index) - 48;
                    int third = index + 2;
                    if (third < length) {
                        dataBits.b((contents.charAt(index + 1) - 48) * 10 + firstDigit * 100 + (contents.charAt(third) - 48), 10);
                        index += 3;
                        continue;
                    }
                    if (++index < length) {
                        dataBits.b(firstDigit * 10 + (contents.charAt(index) - 48), 7);
                        index = third;
                        continue;
                    }
                    dataBits.b(firstDigit, 4);
                }
            }

            // Choose the smallest version that fits, unless one was requested
            X1.e_2 versionKey = X1.e_2.QR_VERSION;
            u2.f_2 version;
            // The width of the character-count field depends on the version. A size estimated with
            // version 1 picks a first candidate, and the bit count is recomputed for that
            // candidate before searching again. (bits+7)/8 rounds up to whole bytes: 100 bits need
            // 13.
            if (!hints.containsKey(versionKey)) {
                u2.f_2 provisional = u2.f_2.c(1);
                int headerSize = headerBits.d;
                int provisionalBits = mode.a(provisional) + headerSize + dataBits.d;
                int candidate = 1;
                findVersion: while (true) {
                    if (candidate > 40) {
                        throw new r_2("Data too big");
                    }
                    u2.f_2 candidateVersion = u2.f_2.c(candidate);
                    int totalCodewords = candidateVersion.d;
                    v_2 ecBlocks = candidateVersion.c[q.e_2.b(ecLevel)];
                    int ecPerBlock = ecBlocks.c;
                    o_2[] blockGroups = (o_2[]) ecBlocks.d;
                    int blockCount = 0;
                    for (o_2 group : blockGroups) {
                        blockCount += group.b;
                    }
                    if (totalCodewords - blockCount * ecPerBlock >= (provisionalBits + 7) / 8) {
                        int candidateHeaderSize = headerBits.d;
                        int bitsNeeded = mode.a(candidateVersion) + candidateHeaderSize + dataBits.d;
                        for (int number = 1; number <= 40; number++) {
                            version = u2.f_2.c(number);
                            int versionCodewords = version.d;
                            v_2 versionBlocks = version.c[q.e_2.b(ecLevel)];
                            int versionEcPerBlock = versionBlocks.c;
                            o_2[] versionGroups = (o_2[]) versionBlocks.d;
                            int versionBlockCount = 0;
                            for (o_2 group : versionGroups) {
                                versionBlockCount += group.b;
                            }
                            if (versionCodewords - versionBlockCount * versionEcPerBlock >= (bitsNeeded + 7) / 8) {
                                break findVersion;
                            }
                        }
                        throw new r_2("Data too big");
                    }
                    candidate++;
                }
            } else {
                // A requested version is used as given, and only checked for capacity. It is not
                // enlarged when the data does not fit.
                version = u2.f_2.c(Integer.parseInt(hints.get(versionKey).toString()));
                int headerSize = headerBits.d;
                int bitsNeeded = mode.a(version) + headerSize + dataBits.d;
                int totalCodewords = version.d;
                v_2 ecBlocks = version.c[q.e_2.b(ecLevel)];
                int ecPerBlock = ecBlocks.c;
                o_2[] blockGroups = (o_2[]) ecBlocks.d;
                int blockCount = 0;
                for (o_2 group : blockGroups) {
                    blockCount += group.b;
                }
                bitsNeeded += 7;
                if (!(totalCodewords - blockCount * ecPerBlock >= bitsNeeded / 8)) {
                    throw new r_2("Data too big for requested version");
                }
            }

            int totalBytes = version.d;
            d2.a_2 finalBits = new d2.a_2();
            int headerLength = headerBits.d;
            finalBits.c(headerLength);
            for (int index = 0; index < headerLength; index++) {
                finalBits.a(headerBits.d(index));
            }
            // Byte mode counts encoded bytes. The other modes count characters. The count must
            // stay below 2^countBits, so an 8-bit field allows at most 255.
            int numLetters;
            if (mode == byteMode) {
                numLetters = dataBits.g();
            } else {
                numLetters = contents.length();
            }
            int countBits = mode.a(version);
            int limit = 1 << countBits;
            if (numLetters >= limit) {
                limit--;
                String message = numLetters + " is bigger than " + limit;
                throw new r_2(message);
            }
            finalBits.b(numLetters, countBits);
            int dataLength = dataBits.d;
            finalBits.c(finalBits.d + dataLength);
            for (int index = 0; index < dataLength; index++) {
                finalBits.a(dataBits.d(index));
            }

            v_2 ecBlocks = version.c[q.e_2.b(ecLevel)];
            int ecPerBlock = ecBlocks.c;
            o_2[] blockGroups = (o_2[]) ecBlocks.d;
            int blockTotal = 0;
            for (o_2 group : blockGroups) {
                blockTotal += group.b;
            }
            int numDataBytes = totalBytes - blockTotal * ecPerBlock;
            int capacity = numDataBytes << 3;
            if (finalBits.d > capacity) {
                String message = "data bits cannot fit in the QR Code" + finalBits.d + " > " + capacity;
                throw new r_2(message);
            }
            // Terminator, byte alignment and pad bytes
            for (int index = 0; index < 4 && finalBits.d < capacity; index++) {
                finalBits.a(false);
            }
            int remainder = finalBits.d & 7;
            if (remainder > 0) {
                for (; remainder < 8; remainder++) {
                    finalBits.a(false);
                }
            }
            int paddingBytes = numDataBytes - finalBits.g();
            for (int index = 0; index < paddingBytes; index++) {
                finalBits.b((index & 1) == 0 ? 236 : 17, 8);
            }
            if (finalBits.d != capacity) {
                throw new r_2("Bits size does not equal capacity");
            }

            int numBlocks = 0;
            for (o_2 group : blockGroups) {
                numBlocks += group.b;
            }
            if (finalBits.g() != numDataBytes) {
                throw new r_2("Number of bits and data bytes does not match");
            }

            // Split data into blocks and add Reed-Solomon error correction to each
            ArrayList blocks = new ArrayList<>(numBlocks);
            int blockId = 0;
            int dataOffset = 0;
            int maxDataBytes = 0;
            int maxEcBytes = 0;
            while (blockId < numBlocks) {
                int[] dataBytesInBlock = new int[1];
                int[] ecBytesInBlock = new int[1];
                if (blockId >= numBlocks) {
                    throw new r_2("Block ID too large");
                }
                // Blocks in the second group carry one extra data byte. Both groups must have the
                // same EC byte count. Example: 134 total bytes, 4 blocks and 62 data bytes give
                // two blocks of 15+18 and two of 16+18.
                int groupTwoBlocks = totalBytes % numBlocks;
                int groupOneBlocks = numBlocks - groupTwoBlocks;
                int groupOneTotal = totalBytes / numBlocks;
                int groupOneData = numDataBytes / numBlocks;
                int groupTwoData = groupOneData + 1;
                int groupOneEc = groupOneTotal - groupOneData;
                int groupTwoEc = groupOneTotal + 1 - groupTwoData;
                if (groupOneEc != groupTwoEc) {
                    throw new r_2("EC bytes mismatch");
                }
                if (numBlocks != groupOneBlocks + groupTwoBlocks) {
                    throw new r_2("RS blocks mismatch");
                }
                if (totalBytes != (groupTwoData + groupTwoEc) * groupTwoBlocks + (groupOneData + groupOneEc) * groupOneBlocks) {
                    throw new r_2("Total bytes mismatch");
                }
                if (blockId < groupOneBlocks) {
                    dataBytesInBlock[0] = groupOneData;
                    ecBytesInBlock[0] = groupOneEc;
                } else {
                    dataBytesInBlock[0] = groupTwoData;
                    ecBytesInBlock[0] = groupTwoEc;
                }
                int dataSize = dataBytesInBlock[0];
                byte[] dataBytes = new byte[dataSize];
                // Data bytes are taken from the padded bit stream MSB first, continuing where the
                // previous block stopped.
                int bitOffset = dataOffset << 3;
                for (int index = 0; index < dataSize; index++) {
                    int value = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        if (finalBits.d(bitOffset)) {
                            value = 1 << 7 - bit | value;
                        }
                        bitOffset++;
                    }
                    dataBytes[index] = (byte) value;
                }
                int ecSize = ecBytesInBlock[0];
                int totalSize = dataSize + ecSize;
                int[] toEncode = new int[totalSize];
                for (int index = 0; index < dataSize; index++) {
                    toEncode[index] = dataBytes[index] & 0xff;
                }
                f2.a_2 field = f2.a_2.l;
                ArrayList generators = new ArrayList<>();
                int[] one = {1};
                generators.add(new f2.b_2(field, one));
                if (ecSize == 0) {
                    throw new IllegalArgumentException("No error correction bytes");
                }
                int dataCount = totalSize - ecSize;
                if (dataCount <= 0) {
                    throw new IllegalArgumentException("No data bytes provided");
                }
                // Generator polynomials are built up one degree at a time from the constant 1, up
                // to degree ecSize. The list is local, so they are rebuilt for every block.
                if (ecSize >= generators.size()) {
                    f2.b_2 lastGenerator = (f2.b_2) generators.get(generators.size() - 1);
                    for (int degree = generators.size(); degree <= ecSize; degree++) {
                        int[] coefficients = new int[2];
                        coefficients[0] = 1;
                        int exponent = degree - 1 + field.g;
                        coefficients[1] = field.a[exponent];
                        lastGenerator = lastGenerator.g(new f2.b_2(field, coefficients));
                        generators.add(lastGenerator);
                    }
                }
                f2.b_2 generator = (f2.b_2) generators.get(ecSize);
                int[] infoCoefficients = new int[dataCount];
                System.arraycopy(toEncode, 0, infoCoefficients, 0, dataCount);
                if (dataCount == 0) {
                    throw new IllegalArgumentException();
                }
                // Leading zero coefficients are stripped before division. All-zero data collapses
                // to the single coefficient 0.
                if (dataCount > 1 && infoCoefficients[0] == 0) {
                    int firstNonZero;
                    for (firstNonZero = 1; firstNonZero < dataCount && infoCoefficients[firstNonZero] == 0; firstNonZero++) {}
                    if (firstNonZero == dataCount) {
                        infoCoefficients = new int[]{0};
                    } else {
                        int trimmedLength = dataCount - firstNonZero;
                        int[] trimmed = new int[trimmedLength];
                        System.arraycopy(infoCoefficients, firstNonZero, trimmed, 0, trimmedLength);
                        infoCoefficients = trimmed;
                    }
                }
                if (ecSize < 0) {
                    throw new IllegalArgumentException();
                }
                int infoLength = infoCoefficients.length;
                // The data is widened by ecSize trailing zero coefficients. Dividing it by the
                // generator leaves the EC bytes as the remainder.
                int[] shifted = new int[infoLength + ecSize];
                for (int index = 0; index < infoLength; index++) {
                    shifted[index] = field.c(infoCoefficients[index], 1);
                }
                f2.b_2 remainderPoly = new f2.b_2(field, shifted);
                if (!field.equals(generator.a)) {
                    throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
                }
                if (generator.e()) {
                    throw new IllegalArgumentException("Divide by 0");
                }
                f2.b_2 quotient = field.c;
                int inverseLeading = field.b(generator.c(generator.d()));
                f2.b_2 term;
                for (; remainderPoly.d() >= generator.d() && !remainderPoly.e(); remainderPoly = remainderPoly.a(term)) {
                    int degreeDifference = remainderPoly.d() - generator.d();
                    int scale = field.c(remainderPoly.c(remainderPoly.d()), inverseLeading);
                    term = generator.h(degreeDifference, scale);
                    quotient = quotient.a(field.a(degreeDifference, scale));
                }
                int[] remainderCoefficients = (new f2.b_2[]{quotient, remainderPoly})[1].b;
                // A remainder shorter than ecSize is left-padded with zeros so that the EC bytes
                // always fill exactly ecSize slots.
                int padding = ecSize - remainderCoefficients.length;
                for (int index = 0; index < padding; index++) {
                    toEncode[dataCount + index] = 0;
                }
                System.arraycopy(remainderCoefficients, 0, toEncode, dataCount + padding, remainderCoefficients.length);
                byte[] ecBytes = new byte[ecSize];
                for (int index = 0; index < ecSize; index++) {
                    ecBytes[index] = (byte) toEncode[dataSize + index];
                }
                blocks.add(new w2.a_2(dataBytes, ecBytes));
                maxDataBytes = Math.max(maxDataBytes, dataSize);
                maxEcBytes = Math.max(maxEcBytes, ecSize);
                dataOffset += dataBytesInBlock[0];
                blockId++;
            }
            if (numDataBytes != dataOffset) {
                throw new r_2("Data bytes does not match offset");
            }

            // Interleave data bytes, then error correction bytes
            d2.a_2 interleaved = new d2.a_2();
            // The output takes byte i of every block in turn, then EC byte i of every block.
            // Shorter blocks are skipped at positions they do not have, and the total must come
            // back to totalBytes.
            for (int position = 0; position < maxDataBytes; position++) {
                int size = blocks.size();
                int index = 0;
                while (index < size) {
                    Object block = blocks.get(index);
                    index++;
                    byte[] data = ((w2.a_2) block).a;
                    if (position < data.length) {
                        interleaved.b(data[position], 8);
                    }
                }
            }
            for (int position = 0; position < maxEcBytes; position++) {
                int size = blocks.size();
                int index = 0;
                while (index < size) {
                    Object block = blocks.get(index);
                    index++;
                    byte[] ec = ((w2.a_2) block).b;
                    if (position < ec.length) {
                        interleaved.b(ec[position], 8);
                    }
                }
            }
            if (totalBytes != interleaved.g()) {
                String message = "Interleaving error: " + totalBytes + " and " + interleaved.g() + " differ.";
                throw new r_2(message);
            }

            // The side length is 4 modules per version step plus 17, giving 21 when version.a is
            // 1.
            int dimension = version.a * 4 + 17;
            G0.f_2 matrix = new G0.f_2(dimension, dimension);
            int matrixHeight = matrix.c;
            int matrixWidth = matrix.b;
            X1.e_2 maskKey = X1.e_2.QR_MASK_PATTERN;
            int maskPattern;
            if (hints.containsKey(maskKey)) {
                maskPattern = Integer.parseInt(hints.get(maskKey).toString());
                // A mask hint outside 0..7 is ignored, and the automatic search runs instead.
                if (!(maskPattern >= 0 && maskPattern < 8)) {
                    maskPattern = -1;
                }
            } else {
                maskPattern = -1;
            }
            if (maskPattern == -1) {
                // Try every mask and keep the one with the lowest penalty
                int minPenalty = Integer.MAX_VALUE;
                maskPattern = -1;
                // The penalty adds up the run scores from w2.b_2.a in both directions, 3 per
                // uniform 2x2 square, and 40 per 1011101 pattern with four light cells on one
                // side. Each full 10% step of the dark-module share away from 50% adds another 10.
                // The strict < keeps the lowest mask number on ties.
                for (int candidateMask = 0; candidateMask < 8; candidateMask++) {
                    w2.b_2.b(interleaved, ecLevel, version, candidateMask, matrix);
                    int horizontalRuns = w2.b_2.a(matrix, true);
                    int runPenalty = w2.b_2.a(matrix, false) + horizontalRuns;
                    byte[][] cells = (byte[][]) matrix.d;
                    int sameBlocks = 0;
                    for (int y = 0; y < matrixHeight - 1; y++) {
                        byte[] row = cells[y];
                        int nextX;
                        for (int x = 0; x < matrixWidth - 1; x = nextX) {
                            byte value = row[x];
                            nextX = x + 1;
                            if (value == row[nextX]) {
                                byte[] nextRow = cells[y + 1];
                                if (value == nextRow[x] && value == nextRow[nextX]) {
                                    sameBlocks++;
                                }
                            }
                        }
                    }
                    int blockPenalty = sameBlocks * 3 + runPenalty;
                    int finderPatterns = 0;
                    for (int y = 0; y < matrixHeight; y++) {
                        for (int x = 0; x < matrixWidth; x++) {
                            byte[] row = cells[y];
                            int endX = x + 6;
                            if (endX < matrixWidth && (row[x] == 1 && row[x + 1] == 0 && row[x + 2] == 1 && row[x + 3] == 1
                                    && row[x + 4] == 1 && row[x + 5] == 0 && row[endX] == 1)) {
                                // A horizontal pattern counts when the four cells before it are
                                // light or off the edge. Failing that, it counts when the four
                                // cells after it are.
                                int from = Math.max(x - 4, 0);
                                int to = Math.min(x, row.length);
                                int lightBefore;
                                while (true) {
                                    if (from >= to) {
                                        lightBefore = 1;
                                        break;
                                    }
                                    if (row[from] == 1) {
                                        lightBefore = 0;
                                        break;
                                    }
                                    from++;
                                }
                                if (lightBefore == 0) {
                                    int fromAfter = Math.max(x + 7, 0);
                                    int toAfter = Math.min(x + 11, row.length);
                                    int lightAfter;
                                    while (true) {
                                        if (fromAfter >= toAfter) {
                                            lightAfter = 1;
                                            break;
                                        }
                                        if (row[fromAfter] == 1) {
                                            lightAfter = 0;
                                            break;
                                        }
                                        fromAfter++;
                                    }
                                    if (lightAfter != 0) {
                                        finderPatterns++;
                                    }
                                } else {
                                    finderPatterns++;
                                }
                            }
                            int endY = y + 6;
                            if (endY < matrixHeight && cells[y][x] == 1 && cells[y + 1][x] == 0 && cells[y + 2][x] == 1
                                    && cells[y + 3][x] == 1 && cells[y + 4][x] == 1 && cells[y + 5][x] == 0
                                    && cells[endY][x] == 1) {
                                // The vertical check follows the same rule as the horizontal one:
                                // light cells above, else light cells below.
                                int from = Math.max(y - 4, 0);
                                int to = Math.min(y, cells.length);
                                int lightAbove;
                                while (true) {
                                    if (from >= to) {
                                        lightAbove = 1;
                                        break;
                                    }
                                    if (cells[from][x] == 1) {
                                        lightAbove = 0;
                                        break;
                                    }
                                    from++;
                                }
                                if (lightAbove == 0) {
                                    int fromBelow = Math.max(y + 7, 0);
                                    int toBelow = Math.min(y + 11, cells.length);
                                    int lightBelow;
                                    while (true) {
                                        if (fromBelow >= toBelow) {
                                            lightBelow = 1;
                                            break;
                                        }
                                        if (cells[fromBelow][x] == 1) {
                                            lightBelow = 0;
                                            break;
                                        }
                                        fromBelow++;
                                    }
                                    if (lightBelow == 0) {
                                        continue;
                                    }
                                }
                                finderPatterns++;
                            }
                        }
                    }
                    int finderPenalty = finderPatterns * 40 + blockPenalty;
                    int darkCells = 0;
                    for (int y = 0; y < matrixHeight; y++) {
                        byte[] row = cells[y];
                        for (int x = 0; x < matrixWidth; x++) {
                            if (row[x] == 1) {
                                darkCells++;
                            }
                        }
                    }
                    int cellCount = matrixHeight * matrixWidth;
                    // Example: 441 cells with 260 dark gives |520-441|*10/441 = 1, which times 10
                    // adds 10.
                    int totalPenalty = Math.abs((darkCells << 1) - cellCount) * 10 / cellCount * 10 + finderPenalty;
                    if (totalPenalty < minPenalty) {
                        minPenalty = totalPenalty;
                        maskPattern = candidateMask;
                    }
                }
            }
            // The matrix is rebuilt with the chosen mask, because the search loop leaves the last
            // mask tried in it.
            w2.b_2.b(interleaved, ecLevel, version, maskPattern, matrix);

            // Scale the matrix into the output, centred with the quiet zone
            int quietZone = margin << 1;
            int paddedWidth = matrixWidth + quietZone;
            int paddedHeight = quietZone + matrixHeight;
            // A requested size smaller than the padded matrix is raised to it, so a width of 0
            // yields one pixel per module.
            int outputWidth = Math.max(width, paddedWidth);
            int outputHeight = Math.max(height, paddedHeight);
            int multiple = Math.min(outputWidth / paddedWidth, outputHeight / paddedHeight);
            int leftPadding = (outputWidth - matrixWidth * multiple) / 2;
            int topPadding = (outputHeight - matrixHeight * multiple) / 2;
            b_2 output = new b_2(outputWidth, outputHeight);
            int inputY = 0;
            while (inputY < matrixHeight) {
                int outputX = leftPadding;
                int inputX = 0;
                while (inputX < matrixWidth) {
                    if (matrix.b(inputX, inputY) == 1) {
                        output.g(outputX, topPadding, multiple, multiple);
                    }
                    inputX++;
                    outputX += multiple;
                }
                inputY++;
                topPadding += multiple;
            }
            return output;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public static float onEdgePull(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        // Before API 31 the requested delta is returned unchanged as the amount consumed.
        if (Build.VERSION.SDK_INT >= 31) {
            return R.e_2.c(edgeEffect, deltaDistance, displacement);
        }

        R.d.a(edgeEffect, deltaDistance, displacement);
        return deltaDistance;
    }

    public static int getBedtimeStart(Context ctx) {
        g.e(ctx, "ctx");
        // Like bedtime_end's 420, 1260 is a minute-of-day value: formatMinutes shows it as 21:00.
        return getPrefs(ctx).getInt("bedtime_start", 1260);
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
