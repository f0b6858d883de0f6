/*
 * Attaches an added-value modifier handler to a card's modifiable variable on enable and detaches
 * the same handler on disable.
 */
package open.batoru.data.ability.modifiers;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ModifiableVariable;

public class ModifiableAddedValueModifier<T> extends ConstantModifier {
    
    private final SampleModifiableVariableHandler<T>  handlerSample;
    private final ModifiableVariable.AddedValueModifierHandler<T> handlerModifier;
    
    public ModifiableAddedValueModifier(SampleModifiableVariableHandler<T> handlerSample, 
                                        ModifiableVariable.AddedValueModifierHandler<T> handlerModifier) {
        this.handlerSample   = handlerSample;
        this.handlerModifier = handlerModifier;
        this.increasePriority();
    }
    
    @Override
    void internalEnable(CardIndex cardIndex) {
        // The variable is looked up through the sample handler each time rather than stored. A
        // null lookup does nothing, on enable and on disable alike.
        ModifiableVariable<T> mod = handlerSample.getModifiableVariable(cardIndex);
        if (mod != null)
            mod.addAddedValueModifier(this.handlerModifier);
    }
    
    @Override
    void internalDisable(CardIndex cardIndex) {
        ModifiableVariable<T> mod = handlerSample.getModifiableVariable(cardIndex);
        if (mod != null)
            mod.removeAddedValueModifier(this.handlerModifier);
    }
}
