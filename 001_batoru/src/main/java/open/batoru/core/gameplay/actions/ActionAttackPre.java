/*
 * Prepares one card's attack. It finds the attacking card, either from the constructor or from a
 * received packet, and stops early if no attack cost option can be paid. If state flag 16384 is
 * not yet set, it sets the flag and plays a card-down animation first. dispatch then hands off to
 * dispatchAttackCost, either when that animation's tracker finishes or at once. dispatchAttackCost
 * queues the cost choice and payment, and then an ActionAttack carrying the EventAttack built in
 * dispatch.
 */
package open.batoru.core.gameplay.actions;

import java.util.List;
import java.util.Optional;

import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.events.EventAttack;
import open.batoru.game.FieldZone;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardDown;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionAttackPre extends GameAction<CardIndex> {
    private CardIndex cardIndex;
    /**
     * Alternative cost lists for attacking; the chosen list is picked by index from the choice
     * action's data table, and null means the attack has no cost.
     */
    private List<AbilityCostList> dataCostListsAttack;
    /**
     * Built in dispatch and handed unchanged to the queued ActionAttack.
     */
    private EventAttack eventAttack;
    
    public ActionAttackPre(CardIndex cardIndex, List<AbilityCostList> dataCostListsAttack) {
        this.cardIndex = cardIndex;
        this.dataCostListsAttack = dataCostListsAttack;
    }
    
    /**
     * cardIndex and the cost lists stay null here until onDataReceived fills them from the packet.
     */
    public ActionAttackPre(PacketParser pp) {
        this.setReceivedPacketData(pp);
    }

    @Override
    protected void dispatch() {
        // A null index means the data still has to arrive; once received, a still-null index (no
        // matching card) ends the action without attacking.
        if(this.cardIndex == null) {
            if(!this.isDataReceived()) {
                this.requestData();
            }
            else {
                this.setAsCompleted();
            }
            
            return;
        }
        
        // A null cost list skips this check; a non-null list that cannot be paid ends the action
        // before any event, flag or animation.
        if(this.dataCostListsAttack != null && !AbilityCostList.canPayDataCostLists(this.dataCostListsAttack)) {
            this.setAsCompleted();
            return;
        }
        
        this.eventAttack = new EventAttack(this.cardIndex);
        
        // Read before the flag is added so the second branch below knows whether the card-down
        // animation is needed.
        boolean wasDowned = this.cardIndex.getIndexedInstance().isState(16384);
        
        if(!wasDowned) {
            this.cardIndex.getIndexedInstance().getCardStateFlags().addValue(16384);
        }
        
        if(!CardIndex.isOwnCard(this.cardIndex)) {
            UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(this.cardIndex);
        }
        
        if(!wasDowned) {
            // The tracker waits for exactly one animation, so costs are dispatched only after the
            // card-down animation finishes.
            AnimationTracker tracker = new AnimationTracker(1);
            tracker.setOnTrackerAllFinished(this::dispatchAttackCost);
            
            TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);
            
            AnimationCardDown aniDown = new AnimationCardDown(this.cardIndex.getSourceCard3D(), false);
            aniDown.setAnimationTracker(tracker);
            seqAni.getAnimationList().add(aniDown);
            
            seqAni.play();
        }
        else {
            ((FieldZone) this.cardIndex.getSourceCard3D().getOwnerZone()).flashZoneMesh(Color.GREEN);
            // Flag already set: the zone flashes green and costs are dispatched immediately with
            // no animation.
            this.dispatchAttackCost();
        }
    }
    
    private void dispatchAttackCost() {
        // An empty list is handled like null, and the attack is queued directly.
        if(this.dataCostListsAttack != null && !this.dataCostListsAttack.isEmpty()) {
            GameAction<Integer> action;
            
            if(PlayerControl.isChoosingPlayer(this.cardIndex.getCurrentOwnerSafe())) {
                action = new ActionManualChoiceCost(this.dataCostListsAttack);
            }
            else {
                action = new ActionPlayerChoiceInteger();
            }

            action.setOnActionCompleted(() -> {
                if(ActionPayCost.isCostActionSuccessful(action)) {
                    // The choice result is an index into dataCostListsAttack; for example, 1
                    // selects the second cost list.
                    AbilityCostList costListChosen = this.dataCostListsAttack.get(action.getDataTable().get());
                    
                    costListChosen.setOnCostHandledAll(() -> {
                        // The attack is queued only after the chosen list reports it is paid and
                        // rule processing has finished; if the list is unpaid, no attack follows.
                        if(costListChosen.isPaid()) {
                            Game.getCurrentGame().getGameRules().getRuleProcessor()
                                    .setOnRuleProcessingFinished(() -> Game.getCurrentGame().getActionQueue().addAction(new ActionAttack(this.cardIndex, this.eventAttack)));
                            Game.getCurrentGame().getGameRules().getRuleProcessor().process();
                        }
                    });
                    Game.getCurrentGame().getActionQueue().addAction(new ActionPayCost(costListChosen));
                }
            });
            action.treatAsMidEffAction();
            Game.getCurrentGame().getActionQueue().addAction(action);
        }
        else {
            Game.getCurrentGame().getActionQueue().addAction(new ActionAttack(this.cardIndex, this.eventAttack));
        }
        
        // Completes right after queuing; the cost payment and the attack run later as separate
        // queued actions.
        this.setAsCompleted();
    }

    @Override
    protected void onDataReceived(PacketParser pp) {
        // Data argument 1 identifies the card; if no card matches, cardIndex stays null and
        // dispatch ends the action.
        Optional<Card3D> receivedCard3D = CardIndex.getCardFromPacketData(pp.getDataArgument(1));
        
        receivedCard3D.ifPresent(card3D -> this.cardIndex = card3D.getCardIndex());
        
        if(this.cardIndex != null) {
            // The cost lists come from the card's COST_TO_ATTACK rule check, whose result is cast
            // to AbilityCost.
            this.dataCostListsAttack = ((AbilityCost) this.cardIndex.getIndexedInstance().getRCRegistry()
                                                 .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.COST_TO_ATTACK).check(this.cardIndex))
                                                 .getSourceCostList().getSourceDataCostLists();
        }
    }
}
