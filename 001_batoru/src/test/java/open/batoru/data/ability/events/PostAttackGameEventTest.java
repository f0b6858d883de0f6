/*
 * Checks that a post-attack trigger on EventAttack runs once, with the flag of the first
 * callPostAttackTriggers call, and is then cleared, so a second call does nothing. After
 * setAtOnce(0, 1), isAtOnce is true for 1 and false for 2.
 */
package open.batoru.data.ability.events;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PostAttackGameEventTest {

    @Test
    void triggersRunOnceWithTheDamageFlag() {
        EventAttack event = new EventAttack(null);
        List<Boolean> calls = new ArrayList<>();
        event.addPostAttackTrigger(calls::add);
        assertTrue(event.hasPostAttackTriggers());

        event.callPostAttackTriggers(true);
        event.callPostAttackTriggers(false);
        assertEquals(List.of(true), calls);
        assertFalse(event.hasPostAttackTriggers());
    }

    @Test
    void atOnceNeedsThatManyEvents() {
        EventAttack event = new EventAttack(null);
        event.setAtOnce(0, 1);
        assertTrue(event.isAtOnce(1));
        assertFalse(event.isAtOnce(2));
    }
}
