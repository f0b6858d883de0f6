package open.batoru.core.gameplay.control;

import java.util.Optional;

import open.batoru.core.Game;
import open.batoru.core.Game.GamePlayerRole;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst.CardLocation;
import open.batoru.core.gameplay.GameConst.SIGNIZonePosition;
import open.batoru.core.gameplay.GameConst.UseCondition;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.PlayerRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck.RuleCheckState;
import open.batoru.core.gameplay.rulechecks.SIGNIZoneRuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry.CardRuleCheckType;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry.PlayerRuleCheckType;
import open.batoru.data.CardConst.CardLRIGType;
import open.batoru.data.DataTable;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCondition.ConditionState;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.SpellAbility;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game.FieldZone;
import open.batoru.game.PlayerField;
import open.batoru.game.ZoneSIGNI;
import open.batoru.ui.UI;

/**
 * Verifies whether a given card is able to be played by the player.
 * 
 */
public final class UtilCardPlayableControl {

    // Prevent instantiation.
    private UtilCardPlayableControl() {
    }

    /**
     * Contains PlayableResult enumerations.
     * 
     */
    public static enum PlayableResult {
        
        NOT_ALLOWED,
        ZONE_NO_AVAILABLE,
        LRIG_TYPE_MISMATCH,
        LRIG_EXCEED_LEVEL,
        LRIG_EXCEED_LIMIT,
        USE_CONDITION_FAIL,
        GENERIC_FAIL,
        
        OK;
    }

    /**
     * Determines whether the specified card can be played by the specified
     * player.
     * 
     * @param rolePlayerUser The player role of the user.
     * @param cardIndex The CardIndex instance of the card.
     * @param sourceAbility The ability that contains the instruction involving
     * putting a card onto the field, can be null.
     * @return The PlayableResult value which indicates whether the card can be
     * played or not.
     */
    public static PlayableResult isPlayable(GamePlayerRole rolePlayerUser, CardIndex cardIndex, Ability sourceAbility) {
        // The field is looked up through the game tab's scene, so the UI must already be built
        // before this is called.
        final PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayerUser);

        // Check for LRIG type:
        CardIndex cardIndexLRIG = field.getLRIGZone().getTopCard().getCardIndex();
        // This check runs before the card type is looked at, so spells can also return
        // LRIG_TYPE_MISMATCH. Cards whose primary LRIG type is NO_LRIG_LIMIT skip it.
        if (cardIndex.getIndexedInstance().getLRIGType().getPrimaryValue() != CardLRIGType.NO_LRIG_LIMIT
                && !cardIndex.getIndexedInstance().getLRIGType().matches(cardIndexLRIG.getIndexedInstance().getLRIGType())) {
            return PlayableResult.LRIG_TYPE_MISMATCH;
        }
        // RESONA and SIGNI share one path. Every branch returns, so no case falls through to the
        // next.
        switch(cardIndex.getCardReference().getType().getPrimaryValue()) {
            case RESONA:
            case SIGNI:
                // SIGNI_CENTER is the only location passed to the move check here. The real target
                // zone is checked later, per zone.
                if ((cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckType.CAN_BE_NEWLY_PUT_ON_FIELD).check(cardIndex, sourceAbility)
                        == RuleCheckState.BLOCK) || (cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckType.CAN_BE_MOVED).check(cardIndex, sourceAbility, CardLocation.SIGNI_CENTER) == RuleCheckState.BLOCK)) {
                    return PlayableResult.NOT_ALLOWED;
                }

                // Check for level:
                if (cardIndex.getIndexedInstance().getLevel().getValue() > cardIndexLRIG.getIndexedInstance().getLevel().getValue()) {
                    return PlayableResult.LRIG_EXCEED_LEVEL;
                }

                // Check if can rise if has any:
                if (cardIndex.getIndexedInstance().getUseCondition() == UseCondition.RISE && !cardIndex.getIndexedInstance().getUseConditionTargetFilter().getHintLocationsData().contains(CardLocation.TRASH)) {
                    TargetFilter filter = cardIndex.getIndexedInstance().getUseConditionTargetFilter();
                    DataTable<CardIndex> data = filter.getExportedData();
                    // Example: a filter that exports 1 candidate against 2 required picks returns
                    // USE_CONDITION_FAIL.
                    if (data.size() < cardIndex.getIndexedInstance().getUseConditionNumPicks()) {
                        return PlayableResult.USE_CONDITION_FAIL;
                    } else {

                        // Check if any of the SIGNI have permission to get
                        // rise on, and if they have permission to be moved:
                        for (int i = 0; i < data.size(); i++) {
                            // The target zone is taken from where each candidate sits. The first
                            // candidate that passes both zone checks and whose cost can be paid
                            // returns OK.
                            CardIndex cardIndexToRiseOn = data.get(i);
                            if (SIGNIZoneRuleCheck.matchesResult((SIGNIZoneRuleCheck) Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayerUser).getRuleCheck(PlayerRuleCheckType.CAN_PLACE_SIGNI_ON_ZONE), rolePlayerUser, SIGNIZonePosition.getSIGNIPositionByCardLocation(cardIndexToRiseOn.getLocation()))
                                    && Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayerUser).getRuleCheck(PlayerRuleCheckType.CAN_NEWLY_PUT_SIGNI_ON_FIELD).check(rolePlayerUser, cardIndex, sourceAbility, SIGNIZonePosition.getSIGNIPositionByCardLocation(cardIndexToRiseOn.getLocation())) == RuleCheckState.OK) {

                                // Check if the costs to place the SIGNI can
                                // be paid:
                                if (AbilityCostList.canPayDataCostLists(((AbilityCost) Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayerUser).getRuleCheck(PlayerRuleCheckType.COST_TO_PLACE_SIGNI_ON_ZONE).check(rolePlayerUser, cardIndex, sourceAbility, cardIndexToRiseOn, SIGNIZonePosition.getSIGNIPositionByCardLocation(cardIndexToRiseOn.getLocation())))
                                    .getSourceCostList().getSourceDataCostLists())) {
                                    return PlayableResult.OK;
                                }
                            }
                        }
                    }

                    // Return with zone no available, because the specified
                    // cards to rise SIGNI on cannot be moved to the SIGNI zone.
                    return PlayableResult.ZONE_NO_AVAILABLE;
                } else {

                    // Check maximum number of SIGNI allowed on field:
                    if (field.getSIGNICount(true) + 1 > (int) Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayerUser).getRuleCheck(PlayerRuleCheckType.NUM_MAX_ALLOWED_SIGNI).check(new PlayerRuleCheckData(null, null, null))) {
                        return PlayableResult.ZONE_NO_AVAILABLE;
                    }

                    // Check SIGNI limits:
                    if (cardIndex.getSIGNILimitConsumption() + field.getSIGNILimitSum() > cardIndexLRIG.getIndexedInstance().getLimit().getValue()) {
                        return PlayableResult.LRIG_EXCEED_LIMIT;
                    }

                    // Check that enough targets exist for the use condition:
                    if (cardIndex.getIndexedInstance().getUseConditionTargetFilter() != null && cardIndex.getIndexedInstance().getUseConditionTargetFilter().getExportedData().size() < cardIndex.getIndexedInstance().getUseConditionNumPicks()) {
                        return PlayableResult.USE_CONDITION_FAIL;
                    }

                    // Check to see if it can be placed on some zone at all:
                    for (SIGNIZonePosition zonePosition : SIGNIZonePosition.values()) {
                        final ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);

                        // Check if the zone is free and if the player has
                        // permission to put an SIGNI in the particular zone:
                        if (!FieldZone.isOccupied(zoneSIGNI)
                                && SIGNIZoneRuleCheck.matchesResult(((SIGNIZoneRuleCheck) Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayerUser).getRuleCheck(PlayerRuleCheckType.CAN_PLACE_SIGNI_ON_ZONE)), rolePlayerUser, zonePosition)) {

                            // Check if a card can be newly put into the field:
                            if (Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayerUser).getRuleCheck(PlayerRuleCheckType.CAN_NEWLY_PUT_SIGNI_ON_FIELD).check(rolePlayerUser, cardIndex, sourceAbility, SIGNIZonePosition.getSIGNIPositionByCardLocation(zoneSIGNI.getZoneLocation())) == RuleCheckState.OK) {

                                // Check if the costs to place the SIGNI can
                                // be paid:
                                if (AbilityCostList.canPayDataCostLists(((AbilityCost) Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayerUser).getRuleCheck(PlayerRuleCheckType.COST_TO_PLACE_SIGNI_ON_ZONE).check(rolePlayerUser, sourceAbility != null ? sourceAbility.getSourceCardIndex() : null, sourceAbility, cardIndex, zonePosition)).getSourceCostList().getSourceDataCostLists())) {
                                    return PlayableResult.OK;
                                }
                            }
                        }
                    }
                }
                // Only the normal placement path reaches this line, when no free zone passes every
                // check.
                return PlayableResult.ZONE_NO_AVAILABLE;
            case SPELL:
                if (Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayerUser).getRuleCheck(PlayerRuleCheckType.CAN_USE_SPELL).check(rolePlayerUser, cardIndex) == RuleCheckState.BLOCK) {
                    return PlayableResult.NOT_ALLOWED;
                }

                // Check for the ability of the spell, and check if it is
                // resolvable at the moment:
                final Optional<SpellAbility> abilitySpell = SpellAbility.findSpellAbility(cardIndex);
                // A spell with no spell ability, a BAD condition state, or no payable cost list
                // returns GENERIC_FAIL.
                return (abilitySpell.isPresent() && abilitySpell.get().getConditionState(cardIndex) != ConditionState.BAD && AbilityCostList.canPayDataCostLists(abilitySpell.get().getCostLists())) ? PlayableResult.OK : PlayableResult.GENERIC_FAIL;
            default:
                // Every other card type counts as not playable.
                return PlayableResult.GENERIC_FAIL;
        }
    }
}
