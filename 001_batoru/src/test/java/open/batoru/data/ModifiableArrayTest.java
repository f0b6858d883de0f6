/*
 * Checks that a ModifiableArray builds its value from a copy of the base, so additions and
 * toRemove entries change the value but not the base, and repeated reads agree. Removing the last
 * base-value handle of 5, 7, 5 gives 7, so removal goes by handle, not by value.
 */
package open.batoru.data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class ModifiableArrayTest {

    @Test
    void valueIsBuiltOnACopyOfTheBase() {
        ModifiableArray<String> array = new ModifiableArray<>(List.of("A"));
        array.setBaseValue(List.of("B"));
        array.addValue(List.of("C"));
        array.addValue(array.toRemove(List.of("B")));
        assertEquals(List.of("C"), array.getValue());
        assertEquals(List.of("C"), array.getValue());
        assertEquals(List.of("B"), array.getBaseValue());
    }

    @Test
    void removingAHandleRemovesThatEntryOnly() {
        ModifiableInteger variable = new ModifiableInteger(0);
        variable.setBaseValue(5);
        variable.setBaseValue(7);
        ModifiableVariable.ModifiableValueReference<Integer> last = variable.setBaseValue(5);
        variable.removeBaseValue(last);
        assertEquals(7, variable.getBaseValue());
    }
}
