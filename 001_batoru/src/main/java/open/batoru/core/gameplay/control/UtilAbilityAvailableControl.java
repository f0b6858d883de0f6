/*
 * Builds lists of the abilities the player on the bottom field can activate right now for a
 * use-timing bitmask. It can draw them from one card (plus the player abilities when that card
 * sits in the LRIG location), from every card in a zone, or from the LRIG deck, sorted by each
 * card's primary type. Each candidate passes a chain of filters: not disabled or muted, the
 * player's CAN_USE_ABILITY rule check returns OK, a timing bit overlaps, the location fits, the
 * condition is not BAD, and the cost can be paid. A fresh list is built on every call, and nothing
 * is kept between calls.
 */
package open.batoru.core.gameplay.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.ability.ARTSAbility;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.ActionAbility;
import open.batoru.data.ability.PieceAbility;
import open.batoru.data.ability.SpellAbility;
import open.batoru.game.FieldZone;
import open.batoru.game.PlayerField;
import open.batoru.game.Zone;
import open.batoru.game.ZoneLRIGAssist;
import open.batoru.game._3d.Card3D;
import open.batoru.ui.UI;

/**
 * A collection of utility functions to check if an ability is available or not.
 */
public final class UtilAbilityAvailableControl {

    /**
     * Tries to retrieve the list of all available actions that a player can activate.
     *
     * @param cardIndex The active player's card instance.
     * @param flagUseTiming The use timing flags.
     * @return A List<Ability> of ActionAbility if able to be used, otherwise empty list.
     */
    public static List<Ability> getAvailableActionAbilities(int flagUseTiming, CardIndex cardIndex) {
        // New list on every call, so callers may keep or change the result without touching later
        // lookups.
        List<Ability> cacheActionAbilities = new ArrayList<>();

        // Player abilities are added only when the card is in the LRIG location, and they are
        // always read from the bottom player field.
        if (cardIndex.getLocation() == GameConst.CardLocation.LRIG) {
            // player abilities
            PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();

            for (Ability ability : field.getPlayerAbilities()) {
                if (ability instanceof ActionAbility) {
                    // Unlike the card abilities below, player abilities skip the use-limit and
                    // bond checks as well as the active-location test.
                    if (!ability.isDisabled() && !ability.isMuted() &&
                            Game.getCurrentGame().getGameRules().getPlayerRuleChecks(cardIndex.getIndexedInstance().getCurrentOwner()).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_USE_ABILITY).check(
                                    cardIndex.getIndexedInstance().getCurrentOwner(),
                                    cardIndex,
                                    ability) == RuleCheck.RuleCheckState.OK) {
                        // Any shared bit is enough: an ability with timing 6 passes flag 4 (6 & 4
                        // = 4) but fails flag 1 (6 & 1 = 0).
                        if ((ability.getActiveUseTiming().getValue() & flagUseTiming) != 0) {
                            // The condition must not be BAD and at least the cost lists must be
                            // payable; a condition state other than BAD, such as an unknown one,
                            // still counts as usable.
                            if (ability.getConditionState(ability.getSourceCardIndex()) != AbilityCondition.ConditionState.BAD && AbilityCostList.canPayDataCostListsPrivately(ability.getCostLists())) {
                                cacheActionAbilities.add(ability);
                            }
                        }
                    }
                }
            }
        }

        // card abilities
        for (Ability ability : cardIndex.getIndexedInstance().getAbilityList()) {
            if (ability instanceof ActionAbility) {
                // A bonded ability stays available only while its source card's instance reports
                // an active bond; unbonded abilities skip that test.
                if (!ability.isDisabled() && !ability.isUseLimited() && !ability.isMuted() && (!ability.isBonded() || ability.getSourceCardIndex().getIndexedInstance().hasActiveBond()) &&
                        Game.getCurrentGame().getGameRules().getPlayerRuleChecks(cardIndex.getIndexedInstance().getCurrentOwner()).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_USE_ABILITY).check(
                                cardIndex.getIndexedInstance().getCurrentOwner(),
                                cardIndex,
                                ability) == RuleCheck.RuleCheckState.OK) {
                    // timing 4 is cut-in: the card type must match the pending cut-in
                    if ((ability.getActiveUseTiming().getValue() & flagUseTiming) != 0 && (flagUseTiming != 4 ||
                            Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse().getCutInCardType() == ability.getCutInExpectedCardType())) {
                        // An empty active-location set means the ability works only where the card
                        // is normally expected; otherwise the card's current location must be in
                        // the set.
                        if ((ability.getActiveLocations().isEmpty() && cardIndex.isInDefaultExpectedLocation()) || ability.getActiveLocations().contains(cardIndex.getLocation())) {
                            if (ability.getConditionState(ability.getSourceCardIndex()) != AbilityCondition.ConditionState.BAD && AbilityCostList.canPayDataCostListsPrivately(ability.getCostLists())) {
                                cacheActionAbilities.add(ability);
                            }
                        }
                    }
                }
            }
        }
        // Order follows the player abilities first, then the card's own ability list order.
        return cacheActionAbilities;
    }

    /**
     * Tries to retrieve the list of all available actions that a player can activate.
     *
     * @param zone The active player's Zone.
     * @param flagUseTiming The use timing flags.
     * @return A List<Ability> of ActionAbility if able to be used, otherwise empty list.
     */
    public static List<Ability> getAvailableActionAbilities(int flagUseTiming, Zone zone) {
        List<Ability> cacheActionAbilities = new ArrayList<>();
        // Same filter chain as the single-card version, applied to each card of the zone in list
        // order; an empty zone yields an empty list.
        for (int i = 0; i < zone.getTotalCards(); i++) {
            CardIndex cardIndex = zone.getZoneCardList().get(i).getCardIndex();
            for (Ability ability : cardIndex.getIndexedInstance().getAbilityList()) {
                if (ability instanceof ActionAbility) {
                    if (!ability.isDisabled() && !ability.isUseLimited() && !ability.isMuted() && (!ability.isBonded() || ability.getSourceCardIndex().getIndexedInstance().hasActiveBond()) &&
                            Game.getCurrentGame().getGameRules().getPlayerRuleChecks(cardIndex.getIndexedInstance().getCurrentOwner()).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_USE_ABILITY).check(
                                    cardIndex.getIndexedInstance().getCurrentOwner(),
                                    cardIndex,
                                    ability) == RuleCheck.RuleCheckState.OK) {
                        // When the flag is exactly 4, the pending cut-in response is read
                        // directly, so one must be set on the effect processor. A combined mask
                        // such as 5 skips the card-type comparison.
                        if ((ability.getActiveUseTiming().getValue() & flagUseTiming) != 0 && (flagUseTiming != 4 ||
                                Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse().getCutInCardType() == ability.getCutInExpectedCardType())) {
                            if ((ability.getActiveLocations().isEmpty() && cardIndex.isInDefaultExpectedLocation()) || ability.getActiveLocations().contains(cardIndex.getLocation())) {
                                if (ability.getConditionState(ability.getSourceCardIndex()) != AbilityCondition.ConditionState.BAD && AbilityCostList.canPayDataCostListsPrivately(ability.getCostLists())) {
                                    cacheActionAbilities.add(ability);
                                }
                            }
                        }
                    }
                }
            }
        }
        return cacheActionAbilities;
    }

    /**
     * Tries to retrieve a list of all available LRIG abilities in a player's deck in the current moment.
     * @param flagUseTiming The use timing flags.
     * @return The List object of Ability for each LRIG deck card that can activate.
     */
    public static List<Ability> getAvailableLRIGDeckAbilities(int flagUseTiming) {
        List<Ability> cacheAbilities = new ArrayList<>();

        // Always uses the bottom player's field, and the LRIG zone must hold a top card, since its
        // LRIG type and level are compared below.
        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
        CardIndex cardIndexCurrentLRIG = field.getLRIGZone().getTopCard().getCardIndex();

        // Each LRIG deck card is judged by its primary type; types without a case add nothing.
        for (Card3D card : field.getDeckZone(Deck.DeckType.LRIG).getZoneCardList()) {
            CardIndex cardIndex = card.getCardIndex();
            final CardConst.CardType cardType = cardIndex.getCardReference().getType().getPrimaryValue();
            switch (cardType) {
                case SPELL:
                    // Spells need no LRIG-type match and no player rule check here; timing,
                    // condition and canPayCost decide.
                    Optional<SpellAbility> found = SpellAbility.findSpellAbility(cardIndex);
                    if (found.isPresent()) {
                        SpellAbility ability = found.get();
                        if (!ability.isDisabled() && !ability.isMuted() && (ability.getActiveUseTiming().getValue() & flagUseTiming) != 0) {
                            if (ability.getConditionState(ability.getSourceCardIndex()) != AbilityCondition.ConditionState.BAD && ability.canPayCost()) {
                                cacheAbilities.add(ability);
                            }
                        }
                    }
                    break;
                case ARTS:
                    // ARTS are offered only when the card's LRIG type matches the current LRIG's
                    // type.
                    if (cardIndex.getIndexedInstance().getLRIGType().matches(cardIndexCurrentLRIG.getIndexedInstance().getLRIGType())) {
                        Optional<ARTSAbility> found2 = ARTSAbility.findARTSAbility(cardIndex);
                        if (found2.isPresent()) {
                            ARTSAbility ability = found2.get();
                            // The dynamic cost is refreshed before canPayCost so the check sees
                            // the cost for the present game state.
                            ability.updateDynamicCost();
                            if (!ability.isDisabled() && !ability.isMuted() && (ability.getActiveUseTiming().getValue() & flagUseTiming) != 0) {
                                if (ability.getConditionState(ability.getSourceCardIndex()) != AbilityCondition.ConditionState.BAD && ability.canPayCost()) {
                                    cacheAbilities.add(ability);
                                }
                            }
                        }
                    }
                    break;
                case KEY:
                    // Keys use the card's own timing flags and cost rather than an ability's, are
                    // never offered at timing 4, and expose the first ability in the card's list.
                    if (cardIndex.getIndexedInstance().getLRIGType().matches(cardIndexCurrentLRIG.getIndexedInstance().getLRIGType()) && (cardIndex.getIndexedInstance().getUseTimingFlags().getValue() & flagUseTiming) != 0 &&
                        flagUseTiming != 4 && AbilityCostList.canPayDataCostListsPrivately(cardIndex.getIndexedInstance().getCost())) {
                        cacheAbilities.add(cardIndex.getIndexedInstance().getAbilityList().getFirst());
                    }
                    break;
                // A team of null or DREAM_TEAM passes the team test; any other team requires the
                // card's instance to report that team.
                case PIECE:
                    // need to have the same team as current LRIG.
                    if (cardIndex.getIndexedInstance().getLRIGType().matches(cardIndexCurrentLRIG.getIndexedInstance().getLRIGType()) &&
                            (cardIndex.getCardReference().getLRIGTeam() == null || cardIndex.getCardReference().getLRIGTeam() == CardConst.CardLRIGTeam.DREAM_TEAM ||
                                    cardIndex.getIndexedInstance().isLRIGTeam(cardIndex.getCardReference().getLRIGTeam()))) {
                        Optional<PieceAbility> found3 = PieceAbility.findPieceAbility(cardIndex);
                        if (found3.isPresent()) {
                            PieceAbility ability = found3.get();
                            // Unless the piece can be used without assists, both the left and
                            // right LRIG assist zones must be occupied.
                            if (ability.canUseWithoutAssists() || (FieldZone.isOccupied(field.getLRIGAssistZoneLeft()) && FieldZone.isOccupied(field.getLRIGAssistZoneRight()))) {
                                ability.updateDynamicCost();
                                // Unlike keys, resona and assists, pieces may answer timing 4, but
                                // only when their expected cut-in card type equals the pending
                                // response's type.
                                if (!ability.isDisabled() && !ability.isMuted() && (ability.getActiveUseTiming().getValue() & flagUseTiming) != 0 &&
                                        (flagUseTiming != 4 || Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse().getCutInCardType() == ability.getCutInExpectedCardType())) {
                                    if (ability.getConditionState(ability.getSourceCardIndex()) != AbilityCondition.ConditionState.BAD && ability.canPayCost()) {
                                        cacheAbilities.add(ability);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Playability is judged for the current game's player role, and the last ability
                // in the card's list is the one offered.
                case RESONA:
                    // check timing, cut-in not allowed
                    if ((cardIndex.getIndexedInstance().getUseTimingFlags().getValue() & flagUseTiming) != 0 && flagUseTiming != 4 &&
                            UtilCardPlayableControl.isPlayable(Game.getCurrentGame().getPlayerRole(), cardIndex, null) == UtilCardPlayableControl.PlayableResult.OK) {
                        cacheAbilities.add(cardIndex.getIndexedInstance().getAbilityList().getLast());
                    }
                    break;
                case LRIG_ASSIST:
                    // An assist LRIG whose level exceeds the current LRIG's level is never
                    // offered; equal levels pass.
                    if (cardIndex.getIndexedInstance().getLevel().getValue() <= field.getLRIGZone().getTopCard().getCardIndex().getIndexedInstance().getLevel().getValue()) {
                        if ((cardIndex.getIndexedInstance().getUseTimingFlags().getValue() & flagUseTiming) != 0 && flagUseTiming != 4 &&
                                AbilityCostList.canPayDataCostListsPrivately(cardIndex.getIndexedInstance().getCost())) {
                            // check the left side, then the right side
                            boolean canGrow = canGrowAsAssistLRIG(cardIndex, field.getLRIGAssistZoneLeft());
                            // The right zone is tried only when the left zone rejects the card;
                            // one match is enough to offer the first ability.
                            if (!canGrow) {
                                canGrow = canGrowAsAssistLRIG(cardIndex, field.getLRIGAssistZoneRight());
                            }
                            if (canGrow) {
                                cacheAbilities.add(cardIndex.getIndexedInstance().getAbilityList().getFirst());
                            }
                        }
                    }
                    break;
            }
        }
        return cacheAbilities;
    }

    /**
     * Concrete implementation to check if the current LRIG can grow LRIG assist.
     *
     * @param cardIndex The LRIG assist card's instance.
     * @param zoneLRIGAssist The ZoneLRIGAssist container.
     * @return True if the given card can be grown on this LRIG Assist Zone.
     */
    private static boolean canGrowAsAssistLRIG(CardIndex cardIndex, ZoneLRIGAssist zoneLRIGAssist) {
        // An empty assist zone has nothing to grow on, so the card cannot be placed there.
        if (!FieldZone.isOccupied(zoneLRIGAssist)) {
            return false;
        } else {
            CardIndex cardIndexOnField = zoneLRIGAssist.getTopCard().getCardIndex();
            // The level must be exactly one above the card on the field: level 1 on the field
            // accepts level 2, but not level 3 or another level 1. The LRIG type must also match,
            // unless the card's MUST_IGNORE_GROW_LRIG_TYPE rule check returns OK.
            return cardIndex.getIndexedInstance().getLevel().getValue() == cardIndexOnField.getIndexedInstance().getLevel().getValue() + 1 &&
                    (cardIndex.getIndexedInstance().getLRIGType().matches(cardIndexOnField.getIndexedInstance().getLRIGType()) ||
                            cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.MUST_IGNORE_GROW_LRIG_TYPE).check(cardIndex) == RuleCheck.RuleCheckState.OK);
        }
    }

    private UtilAbilityAvailableControl() {
        // prevent construction
    }
}
