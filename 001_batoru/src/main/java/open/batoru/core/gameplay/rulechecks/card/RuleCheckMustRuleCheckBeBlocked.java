/*
 * State check whose default answer is BLOCK, with readers for its extra data: slot 0 holds a
 * source state check and slot 1 an ability.
 */
package open.batoru.core.gameplay.rulechecks.card;

import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.RuleCheckData;
import open.batoru.core.gameplay.rulechecks.StateRuleCheck;
import open.batoru.data.ability.Ability;

public final class RuleCheckMustRuleCheckBeBlocked extends StateRuleCheck
{
    public RuleCheckMustRuleCheckBeBlocked()
    {
        super(data -> RuleCheck.RuleCheckState.BLOCK);
    }

    public static StateRuleCheck getDataSourceRuleCheck(final RuleCheckData data)
    {
        return (StateRuleCheck)data.getGenericData(0);
    }

    /**
     * Casts slot 1, so callers must pass both values in that order.
     */
    public static Ability getDataSourceRuleCheckAbility(final RuleCheckData data)
    {
        return (Ability)data.getGenericData(1);
    }
}
