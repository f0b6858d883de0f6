/*
 * Lets the local player pay an ener cost by hand, by picking one colour from each of several
 * ener-zone cards. dispatch keeps going only for a payable EnerCost. It gathers the cost string
 * plus any alternative cost strings from a player rule check. If substitute cards are reported, it
 * first animates them into the ener zone and defers dispatchPay until every animation has
 * finished. dispatchPay builds per-card colour groups, opens a cost window backed by an
 * EnerColorPicker, and sends the picks as a "PAY" packet. Once a matching "PAYX" reply arrives, it
 * either dispatches an ActionEnerPay child or, when nothing was picked, animates the substitutes
 * back out and completes. listEnerGroups and originalCostString are shared between these phases
 * and the window callbacks.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.actions.ActionEnerPay.PaidEnerData;
import open.batoru.core.gameplay.pickers.EnerColorPicker;
import open.batoru.core.gameplay.rulechecks.DataTableRuleCheck;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.Cost;
import open.batoru.data.DataTable;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.game.FieldZoneEnerGroup;
import open.batoru.game.ZoneEner;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Card3DSubstitute;
import open.batoru.game._3d.EnerColor;
import open.batoru.game.animations.AnimationCardMoveInsertEnerSubstitute;
import open.batoru.game.animations.AnimationCardMoveRemoveEnerSubstitute;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowEnerCost;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class ActionManualEnerPay extends GameAction<PaidEnerData>
{
    /**
     * One group per ener-zone card that can pay at least one colour of the current cost string.
     * resetEnerGroups rebuilds it, and the window, the picker and the reply handler all read the
     * same list.
     */
    private final List<FieldZoneEnerGroup> listEnerGroups = new ArrayList<>();
    /**
     * Stays null unless dispatch found substitute cards. It then holds the substitutes animated
     * into the ener zone, so the same objects can be animated out again when nothing is paid.
     */
    private List<Card3DSubstitute> listEnerSubstitutes;
    /**
     * Starts as the source cost's string and is overwritten when the player switches to an
     * alternative cost. The picker's validation therefore always checks against the cost currently
     * chosen.
     */
    private String originalCostString;
    private final boolean isMandatory;

    public ActionManualEnerPay(boolean isMandatory)
    {
        this.isMandatory = isMandatory;
    }

    @Override
    protected void dispatch()
    {
        // Any other cost type, or an ener cost that cannot be paid, completes at once without
        // opening a window.
        if (getSourceCost() instanceof EnerCost cost
                && cost.canBePaid())
        {
            originalCostString = cost.getCostString().getValue();
            DataTable<String> dataAvailablePayCostStrings = new DataTable<>();
            // The original cost is added first, so the table always has at least one option.
            dataAvailablePayCostStrings.add(originalCostString);

            // An empty cost string skips both alternative costs and substitutes. dispatchPay then
            // builds no groups and fires confirm by itself.
            if (!originalCostString.isEmpty())
            {
                DataTableRuleCheck<String> ruleCheckDataAltPayCosts
                        = (DataTableRuleCheck<String>) Game.getCurrentGame().getGameRules().getPlayerRuleChecks(Game.getCurrentGame().getPlayerRole())
                        .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.DATA_COSTS_ENER_ALT_PAY);
                dataAvailablePayCostStrings.addAll(ruleCheckDataAltPayCosts.check(Game.getCurrentGame().getPlayerRole(), getSourceCardIndex(), getSourceAbility(), cost));
                // Without this, an alternative equal to the original or to another alternative
                // would appear as a separate choice.
                dataAvailablePayCostStrings.removeDuplicates();

                DataTableRuleCheck<CardIndex> ruleCheckDataEnerSubstitute = (DataTableRuleCheck<CardIndex>) Game.getCurrentGame().getGameRules().getPlayerRuleChecks(Game.getCurrentGame().getPlayerRole())
                        .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.DATA_CARDS_ENER_SUBSTITUTE);
                DataTable<CardIndex> cardsEnerSubstitute = ruleCheckDataEnerSubstitute.check(Game.getCurrentGame().getPlayerRole(), this);
                if (!cardsEnerSubstitute.isEmpty())
                {
                    listEnerSubstitutes = new ArrayList<>();
                    // The tracker expects one finish per substitute card, so dispatchPay runs only
                    // after every insert animation has reported back.
                    AnimationTracker tracker = new AnimationTracker(cardsEnerSubstitute.size());
                    tracker.setOnTrackerAllFinished(() -> dispatchPay(dataAvailablePayCostStrings));

                    TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);
                    for (int i = 0; i < cardsEnerSubstitute.size(); i++)
                    {
                        Card3D card3D = cardsEnerSubstitute.get(i).getSourceCard3D();
                        Card3DSubstitute card3DSubstitute = new Card3DSubstitute(card3D);
                        listEnerSubstitutes.add(card3DSubstitute);

                        AnimationCardMoveInsertEnerSubstitute aniInsert = new AnimationCardMoveInsertEnerSubstitute(card3DSubstitute, UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getEnerZone());
                        aniInsert.setAnimationTracker(tracker);
                        seqAni.getAnimationList().add(aniInsert);
                    }
                    seqAni.play();

                    // Returning here keeps dispatchPay from also running directly; in this branch
                    // only the tracker callback starts it.
                    return;
                }
            }
            dispatchPay(dataAvailablePayCostStrings);
        }
        else setAsCompleted();
    }

    private void dispatchPay(DataTable<String> dataAvailablePayCostStrings)
    {
        // If the cost string is empty, listEnerGroups stays empty and the window is never shown
        // (see the end of this method).
        if (!originalCostString.isEmpty()) resetEnerGroups(originalCostString);

        OverlayWindowEnerCost window
                = new OverlayWindowEnerCost(LanguageParser.getString("UI_GAME_WINDOW_PAY_TITLE"),
                getSourceAbility() != null ? LanguageParser.getString("UI_GAME_WINDOW_PAY_DESC") : null,
                listEnerGroups, dataAvailablePayCostStrings,
                getSourceCost().getSourceCardIndex(), isMandatory
        );

        EnerColorPicker picker = new EnerColorPicker(originalCostString, listEnerGroups);

        // Switching cost is wired up only when there is a real choice. The handler clears the
        // picks, points the picker at the new string, rebuilds the groups for it and refreshes the
        // window.
        if (dataAvailablePayCostStrings.size() > 1)
        {
            window.setOnPayCostChanged(costString ->
            {
                picker.resetPicks();
                picker.setCostString(costString);
                originalCostString = costString;
                resetEnerGroups(costString);
                window.updateEnerGroups();
            });
        }

        // A pick set counts as valid only when the payer's CAN_PAY_ENER rule check returns OK for
        // the current cost string and the picked cards.
        picker.setValidateCondition(listPickedCards -> Game.getCurrentGame().getGameRules().getPlayerRuleChecks(getSourceCost().getPayerRole()).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_PAY_ENER)
                .check(getSourceCost().getPayerRole(), this, originalCostString, listPickedCards) == RuleCheck.RuleCheckState.OK);
        picker.setOnPickHandled((enerColor, wasAdded) -> window.updatePickedCount(picker.getPickedCount(), enerColor.getColor(), picker));
        Game.getCurrentGame().getPlayerControl().setCurrentPicker(picker);

        window.getConfirmButton().setOnAction(e ->
        {
            // The button, toggles and picker are locked so the picks cannot change after they are
            // sent.
            window.getConfirmButton().setDisable(true);
            window.disableToggleControls(true);
            Game.getCurrentGame().getPlayerControl().getCurrentPicker().setLock(true);

            // Each pick appends its card id, a bar, the colour's short label and another bar. Two
            // picks therefore give four fields, each followed by "|".
            StringBuilder packetData = new StringBuilder();

            for (int i = 0; i < picker.getPickedList().size(); i++)
            {
                EnerColor enerColor = picker.getPickedList().get(i);

                packetData.append(enerColor.getSourceEnerGroup().getSourceCard3D().getCardIndex().getId())
                        .append("|")
                        .append(CardConst.CardColor.getShortLabelByColor(enerColor.getColor()))
                        .append("|");
            }
            // Sending no picks produces the payload "0" rather than an empty string.
            if (packetData.isEmpty()) packetData = new StringBuilder(String.valueOf(0));

            try {
                GameSendActionAttempt attempt = new GameSendActionAttempt("PAY", this, packetData.toString());
                // The redirect stays active and ignores replies until one carries this action's
                // order id as its first argument and "!1" as its second.
                Player.getNetworkFrame().getGameReceiver().setPacketRedirectByToken("PAYX", pp ->
                {
                    if (pp.getDataArgsNum() >= 2
                            && pp.getDataArgument(0).equals(String.valueOf(getOrderId()))
                            && pp.getDataArgument(1).equals("!1"))
                    {
                        // The redirect is stopped first, so a repeated reply cannot run this
                        // handler again. Then the picker is cleared, the window removed and the
                        // attempt marked satisfied.
                        Player.getNetworkFrame().getGameReceiver().stopPacketRedirectByToken("PAYX");
                        Game.getCurrentGame().getPlayerControl().setCurrentPicker(null);
                        OverlayWindow.removeFromFieldOverlay(window);
                        attempt.setReceivedPacketAsSatisfying();

                        if (picker.getPickedCount() > 0)
                        {
                            List<PaidEnerData> listPaidEnerData = new ArrayList<>();
                            for (int i = 0; i < listEnerGroups.size(); i++)
                            {
                                FieldZoneEnerGroup enerGroup = listEnerGroups.get(i);
                                // Every group is detached from its card. Groups with no selection
                                // are dropped, and i-- keeps the next element from being skipped.
                                // For example, with [A unselected, B selected], A is removed at
                                // i=0, i drops to -1, and the loop then reads B at i=0.
                                enerGroup.getSourceCard3D().getChildren().remove(enerGroup);
                                if (enerGroup.getSelectedEnerColor() == null) listEnerGroups.remove(i--);
                                else listPaidEnerData.add(new PaidEnerData(enerGroup.getSourceCard3D().getCardIndex(), enerGroup.getSelectedEnerColor().getColor()));
                            }

                            // The paid card and colour pairs are handed to a child action that
                            // performs the payment.
                            ActionEnerPay actionPayEner = new ActionEnerPay(listPaidEnerData);
                            actionPayEner.dispatchAsChild(this);
                        }
                        else
                        {
                            // Nothing was paid, so every group is simply detached.
                            for (FieldZoneEnerGroup enerGroup : listEnerGroups)
                                enerGroup.getSourceCard3D().getChildren().remove(enerGroup);

                            // Completion waits until every removal animation has finished; with no
                            // substitutes the action completes at once.
                            if (listEnerSubstitutes != null && !listEnerSubstitutes.isEmpty())
                            {
                                AnimationTracker tracker = new AnimationTracker(listEnerSubstitutes.size());
                                tracker.setOnTrackerAllFinished(this::setAsCompleted);
                                TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);
                                for (Card3DSubstitute card3DSubstitute : listEnerSubstitutes)
                                {
                                    AnimationCardMoveRemoveEnerSubstitute aniMove = new AnimationCardMoveRemoveEnerSubstitute(card3DSubstitute, UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getEnerZone());
                                    aniMove.setAnimationTracker(tracker);
                                    seqAni.getAnimationList().add(aniMove);
                                }
                                seqAni.play();
                            }
                            else setAsCompleted();
                        }
                    }
                });
                attempt.send();
            }
            catch (UnknownHostException ex) {Log.printMessage(ex);}
        });
        // With no payable card the window is skipped. Firing confirm sends the "0" payload and
        // goes straight to the reply handling.
        if (!listEnerGroups.isEmpty()) OverlayWindow.addToFieldOverlay(window);
        else window.getConfirmButton().fire();
    }

    /**
     * Clears any previous groups, then creates a group on each bottom-player ener card for every
     * colour of the cost that the card's CAN_PAY_COLOR rule check accepts.
     */
    private void resetEnerGroups(String costString)
    {
        if (!listEnerGroups.isEmpty())
        {
            for (FieldZoneEnerGroup enerGroup : listEnerGroups)
            {
                // A selected colour is toggled before its group is detached, so no selection
                // carries over into the list built for a new cost string.
                if (enerGroup.getSelectedEnerColor() != null) enerGroup.toggleSelect(enerGroup.getSelectedEnerColor());
                enerGroup.getSourceCard3D().getChildren().remove(enerGroup);
            }
            listEnerGroups.clear();
        }

        String costStringUnique = Cost.getUniqueCostString(costString);

        ZoneEner zoneEner = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getEnerZone();
        for (Card3D card3D : zoneEner.getZoneCardList())
        {
            CardIndex cardIndex = card3D.getCardIndex();

            FieldZoneEnerGroup enerGroup = new FieldZoneEnerGroup(card3D);
            // Walks the unique cost string from its last character to its first, turning each
            // short label back into a colour.
            for (int i = costStringUnique.length() - 1; i >= 0; i--)
            {
                CardConst.CardColor color = CardConst.CardColor.getColorByShortLabel(costStringUnique.charAt(i));
                if (cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_PAY_COLOR).check(cardIndex, this, color) == RuleCheck.RuleCheckState.OK)
                    enerGroup.addEnerColor(color);
            }

            // A card that can pay none of the colours gets no group. addFirst puts each new group
            // at the front of both the list and the card's children, so listEnerGroups ends up in
            // reverse zone order.
            if (!enerGroup.getEnerColorsList().isEmpty())
            {
                listEnerGroups.addFirst(enerGroup);
                card3D.getChildren().addFirst(enerGroup);
            }
        }
    }
}
