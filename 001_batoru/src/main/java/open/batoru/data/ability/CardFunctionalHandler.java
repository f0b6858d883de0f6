/*
 * Lets a lambda or method reference act on a CardIndex, returning nothing.
 */
package open.batoru.data.ability;

import open.batoru.core.gameplay.CardIndex;

@FunctionalInterface
public interface CardFunctionalHandler {
  void handle(CardIndex cardIndex);
}
