/*
 * Ability that resolves its effect on the enter event, optionally behind a cost; a single cost is
 * wrapped in a cost list, and a null effect is rejected before any cost is set.
 */
package open.batoru.data.ability;

import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.cost.AbilityCost;

public class EnterAbility extends Ability {
    public EnterAbility(AbilityEffectNoSource effect) {
        if (effect == null) throw new IllegalArgumentException();

        setEffect(effect);
        setActiveEvent(GameConst.GameEventId.ENTER);
    }

    public EnterAbility(AbilityCost cost, AbilityEffectNoSource effect) {
        this(new AbilityCostList(cost), effect);
    }

    public EnterAbility(AbilityCostList costList, AbilityEffectNoSource effect) {
        this(effect);
        setCost(costList);
    }
}
