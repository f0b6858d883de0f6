/*
 * Default can-attack check for a card: the answer is OK unless the card's instance has state 16384
 * or attack modifier 1, either of which gives BLOCK.
 */
package open.batoru.core.gameplay.rulechecks.card;

import open.batoru.core.gameplay.rulechecks.CardRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.StateRuleCheck;

public final class RuleCheckCanAttack extends StateRuleCheck
{
    public RuleCheckCanAttack()
    {
        super(data -> (!((CardRuleCheckData)data).getCardIndex().getIndexedInstance().isState(16384) &&
                        !((CardRuleCheckData)data).getCardIndex().getIndexedInstance().hasAttackModifier(1)) ?
                RuleCheck.RuleCheckState.OK :
                RuleCheck.RuleCheckState.BLOCK);
    }
}
