/*
 * Player-level event for a life cloth, recording the player's role, the source card and the
 * ability, with no cost.
 */
package open.batoru.data.ability.events;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;

public class EventLifeCloth extends PlayerGameEvent {

    public EventLifeCloth(Game.GamePlayerRole rolePlayer, CardIndex source, Ability sourceAbility) {
        super(GameConst.GameEventId.LIFE_CLOTH, rolePlayer, source, sourceAbility, null);
    }
}
