/*
 * Lets a lambda or method reference act on an Ability, returning nothing.
 */
package open.batoru.data.ability;

@FunctionalInterface
public interface AbilityFunctionalHandler {
  void handle(Ability ability);
}
