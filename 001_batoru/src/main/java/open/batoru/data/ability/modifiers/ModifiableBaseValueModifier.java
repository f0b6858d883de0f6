/*
 * Puts a new base value on a card's modifiable variable while enabled and withdraws it on disable,
 * using the reference setBaseValue returned for that card.
 */
package open.batoru.data.ability.modifiers;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ModifiableVariable;

import java.util.HashMap;
import java.util.Map;

/**
 * Overrides a variable's base value. One reference is held per card, so disable removes the base
 * value that card's enable set.
 */
public class ModifiableBaseValueModifier<T> extends ConstantModifier {
    
    private final SampleModifiableVariableHandler<T>  handlerSample;
    private final T                                   newBaseValue;
    
    private final Map<CardIndex, ModifiableVariable.ModifiableValueReference<T>> valueReferences = new HashMap<>();
    
    public ModifiableBaseValueModifier(SampleModifiableVariableHandler<T> handlerSample, 
                                       T newBaseValue) {
        this.handlerSample   = handlerSample;
        this.newBaseValue    = newBaseValue;
    }
    
    @Override
    public boolean shouldForceUpdate(CardIndex cardIndex) {
        ModifiableVariable<T> mod = handlerSample.getModifiableVariable(cardIndex);
        if (mod == null) return false;
        // Forces a re-apply when the modifier was last enabled for this card but the variable no
        // longer holds the stored base value, for example after other code removed it. A null
        // variable never forces an update.
        return this.getLastState(cardIndex) && !mod.containsBaseValue(valueReferences.get(cardIndex));
    }
    
    @Override
    void internalEnable(CardIndex cardIndex) {
        ModifiableVariable<T> mod = handlerSample.getModifiableVariable(cardIndex);
        if (mod != null)
            valueReferences.put(cardIndex, mod.setBaseValue(this.newBaseValue));
    }
    
    @Override
    void internalDisable(CardIndex cardIndex) {
        ModifiableVariable<T> mod = handlerSample.getModifiableVariable(cardIndex);
        if (mod != null)
            mod.removeBaseValue(valueReferences.remove(cardIndex));
    }
}
