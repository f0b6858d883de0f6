/*
 * Adds this modifier's attack flags to each enabled card's flag variable and keeps the returned
 * reference per card, so disable removes exactly that contribution and forgets the card in one
 * step.
 */
package open.batoru.data.ability.modifiers;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ModifiableVariable;

import java.util.HashMap;
import java.util.Map;

public class AttackModifier extends ConstantModifier {

    private final int flagsAttackModifier;
    private final Map<CardIndex, ModifiableVariable.ModifiableValueReference<Integer>> valueReferences = new HashMap<>();

    public AttackModifier(int flagsAttackModifier) {
        this.flagsAttackModifier = flagsAttackModifier;
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        valueReferences.put(cardIndex, cardIndex.getIndexedInstance().getAttackModifierFlags().addValue(flagsAttackModifier));
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        // The reference is removed from the map and handed to removeValue in the same expression.
        cardIndex.getIndexedInstance().getAttackModifierFlags().removeValue(valueReferences.remove(cardIndex));
    }

}
