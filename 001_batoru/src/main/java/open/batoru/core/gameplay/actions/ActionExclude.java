/*
 * Moves one card to EXCLUDED. dispatch first obtains card data from the packet when the card isn't
 * known locally. It then runs the card's rule checks, builds an EventMove, logs it and lets
 * override actions take over the move. If none does, abilities are processed and the card either
 * slides to its owner's reveal zone or stays in place, and then playDisassembleAnimation shatters
 * it. The action completes only after the last shatter fragment finishes and the card's location
 * is set to EXCLUDED; a blocked or invalid target completes at once with null in the data table.
 */
package open.batoru.core.gameplay.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javafx.scene.Node;

import open.batoru.UtilRandom;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardGameAction;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.control.ControlTemporaryCardRules;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.ability.events.EventMove;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Group3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.AnimationCardShatterFragment;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

/**
 * Action that moves one card to EXCLUDED. Cards that are revealed, in the check zone
 * or looked at are shattered in place without the move animation.
 */
public class ActionExclude extends CardGameAction {
    public ActionExclude (CardIndex cardIndex) {
        super(cardIndex);
    }

    @Override
    protected void dispatch () {
        // request the card data when no card is given or the card is not known locally
        boolean needData = !isDataReceived() && (getCardIndex() == null || (
                getCardIndex().getIndexedInstance() == null &&
                        getCardIndex().getLocation() != GameConst.CardLocation.LOOKED &&
                        getCardIndex().getLocation() != GameConst.CardLocation.DECK_LRIG));
        // A card in LOOKED or DECK_LRIG with no indexed instance goes ahead without data; any
        // other unknown card, or a null index, triggers a request unless data has already arrived.
        if (needData) {
            requestData();
        } else {
            // check rule checks first
            if (getCardIndex() != null && getCardIndex().getLocation() != GameConst.CardLocation.EXCLUDED &&
                    (getSourceAbility() == null ||
                            getCardIndex().getIndexedInstance() == null ||
                                    (getCardIndex().getIndexedInstance().getRCRegistry().
                                            getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED).
                                            check(getCardIndex(), this) != RuleCheck.RuleCheckState.BLOCK &&

                                            getCardIndex().getIndexedInstance().getRCRegistry().
                                            getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED).
                                            check(getCardIndex(), this, GameConst.CardLocation.EXCLUDED) != RuleCheck.RuleCheckState.BLOCK))) {
                // Reached only when the card is not already EXCLUDED and, for an ability-sourced
                // move of a card with an indexed instance, neither CAN_BE_AFFECTED nor
                // CAN_BE_MOVED to EXCLUDED returns BLOCK; without a source ability or an instance
                // no check runs.
                EventMove eventMove = new EventMove(
                        getCardIndex(),
                        getSourceCardIndex(),
                        getSourceAbility(),
                        getSourceCost(),
                        GameConst.CardLocation.EXCLUDED
                );
                eventMove.setAtOnce(this);

                // write log entry
                setLogEntry(
                        LogEntryCard.newMoveLogEntry(
                                eventMove,
                                TargetFilter.TargetHint.EXCLUDE),
                        getSourceCardIndex() == null);

                // When an active override action for the card's current owner handles the move, or
                // a temporary card rule overrides where the card goes as it leaves the field, none
                // of the processing or animation below runs here.
                if (!applyActiveOverrideActions(getCardIndex().getCurrentOwnerSafe(), eventMove)) {
                    if (!ControlTemporaryCardRules.applyLocationOverrideOnLeaveField(
                            getCardIndex(), this)) {
                        addCardIndexData();
                        // Abilities are processed before any animation starts.
                        Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(eventMove);
                        // flush event queue in case this is the last exclude get executed as 'at-once'
                        if (isLastAtOnce()) {
                            Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
                        }

                        // Do not play the move animation if the card is currently revealed, in checkzone or looked from a deck
                        if (getCardIndex().getLocation() != GameConst.CardLocation.REVEALED &&
                                getCardIndex().getLocation() != GameConst.CardLocation.CHECK_ZONE &&
                                getCardIndex().getLocation() != GameConst.CardLocation.LOOKED &&
                                getCardIndex().getLocation() != GameConst.CardLocation.DECK_LRIG) {
                            // One tracked animation, the slide into the owner's reveal zone; when
                            // it finishes, the card shatters there.
                            AnimationTracker trackerMove = new AnimationTracker(1);
                            trackerMove.setOnTrackerAllFinished(() ->
                                    playDisassembleAnimation(getCardIndex().getSourceCard3D()));

                            AnimationCardMove aniMove = new AnimationCardMove(
                                    getCardIndex().getSourceCard3D(),
                                    UI.getTabGame().getFieldScene().getGameField()
                                            .getPlayerFieldByRole(
                                                    getCardIndex().getCurrentOwnerSafe()).getRevealZone());
                            aniMove.setAnimationTracker(trackerMove);
                            aniMove.play();
                        } else {
                            playDisassembleAnimation(getCardIndex().getSourceCard3D());
                        }
                    }
                }
            } else {
                getDataTable().add(null);
                setAsCompleted();
            }
        }
    }

    /**
     * The tracker counts one finish per fragment, so its completion block runs once, after the
     * last fragment.
     */
    private void playDisassembleAnimation (Card3D card3D) {
        card3D.shatter();
        // The list is copied before shuffling, so fragments play in random order without
        // reordering the shatter group's own children.
        List<Node> listFragments = new ArrayList<>(card3D.getShatter().getChildren());
        Collections.shuffle(listFragments);
        AnimationTracker tracker = new AnimationTracker(card3D.getShatter().getChildren().size());
        tracker.setOnTrackerAllFinished(() -> {
            // The zone is looked up before setLocation below, while the location still names the
            // zone the card is leaving.
            getCardIndex().getZoneByLocation().removeCardFromZoneList(card3D);
            card3D.setVisible(false);
            card3D.setManaged(false);

            // Abilities are disabled and given flag value -32768 only when the card has an indexed
            // instance; the location change and completion happen either way.
            if (getCardIndex().getIndexedInstance() != null) {
                getCardIndex().getIndexedInstance().getAbilityList()
                        .forEach(ability -> {
                            ability.disable();
                            ability.getFlags().addValue(-32768);
                        });

                // The card is listed in the excluded-cards tracker unless it is in state 8, but
                // spells are listed regardless.
                if (!getCardIndex().getIndexedInstance().isState(8) ||
                        getCardIndex().getCardReference().getType().matches(CardConst.CardType.SPELL)) {
                    UI.getTabGame()
                            .getFieldSceneOverlay()
                            .getGameLog().getExcludedCardsTracker()
                            .addExcludedCard(getCardIndex(), getLogEntry());
                }
            }
            // Completion is signalled only here, so anything waiting on this action resumes after
            // every fragment has finished.
            getCardIndex().setLocation(GameConst.CardLocation.EXCLUDED);
            setAsCompleted();
        });

        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker, listFragments.size());
        for (int i = 0; i < listFragments.size(); i++) {
            Node node = listFragments.get(i);
            AnimationCardShatterFragment aniDisassemble =
                    new AnimationCardShatterFragment((Group3D) node, true, card3D.getRotateY() != 180);
            // Fragment 0 starts at once; fragment i waits i*25 plus a random offset from -25 to
            // 25, e.g. fragment 4 waits between 75 and 125.
            if (i > 0) {
                aniDisassemble.setDelay(i * 25 + UtilRandom.get(-25, 25));
            }
            aniDisassemble.setAnimationTracker(tracker);
            seqAni.getAnimationList(i).add(aniDisassemble);
        }
        seqAni.play();
    }

    @Override
    protected void onDataReceived (PacketParser pp) {
        // The card index is replaced only when the packet data resolves to a Card3D; otherwise the
        // previous index, possibly null, stays.
        Optional<Card3D> receivedCard3D = CardIndex.getCardFromPacketData(pp.getDataArgument(1));
        receivedCard3D.ifPresent(card3D -> setCardIndex(card3D.getCardIndex()));
    }
}
