/*
 * Player-level refresh event that records only the player's role.
 */
package open.batoru.data.ability.events;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;

public class EventRefresh extends PlayerGameEvent {

    public EventRefresh(Game.GamePlayerRole rolePlayer) {
        super(GameConst.GameEventId.REFRESH, rolePlayer, null, null, null);
    }
}
