package app.actions;

public final class Session {
    public final boolean ok;
    public final String error;
    public final String token;
    public final String email;

    public Session(boolean z, String str, String str2, String str3) {
        this.ok = z;
        this.error = str;
        this.token = str2;
        this.email = str3;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof Session) && this.ok == ((Session) obj).ok && kotlin.jvm.internal.Intrinsics.areEqual(this.error, ((Session) obj).error) && kotlin.jvm.internal.Intrinsics.areEqual(this.token, ((Session) obj).token) && kotlin.jvm.internal.Intrinsics.areEqual(this.email, ((Session) obj).email);
        }
        return true;
    }

    public final int hashCode() {
        // Folds ok, error, token and email in that order with factor 31, each null string counting
        // as 0. Keep it in step with equals when fields change.
        return (((((Boolean.hashCode(this.ok) * 31) + (this.error == null ? 0 : this.error.hashCode())) * 31) + (this.token == null ? 0 : this.token.hashCode())) * 31) + (this.email != null ? this.email.hashCode() : 0);
    }

    public final String toString() {
        return "Session(ok=" + this.ok + ", error=" + this.error + ", token=" + this.token + ", email=" + this.email + ")";
    }
}
