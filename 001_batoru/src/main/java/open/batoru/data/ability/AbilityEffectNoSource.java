package open.batoru.data.ability;

import open.batoru.core.gameplay.CardIndex;

/**
 * An effect that ignores the card it is resolved for.
 */
@FunctionalInterface
public interface AbilityEffectNoSource extends AbilityEffect {

  void resolve();

  @Override
  default void resolve(CardIndex sourceCardIndex) {
    resolve();
  }
}
