/*
 * Data passed to rule check handlers: the card and ability that started the check, a free array of
 * extra values read by position, and a settable slot for the ability that added the handler now
 * being run.
 */
package open.batoru.core.gameplay.rulechecks;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.Ability;

public abstract class RuleCheckData
{
    private final CardIndex source;
    private final Ability sourceAbility;
    /**
     * The only mutable field. StateRuleCheck sets it before each handler runs, so afterwards it
     * names the ability of the last handler visited.
     */
    private Ability sourceAbilityRC;
    private final Object[] data;

    public RuleCheckData(CardIndex source, Ability sourceAbility, Object... data) {
        this.source = source;
        this.sourceAbility = sourceAbility;
        this.data = data;
    }

    public CardIndex getSourceCardIndex() {
        return source;
    }

    // The source ability for the card ability
    public Ability getSourceAbility() {
        return sourceAbility;
    }

    public void setSourceAbilityRC(Ability ability) {
        sourceAbilityRC = ability;
    }

    // The source ability for the rule check
    public Ability getSourceAbilityRC() {
        return sourceAbilityRC;
    }

    /**
     * Indices follow the varargs order given to the constructor, and an index past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    public Object getGenericData(int arrayId) {
        return data[arrayId];
    }
}
