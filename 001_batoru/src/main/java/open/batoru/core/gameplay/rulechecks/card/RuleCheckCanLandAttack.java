/*
 * Default land-attack check that answers OK for every card and every input.
 */
package open.batoru.core.gameplay.rulechecks.card;

import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.StateRuleCheck;

@Deprecated
public class RuleCheckCanLandAttack extends StateRuleCheck
{
    public RuleCheckCanLandAttack()
    {
        super(data -> RuleCheck.RuleCheckState.OK);
    }
}
