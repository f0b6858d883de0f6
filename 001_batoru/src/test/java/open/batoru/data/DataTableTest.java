/*
 * Checks that DataTable.get gives the first entry, or null when empty, and that a null collection
 * makes a one-entry table holding null; andRemoveIf returns the same table, and removeDuplicates
 * keeps first occurrences in order.
 */
package open.batoru.data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class DataTableTest {

    @Test
    void getGivesFirstOrNullAndNullCollectionGivesOneNullEntry() {
        assertNull(new DataTable<String>().get());
        assertEquals("A", new DataTable<>(List.of("A", "B")).get());
        assertEquals("C", new DataTable<>("C").get());

        DataTable<String> oneNull = new DataTable<>(null);
        assertEquals(1, oneNull.size());
        assertNull(oneNull.get());
    }

    @Test
    void removalsWorkInPlaceAndKeepOrder() {
        DataTable<String> data = new DataTable<>(List.of("B", "A", "B", "C", "A"));
        assertSame(data, data.andRemoveIf("C"::equals));
        data.removeDuplicates();
        assertEquals(List.of("B", "A"), data);
    }
}
