/*
 * Lets the local player exceed by choosing exactly numToExceed LRIG cards that sit beneath other
 * cards in their LRIG zone and in any occupied assist zones. If there are too few candidates, it
 * completes at once with a single null result. Otherwise the chosen ids are sent as an "EXCEED"
 * packet. A matching "EXCEEDX" reply either dispatches an ActionExceed child with the chosen cards
 * or completes with null.
 */
package open.batoru.core.gameplay.actions;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import open.batoru.Log;
import open.batoru.core.Player;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.game.FieldZone;
import open.batoru.game.PlayerField;
import open.batoru.game.ZoneLRIG;
import open.batoru.game._3d.Card3D;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowCardList;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class ActionManualExceed extends GameAction<CardIndex>
{
    /**
     * Used as both the minimum and the maximum pick count of the window, so the player must pick
     * exactly this many cards.
     */
    private final int numToExceed;

    public ActionManualExceed(int numToExceed)
    {
        this.numToExceed = numToExceed;
    }

    @Override
    protected void dispatch()
    {
        List<Card3D> listCards = new ArrayList<>();
        PlayerField field = UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField();

        // The LRIG zone is always scanned; an assist zone is scanned only when it is occupied.
        addExceedableCards(listCards, field.getLRIGZone());
        if (FieldZone.isOccupied(field.getLRIGAssistZoneLeft())) addExceedableCards(listCards, field.getLRIGAssistZoneLeft());
        if (FieldZone.isOccupied(field.getLRIGAssistZoneRight())) addExceedableCards(listCards, field.getLRIGAssistZoneRight());

        // For example, numToExceed 2 with one card under the LRIG and both assist zones empty
        // gives a list size of 1, which ends with a null result.
        if (listCards.size() < numToExceed)
        {
            getDataTable().add(null);
            setAsCompleted();
            return;
        }

        OverlayWindowCardList window = new OverlayWindowCardList(LanguageParser.getString("UI_GAME_WINDOW_EXCEED_TITLE"),
                null, listCards, null, null, numToExceed, numToExceed);

        window.getConfirmButton().setOnAction(e ->
        {
            // Locking the window and button keeps the picks fixed while waiting for the reply.
            window.setLock(true);
            window.getConfirmButton().setDisable(true);

            // The ids are joined with bars and no trailing bar, so picks 5 and 9 give "5|9".
            StringJoiner packetData = new StringJoiner("|");
            for (int i = 0; i < window.getPickedCount(); i++)
            {
                Card3D card3D = window.getPickedList().get(i);
                packetData.add(String.valueOf(card3D.getCardIndex().getId()));
            }

            try {
                GameSendActionAttempt attempt = new GameSendActionAttempt("EXCEED", this, packetData.toString());
                Player.getNetworkFrame().getGameReceiver().setPacketRedirectByToken("EXCEEDX", pp ->
                {
                    // Only a reply carrying this action's order id and "!1" is handled; any other
                    // reply is ignored and the redirect stays active.
                    if (pp.getDataArgsNum() >= 2
                            && pp.getDataArgument(0).equals(String.valueOf(getOrderId()))
                            && pp.getDataArgument(1).equals("!1"))
                    {
                        Player.getNetworkFrame().getGameReceiver().stopPacketRedirectByToken("EXCEEDX");

                        OverlayWindow.removeFromFieldOverlay(window);
                        attempt.setReceivedPacketAsSatisfying();

                        if (window.getPickedCount() > 0)
                        {
                            // The picked cards are copied into an array in pick order, and the
                            // child action receives them.
                            CardIndex[] listCardIndexes = new CardIndex[window.getPickedCount()];
                            for (int i = 0; i < window.getPickedCount(); i++)
                            {
                                Card3D card3D = window.getPickedList().get(i);
                                listCardIndexes[i] = card3D.getCardIndex();
                            }

                            ActionExceed actionExceed = new ActionExceed(listCardIndexes);
                            actionExceed.dispatchAsChild(this);
                        }
                        else
                        {
                            // A reply with zero picks ends the same way as having too few
                            // candidates: one null entry and completion.
                            getDataTable().add(null);
                            setAsCompleted();
                        }
                    }
                });
                attempt.send();
            }
            catch (UnknownHostException ex) {Log.printMessage(ex);}
        });

        OverlayWindow.addToFieldOverlay(window);
    }

    // The top card of each LRIG zone is excluded; only the cards beneath it can be exceeded
    private void addExceedableCards(List<Card3D> listCards, ZoneLRIG zoneLRIG)
    {
        // The bound stops one card short, so a zone holding one card or none adds nothing.
        for (int i = 0; i < zoneLRIG.getTotalCards() - 1; i++)
        {
            listCards.add(zoneLRIG.getZoneCardList().get(i));
        }
    }
}
