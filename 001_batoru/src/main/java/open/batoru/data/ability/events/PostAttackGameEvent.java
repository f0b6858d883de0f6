package open.batoru.data.ability.events;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.cost.AbilityCost;

/**
 * An event that runs its registered triggers once the attack ends. Triggers should only queue
 * abilities, since the attack code resolves the waiting effects right after calling them.
 */
public abstract class PostAttackGameEvent extends GameEvent {

    @FunctionalInterface
    public interface PostAttackTriggerHandler {
        void handle(boolean didAttackDealDamage);
    }

    private final List<PostAttackTriggerHandler> listPostAttackTriggers = new ArrayList<>();

    public PostAttackGameEvent(GameConst.GameEventId id, CardIndex caller, CardIndex source, Ability sourceAbility, AbilityCost sourceCost) {
        super(id, caller, source, sourceAbility, sourceCost);
    }

    public void addPostAttackTrigger(PostAttackTriggerHandler handler) {
        listPostAttackTriggers.add(handler);
    }

    public boolean hasPostAttackTriggers() {
        return !listPostAttackTriggers.isEmpty();
    }

    /**
     * Each registered trigger runs once: the list is cleared before they are called.
     */
    public void callPostAttackTriggers(boolean didAttackDealDamage) {
        final List<PostAttackTriggerHandler> listTriggers = new ArrayList<>(listPostAttackTriggers);
        listPostAttackTriggers.clear();
        listTriggers.forEach(handler -> handler.handle(didAttackDealDamage));
    }

}
