/*
 * Adds an amount to a card's modifiable variable while enabled and removes it on disable, using
 * the reference that addValue returned for that card. The amount is either fixed or recomputed by
 * a DynamicValueHandler. Recomputing happens in shouldForceUpdate, and a changed amount reports
 * true so the card is refreshed and the next enable adds the new amount.
 */
package open.batoru.data.ability.modifiers;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ModifiableVariable;

public class ModifiableValueModifier<T> extends ConstantModifier {
    
    private final SampleModifiableVariableHandler<T> handlerSample;
    private T                                  addValue;
    private DynamicValueHandler<T>             handlerDynamicValue;
    
    private final Map<CardIndex, ModifiableVariable.ModifiableValueReference<T>> valueReferences = new HashMap<>();
    
    public ModifiableValueModifier(SampleModifiableVariableHandler<T> handlerSample, 
                                    T addValue) {
        this.handlerSample = handlerSample;
        this.addValue      = addValue;
    }
    
    /**
     * addValue stays null here until shouldForceUpdate first computes it.
     */
    public ModifiableValueModifier(SampleModifiableVariableHandler<T> handlerSample, 
                                    DynamicValueHandler<T> handlerDynamicValue) {
        this.handlerSample       = handlerSample;
        this.handlerDynamicValue = handlerDynamicValue;
    }
    
    @Override
    public boolean shouldForceUpdate(CardIndex cardIndex) {
        final ModifiableVariable<T> mod = handlerSample.getModifiableVariable(cardIndex);
        if (mod == null) return false;
        
        //Check for dynamic value changes
        if (handlerDynamicValue != null) {
            final T oldValue = this.addValue;
            
            //Update the default sources before computing the value
            TargetFilter.setDefaultSources(this.getSourceAbility().getSourceCardIndex(), this.getSourceAbility());
            // The handler receives the previous amount and returns the new one; Objects.equals
            // also compares correctly when either value is null.
            this.addValue = handlerDynamicValue.getValue(this.addValue);
            
            //Check for change
            if (!Objects.equals(this.addValue, oldValue)) {
                return true;
            }
        }
        
        // With no change in amount, force only if the value this card got on enable is no longer
        // in the variable.
        return !mod.containsAddedValue(valueReferences.get(cardIndex));
    }
    
    @Override
    void internalEnable(CardIndex cardIndex) {
        ModifiableVariable<T> mod = handlerSample.getModifiableVariable(cardIndex);
        if (mod != null)
            valueReferences.put(cardIndex, mod.addValue(this.addValue));
    }
    
    @Override
    void internalDisable(CardIndex cardIndex) {
        ModifiableVariable<T> mod = handlerSample.getModifiableVariable(cardIndex);
        if (mod != null)
            mod.removeValue(valueReferences.remove(cardIndex));
    }
    
    @FunctionalInterface
    public interface DynamicValueHandler<T> {
        T getValue(T value);
    }
}
