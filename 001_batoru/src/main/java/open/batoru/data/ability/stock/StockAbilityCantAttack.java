package open.batoru.data.ability.stock;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.modifiers.AttackModifier;
import open.batoru.game._3d.UtilTextureLayer;
import open.batoru.parsers.LanguageParser;

/**
 * This StockAbility adds an AttackModifier that prevents the card from attacking,
 * and shows a matching texture layer on the card.
 */

public final class StockAbilityCantAttack extends StockAbility {
    
    /**
     * Enable and disable callbacks stay paired. Removal goes by the texture type's alias, not by
     * the texture instance.
     */
    public StockAbilityCantAttack() {
        
        final ConstantAbility ability = new ConstantAbility( 
                new AttackModifier(1)
        );
        setAbility(ability);
        
        setAbilityDescription( LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_CANTATK") );
        
        // add visual graphics layer:
        ability.setOnAbilityEnabled((CardIndex cardIndex) -> {
            cardIndex.getSourceCard3D().getCardMeshFace().addTextureLayer( UtilTextureLayer.getTexture( UtilTextureLayer.TextureType.CANTATK ));
        });
        
        // remove visual graphics layer:
        ability.setOnAbilityDisabled((CardIndex cardIndex) -> {
            cardIndex.getSourceCard3D().getCardMeshFace().removeTextureLayer( UtilTextureLayer.TextureType.CANTATK.getAlias() );
        });
    }
}
