/*
 * Base for game phases. It fixes the order in which a phase's start and end run and leaves
 * phase-specific work to the onStart, onEnd, onIdle and onBusy hooks. Starting and ending each
 * tick the chrono scheduler, refresh constant abilities, raise a phase event and then run rule
 * processing. Once rules finish, waiting effects are resolved before the hook if effects are
 * enabled. Ending also queues ActionPhaseAdvanceStart after onEnd.
 */
package open.batoru.core.gameplay.phases;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionPhaseAdvanceStart;
import open.batoru.data.ability.events.EventPhaseEnd;
import open.batoru.data.ability.events.EventPhaseStart;

public abstract class Phase {

    private final GameConst.GamePhase id;
    private final boolean shouldCallEffects;
    /**
     * Tri-state override of shouldCallEffects: null uses the default, true forces effect
     * resolution, and false suppresses it.
     */
    private Boolean shouldForceCallNextEffects;

    public Phase(GameConst.GamePhase id)
    {
        this(id, true);
    }

    public Phase(GameConst.GamePhase id, boolean shouldCallEffects) {
        this.id = id;
        this.shouldCallEffects = shouldCallEffects;
    }

    public GameConst.GamePhase getId() {
        return id;
    }

    public final void forceCallNextEffects(boolean set) {
        this.shouldForceCallNextEffects = set;
    }

    public final void internalOnStart() {
        Game.getCurrentGame().getChronoScheduler().tick(Game.getCurrentGame().getGameRules().getTurnPlayer(),
                getId(), false);
        Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();
        Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(
                new EventPhaseStart(id));
        // Registered before process() below so it is in place when rule processing finishes.
        // Likewise, the effect-finished callback is set before resolveWaitingEffects.
        Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(() -> {
            // A true override is reset to null after use, so it covers only one start or end. A
            // false override stays set and keeps suppressing effects until forceCallNextEffects
            // changes it.
            if ((shouldCallEffects && shouldForceCallNextEffects == null) || (shouldForceCallNextEffects != null &&
                    shouldForceCallNextEffects)) {
                shouldForceCallNextEffects = null;
                Game.getCurrentGame().getGameRules().getEffectProcessor().
                    setOnEffectProcessingFinished(this::onStart);
                Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
            } else
                onStart();
        });
        Game.getCurrentGame().getGameRules().getRuleProcessor().process();
    }

    public final void internalOnEnd() {
        // Same sequence as internalOnStart, but with true passed to tick and an EventPhaseEnd
        // raised.
        Game.getCurrentGame().getChronoScheduler().tick(Game.getCurrentGame().getGameRules().getTurnPlayer(),
                getId(), true);
        Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();
        Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(
                new EventPhaseEnd(id));
        Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(() -> {
            if ((shouldCallEffects && shouldForceCallNextEffects == null) || (shouldForceCallNextEffects != null &&
                    shouldForceCallNextEffects)) {
                shouldForceCallNextEffects = null;
                Game.getCurrentGame().getGameRules().getEffectProcessor().
                    setOnEffectProcessingFinished(() -> {
                        onEnd();
                        // In both branches onEnd runs before the advance is queued, so subclass
                        // cleanup comes before the next phase starts.
                        Game.getCurrentGame().getActionQueue().addAction(new ActionPhaseAdvanceStart());
                    });
                Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
            } else {
                onEnd();
                Game.getCurrentGame().getActionQueue().addAction(new ActionPhaseAdvanceStart());
            }
        });
        Game.getCurrentGame().getGameRules().getRuleProcessor().process();
    }

    public final void internalOnIdle() {
        // Private card image sets are cleared before the subclass hook on every idle.
        Game.getCurrentGame().getGameData().processClearPrivateCardImageSets();
        onIdle();
    }

    abstract void onStart ();

    void onEnd () { }

    public void onIdle() {
    }

    public void onBusy() {
    }
}
