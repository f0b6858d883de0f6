/*
 * Event for a card moving to another location, raised as MOVE or MOVE_UNDER depending on whether
 * the card moved from under another card.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.cost.AbilityCost;

public class EventMove extends GameEvent {

    private final GameConst.CardLocation location;

    public EventMove(CardIndex caller, CardIndex source, Ability sourceAbility, AbilityCost sourceCost, GameConst.CardLocation location) {
        //A SIGNI or LRIG that is not the top card of its zone counts as moved from under
        this(caller, source, sourceAbility, sourceCost, location,
                (GameConst.CardLocation.isSIGNI(caller.getLocation()) || GameConst.CardLocation.isLRIG(caller.getLocation()))
                && caller.getZoneByLocation().getTopCard().getCardIndex() != caller);
    }

    /**
     * Takes the under flag directly instead of deriving it from the caller's current zone, so the
     * caller's position is not checked here.
     */
    public EventMove(CardIndex caller, CardIndex source, Ability sourceAbility, AbilityCost sourceCost, GameConst.CardLocation location, boolean isUnder) {
        super(!isUnder ? GameConst.GameEventId.MOVE : GameConst.GameEventId.MOVE_UNDER, caller, source, sourceAbility, sourceCost);
        this.location = location;
    }

    public GameConst.CardLocation getMoveLocation() {
        return location;
    }

    /**
     * Casts the current event, so it is valid only while an EventMove is being handled.
     */
    public static GameConst.CardLocation getDataMoveLocation(){
        return ((EventMove) CardAbilities.getEvent()).getMoveLocation();
    }
}
