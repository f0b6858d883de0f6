/*
 * Plays groups of TrackableAnimations as chains, with several chains able to run side by side.
 * Each chain can be held back until a given number of tracked animations have finished. play()
 * starts every undelayed chain head and takes over the tracker's per-animation finish handler.
 * Each finish then advances the chain that owns the animation or starts a waiting chain.
 * Animations only advance a chain if they were given the same AnimationTracker, since that
 * tracker's count is what reports their finish.
 */
package open.batoru.game.animations.tracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TrackableSequentialTransition {
	private final List<ParallelStream> parallelStreams; 
	private final AnimationTracker tracker;
	private int countFinished;
	
	private AnimationTracker.TrackableAnimationHandler handlerFinished;
	
	public TrackableSequentialTransition(final AnimationTracker tracker) {
		this(tracker, 1);
	}
	
	public TrackableSequentialTransition(final AnimationTracker tracker, final int parallelStreams) {
		this.tracker = tracker;
		this.parallelStreams = new ArrayList<>(parallelStreams);
		for (int i = 0; i < parallelStreams; i++) {
			// Every chain starts with delay 0, meaning it begins at once when played.
			this.parallelStreams.add(new ParallelStream(0));
		}
	}
	
	public List<TrackableAnimation> getAnimationList() {
		return getAnimationList(0);
	}
	
	/**
	 * Get a parallel stream.
	 * @param streamId the stream id.
	 * @return the stream. null if unknown stream id.
	 */
	public List<TrackableAnimation> getAnimationList(final int streamId) {
		// Out-of-range ids give null rather than throwing. The returned list is the live chain, so
		// callers fill it directly.
		return ((streamId >= 0) && (streamId < parallelStreams.size())) ?
				this.parallelStreams.get(streamId).getAnimations() :
				null;
	}
	
	public void setParallelStreamDelay(final int streamId, final int delaySteps) {
		if ((streamId >= 0) && (streamId < parallelStreams.size())) {
			this.parallelStreams.get(streamId).setDelay(delaySteps);
		}
	}
	
	public void play() {
		// Only the first chain is checked. A call with an empty first chain starts nothing.
		if (this.parallelStreams.getFirst().getAnimations().isEmpty()) {
			//Not possible to wait for the completion of non existent animations
			return;
		}
				
		// This replaces any finish handler already on the tracker, so one tracker drives one
		// sequence at a time.
		this.tracker.setOnTrackerFinished(ani -> {
			countFinished++;
			
			//Start delayed animations too.
			final Iterator<ParallelStream> iterator = this.parallelStreams.listIterator();
			while (iterator.hasNext()) {
				final ParallelStream stream = iterator.next();
				
				// Example: a chain with delay 2 starts its head when the second tracked animation
				// finishes. A delay of 0 never matches, because the count is already 1 at the
				// first finish.
				if (stream.getDelay() == countFinished) {
					stream.getAnimations().getFirst().play();
				} else if (stream.getAnimations().contains(ani)) {
					if (this.handlerFinished != null) {
						this.handlerFinished.handle(ani);
					}
					
					// The finished animation is taken to be the chain's head, since each chain
					// plays only its head.
					stream.getAnimations().removeFirst();
					
					if (!stream.getAnimations().isEmpty()) {
						stream.getAnimations().getFirst().play();
					} else {
						//Memory cleanup.
						iterator.remove();
					}
				}
			}
		});

		for (final ParallelStream stream : this.parallelStreams) {
			// Chains with a positive delay wait for the handler above to start them.
			if ((stream.getDelay() <= 0) && (!stream.getAnimations().isEmpty())) {
				stream.getAnimations().getFirst().play();
			}
		}
	}
	
	public void setOnTrackerFinished(final AnimationTracker.TrackableAnimationHandler handler) {
		this.handlerFinished = handler;
	}
	
	private static class ParallelStream {
		private final LinkedList<TrackableAnimation> animations = new LinkedList<>();
		private int delay;
		
		public ParallelStream(final int delay) { 
			this.delay = delay;
		}
		
		public LinkedList<TrackableAnimation> getAnimations() {
			return animations;
		}
		
		public int getDelay() {
			return delay;
		}
		
		public void setDelay(final int delaySteps) {
			this.delay = delaySteps;
		}
	}
}
