/*
 * Gathers the override actions that abilities add to a card or player check into one wrapper
 * action. The default handler at index 0 only returns null and is never asked. Both check
 * overloads and the static getOverrideActions call checkGeneric, which walks the added handlers
 * from newest to oldest. It tags each result with the ability that added its handler and returns
 * them in an OverrideActionListWrapper.
 */
package open.batoru.core.gameplay.rulechecks;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.gameplay.actions.override.OverrideAction;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;

public class ActionOverrideRuleCheck extends RuleCheck<OverrideAction, RuleCheckData>
        implements CardRuleCheckRegistry.CardRuleCheck<OverrideAction>, PlayerRuleCheckRegistry.PlayerRuleCheck<OverrideAction>
{
    public ActionOverrideRuleCheck() {
        super((RuleCheckHandler<OverrideAction, RuleCheckData>) data -> null);
    }

    @Override
    public OverrideAction check(CardRuleCheckData data) {
        return checkGeneric(data);
    }

    @Override
    public OverrideAction check(PlayerRuleCheckData data) {
        return checkGeneric(data);
    }

    private OverrideAction checkGeneric(RuleCheckData data) {
        List<OverrideAction> listOverrideActions = new ArrayList<>();

        // Stopping at 1 skips the default handler, and counting down puts the newest override
        // first: handlers at indices 1, 2 and 3 give the list [3, 2, 1].
        for (int i = getRuleChecksNum() - 1; i >= 1; i--) {
            OverrideAction override = getRuleCheck(i).getResult(data);
            override.setSourceAbilityRC(getRuleCheckSourceAbility(i));
            listOverrideActions.add(override);
        }

        return new OverrideActionListWrapper(listOverrideActions);
    }

    public static OverrideActionListWrapper getOverrideActions(ActionOverrideRuleCheck ruleCheck) {
        // Every handler receives null data here, and the cast holds because checkGeneric always
        // returns the wrapper.
        return (OverrideActionListWrapper) ruleCheck.checkGeneric(null);
    }

    public static class OverrideActionListWrapper extends OverrideAction
    {
        private final List<OverrideAction> overrideActions;

        public OverrideActionListWrapper(List<OverrideAction> overrideActions) {
            super(null, null, 0, null, null);

            this.overrideActions = overrideActions;
        }

        public List<OverrideAction> getOverrideActions() {
            return overrideActions;
        }
    }
}
