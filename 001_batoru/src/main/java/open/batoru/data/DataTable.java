package open.batoru.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.function.Predicate;

/**
 * The result table of every game action and the targets of every effect. Null entries are allowed.
 */
public class DataTable<T> extends ArrayList<T> {

    public DataTable() {
    }

    public DataTable(T value) {
        add(value);
    }

    /**
     * A null collection gives the single-null table (size 1, get() == null), which is what
     * new DataTable<>(null) resolves to.
     */
    public DataTable(Collection<? extends T> values) {
        if (values == null) add(null);
        else addAll(values);
    }

    /**
     * @return The first entry, or null when the table is empty.
     */
    public T get() {
        return isEmpty() ? null : getFirst();
    }

    /**
     * Removes the matching entries in place and returns this table for chaining.
     */
    public DataTable<T> andRemoveIf(Predicate<? super T> filter) {
        removeIf(filter);
        return this;
    }

    /**
     * Removes repeated entries in place, keeping the first of each in order.
     */
    public void removeDuplicates() {
        final LinkedHashSet<T> set = new LinkedHashSet<>(this);
        clear();
        addAll(set);
    }
}
