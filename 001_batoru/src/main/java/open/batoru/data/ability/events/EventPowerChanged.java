/*
 * Event for a card's power changing, holding the resulting value as a double and taking the source
 * card from the causing ability, which must therefore be non-null.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.CardAbilities;

public class EventPowerChanged extends GameEvent {

    private final double newValue;

    public EventPowerChanged(CardIndex caller, double newValue, Ability sourceAbility) {
        super(GameConst.GameEventId.POWER_CHANGED, caller, sourceAbility.getSourceCardIndex(), sourceAbility, null);

        this.newValue = newValue;
    }

    public double getNewValue() {
        return newValue;
    }

    /**
     * Reads the new power from the current event, valid only when that event is an
     * EventPowerChanged.
     */
    public static double getDataNewValue(){
        return ((EventPowerChanged) CardAbilities.getEvent()).getNewValue();
    }

}
