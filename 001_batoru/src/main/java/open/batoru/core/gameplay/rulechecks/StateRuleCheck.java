/*
 * Resolves an OK, BLOCK or IGNORE state for a card or a player. Added handlers are asked from
 * newest to oldest, and the first answer that is not IGNORE is returned. If every handler ignores,
 * the default handler answers: OK, unless another default is given. Before each handler runs, the
 * data is tagged with the ability that added it. For cards, an answer opposite to the default goes
 * to the card's MUST_BE_BLOCKED rule check, which can flip it back.
 */
package open.batoru.core.gameplay.rulechecks;

import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.card.RuleCheckMustRuleCheckBeBlocked;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ability.Ability;

public class StateRuleCheck extends RuleCheck<RuleCheck.RuleCheckState, RuleCheckData>
        implements CardRuleCheckRegistry.CardRuleCheck<RuleCheck.RuleCheckState>,
        PlayerRuleCheckRegistry.PlayerRuleCheck<RuleCheck.RuleCheckState>
{
    private static Ability lastSourceAbilityRC;

    public StateRuleCheck(RuleCheckHandler<RuleCheckState, RuleCheckData> defaultRuleCheck) {
        super(defaultRuleCheck);
    }

    public StateRuleCheck() {
        super((RuleCheckHandler<RuleCheckState, RuleCheckData>) data -> RuleCheckState.OK);
    }

    @Override
    public RuleCheckState check(CardRuleCheckData data) {

        // Stopping at 1 leaves the default at index 0 for the fallback below.
        for (int i = getRuleChecksNum() - 1; i >= 1; i--) {
            Ability sourceAbilityRC = getRuleCheckSourceAbility(i);
            data.setSourceAbilityRC(sourceAbilityRC);

            RuleCheckState state = getRuleCheck(i).getResult(data);

            if (state == RuleCheckState.IGNORE) {
                continue;
            }

            // If the result opposes the default, invert it when the must be blocked rule check says so
            if (!(this instanceof RuleCheckMustRuleCheckBeBlocked) && data.getCardIndex().getIndexedInstance() != null &&
                    state == RuleCheckState.getInverted(getDefault().getResult(data))) {
                // The call passes the checked card, the source card and ability, this check and
                // the ability behind the current handler. Only an OK reply flips the state: with
                // default OK, a handler answering BLOCK and the reply OK, the result is OK.
                var checkState = data.getCardIndex().getIndexedInstance().getRCRegistry().
                        getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.MUST_BE_BLOCKED).check(
                                data.getCardIndex(), data.getSourceCardIndex(), data.getSourceAbility(), this, sourceAbilityRC);

                if (checkState == RuleCheckState.OK) {
                    state = RuleCheckState.getInverted(state);
                }
            }

            // The first answer that is not IGNORE ends the search, and older handlers are not
            // asked.
            return state;
        }

        // When added handlers exist but all return IGNORE, the data still carries the source
        // ability of the handler at index 1.
        return getDefault().getResult(data);
    }

    @Override
    public RuleCheckState check(PlayerRuleCheckData data) {

        // Same newest-first search as the card overload, with no MUST_BE_BLOCKED step.
        for (int i = getRuleChecksNum() - 1; i >= 1; i--) {
            data.setSourceAbilityRC(getRuleCheckSourceAbility(i));

            RuleCheckState state = getRuleCheck(i).getResult(data);

            if (state == RuleCheckState.IGNORE) {
                continue;
            }

            return state;
        }

        return getDefault().getResult(data);
    }
}
