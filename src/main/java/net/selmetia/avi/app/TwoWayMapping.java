/*
 * Keeps an ordered list of pairs that can be searched from either side, so each value can be found
 * through its partner. Lookups scan linearly and return the first match, and duplicates are
 * allowed; a miss gives null, or -1 for the index search. putFirstBySecond rewrites a pair in
 * place, and equality compares the pair lists in order.
 */
package net.selmetia.avi.app;

import java.util.ArrayList;

public class TwoWayMapping<T1, T2> {

    /**
     * Insertion order fixes the indexes used by the index accessors.
     */
    private final ArrayList<ValuePair<T1, T2>> pairs = new ArrayList<>();

    public TwoWayMapping() {

    }

    public TwoWayMapping(T1 t1, T2 t2) {
        put(t1, t2);
    }

    public void put(T1 t1, T2 t2) {
        pairs.add(new ValuePair<>(t1, t2));
    }

    public int size() {
        return pairs.size();
    }

    public T1 getFirstByIndex(int i) {
        return pairs.get(i).first;
    }

    public T2 getByFirst(T1 t) {
        for (ValuePair<T1, T2> pair : pairs) {
            // Stored firsts must be non-null, since equals is called on them.
            if (pair.first.equals(t)) {
                return pair.second;
            }
        }

        return null;
    }

    public T1 getBySecond(T2 t) {
        for (ValuePair<T1, T2> pair : pairs) {
            if (pair.second.equals(t)) {
                return pair.first;
            }
        }

        return null;
    }

    public T2 getSecondByIndex(int i) {
        return pairs.get(i).second;
    }

    public int getIndexOfSecond(T2 t2) {
        final int pairsSize = pairs.size();
        for (int i = 0; i < pairsSize; i++) {
            ValuePair<T1, T2> p = pairs.get(i);
            // Called on the argument, unlike in getBySecond, so here the argument must be
            // non-null.
            if (t2.equals(p.second)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TwoWayMapping<?, ?> that = (TwoWayMapping<?, ?>) o;

        // Order-sensitive: the same pairs in a different order are unequal.
        return pairs.equals(that.pairs);
    }

    @Override
    public int hashCode() {
        return pairs.hashCode();
    }

    public static class ValuePair<T1, T2> {
        /**
         * second is fixed, while first can be replaced through putFirstBySecond, which also
         * changes this pair's hash.
         */
        final T2 second;
        T1 first;

        public ValuePair(T1 first, T2 second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ValuePair<?, ?> valuePair = (ValuePair<?, ?>) o;

            if (!first.equals(valuePair.first)) return false;
            return second.equals(valuePair.second);
        }

        @Override
        public int hashCode() {
            int result = first.hashCode();
            result = 31 * result + second.hashCode();
            return result;
        }
    }

    public void putFirstBySecond(T2 t2, T1 t1) {
        // Updates only the first matching pair and adds nothing when no pair matches.
        for (ValuePair<T1, T2> pair : pairs) {
            if (pair.second.equals(t2)) {
                pair.first = t1;
                return;
            }
        }
    }
}
