/*
 * Screens each incoming call: it reduces the caller's handle to at most ten digits, reads the
 * caller-ID verification status where the OS offers it, and looks up how many times that number
 * has called today. It then asks SharedUtils.classifyCall for a Verdict whose action and reason
 * drive everything after. Blocked and silenced calls update the per-day statistics. Every screened
 * number with digits is counted in today's tally and in a 20-entry recent list, and some reasons
 * trigger a report. The Telecom reply through respond is always the last step, except on the
 * early-exit paths.
 */
package com.renroren.obnovan;

import app.actions.ObnoVanApi;
import app.actions.RuleFunction;
import app.actions.ValueComparator;
import app.actions.Verdict;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.Pair;

import app.obnovan.helpers.SharedUtils;

import app.rules.AppUtils;

import kotlin.text.StringsKt;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.Connection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Decides, for every incoming call, whether to block, silence or allow it.
 */
public final class ScamCallService extends CallScreeningService {

    /**
     * Turns an action string into a Telecom CallResponse. "block" disallows and rejects, "silence"
     * lets the call ring without sound, and any other string, including unknown ones, allows it.
     * The call log and notification are always kept. The log line is written before respondToCall,
     * so it appears even when respondToCall then throws. That failure is caught and logged so
     * screening never crashes the service.
     */
    public final void respond(Call.Details d, String action, String reason) {
        CallResponse.Builder b = new CallResponse.Builder();
        if (action.equals("block")) {
            b.setDisallowCall(true);
            b.setRejectCall(true);
            b.setSilenceCall(false);
        } else if (action.equals("silence")) {
            b.setDisallowCall(false);
            b.setRejectCall(false);
            b.setSilenceCall(true);
        } else {
            b.setDisallowCall(false);
            b.setRejectCall(false);
            b.setSilenceCall(false);
        }
        b.setSkipCallLog(false);
        b.setSkipNotification(false);
        ObnoVanApi.instance.appendLog(this, "CALL: responded action=" + action + " reason=" + reason + " toTelecom=true");
        try {
            respondToCall(d, b.build());
        } catch (Throwable _e) {
            ObnoVanApi.instance.appendLog(this, "CALL: respondToCall failed " + _e.getMessage());
        }
    }

    @Override
    public final void onScreenCall(Call.Details d) {
        // Only incoming calls are judged. Outgoing calls and calls whose direction is unknown get
        // an immediate allow.
        if (d.getCallDirection() != Call.Details.DIRECTION_INCOMING) {
            respond(d, "allow", "clear");
            return; // outgoing/unknown: leave alone
        }
        String raw = "";
        String number;
        {
            Uri h = d.getHandle();
            // The scheme-specific part drops the "tel:" prefix. For example, "tel:+1 555-123-4567"
            // becomes "+1 555-123-4567". A missing handle gives null, which is still passed to the
            // judge as-is, while raw falls back to "".
            number = h != null ? h.getSchemeSpecificPart() : null;
            raw = number != null ? number : "";
        };
        StringBuilder _sb = new StringBuilder();
        {
            CharSequence _cs = (CharSequence) raw;
            for (int _i = 0, _n = _cs.length(); _i < _n; _i++) {
                char _ch = _cs.charAt(_i);
                if (Character.isDigit(_ch)) {
                    _sb.append(_ch);
                }
            }
        };
        String digits = _sb.toString();
        // Keeps only the last ten digits, so "15551234567" (11 digits) becomes "5551234567". This
        // strips a leading country code and gives the same key whether or not it was dialed.
        if (digits.length() > 10) digits = StringsKt.takeLast(digits, 10);
        int stir = 0; // STIR/SHAKEN attestation, where the OS reports it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                int _result;
                {
                    int v = d.getCallerNumberVerificationStatus();
                    // Maps the verification status to 1 = passed, 2 = failed, 0 = anything else.
                    // The log line below decodes the same three values.
                    _result = v == Connection.VERIFICATION_STATUS_PASSED ? 1 : v == Connection.VERIFICATION_STATUS_FAILED ? 2 : 0;
                }
                stir = _result;
            } catch (Throwable _e) {
                // An unreadable status counts as not verified.
            }
        }
        // Pass today's call count for this number into the judge.
        int callsToday = 0;
        String callerKey = "";
        {
            StringBuilder _sb2 = new StringBuilder();
            {
                CharSequence _cs2 = (CharSequence) digits;
                for (int _i2 = 0, _n2 = _cs2.length(); _i2 < _n2; _i2++) {
                    char _ch2 = _cs2.charAt(_i2);
                    if (Character.isDigit(_ch2)) {
                        _sb2.append(_ch2);
                    }
                }
            };
            callerKey = _sb2.toString();
            // callerKey must match the key format used when the tally is written further down
            // (digits only, last ten), or the lookup would never find an entry.
            if (callerKey.length() > 10) callerKey = StringsKt.takeLast(callerKey, 10);
        };
        if (callerKey.length() != 0) {
            SharedPreferences cprefs = getSharedPreferences("obnovan_rules", MODE_PRIVATE);
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            String stored = cprefs.getString("call_count", "");
            // The stored value has the form "date;num=count,num=count". A split limit of 2 keeps
            // everything after the first ';' as one list. An empty or missing value yields no
            // date, so no count is found.
            List<String> countParts = StringsKt.split(stored == null ? "" : stored, new String[]{";"}, false, 2); // "date;num=count,..."
            String date = CollectionsKt.getOrNull(countParts, 0);
            String list = CollectionsKt.getOrNull(countParts, 1);
            // A tally from an earlier day is ignored, so callsToday restarts at 0 on the first
            // call after the date changes.
            if (Objects.equals(date, today)) {
                if (list == null) list = "";
                for (String entry : StringsKt.split(list, new String[]{","}, false, 0)) {
                    // substringBefore returns the whole entry when it has no '=', so malformed
                    // entries simply fail to match. A count that does not parse reads as 0.
                    if (StringsKt.substringBefore(entry, "=", entry).equals(callerKey)) {
                        {
                            int _result2;
                            {
                                Integer _numResult = StringsKt.toIntOrNull(StringsKt.substringAfter(entry, "=", entry));
                                _result2 = _numResult != null ? _numResult : 0;
                            }
                            callsToday = _result2;
                        };
                        break;
                    }
                }
            }
        }
        Verdict v;
        {
            Verdict _result3;
            {
                try {
                    // callsToday excludes the current call, because the tally is only incremented
                    // after judging. The third call of the day passes 2. When "call_on" is false
                    // the mode is sent as "off" instead of the saved mode.
                    _result3 = SharedUtils.classifyCall(number, stir, AppUtils.getCallBad(this), AppUtils.getCallAllow(this), AppUtils.getPrefs(this).getBoolean("call_on", false) ? AppUtils.getCallMode(this) : "off", AppUtils.getCallLevel(this), AppUtils.getCallOwn(this), callsToday);
                } catch (Throwable _e) {
                    // A failed judge lets the call through instead of dropping it.
                    ObnoVanApi.instance.appendLog(this, "CALL: judge threw " + _e.getClass().getSimpleName() + ": " + _e.getMessage() + " — allowing");
                    // This early return skips the statistics, tally and recent list, so a call
                    // whose judgement throws leaves no trace beyond the log line.
                    respond(d, "allow", "clear");
                    return;
                }
            };
            v = _result3;
        };
        String why = v.reason;
        String action = v.action;
        String who;
        // Builds the display form for the log only. Ten digits "5551234567" become "(555)
        // 123-4567", other non-empty lengths are shown raw, and an empty number reads "(no
        // number)".
        if (digits.length() == 0) {
            who = "(no number)";
        } else if (digits.length() == 10) {
            String areaCode = StringsKt.take(digits, 3);
            String exchange = digits.substring(3, 6);
            who = "(" + areaCode + ") " + exchange + "-" + StringsKt.takeLast(digits, 4);
        } else {
            who = digits;
        }
        ObnoVanApi.instance.appendLog(this, "CALL: " + who + " verdict=" + action + " reason=" + why + " level=" + AppUtils.getCallLevel(this) + " stir=" + (stir == 1 ? "passed" : stir == 2 ? "failed" : "not-verified"));
        // Count blocked and silenced calls per day.
        switch (action) {
            case "allow":
                break;
            case "block":
            case "silence":
                {
                    // Runs before the counters are read, so today's stat_blocked or stat_silenced
                    // increment is not applied to a stale day's total.
                    AppUtils.resetDailyStats(this);
                    SharedPreferences cprefs = AppUtils.getPrefs(this);
                    String key = action.equals("block") ? "stat_blocked" : "stat_silenced";
                    // The day index is whole days since the epoch in UTC, so it can differ from
                    // the local "yyyy-MM-dd" date used for the per-number tally.
                    long day = System.currentTimeMillis() / 86400000L;
                    LinkedHashMap<Long, Pair<Integer, Integer>> hist = new LinkedHashMap<>(AppUtils.getCallHistory(this));
                    Pair<Integer, Integer> today = hist.get(day);
                    if (today == null) today = new Pair<>(0, 0);
                    // Each history value pairs (blocked, silenced) for that day. Only the
                    // component matching the action is incremented.
                    int tb = today.getFirst();
                    int ts = today.getSecond();
                    if (action.equals("block")) ++tb;
                    else ++ts;
                    hist.put(day, new Pair<>(tb, ts));
                    // Limits the history to 30 entries after ordering them with one comparator,
                    // then reorders the survivors with another before serialising, so the stored
                    // call_history never holds more than 30 days.
                    List<Pair<Long, Pair<Integer, Integer>>> recent = CollectionsKt.sortedWith(CollectionsKt.take(CollectionsKt.sortedWith(MapsKt.toList(hist), new ValueComparator(2)), 30), new ValueComparator(1));
                    String ser = CollectionsKt.joinToString(recent, ",", "", "", -1, "...", new RuleFunction(2));
                    // All three keys go into one editor and one apply(), so the running total, the
                    // last-blocked time and the history are written together.
                    cprefs.edit().putInt(key, cprefs.getInt(key, 0) + 1).putLong("stat_last_at", System.currentTimeMillis()).putString("call_history", ser).apply();
                }
                break;
        }
        // Tally today's calls from this number (counts every screened call).
        String calledKey = "";
        {
            StringBuilder _sb3 = new StringBuilder();
            {
                CharSequence _cs3 = (CharSequence) digits;
                for (int _i3 = 0, _n3 = _cs3.length(); _i3 < _n3; _i3++) {
                    char _ch3 = _cs3.charAt(_i3);
                    if (Character.isDigit(_ch3)) {
                        _sb3.append(_ch3);
                    }
                }
            };
            calledKey = _sb3.toString();
            if (calledKey.length() > 10) calledKey = StringsKt.takeLast(calledKey, 10);
        };
        if (calledKey.length() != 0) {
            String todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            SharedPreferences tp = AppUtils.getPrefs(this);
            String tz = tp.getString("call_count", "");
            List<String> _parts = StringsKt.split(tz == null ? "" : tz, new String[]{";"}, false, 2);
            String tDate = CollectionsKt.getOrNull(_parts, 0);
            String tList = CollectionsKt.getOrNull(_parts, 1);
            List<String> parts = new ArrayList<String>();
            // A stored date other than today discards the whole list, which starts each day's
            // tally empty. Entries without '=' are dropped while rebuilding.
            if (Objects.equals(tDate, todayDate)) {
                for (String p : StringsKt.split(tList == null ? "" : tList, new String[]{","}, false, 0)) if (StringsKt.contains(p, "=", false)) parts.add(p);
            }
            // find existing number entry
            String existing = null;
            for (String p : parts) if (StringsKt.substringBefore(p, "=", p).equals(calledKey)) {
                existing = p;
                break;
            }
            int next = 1;
            // An existing entry is replaced in place: "5551234567=2" becomes "5551234567=3". A new
            // number is appended as "=1", and an unparsable old count restarts at 1.
            if (existing != null) {
                Integer ec = StringsKt.toIntOrNull(StringsKt.substringAfter(existing, "=", existing));
                next = 1 + (ec != null ? ec : 0);
                parts.set(parts.indexOf(existing), calledKey + "=" + next);
            } else {
                parts.add(calledKey + "=" + next);
            }
            // Keeps only the last 200 entries. Updated entries stay where they were, so the ones
            // cut are those earliest in the list, not necessarily the least recently called.
            String out = CollectionsKt.joinToString(CollectionsKt.takeLast(parts, 200), ",", "", "", -1, "...", null);
            AppUtils.getPrefs(this).edit().putString("call_count", todayDate + ";" + out).apply();
        }
        // Remember the 20 most recent screened numbers.
        String recDigits = "";
        {
            StringBuilder _sb4 = new StringBuilder();
            {
                CharSequence _cs4 = (CharSequence) digits;
                for (int _i4 = 0, _n4 = _cs4.length(); _i4 < _n4; _i4++) {
                    char _ch4 = _cs4.charAt(_i4);
                    if (Character.isDigit(_ch4)) {
                        _sb4.append(_ch4);
                    }
                }
            };
            recDigits = _sb4.toString();
            if (recDigits.length() > 10) recDigits = StringsKt.takeLast(recDigits, 10);
        };
        if (recDigits.length() != 0) {
            SharedPreferences rp = getSharedPreferences("obnovan_rules", MODE_PRIVATE);
            List<String> kept = new ArrayList<String>();
            String tz = rp.getString("call_recent", "");
            // Each entry is "millis|digits|action|reason". Blank entries and any older entry for
            // the same number are dropped, so each number appears at most once.
            for (String e : StringsKt.split(tz != null ? tz : "", new String[]{";"}, false, 0)) if (!StringsKt.isBlank(e) && !Objects.equals(CollectionsKt.getOrNull(StringsKt.split(e, new String[]{"|"}, false, 0), 1), recDigits)) kept.add(e);
            // The new entry goes to the front, so take(kept, 20) keeps the 20 newest distinct
            // numbers.
            kept.add(0, System.currentTimeMillis() + "|" + recDigits + "|" + action + "|" + why);
            getSharedPreferences("obnovan_rules", MODE_PRIVATE).edit().putString("call_recent", CollectionsKt.joinToString(CollectionsKt.take(kept, 20), ";", "", "", -1, "...", null)).apply();
        }
        // Impersonating or already reported callers are reported while call screening is on.
        SharedPreferences callState = getSharedPreferences("obnovan_rules", MODE_PRIVATE);
        // Reporting is gated on the saved "call_on" flag as well as the reason, so no report is
        // sent while screening is switched off. Only the reasons "impersonated" and "reported"
        // qualify.
        if (callState.getBoolean("call_on", false) && (why.equals("impersonated") || why.equals("reported"))) {
            ObnoVanApi.reportPhoneNumber(this, digits);
        }
        // The reply to Telecom comes only after all bookkeeping, so the stored state already
        // reflects this call when the system acts on the response.
        respond(d, action, why);
    }
}
