/*
 * Runs the opening mulligan for the local player and then opens the field. dispatch highlights
 * every card in the bottom player's hand, shows a card window and installs a CardPicker. On
 * confirm, the picked card ids are sent and a packet redirect waits for the reply that carries
 * this action's order id. That reply re-identifies the LRIG cards and the replacement hand cards,
 * then removes the window, borders and picker before calling dispatchOpenField. dispatchOpenField
 * moves seven deck cards per player to life cloth, and only after all of those moves finish does
 * it flip the LRIGs, queue coin gains, start the game and complete the action.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import open.batoru.Log;
import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.CardPicker;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.game.GameField;
import open.batoru.game.PlayerField;
import open.batoru.game.PlayerHand;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.UtilTextureLayer;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.game.animations.AnimationCardFlip;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCard;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class ActionOpenMulligan extends GameAction<Object>
{
    @Override
    protected void dispatch()
    {
        // The bottom field holds the local player's cards, as dispatchOpenField also assumes when
        // it maps the own role to the bottom LRIG, so only that hand is offered for mulligan.
        final PlayerHand hand = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getHand();
        
        // The borders are kept in a list so the picker can use them and so the same list can be
        // stopped once the reply arrives.
        final List<AnimationBorderIcon> listAniBorder = new ArrayList<>();
        
        for (final Card3D card3D : hand.getZoneCardList())
        {
            final AnimationBorderIcon aniBorder = new AnimationBorderIcon(card3D, TargetFilter.TargetHint.GENERIC);
            aniBorder.play();
            listAniBorder.add(aniBorder);
        }
        
        // The minimum is 0 and the maximum is the hand size, so the player may keep the whole hand
        // or return every card; with 5 cards, anywhere from 0 to 5 may be picked.
        final OverlayWindowCard window = new OverlayWindowCard(LanguageParser.getString("UI_GAME_WINDOW_MULLIGAN_TITLE"), LanguageParser.getString("UI_GAME_WINDOW_MULLIGAN_DESC"), 0, hand.getTotalCards());
        window.setShowPickedCount(false);
        // The note is chosen from isOwnTurn at this moment and tells the player whether they go
        // first or second.
        final Text textTurnPlayer = OverlayWindow.createText(Color.KHAKI, 14, LanguageParser.getString(Game.getCurrentGame().getGameRules().isOwnTurn() ? "UI_GAME_WINDOW_MULLIGAN_DESC_TURN_FIRST" : "UI_GAME_WINDOW_MULLIGAN_DESC_TURN_SECOND"));
        window.addTextToButtonsContainer(textTurnPlayer);
        
        // The picker uses the same 0 to hand-size bounds as the window, so the two stay
        // consistent.
        final CardPicker picker = new CardPicker(0, hand.getTotalCards(), listAniBorder);
        
        // Rejects any card that is not in this hand.
        picker.setOnPickValidate((card3D) -> hand.isCardInHand(card3D));
        
        // Runs after each toggle: wasAdded is true when the card was just picked, so its hover
        // animation stays locked while it is picked and is unlocked when it is unpicked.
        picker.setOnPickHandled((card3D, wasAdded) ->
        {
            window.updatePickedCount(picker.getPickedCount());
            hand.getHandHoverAnimation(card3D).setLock(wasAdded);
        });
        
        // This picker becomes the active one until the reply handler sets it back to null.
        Game.getCurrentGame().getPlayerControl().setCurrentPicker(picker);
        
        window.getConfirmButton().setOnAction(event ->
        {
            // Disabling the button and locking the picker stop a second submit or further picks
            // while the reply is pending.
            window.getConfirmButton().setDisable(true);
            Game.getCurrentGame().getPlayerControl().getCurrentPicker().setLock(true);
            
            final StringJoiner packetData = new StringJoiner("|");
            packetData.setEmptyValue("");
            // Each picked card is marked as going back to the main deck and its id is appended;
            // for example, picks with ids 12 and 40 produce "12|40", and no picks produce an empty
            // string.
            for (final Card3D card3D : picker.getPickedList())
            {
                card3D.getCardIndex().setLocation(GameConst.CardLocation.DECK_MAIN);
                packetData.add(String.valueOf(card3D.getCardIndex().getId()));
            }
            
            try
            {
                final GameSendActionAttempt attempt = new GameSendActionAttempt("SELC", getOrderId(), packetData.toString());
                // The redirect is installed before send so the SELCX reply is caught here. Replies
                // with fewer than four arguments, or whose argument 0 is not this action's order
                // id, are ignored and leave the redirect active.
                Player.getNetworkFrame().getGameReceiver().setPacketRedirectByToken("SELCX", (pp) ->
                {
                    if (pp.getDataArgsNum() >= 4 && pp.getDataArgument(0).equals(String.valueOf(getOrderId())))
                    {
                        // The redirect is stopped first so later SELCX packets are not handled
                        // here again, and then the attempt is marked as answered.
                        Player.getNetworkFrame().getGameReceiver().stopPacketRedirectByToken("SELCX");
                        attempt.setReceivedPacketAsSatisfying();
                        
                        // A '~' in argument 2 means it is short card data for the top field's
                        // LRIG, followed by the replacement hand data; otherwise argument 2 is a
                        // turn id and both players' LRIG data start at argument 3.
                        if (pp.getDataArgument(2).contains("~"))
                        {
                            final Integer playerRoleId = Integer.parseInt(pp.getDataArgument(1));
                            
                            final PlayerField field = UI.getTabGame().getFieldScene().getGameField().getTopPlayerField();
                            
                            // Re-assigning Card3D tied to CardIndex using id
                            CardIndex.assignCardFromShortPacketData(pp.getDataArgument(2), field.getLRIGZone().getTopCard());
                            // Arguments are consumed in order: the LRIG at 2, then one for each
                            // occupied assist zone, left before right, and whatever follows is
                            // replacement hand data.
                            int handDataStartArgId = 3;
                            
                            if (field.getLRIGAssistZoneLeft().getTopCard() != null) CardIndex.assignCardFromShortPacketData(pp.getDataArgument(handDataStartArgId++), field.getLRIGAssistZoneLeft().getTopCard());
                            if (field.getLRIGAssistZoneRight().getTopCard() != null) CardIndex.assignCardFromShortPacketData(pp.getDataArgument(handDataStartArgId++), field.getLRIGAssistZoneRight().getTopCard());
                            
                            // Each remaining argument maps to the picked card at the same offset,
                            // in pick order. For example, with only the left assist zone occupied
                            // the start is 4, so argument 4 updates picked card 0 and argument 5
                            // updates picked card 1. Each card is unmarked, its hover is unlocked,
                            // it gets its new identity and it goes back to HAND.
                            if (!picker.getPickedList().isEmpty())
                            {
                                for (int i = handDataStartArgId; i < pp.getDataArgsNum(); i++)
                                {
                                    final Card3D card3D = picker.getPickedList().get(i - handDataStartArgId);
                                    card3D.getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.SELECTED.getAlias());
                                    hand.getHandHoverAnimation(card3D).setLock(false);
                                    CardIndex.assignCardFromShortPacketData(pp.getDataArgument(i), card3D);
                                    
                                    card3D.getCardIndex().setLocation(GameConst.CardLocation.HAND);
                                }
                            }
                        }
                        else
                        {
                            // Host data is read before guest data, each as the LRIG zone and then
                            // the left and right assist zones when occupied, so positions shift
                            // with each occupied assist; with no assists, the host LRIG is
                            // argument 3 and the guest LRIG is argument 4.
                            final Integer playerRoleId = Integer.parseInt(pp.getDataArgument(1));
                            final Integer playerTurnId = Integer.parseInt(pp.getDataArgument(2));
                            
                            final PlayerField fieldHost = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(Game.GamePlayerRole.HOST);
                            final PlayerField fieldGuest = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(Game.GamePlayerRole.GUEST);
                            
                            CardIndex.assignCardFromShortPacketData(pp.getDataArgument(3), fieldHost.getLRIGZone().getTopCard());
                            
                            int nextDataArgId = 4;
                            if (fieldHost.getLRIGAssistZoneLeft().getTopCard() != null) CardIndex.assignCardFromShortPacketData(pp.getDataArgument(nextDataArgId++), fieldHost.getLRIGAssistZoneLeft().getTopCard());
                            if (fieldHost.getLRIGAssistZoneRight().getTopCard() != null) CardIndex.assignCardFromShortPacketData(pp.getDataArgument(nextDataArgId++), fieldHost.getLRIGAssistZoneRight().getTopCard());
                            
                            CardIndex.assignCardFromShortPacketData(pp.getDataArgument(nextDataArgId++), fieldGuest.getLRIGZone().getTopCard());
                            if (fieldGuest.getLRIGAssistZoneLeft().getTopCard() != null) CardIndex.assignCardFromShortPacketData(pp.getDataArgument(nextDataArgId++), fieldGuest.getLRIGAssistZoneLeft().getTopCard());
                            if (fieldGuest.getLRIGAssistZoneRight().getTopCard() != null) CardIndex.assignCardFromShortPacketData(pp.getDataArgument(nextDataArgId),   fieldGuest.getLRIGAssistZoneRight().getTopCard());
                        }
                        
                        // Teardown runs only after the matching reply: the borders stop, the
                        // picker is cleared, the window closes and the field opening begins.
                        AnimationBorderIcon.stopAll(listAniBorder);
                        Game.getCurrentGame().getPlayerControl().setCurrentPicker(null);
                        OverlayWindow.removeFromFieldOverlay(window);
                        dispatchOpenField();
                        
                        return;
                    }
                });
                attempt.send();
            }
            catch (final UnknownHostException ex)
            {
                // If the attempt cannot be created or sent, the exception is only logged, and the
                // button stays disabled and the picker stays locked.
                Log.printMessage(ex);
            }
        });
        
        OverlayWindow.addToFieldOverlay(window);
    }
    
    /**
     * Deals the life cloth for both players, then reveals the LRIGs and starts the game;
     * setAsCompleted is reached only at the end of this chain.
     */
    private void dispatchOpenField()
    {
        final GameField field = UI.getTabGame().getFieldScene().getGameField();
        
        // 7 life cloth moves for each of the two players
        final AnimationTracker tracker = new AnimationTracker(14);
        tracker.setOnTrackerAllFinished(() ->
        {
            // Index 0 is the LRIG zone and indexes 1 and 2 are the left and right assist zones;
            // assist entries may be null and are skipped when flipping.
            final Card3D[] card3DTopLRIGLevel0 = new Card3D[3];
            card3DTopLRIGLevel0[0] = field.getTopPlayerField().getLRIGZone().getTopCard();
            card3DTopLRIGLevel0[1] = field.getTopPlayerField().getLRIGAssistZoneLeft().getTopCard();
            card3DTopLRIGLevel0[2] = field.getTopPlayerField().getLRIGAssistZoneRight().getTopCard();
            
            final Card3D[] card3DBottomLRIGLevel0 = new Card3D[3];
            card3DBottomLRIGLevel0[0] = field.getBottomPlayerField().getLRIGZone().getTopCard();
            card3DBottomLRIGLevel0[1] = field.getBottomPlayerField().getLRIGAssistZoneLeft().getTopCard();
            card3DBottomLRIGLevel0[2] = field.getBottomPlayerField().getLRIGAssistZoneRight().getTopCard();
            
            for (int i = 0; i < 3; i++)
            {
                if (card3DTopLRIGLevel0[i] != null)
                {
                    final AnimationCardFlip aniTop = new AnimationCardFlip(card3DTopLRIGLevel0[i]);
                    aniTop.play();
                }
            }
            
            // The background colour is the primary colour of the index 0 card, which is used
            // without a null check, unlike the assist entries.
            field.getTopPlayerField().getFieldBackground()
                .playAnimation(600, null, card3DTopLRIGLevel0[0].getCardIndex().getIndexedInstance().getColor().getPrimaryValue());
            
            for (int i = 0; i < 3; i++)
            {
                if (card3DBottomLRIGLevel0[i] != null)
                {
                    final AnimationCardFlip aniBottom = new AnimationCardFlip(card3DBottomLRIGLevel0[i]);
                    aniBottom.play();
                }
            }
            
            field.getBottomPlayerField().getFieldBackground()
                .playAnimation(600, null, card3DBottomLRIGLevel0[0].getCardIndex().getIndexedInstance().getColor().getPrimaryValue());
            
            // The turn player at this point goes first. When that role equals the local role, the
            // bottom LRIG belongs to the first player and the top LRIG to the second, otherwise
            // the reverse. Each LRIG with more than 0 coins queues an ActionGainCoins for its
            // owner, the first player's before the second's.
            final Game.GamePlayerRole rolePlayerFirst = Game.getCurrentGame().getGameRules().getTurnPlayer();
            final Card3D cardLRIGFirst = (rolePlayerFirst == Game.getCurrentGame().getPlayerRole() ? card3DBottomLRIGLevel0[0] : card3DTopLRIGLevel0[0]);
            if (cardLRIGFirst.getCardIndex().getCardReference().getCoins() > 0)
            {
                final ActionGainCoins action = new ActionGainCoins(rolePlayerFirst, cardLRIGFirst.getCardIndex().getCardReference().getCoins());
                action.setSourceCardIndex(cardLRIGFirst.getCardIndex());
                Game.getCurrentGame().getActionQueue().addAction(action);
            }
            
            final Card3D cardLRIGSecond = (rolePlayerFirst == Game.getCurrentGame().getPlayerRole() ? card3DTopLRIGLevel0[0] : card3DBottomLRIGLevel0[0]);
            if (cardLRIGSecond.getCardIndex().getCardReference().getCoins() > 0)
            {
                final ActionGainCoins action = new ActionGainCoins(Game.GamePlayerRole.getOpponentRole(rolePlayerFirst), cardLRIGSecond.getCardIndex().getCardReference().getCoins());
                action.setSourceCardIndex(cardLRIGSecond.getCardIndex());
                Game.getCurrentGame().getActionQueue().addAction(action);
            }
            
            // Start the game and its duration timer
            Game.getCurrentGame().setGameState(Game.GameState.IN_PROGRESS);
            Game.getCurrentGame().getGameRules().initFirstTurn();
            
            UI.getTabGame().getFieldSceneOverlay().getGameControls().startGameDurationTimer();
            
            // Completion is signalled only here, after every tracked life cloth move has finished.
            setAsCompleted();
        });
        // The transition has two animation lists: list 0 holds the top player's moves and list 1
        // holds the bottom player's moves.
        final TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker, 2);
        
        // Cards are looked up by offset before any move plays, so offsets 0 to 6 name seven
        // distinct cards from the top of each main deck.
        for (int i = 0; i < 7; i++)
        {
            final Card3D card3DTop = field.getTopPlayerField().getDeckZone(Deck.DeckType.MAIN).getTopCard(i);
            final Card3D card3DBottom = field.getBottomPlayerField().getDeckZone(Deck.DeckType.MAIN).getTopCard(i);
            
            final AnimationCardMove aniLCTop = new AnimationCardMove(card3DTop, field.getTopPlayerField().getDeckZone(Deck.DeckType.MAIN), field.getTopPlayerField().getLifeClothZone());
            // Each move reports to the tracker; if the loop count changes, the tracker size must
            // change with it, or the finish callback fires early or never.
            aniLCTop.setAnimationTracker(tracker);
            seqAni.getAnimationList(0).add(aniLCTop);
            
            final AnimationCardMove aniLCBottom = new AnimationCardMove(card3DBottom, field.getBottomPlayerField().getDeckZone(Deck.DeckType.MAIN), field.getBottomPlayerField().getLifeClothZone());
            aniLCBottom.setAnimationTracker(tracker);
            seqAni.getAnimationList(1).add(aniLCBottom);
        }
        
        seqAni.play();
    }
}
