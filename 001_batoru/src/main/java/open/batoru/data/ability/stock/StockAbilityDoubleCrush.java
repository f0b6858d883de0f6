/*
 * Stock ability that wraps an AttackModifier with argument 4 in a constant ability and sets its
 * localized description; it has no condition or init hook.
 */
package open.batoru.data.ability.stock;

import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.modifiers.AttackModifier;
import open.batoru.parsers.LanguageParser;

/**
 * Basic Double Crush StockAbility
 */
public final class StockAbilityDoubleCrush extends StockAbility {
    
    public StockAbilityDoubleCrush() {
        
        final ConstantAbility ability = new ConstantAbility( 
                new AttackModifier(4)
        );
        setAbility(ability);
        
        setAbilityDescription( LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_DOUBLECRUSH") ); 
    }
}
