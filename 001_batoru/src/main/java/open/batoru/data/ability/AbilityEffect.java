package open.batoru.data.ability;

import open.batoru.core.gameplay.CardIndex;

/**
 * Interface with the single purpose of supplying ability effects with a method for effect resolution.
 */
public interface AbilityEffect {

  /**
   * Override this in order to implement effect resolution logic.
   */
  default void resolve(CardIndex sourceCardIndex) {
    // default implementation does nothing
  }
}
