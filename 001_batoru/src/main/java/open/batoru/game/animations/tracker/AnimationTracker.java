package open.batoru.game.animations.tracker;

import java.util.ArrayList;

import javafx.animation.Transition;

public class AnimationTracker {
	/**
	 * Shared by all trackers. It holds every TrackableAnimation between play() and its finish or
	 * stop, so stopAllRunningAnimations can reach them.
	 */
	private static final ArrayList<Transition> listRunningAnimations = new ArrayList<>();

	private TrackableAnimationGenericHandler handlerAllFinished;
	private TrackableAnimationHandler handlerFinished; //internal use only	
	private int countFinished, countMax;
	
	public AnimationTracker(final int countMax) {
		this.countMax = countMax;
	}
	
	/**
	 * Set the maximum count that give this tracker a state as finished.
	 * @param count
	 */
	public void setMaxCount(final int count) {
		this.countMax = count;
		
		// With a count of zero or less no finish will ever arrive to reach the limit, so the
		// all-finished handler fires right away, but only if it is already set.
		if ((this.handlerAllFinished != null) && (count <= 0)) {
			this.handlerAllFinished.handle();
		}
	}
	
	public int getMaxCount() {
		return countMax;
	}
	
	public int getFinishedCount() {
		return countFinished;
	}
	
	/**
	 * Event on a tracked animation has been finished. Track it.
	 * @param ani the tracked animation that has been finished.
	 */
	protected void countFinished(final TrackableAnimation ani) {
		// Never reset, so reusing a tracker keeps counting from where it left off.
		countFinished++;
		
		// The per-animation handler runs before the all-finished check.
		if (this.handlerFinished != null) {
			this.handlerFinished.handle(ani);
		}
		
		// The check is >=, so the all-finished handler fires again on every finish after countMax
		// is reached, not just once.
		if ((this.handlerAllFinished != null) && (this.countFinished >= this.countMax)) {
			this.handlerAllFinished.handle();
		}
	}
	
	public void setOnTrackerAllFinished(final TrackableAnimationGenericHandler handler) {
		this.handlerAllFinished = handler;
	}
	
	/**
	 * Set a handler on a tracking card animation has been finished.
	 * Used internally by {@link TrackableSequentialTransition}.
	 * @param handler the handler triggered when the animation is finished.
	 */
	public void setOnTrackerFinished(final TrackableAnimationHandler handler) {
		this.handlerFinished = handler;
	}
		
	/**
	 * While set, add and remove do nothing. This is needed because stopping a TrackableAnimation
	 * calls removeRunningAnimation, which would change the list during the forEach below.
	 */
	private static boolean isStopping = false;
	
	public static void addRunningAnimation(final Transition transition) {
		if (!isStopping) {
			listRunningAnimations.add(transition);
		}
	}
	
	public static void removeRunningAnimation(final Transition transition) {
		if (!isStopping) {
			listRunningAnimations.remove(transition);
		}
	}
	
	public static void stopAllRunningAnimations() {
		isStopping = true;
		
		listRunningAnimations.forEach(t -> {
			// Clearing onFinished detaches the finish handler that TrackableAnimation installed,
			// so a stopped transition can no longer advance trackers or run finish handlers.
			t.setOnFinished(null);
			t.stop();
		});
		listRunningAnimations.clear();
		
		isStopping = false;
	}
	
	@FunctionalInterface
	public interface TrackableAnimationGenericHandler {
		void handle();
	}
	
	@FunctionalInterface
	public interface TrackableAnimationHandler {
		void handle(TrackableAnimation animation);
	}
}
