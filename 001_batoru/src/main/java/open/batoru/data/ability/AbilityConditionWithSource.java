package open.batoru.data.ability;

/**
 * A condition checked against a card (the source card, or the event's caller card).
 */
@FunctionalInterface
public interface AbilityConditionWithSource extends AbilityCondition {

  AbilityConditionWithSource ALWAYS_TRUE = cardIndex -> ConditionState.OK;
}
