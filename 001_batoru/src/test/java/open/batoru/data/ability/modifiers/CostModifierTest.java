/*
 * Plays the two-turns replay, waits for a top card in the bottom player's LRIG zone, and enables
 * an ALTERNATIVE CostModifier on it with a payable, no-op cost. Right after internalEnable,
 * shouldForceUpdate must be false, so the next update does not apply the alternative cost list
 * again.
 */
package open.batoru.data.ability.modifiers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import open.batoru.ClientStart;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game.ZoneLRIG;
import open.batoru.ui.UI;

class CostModifierTest {

    /** The cost list an alternative cost adds is counted at enable, so the next update does not re-apply it. */
    @Test
    void anAlternativeCostIsNotReappliedOnEveryUpdate() throws Exception {
        ClientStart.playReplay("two-turns");
        ZoneLRIG zoneLRIG = ClientStart.onFx(() -> UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getLRIGZone());
        // getTopCard can still be null right after playReplay returns, so this waits before
        // reading the card index.
        assertTrue(ClientStart.waitFor(() -> zoneLRIG.getTopCard() != null, 60));
        CardIndex cardIndex = ClientStart.onFx(() -> zoneLRIG.getTopCard().getCardIndex());
        CostModifier modifier = new CostModifier(() -> new AbilityCost(1, 1, null, null) {
            @Override public boolean canBePaid() { return true; }
            @Override protected void pay() { }
        }, CostModifier.ModifierMode.ALTERNATIVE);

        assertFalse(ClientStart.onFx(() -> {
            modifier.internalEnable(cardIndex);
            return modifier.shouldForceUpdate(cardIndex);
        }));
    }
}
