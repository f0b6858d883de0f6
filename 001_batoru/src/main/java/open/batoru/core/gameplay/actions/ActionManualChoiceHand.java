package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.pickers.CardPicker;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.game.PlayerHand;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.UtilTextureLayer;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCard;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * Lets the player pick cards from the top player's hand. The result is their CardIndex values, or
 * a single null when nothing is picked.
 */
public class ActionManualChoiceHand extends GameAction<CardIndex>
{
    private int minPicks, maxPicks;

    public ActionManualChoiceHand(int minPicks, int maxPicks) {
        this.minPicks = minPicks;
        this.maxPicks = maxPicks;
    }

    @Override
    protected void dispatch()
    {
        // Check base case: empty hand
        PlayerHand hand = UI.getTabGame().getFieldScene().getGameField().getTopPlayerField().getHand();
        // With an empty hand, null is stored so the data table is never empty, and nothing is sent
        // to the server.
        if (hand.getTotalCards() == 0) {
            // Add a null reference to data table, then set as completed
            getDataTable().add(null);
            setAsCompleted();
            return;
        }

        // Cap min & max picks as needed
        if (maxPicks > hand.getTotalCards()) {
            maxPicks = hand.getTotalCards();
        }
        if (minPicks > maxPicks) {
            minPicks = maxPicks;
        }

        // Highlight every card in hand with a border animation
        List<AnimationBorderIcon> listAniBorder = new ArrayList<>();
        for (Card3D card3D : hand.getZoneCardList()) {
            // Every card is highlighted, not only the cards that can be picked.
            AnimationBorderIcon aniBorder = new AnimationBorderIcon(card3D, TargetFilter.TargetHint.DISCARD);
            aniBorder.play();
            // We make sure to disable the animation when done
            listAniBorder.add(aniBorder);
        }

        // Create & show overlay
        OverlayWindowCard window = new OverlayWindowCard(
                null, LanguageParser.getString("UI_GAME_WINDOW_HAND_DESC"), minPicks, maxPicks);
        // The padding moves the window down. Turning off bounds picking lets clicks on its empty
        // area reach the cards beneath.
        window.getNode().setPadding(new Insets(200, 0, 0, 0));
        window.getNode().setPickOnBounds(false);

        if (minPicks == 1 && maxPicks == 1) {
            // Special case: exactly 1 card must be chosen, so confirm as soon as it is picked
            window.setAutoConfirm(true);
        }

        // Create picker, and assign it to the current game task
        CardPicker picker = new CardPicker(minPicks, maxPicks);
        // Only cards still in hand can be picked.
        picker.setOnPickValidate(hand::isCardInHand);
        picker.setOnPickHandled((card3D, wasAdded) -> {
            window.updatePickedCount(picker.getPickedCount(), picker);
            // Lock hover animation if it's picked, unlock it if not
            if (hand.getHandHoverAnimation(card3D) != null) {
                // Locking the hover animation keeps a picked card visibly raised. It is released
                // again when the card is unpicked.
                hand.getHandHoverAnimation(card3D).setLock(wasAdded);
            }
        });
        Game.getCurrentGame().getPlayerControl().setCurrentPicker(picker);

        // Assign for confirm button
        window.getConfirmButton().setOnAction(e -> {
            // 1. Disable confirm button (so it can't be triggered again)
            window.getConfirmButton().setDisable(true);
            // 2. Lock picker input (so the state won't changed while communicating to server)
            Game.getCurrentGame().getPlayerControl().getCurrentPicker().setLock(true);
            // 3. Attempt to send choice to server
            try {
                GameSendActionAttempt attempt = new GameSendActionAttempt(
                        "SELCH", this, String.valueOf(picker.getPickedCount()));
                // Set redirect so we intercept the server message. Once the server confirms, we unlock player
                Player.getNetworkFrame().getGameReceiver()
                        .setPacketRedirectByToken("SELCHX", packetInput -> {
                            // Unlike the PLCHX handlers, there is no "!1" check, so any SELCHX
                            // reply with this order id completes the action.
                            if (packetInput.getDataArgsNum() >= 2 && packetInput.getDataArgument(0).equals(String.valueOf(getOrderId()))) {
                                Player.getNetworkFrame().getGameReceiver()
                                        .stopPacketRedirectByToken("SELCHX");

                                // Locked in state reached, disable animation border effect & picker
                                AnimationBorderIcon.stopAll(listAniBorder);
                                // Clearing the picker stops further picks once the choice is
                                // locked in.
                                Game.getCurrentGame().getPlayerControl().setCurrentPicker(null);

                                // Then, disable this overlay
                                OverlayWindow.removeFromFieldOverlay(window);

                                // Set card reference as data used for next action
                                for (Card3D card3D : picker.getPickedList()) {
                                    // The selected highlight is removed before the card is handed
                                    // on.
                                    card3D.getCardMeshBack().removeTextureLayer(UtilTextureLayer.TextureType.SELECTED.getAlias());
                                    getDataTable().add(card3D.getCardIndex());
                                    hand.markCardAsChosen(card3D);
                                }

                                // Add null reference if there is no cards to be found (can happen when choice is not required)
                                if (getDataTable().isEmpty()) {
                                    getDataTable().add(null);
                                }
                                attempt.setReceivedPacketAsSatisfying();
                                setAsCompleted();
                            }
                        });
                // Send the select choice to the server
                attempt.send();
            }
            catch (UnknownHostException ex) {
                Log.printMessage(ex);
            }
        });

        OverlayWindow.addToFieldOverlay(window);
    }
}
