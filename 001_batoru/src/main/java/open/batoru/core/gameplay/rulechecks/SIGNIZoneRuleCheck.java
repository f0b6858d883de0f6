/*
 * Decides, for each SIGNI zone position, whether it is allowed or denied. The default handler
 * gives one state for every position: DENY, or the state or handler passed in. checkGeneric then
 * lays each added handler's group over it, from newest to oldest, copying every state except
 * IGNORE. Older handlers are applied last, so where two handlers set the same position, the older
 * one wins. matchesResult packs a player role and a position into PlayerRuleCheckData and asks
 * whether that position ends up ALLOW.
 */
package open.batoru.core.gameplay.rulechecks;

import java.util.EnumMap;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;

public class SIGNIZoneRuleCheck extends RuleCheck<SIGNIZoneRuleCheck.SIGNIZonePositionGroup, RuleCheckData>
        implements CardRuleCheckRegistry.CardRuleCheck<SIGNIZoneRuleCheck.SIGNIZonePositionGroup>,
        PlayerRuleCheckRegistry.PlayerRuleCheck<SIGNIZoneRuleCheck.SIGNIZonePositionGroup>
{
    public SIGNIZoneRuleCheck(RuleCheckHandler<SIGNIZonePositionGroup, RuleCheckData> defaultRuleCheck) {
        super(defaultRuleCheck);
    }

    public SIGNIZoneRuleCheck(SIGNIZonePositionGroup.SIGNIZonePositionState state) {
        super((RuleCheckHandler<SIGNIZonePositionGroup, RuleCheckData>) data -> new SIGNIZonePositionGroup(state));
    }

    public SIGNIZoneRuleCheck() {
        super((RuleCheckHandler<SIGNIZonePositionGroup, RuleCheckData>) data -> new SIGNIZonePositionGroup(SIGNIZonePositionGroup.SIGNIZonePositionState.DENY));
    }

    @Override
    public SIGNIZonePositionGroup check(CardRuleCheckData data) {
        return checkGeneric(data);
    }

    @Override
    public SIGNIZonePositionGroup check(PlayerRuleCheckData data) {
        return checkGeneric(data);
    }

    private SIGNIZonePositionGroup checkGeneric(RuleCheckData data) {
        // setState below changes this group, so the default must hand out a new group on each
        // call. The built-in default lambdas create one every time.
        SIGNIZonePositionGroup result = getDefault().getResult(data);
        // If there are no additional rule checks, return the result already.
        if (getRuleChecksNum() == 1) {
            return result;
        }

        // Example for one position with default DENY, handler 2 giving DENY and handler 1 giving
        // ALLOW: handler 2 is applied first and handler 1 after, so the position ends up ALLOW.
        for (int i = getRuleChecksNum() - 1; i >= 1; i--) {
            SIGNIZonePositionGroup group = getRuleCheck(i).getResult(data);

            for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values()) {
                SIGNIZonePositionGroup.SIGNIZonePositionState state = group.getState(zonePosition);
                // IGNORE keeps the state built so far, which lets a handler change only the
                // positions it sets.
                if (state == SIGNIZonePositionGroup.SIGNIZonePositionState.IGNORE) {
                    continue;
                }

                result.setState(zonePosition, state);
            }
        }

        return result;
    }

    public static class SIGNIZonePositionGroup
    {
        public enum SIGNIZonePositionState {
            ALLOW, DENY, IGNORE;

            /**
             * ALLOW and DENY swap, and IGNORE stays IGNORE.
             */
            public static SIGNIZonePositionState getInverted(SIGNIZonePositionState state) {
                if (state == ALLOW) {
                    return DENY;
                }
                else if (state == DENY) {
                    return ALLOW;
                }
                return IGNORE;
            }
        }

        /**
         * The constructor gives every position an entry, so getState returns null only if setState
         * stored a null state.
         */
        private final EnumMap<GameConst.SIGNIZonePosition, SIGNIZonePositionState> map =
                new EnumMap<>(GameConst.SIGNIZonePosition.class);

        public SIGNIZonePositionGroup(SIGNIZonePositionGroup.SIGNIZonePositionState defaultState) {
            for (GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values()) {
                map.put(zonePosition, defaultState);
            }
        }

        public void setState(GameConst.SIGNIZonePosition zonePosition, SIGNIZonePositionState state) {
            // EnumMap rejects a null key with NullPointerException, so a null position is dropped.
            if (zonePosition == null) {
                return;
            }

            map.put(zonePosition, state);
        }

        public SIGNIZonePositionState getState(GameConst.SIGNIZonePosition zonePosition) {
            return map.get(zonePosition);
        }
    }

    /**
     * Reads the first extra value, which matchesResult sets to the position being asked about.
     */
    public static GameConst.SIGNIZonePosition getDataZoneSIGNIPosition(RuleCheckData data) {
        return (GameConst.SIGNIZonePosition) data.getGenericData(0);
    }

    public static boolean matchesResult(SIGNIZoneRuleCheck ruleCheck, Game.GamePlayerRole rolePlayer, GameConst.SIGNIZonePosition zonePosition) {
        // Only ALLOW counts as a match, so both DENY and IGNORE give false.
        return ruleCheck.check(new PlayerRuleCheckData(rolePlayer, null, null, zonePosition)).
                getState(zonePosition) == SIGNIZonePositionGroup.SIGNIZonePositionState.ALLOW;
    }
}
