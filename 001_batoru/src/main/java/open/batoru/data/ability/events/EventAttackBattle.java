/*
 * Event for a battle during an attack, storing the opposing card in the source slot.
 */
package open.batoru.data.ability.events;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;

public class EventAttackBattle extends GameEvent {

    public EventAttackBattle(CardIndex caller, CardIndex cardIndexOP) {
        super(GameConst.GameEventId.ATTACK_BATTLE, caller, cardIndexOP, null, null);
    }
}
