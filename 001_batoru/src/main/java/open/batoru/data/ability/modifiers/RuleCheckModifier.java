/*
 * Constant modifier that, while enabled on a card, registers one rule check handler on that card's
 * rule check of a fixed type and unregisters it on disable. The same handler object serves every
 * card it is enabled on.
 */
package open.batoru.data.ability.modifiers;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.rulechecks.CardRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;

public class RuleCheckModifier<T,V extends CardRuleCheckData> extends ConstantModifier {
    private final CardRuleCheckRegistry.CardRuleCheckType ruleCheckType;
    private final RuleCheck.RuleCheckHandler<T,V> modHandler;

    /**
     * Creates constant modifier which adds a rulecheck to the RuleCheck of the given type.
     */
    public RuleCheckModifier(CardRuleCheckRegistry.CardRuleCheckType ruleCheckType, RuleCheck.RuleCheckHandler<T,V> modHandler) {
        this.ruleCheckType = ruleCheckType;
        this.modHandler = modHandler;
        increasePriority();
    }

    public CardRuleCheckRegistry.CardRuleCheckType getRuleCheckType(){
        return ruleCheckType;
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        // The registry result is cast unchecked, so T and V must match what the chosen rule check
        // type really uses; a mismatch only shows when the handler runs.
        RuleCheck<T, V> ruleCheck = (RuleCheck<T, V>) cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(ruleCheckType);
        ruleCheck.addRuleCheck(modHandler, this.getSourceAbility());
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        RuleCheck<T, V> ruleCheck = (RuleCheck<T, V>) cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(ruleCheckType);
        // Removal goes by the handler instance alone, without the source ability given on enable.
        ruleCheck.removeRuleCheck(modHandler);
    }
    
}
