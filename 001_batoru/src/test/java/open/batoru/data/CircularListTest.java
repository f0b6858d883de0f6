/*
 * Moves items in a three-entry CircularList and checks getDiffOf, the current index minus the
 * original one, for each item in insertion order. A move past either end wraps around, and
 * listWithOriginalOrder still gives insertion order after the moves.
 */
package open.batoru.data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class CircularListTest {

    private static CircularList<String> newList() {
        CircularList<String> list = new CircularList<>();
        list.add("A");
        list.add("B");
        list.add("C");
        return list;
    }

    private static List<Integer> diffs(CircularList<String> list) {
        return list.listWithOriginalOrder().stream().map(list::getDiffOf).toList();
    }

    @Test
    void movesWrapAroundAndGiveDiffsToOriginalOrder() {
        CircularList<String> list = newList();
        list.moveBackward("A");     // B C A
        // moveBackward on the first item wraps it to the end: A goes from 0 to 2, diff 2, while B
        // and C each drop by one.
        assertEquals(List.of(2, -1, -1), diffs(list));
        list.moveForward("A");      // A B C
        assertEquals(List.of(0, 0, 0), diffs(list));
        list.moveForward("A");      // B A C
        assertEquals(List.of(1, -1, 0), diffs(list));

        list = newList();
        list.moveForward("C");      // C A B
        assertEquals(List.of(1, 1, -2), diffs(list));
        list.moveToTop("B");        // B C A
        assertEquals(List.of(2, -1, -1), diffs(list));
        assertEquals(List.of("A", "B", "C"), list.listWithOriginalOrder());
    }
}
