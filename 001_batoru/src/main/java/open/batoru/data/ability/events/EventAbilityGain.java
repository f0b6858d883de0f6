/*
 * Event raised when a card gains an ability, keeping the gained ability apart from the ability
 * that granted it; the source card is read from the granting ability, so that ability must be
 * non-null.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.CardAbilities;

public class EventAbilityGain extends GameEvent {

    private final Ability gainedAbility;

    public EventAbilityGain(CardIndex caller, Ability gainedAbility, Ability sourceAbility) {
        super(GameConst.GameEventId.ABILITY_GAIN, caller, sourceAbility.getSourceCardIndex(), sourceAbility, null);

        this.gainedAbility = gainedAbility;
    }

    public Ability getGainedAbility() {
        return gainedAbility;
    }

    /**
     * Casts the current event, so it works only while an EventAbilityGain is being processed.
     */
    public static Ability getDataGainedAbility(){
        return ((EventAbilityGain) CardAbilities.getEvent()).getGainedAbility();
    }
}
