/*
 * Builds an ability from a cost list and an effect, rejecting null for either, and binds it to the
 * action-ability event with use timing 1; it is active only for an event whose action ability id
 * equals its own.
 */
package open.batoru.data.ability;

import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.events.EventActivateAction;
import open.batoru.data.ability.events.GameEvent;

public class ActionAbility extends Ability {

  public ActionAbility(AbilityCost cost, AbilityEffectNoSource effect) {
    // A null cost becomes a one-element array holding null, which the list constructor rejects.
    this(new AbilityCostList(cost), effect);
  }

  public ActionAbility(AbilityCostList costList, AbilityEffectNoSource effect) {
    if (costList == null || effect == null) {
      throw new IllegalArgumentException();
    }

    setCost(costList);
    setEffect(effect);

    setActiveEvent(GameConst.GameEventId.ABILITY_ACTION);
    setActiveUseTiming(1);
  }

  @Override
  public boolean isActiveDuringEvent(GameEvent evt) {
    return super.isActiveDuringEvent(evt) && ((EventActivateAction) evt).getActionAbilityId() == getAbilityId();
  }
}
