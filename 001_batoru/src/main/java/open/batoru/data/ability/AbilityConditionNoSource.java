package open.batoru.data.ability;

import open.batoru.core.gameplay.CardIndex;

/**
 * A condition that ignores the card it is checked against.
 */
@FunctionalInterface
public interface AbilityConditionNoSource extends AbilityCondition {

  ConditionState getState();

  @Override
  default ConditionState getState(CardIndex cardIndex) {
    return getState();
  }
}
