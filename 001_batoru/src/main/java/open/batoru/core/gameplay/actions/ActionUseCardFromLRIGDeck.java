/*
 * Uses a card from the LRIG deck, chosen through packet data. The card is resolved from the
 * received packet, and a put-on-field child action is then picked from the card's primary type.
 */
package open.batoru.core.gameplay.actions;

import java.util.Optional;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.game._3d.Card3D;
import open.batoru.networking.PacketParser;

public class ActionUseCardFromLRIGDeck extends GameAction<CardIndex> {

    private CardIndex cardIndex;

    public ActionUseCardFromLRIGDeck(PacketParser pp) {
        setReceivedPacketData(pp);
    }

    @Override
    protected void dispatch() {
        // With no card yet, the action first requests data. If data has already arrived but named
        // no known card, the action ends and does nothing.
        if(cardIndex == null) {
            if(!isDataReceived())
                requestData();
            else
                setAsCompleted();
            return;
        }

        GameAction<CardIndex> action = switch (cardIndex.getCardReference().getType().getPrimaryValue()) {
            case SPELL -> new ActionPutOnFieldSpell(cardIndex);
            case ARTS -> new ActionPutOnFieldARTS(cardIndex);
            case KEY -> new ActionPutOnFieldKey(cardIndex);
            case PIECE -> new ActionPutOnFieldPiece(cardIndex);
            case RESONA -> new ActionPutOnFieldResona(cardIndex);
            // Other primary types have no field action here, so the action simply completes.
            default -> null;
        };

        if(action != null)
            action.dispatchAsChild(this);
        else
            setAsCompleted();
    }

    @Override
    protected void onDataReceived(PacketParser pp) {
        Optional<Card3D> receivedCard3D = CardIndex.getCardFromPacketData(pp.getDataArgument(1));
        // If the packet names no card, cardIndex stays null and dispatch later takes the
        // completion branch.
        receivedCard3D.ifPresent(card3D -> cardIndex = card3D.getCardIndex());
    }

}
