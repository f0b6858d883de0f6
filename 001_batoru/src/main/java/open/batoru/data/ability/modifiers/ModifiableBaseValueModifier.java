package open.batoru.data.ability.modifiers;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ModifiableVariable;

/**
 * Overrides a variable's base value. Only one reference is held, so disable removes the base value
 * from the most recent enable.
 */
public class ModifiableBaseValueModifier<T> extends ConstantModifier {
    
    private final SampleModifiableVariableHandler<T>  handlerSample;
    private final T                                   newBaseValue;
    
    private ModifiableVariable.ModifiableValueReference<T> valueReference;
    
    public ModifiableBaseValueModifier(SampleModifiableVariableHandler<T> handlerSample, 
                                       T newBaseValue) {
        this.handlerSample   = handlerSample;
        this.newBaseValue    = newBaseValue;
    }
    
    @Override
    public boolean shouldForceUpdate(CardIndex cardIndex) {
        ModifiableVariable<T> mod = handlerSample.getModifiableVariable(cardIndex);
        if (mod == null) return false;
        // Re-applies when the modifier was last active but its base value is no longer present in
        // the variable.
        return this.getLastState(cardIndex) && !mod.containsBaseValue(valueReference);
    }
    
    @Override
    void internalEnable(CardIndex cardIndex) {
        ModifiableVariable<T> mod = handlerSample.getModifiableVariable(cardIndex);
        if (mod != null)
            valueReference = mod.setBaseValue(this.newBaseValue);
    }
    
    @Override
    void internalDisable(CardIndex cardIndex) {
        ModifiableVariable<T> mod = handlerSample.getModifiableVariable(cardIndex);
        if (mod != null)
            mod.removeBaseValue(valueReference);
    }
}
