package open.batoru.data.ability.modifiers;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ModifiableVariable;

/**
 * Returns the variable a modifier acts on for the given card.
 */
@FunctionalInterface
public interface SampleModifiableVariableHandler<T> {
    /**
     * Return the sample modifiableVariables that will be used for this handler.
     */
    ModifiableVariable<T> getModifiableVariable(CardIndex cardIndex);
}
