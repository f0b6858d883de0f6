/*
 * Base for rule checks: it keeps an ordered list of result handlers and a parallel list of the
 * ability that added each one. The first handler is the default passed to the constructor.
 * Subclasses read both lists by index to combine or override results. Index 0 stays the default
 * unless removeRuleCheck is given that same handler.
 */
package open.batoru.core.gameplay.rulechecks;

import java.util.ArrayList;
import java.util.List;

import open.batoru.data.ability.Ability;

public abstract class RuleCheck<T, V extends RuleCheckData>
{
    public enum RuleCheckState {
        OK, BLOCK, IGNORE;

        /**
         * OK and BLOCK swap, and IGNORE maps to itself, so an ignored result never flips.
         */
        public static RuleCheckState getInverted(RuleCheckState state) {
            if (state == OK) {
                return BLOCK;
            }
            else if (state == BLOCK) {
                return OK;
            }
            return IGNORE;
        }
    }

    @FunctionalInterface
    public interface RuleCheckHandler<T, V extends RuleCheckData> {
        T getResult(V data);
    }

    /**
     * Stays index-aligned with listRuleChecksSourceAbilities, because each add and remove changes
     * both lists at the same position.
     */
    private final List<RuleCheckHandler<T, V>> listRuleChecks = new ArrayList<>();
    // The list containing the source abilities for each rule check. The default ones get null values.
    private final List<Ability> listRuleChecksSourceAbilities = new ArrayList<>();

    public RuleCheck(RuleCheckHandler<T, V> defaultRuleCheck) {
        listRuleChecks.add(defaultRuleCheck);
        listRuleChecksSourceAbilities.add(null);
    }

    /**
     * A null handler is dropped, and neither list changes.
     */
    public final void addRuleCheck(RuleCheckHandler<T, V> ruleCheck, Ability sourceAbility) {
        if (ruleCheck == null) {
            return;
        }

        listRuleChecks.add(ruleCheck);
        listRuleChecksSourceAbilities.add(sourceAbility);
    }

    public final void removeRuleCheck(RuleCheckHandler<T, V> ruleCheck) {
        if (ruleCheck == null) {
            return;
        }

        // indexOf matches with equals, which for a lambda means the same instance given to
        // addRuleCheck. Only the first match is removed, from both lists.
        int arrayId = listRuleChecks.indexOf(ruleCheck);
        if (arrayId != -1) {
            listRuleChecks.remove(arrayId);
            listRuleChecksSourceAbilities.remove(arrayId);
        }
    }

    public final RuleCheckHandler<T, V> getDefault() {
        return listRuleChecks.getFirst();
    }

    public final RuleCheckHandler<T, V> getRuleCheck(int arrayId) {
        return listRuleChecks.get(arrayId);
    }

    public final Ability getRuleCheckSourceAbility(int arrayId) {
        return listRuleChecksSourceAbilities.get(arrayId);
    }

    public final int getRuleChecksNum() {
        return listRuleChecks.size();
    }
}
