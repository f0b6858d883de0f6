/*
 * Checks the condition and effect interfaces: ALWAYS_TRUE gives OK, no-source conditions and
 * effects still run when called through AbilityCondition or AbilityEffect with a null card, and a
 * lambda's parameter count picks the overload.
 */
package open.batoru.data.ability;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import open.batoru.data.ability.AbilityCondition.ConditionState;

class AbilityConditionTest {

    /**
     * Tags returned by the overloads show whether a lambda bound to the no-source or the
     * with-source interface.
     */
    private static String kind(AbilityConditionWithSource condition) { return "with"; }
    private static String kind(AbilityConditionNoSource condition) { return "no"; }

    @Test
    void conditionStatesAndOverloadsByArity() {
        assertEquals(ConditionState.OK, AbilityConditionWithSource.ALWAYS_TRUE.getState(null));

        AbilityCondition noSource = (AbilityConditionNoSource) () -> ConditionState.WARN;
        assertEquals(ConditionState.WARN, noSource.getState(null));

        assertEquals("no", kind(() -> ConditionState.BAD));
        assertEquals("with", kind(cardIndex -> ConditionState.BAD));
    }

    @Test
    void effectWithoutSourceRunsWhenResolvedForACard() {
        int[] calls = {0};
        AbilityEffect effect = (AbilityEffectNoSource) () -> calls[0]++;
        effect.resolve(null);
        assertEquals(1, calls[0]);
    }
}
