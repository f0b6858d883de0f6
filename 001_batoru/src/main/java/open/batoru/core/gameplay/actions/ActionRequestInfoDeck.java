/*
 * Fetches the identities of cards in a player's main deck from the server in numbered chunks. Each
 * identity is assigned to the next deck card, counted from the top or the bottom, and its
 * CardIndex is added to the data table. Every chunk sends an RQDINFO attempt with the order id and
 * chunk number and routes DINFO packets to a handler. The handler either asks for the next chunk
 * or stops the redirect and completes the action.
 */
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
import open.batoru.game.ZoneDeck;
import open.batoru.game._3d.Card3D;
import open.batoru.networking.connection.GameSendActionAttempt;
import open.batoru.ui.UI;

public class ActionRequestInfoDeck extends GameAction<CardIndex> {
    private final Game.GamePlayerRole rolePlayer;
    private int numToRequest;
    private final Deck.DeckPosition position;
    private int numInDeck;
    /**
     * Arguments already handled; a repeated argument makes the handler drop the rest of that
     * packet.
     */
    private List<String> cacheReceived = new ArrayList<>();

    public ActionRequestInfoDeck() {
        // Requests the current player's whole main deck from the top, since 0 later means every
        // card.
        this(Game.getCurrentGame().getPlayerRole(), 0, Deck.DeckPosition.TOP);
    }

    public ActionRequestInfoDeck(Game.GamePlayerRole rolePlayer, int numToRequest, Deck.DeckPosition position) {
        this.rolePlayer = rolePlayer;
        this.numToRequest = numToRequest;
        this.position = position;
    }

    @Override
    protected void dispatch() {
        numInDeck = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getDeckZone(Deck.DeckType.MAIN).getTotalCards();
        // numInDeck is read at dispatch; a request of 0 becomes that count.
        if (numToRequest == 0) numToRequest = numInDeck;
        requestDataChunk(0);
    }

    private void requestDataChunk(int chunkId) {
        try {
            GameSendActionAttempt attempt = new GameSendActionAttempt("RQDINFO", getOrderId(), String.valueOf(chunkId));
            Player.getNetworkFrame().getGameReceiver().setPacketRedirectByToken("DINFO", pp -> {
                // Packets with no arguments or whose first argument is "!3" are ignored, and the
                // redirect stays active.
                if (pp.getDataArgsNum() < 1 || pp.getDataArgument(0).equals("!3")) return;
                ZoneDeck zoneDeck = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getDeckZone(Deck.DeckType.MAIN);
                // A first argument of "0" adds a single null to the data table and finishes the
                // request.
                if (!pp.getDataArgument(0).equals(String.valueOf(0))) {
                    for (int i=0; i<pp.getDataArgsNum(); i++) {
                        if (cacheReceived.contains(pp.getDataArgument(i))) {
                            return;
                        }
                        cacheReceived.add(pp.getDataArgument(i));
                        // The data table size is the offset of the next card, so after 3 cards the
                        // next identity goes to the fourth card from the chosen end.
                        Card3D card3D = (position == Deck.DeckPosition.TOP ? zoneDeck.getTopCard(getDataTable().size()) : zoneDeck.getBottomCard(getDataTable().size()));
                        CardIndex.assignCardFromShortPacketData(pp.getDataArgument(i), card3D);
                        getDataTable().add(card3D.getCardIndex());
                    }
                    // Another chunk is asked for only when the packet had more than one argument
                    // and fewer cards than both numToRequest and numInDeck have arrived. For
                    // example, with 10 wanted, 40 in the deck and 4 received, chunk 1 follows.
                    if (pp.getDataArgsNum() > 1 && getDataTable().size() < numToRequest && getDataTable().size() < numInDeck) {
                        attempt.setReceivedPacketAsSatisfying();
                        requestDataChunk(chunkId+1);
                        return;
                    }
                } else getDataTable().add(null);
                attempt.setReceivedPacketAsSatisfying();
                Player.getNetworkFrame().getGameReceiver().stopPacketRedirectByToken("DINFO");
                setAsCompleted();
            });
            attempt.send();
        } catch (UnknownHostException ex) {
            Log.printMessage(ex);
        }
    }
}
