package open.batoru.data.ability;

import open.batoru.core.gameplay.CardIndex;

/**
 * Condition an ability or modifier checks before it applies.
 */
public interface AbilityCondition {

  /**
   * OK: usable. WARN: usable, but the player is warned and asked to confirm. BAD: not usable.
   */
  enum ConditionState {
    OK, WARN, BAD
  }

  ConditionState getState(CardIndex cardIndex);
}
