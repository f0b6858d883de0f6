package open.batoru.parsers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

/**
 * Runs in the game folder, so it reads the shipped sets.list and lang/en.txt.
 */
class CardSetsParserTest {

    @Test
    void readsTheSetsAndMapsEachOptionBackToItsPrefix() {
        LanguageParser.load("en");
        CardSetsParser.load();
        String[] options = CardSetsParser.getSetsAsOptionArray();

        // The '#' line is skipped; each set is offered as "PREFIX Display name".
        assertArrayEquals(new String[] {"TST01 Test Set"}, options);
        assertEquals("TST01", CardSetsParser.getSetPrefix(options[0]));
        // The set filter takes an option starting like the "any" text for "any".
        char any = LanguageParser.getString("CATALOG_FILTER_ANY").charAt(0);
        for (String option : options) {
            assertNotEquals(any, option.charAt(0), option);
        }
    }
}
