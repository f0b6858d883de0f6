package open.batoru.data.ability.modifiers;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ModifiableVariable;

/**
 * Modifier that adds a by-reference value handler to a card's modifiable variable.
 */
public class ValueByReferenceModifier<T> extends ConstantModifier {
    /**
     * Resolves the target variable per card, at both enable and disable.
     */
    private final SampleModifiableVariableHandler<T> handlerSample;
    /**
     * The same instance is added and later removed, so removal matches by this instance.
     */
    private final ModifiableVariable.GetValueByReferenceHandler<T> handlerValByRef;
    
    /**
     * Handler used for getting variable handlers samples
     */
    @FunctionalInterface
    public static interface SampleModifiableVariableHandler<T> {
        /**
         * Return the ModifiableVariable of the given CardIndex.
         */
        ModifiableVariable<T> getModifiableVariable(CardIndex cardIndex);
    }
    
    /**
     * Constructor of a by-reference value modifier.
     * @param handlerSample handler returning the variable to modify.
     * @param handlerValByRef handler that is added to that variable.
     */
    public ValueByReferenceModifier(SampleModifiableVariableHandler<T> handlerSample, ModifiableVariable.GetValueByReferenceHandler<T> handlerValByRef) {
        this.handlerSample = handlerSample;
        this.handlerValByRef = handlerValByRef;
    }
    
    @Override
    void internalEnable(CardIndex cardIndex) {
        // A null variable makes enabling a no-op.
        ModifiableVariable<T> mod = handlerSample.getModifiableVariable(cardIndex);
        if (mod != null) {
            mod.addByReferenceValue(handlerValByRef, getSourceAbility());
        }
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        // Looked up again, so handlerSample must return the same variable for the card as at
        // enable, or the handler stays on the earlier one.
        ModifiableVariable<T> mod = handlerSample.getModifiableVariable(cardIndex);
        if (mod != null) {
            mod.removeByReferenceValue(handlerValByRef);
        }
    }
}
