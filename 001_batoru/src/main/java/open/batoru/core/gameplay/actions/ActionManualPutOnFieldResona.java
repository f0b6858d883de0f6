package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.CardPicker;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.game.FieldData;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.UtilTextureLayer;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCard;
import open.batoru.networking.PacketParser;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * Manual Resona placement: moves the card to the check zone and highlights valid targets. The
 * player picks exactly the use-condition count, then a SELC attempt is sent; on reply,
 * ActionPutOnFieldResona is dispatched as a child.
 */
public class ActionManualPutOnFieldResona extends GameAction<CardIndex> {

    private final CardIndex cardIndex;

    public ActionManualPutOnFieldResona(CardIndex cardIndex) {
        this.cardIndex = cardIndex;
    }

    @Override
    protected void dispatch() {
        //Ensure that we have an index available
        if (cardIndex == null) {
            // Without a card there is nothing to place, so the action completes immediately.
            setAsCompleted();
            return;
        }

        //Prepare a tracker for the animation tracker
        AnimationTracker tracker = new AnimationTracker(1);
        tracker.setOnTrackerAllFinished(this::dispatchPlayCondition);

        //Move the card to the owner's check zone
        AnimationCardMove aniMove = new AnimationCardMove(
                cardIndex.getSourceCard3D(),
                UI.getTabGame().getFieldScene().getGameField()
                        .getPlayerFieldByRole(cardIndex.getIndexedInstance().getCurrentOwner())
                        .getCheckZone());

        aniMove.setAnimationTracker(tracker);
        aniMove.play(); //continue dispatch when tracker finishes all animations
    }

    private void dispatchPlayCondition() {
        //Add highlight to the card
        //Animate the border
        AnimationBorderIcon aniBorder = new AnimationBorderIcon(cardIndex.getSourceCard3D().getOwnerZone(), TargetFilter.TargetHint.RESONA);
        aniBorder.play();

        //Create the window
        OverlayWindowCard window = new OverlayWindowCard(
                TargetFilter.TargetHint.RESONA.getActionDescription(),
                LanguageParser.getString("UI_GAME_WINDOW_RESONA_DESC"),
                cardIndex.getIndexedInstance().getUseConditionNumPicks(),
                cardIndex.getIndexedInstance().getUseConditionNumPicks()
        );
        OverlayWindowCard.addToFieldOverlay(window);

        //Get the applicable locations
        //Set up a card picker
        List<AnimationBorderIcon> listAniBorder = new ArrayList<>(); //Keep track of each of the highlighters
        // The Resona's own highlight is kept in the list so stopAll clears it with the rest.
        listAniBorder.add(aniBorder); //Add the first ani border

        for (GameConst.CardLocation location : cardIndex.getIndexedInstance().getUseConditionTargetFilter().getHintLocationsData()) {
            //Retrieve the corresponding zone
            Zone zone = FieldData.getZoneByLocation(
                    cardIndex.getIndexedInstance().getCurrentOwner(),
                    location
            );
            if (zone != null && !zone.getZoneCardList().isEmpty()) {
                //If the specified location is a standard zone, then treat it like a one card object
                if (GameConst.CardLocation.isSIGNI(location)
                        || GameConst.CardLocation.isLRIG(location)
                        || location == GameConst.CardLocation.CHECK_ZONE) {
                    //Get the zone as a fieldzone
                    FieldZone zoneField = (FieldZone) zone;

                    //Check to make sure that the FieldZone is occupied
                    if (FieldZone.isOccupied(zoneField)
                            && cardIndex.getIndexedInstance().getUseConditionTargetFilter().isPickValid(zoneField.getTopCard())) {
                        aniBorder = new AnimationBorderIcon(zone, TargetFilter.TargetHint.RESONA);
                        aniBorder.play();
                        listAniBorder.add(aniBorder);
                    }
                    // Skips the per-card loop meant for multi-card zones.
                    continue; //NEXT!
                }

                //Check zone cards for validity
                for (Card3D card3D : zone.getZoneCardList()) {
                    //Check to validate the parameter
                    if (!cardIndex.getIndexedInstance().getUseConditionTargetFilter().isPickValid(card3D)) {
                        continue;
                    }

                    //Otherwise...
                    //Create a different animation border icon
                    aniBorder = new AnimationBorderIcon(card3D, TargetFilter.TargetHint.RESONA);
                    aniBorder.play();
                    listAniBorder.add(aniBorder);
                }
            }
        }

        //Create the picker
        CardPicker picker = new CardPicker(
                cardIndex.getIndexedInstance().getUseConditionNumPicks(),
                cardIndex.getIndexedInstance().getUseConditionNumPicks(),
                listAniBorder //Pass references to the highlights for removal later
        );
        //Set validity rule
        picker.setOnPickValidate(cardIndex.getIndexedInstance().getUseConditionTargetFilter().getCardValidator());
        //Add code to update the window on pick
        picker.setOnPickHandled((picked, pickedAdd) -> {
            //Update the window
            window.updatePickedCount(picker.getPickedCount());
        });
        Game.getCurrentGame().getPlayerControl().setCurrentPicker(picker);

        //Add events to the confirm button
        window.getConfirmButton().setOnAction((e) -> {
            //Disable the confirm button
            window.getConfirmButton().setDisable(true);

            //Lock the piocker's methods
            Game.getCurrentGame().getPlayerControl().getCurrentPicker().setLock(true);

            // Packet is the picked ids joined by "|", e.g. cards 4 and 9 give "4|9".
            StringJoiner packetData = new StringJoiner("|");
            for (Card3D card3D : picker.getPickedList()) {
                packetData.add(String.valueOf(card3D.getCardIndex().getId()));
            }

            //send the packet with select the target variables
            try {
                GameSendActionAttempt attempt = new GameSendActionAttempt("SELC", this, packetData.toString());
                //Redirect the incoming packet to this method until we receive a SELCX as a response to the selected targets that this packet expects
                Player.getNetworkFrame().getGameReceiver()
                        .setPacketRedirectByToken("SELCX", (PacketParser pp) -> {
                            //Check to ensure the packet contains the reference to this action
                            if (pp.getDataArgsNum() >= 2 && pp.getDataArgument(0).equals(String.valueOf(getOrderId())) && pp.getDataArgument(1).equals("!1")) {
                                //Immediately stop the stream; we don't need it anymore
                                Player.getNetworkFrame().getGameReceiver().stopPacketRedirectByToken("SELCX");
                                //Stop the animations
                                AnimationBorderIcon.stopAll(listAniBorder);

                                //Unlock the piocker
                                Game.getCurrentGame().getPlayerControl().setCurrentPicker(null);
                                //Remove the window
                                OverlayWindow.removeFromFieldOverlay(window);

                                //Remove the selection texture layer
                                for (Card3D card3D : picker.getPickedList()) {
                                    // Picked cards keep the selected layer after the picker is
                                    // cleared, so it is removed here by hand.
                                    card3D.getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.SELECTED.getAlias());
                                }

                                //Dispatch the ActionPutOnFieldResona
                                ActionPutOnFieldResona actionPutOnFieldResona = new ActionPutOnFieldResona(cardIndex, picker.getPickedList().toArray(new Card3D[0]));
                                actionPutOnFieldResona.dispatchAsChild(this);

                                //Set the received action packet as satisfying
                                attempt.setReceivedPacketAsSatisfying();
                            }
                        });

                //Send the packet to the server; this will eventually be responded to. When this occurs, the code above will take off.
                attempt.send();
            }
            catch (UnknownHostException ex) {
                // Only logged. The confirm button and picker stay locked.
                Log.printMessage(ex);
            }
        });
    }
}
