package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import open.batoru.Log;
import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.pickers.EnerColorPicker;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.CardLoader;
import open.batoru.data.Cost;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.game.FieldZoneEnerGroup;
import open.batoru.game.ZoneEner;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.EnerColor;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowEffectWarnConfirmation;
import open.batoru.game.overlay.window.OverlayWindowGrow;
import open.batoru.networking.PacketParser;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * Manual grow step: collects payable ener, shows the grow window and sends a PAY attempt. On the
 * server's "!1" reply it either dispatches ActionGrow as a child or, after a skip, cleans up and
 * completes.
 */
public class ActionManualGrow extends GameAction<CardIndex> {

    private final CardIndex cardIndexCurrentLRIG;
    private final CardIndex cardIndexNextLRIG;
    /**
     * Each group here is also attached as a child of its ener card. Every reply path detaches them
     * again, so any new exit path must do the same.
     */
    private final List<FieldZoneEnerGroup> listEnerGroups;
    private final boolean shouldSendCurrentLRIGData;
    private OverlayWindowGrow window;

    {
        listEnerGroups = new ArrayList<>();
    }

    public ActionManualGrow(CardIndex cardIndexCurrentLRIG, Card3D card3DNextLRIG) {
        this(cardIndexCurrentLRIG, card3DNextLRIG, false);
    }

    /**
     * A null next LRIG makes this a skip-only window. When the flag is true, the current LRIG id
     * is appended to the packet and its card is handed to ActionGrow.
     */
    public ActionManualGrow(CardIndex cardIndexCurrentLRIG, Card3D card3DNextLRIG, boolean shouldSendCurrentLRIGData) {
        this.cardIndexCurrentLRIG = cardIndexCurrentLRIG;
        this.cardIndexNextLRIG = card3DNextLRIG != null ? card3DNextLRIG.getCardIndex() : null;

        this.shouldSendCurrentLRIGData = shouldSendCurrentLRIGData;
    }

    @Override
    protected void dispatch() {
        //Check, if player can grow at all
        if (cardIndexNextLRIG == null && !hasLevel4GrowCandidate(cardIndexCurrentLRIG)) {
            //Can't grow. Set the action as completed
            setAsCompleted();
            return;
        }

        String costString;
        EnerCost growCost;
        
        //No need to do any calculations if the grow option is "Skip" by default
        if (cardIndexNextLRIG != null) {
            //Extract the cost
            costString = !cardIndexNextLRIG.getIndexedInstance().getCost().isEmpty()
                    ? ((EnerCost) cardIndexNextLRIG.getIndexedInstance().getCost().getFirst()
                    .getDataArray().getFirst()).getCostString().getValue()
                    : ""; //The only allowed growth cost is ener payment
            growCost = new EnerCost(costString);
            growCost.setSourceCardIndex(cardIndexNextLRIG);

            if (!costString.isEmpty()) {
                //Check the enerzone
                ZoneEner zoneEner = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getEnerZone();
                for (Card3D card3D : zoneEner.getZoneCardList()) {
                    //Get the ener card index
                    CardIndex cardIndex = card3D.getCardIndex();

                    FieldZoneEnerGroup enerGroup = new FieldZoneEnerGroup(card3D);
                    //Collect ener colors
                    String costStringUnique = Cost.getUniqueCostString(costString);
                    // Each distinct color of the cost is tested once per card. A card gets one
                    // group holding every color it may pay, so one card can offer several choices.
                    for (int i = costStringUnique.length() - 1; i >= 0; --i) {
                        CardConst.CardColor color = CardConst.CardColor.getColorByShortLabel(costStringUnique.charAt(i));
                        if (cardIndex.getIndexedInstance().getRCRegistry()
                                .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_PAY_COLOR)
                                .check(cardIndex, this, color) == RuleCheck.RuleCheckState.OK) {
                            enerGroup.addEnerColor(color);
                        }
                    }

                    //If there are any ener colors, then add this group to the list. Otherwise, ignore it
                    if (!enerGroup.getEnerColorsList().isEmpty()) {
                        listEnerGroups.add(enerGroup);

                        //Add the ener group to the card
                        card3D.getChildren().add(enerGroup);
                    }
                }
            }
        }
        else {
            costString = "";
            growCost = null;
        }

        //Create the window
        //Force hide the confirm button, if the instruction is "Skip" grow option
        window = new OverlayWindowGrow(
                LanguageParser.getString("UI_GAME_WINDOW_GROW_TITLE"),
                !costString.isEmpty() ? LanguageParser.getString("UI_GAME_WINDOW_GROW_DESC") : null,
                listEnerGroups,
                costString,
                cardIndexCurrentLRIG,
                cardIndexNextLRIG
        );
        window.setAlias("grow");
        // Without a next LRIG there is nothing to confirm, so only skip stays usable.
        if (cardIndexNextLRIG == null) {
            window.hideConfirmButton();
        }

        //Create the picker
        EnerColorPicker picker = new EnerColorPicker(costString, listEnerGroups);
        picker.setOnPickHandled((pickedEnerA, isPickAddedA) -> {
            window.updatePickedCount(picker.getPickedCount(), pickedEnerA.getColor(), picker);
        });
        Game.getCurrentGame().getPlayerControl().setCurrentPicker(picker);

        //Add event to the skip button
        window.getSkipButton().setOnAction((skipEvent) -> {
            //Check for confirmation, if we are growing with a LRIG card
            if (cardIndexNextLRIG != null
                    && cardIndexNextLRIG.getCardReference().getType().getPrimaryValue() == CardConst.CardType.LRIG
                    && growCost.canBePaid()) {
                //Create the warning window
                OverlayWindowEffectWarnConfirmation windowWarn = new OverlayWindowEffectWarnConfirmation(
                        LanguageParser.getString("UI_GAME_WINDOW_GROW_DESC_WARN"));
                windowWarn.setAlias("warn");
                windowWarn.setOnConfirm((isConfirmed) -> {
                    //Remove the warning window
                    OverlayWindow.removeFromFieldOverlay(windowWarn);

                    if (isConfirmed) {
                        sendAttempt("!1");
                    }
                    else {
                        //Add the previous window
                        OverlayWindow.addToFieldOverlay(window);
                    }
                });

                //Hide the original window
                OverlayWindow.removeFromFieldOverlay(window);
                //Display the warning window
                OverlayWindow.addToFieldOverlay(windowWarn);
            }
            else {
                sendAttempt("!1");
            }
        });

        //Add event to the confirm button
        window.getConfirmButton().setOnAction((confirmEvent) -> {
            //Fake server skips
            if (Game.getCurrentGame().getFakeReceiver() != null && picker.getPickedList().isEmpty()) {
                sendAttempt("!1"); //Skip occurred
                return;
            }

            //Setup the packet data
            StringBuilder packetData = new StringBuilder();
            // Packet is "id|label|" per picked ener, with the color's short label. Two picks on
            // cards 12 and 15 send "12|X|15|Y", where X and Y are their labels. With the flag set,
            // current LRIG 7 takes the trailing separator's place: "12|X|15|Y|7".
            if (picker.getPickedCount() > 0) { //Are the ener selected?
                for (EnerColor enerColor : picker.getPickedList()) {
                    packetData.append(enerColor.getSourceEnerGroup().getSourceCard3D().getCardIndex().getId())
                            .append("|").append(CardConst.CardColor.getShortLabelByColor(enerColor.getColor()))
                            .append("|");
                }
                if (!shouldSendCurrentLRIGData) {
                    //Drop the trailing separator
                    sendAttempt(packetData.substring(0, packetData.length() - 1));
                }
                else {
                    //Append the current LRIG id
                    sendAttempt(packetData.append(cardIndexCurrentLRIG.getId()).toString());
                }
            }
            else {
                //Player has not selected anything
                packetData.append(Game.getCurrentGame().getFakeReceiver() == null ? "!2" : "!1");

                if (shouldSendCurrentLRIGData) {
                    packetData.append("|").append(cardIndexCurrentLRIG.getId());
                }

                sendAttempt(packetData.toString());
            }
        });

        //Add the window to the field
        OverlayWindow.addToFieldOverlay(window);
    }

    /**
     * Locks the picker and both buttons so a second attempt cannot be sent. Only a matching reply
     * clears the picker; the buttons are never re-enabled here.
     */
    private void sendAttempt(String packetData) {
        //Lock the methods temporarily in the interim
        Game.getCurrentGame().getPlayerControl().getCurrentPicker().setLock(true);
        window.getSkipButton().setDisable(true);
        window.getConfirmButton().setDisable(true);

        //Send the response packet
        try {
            GameSendActionAttempt attempt = new GameSendActionAttempt("PAY", this, packetData);
            //Redirect the incoming packet to this method
            Player.getNetworkFrame().getGameReceiver().setPacketRedirectByToken("PAYX", (PacketParser pp) -> {
                //Check to ensure the packet contains the reference to this action
                if (pp.getDataArgsNum() >= 2 && pp.getDataArgument(0).equals(String.valueOf(getOrderId()))
                        && pp.getDataArgument(1).equals("!1")) {
                    //Immediately stop the stream
                    Player.getNetworkFrame().getGameReceiver().stopPacketRedirectByToken("PAYX");
                    //Mark the received packet as satisfying
                    attempt.setReceivedPacketAsSatisfying();

                    //Unlock the piocker
                    Game.getCurrentGame().getPlayerControl().setCurrentPicker(null);
                    //Remove the window
                    OverlayWindow.removeFromFieldOverlay(window);

                    //If the player did not skip, dispatch the grow action
                    if (!packetData.equals("!1")) {
                        // The branch follows the packet sent, not the reply. Anything but "!1",
                        // including "!2" with nothing picked, dispatches ActionGrow, possibly with
                        // an empty paid list.
                        List<ActionEnerPay.PaidEnerData> listPaidEnerData = new ArrayList<>();
                        for (int i = 0; i < listEnerGroups.size(); ++i) {
                            FieldZoneEnerGroup enerGroup = listEnerGroups.get(i);
                            //Remove the ener group
                            enerGroup.getSourceCard3D().getChildren().remove(enerGroup);

                            //If no color has been selected, nix the group
                            if (enerGroup.getSelectedEnerColor() == null) {
                                // Stepping i back keeps the index on the element that slid into
                                // the removed slot. Afterwards the list holds only selected
                                // groups.
                                listEnerGroups.remove(i--);
                                continue;
                            }

                            listPaidEnerData.add(new ActionEnerPay.PaidEnerData(enerGroup.getSourceCard3D().getCardIndex(), enerGroup.getSelectedEnerColor().getColor()));
                        }

                        //Dispatch the grow action
                        ActionGrow actionGrow = new ActionGrow(cardIndexNextLRIG, listPaidEnerData);
                        if (shouldSendCurrentLRIGData) {
                            actionGrow.setCard3DCurrentLRIG(cardIndexCurrentLRIG.getSourceCard3D());
                        }
                        // ActionGrow runs as a child of this action, and this path does not mark
                        // this action completed itself.
                        actionGrow.dispatchAsChild(this); //Make it a child action
                    }
                    else {
                        //Remove all ener groups
                        for (FieldZoneEnerGroup enerGroup : listEnerGroups) {
                            // Deselect before detaching so no group is left with a selected color.
                            if (enerGroup.getSelectedEnerColor() != null) {
                                enerGroup.toggleSelect(enerGroup.getSelectedEnerColor());
                            }
                            enerGroup.getSourceCard3D().getChildren().remove(enerGroup);
                        }
                        listEnerGroups.clear();

                        //Mark this action as completed
                        setAsCompleted();
                    }
                }
            });

            //Send the packet to the server
            attempt.send();
        }
        catch (UnknownHostException ex) {
            // Only logged. The picker and buttons stay locked and no reply handler finishes the
            // action.
            Log.printMessage(ex);
        }
    }

    private boolean hasLevel4GrowCandidate(CardIndex cardIndexCurrentLRIG) {
        // A level 4 grow needs all of these: current level is exactly 3, and a level 4 LRIG exists
        // for its type. The owner's LRIG deck must also be non-empty, with at least one card that
        // is hidden (no indexed instance) or not in state 8.
        return cardIndexCurrentLRIG.getIndexedInstance().getLevel().getValue() == 3
                && CardLoader.hasLevel4LRIG(cardIndexCurrentLRIG.getIndexedInstance().getLRIGType())
                && UI.getTabGame().getFieldScene().getGameField()
                        .getPlayerFieldByRole(cardIndexCurrentLRIG.getCurrentOwnerSafe())
                        .getDeckZone(Deck.DeckType.LRIG).getTotalCards() > 0
                && UI.getTabGame().getFieldScene().getGameField()
                        .getPlayerFieldByRole(cardIndexCurrentLRIG.getCurrentOwnerSafe())
                        .getDeckZone(Deck.DeckType.LRIG).getZoneCardList().stream()
                        .anyMatch(card3D ->
                                card3D.getCardIndex().getIndexedInstance() == null
                                        || !card3D.getCardIndex().getIndexedInstance().isState(8));
    }
}
