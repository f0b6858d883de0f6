/*
 * Feeds an activate-action event for a card and ability id to the effect processor. The action is
 * built either locally from a card index and ability id, or from a received packet. dispatch
 * requests data when there is neither packet data nor a live card instance. It then processes
 * abilities for the event and completes without waiting for them.
 */
package open.batoru.core.gameplay.actions;

import java.util.Optional;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.ability.events.EventActivateAction;
import open.batoru.game._3d.Card3D;
import open.batoru.networking.PacketParser;

/**
 * Action which handles abilities which occur when certain player performs specified action.
 */
public class ActionEffectActivateAction extends GameAction<Object> {

    private CardIndex cardIndex;
    private int abilityIdAction;

    public ActionEffectActivateAction(CardIndex cardIndex, int abilityIdAction) {
        this.cardIndex = cardIndex;
        this.abilityIdAction = abilityIdAction;
    }

    public ActionEffectActivateAction(PacketParser pp) {
        setReceivedPacketData(pp);
    }

    @Override
    protected void dispatch() {
        // Data is requested only when no packet has arrived and the card index is missing or has
        // no indexed instance.
        if (!isDataReceived() && (cardIndex == null || cardIndex.getIndexedInstance() == null)) {
            requestData();
            return;
        }

        Game.getCurrentGame().getGameRules().getEffectProcessor()
                .processAbilities(new EventActivateAction(cardIndex, abilityIdAction));

        setAsCompleted();
    }

    @Override
    protected void onDataReceived(PacketParser pp) {
        // If argument 1 resolves to no card, cardIndex keeps its previous value. If argument 2 is
        // absent, the ability id stays as it was, which is 0 for a packet-built action.
        Optional<Card3D> receivedCard3D = CardIndex.getCardFromPacketData(pp.getDataArgument(1));
        receivedCard3D.ifPresent((card3D) -> this.cardIndex = card3D.getCardIndex());

        if (pp.getDataArgsNum() > 2) {
            this.abilityIdAction = Integer.parseInt(pp.getDataArgument(2));
        }
    }
}
