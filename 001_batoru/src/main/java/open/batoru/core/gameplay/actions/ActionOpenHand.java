/*
 * Runs the opening deal of five cards from each player's main deck into that player's hand.
 * dispatch only requests data until isDataReceived is true, and after that it builds the deal
 * animations. onDataReceived gives the received card identities to the top cards of the bottom
 * player's deck before they move. The action completes when all ten move animations have finished.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Deck;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.game.GameField;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionOpenHand extends GameAction<Object>
{
    @Override
    protected void dispatch()
    {
        if (!isDataReceived())
        {
            requestData();
        }
        else
        {
            // Ten finishes, five cards for each of the two players, must arrive before the action
            // completes.
            AnimationTracker tracker = new AnimationTracker(10);
            tracker.setOnTrackerAllFinished(this::setAsCompleted);
            GameField field = UI.getTabGame().getFieldScene().getGameField();
            // List 0 holds the top player's deals and list 1 the bottom player's.
            TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker, 2);

            for (int i = 0; i < 5; i++)
            {
                Card3D card3DTop = field.getTopPlayerField().getDeckZone(Deck.DeckType.MAIN).getTopCard(i);
                AnimationCardMove aniTop = new AnimationCardMove(card3DTop, field.getTopPlayerField().getHand());
                aniTop.setAnimationTracker(tracker);
                seqAni.getAnimationList(0).add(aniTop);

                Card3D card3DBottom = field.getBottomPlayerField().getDeckZone(Deck.DeckType.MAIN).getTopCard(i);
                AnimationCardMove aniBottom = new AnimationCardMove(card3DBottom, field.getBottomPlayerField().getHand());
                aniBottom.setAnimationTracker(tracker);
                seqAni.getAnimationList(1).add(aniBottom);
            }
            seqAni.play();
        }
    }

    @Override
    protected void onDataReceived(PacketParser pp)
    {
        // Assign the received card data to the top cards of the own main deck
        for (int i = 1; i < pp.getDataArgsNum(); i++)
        {
            CardIndex.assignCardFromShortPacketData(pp.getDataArgument(i),
                UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField()
                    .getDeckZone(Deck.DeckType.MAIN).getTopCard(i-1));
        }
    }
}
