package open.batoru.data.ability;

import open.batoru.core.gameplay.CardIndex;

/**
 * An effect that receives the caller card of the event that triggered it.
 */
@FunctionalInterface
public interface AbilityEffectWithSource extends AbilityEffect {

  @Override
  void resolve(CardIndex sourceCardIndex);
}
