package app.actions;

import java.util.Comparator;

import kotlin.Pair;

/**
 * Orders block_history entries (day, count) by day, newest first, so take(30) keeps the 30 most
 * recent days.
 */
public final class EntryComparator implements Comparator<Pair<Long, Integer>> {
    public final int kind;

    public EntryComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Pair<Long, Integer> a, Pair<Long, Integer> b) {
        return Long.compare(b.getFirst(), a.getFirst());
    }
}
