package open.batoru.core.gameplay.callback;

import javafx.application.Platform;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CutInResponse;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.actions.ActionEffectActivateResolve;
import open.batoru.core.gameplay.actions.override.OverrideAction;
import open.batoru.core.gameplay.actions.override.OverrideResult;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.CheckZoneAbility;
import open.batoru.data.ability.PieceAbility;
import open.batoru.data.ability.SpellAbility;
import open.batoru.data.ability.events.EventActivateAbility;
import open.batoru.game.GameField;
import open.batoru.game.animations.AnimationFlashEffect;
import open.batoru.game.animations.AnimationFlashEffectNegate;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.overlay.log.LogEntry;
import open.batoru.game.overlay.log.LogEntryAbility;
import open.batoru.ui.UI;

/**
 * The callback thread to perform the actual effect resolution. Supports cut-in and other open effect properties.
 */
public class EffectCallbackThread extends CallbackThread {
    private final ActionEffectActivateResolve sourceAction;
    private final Ability sourceAbility;
    /**
     * Stays null until run() starts, so getSourceBucket() returns null before then.
     */
    private EffectBucket sourceBucket;
    /**
     * Written and read only inside Platform.runLater blocks. It stays null for temporary
     * abilities, so every reader must check for null.
     */
    private LogEntry logEntryEffectResolution;

    /**
     * Constructor.
     * @param sourceAction The source action that called this effect to be resolved.
     */
    public EffectCallbackThread(ActionEffectActivateResolve sourceAction) {
        super(sourceAction);

        this.sourceAction = sourceAction;
        this.sourceAbility = sourceAction.getSourceAbility();
    }

    /**
     * Runs off the JavaFX thread, so every UI change below goes through Platform.runLater. The
     * cut-in wait parks this thread until something calls releaseThreadLock().
     */
    @Override
    public void run() {
        // set current resolving ability
        EffectBucket.setCurrentResolvingAbilityAndEvent(sourceAbility, this.sourceAction.getSourceEvent());

        // source bucket to be set asap.
        sourceBucket = Game.getCurrentGame().getGameRules().getEffectProcessor().getSourceBucket(sourceAbility);

        // a spell whose condition fails or whose use is blocked is cancelled
        if (sourceAbility instanceof SpellAbility) {
            // Checked before any cut-in, so a failed or blocked spell never opens a response
            // window. It still goes through resolveEffect() so the negate animation and bucket
            // completion run.
            if (sourceAbility.getConditionState(sourceAbility.getSourceCardIndex()) == AbilityCondition.ConditionState.BAD
                    || Game.getCurrentGame().getGameRules().getPlayerRuleChecks(sourceBucket.getOwner())
                    .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_USE_SPELL)
                    .check(sourceBucket.getOwner(), sourceAbility.getSourceCardIndex()) == RuleCheck.RuleCheckState.BLOCK) {
                sourceAbility.cancel();
                // The reorder lock is reset on every path just before resolution.
                sourceBucket.resetReorderLock();
                resolveEffect();
                return;
            }
        }

        // Cut-in response
        // ==============================================================
        if (Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse() == null && this.canBeCutIn(sourceAbility)) { // no existing shared cut-in response per trigger
            // create a new response event
            CutInResponse cutInResponse = new CutInResponse(this, sourceAbility);
            // The shared slot is taken before anything else, and the null check above keeps it to
            // one cut-in at a time. The cast below needs every spell and piece ability, the only
            // kinds canBeCutIn() accepts, to be a CheckZoneAbility.
            Game.getCurrentGame().getGameRules().getEffectProcessor().setCutInResponse(cutInResponse);
            ((CheckZoneAbility) sourceAbility).onActivatedPreTarget();
            // The highlight moves to the opponent of the bucket owner, the side that may respond.
            Platform.runLater(() -> {
                UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectAsWaitingCutInResponse(sourceAbility, true);
                GameField.setHighlightDefaultPlayer(Game.GamePlayerRole.getOpponentRole(sourceBucket.getOwner()));
            });
            // wait for response
            Game.getCurrentGame().getGameRules().getEffectProcessor().setAsIdle(true);
            // Both flags are set before the lock, so the processor accepts the opponent's reply
            // while this thread is parked.
            cutInResponse.setIsWaitingForOpponentResponse(true);
            Log.printMessage(">>>CUT-IN: " + sourceAbility.getSourceCardIndex().getCardReference().getName());
            // Blocks here until the response side releases the lock.
            this.setThreadLock();
            Log.printMessage(">>>END CUT-IN: " + sourceAbility.getSourceCardIndex().getCardReference().getName());
            // Teardown runs in reverse order. Clearing the slot lets the next effect open its own
            // cut-in.
            cutInResponse.setIsWaitingForOpponentResponse(false);
            Game.getCurrentGame().getGameRules().getEffectProcessor().setAsIdle(false);
            Game.getCurrentGame().getGameRules().getEffectProcessor().setCutInResponse(null);

            // The flash plays only if a response came and did not cancel the ability. The
            // animation is queued before the lock because its tracker is what releases it.
            if (cutInResponse.hasBeenResponded()) { // play cut-in flash animation
                if (!sourceAbility.isCancelled()) {
                    Platform.runLater(() -> playFlashEffectAnimation(false));
                    this.setThreadLock();
                }
            }

            // remove waiting state
            Platform.runLater(() -> {
                UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectAsWaitingCutInResponse(sourceAbility, false);
                GameField.setHighlightDefaultPlayer(null);
            });
        }
        // other abilities like CheckZone
        else if (sourceAbility instanceof CheckZoneAbility) {
            ((CheckZoneAbility) sourceAbility).onActivatedPreTarget();
        }
        // Reached both after a cut-in and when none applies.
        sourceBucket.resetReorderLock();
        resolveEffect();
    }

    /**
     * Performs the actual call to resolve the effect, if not cancelled.
     */
    private void resolveEffect() {
        // Set again because a cut-in response resolved in the meantime ends by clearing this to
        // null.
        EffectBucket.setCurrentResolvingAbilityAndEvent(sourceAbility, this.sourceAction.getSourceEvent());
        EffectBucket.setLastAbilityAndEvent(sourceAbility, this.sourceAction.getSourceEvent());

        // default game log entry
        EventActivateAbility event = new EventActivateAbility(sourceAbility);
        // Temporary abilities get no log entry, which leaves logEntryEffectResolution null.
        if (!sourceAbility.isTemporary()) {
            Platform.runLater(() -> {
                logEntryEffectResolution = LogEntryAbility.newEffectResolutionLogEntry(event);
                UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(logEntryEffectResolution);
            });
        }

        // check for override events here as well
        OverrideResult overrideResult = OverrideAction.findActiveOverrideActions(Game.GamePlayerRole.getOpponentRole(sourceBucket.getOwner()), this.sourceAction, event);
        // Only overrides held by the opponent of the bucket owner are looked up.
        if (!overrideResult.isEmpty()) { // override
            this.sourceAction.setSourceOverrideResult(overrideResult);
            // A true result cancels the ability, which sends it to the negate branch below.
            if (overrideResult.execThreadedActionOverride(CardAbilities.getEffectCallbackAction())) {
                sourceAbility.cancel();
            }
        }

        if (!sourceAbility.isCancelled()) { // resolve, if not cancelled anyway.
            sourceAbility.resolveEffect(sourceAction.getSourceEvent().getCallerCardIndex());

            // flag 0x200: resolve the effect a second time
            if ((sourceAbility.getFlags().getValue() & 0x200) != 0) {
                // The repeated entry is not stored in logEntryEffectResolution, so a later disable
                // only affects the first one.
                if (!sourceAbility.isTemporary()) {
                    Platform.runLater(() -> UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(LogEntryAbility.newEffectResolutionLogEntry(event))); // add a log entry for the event again
                }
                sourceAbility.resolveEffect(sourceAction.getSourceEvent().getCallerCardIndex()); // second resolution
                // 0x200 is 512, and this branch runs only when that bit is set. Subtracting 512
                // therefore clears exactly that bit, so the repeat happens once.
                sourceAbility.getFlags().addValue(-512);
            }
        } else { // cancelled, play cancel animation
            sourceAbility.getFlags().addValue(-128);
            // The lock below waits for the negate animation's tracker.
            Platform.runLater(() -> {
                if (logEntryEffectResolution != null) { // disable the log entry, if needed
                    logEntryEffectResolution.disable();
                }
                playFlashEffectAnimation(true); // negate
            });
            this.setThreadLock();
        }
        // Runs whether the ability resolved or was cancelled.
        sourceAbility.onAbilityEnd(true); //cleanup
        Game.getCurrentGame().getGameLog().addRecord(event);

        if (sourceAction.hasChangedHighlightOwner()) {
            // Clear out the effect source highlight (if needed)
            Platform.runLater(() -> GameField.setHighlightDefaultPlayer(null));
        }

        // Cleared before rule processing so later checks no longer see this ability as resolving.
        EffectBucket.setCurrentResolvingAbilityAndEvent(null, null); // cleanup

        // Registered before process() is called. The sidebar removal and bucket completion happen
        // only once rule processing has finished.
        Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(() -> {
            Platform.runLater(() -> UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().removeEffect(sourceAbility));
            Game.getCurrentGame().getGameRules().getEffectProcessor().setEffectAsCompleted(sourceBucket); // reset

            // release a pending cut-in that belongs to another bucket
            CutInResponse currentCutInResponse = Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse();
            // A cut-in left open by a different bucket is marked as responded and the processor
            // set idle. A cut-in owned by this bucket is left untouched.
            if (currentCutInResponse != null && currentCutInResponse.getSourceEffectBucket() != sourceBucket) {
                currentCutInResponse.setHasBeenResponded();
                Game.getCurrentGame().getGameRules().getEffectProcessor().setAsIdle(true);
            }
        });
        Game.getCurrentGame().getGameRules().getRuleProcessor().process();
    }

    /**
     * Plays the flash animation on the source card.
     * @param isNegated True if the ability is negated (play negate animation), otherwise false.
     */
    private void playFlashEffectAnimation(boolean isNegated) {
        // The tracker counts one animation, and its completion is the only release for the lock
        // the caller takes after queueing. Callers run this through Platform.runLater.
        AnimationTracker tracker = new AnimationTracker(1);
        tracker.setOnTrackerAllFinished(this::releaseThreadLock);
        AnimationFlashEffect aniFlash = !isNegated ? new AnimationFlashEffect(this.sourceAbility.getSourceCardIndex()) : new AnimationFlashEffectNegate(this.sourceAbility.getSourceCardIndex());
        aniFlash.setAnimationTracker(tracker);
        aniFlash.play();
    }

    /**
     * Null until run() has started.
     */
    public EffectBucket getSourceBucket() { return sourceBucket; }

    /**
     * Checks if a given ability triggered by Spell/Piece is able to be Cut-In (eg countered)
     * @param sourceAbility The triggering ability.
     * @return True if yes, False if cannot be cut-in.
     */
    private static boolean canBeCutIn(Ability sourceAbility) {
        // Spells always qualify. Pieces qualify only when the card has a team and it is not
        // DREAM_TEAM, so a null team means no cut-in.
        return
                sourceAbility instanceof SpellAbility // always cut-in spell
                ||
                sourceAbility instanceof PieceAbility && sourceAbility.getSourceCardIndex().getCardReference().getLRIGTeam() != null &&
                        sourceAbility.getSourceCardIndex().getCardReference().getLRIGTeam() != CardConst.CardLRIGTeam.DREAM_TEAM; // and team ability non Dream
    }
}
