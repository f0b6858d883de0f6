/*
 * Player-level counterpart of the card registry: each player rule-check kind maps to one check
 * object, and callers fetch it by kind, then call a check overload. That overload wraps the player
 * role, an optional source card and ability, and extra values in a PlayerRuleCheckData. Unlike
 * card checks, every player check also reports how many rule checks it holds, and the SIGNI
 * placement check uses that count to pick its path. That placement check reaches
 * COST_TO_PLACE_SIGNI_ON_ZONE through the current game's rules for the same role, so it relies on
 * this kind being registered here.
 */
package open.batoru.core.gameplay.rulechecks.player;

import java.util.EnumMap;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.ActionOverrideRuleCheck;
import open.batoru.core.gameplay.rulechecks.CostRuleCheck;
import open.batoru.core.gameplay.rulechecks.DataTableRuleCheck;
import open.batoru.core.gameplay.rulechecks.OverridableValueRuleCheck;
import open.batoru.core.gameplay.rulechecks.PlayerRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.StateRuleCheck;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.cost.DiscardCost;

public class PlayerRuleCheckRegistry
{
    public interface PlayerRuleCheck<T>
    {
        T check(final PlayerRuleCheckData data);
        /**
         * Implementers must expose their check count; the SIGNI zone placement check loops over
         * indices below it and compares it with 2.
         */
        int getRuleChecksNum();
        /**
         * Checks the player alone, with no source card or ability.
         */
        default T check(final Game.GamePlayerRole rolePlayer)
        {
            return check(new PlayerRuleCheckData(rolePlayer, null, null));
        }
        default T check(final Game.GamePlayerRole rolePlayer, final CardIndex source, final Ability ability, final Object... data)
        {
            return check(new PlayerRuleCheckData(rolePlayer, source, ability, data));
        }
        /**
         * Source card without an ability; the ability slot is passed as null.
         */
        default T check(final Game.GamePlayerRole rolePlayer, final CardIndex source, final Object... data)
        {
            return check(new PlayerRuleCheckData(rolePlayer, source, null, data));
        }
        /**
         * The action must be non-null, since its source card and ability are read from it.
         */
        default T check(final Game.GamePlayerRole rolePlayer, final GameAction<?> action, final Object... data)
        {
            return check(new PlayerRuleCheckData(rolePlayer, action.getSourceCardIndex(), action.getSourceAbility(), data));
        }
    }

    public enum PlayerRuleCheckType
    {
        CAN_ATTACK,
        CAN_NEWLY_PUT_SIGNI_ON_FIELD,
        CAN_PLACE_SIGNI_ON_ZONE,
        CAN_BE_ATTACKED,
        CAN_BE_DAMAGED,
        CAN_GUARD,
        CAN_DRAW,
        CAN_USE_SPELL,
        CAN_USE_ABILITY,
        CAN_PAY_ENER,
        CAN_LOSE_GAME,
        CAN_GAIN_COINS,
        CAN_SPEND_COINS,
        NUM_DRAW_PHASE,
        NUM_MAX_ALLOWED_SIGNI,
        MUST_SKIP_PHASE,
        MUST_PASS_TURN_PLAYER,
        MUST_TRASH_LC_ON_REFRESH,
        COST_TO_GUARD,
        COST_TO_PLACE_SIGNI_ON_ZONE,
        COST_TO_DISABLE_LB,
        COST_TO_UP,
        DATA_CARDS_ENER_SUBSTITUTE,
        DATA_COSTS_ENER_ALT_PAY,
        ACTION_OVERRIDE,
    }

    /**
     * Filled for every kind in the constructor and kept in enum order.
     */
    private final EnumMap<PlayerRuleCheckType, PlayerRuleCheck<?>> ruleChecks = new EnumMap<>(PlayerRuleCheckType.class);

    /**
     * Registers all 25 kinds once each, and each registry gets its own check objects.
     */
    public PlayerRuleCheckRegistry()
    {
        ruleChecks.put(PlayerRuleCheckType.CAN_ATTACK,                      new StateRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.CAN_NEWLY_PUT_SIGNI_ON_FIELD,    new RuleCheckCanNewlyPutSIGNIOnField());
        ruleChecks.put(PlayerRuleCheckType.CAN_PLACE_SIGNI_ON_ZONE,         new RuleCheckCanPlaceSIGNIOnZone());
        ruleChecks.put(PlayerRuleCheckType.CAN_BE_ATTACKED,                 new StateRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.CAN_BE_DAMAGED,                  new StateRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.CAN_GUARD,                       new StateRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.CAN_DRAW,                        new StateRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.CAN_USE_SPELL,                   new StateRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.CAN_USE_ABILITY,                 new StateRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.CAN_PAY_ENER,                    new RuleCheckCanPayEner());
        ruleChecks.put(PlayerRuleCheckType.CAN_LOSE_GAME,                   new StateRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.CAN_GAIN_COINS,                  new StateRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.CAN_SPEND_COINS,                 new StateRuleCheck());
        // The overridable integer values start from 2 for the draw-phase count and 4 for the
        // allowed SIGNI count.
        ruleChecks.put(PlayerRuleCheckType.NUM_DRAW_PHASE,                  new OverridableValueRuleCheck(2));
        ruleChecks.put(PlayerRuleCheckType.NUM_MAX_ALLOWED_SIGNI,           new OverridableValueRuleCheck(4));
        // Only MUST_SKIP_PHASE gets a BLOCK default; the other two MUST kinds use the state check
        // built with no argument.
        ruleChecks.put(PlayerRuleCheckType.MUST_SKIP_PHASE,                 new StateRuleCheck(data -> RuleCheck.RuleCheckState.BLOCK));
        ruleChecks.put(PlayerRuleCheckType.MUST_PASS_TURN_PLAYER,           new StateRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.MUST_TRASH_LC_ON_REFRESH,        new StateRuleCheck());
        // The guard cost is prebuilt as a DiscardCost with arguments 0 and 1 over SIGNI matching
        // the guard filter, and it confirms automatically; the other cost kinds are built without
        // an argument.
        ruleChecks.put(PlayerRuleCheckType.COST_TO_GUARD,                   new CostRuleCheck(new DiscardCost(0, 1, new TargetFilter(TargetFilter.TargetHint.GUARD).SIGNI().guard())
                .forceAutoConfirm(true)));
        ruleChecks.put(PlayerRuleCheckType.COST_TO_PLACE_SIGNI_ON_ZONE,     new CostRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.COST_TO_DISABLE_LB,              new CostRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.COST_TO_UP,                      new CostRuleCheck());
        // Both DATA kinds use table checks instead of state or value checks.
        ruleChecks.put(PlayerRuleCheckType.DATA_CARDS_ENER_SUBSTITUTE,      new DataTableRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.DATA_COSTS_ENER_ALT_PAY,         new DataTableRuleCheck());
        ruleChecks.put(PlayerRuleCheckType.ACTION_OVERRIDE,                 new ActionOverrideRuleCheck());
    }

    @SuppressWarnings({"unchecked", "unused"})
    public <T extends PlayerRuleCheck<?>> T getRuleCheck(final PlayerRuleCheckType ruleCheckType)
    {
        // Unchecked cast chosen by the caller; e.g. NUM_DRAW_PHASE must be read as an
        // OverridableValueRuleCheck, and a wrong type fails at the caller's assignment.
        return (T)ruleChecks.get(ruleCheckType);
    }
}
