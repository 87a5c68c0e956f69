/*
 * Reads and writes the app's rule settings, all kept in one private SharedPreferences file that
 * getPrefs opens on every call, so no state is held in the class and each getter reads the current
 * stored values. Lists are stored as comma-joined strings and parsed back into ordered sets or
 * maps, with blank or malformed entries dropped; updateCallLists is the one method that merges new
 * input into two stored lists. Time rules compare minutes of the day or epoch milliseconds against
 * the clock, and the trial, ownership and account flags combine in isProtectionOff. PIN hashing
 * and the device serial both build on SHA-256, and checked exceptions from hashing or QR encoding
 * leave through sneakyThrow unchecked.
 */
package app.rules;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;





import kotlin.jvm.internal.Intrinsics;


import kotlin.text.StringsKt;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;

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



import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;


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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Static helpers only, with no fields, so every value comes from the preferences file at the
 * moment of the call.
 */
public abstract class AppUtils {

    /**
     * Zeroes the three daily counters the first time it runs on a new calendar day and records
     * that day, so calling it often is harmless; the day string uses the device's default time
     * zone, and Locale.US keeps its digits ASCII.
     */
    public static void resetDailyStats(Context activity) {
        SharedPreferences prefs = AppUtils.getPrefs(activity);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // A missing stat_day reads as null, which never equals today, so the very first call also
        // resets the counters.
        if (Intrinsics.areEqual(prefs.getString("stat_day", null), today)) {
            return;
        }

        prefs.edit().putString("stat_day", today).putInt("stat_blocked", 0).putInt("stat_silenced", 0).putInt("blocked_today", 0).apply();
    }

    /**
     * Exact match against the stored list; the package is not trimmed or lowercased before the
     * lookup.
     */
    public static boolean isAppLocked(Context ctx, String pkg) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        return AppUtils.getLockedApps(ctx).contains(pkg);
    }

    /**
     * Ownership needs the owned flag plus either no expiry (owned_until_ms left at 0) or an expiry
     * still in the future; once the expiry passes this returns false even though the flag stays
     * set.
     */
    public static boolean isOwned(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        if (getPrefs(ctx).getBoolean("owned", false)) {
            long ownedUntil = getPrefs(ctx).getLong("owned_until_ms", 0L);
            if (ownedUntil == 0L || ownedUntil > System.currentTimeMillis()) {
                return true;
            }
        }

        return false;
    }

    public static boolean isScheduleOn(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        return getPrefs(ctx).getBoolean("sched_on", false);
    }

    /**
     * Splits the comma-joined value without trimming, drops blank entries, collapses duplicates
     * and keeps first-seen order, so "a,,b,a" gives [a, b] and an empty value gives an empty set.
     * The other list getters in this class parse their keys the same way.
     */
    public static Set<String> getBlockedApps(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        String stored = getPrefs(ctx).getString("blocked_apps", "");
        Iterable parts = StringsKt.split(stored != null ? stored : "", new String[]{","}, false, 0);
        ArrayList nonBlank = new ArrayList<>();
        for (Object part : parts) {
            if (!StringsKt.isBlank((String) part)) {
                nonBlank.add(part);
            }
        }
        return CollectionsKt.toSet(nonBlank);
    }

    /**
     * Defaults to silence when no mode was saved.
     */
    public static String getCallMode(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        String mode = getPrefs(ctx).getString("call_mode", "silence");
        return mode == null ? "" : mode;
    }

    /**
     * Stores an epoch-millisecond time that isDrivePaused compares with the clock, so any past
     * value, including 0, ends the pause.
     */
    public static void setDrivePauseUntil(Context ctx, long ms) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        getPrefs(ctx).edit().putLong("drive_pause_until", ms).apply();
    }

    public static boolean isSiteUnblocked(Context ctx, String site) {
        Intrinsics.checkNotNullParameter(site, "site");
        Set sites = AppUtils.getUnblockedSites(ctx);
        // The query is trimmed and lowercased but stored entries are compared as saved, so " Abc "
        // matches only a stored entry of abc.
        String normalized = StringsKt.trim((CharSequence) site).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(normalized, "toLowerCase(...)");
        return sites.contains(normalized);
    }

    public static boolean isAccountRemoved(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        return getPrefs(ctx).getBoolean("account_removed", false);
    }

    public static long getTrialDaysLeft(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // A trial_start_ms of 0 means no start was recorded, which reports the full 14 days.
        long trialStart = getPrefs(ctx).getLong("trial_start_ms", 0L);
        if (trialStart == 0L) {
            return 14L;
        }

        // 14 days in milliseconds, minus the time already used, in whole days
        // a day begun counts as a whole one: a fresh trial shows 14 and ends when the 14 days are up
        long daysLeft = (1209600000L - (System.currentTimeMillis() - trialStart) + 86399999L) / 86400000L;
        // Time past the end gives zero or a negative quotient, e.g. 16 days elapsed gives
        // (1209600000 − 1382400000 + 86399999) / 86400000 = −1, which is clamped to 0.
        if (daysLeft < 0L) {
            return 0L;
        }

        return daysLeft;
    }

    /**
     * Renders minutes as two-digit hours and minutes with no wrap at a day: 90 gives 01:30, 1260
     * gives 21:00 and 1500 gives 25:00.
     */
    public static String formatMinutes(int minutes) {
        return String.format(Locale.US, "%02d:%02d", Arrays.copyOf(new Object[]{Integer.valueOf(minutes / 60), Integer.valueOf(minutes % 60)}, 2));
    }

    public static boolean hasPin(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // Only the hash is checked here; verifyPin additionally needs the salt to be present.
        String hash = getPrefs(ctx).getString("pin_hash", null);
        return !(hash == null || hash.length() == 0);
    }

    public static Set<String> getLockedApps(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        String stored = getPrefs(ctx).getString("locked_apps", "");
        Iterable parts = StringsKt.split(stored != null ? stored : "", new String[]{","}, false, 0);
        ArrayList nonBlank = new ArrayList<>();
        for (Object part : parts) {
            if (!StringsKt.isBlank((String) part)) {
                nonBlank.add(part);
            }
        }
        return CollectionsKt.toSet(nonBlank);
    }

    /**
     * Every setting in this class lives in this one private file; opening it on each call means no
     * preferences object is kept between calls.
     */
    public static SharedPreferences getPrefs(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        SharedPreferences prefs = ctx.getSharedPreferences("obnovan_rules", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
        return prefs;
    }

    /**
     * Holds 10-digit numbers added by updateCallLists, which only ever adds to this list.
     */
    public static Set<String> getCallAllow(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        String stored = getPrefs(ctx).getString("call_allow", "");
        Iterable parts = StringsKt.split(stored != null ? stored : "", new String[]{","}, false, 0);
        ArrayList nonBlank = new ArrayList<>();
        for (Object part : parts) {
            if (!StringsKt.isBlank((String) part)) {
                nonBlank.add(part);
            }
        }
        return CollectionsKt.toSet(nonBlank);
    }

    public static boolean isDrivePaused(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // Strictly greater, so the pause ends exactly at the stored millisecond.
        return getPrefs(ctx).getLong("drive_pause_until", 0L) > System.currentTimeMillis();
    }

    public static Set<String> getUnblockedSites(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        String stored = getPrefs(ctx).getString("unblocked_sites", "");
        Iterable parts = StringsKt.split(stored != null ? stored : "", new String[]{","}, false, 0);
        ArrayList nonBlank = new ArrayList<>();
        for (Object part : parts) {
            if (!StringsKt.isBlank((String) part)) {
                nonBlank.add(part);
            }
        }
        return CollectionsKt.toSet(nonBlank);
    }

    public static String getCallLevel(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // Defaults to b when no level was saved.
        String level = getPrefs(ctx).getString("call_level", "b");
        return level == null ? "" : level;
    }

    public static void setPin(Context ctx, String pin) {
        String uuid = UUID.randomUUID().toString();
        Intrinsics.checkNotNullExpressionValue(uuid, "toString(...)");
        // The salt is the first 16 hex digits of a random UUID with its dashes removed, so each
        // new PIN gets a new salt.
        String salt = StringsKt.take(StringsKt.replace(uuid, "-", "", false), 16);
        // Salt, hash and length are written in one edit so they never disagree; verifyPin repeats
        // sha256Hex over salt followed by PIN, and only the length of the PIN itself is kept.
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

    public static Set<String> getCustomSites(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        String stored = getPrefs(ctx).getString("custom_sites", "");
        Iterable parts = StringsKt.split(stored != null ? stored : "", new String[]{","}, false, 0);
        ArrayList nonBlank = new ArrayList<>();
        for (Object part : parts) {
            if (!StringsKt.isBlank((String) part)) {
                nonBlank.add(part);
            }
        }
        return CollectionsKt.toSet(nonBlank);
    }

    public static boolean isBedtimeOn(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        return getPrefs(ctx).getBoolean("bedtime_on", false);
    }

    /**
     * Parses time:count entries; both parts must parse, parts past the second are ignored and a
     * repeated time keeps its last count, so "1000:3,abc:2,2000:1,1000:5" gives {1000=5, 2000=1}.
     */
    public static Map<Long, Integer> getBlockHistory(Context ctx) {
        String stored = getPrefs(ctx).getString("block_history", "");
        Iterable entries = StringsKt.split(stored != null ? stored : "", new String[]{","}, false, 0);
        ArrayList validEntries = new ArrayList<>();
        for (Object entry : entries) {
            // The colon check only pre-filters; the parse below still drops entries such as "5:"
            // whose count is empty.
            if (StringsKt.contains((String) entry, ":", false)) {
                validEntries.add(entry);
            }
        }

        ArrayList pairs = new ArrayList<>();
        int size = validEntries.size();
        int index = 0;
        while (index < size) {
            Object entry = validEntries.get(index);
            index++;
            List parts = StringsKt.split((String) entry, new String[]{":"}, false, 0);
            String first = (String) CollectionsKt.getOrNull(parts, 0);
            Pair pair = null;
            Long time;
            if (first != null) {
                time = StringsKt.toLongOrNull(first);
            } else {
                time = null;
            }

            String second = (String) CollectionsKt.getOrNull(parts, 1);
            Integer count;
            if (second != null) {
                count = StringsKt.toIntOrNull(second);
            } else {
                count = null;
            }

            if (time != null && count != null) {
                pair = new Pair(time, count);
            }

            if (pair != null) {
                pairs.add(pair);
            }
        }

        return MapsKt.toMap(pairs);
    }

    public static int getBedtimeEnd(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // Default 420 shows as 07:00 through formatMinutes.
        return getPrefs(ctx).getInt("bedtime_end", 420);
    }

    public static int getStat(Context ctx, String kind) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // Any kind other than block reads the silenced counter.
        String key = kind.equals("block") ? "stat_blocked" : "stat_silenced";
        return getPrefs(ctx).getInt(key, 0);
    }

    /**
     * True only when the schedule is on, the trigger's weekday is enabled and its minute of the
     * day falls in the window; a window whose end comes before its start wraps past midnight, and
     * equal start and end match no minute.
     */
    public static boolean isInSchedule(Context ctx, long triggerMs) {
        if (AppUtils.isScheduleOn(ctx)) {
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(triggerMs);
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(triggerMs);
            // Monday is index 0 in the stored day mask
            int dayIndex = (day.get(7) + 5) % 7;
            // Field 7 is DAY_OF_WEEK with Sunday as 1, so Sunday maps to (1+5)%7 = 6 and Saturday
            // to 5. Each mask character is one weekday from Monday and only '1' enables it; the
            // default 1111100 enables Monday to Friday, and a shorter string leaves the missing
            // days off.
            String days = getPrefs(ctx).getString("sched_days", "1111100");
            if (days == null) {
                days = "";
            }

            if (dayIndex >= 0 && dayIndex < days.length() && days.charAt(dayIndex) == '1') {
                // Fields 11 and 12 are HOUR_OF_DAY and MINUTE, so 09:15 gives 555.
                int hourMinutes = time.get(11) * 60;
                int minuteOfDay = time.get(12) + hourMinutes;
                int start = AppUtils.getSchedStart(ctx);
                int end = AppUtils.getSchedEnd(ctx);
                // A normal window is start inclusive, end exclusive: with defaults 480 and 900,
                // 08:00 through 14:59 is inside. A wrapped window such as 1260 to 420 is inside
                // from 21:00 on or before 07:00, and its early-morning part is judged by the
                // weekday it falls on.
                if (start <= end ? start > minuteOfDay || minuteOfDay >= end : minuteOfDay < start && minuteOfDay >= end) {
                    return false;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Parses pkg=minutes entries, keeping only positive whole minutes; later duplicates overwrite
     * earlier ones and keys are not trimmed, so "a=30,b=0,c=x,a=45" gives {a=45}.
     */
    public static Map<String, Integer> getDailyLimits(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Map<String, Integer> limits = new LinkedHashMap<>();
        String stored = getPrefs(ctx).getString("daily_limits", "");
        Iterable entries = StringsKt.split(stored != null ? stored : "", new String[]{","}, false, 0);
        ArrayList validEntries = new ArrayList<>();
        for (Object entry : entries) {
            // Requiring '=' guarantees the split has an index 1; with several '=' only the first
            // two parts count.
            if (StringsKt.contains((String) entry, "=", false)) {
                validEntries.add(entry);
            }
        }

        int size = validEntries.size();
        int index = 0;
        while (index < size) {
            Object entry = validEntries.get(index);
            index++;
            List parts = StringsKt.split((String) entry, new String[]{"="}, false, 0);
            String pkg = (String) parts.get(0);
            Number minutes = StringsKt.toIntOrNull((String) parts.get(1));
            if (minutes != null) {
                int value = minutes.intValue();
                if (value > 0) {
                    limits.put(pkg, value);
                }
            }
        }

        return limits;
    }

    /**
     * Parses key:epoch-millisecond entries; a non-numeric time drops the entry and a repeated key
     * keeps its last time. Only the first two colon parts are read, so "a:b:5" reads key a with
     * time b and is dropped.
     */
    public static Map<String, Long> getWhitelistUntil(Context ctx) {
        Map<String, Long> until = new LinkedHashMap<>();
        String stored = getPrefs(ctx).getString("whitelist_until", "");
        Iterable entries = StringsKt.split(stored != null ? stored : "", new String[]{","}, false, 0);
        ArrayList validEntries = new ArrayList<>();
        for (Object entry : entries) {
            if (StringsKt.contains((String) entry, ":", false)) {
                validEntries.add(entry);
            }
        }

        int size = validEntries.size();
        int index = 0;
        while (index < size) {
            Object entry = validEntries.get(index);
            index++;
            List parts = StringsKt.split((String) entry, new String[]{":"}, false, 0);
            String key = (String) parts.get(0);
            String value = (String) parts.get(1);
            if (StringsKt.toLongOrNull(value) != null) {
                until.put(key, Long.parseLong(value));
            }
        }

        return until;
    }

    /**
     * Parses time:first:second entries; the time must parse while a missing or non-numeric count
     * becomes 0, so "1000:2" gives 1000 → (2, 0) and "x:1:1" is dropped. A repeated time keeps its
     * last pair.
     */
    public static Map<Long, Pair<Integer, Integer>> getCallHistory(ContextWrapper wrapper) {
        String stored = getPrefs(wrapper).getString("call_history", "");
        Iterable entries = StringsKt.split(stored != null ? stored : "", new String[]{","}, false, 0);
        ArrayList validEntries = new ArrayList<>();
        for (Object entry : entries) {
            if (StringsKt.contains((String) entry, ":", false)) {
                validEntries.add(entry);
            }
        }

        ArrayList pairs = new ArrayList<>();
        int size = validEntries.size();
        int index = 0;
        while (index < size) {
            Object entry = validEntries.get(index);
            index++;
            List parts = StringsKt.split((String) entry, new String[]{":"}, false, 0);
            String first = (String) CollectionsKt.getOrNull(parts, 0);
            Long time;
            Pair pair;
            if (first != null && (time = StringsKt.toLongOrNull(first)) != null) {
                String second = (String) CollectionsKt.getOrNull(parts, 1);
                Integer parsedFirst;
                int firstCount;
                if (second != null && (parsedFirst = StringsKt.toIntOrNull(second)) != null) {
                    firstCount = parsedFirst;
                } else {
                    firstCount = 0;
                }

                String third = (String) CollectionsKt.getOrNull(parts, 2);
                Integer parsedSecond;
                int secondCount;
                if (third != null && (parsedSecond = StringsKt.toIntOrNull(third)) != null) {
                    secondCount = parsedSecond;
                } else {
                    secondCount = 0;
                }

                Pair counts = new Pair(firstCount, secondCount);
                pair = new Pair(time, counts);
            } else {
                pair = null;
            }

            if (pair != null) {
                pairs.add(pair);
            }
        }

        return MapsKt.toMap(pairs);
    }

    /**
     * Numbers in after join call_allow, numbers in before that are not in after join call_bad, and
     * any allowed number leaves call_bad. Each number is cut to its digits and then its last 10,
     * and anything shorter is ignored, so "+1 (555) 123-4567" becomes 5551234567 and "12345" is
     * skipped; null entries count as empty and are skipped.
     */
    public static void updateCallLists(Context ctx, Collection before, Collection after) throws IOException {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // Numbers are compared by their last 10 digits
        ArrayList allowedNumbers = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(after, 10));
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
                digits = StringsKt.takeLast(digits, 10);
            }
            allowedNumbers.add(digits);
        }

        ArrayList validAllowed = new ArrayList<>();
        int allowedCount = allowedNumbers.size();
        int allowedIndex = 0;
        while (allowedIndex < allowedCount) {
            Object number = allowedNumbers.get(allowedIndex);
            allowedIndex++;
            // After the cut, a length of 10 or more means exactly 10 digits.
            if (((String) number).length() >= 10) {
                validAllowed.add(number);
            }
        }

        Set allowed = CollectionsKt.toSet(validAllowed);
        ArrayList badNumbers = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(before, 10));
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
                digits = StringsKt.takeLast(digits, 10);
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
            // Excluding allowed numbers here keeps a number present in both lists out of the bad
            // list.
            if (number.length() >= 10 && !allowed.contains(number)) {
                newBad.add(entry);
            }
        }

        Set currentBad = AppUtils.getCallBad(ctx);
        // Copied into a LinkedHashSet so it can be changed in place while keeping stored order;
        // new numbers go to the end.
        Set badSet = new LinkedHashSet<>(currentBad);
        boolean badAdded = newBad.isEmpty() ? false : badSet.addAll(newBad);
        // Removing after adding also clears numbers that were marked bad earlier and now arrive as
        // allowed.
        boolean badRemoved = allowed.isEmpty() ? false : badSet.removeAll(allowed);
        Set currentAllow = AppUtils.getCallAllow(ctx);
        Set allowSet = new LinkedHashSet<>(currentAllow);
        boolean allowChanged = false;
        if (!allowed.isEmpty()) {
            allowChanged = allowSet.addAll(allowed);
        }

        // Writes happen only when a set actually changed, so a call that changes nothing leaves
        // both keys untouched.
        if (badAdded || badRemoved) {
            // Keeps only the last 2000 entries in insertion order, so the oldest bad numbers are
            // dropped first; call_allow has no such cap.
            Set trimmed = CollectionsKt.toSet(CollectionsKt.takeLast(CollectionsKt.toList(badSet), 2000));
            getPrefs(ctx).edit().putString("call_bad", CollectionsKt.joinToString(trimmed, ",", "", "", -1, "...", null)).apply();
        }

        if (allowChanged) {
            getPrefs(ctx).edit().putString("call_allow", CollectionsKt.joinToString(allowSet, ",", "", "", -1, "...", null)).apply();
        }
    }

    public static Set<String> getCallBad(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        String stored = getPrefs(ctx).getString("call_bad", "");
        Iterable parts = StringsKt.split(stored != null ? stored : "", new String[]{","}, false, 0);
        ArrayList nonBlank = new ArrayList<>();
        for (Object part : parts) {
            if (!StringsKt.isBlank((String) part)) {
                nonBlank.add(part);
            }
        }
        return CollectionsKt.toSet(nonBlank);
    }

    /**
     * Returns false when no salt or hash is stored; otherwise it repeats the salted hash from
     * setPin and compares the hex strings.
     */
    public static boolean verifyPin(Context ctx, String pin) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(pin, "pin");
        SharedPreferences prefs = getPrefs(ctx);
        String salt = prefs.getString("pin_salt", null);
        if (salt != null) {
            String hash = prefs.getString("pin_hash", null);
            if (hash != null) {
                return Intrinsics.areEqual(AppUtils.sha256Hex(salt.concat(pin)), hash);
            }
        }

        return false;
    }

    /**
     * Hashes the UTF-8 bytes and writes each byte as two lowercase hex digits, giving 64
     * characters; %02x prints a negative byte unsigned, e.g. -1 as ff. A missing SHA-256 algorithm
     * is rethrown unchecked.
     */
    public static String sha256Hex(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = s.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            byte[] hash = digest.digest(bytes);
            Intrinsics.checkNotNull(hash);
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
     * Union of blocked and locked packages, blocked first and each package once; the capacity is
     * sized for both lists so the set need not grow while filling.
     */
    public static LinkedHashSet<String> combineBlockedAndLocked(Context activity) {
        Set blocked = AppUtils.getBlockedApps(activity);
        Collection locked = AppUtils.getLockedApps(activity);
        int lockedSize = locked.size();
        int capacity = MapsKt.mapCapacity(blocked.size() + lockedSize);
        LinkedHashSet combined = new LinkedHashSet<>(capacity);
        combined.addAll(blocked);
        combined.addAll(locked);
        return combined;
    }

    /**
     * The apps the Schedule screen lists: every app the user blocks or locks, blocked first. Only
     * these are held to school hours, bedtime and daily limits.
     */
    public static List<String> userApps(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        return new ArrayList<>(AppUtils.combineBlockedAndLocked(ctx));
    }

    public static Set<String> getScheduledApps(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        String stored = getPrefs(ctx).getString("sched_apps", "");
        Iterable parts = StringsKt.split(stored != null ? stored : "", new String[]{","}, false, 0);
        ArrayList nonBlank = new ArrayList<>();
        for (Object part : parts) {
            if (!StringsKt.isBlank((String) part)) {
                nonBlank.add(part);
            }
        }
        return CollectionsKt.toSet(nonBlank);
    }

    /**
     * Default 900 (15:00) is exclusive in isInSchedule, so a minute equal to it is outside.
     */
    public static int getSchedEnd(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        return getPrefs(ctx).getInt("sched_end", 900);
    }

    /**
     * Default 480 (08:00) is inclusive in isInSchedule.
     */
    public static int getSchedStart(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        return getPrefs(ctx).getInt("sched_start", 480);
    }

    public static boolean isProtectionOff(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // Protection is off when the account is removed, or when the app is neither owned nor has
        // trial days left. Protection turns off once the full 14 days have run out.
        return !(!AppUtils.isAccountRemoved(ctx) && (AppUtils.isOwned(ctx) || AppUtils.getTrialDaysLeft(ctx) > 0L));
    }

    /**
     * Returns 0 for a package with no positive limit, since getDailyLimits drops zero and negative
     * values; the whole list is parsed again on each call.
     */
    public static int getDailyLimit(Context ctx, String pkg) {
        Integer limit = (Integer) AppUtils.getDailyLimits(ctx).get(pkg);
        if (limit != null) {
            return limit;
        }

        return 0;
    }

    /**
     * Returns a serial shaped OL-XXXX-XXXX. With a usable Android id it is derived from that id
     * and cached beside it, so the same id gives the same serial; without one, any stored serial
     * is reused, else a random one is made and stored. Hashing errors are rethrown unchecked.
     */
    public static String getDeviceSerial(Context ctx) {
        try {
            Intrinsics.checkNotNullParameter(ctx, "ctx");
            SharedPreferences prefs = getPrefs(ctx);
            String androidId;
            try {
                // Any failure reading the id is handled the same as a missing id.
                androidId = Settings.Secure.getString(ctx.getContentResolver(), "android_id");
                if (androidId == null) {
                    androidId = "";
                }
            } catch (Throwable error) {
                androidId = "";
            }

            // A blank id and this one listed value are both treated as unusable.
            if (!StringsKt.isBlank(androidId) && !androidId.equals("9774d56d682e549c")) {
                String cached = prefs.getString("device_serial", null);
                // The cache counts only when made for the current id; a random serial is stored
                // without device_serial_for, so it is replaced once a usable id appears.
                if (cached != null && Intrinsics.areEqual(prefs.getString("device_serial_for", null), androidId)) {
                    return cached;
                }

                // Derive a stable serial from the device id
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] input = "obnovan:".concat(androidId).getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(input, "getBytes(...)");
                byte[] hash = digest.digest(input);
                IntProgression positions = RangesKt.until(0, 8);
                ArrayList chars = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(positions, 10));
                Iterator iterator = positions.iterator();
                while (iterator.hasNext()) {
                    // Each of the first 8 hash bytes is read unsigned and taken mod 30 to pick
                    // from the 30-letter alphabet, which leaves out 0, 1, I, L, O and U; e.g. byte
                    // 200 gives index 20, the letter P.
                    chars.add(Character.valueOf("23456789ABCDEFGHJKMNPQRSTVWXYZ"
                            .charAt((hash[((IntIterator) iterator).nextInt()] & 0xff) % 30)));
                }

                String code = CollectionsKt.joinToString(chars, "", "", "", -1, "...", null);
                // The 8 characters are split four and four around a dash.
                String head = code.substring(0, 4);
                Intrinsics.checkNotNullExpressionValue(head, "substring(...)");
                String tail = code.substring(4);
                Intrinsics.checkNotNullExpressionValue(tail, "substring(...)");
                String serial = "OL-" + head + "-" + tail;
                prefs.edit().putString("device_serial", serial).putString("device_serial_for", androidId).apply();
                return serial;
            }

            String stored = prefs.getString("device_serial", null);
            if (stored != null) {
                return stored;
            }

            // No usable device id: fall back to a random serial
            Random random = new SecureRandom();
            IntProgression positions = new IntRange(1, 8);
            ArrayList chars = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(positions, 10));
            Iterator iterator = positions.iterator();
            while (iterator.hasNext()) {
                ((IntIterator) iterator).nextInt();
                // Same alphabet, but drawn from SecureRandom, so this serial stays stable only
                // through its stored value.
                chars.add(Character.valueOf("23456789ABCDEFGHJKMNPQRSTVWXYZ".charAt(random.nextInt(30))));
            }

            String code = CollectionsKt.joinToString(chars, "", "", "", -1, "...", null);
            String head = code.substring(0, 4);
            Intrinsics.checkNotNullExpressionValue(head, "substring(...)");
            String tail = code.substring(4);
            Intrinsics.checkNotNullExpressionValue(tail, "substring(...)");
            String serial = "OL-" + head + "-" + tail;
            prefs.edit().putString("device_serial", serial).apply();
            return serial;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public static BitMatrix encodeQrCode(String contents, int width, int height, Map hints) {
        try {
            // Wraps the zxing QR encoder; its checked WriterException is rethrown unchecked, so
            // callers need no throws clause.
            return new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public static int getBedtimeStart(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // Default 1260 shows as 21:00 through formatMinutes; with the bedtime end default of 420
        // the pair spans midnight.
        return getPrefs(ctx).getInt("bedtime_start", 1260);
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged;
        // the RuntimeException return type only lets callers write throw sneakyThrow(e) so the
        // compiler sees that path end.
        throw (T) thrown;
    }
}
