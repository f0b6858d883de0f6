/*
 * enable and disable are final wrappers: they update the game's active modifier cache, record
 * which card indexes are enabled, call the subclass hook, then fire the source ability's enabled
 * or disabled handler. setSourceAbility must be called before either, since both call the source
 * ability. The condition defaults to always true, and priority is a counter moved one step at a
 * time.
 */
package open.batoru.data.ability.modifiers;

import java.util.HashSet;
import java.util.Set;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.AbilityConditionWithSource;
import open.batoru.data.ability.ConstantAbility;

/**
 * Base for modifiers that a constant ability applies to card indexes.
 **/

public abstract class ConstantModifier {

    private ConstantAbility sourceAbility;
    private AbilityCondition condition = AbilityConditionWithSource.ALWAYS_TRUE;

    /**
     * Read by getLastState; as a set, enabling the same index twice records it once.
     */
    private final Set<CardIndex> cacheLastState = new HashSet<>();

    private int priority;

    public ConstantModifier() {
    }

    public ConstantModifier(AbilityCondition condition) {
        this.condition = condition;
    }

    public void setSourceAbility(ConstantAbility ability) {
        sourceAbility = ability;
    }

    public ConstantAbility getSourceAbility() {
        return sourceAbility;
    }

    public AbilityCondition getCondition() {
        return condition;
    }

    final public void increasePriority() {
        priority++;
    }

    final public void decreasePriority() {
        priority--;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Subclasses override this to request re-evaluation for a card; the base never does.
     */
    public boolean shouldForceUpdate(CardIndex cardIndex) {
        return false;
    }

    final public void enable(CardIndex cardIndex) {
        Game.getCurrentGame().getGameData().addToActiveModifiersCache(this);

        cacheLastState.add(cardIndex);

        internalEnable(cardIndex);

        sourceAbility.callOnAbilityEnabledHandler(cardIndex);
    }

    final public void disable(CardIndex cardIndex) {
        Game.getCurrentGame().getGameData().removeFromActiveModifiersCache(this);

        cacheLastState.remove(cardIndex);

        // The hook is skipped when the index has no instance, since subclasses read
        // getIndexedInstance, but the disabled handler still fires.
        if (cardIndex.getIndexedInstance() != null) internalDisable(cardIndex);

        sourceAbility.callOnAbilityDisabledHandler(cardIndex);
    }

    public boolean getLastState(CardIndex cardIndex) {
        return cacheLastState.contains(cardIndex);
    }

    abstract void internalEnable(CardIndex cardIndex);

    abstract void internalDisable(CardIndex cardIndex);

}
