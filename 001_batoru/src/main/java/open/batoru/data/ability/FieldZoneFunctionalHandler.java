/*
 * Lets a lambda or method reference act on a FieldZone, returning nothing.
 */
package open.batoru.data.ability;

import open.batoru.game.FieldZone;

@FunctionalInterface
public interface FieldZoneFunctionalHandler {
  void handle(FieldZone fieldZone);
}
