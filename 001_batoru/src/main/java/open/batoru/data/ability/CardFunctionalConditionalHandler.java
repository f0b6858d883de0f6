/*
 * Lets a lambda or method reference take a CardIndex and answer true or false.
 */
package open.batoru.data.ability;

import open.batoru.core.gameplay.CardIndex;

@FunctionalInterface
public interface CardFunctionalConditionalHandler {
  boolean handle(CardIndex cardIndex);
}
