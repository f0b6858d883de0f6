/*
 * A one-shot stock player ability that registers an action override for DAMAGE events with global
 * scope. The override applies only when the damage comes from a SIGNI. When it applies, its
 * handler removes this ability, so the barrier is used up by the first matching damage. The enable
 * and disable callbacks add and remove a SIGNI barrier indicator on the owner's life cloth zone,
 * which keeps the display in step with the ability.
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

public class StockPlayerAbilitySIGNIBarrier extends StockAbility {
	
	public StockPlayerAbilitySIGNIBarrier() {
		// The rule-check modifier builds a new OverrideAction each time its lambda runs; the data
		// argument is ignored.
		ConstantAbility ability = new ConstantAbility(new PlayerRuleCheckModifier<>(
				PlayerRuleCheckRegistry.PlayerRuleCheckType.ACTION_OVERRIDE, 1, (data) -> new OverrideAction(GameConst.GameEventId.DAMAGE, OverrideAction.OverrideScope.GLOBAL, 0, this::onConstEffModOverrideCond, this::onConstEffModOverrideHandler)));
		this.setAbility(ability);
		this.setAbilityDescription(LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_SIGNI_BARRIER"));
		
		// Every addIndicator here pairs with the removeIndicator below for the same barrier type,
		// so each enable and disable pair leaves the indicators balanced.
		ability.setOnAbilityEnabled((cardIndex) -> UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getAbility().getSourceAttachPlayerRole())
				.getLifeClothZone().getZoneBarrierIndicators().addIndicator(FieldZoneBarrierIndicators.BarrierType.SIGNI));
		ability.setOnAbilityDisabled((cardIndex) -> UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getAbility().getSourceAttachPlayerRole())
				.getLifeClothZone().getZoneBarrierIndicators().removeIndicator(FieldZoneBarrierIndicators.BarrierType.SIGNI));
	}
	
	/**
	 * Only the card type of the event's source decides; the other parameters are unused.
	 */
	private boolean onConstEffModOverrideCond(CardIndex cardIndex, GameEvent event, Ability sourceAbilityRC) {
		return CardConst.CardType.isSIGNI(event.getSource().getCardType());
	}
	
	/**
	 * The override list is not changed here; the handler's only effect is to consume the barrier.
	 */
	private void onConstEffModOverrideHandler(OverrideActionList list, Ability sourceAbilityRC) {
		CardAbilities.removePlayerAbility(this.getAbility());
	}
	
}
