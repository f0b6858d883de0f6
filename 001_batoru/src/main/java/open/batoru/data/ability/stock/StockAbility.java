package open.batoru.data.ability.stock;

import open.batoru.catalog.description.DescriptionParser;
import open.batoru.data.ability.Ability;

/**
 * StockAbility is a generic wrapper around normal Ability, which allows easy access for assigning data that is universal
 * for families of Abilities.
 * <p>
 * - It wraps Ability as a this.ability field
 * - It also saves its ability Description as String (as a this.abilityDescription field)
 */
public abstract class StockAbility {
    
    private Ability ability;
    /**
     * Null until set. The getter then returns "".
     */
    private String abilityDescription;
    
    /**
     * Also links the ability back to this wrapper, so ability must not be null.
     */
    public final void setAbility(Ability ability) {
        this.ability = ability;
        this.ability.setSourceStockAbility(this);
    }
    
    public final Ability getAbility() {
        return this.ability;
    }
    
    public final void setAbilityDescription(String description) {
        this.abilityDescription = description;
    }
    
    /**
     * Returns the contained ability description. In addition, calculates dynamic description for it.
     */
    public String getAbilityDescription() {
        // Parsed again on every call, against the current ability.
        return (abilityDescription != null ? DescriptionParser.getDynamicAbilityDescription(ability, abilityDescription)  : "");
    }
}
