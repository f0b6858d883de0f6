/*
 * An event tied to a player role rather than a calling card: it passes null as the caller, so
 * getCaller and getCallerCardIndex return null, while getPlayer gives the role.
 */
package open.batoru.data.ability.events;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.cost.AbilityCost;

public class PlayerGameEvent extends GameEvent {

    private final Game.GamePlayerRole rolePlayer;

    public PlayerGameEvent(GameConst.GameEventId id, Game.GamePlayerRole rolePlayer, CardIndex source, Ability sourceAbility, AbilityCost sourceCost) {
        super(id, null, source, sourceAbility, sourceCost);

        this.rolePlayer = rolePlayer;
    }

    public Game.GamePlayerRole getPlayer() {
        return rolePlayer;
    }

}
