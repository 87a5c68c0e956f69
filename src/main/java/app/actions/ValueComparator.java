package app.actions;

import java.util.Comparator;

import kotlin.Pair;

/**
 * Orders call_history entries (day, (blocked, silenced)) by day: kind 2 newest first, so take(30)
 * keeps the 30 most recent days; kind 1 oldest first, the order they are stored in.
 */
public final class ValueComparator implements Comparator<Pair<Long, Pair<Integer, Integer>>> {
    public final int kind;

    public ValueComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Pair<Long, Pair<Integer, Integer>> a, Pair<Long, Pair<Integer, Integer>> b) {
        switch (this.kind) {
            case 2:
                return Long.compare(b.getFirst(), a.getFirst());
            default:
                return Long.compare(a.getFirst(), b.getFirst());
        }
    }
}
