/*
 * Feeds raw RQX packets to the player-choice actions and checks what lands in their data tables.
 * Integer and string choices keep every argument after the order, in order, and drop tokens that
 * start with '!'. The mode choice keeps the picked-mode argument and, when repeats are allowed,
 * reads the rest as mode and repeat-count pairs into the ability's repeat tracker.
 */
package open.batoru.core.gameplay.actions;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import open.batoru.data.ability.ModalAbility;
import open.batoru.networking.PacketParser;

class ActionPlayerChoiceTest {

    /**
     * Prefixes "RQX$0#" so each test passes only the '|'-separated arguments, the order first.
     */
    private static PacketParser rqx(String data) {
        return new PacketParser("RQX$0#" + data);
    }

    @Test
    void integerAndStringChoicesTakeEveryArgumentAfterTheOrderButStatusTokens() {
        ActionPlayerChoiceInteger integer = new ActionPlayerChoiceInteger();
        integer.processReceivedData(rqx("12|3|!1|-1|0"));
        // 12 is the order and !1 a status token, so 3, -1 and 0 remain, the negative value
        // included.
        assertEquals(List.of(3, -1, 0), integer.getDataTable());

        ActionPlayerChoiceInteger declined = new ActionPlayerChoiceInteger();
        declined.processReceivedData(rqx("12|!1"));
        // A status token alone after the order gives an empty table, not a null entry.
        assertTrue(declined.getDataTable().isEmpty());

        ActionPlayerChoiceString string = new ActionPlayerChoiceString();
        string.processReceivedData(rqx("12|TST01-001|!2|TST01-002"));
        assertEquals(List.of("TST01-001", "TST01-002"), string.getDataTable());
    }

    @Test
    void modeChoiceTakesPickedModesThenRepeatPairs() {
        ModalAbility ability = new ModalAbility();
        ability.setModeChoiceAllowRepeat(true);
        ability.getModalChoiceRepeatTracker().prepareAvailableChoices(3);
        ActionPlayerChoiceMode mode = new ActionPlayerChoiceMode(ability);
        // After order 7, 5 is the picked-mode entry; pairs 0|2 and 2|1 give mode 0 two repeats and
        // mode 2 one, leaving mode 1 at 0.
        mode.processReceivedData(rqx("7|5|0|2|2|1"));
        assertEquals(List.of(5), mode.getDataTable());
        assertEquals(2, ability.getModalChoiceRepeatTracker().getChoiceRepeats(0));
        assertEquals(0, ability.getModalChoiceRepeatTracker().getChoiceRepeats(1));
        assertEquals(1, ability.getModalChoiceRepeatTracker().getChoiceRepeats(2));

        // without a repeat tracker only the picked modes are read
        ActionPlayerChoiceMode noRepeat = new ActionPlayerChoiceMode(new ModalAbility());
        noRepeat.processReceivedData(rqx("7|3|1|1"));
        assertEquals(List.of(3), noRepeat.getDataTable());
    }
}
