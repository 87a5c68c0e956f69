package app.actions;

public final class QrToken {
    public final boolean ok;
    public final String token;

    public QrToken(boolean z, String str) {
        this.ok = z;
        this.token = str;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof QrToken) && this.ok == ((QrToken) obj).ok && kotlin.jvm.internal.Intrinsics.areEqual(this.token, ((QrToken) obj).token);
        }
        return true;
    }

    public final int hashCode() {
        // Uses the same fields as equals; a null token counts as 0, so QrToken(true, null) hashes
        // to 1231·31 = 38161.
        return (Boolean.hashCode(this.ok) * 31) + (this.token == null ? 0 : this.token.hashCode());
    }

    public final String toString() {
        return "QrToken(ok=" + this.ok + ", token=" + this.token + ")";
    }
}
