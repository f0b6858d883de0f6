/*
 * Builds a Lancer-type ability for a card. When its condition holds, the effect crushes the
 * opponent's life cloth if any remain and otherwise damages the opponent. The condition checks the
 * last event in the effect bucket and the still-pending entries of the source ability's bucket, so
 * one card does not queue this effect twice. Enabling and disabling the ability adds and removes
 * the SLANCER texture layer on the card face.
 */
package open.batoru.data.ability.stock;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.CardAbilities;
import open.batoru.game._3d.UtilTextureLayer;
import open.batoru.parsers.LanguageParser;

public final class StockAbilitySLancer extends StockAbility
{
    public StockAbilitySLancer()
    {
        StockAbilityLancer.LancerAbility ability = new StockAbilityLancer.LancerAbility(this::onLancerEffCond,
                this::onLancerEff);

        setAbility(ability);
        setAbilityDescription(LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_SLANCER"));
        ability.setOnAbilityEnabled(cardIndex -> cardIndex.getSourceCard3D().getCardMeshFace().addTextureLayer(UtilTextureLayer.getTexture(
                UtilTextureLayer.TextureType.SLANCER)));
        ability.setOnAbilityDisabled(cardIndex -> cardIndex.getSourceCard3D().getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.SLANCER.
                getAlias()));
    }

    /**
     * Returns BAD unless the last event came from this ability's own card and had no source
     * ability. It then scans only entries from the completed-effect count up to the total ability
     * count, which are the pending ones. For example, with 2 of 5 completed it checks indices 2, 3
     * and 4. If any of them comes from a StockAbilitySLancer on the same card, the result is BAD.
     */
    private AbilityCondition.ConditionState onLancerEffCond()
    {
        if (EffectBucket.getLastEvent().getSourceCardIndex() != getAbility().getSourceCardIndex() ||
                EffectBucket.getLastEvent().getSourceAbility() != null)
            return AbilityCondition.ConditionState.BAD;
        EffectBucket sourceBucket = Game.getCurrentGame().getGameRules().getEffectProcessor().getSourceBucket(getAbility());
        for (int i = sourceBucket.getCompletedEffectsNum(); i < sourceBucket.getAbilitiesNum(); i++)
        {
            Ability ability = sourceBucket.getAbilityList().get(i);
            if (ability.getSourceStockAbility() instanceof StockAbilitySLancer &&
                    ability.getSourceCardIndex() == getAbility().getSourceCardIndex())
            {
                return AbilityCondition.ConditionState.BAD;
            }
        }
        return AbilityCondition.ConditionState.OK;
    }

    private void onLancerEff(CardIndex caller)
    {
        CardIndex cardIndexSource = getAbility().getSourceCardIndex();
        // A life cloth count above zero chooses crush. At zero the opponent takes damage instead.
        if (CardAbilities.getLifeClothCount(cardIndexSource.getIndexedInstance().getOpponent()) > 0)
            cardIndexSource.getIndexedInstance().crush(cardIndexSource.getIndexedInstance().getOpponent());
        else
            cardIndexSource.getIndexedInstance().damage(cardIndexSource.getIndexedInstance().getOpponent());
    }
}
