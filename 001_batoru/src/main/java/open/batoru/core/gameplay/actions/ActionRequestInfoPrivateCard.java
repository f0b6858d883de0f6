/*
 * Asks the network for the hidden identity of one card when its instance is unknown, and otherwise
 * completes at once.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.game._3d.Card3D;
import open.batoru.networking.PacketParser;

public class ActionRequestInfoPrivateCard extends GameAction<Object> {
    private final Card3D card3D;

    public ActionRequestInfoPrivateCard(Card3D card3D) {
        this.card3D = card3D;
    }

    @Override
    protected void dispatch() {
        if (card3D != null && card3D.getCardIndex().getIndexedInstance() == null)
            requestData();
        else setAsCompleted();
    }

    @Override
    protected void onDataReceived(PacketParser pp) {
        // Argument 1 holds the short card data assigned to the stored Card3D.
        CardIndex.assignCardFromShortPacketData(pp.getDataArgument(1), card3D);
    }
}
