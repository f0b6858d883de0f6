package open.batoru.data.ability.modifiers;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ModifiableVariable;

import java.util.HashMap;
import java.util.Map;

public class AttackModifier extends ConstantModifier {

    private final int flagsAttackModifier;
    private ModifiableVariable.ModifiableValueReference<Integer> valueReference;
    private final Map<CardIndex, ModifiableVariable.ModifiableValueReference<Integer>> valueReferences = new HashMap<>();

    public AttackModifier(int flagsAttackModifier) {
        this.flagsAttackModifier = flagsAttackModifier;
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        // Keep the returned reference so disable removes only this contribution and leaves other
        // modifiers' flags in place.
        valueReference = cardIndex.getIndexedInstance().getAttackModifierFlags().addValue(flagsAttackModifier);
        valueReferences.put(cardIndex, valueReference);
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        cardIndex.getIndexedInstance().getAttackModifierFlags().removeValue(valueReferences.remove(cardIndex));
    }

}
