/*
 * Starts the next phase. The phase label is updated first, then advanceNextPhaseStart runs either
 * after the phase animation finishes or immediately when that animation is skipped. In both paths
 * the action completes right after the phase start.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.phases.Phase;
import open.batoru.game.animations.AnimationPhaseAdvance;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.ui.UI;

public class ActionPhaseAdvanceStart extends GameAction<Object>
{
    @Override
    protected void dispatch()
    {
        final Phase nextPhase = Game.getCurrentGame().getGameRules().getPhaseList().getNextPhase();
        UI.getTabGame().getFieldSceneOverlay().getGameControls().setCurrentPhaseText(nextPhase.getId().getLabel());
        
        // The phase animation is skipped when disabled in settings or when the speed multiplier is 0.01
        if (Main.getSettings().shouldPlayPhaseAnimation() && Game.getCurrentGame().getGameSpeedController().getMultiplier() != 0.01)
        {
            // The phase starts only after the tracker has received two finish reports from the
            // animation it is passed to.
            final AnimationTracker tracker = new AnimationTracker(2);
            tracker.setOnTrackerAllFinished(() ->
            {
                Game.getCurrentGame().getGameRules().advanceNextPhaseStart();
                setAsCompleted();
            });
            
            final AnimationPhaseAdvance aniPhase = new AnimationPhaseAdvance(tracker, nextPhase.getId());
            aniPhase.play();
        }
        else
        {
            // Runs the same two steps as the tracker callback, but synchronously.
            Game.getCurrentGame().getGameRules().advanceNextPhaseStart();
            setAsCompleted();
        }
    }
}
