/*
 * Marks retire as used and trashes the listed cards by queuing one ActionTrash per card, linked
 * into a single at-once group. The list comes from the constructor or, for a packet-built action,
 * from the received data.
 */
package open.batoru.core.gameplay.actions;

import java.util.Arrays;
import java.util.Optional;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.game._3d.Card3D;
import open.batoru.networking.PacketParser;

public class ActionRetire extends GameAction<CardIndex> {
    private CardIndex[] listCardIndexes;

    public ActionRetire(CardIndex[] listCardIndexes) {
        this.listCardIndexes = listCardIndexes;
    }

    public ActionRetire(PacketParser pp) {
        setReceivedPacketData(pp);
    }

    @Override
    protected void dispatch() {
        // The mark is set on every dispatch, including one that only requests data.
        Game.getCurrentGame().getGameRules().setRetireAsUsed();
        if (listCardIndexes == null) {
            // A packet-built action with nothing received yet asks for data; received data without
            // a usable list just completes.
            if (!isDataReceived()) requestData();
            else setAsCompleted();
            return;
        }

        ActionTrash prevAction = null;
        for (int i=0; i< listCardIndexes.length; i++) {
            ActionTrash action = new ActionTrash(listCardIndexes[i]);
            // Each trash is chained to the previous one with its position i among all the cards.
            action.setAtOnce(prevAction, i, listCardIndexes.length);
            prevAction = action;
            // Every trash but the last is a mid-effect action; with 3 cards the first two are
            // marked and the third is not.
            if (i<listCardIndexes.length-1) action.treatAsMidEffAction();
            Game.getCurrentGame().getActionQueue().addAction(action);
        }
        treatAsMidEffAction();
        setAsCompleted();
    }

    @Override
    protected void onDataReceived(PacketParser pp) {
        // Argument 0 is skipped. Unknown cards are skipped, and the array holds only the
        // resolved cards.
        listCardIndexes = new CardIndex[pp.getDataArgsNum()-1];
        int count = 0;
        for (int i=1; i<pp.getDataArgsNum(); i++) {
            Optional<Card3D> card3D = CardIndex.getCardFromPacketData(pp.getDataArgument(i));
            if (card3D.isEmpty()) continue;
            listCardIndexes[count++] = card3D.get().getCardIndex();
        }
        // Trims the unused tail; with 4 arguments and one unknown card, the array of 3 shrinks to
        // 2.
        listCardIndexes = Arrays.copyOf(listCardIndexes, count);
    }
}
