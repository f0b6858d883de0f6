/*
 * Resolves one battle between an attacking SIGNI and one opposing SIGNI. If both are still on the
 * field, the attacker's power is at least the defender's, and the defender may be banished by the
 * attacker, an ActionBanish is queued with the attacker as its source. Equal power banishes, so
 * 5000 against 5000 queues the banish.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;

public class ActionAttackBattle extends GameAction<Object> {
    private final CardIndex cardIndex;
    private final CardIndex cardIndexOP;

    public ActionAttackBattle(CardIndex cardIndex, CardIndex cardIndexOP) {
        this.cardIndex = cardIndex;
        this.cardIndexOP = cardIndexOP;
    }

    @Override
    protected void dispatch() {
        if (cardIndex.isSIGNIOnField() && cardIndexOP.isSIGNIOnField()
                && cardIndex.getIndexedInstance().getPower().getValue() >= cardIndexOP.getIndexedInstance().getPower().getValue()
                // Check the opponent can be banished by the power
                && cardIndexOP.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_BANISHED)
                .check(cardIndexOP, cardIndex, null) == RuleCheck.RuleCheckState.OK) {

            final ActionBanish actionBanish = new ActionBanish(cardIndexOP);
            actionBanish.setSourceCardIndex(cardIndex);
            Game.getCurrentGame().getActionQueue().addAction(actionBanish);
        }

        // Completes whether or not a banish was queued. The attacker is never banished here.
        setAsCompleted();
    }
}
