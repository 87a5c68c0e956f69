package app.actions;

public final class FamilyCode {
    public final String code;
    public final int children;
    public final boolean ok;

    public FamilyCode(boolean z, String str, int i) {
        this.ok = z;
        this.code = str;
        this.children = i;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof FamilyCode) && this.ok == ((FamilyCode) obj).ok && kotlin.jvm.internal.Intrinsics.areEqual(this.code, ((FamilyCode) obj).code) && this.children == ((FamilyCode) obj).children;
        }
        return true;
    }

    public final int hashCode() {
        // Folds ok, code and children with factor 31 to match equals; a null code counts as 0.
        // E.g. ok=false, code=null, children=2 gives (1237·31)·31+2 = 1188759.
        return Integer.hashCode(this.children) + ((Boolean.hashCode(this.ok) * 31) + (this.code == null ? 0 : this.code.hashCode())) * 31;
    }

    public final String toString() {
        return "FamilyCode(ok=" + this.ok + ", code=" + this.code + ", children=" + this.children + ")";
    }
}
