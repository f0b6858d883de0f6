/*
 * Gives a card a constant ability that registers an action override for banish events with source
 * scope and priority argument 4. When its condition holds, the override's handler adds a trash
 * action for the banished card. The enable and disable hooks add and remove the SHOOT texture
 * layer on the card face.
 */
package open.batoru.data.ability.stock;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionTrash;
import open.batoru.core.gameplay.actions.override.OverrideAction;
import open.batoru.core.gameplay.actions.override.OverrideActionList;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.data.ability.modifiers.RuleCheckModifier;
import open.batoru.game._3d.UtilTextureLayer;
import open.batoru.parsers.LanguageParser;

public class StockAbilityShoot extends StockAbility
{
    public StockAbilityShoot()
    {
        ConstantAbility ability = new ConstantAbility(new RuleCheckModifier<>(CardRuleCheckRegistry.CardRuleCheckType.ACTION_OVERRIDE,
                data -> new OverrideAction(GameConst.GameEventId.BANISH, OverrideAction.OverrideScope.SOURCE,
                        4,
                        this::onConstEffModOverrideCond, this::onConstEffModOverrideHandler)));
        setAbility(ability);
        setAbilityDescription(LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_SHOOT"));
        ability.setOnAbilityEnabled(cardIndex -> cardIndex.getSourceCard3D().getCardMeshFace().addTextureLayer(UtilTextureLayer.getTexture(
                UtilTextureLayer.TextureType.SHOOT)));
        ability.setOnAbilityDisabled(cardIndex -> cardIndex.getSourceCard3D().getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.SHOOT.
                getAlias()));
    }

    /**
     * Applies only when all four tests pass: the banish was not caused by an ability, the affected
     * card is not owned by the owner of this ability's card, the caller does not report state 8,
     * and its card type does not match RESONA.
     */
    private boolean onConstEffModOverrideCond(CardIndex cardIndex, GameEvent event, Ability sourceAbilityRC)
    {
        return event.getSourceAbility() == null &&
                !sourceAbilityRC.getSourceCardIndex().getIndexedInstance().isOwnCard(event.getCallerCardIndex()) &&
                !event.getCaller().isState(8) &&
                !event.getCaller().getCardType().matches(CardConst.CardType.RESONA);
    }

    /**
     * Adds a single trash action for the same card the banish event was called on. The rule-check
     * ability argument is not used.
     */
    private void onConstEffModOverrideHandler(OverrideActionList list, Ability sourceAbilityRC)
    {
        list.addAction(new ActionTrash(list.getSourceEvent().getCallerCardIndex()));
    }
}
