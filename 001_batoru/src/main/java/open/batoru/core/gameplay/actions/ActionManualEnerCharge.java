/*
 * Lets the local player move one card to the energy zone, chosen from the hand or from the top of
 * one of their occupied SIGNI zones. dispatch highlights every hand card and each occupied SIGNI
 * zone, opens a card window for zero or one pick, and installs a CardPicker whose validator
 * decides which field cards count. Confirming sends the picked card id, or "0" for none, as a SELC
 * packet. The matching SELCX reply clears the highlights and either starts an ActionEnerCharge
 * child for the card or completes with no data.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.CardPicker;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.game.FieldZone;
import open.batoru.game.PlayerField;
import open.batoru.game.PlayerHand;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.UtilTextureLayer;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCard;
import open.batoru.networking.PacketParser;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * A manual energy charge for the local player, triggers the card chooser screen and highlights the hand cards and
 * the occupied SIGNI zones.
 */
public class ActionManualEnerCharge extends GameAction<CardIndex>
{
    @Override
    protected void dispatch()
    {
        List<AnimationBorderIcon> listAniBorder = new ArrayList<>();
        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
        PlayerHand hand = field.getHand();

        for(Card3D card3D : hand.getZoneCardList())
        {
            AnimationBorderIcon aniBorder = new AnimationBorderIcon(card3D, TargetFilter.TargetHint.ENER);
            aniBorder.play();
            listAniBorder.add(aniBorder);
        }

        // Zones are highlighted as a whole rather than per card; the picker's validator below
        // decides which field card may actually be picked.
        for(GameConst.SIGNIZonePosition zonePosition : GameConst.SIGNIZonePosition.values())
        {
            ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);

            if(FieldZone.isOccupied(zoneSIGNI))
            {
                AnimationBorderIcon aniBorder = new AnimationBorderIcon(zoneSIGNI, TargetFilter.TargetHint.ENER);
                aniBorder.play();
                listAniBorder.add(aniBorder);
            }
        }

        //No valid picks just abort it
        if(listAniBorder.isEmpty())
        {
            // With an empty hand and no occupied zones the action completes without adding
            // anything to the data table.
            setAsCompleted();
            return;
        }

        OverlayWindowCard window = new OverlayWindowCard(TargetFilter.TargetHint.ENER.getActionDescription(),
                LanguageParser.getString("UI_GAME_WINDOW_ENER_DESC"), 0, 1);
        window.setAutoConfirm(true);

        // The picker accepts up to the hand size while the window is built for at most one pick;
        // the confirm handler reads only the first picked card.
        CardPicker picker = new CardPicker(0, hand.getTotalCards());

        picker.setOnPickValidate((Card3D card3D) -> {
            // A hand card is always pickable; a field card must be in a SIGNI location, have an
            // under-type category other than 4, belong to the local player and be the top card of
            // its zone.
            return hand.isCardInHand(card3D) || (GameConst.CardLocation.isSIGNI(card3D.getCardIndex().getLocation())
                    && card3D.getCardIndex().getUnderType().getFlagsUnderCategory() != 4
                    && CardIndex.isOwnCard(card3D.getCardIndex()) && card3D.getOwnerZone().getTopCard() == card3D);
        });

        picker.setOnPickHandled((Card3D card3D, Boolean wasAdded) -> {
            window.updatePickedCount(picker.getPickedCount());

            // Only hand cards have their hover animation locked or unlocked.
            if(hand.isCardInHand(card3D))
            {
                hand.getHandHoverAnimation(card3D).setLock(wasAdded);
            }
        });

        Game.getCurrentGame().getPlayerControl().setCurrentPicker(picker);

        window.getConfirmButton().setOnAction((ActionEvent event) -> {
            //No backing out on choice, force the player to stick with this choice
            window.getConfirmButton().setDisable(true);
            Game.getCurrentGame().getPlayerControl().getCurrentPicker().setLock(true);

            Card3D card3D = null;
            String packetData = String.valueOf(0);

            if(picker.getPickedCount() > 0)
            {
                // Only the first picked card is sent, so the packet holds a single id or "0".
                card3D = picker.getPickedList().getFirst();
                packetData = String.valueOf(card3D.getCardIndex().getId());
            }

            // A separate, effectively final copy is needed because card3D is reassigned above and
            // so cannot be captured by the reply lambda.
            Card3D refCard3D = card3D;

            try {
                GameSendActionAttempt attempt = new GameSendActionAttempt("SELC", this, packetData);

                Player.getNetworkFrame().getGameReceiver().setPacketRedirectByToken("SELCX", (PacketParser parser) -> {
                    // The reply must carry this action's order id and "!1"; any other reply leaves
                    // the redirect in place.
                    if(parser.getDataArgsNum() >= 2 && parser.getDataArgument(0).equals(String.valueOf(getOrderId()))
                            && parser.getDataArgument(1).equals("!1"))
                    {
                        //Act only on the first matching SELCX for this action, the redirect is lifted right away
                        Player.getNetworkFrame().getGameReceiver().stopPacketRedirectByToken("SELCX");
                        AnimationBorderIcon.stopAll(listAniBorder);
                        Game.getCurrentGame().getPlayerControl().setCurrentPicker(null);
                        OverlayWindow.removeFromFieldOverlay(window);
                        attempt.setReceivedPacketAsSatisfying();

                        if(refCard3D != null)
                        {
                            refCard3D.getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.SELECTED.getAlias());

                            // The charge itself is delegated to a child action built from the
                            // card's index; without a pick the action just completes.
                            ActionEnerCharge actionEner = new ActionEnerCharge(refCard3D.getCardIndex());
                            actionEner.dispatchAsChild(this);
                        }
                        else
                        {
                            setAsCompleted();
                        }
                    }
                });

                attempt.send();
            }
            catch (UnknownHostException ex) {
                Log.printMessage(ex);
            }
        });

        OverlayWindow.addToFieldOverlay(window);
    }
}
