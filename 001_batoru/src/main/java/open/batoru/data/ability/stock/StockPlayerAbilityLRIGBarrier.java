/*
 * Player ability that overrides damage events with global scope when the damage source is an LRIG
 * card. Its handler adds no action and removes this player ability, so the override applies once.
 * While the ability is enabled, an LRIG barrier indicator is shown on the life cloth zone of the
 * player it is attached to.
 */
package open.batoru.data.ability.stock;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.override.OverrideAction;
import open.batoru.core.gameplay.actions.override.OverrideActionList;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.data.ability.modifiers.PlayerRuleCheckModifier;
import open.batoru.game.FieldZoneBarrierIndicators;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class StockPlayerAbilityLRIGBarrier extends StockAbility
{
    public StockPlayerAbilityLRIGBarrier()
    {
        ConstantAbility ability = new ConstantAbility(
                new PlayerRuleCheckModifier<>(PlayerRuleCheckRegistry.PlayerRuleCheckType.ACTION_OVERRIDE, 1,
                        data -> new OverrideAction(GameConst.GameEventId.DAMAGE,
                                OverrideAction.OverrideScope.GLOBAL, 0,
                                this::onConstEffModOverrideCond, this::onConstEffModOverrideHandler))
        );
        setAbility(ability);
        setAbilityDescription(LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_LRIG_BARRIER"));
        // Both hooks look up the player field from the role the ability is attached to. Enable and
        // disable therefore reach the same indicators only while that role stays the same.
        ability.setOnAbilityEnabled(cardIndex -> UI.getTabGame().getFieldScene().getGameField().
                getPlayerFieldByRole(getAbility().getSourceAttachPlayerRole()).getLifeClothZone().getZoneBarrierIndicators().
                addIndicator(FieldZoneBarrierIndicators.BarrierType.LRIG));
        ability.setOnAbilityDisabled(cardIndex -> UI.getTabGame().getFieldScene().getGameField().
                getPlayerFieldByRole(getAbility().getSourceAttachPlayerRole()).getLifeClothZone().getZoneBarrierIndicators().
                removeIndicator(FieldZoneBarrierIndicators.BarrierType.LRIG));
    }

    /**
     * Only the source card's type decides the result. The affected card and the rule-check ability
     * are not consulted.
     */
    private boolean onConstEffModOverrideCond(CardIndex card, GameEvent event, Ability sourceAbilityRC)
    {
        return CardConst.CardType.isLRIG(event.getSource().getCardType());
    }

    /**
     * Adds nothing to the override list. It only removes this player ability, so later damage is
     * not overridden by it.
     */
    private void onConstEffModOverrideHandler(OverrideActionList overrideActionList, Ability abilitySRC)
    {
        CardAbilities.removePlayerAbility(getAbility());
    }
}
