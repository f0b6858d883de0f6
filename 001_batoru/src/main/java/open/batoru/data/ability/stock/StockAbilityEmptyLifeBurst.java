package open.batoru.data.ability.stock;

import open.batoru.data.ability.LifeBurstAbility;

/**
 * Life burst ability with no effect and an empty description.
 */
public final class StockAbilityEmptyLifeBurst extends StockAbility {
    
    public StockAbilityEmptyLifeBurst() {
        
        // Created with a null effect.
        final LifeBurstAbility ability = new LifeBurstAbility(null);
        
        // extra ability state flag for the empty life burst
        ability.getFlags().addValue(1024);
         
        setAbility(ability);
        
        // An empty string, not null, so getAbilityDescription passes "" to the parser.
        setAbilityDescription( "" );
    }
}
