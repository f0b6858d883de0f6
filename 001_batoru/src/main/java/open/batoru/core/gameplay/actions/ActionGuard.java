/*
 * Plays the guard flash on the source card and completes the action only when that animation
 * finishes.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.game.animations.AnimationFlashGuard;

public class ActionGuard extends GameAction<CardIndex>
{
    @Override
    protected void dispatch()
    {
        AnimationFlashGuard aniFlash = new AnimationFlashGuard(getSourceCardIndex());
        aniFlash.setOnAnimationFinished(this::setAsCompleted);
        aniFlash.play();
    }
}
