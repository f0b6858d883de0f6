/*
 * Stock ability that applies a StateFlagModifier with value 2 through a constant ability and adds
 * 12 to the ability's own flags before setting it. Its description is the localized Guard text
 * between "#G [[" and "]]".
 */
package open.batoru.data.ability.stock;

import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.modifiers.StateFlagModifier;
import open.batoru.parsers.LanguageParser;

/**
 * Basic Guard StockAbility
 */
public class StockAbilityGuard extends StockAbility {
    
    public StockAbilityGuard() {
        
        final ConstantAbility ability = new ConstantAbility( new StateFlagModifier(2) );
        ability.getFlags().addValue( 12 );
        setAbility(ability);

        String guardText = LanguageParser.getString("CARD_TEXT_GUARD");
        setAbilityDescription( "#G [[" + guardText + "]]");
    }

}
