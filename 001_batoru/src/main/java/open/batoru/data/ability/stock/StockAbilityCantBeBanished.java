/*
 * Stock ability whose constant modifier adds a handler to the card's CAN_BE_BANISHED rule check
 * while the ability is enabled. That handler answers BLOCK for any data it gets.
 */
package open.batoru.data.ability.stock;

import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.modifiers.RuleCheckModifier;
import open.batoru.parsers.LanguageParser;

/**
 * StockAbilityCantBeBanished - StockAbility that prevents the card from being banished.
 */
public final class StockAbilityCantBeBanished extends StockAbility {
    
    public StockAbilityCantBeBanished() {
        final ConstantAbility ability = new ConstantAbility(
            new RuleCheckModifier<>(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_BANISHED,
                data -> RuleCheck.RuleCheckState.BLOCK
            )
        );
        setAbility(ability);

        // The description comes only from the localized string and is not derived from the card
        // text.
        setAbilityDescription( LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_CANTBEBANISHED") );
    }   
}
