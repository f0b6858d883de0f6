package open.batoru.data.ability;

import java.util.HashSet;
import java.util.Set;

import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.events.GameEvent;

/**
 * An ability that is active during various game events.
 */
public class MultiEventAutoAbility extends AutoAbility{

    private final Set<GameConst.GameEventId> activeEvents;

    /**
     * A generic constructor.
     * @param effect The ability effect.
     * @param events The game events where this ability activates.
     */
    public MultiEventAutoAbility(AbilityEffectWithSource effect, GameConst.GameEventId... events){
        super();
        // A null effect is rejected here, before the base class sees it.
        if (effect == null)
            throw new IllegalArgumentException();
        setEffect(effect);
        // Set.of rejects duplicate or null event ids, so each event may be listed only once.
        activeEvents = new HashSet<>(Set.of(events));
    }

    @Override
    public boolean isActiveDuringEvent(GameEvent event){
        return activeEvents.contains(event.getId());
    }

}
