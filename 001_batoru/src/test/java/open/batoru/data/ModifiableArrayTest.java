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
}
