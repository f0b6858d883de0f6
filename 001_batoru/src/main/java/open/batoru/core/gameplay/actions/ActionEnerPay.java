package open.batoru.core.gameplay.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.paint.Color;

import open.batoru.core.Deck;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.CardConst;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game.ZoneDeck;
import open.batoru.game.ZoneEner;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Card3DSubstitute;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.AnimationCardMoveRemoveEnerSubstitute;
import open.batoru.game.animations.AnimationCardMoveZoneDrop;
import open.batoru.game.animations.AnimationCardPayEner;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableAnimation;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

/**
 *<p>Pays ener for a cost, sending the paid cards to the trash.</p>
 *
 *<p>
 *Data Inputs: <br>
 *  None
 *</p>
 *
 *<p>
 *Data Results: <br>
 *  <b>paidEnerData</b> {@link PaidEnerData} one per paid card. <br>
 *</p>
 *
 *TODO better animation
 *
 * @see CardConst.CardColor
 */
public class ActionEnerPay extends GameAction<ActionEnerPay.PaidEnerData> {

    /**
     * Pairs a paid card with the colour it was paid as.
     */
    public record PaidEnerData(CardIndex cardIndex, CardConst.CardColor cardColor) implements AbilityCost.Payable {}

    private List<PaidEnerData> paidEnerData;

    /**
     * Creates an ene pay action with the specified ene to pay.
     *
     * @param paidEnerData list of paid ener to be sent to the trash zone
     */
    public ActionEnerPay(List<PaidEnerData> paidEnerData) {
        // This same list is cleared once the payment animations finish.
        this.paidEnerData = paidEnerData;
    }

    /**
     * Creates an ene pay action object, with the ene to be paid to be specified during execution.
     */
    public ActionEnerPay () {}

    /**
     * {@inheritDoc}
     */
    @Override
    protected void dispatch() {
        // A received "0" answer leaves the list null, so the next branch completes the action
        // without paying.
        if(this.paidEnerData == null && !this.isDataReceived()) {
            //data not yet received from the player, send request
            this.requestData();
        } else if (this.paidEnerData == null || this.paidEnerData.isEmpty()) {
            //nothing to pay, abort action
            this.setAsCompleted();
        } else {

            ZoneEner zoneEner = UI.getTabGame().getFieldScene().getGameField()
                    .getPlayerFieldByRole(this.getSourceCost().getPayerRole()).getEnerZone();
            // Every substitute in the payer's ener zone is removed by this payment, whatever was
            // paid.
            List<Card3DSubstitute> listEnerSubstitutes = zoneEner.getZoneCardList().stream()
                    .filter(card3D -> card3D instanceof Card3DSubstitute)
                    .map(Card3DSubstitute.class::cast).toList();

            // One step for the pay animation, one per paid card and one per substitute. For
            // example, 3 paid cards and 1 substitute give 5 steps.
            AnimationTracker tracker = new AnimationTracker(1 + this.paidEnerData.size()
                                                                + listEnerSubstitutes.size());
            tracker.setOnTrackerAllFinished(() -> {
                // The entries were already copied into the data table and the cost before this
                // runs.
                this.paidEnerData.clear();
                this.setAsCompleted();
            });

            AnimationCardPayEner aniPay = new AnimationCardPayEner(this.paidEnerData, listEnerSubstitutes);
            aniPay.setAnimationTracker(tracker);
            // The log entry and the moves to the trash start only after the pay animation ends.
            aniPay.setOnAnimationFinished(() -> {

                UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(LogEntryCard
                        .newEnerPayLogEntry(this.getSourceCardIndex(), this.getSourceAbility(), this.getSourceCost(), this.paidEnerData));

                TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);

                //move all paid ener into the trash zone
                ZoneDeck zoneTrash = UI.getTabGame().getFieldScene().getGameField()
                        .getPlayerFieldByRole(this.getSourceCost().getPayerRole())
                        .getTrashZone(Deck.DeckType.MAIN);
                for (PaidEnerData enerData : this.paidEnerData) {
                    // One result per paid card, in payment order.
                    this.getDataTable().add(enerData);

                    // There may be no source cost here; when there is one, each paid card is also
                    // added to it.
                    if (this.getSourceCost() != null) {
                        this.getSourceCost().addPaidData(enerData);
                    }

                    Card3D card3D = enerData.cardIndex().getSourceCard3D();
                    card3D.getCardMeshFace().getMaterial().setDiffuseColor(Color.WHITE);
                    // A card still in the ener zone drops from that zone. Any other card takes a
                    // plain move.
                    TrackableAnimation aniMove = card3D.getCardIndex().getLocation() == GameConst.CardLocation.ENER
                            ? new AnimationCardMoveZoneDrop(card3D, zoneTrash)
                            : new AnimationCardMove(card3D, zoneTrash);
                    aniMove.setAnimationTracker(tracker);
                    seqAni.getAnimationList().add(aniMove);
                }

                //remove all substitute cards from the ener zone
                for (Card3DSubstitute card3DSubstitute : listEnerSubstitutes) {
                    AnimationCardMoveRemoveEnerSubstitute aniMove = new
                                                                            AnimationCardMoveRemoveEnerSubstitute(card3DSubstitute, zoneEner);
                    aniMove.setAnimationTracker(tracker);
                    seqAni.getAnimationList().add(aniMove);
                }

                seqAni.play();
            });

            aniPay.play();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDataReceived(PacketParser pp) {

        // "0" in argument 1 means nothing was paid. paidEnerData stays null.
        if(pp.getDataArgument(1).equals(String.valueOf(0))) {
            //nothing was paid
            return;
        }

        this.paidEnerData = new ArrayList<>();
        // Arguments come in pairs from index 1: a card, then its colour label. With 5 arguments,
        // indexes 1–2 and 3–4 give 2 entries.
        for(int i = 1; i < pp.getDataArgsNum(); i+=2) {
            Optional<Card3D> card3D = CardIndex.getCardFromPacketData(pp.getDataArgument(i));
            // An unknown card stops parsing. The entries read before it are kept.
            if(card3D.isEmpty()) {return;}
            // Only the first character of the colour argument is used.
            CardConst.CardColor cardColor = CardConst.CardColor
                    .getColorByShortLabel(pp.getDataArgument(i+1).charAt(0));
            this.paidEnerData.add(new PaidEnerData(card3D.get().getCardIndex(), cardColor));
        }
    }
}
