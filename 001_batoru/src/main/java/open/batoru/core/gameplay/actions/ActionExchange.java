package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ability.events.EventMove;
import open.batoru.data.ability.events.EventPlace;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game.animations.AnimationZoneExchange;
import open.batoru.game.animations.tracker.AnimationTracker;

/**
 *<p>Exchange the locations of two SIGNI in the field.</p>
 *
 *<p>
 *Data Inputs: <br>
 *  <b>cardIndex1</b> {@link open.batoru.core.gameplay.CardIndex} from {ZoneSIGNI} first card to exchange. <br>
 *  <b>cardIndex2</b> {@link open.batoru.core.gameplay.CardIndex} from {ZoneSIGNI} second card to exchange. <br>
 *</p>
 *
 *<p>
 *Data Output: <br>
 *  <b>cardIndex1</b> {@link open.batoru.core.gameplay.CardIndex} from {ZoneSIGNI} card that was exchanged. <br>
 *  <b>cardIndex2</b> {@link open.batoru.core.gameplay.CardIndex} from {ZoneSIGNI} card that was exchanged <br>
 *</p>
 * */
public class ActionExchange extends GameAction<CardIndex> {

    //Cards to exchange place
    private final CardIndex cardIndex1;
    private final CardIndex cardIndex2;

    //true if the action should be done without an event
    private final boolean isSilent;

    /**
     * Creates an exchange action for exchanging the zone location of two SIGNI cards in the field.
     *
     * @param cardIndex1        the first card referred to in the exchange
     * @param cardIndex2        the second card referred to in the exchange
     * @param isSilent          if true the exchange action will not raise move and place events
     */
    public ActionExchange(CardIndex cardIndex1, CardIndex cardIndex2, Boolean isSilent) {
        this.cardIndex1 = cardIndex1;
        this.cardIndex2 = cardIndex2;
        // Unboxing a null Boolean here throws NullPointerException.
        this.isSilent = isSilent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void dispatch() {
        // Aborts when a card is missing, either card is not in a SIGNI zone, or both share one
        // zone. The rule checks apply only when the action has a source card.
        if(this.cardIndex1 == null || this.cardIndex2 == null
                || !GameConst.CardLocation.isSIGNI(this.cardIndex1.getLocation()) || !GameConst.CardLocation.isSIGNI(this.cardIndex2.getLocation())
                || (this.cardIndex1.getLocation() == this.cardIndex2.getLocation())

                //check cards can be affected by this action and can be moved to the other's location
                || (this.getSourceCardIndex() != null
                && (this.cardIndex1.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED).check(this.cardIndex1, this) == RuleCheck.RuleCheckState.BLOCK
                    || this.cardIndex2.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED).check(this.cardIndex2, this) == RuleCheck.RuleCheckState.BLOCK
                    || this.cardIndex1.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED).check(this.cardIndex1, this, this.cardIndex2.getLocation()) == RuleCheck.RuleCheckState.BLOCK
                    || this.cardIndex2.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED).check(this.cardIndex2, this, this.cardIndex1.getLocation()) == RuleCheck.RuleCheckState.BLOCK
                //check if each SIGNI can be newly put into the other's zone
                    || Game.getCurrentGame().getGameRules().getPlayerRuleChecks(this.cardIndex1.getIndexedInstance().getCurrentOwner()).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_NEWLY_PUT_SIGNI_ON_FIELD)
                        .check(this.cardIndex1.getIndexedInstance().getCurrentOwner(), this.cardIndex1, this.getSourceAbility(),
                                GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(this.cardIndex2.getLocation())) == RuleCheck.RuleCheckState.BLOCK

                    || Game.getCurrentGame().getGameRules().getPlayerRuleChecks(this.cardIndex2.getIndexedInstance().getCurrentOwner()).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_NEWLY_PUT_SIGNI_ON_FIELD)
                                .check(this.cardIndex2.getIndexedInstance().getCurrentOwner(), this.cardIndex2, this.getSourceAbility(),
                                        GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(this.cardIndex1.getLocation())) == RuleCheck.RuleCheckState.BLOCK))) {

            // Aborting adds no entries to the data table.
            this.setAsCompleted();

        } else {

            //Can't be a null zone card if the location is correct/legal
            ZoneSIGNI zone1 = (ZoneSIGNI) this.cardIndex1.getZoneByLocation();
            ZoneSIGNI zone2 = (ZoneSIGNI) this.cardIndex2.getZoneByLocation();
            // The output order is the first card, then the second.
            this.getDataTable().add(this.cardIndex1);
            this.getDataTable().add(this.cardIndex2);

            if (!this.isSilent) {
                // Each move event names the other card's zone as its destination. Both zones are
                // read before the animation runs.
                EventMove move1 = new EventMove(this.cardIndex1, this.getSourceCardIndex(), this.getSourceAbility(), //TODO change to a compound move event with amount 2
                        this.getSourceCost(), zone2.getZoneLocation());
                EventMove move2 = new EventMove(cardIndex2, this.getSourceCardIndex(), this.getSourceAbility(),
                        this.getSourceCost(), zone1.getZoneLocation());

                // Indexes 0 and 1 of 2 mark the two moves as happening at once.
                move1.setAtOnce(0,2);
                move2.setAtOnce(1,2);

                // Abilities for the moves are processed without waiting. Silent exchanges skip
                // both the move and place events.
                Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(move1, move2);
            }

            // The whole swap is one animation, so there is one tracked step.
            AnimationTracker tracker = new AnimationTracker(1);
            tracker.setOnTrackerAllFinished(() -> {

                if (!this.isSilent) {
                    // Place events are raised only after the exchange animation ends, so they
                    // always follow the move events.
                    EventPlace place1 = new EventPlace(this.cardIndex1, this.getSourceCardIndex(), this.getSourceAbility()); //TODO change to a compound place event with amount 2
                    EventPlace place2 = new EventPlace(this.cardIndex2, this.getSourceCardIndex(), this.getSourceAbility());

                    // The two place events are likewise marked as one at-once pair.
                    place1.setAtOnce(0,2);
                    place2.setAtOnce(1,2);

                    Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(place1, place2);
                }

                // Completion waits for the animation, whether or not the exchange is silent.
                this.setAsCompleted();
            });

            AnimationZoneExchange aniExchange = new AnimationZoneExchange(zone1, zone2);
            aniExchange.setAnimationTracker(tracker);
            aniExchange.play();
        }
    }

}
