package app.actions;

import java.util.List;

public final class SiteRuleLists {
    public final Object block;
    public final Object allow;

    /**
     * The fields are typed Object but only ever hold these lists. equals and hashCode call into
     * both, so neither may be null.
     */
    public SiteRuleLists(List list, List list2) {
        this.block = list;
        this.allow = list2;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof SiteRuleLists) && this.block.equals(((SiteRuleLists) obj).block) && this.allow.equals(((SiteRuleLists) obj).allow);
        }
        return true;
    }

    public final int hashCode() {
        return this.allow.hashCode() + (this.block.hashCode() * 31);
    }

    public final String toString() {
        return "SiteRuleLists(block=" + this.block + ", allow=" + this.allow + ")";
    }
}
