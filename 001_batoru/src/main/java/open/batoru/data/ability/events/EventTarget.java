/*
 * Event for a card being targeted, recording caller, source card, ability and cost together with
 * an extra player role.
 */
package open.batoru.data.ability.events;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.cost.AbilityCost;

public class EventTarget extends GameEvent {

    /**
     * Player role passed in separately by the constructor rather than derived from the source
     * card.
     */
    private final Game.GamePlayerRole sourceTargetRole;

    public EventTarget(CardIndex caller, CardIndex source, Ability sourceAbility, AbilityCost sourceCost, Game.GamePlayerRole sourceTargetRole) {
        super(GameConst.GameEventId.TARGET, caller, source, sourceAbility, sourceCost);
        this.sourceTargetRole = sourceTargetRole;
    }

    public Game.GamePlayerRole getSourceTargetRole() {
        return sourceTargetRole;
    }

    /**
     * Casts the current event, so it is valid only while an EventTarget is being processed; any
     * other type throws ClassCastException.
     */
    public static Game.GamePlayerRole getDataSourceTargetRole(){
        return ((EventTarget) CardAbilities.getEvent()).getSourceTargetRole();
    }
}
