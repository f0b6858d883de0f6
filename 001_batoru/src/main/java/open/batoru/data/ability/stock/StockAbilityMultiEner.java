/*
 * Gives a card a constant ability that answers OK whenever the card's ability to pay a color is
 * checked, and tags the ability with flag value 12. When the ability is added beyond the card's
 * own abilities, it also adds a texture layer to the card face while it is enabled.
 */
package open.batoru.data.ability.stock;

import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.modifiers.RuleCheckModifier;
import open.batoru.game._3d.UtilTextureLayer;
import open.batoru.parsers.LanguageParser;

public final class StockAbilityMultiEner extends StockAbility
{
    public StockAbilityMultiEner()
    {
        ConstantAbility ability = new ConstantAbility(new RuleCheckModifier<>(CardRuleCheckRegistry.CardRuleCheckType.CAN_PAY_COLOR,
                data -> RuleCheck.RuleCheckState.OK)
        );
        ability.getFlags().addValue(12);
        setAbility(ability);
        setAbilityDescription(LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_MULTIENER"));
        // With 2 base abilities, ids 0 and 1 return early without hooks. Id 2 gets the enable and
        // disable hooks that add and remove the MULTIENER texture layer.
        ability.setOnAbilityInit(() ->
        {
            // do nothing when ability is base of the source card
            if (ability.getAbilityId() < ability.getSourceCardIndex().getIndexedInstance().getTotalBaseAbilities())
                return;
            ability.setOnAbilityEnabled(cardIndex -> cardIndex.getSourceCard3D().getCardMeshFace().addTextureLayer(UtilTextureLayer.getTexture(
                    UtilTextureLayer.TextureType.MULTIENER)));
            ability.setOnAbilityDisabled(cardIndex -> cardIndex.getSourceCard3D().getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.MULTIENER.
                    getAlias()));
        });
    }
}
