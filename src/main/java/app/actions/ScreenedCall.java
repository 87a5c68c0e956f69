/*
 * Immutable holder for one screened call's time, number, verdict and reason, whose toString prints
 * all four fields.
 */
package app.actions;

/**
 * One line of the recent screened calls ("call_recent": at|number|verdict|reason).
 */
public final class ScreenedCall {
    public final long at;
    public final String number;
    public final String verdict;
    public final String reason;

    public ScreenedCall(long at, String number, String verdict, String reason) {
        this.at = at;
        this.number = number;
        this.verdict = verdict;
        this.reason = reason;
    }

    public final String toString() {
        return "ScreenedCall(at=" + this.at + ", number=" + this.number + ", verdict=" + this.verdict + ", reason=" + this.reason + ")";
    }
}
