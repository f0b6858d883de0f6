/*
 * Sets a base power on each enabled card through its power variable, keeping the returned
 * reference per card so disable can remove that base value. After setting it, an EventPowerChanged
 * carrying the resulting power is sent through the effect processor.
 */
package open.batoru.data.ability.modifiers;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.events.EventPowerChanged;

import java.util.HashMap;
import java.util.Map;

public class BasePowerModifier extends ConstantModifier {

    private final double basePower;
    private final Map<CardIndex, ModifiableVariable.ModifiableValueReference<Double>> valueReferences = new HashMap<>();

    public BasePowerModifier(double basePower) {
        this.basePower = basePower;
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        // The source ability is set on the power variable before the base value changes.
        cardIndex.getIndexedInstance().getPower().setSourceAbility(getSourceAbility());

        valueReferences.put(cardIndex, cardIndex.getIndexedInstance().getPower().setBaseValue(basePower));

        // The power value is read after setBaseValue, so the event reports the new total.
        Game.getCurrentGame().getGameRules().getEffectProcessor().callConstantModifierEvent(getSourceAbility(),
                new EventPowerChanged(cardIndex, cardIndex.getIndexedInstance().getPower().getValue(),
                getSourceAbility()));
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        cardIndex.getIndexedInstance().getPower().removeBaseValue(valueReferences.remove(cardIndex));
    }

}
