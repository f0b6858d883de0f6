/*
 * Player-level event for damage, identified by the damaged player's role plus the source card and
 * ability, with no cost recorded.
 */
package open.batoru.data.ability.events;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;

public class EventDamage extends PlayerGameEvent {

    public EventDamage(Game.GamePlayerRole rolePlayerDamaged, CardIndex source, Ability sourceAbility) {
        super(GameConst.GameEventId.DAMAGE, rolePlayerDamaged, source, sourceAbility, null);
    }

}
