/*
 * Base class for the game's JavaFX transitions that scales their timing by the current game's
 * speed multiplier and reports their end. Playing registers the animation in AnimationTracker's
 * static running list, and finishing or stopping removes it. On a natural finish with a game
 * running, the stacked finish handlers run first, then the attached AnimationTracker counts it.
 * That count is what drives TrackableSequentialTransition.
 */
package open.batoru.game.animations.tracker;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Transition;
import javafx.event.ActionEvent;
import javafx.util.Duration;

import open.batoru.core.Game;
import open.batoru.game.animations.tracker.AnimationTracker.TrackableAnimationGenericHandler;

public abstract class TrackableAnimation extends Transition {
	private AnimationTracker tracker;
	private TrackableAnimationGenericHandler handlerOnStarted;
	private List<TrackableAnimationGenericHandler> listHandlersOnFinished;
	
	public TrackableAnimation() {
		super();
		// The finish logic lives in the JavaFX onFinished slot, so any later setOnFinished call
		// replaces it and the animation is no longer tracked.
		setOnFinished(e -> internalOnAnimationFinished(e));
	}
	
	public void setOnAnimationStarted(final TrackableAnimationGenericHandler handler) {
		this.handlerOnStarted = handler;
	}
	
	/**
	 * Handlers accumulate rather than replace. The list is created on first use, so an animation
	 * with none costs no list.
	 */
	public void setOnAnimationFinished(final TrackableAnimationGenericHandler handler) {
		if (listHandlersOnFinished == null) {
			listHandlersOnFinished = new ArrayList<>();
		}
		
		listHandlersOnFinished.add(handler);
	}
	
	public TrackableAnimationGenericHandler getOnAnimationStartedHandler() {
		return this.handlerOnStarted;
	}
	
	@Override
	public void play() {
        AnimationTracker.addRunningAnimation(this);
        
        if (this.handlerOnStarted != null) {
            this.handlerOnStarted.handle();
        }
        
        super.play();
	}
	
	@Override
	public void stop() {
		AnimationTracker.removeRunningAnimation(this);
		super.stop();
	}
	
	/**
	 * Sets the duration of a full animation cycle. Respects the animation speed specified in settings.
	 * @param millis {@link Transition#setCycleDuration(Duration)}
	 */
	public void setCycleDuration(final double millis) {
		// Example: 500 ms at a multiplier of 0.5 gives 250 ms, and at the fast-forward value .01
		// gives 5 ms.
		this.setCycleDuration(Duration.millis(millis * this.getGameSpeedMultiplier()));
	}
	
	/**
	 * Sets the duration of a full animation cycle. Does not take animation speed into account.
	 * @param millis {@link Transition#setCycleDuration(Duration)}
	 */
	public void setStaticCycleDuration(final double millis) {
		// The multiplier only matters when fast-forwarding: then every static duration collapses
		// to 1 ms, otherwise millis is used unchanged.
		this.setCycleDuration(Duration.millis((this.getGameSpeedMultiplier() != GameSpeedController.MULTIPLIER_FAST_FORWARDING) ? millis : 1d));
	}
	
	public void setDelay(final double millis) {
		// While fast-forwarding no delay is set at all, so any delay set earlier stays in place.
		if (this.getGameSpeedMultiplier() == GameSpeedController.MULTIPLIER_FAST_FORWARDING) {
			return;
		}
		
		this.setDelay(Duration.millis(millis));
	}
	
	private double getGameSpeedMultiplier() {
		// With no current game, timings fall back to an unscaled multiplier of 1.
		return (Game.getCurrentGame() == null) ? 1d : Game.getCurrentGame().getGameSpeedController().getMultiplier();
	}
	
	private void internalOnAnimationFinished(ActionEvent e) {
		// Removal happens before the game check, so the running list stays correct even when
		// handlers and tracker are skipped.
		AnimationTracker.removeRunningAnimation(this);

		//Just exit if no game is running.
		if (Game.getCurrentGame() == null) {
			return;
		}
		
		if (this.listHandlersOnFinished != null) {
			this.listHandlersOnFinished.forEach(handler -> handler.handle());
		}
		
		if (this.tracker != null) {
			this.tracker.countFinished(this);
		}
	}
	
	public void setAnimationTracker(final AnimationTracker tracker) {
		this.tracker = tracker;
	}
}
