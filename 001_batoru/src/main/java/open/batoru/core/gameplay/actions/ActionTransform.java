/*
 * Turns a card into the card named by an image set, and turns it back when the duration ends.
 * Dispatch validates the target, saves its id, image set and under type, and plays a lift, flip,
 * flip, lift sequence. After the second tracked animation it swaps the card's image set, id and
 * abilities while keeping masked state flags. After all four it refreshes the zone, fires a
 * transform event and completes. A protected chrono record later restores the saved state.
 */
package open.batoru.core.gameplay.actions;

import javafx.application.Platform;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.ChronoDuration;
import open.batoru.core.gameplay.ChronoRecordScheduler;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.Card;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardLoader;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.events.EventTransform;
import open.batoru.game.Zone;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardFlip;
import open.batoru.game.animations.AnimationCardLift;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;

public class ActionTransform extends GameAction<Card.IndexedInstance> {

    private final CardIndex target;
    /**
     * Not final because a double-faced target gets "U" appended in dispatch.
     */
    private String imageSetSource;
    private final ChronoDuration chronoDuration;

    /**
     * Saved in dispatch before any change to the target, and read back by the restore record.
     */
    private int oldId;
    private String oldImageSet;
    private GameConst.CardUnderType oldUnderType;

    public ActionTransform(CardIndex target, String imageSetSource, ChronoDuration chronoDuration) {
        this.target = target;
        this.imageSetSource = imageSetSource;
        this.chronoDuration = chronoDuration;
    }

    @Override
    protected void dispatch() {
        if (target == null || target.getIndexedInstance() == null) {
            getDataTable().add(null);
            setAsCompleted();
            return;
        }
        // When the target's own image set has the double-faced UR mask, the replacement gets the
        // suffix "U"; a source "X" becomes "XU" before the lookup below.
        if (CardLoader.getImageSetMaskType(target.getImageSet()) == CardDataImageSet.MaskType.DOUBLE_FACED_UR) {
            imageSetSource += "U";
        }
        // Ends with a null result when no card exists for that image set, or when a rule check
        // blocks affecting the target. Unlike the other actions here, this check runs even without
        // a source ability.
        if (CardLoader.getCardByImageSet(imageSetSource) == null
                || target.getIndexedInstance().getRCRegistry()
                .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED).check(target, this)
                        == RuleCheck.RuleCheckState.BLOCK) {
            getDataTable().add(null);
            setAsCompleted();
            return;
        }
        Zone zone = target.getZoneByLocation();
        Card3D card3D = target.getSourceCard3D();
        // Hides the SIGNI zone's numbers and detaches its listeners for this card during the swap;
        // the final tracker callback resets them.
        if (zone instanceof ZoneSIGNI) {
            ((ZoneSIGNI) zone).getZoneNumbers().setVisible(false);
            ((ZoneSIGNI) zone).removeListeners(target);
        }
        // Four matches the four entries added to the sequence below, where the same flip and lift
        // objects appear twice each.
        AnimationTracker tracker = new AnimationTracker(4);
        // Runs after all four animations: refreshes the zone and processes the transform event,
        // holding its effects waiting. The last action of an at-once group also resolves the
        // waiting effects before completing.
        tracker.setOnTrackerAllFinished(() -> {
            if (zone instanceof ZoneSIGNI) {
                ((ZoneSIGNI) zone).resetListeners();
            }
            target.getZoneByLocation().updateZone(null);
            EventTransform event = new EventTransform(target, getSourceAbility());
            Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(event);
            if (isLastAtOnce()) {
                Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
            }
            setAsCompleted();
        });
        TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);
        AnimationCardLift aniLift = new AnimationCardLift(card3D);
        aniLift.setAnimationTracker(tracker);
        seqAni.getAnimationList().add(aniLift);
        AnimationCardFlip aniFlip = new AnimationCardFlip(card3D, false);
        aniFlip.setAnimationTracker(tracker);
        seqAni.getAnimationList().add(aniFlip);
        seqAni.getAnimationList().add(aniFlip);
        seqAni.getAnimationList().add(aniLift);
        // Saved before the mid-animation swap overwrites these values.
        oldId = target.getId();
        oldImageSet = target.getImageSet();
        oldUnderType = target.getUnderType();

        seqAni.setOnTrackerFinished(ani -> {
            // Only the callback after the second finished animation, the first flip, does the
            // swap, so the face changes between the two flips.
            if (tracker.getFinishedCount() != 2) {
                return;
            }
            aniLift.reverse();
            // Abilities of the old card are disabled before the stats reset and before the new
            // card's abilities are built.
            target.getIndexedInstance().getAbilityList().forEach(Ability::disable);
            // state flags kept across the stat reset
            int oldFlags = target.getIndexedInstance().getCardStateFlags().getValue().intValue() & 0x194000;
            // Masking keeps only the listed bits: a flag value with none of them set gives 0, and
            // nothing is re-added below.
            target.getIndexedInstance().resetStats(true);
            // A fresh index for the same owner and location supplies a new id. Both that index and
            // the target take the id with the new image set, and the target is registered under
            // it.
            CardIndex cardIndexCopy = Game.getCurrentGame().getIndexRegistry()
                    .createFreeIndex(target.getIndexedInstance().getCurrentOwner(), target.getLocation());
            cardIndexCopy.setImageSet(cardIndexCopy.getId(), imageSetSource);
            target.setImageSet(cardIndexCopy.getId(), imageSetSource);
            Game.getCurrentGame().getIndexRegistry().addIndex(target.getId(), target);
            // Updates the 3D card's image on the JavaFX thread.
            Platform.runLater(() -> target.getSourceCard3D().updateImageSet());
            // Rebuilds the instance id and abilities from the new image set, then points each new
            // ability at the target's new id.
            target.getIndexedInstance().updateInstanceId();
            target.getIndexedInstance().initCardAbilities();
            target.getIndexedInstance().getAbilityList()
                    .forEach(ability -> ability.setSourceCardId(target.getId()));
            // Clears state flag 8 by subtracting it when it is set after the reset.
            if (target.getIndexedInstance().isState(8)) {
                target.getIndexedInstance().getCardStateFlags().addValue(-8);
            }
            if (oldFlags != 0) {
                target.getIndexedInstance().getCardStateFlags().addValue(oldFlags);
            }
            // Puts the previous under type back unless it was NONE.
            if (oldUnderType != GameConst.CardUnderType.NONE) {
                target.setUnderType(oldUnderType);
            }
            // Records the pre-transform image set; the restore record sets it back to null.
            target.getIndexedInstance().setOriginalImageSet(oldImageSet);
            // The transformed instance is the action's result, added before the restore record is
            // scheduled.
            getDataTable().add(target.getIndexedInstance());
            addRestoreChronoRecord();
        });
        seqAni.play();
    }

    /**
     * Schedules the reverse change for when chronoDuration expires, marked protected. It does
     * nothing if the card no longer has an instance. Otherwise it disables abilities, keeps the
     * masked flags, resets stats, and restores the old id, image set and registry entry.
     */
    private void addRestoreChronoRecord() {
        ChronoRecordScheduler.ChronoRecord record =
                new ChronoRecordScheduler.ChronoRecord(target, chronoDuration);
        record.setAsProtected(true);
        record.setOnChronoRecordExpired(() -> {
            if (target.getIndexedInstance() == null) {
                return;
            }
            Zone zone = target.getZoneByLocation();
            if (zone instanceof ZoneSIGNI) {
                ((ZoneSIGNI) zone).removeListeners(target);
                // Listeners are detached at once, and their reset is queued on the JavaFX thread.
                Platform.runLater(((ZoneSIGNI) zone)::resetListeners);
            }
            target.getIndexedInstance().getAbilityList().forEach(Ability::disable);
            int oldFlags = target.getIndexedInstance().getCardStateFlags().getValue().intValue() & 0x194000;
            target.getIndexedInstance().resetStats(true);
            target.setImageSet(oldId, oldImageSet);
            Game.getCurrentGame().getIndexRegistry().addIndex(oldId, target);
            target.getIndexedInstance().updateInstanceId();
            Platform.runLater(() -> {
                target.getSourceCard3D().updateImageSet();
                target.getZoneByLocation().updateZone(null);
            });
            if (oldFlags != 0) {
                target.getIndexedInstance().getCardStateFlags().addValue(oldFlags);
            }
            if (oldUnderType != GameConst.CardUnderType.NONE) {
                target.setUnderType(oldUnderType);
            }
            target.getIndexedInstance().setOriginalImageSet(null);
            // Recomputes constant abilities so they reflect the restored card.
            Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();
        });
        Game.getCurrentGame().getChronoScheduler().addChronoRecord(record);
    }
}
