/*
 * Checks that isCostActionSuccessful counts a choice action as successful only when its single
 * entry is a cost index of 0 or more; -1, an empty table and a null entry all fail.
 */
package open.batoru.core.gameplay.actions;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ActionPayCostTest {

    private static ActionEmpty<Integer> choice(Integer... values) {
        ActionEmpty<Integer> action = new ActionEmpty<>();
        for (Integer value : values) {
            action.getDataTable().add(value);
        }
        return action;
    }

    @Test
    void costChoiceSucceedsOnlyWithACostIndex() {
        assertTrue(ActionPayCost.isCostActionSuccessful(choice(0)));
        assertTrue(ActionPayCost.isCostActionSuccessful(choice(2)));
        assertFalse(ActionPayCost.isCostActionSuccessful(choice(-1)));
        assertFalse(ActionPayCost.isCostActionSuccessful(choice()));
        assertFalse(ActionPayCost.isCostActionSuccessful(choice((Integer) null)));
    }
}
