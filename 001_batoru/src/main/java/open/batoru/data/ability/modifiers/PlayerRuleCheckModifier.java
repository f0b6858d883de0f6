/*
 * Adds a rule-check handler to the player rule check of one type, for the card's owner, the
 * opponent or both, and removes it again on disable.
 */
package open.batoru.data.ability.modifiers;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.rulechecks.PlayerRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;

public class PlayerRuleCheckModifier<T, V extends PlayerRuleCheckData> extends ConstantModifier {

    private final PlayerRuleCheckRegistry.PlayerRuleCheckType idRuleCheck;
    /**
     * Bit 0 (value 1) selects the card's current owner and bit 1 (value 2) the opponent; 3 selects
     * both.
     */
    private final int                     hintFlagsOwner;
    private final RuleCheck.RuleCheckHandler<T, V> modHandler;

    public PlayerRuleCheckModifier(PlayerRuleCheckRegistry.PlayerRuleCheckType idRuleCheck, int hintFlagsOwner, 
                             RuleCheck.RuleCheckHandler<T, V> modHandler) {
        this.idRuleCheck   = idRuleCheck;
        this.hintFlagsOwner= hintFlagsOwner;
        this.modHandler    = modHandler;
        this.increasePriority();
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        if ((hintFlagsOwner & 0b1) != 0)
            this.getRuleCheckByRole(cardIndex.getIndexedInstance().getCurrentOwner())
                .addRuleCheck(modHandler, this.getSourceAbility());
        if ((hintFlagsOwner & 0b10) != 0)
            this.getRuleCheckByRole(Game.GamePlayerRole.getOpponentRole(cardIndex.getIndexedInstance().getCurrentOwner()))
                .addRuleCheck(modHandler, this.getSourceAbility());
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        // Removal is asked of both players whatever the flags. Ownership is read at disable time,
        // not enable time.
        this.getRuleCheckByRole(cardIndex.getIndexedInstance().getCurrentOwner())
            .removeRuleCheck(modHandler);
        this.getRuleCheckByRole(Game.GamePlayerRole.getOpponentRole(cardIndex.getIndexedInstance().getCurrentOwner()))
            .removeRuleCheck(modHandler);
    }
    
    /**
     * The registry's rule check lacks these type parameters, so the cast relies on the check for
     * idRuleCheck using T and V.
     */
    @SuppressWarnings("unchecked")
    private RuleCheck<T, V> getRuleCheckByRole(Game.GamePlayerRole role) {
        return (RuleCheck<T, V>)Game.getCurrentGame().getGameRules().getPlayerRuleChecks(role).getRuleCheck(idRuleCheck);
    }
}
