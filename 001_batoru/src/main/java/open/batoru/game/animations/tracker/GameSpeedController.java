/*
 * Resolves the per-game animation speed multiplier: the sentinel -1 defers to the animation speed
 * in the settings, and any other value set here is returned as it is.
 */
package open.batoru.game.animations.tracker;

import open.batoru.Main;

public class GameSpeedController {
	private double multiplier = MULTIPLIER_GET_FROM_SETTINGS;
	
	public static final double MULTIPLIER_GET_FROM_SETTINGS = -1d; 
	public static final double MULTIPLIER_FAST_FORWARDING = .01d;
	
	public double getMultiplier() {
		return (multiplier == MULTIPLIER_GET_FROM_SETTINGS) ? Main.getSettings().getAnimationSpeed() : multiplier;
	}
	
	public void setMultiplier(double multiplier) {
		this.multiplier = multiplier;
	}
}
