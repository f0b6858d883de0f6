/*
 * Describes an ener (energy-zone) payment cost as a colour string that can be modified. canBePaid
 * gathers the alternative cost strings that the rule checks offer, adds the printed one, and
 * accepts if any one of them is empty or can be covered. It tests coverage by greedily matching
 * ener-zone cards, plus any substitute cards, against the colour symbols, scanning the zone from
 * either end. pay queues a manual picker for the choosing player and an automatic payment
 * otherwise. An empty cost queues an ActionEmpty instead.
 */
package open.batoru.data.ability.cost;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.actions.ActionEmpty;
import open.batoru.core.gameplay.actions.ActionEnerPay;
import open.batoru.core.gameplay.actions.ActionManualEnerPay;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.rulechecks.CardRuleCheckData;
import open.batoru.core.gameplay.rulechecks.DataTableRuleCheck;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.DataTable;
import open.batoru.data.ModifiableString;
import open.batoru.game.ZoneEner;
import open.batoru.game._3d.Card3D;
import open.batoru.ui.UI;

/**
 * Pay ener cost
 * Note: Ener cost is a special case where costMin and costMax are ignored, as they always have to be 1 (?)
 */
public class EnerCost extends AbilityCost {

    /**
     * Holds the cost colours, one character per symbol. Every check reads its current value, so
     * changes made through getCostString take effect on the next canBePaid or pay.
     */
    private final ModifiableString modCost;

    /**
     * The counts of 1 and the null filter and condition handed to the superclass are never
     * consulted for this cost.
     */
    public EnerCost(String costString) {
        // dummy params
        super(1, 1, null, null);

        modCost = new ModifiableString(costString);
    }

    public ModifiableString getCostString() { return modCost; }

    @Override
    public boolean canBePaid() {
        // An empty string means nothing to pay, so it is accepted before any rule check or zone
        // lookup runs.
        String originalCostString = modCost.getValue();
        if (originalCostString.isEmpty()) {
            return true;
        }

        // check for cost increase from any on-field effects, and check for other modes available
        DataTableRuleCheck<String> ruleCheckDataAltPayCosts = (DataTableRuleCheck<String>) Game.getCurrentGame().getGameRules().getPlayerRuleChecks(getPayerRole())
                .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.DATA_COSTS_ENER_ALT_PAY);
        // The rule check is passed this cost as its extra argument and returns the alternative
        // colour strings that on-field effects make available.
        DataTable<String> dataAvailablePayCostStrings = ruleCheckDataAltPayCosts.check(getPayerRole(), getSourceCardIndex(), getSourceAbility(), new Object[]{ this });

        // The printed cost is added to the table the rule check returned, so the stream below
        // always has at least one string to try.
        dataAvailablePayCostStrings.add(originalCostString);

        // The greedy match in checkCanBePaidLoop depends on card order, so each string is tried
        // bottom-first and then top-first. For example, a card that could pay either symbol may
        // take the first symbol it meets and leave a later symbol unpaid in one direction but not
        // in the other.
        return dataAvailablePayCostStrings.stream()
                .anyMatch(costString -> costString.isEmpty() || checkCanBePaidLoop(costString, false) || checkCanBePaidLoop(costString, true));
    }

    /**
     * Returns true when every symbol of costString can be assigned to a distinct card. It works on
     * a copy, so the string passed in is never changed.
     */
    private boolean checkCanBePaidLoop(String costString, boolean reversed) {
        StringBuilder cacheCostString = new StringBuilder(costString);
        ZoneEner zoneEner = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getPayerRole()).getEnerZone();

        // get all payable cards from ener zone
        List<CardIndex> listPayable = new ArrayList<>();
        // Index i walks the ener zone from the chosen end, so the candidate order follows the
        // reversed flag.
        for (int i=0; i<zoneEner.getTotalCards(); i++) {
            // check both top and bottom ends
            Card3D card3D = (reversed ? zoneEner.getTopCard(i) : zoneEner.getBottomCard(i));
            listPayable.add(card3D.getCardIndex());
        }
        // any cards that can be substituted for ener?
        DataTableRuleCheck<CardIndex> ruleCheckDataEnerSubstitute = (DataTableRuleCheck<CardIndex>) Game.getCurrentGame().getGameRules().getPlayerRuleChecks(getPayerRole())
                .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.DATA_CARDS_ENER_SUBSTITUTE);
        // The substitute cards come from a player rule check and are appended after the ener
        // cards, so they are considered last in either direction.
        DataTable<CardIndex> dataCardsEnerSubstitute = ruleCheckDataEnerSubstitute.check(getPayerRole(), getSourceCardIndex(), getSourceAbility(), new Object[0]);
        for (int i=0; i<dataCardsEnerSubstitute.size(); i++) {
            listPayable.add(dataCardsEnerSubstitute.get(i));
        }

        // check if cost colors can paid
        List<CardIndex> listCurrentPayable = new ArrayList<>();
        for (CardIndex cardIndex : listPayable) {
            for (int ii=0; ii < cacheCostString.length(); ii++) {
                // The short-label character is turned into a colour so the card rule check can
                // test it.
                CardConst.CardColor color = CardConst.CardColor.getColorByShortLabel(cacheCostString.charAt(ii));
                if (cacheCostString.indexOf(String.valueOf(cacheCostString.charAt(ii))) != -1) {
                    // check if card can be used to pay for this cost
                    if (cardIndex.getIndexedInstance().getRCRegistry()
                            .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_PAY_COLOR)
                            .check(new CardRuleCheckData(cardIndex, getSourceCardIndex(), getSourceAbility(), color)) == RuleCheck.RuleCheckState.OK) {
                        // The card is added before the player-level check so that CAN_PAY_ENER
                        // sees the whole set of cards chosen so far, including this one.
                        listCurrentPayable.add(cardIndex);

                        // check if this can be paid
                        RuleCheck.RuleCheckState newState = (RuleCheck.RuleCheckState) Game.getCurrentGame().getGameRules().getPlayerRuleChecks(getPayerRole())
                                .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_PAY_ENER)
                                .check(getPayerRole(), getSourceCardIndex(), getSourceAbility(), new Object[]{ costString, listCurrentPayable });
                        // Any state other than BLOCK accepts the card. The symbol is removed, and
                        // the break ends this card's turn, so each card covers at most one symbol.
                        if (newState != RuleCheck.RuleCheckState.BLOCK) {
                            // payable! remove from cost string and keep checking
                            cacheCostString.deleteCharAt(ii--);
                            break;
                        } else {
                            // If the check blocks, the card is taken back out so later checks see
                            // only the accepted cards. The card then tries the next symbol.
                            listCurrentPayable.remove(cardIndex);
                        }
                    }
                }
            }
        }

        // Success means every symbol was consumed. For example, a two-symbol cost with only one
        // matching card leaves one character behind and returns false.
        return cacheCostString.toString().isEmpty();
    }

    /**
     * Picks exactly one action per call. The flag given to ActionManualEnerPay is true when the
     * cost is neither forced mandatory without the effect flag nor a plain effect cost, or when
     * this cost is not the first entry in its source cost list.
     */
    @Override
    protected void pay() {
        GameAction<ActionEnerPay.PaidEnerData> action;
        if (!modCost.getValue().isEmpty()) {
            if (PlayerControl.isChoosingPlayer(getPayerRole())) {
                // show manual ener picker UI
                action = new ActionManualEnerPay(
                    !checkForcedMandatoryState(false)
                    && (checkForcedMandatoryState(true) || !isEffect())
                    || (getSourceCostList() != null && getSourceCostList().getDataArray().getFirst() != this)
                );
            } else {
                // A payer who is not the choosing player pays through ActionEnerPay, which takes
                // no arguments.
                action = new ActionEnerPay();
            }
        } else {
            // empty ener cost (just check for dependencies)
            action = new ActionEmpty<>();
        }
        // Only the chosen action is queued. Even an empty cost queues something, so the step stays
        // in the action sequence.
        addAction(action);
    }

    @Override
    public boolean isVisuallySignificant() {
        // The cost counts as significant only while its colour string is non-empty.
        return !modCost.getValue().isEmpty();
    }
}
