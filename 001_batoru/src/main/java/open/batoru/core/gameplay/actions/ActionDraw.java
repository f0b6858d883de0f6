/*
 * Moves drawn cards from a player's main deck into the hand with animations, then fires one draw
 * event per card. A drawn card can also come from that player's reveal or look zone when the card
 * there came from the main deck. onDataReceived parses the packet in one of two ways: a hidden
 * count plus a player role (argument starting with "~"), or per-card data that is resolved against
 * the bottom player's field. dispatch then records each drawn card index in the data table and
 * queues one move animation per card in a sequential transition. Once the tracker reports every
 * animation finished, the events are processed, waiting effects are resolved and the action
 * completes.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.events.EventDraw;
import open.batoru.game.GameField;
import open.batoru.game.PlayerField;
import open.batoru.game.ZoneLook;
import open.batoru.game.ZoneReveal;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionDraw extends GameAction<CardIndex> {

    /**
     * Filled only when the packet carries data for each card; null for a hidden draw, which makes
     * dispatch pick the cards from the field itself.
     */
    private Card3D[] listCards;
    /**
     * Cards to draw; zero or less completes at once with a single null data entry.
     */
    private int numToDraw;
    /**
     * Role whose field receives a hidden draw; when null the top player field is used.
     */
    private Game.GamePlayerRole rolePlayerPrivate;

    @Override
    protected void dispatch() {
        // Without packet data the action only requests it and returns, leaving the field
        // untouched.
        if (!isDataReceived()) {
            requestData();
            return;
        }

        if (numToDraw <= 0) {
            // A single null entry is recorded so an empty draw still leaves a result in the data
            // table.
            getDataTable().add(null);
            setAsCompleted();
            return;
        }

        AnimationTracker tracker = new AnimationTracker(numToDraw);
        tracker.setOnTrackerAllFinished(() -> {
            // One EventDraw per recorded index, with setAtOnce marking its place in the batch: the
            // second of three draws gets (1, 3). Waiting effects are resolved once, after every
            // event is processed.
            for (int i = 0; i < getDataTable().size(); i++) {
                EventDraw event = new EventDraw(getDataTable().get(i), getSourceCardIndex(), getSourceAbility());
                event.setAtOnce(i, getDataTable().size());
                setLogEntry(LogEntryCard.newMoveLogEntry(event, GameConst.CardLocation.DECK_MAIN, GameConst.CardLocation.HAND, AbilityConst.ActionHint.DRAW));
                Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(event);
            }
            Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
            setAsCompleted();
        });

        GameField field = UI.getTabGame().getFieldScene().getGameField();
        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);
        if (listCards == null) {
            // Card i is taken from reveal-zone slot i if that card's old location is the main
            // deck, else from look-zone slot i under the same test, else from getTopCard(i) of the
            // main deck. With two such revealed cards and three to draw, i = 0 and 1 come from the
            // reveal zone and i = 2 from getTopCard(2).
            for (int i = 0; i < numToDraw; i++) {
                PlayerField playerField = rolePlayerPrivate == null
                        ? field.getTopPlayerField()
                        : field.getPlayerFieldByRole(rolePlayerPrivate);

                ZoneReveal zoneReveal = playerField.getRevealZone();
                Card3D card3D;
                if (zoneReveal.getTotalCards() > 0 && i < zoneReveal.getTotalCards() &&
                        zoneReveal.getZoneCardList().get(i).getCardIndex().getOldLocation() == GameConst.CardLocation.DECK_MAIN) {
                    card3D = zoneReveal.getZoneCardList().get(i);
                } else {
                    ZoneLook zoneLook = playerField.getLookZone();
                    if (zoneLook.getTotalCards() > 0 && i < zoneLook.getTotalCards() &&
                            zoneLook.getZoneCardList().get(i).getCardIndex().getOldLocation() == GameConst.CardLocation.DECK_MAIN) {
                        card3D = zoneLook.getZoneCardList().get(i);
                    } else {
                        card3D = playerField.getDeckZone(Deck.DeckType.MAIN).getTopCard(i);
                    }
                }

                // A null card ends the loop, so fewer than numToDraw cards may be recorded and
                // animated.
                if (card3D == null) {
                    break;
                }

                getDataTable().add(card3D.getCardIndex());
                AnimationCardMove aniMove = new AnimationCardMove(card3D, playerField.getHand());
                aniMove.setAnimationTracker(tracker);
                seqAni.getAnimationList().add(aniMove);
            }
        } else {
            // Uses the cards resolved in onDataReceived, moves them to the bottom player's hand,
            // and shows each card in the preview as its animation starts.
            for (int i = 0; i < numToDraw; i++) {
                Card3D card3D = listCards[i];
                getDataTable().add(card3D.getCardIndex());
                AnimationCardMove aniMove = new AnimationCardMove(card3D, field.getBottomPlayerField().getHand());
                aniMove.setOnAnimationStarted(() ->
                        UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(card3D.getCardIndex()));
                aniMove.setAnimationTracker(tracker);
                seqAni.getAnimationList().add(aniMove);
            }
        }

        seqAni.play();
    }

    @Override
    protected void onDataReceived(PacketParser pp) {
        // A second argument starting with "~" marks a hidden draw whose count follows it, so "~3"
        // gives 3. With exactly two arguments the drawer is the opponent of the local role;
        // otherwise argument 2 is the role id.
        if (pp.getDataArgsNum() >= 2 && pp.getDataArgument(1).startsWith("~")) {
            numToDraw = Integer.parseInt(pp.getDataArgument(1).substring(1));
            if (pp.getDataArgsNum() == 2) {
                rolePlayerPrivate = Game.GamePlayerRole.getOpponentRole(Game.getCurrentGame().getPlayerRole());
            } else {
                rolePlayerPrivate = Game.GamePlayerRole.getRoleById(Integer.parseInt(pp.getDataArgument(2)));
            }
        } else {
            // An argument of "0" leaves listCards null and numToDraw 0, so dispatch completes at
            // once.
            if (pp.getDataArgument(1).equals(String.valueOf(0))) {
                numToDraw = 0;
                return;
            }
            // Each argument after the first describes one card, so four arguments give three
            // cards.
            numToDraw = pp.getDataArgsNum() - 1;
            listCards = new Card3D[numToDraw];
            Card3D card3D;
            PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();
            // Uses the same zone priority as dispatch, always on the bottom player field, pairing
            // card i with argument i + 1.
            for (int i = 0; i < listCards.length; i++) {
                ZoneReveal zoneReveal = field.getRevealZone();
                if (zoneReveal.getTotalCards() > 0 && i < zoneReveal.getTotalCards() &&
                        zoneReveal.getZoneCardList().get(i).getCardIndex().getOldLocation() == GameConst.CardLocation.DECK_MAIN) {
                    card3D = zoneReveal.getZoneCardList().get(i);
                } else {
                    ZoneLook zoneLook = field.getLookZone();
                    if (zoneLook.getTotalCards() > 0 && i < zoneLook.getTotalCards() &&
                            zoneLook.getZoneCardList().get(i).getCardIndex().getOldLocation() == GameConst.CardLocation.DECK_MAIN) {
                        card3D = zoneLook.getZoneCardList().get(i);
                    } else {
                        card3D = field.getDeckZone(Deck.DeckType.MAIN).getTopCard(i);
                    }
                }

                CardIndex.assignCardFromShortPacketData(pp.getDataArgument(i + 1), card3D);
                listCards[i] = card3D;
            }
        }
    }
}
