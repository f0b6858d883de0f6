/*
 * Player-level event for gaining coins, storing the amount together with the player role, the
 * source card, the ability and any cost.
 */
package open.batoru.data.ability.events;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.cost.AbilityCost;

public class EventCoin extends PlayerGameEvent {

    private final int gainedCoins;

    public EventCoin(int gainedCoins, Game.GamePlayerRole rolePlayer, CardIndex source, Ability sourceAbility, AbilityCost sourceCost) {
        super(GameConst.GameEventId.COIN, rolePlayer, source, sourceAbility, sourceCost);
        this.gainedCoins = gainedCoins;
    }

    public int getGainedCoins() {
        return gainedCoins;
    }

    /**
     * Reads the amount from the current event; it throws ClassCastException unless that event is
     * an EventCoin.
     */
    public static int getDataGainedCoins(){
        return ((EventCoin) CardAbilities.getEvent()).getGainedCoins();
    }
}
