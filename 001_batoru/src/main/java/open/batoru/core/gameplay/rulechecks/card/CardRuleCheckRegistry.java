/*
 * Maps every card rule-check kind to one check object and hands it back on request, so callers
 * first ask the registry for a kind and then call one of the check overloads on it. Each overload
 * packs the checked card, an optional source card and ability, and any extra values into a
 * CardRuleCheckData. It then passes that to the single abstract check method, whose result type
 * differs per kind: state, zone group, cost, integer or override. Each registry instance builds
 * its own check objects in its constructor, so changes made to one registry's checks are not seen
 * through another.
 */
package open.batoru.core.gameplay.rulechecks.card;

import java.util.EnumMap;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.rulechecks.ActionOverrideRuleCheck;
import open.batoru.core.gameplay.rulechecks.CardRuleCheckData;
import open.batoru.core.gameplay.rulechecks.CostRuleCheck;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.StateRuleCheck;
import open.batoru.data.ability.Ability;

public class CardRuleCheckRegistry
{
    /**
     * Implemented by each registered check; only the data overload must be written, and the
     * default overloads just build the data object from their arguments and delegate to it.
     */
    public interface CardRuleCheck<T>
    {
        T check(final CardRuleCheckData data);
        /**
         * Checks the card alone, with no source card and no ability.
         */
        default T check(final CardIndex cardIndex) { return check(new CardRuleCheckData(cardIndex, null, null)); }
        default T check(final CardIndex cardIndex, final CardIndex source, final Ability ability, final Object... data)
        {
            return check(new CardRuleCheckData(cardIndex, source, ability, data));
        }
        /**
         * Derives the source card from the ability; a null ability gives a null source instead of
         * failing.
         */
        default T check(final CardIndex cardIndex, final Ability sourceAbility, final Object... data)
        {
            return check(new CardRuleCheckData(cardIndex, sourceAbility != null ? sourceAbility.getSourceCardIndex() : null, sourceAbility, data));
        }
        /**
         * Takes the source card and ability from the action, so the action must not be null or the
         * call throws a NullPointerException.
         */
        default T check(final CardIndex cardIndex, final GameAction<?> action, final Object... data)
        {
            return check(new CardRuleCheckData(cardIndex, action.getSourceCardIndex(), action.getSourceAbility(), data));
        }
    }

    /**
     * One key per registered check; the prefix hints at the result family, with CAN and MUST kinds
     * answering a state or zone group, NUM an integer, COST a cost and ACTION_OVERRIDE an
     * override.
     */
    public enum CardRuleCheckType
    {
        CAN_PAY_COLOR,
        CAN_BE_BANISHED,
        CAN_BE_DOWNED,
        CAN_BE_UPPED,
        CAN_BE_NEWLY_PUT_ON_FIELD,
        CAN_BE_MOVED,
        CAN_ATTACK,
        CAN_LAND_ATTACK,
        CAN_DEAL_DAMAGE,
        CAN_BE_TARGETED,
        CAN_BE_AFFECTED,
        CAN_POWER_BE_CHANGED,
        CAN_ABILITY_BE_ATTACHED,
        CAN_ABILITY_BE_DISABLED,
        NUM_MAX_ATTACHMENTS,
        MUST_BE_TARGETED,
        MUST_BE_BLOCKED,
        MUST_ATTACK_SIGNI_ZONE,
        MUST_IGNORE_GROW_LRIG_TYPE,
        COST_TO_ATTACK,
        COST_TO_LAND_ATTACK,
        COST_TO_USE_LB,
        ACTION_OVERRIDE,
    }

    /**
     * The EnumMap keeps one check per kind in enum order; the wildcard type leaves the result type
     * to the caller's cast in getRuleCheck.
     */
    private final EnumMap<CardRuleCheckType, CardRuleCheck<?>> ruleChecks = new EnumMap<>(CardRuleCheckType.class);

    /**
     * Registers all 23 kinds exactly once, so a lookup by any non-null kind never returns null.
     */
    public CardRuleCheckRegistry()
    {
        ruleChecks.put(CardRuleCheckType.CAN_PAY_COLOR,                 new RuleCheckCanPayColor());
        ruleChecks.put(CardRuleCheckType.CAN_BE_BANISHED,               new StateRuleCheck());
        ruleChecks.put(CardRuleCheckType.CAN_BE_DOWNED,                 new StateRuleCheck());
        ruleChecks.put(CardRuleCheckType.CAN_BE_UPPED,                  new StateRuleCheck());
        ruleChecks.put(CardRuleCheckType.CAN_BE_NEWLY_PUT_ON_FIELD,     new StateRuleCheck());
        ruleChecks.put(CardRuleCheckType.CAN_BE_MOVED,                  new StateRuleCheck());
        ruleChecks.put(CardRuleCheckType.CAN_ATTACK,                    new RuleCheckCanAttack());
        ruleChecks.put(CardRuleCheckType.CAN_LAND_ATTACK,               new RuleCheckCanLandAttack());
        ruleChecks.put(CardRuleCheckType.CAN_DEAL_DAMAGE,               new StateRuleCheck());
        ruleChecks.put(CardRuleCheckType.CAN_BE_TARGETED,               new StateRuleCheck());
        ruleChecks.put(CardRuleCheckType.CAN_BE_AFFECTED,               new StateRuleCheck());
        ruleChecks.put(CardRuleCheckType.CAN_POWER_BE_CHANGED,          new StateRuleCheck());
        ruleChecks.put(CardRuleCheckType.CAN_ABILITY_BE_ATTACHED,       new StateRuleCheck());
        ruleChecks.put(CardRuleCheckType.CAN_ABILITY_BE_DISABLED,       new StateRuleCheck());
        ruleChecks.put(CardRuleCheckType.NUM_MAX_ATTACHMENTS,           new RuleCheckNumMaxAttachments());
        // These MUST state kinds get a default that answers BLOCK, unlike the state checks built
        // with no argument.
        ruleChecks.put(CardRuleCheckType.MUST_BE_TARGETED,              new StateRuleCheck(data -> RuleCheck.RuleCheckState.BLOCK));
        ruleChecks.put(CardRuleCheckType.MUST_BE_BLOCKED,               new StateRuleCheck(data -> RuleCheck.RuleCheckState.BLOCK));
        ruleChecks.put(CardRuleCheckType.MUST_ATTACK_SIGNI_ZONE,        new RuleCheckCanAttackSIGNIZone());
        ruleChecks.put(CardRuleCheckType.MUST_IGNORE_GROW_LRIG_TYPE,    new StateRuleCheck(data -> RuleCheck.RuleCheckState.BLOCK));
        // Each cost kind gets its own CostRuleCheck built without a cost argument, unlike the
        // player guard cost.
        ruleChecks.put(CardRuleCheckType.COST_TO_ATTACK,                new CostRuleCheck());
        ruleChecks.put(CardRuleCheckType.COST_TO_LAND_ATTACK,           new CostRuleCheck());
        ruleChecks.put(CardRuleCheckType.COST_TO_USE_LB,                new CostRuleCheck());
        ruleChecks.put(CardRuleCheckType.ACTION_OVERRIDE,               new ActionOverrideRuleCheck());
    }

    @SuppressWarnings({"unchecked", "unused"})
    public <T extends CardRuleCheck<?>> T getRuleCheck(final CardRuleCheckType ruleCheckType)
    {
        // The caller chooses T and the cast is unchecked, so a wrong class fails with
        // ClassCastException where the result is assigned, not here; for example, reading
        // NUM_MAX_ATTACHMENTS into a StateRuleCheck variable fails at the caller.
        return (T)ruleChecks.get(ruleCheckType);
    }
}
