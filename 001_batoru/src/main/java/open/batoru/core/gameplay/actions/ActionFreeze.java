/*
 * Freezes a card: dispatch hands an EventFreeze to ability processing and then sets card state
 * flag 65536, and that flag also keeps the same card from being frozen twice.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.events.EventFreeze;

// Action that freezes one card.
public class ActionFreeze extends GameAction<CardIndex> {
    private final CardIndex cardIndex;
    public ActionFreeze(CardIndex cardIndex) {
        this.cardIndex = cardIndex;
    }
    @Override
    protected void dispatch() {
        // Skipped if the card is null, has no indexed instance or already carries flag 65536, or
        // if an ability-sourced freeze is blocked by CAN_BE_AFFECTED; either way the action
        // completes immediately.
        if (cardIndex != null && cardIndex.getIndexedInstance() != null &&
                !cardIndex.getIndexedInstance().isState(65536) &&
                (getSourceAbility() == null || cardIndex.getIndexedInstance().getRCRegistry().
                        getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED).
                        check(cardIndex, this) != RuleCheck.RuleCheckState.BLOCK)) {
            getDataTable().add(cardIndex);
            EventFreeze event = new EventFreeze(cardIndex, getSourceAbility());
            event.setAtOnce(this);
            Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(event);
            cardIndex.getIndexedInstance().getCardStateFlags().addValue(65536);
            setAsCompleted();
        } else {
            setAsCompleted();
        }
    }
}
