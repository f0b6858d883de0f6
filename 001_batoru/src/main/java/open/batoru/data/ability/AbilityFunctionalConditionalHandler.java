/*
 * Lets a lambda or method reference take an Ability and answer true or false.
 */
package open.batoru.data.ability;

@FunctionalInterface
public interface AbilityFunctionalConditionalHandler {
  boolean handle(Ability ability);
}
