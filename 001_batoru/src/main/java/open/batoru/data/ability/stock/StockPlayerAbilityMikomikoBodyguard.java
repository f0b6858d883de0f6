/*
 * A stock player ability that, at the start of its owner's END phase, runs a discard of one card
 * for that owner and removes itself once that discard yields a card. While the ability is enabled,
 * a graphics overlay sits on the owner's player field: a randomly chosen image with two hands that
 * bob on a looping timeline. The enable and disable callbacks create and tear down that overlay.
 * Their null checks keep a repeated enable from stacking a second overlay and a repeated disable
 * from failing.
 */
package open.batoru.data.ability.stock;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.image.Image;
import javafx.util.Duration;

import open.batoru.UtilRandom;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.AutoAbility;
import open.batoru.data.ability.CardAbilities;
import open.batoru.game._3d.Plane;
import open.batoru.game.gfx.GFX;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class StockPlayerAbilityMikomikoBodyguard extends StockAbility {
	
	/**
	 * The overlay for the current enable period; it is non-null only between an enable and the
	 * next disable callback.
	 */
	private GFXMikomikoBodyguard gfx;
	
	public StockPlayerAbilityMikomikoBodyguard() {
		// The ability listens to every PHASE_START event; onAutoEffCond narrows it to the owner's
		// END phase.
		AutoAbility ability = new AutoAbility(GameConst.GameEventId.PHASE_START, this::onAutoEff);
		ability.setCondition(this::onAutoEffCond);
		this.setAbility(ability);
		this.setAbilityDescription(LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_MIKOMIKO_BODYGUARD"));
		
		// Without this guard, a second enable would attach a second overlay, and the first could
		// then never be removed.
		ability.setOnAbilityEnabled((cardIndex) -> {
			if (gfx != null) return;
			gfx = new GFXMikomikoBodyguard(this.getAbility().getSourceAttachPlayerRole());
			gfx.onAttached();
		});
		
		ability.setOnAbilityDisabled((cardIndex) -> {
			if (gfx == null) return;
			gfx.onDetached();
			// Clearing the field lets a later enable build a fresh overlay, and it makes a
			// repeated disable return early.
			gfx = null;
		});
	}
	
	/**
	 * Both checks must pass. For example, the opponent's END phase, or the owner's turn in any
	 * other phase, gives BAD.
	 */
	private AbilityCondition.ConditionState onAutoEffCond() {
		return CardAbilities.getTurnPlayer() == this.getAbility().getSourceAttachPlayerRole() &&
				CardAbilities.getCurrentPhase() == GameConst.GamePhase.END ? AbilityCondition.ConditionState.OK: AbilityCondition.ConditionState.BAD;
	}
	
	private void onAutoEff(CardIndex caller) {
		// The discard of 1 is run through the indexed instance of the top card in the owner's LRIG
		// zone, and its result is read with get(). This assumes the LRIG zone has a top card.
		CardIndex cardIndex = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(this.getAbility().getSourceAttachPlayerRole()).getLRIGZone().getTopCard().getCardIndex().getIndexedInstance().discard(this.getAbility().getSourceAttachPlayerRole(), 1).get();
		// When no card comes back, the ability stays and fires again at the owner's next END
		// phase.
		if (cardIndex != null) CardAbilities.removePlayerAbility(this.getAbility());
	}
	
	
	/**
	 * Overlay graphics; onAttached must run before onDetached, because onDetached stops the
	 * timeline that onAttached creates.
	 */
	private static class GFXMikomikoBodyguard extends GFX {
		
		private Plane plane;
		private Plane planeHandLeft;
		private Plane planeHandRight;
		/**
		 * Picks the player field that the overlay is added to and removed from.
		 */
		private final Game.GamePlayerRole rolePlayer;
		
		public GFXMikomikoBodyguard(Game.GamePlayerRole rolePlayer) {
			this.rolePlayer = rolePlayer;
		}
		
		@Override
		public void onAttached() {
			// The number from UtilRandom.get(1, 2) is used as the image file suffix.
			this.plane = new Plane(163, 128, new Image("file:images/textures/gfx/mikomiko/oshi" + UtilRandom.get(1, 2) + ".png"));
			plane.setMouseTransparent(true);
			// The X position is 349 plus a random roll. For example, a roll of -270 gives 79 and a
			// roll of 720 gives 1069.
			plane.setTransX(349 + UtilRandom.get(-270, 720));
			plane.setTransY(675);
			plane.setTransZ(-40);
			
			// The hands are children of the main plane, so they move with it. The left hand sits
			// 100 to the left.
			this.planeHandLeft = new Plane(64 - 1, 79 - 1, new Image("file:images/textures/gfx/mikomiko/hand_left.png"));
			planeHandLeft.setTransX(-100);
			
			// mirrored copy of the left hand texture
			this.planeHandRight = new Plane(64 - 1, 79 - 1, new Image("file:images/textures/gfx/mikomiko/hand_left.png"));
			// Negating the left X puts the right hand at +100, symmetric about the plane.
			planeHandRight.setTransX(- planeHandLeft.getTransX());
			// These texture coordinates replace the mesh's mapping, so they rely on the vertex
			// order Plane builds.
			planeHandRight.getMesh().getTexCoords().setAll(1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f);
			
			plane.getChildren().addAll(planeHandLeft, planeHandRight);
			// Only the main plane is added to the field; removing it in onDetached also takes the
			// hands away.
			UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getChildren().add(plane);
			this.playAnimation();
		}
		
		@Override
		public void onDetached() {
			// Stopping first ends the indefinite timeline; otherwise it would keep running after
			// the plane leaves the scene.
			timeline.stop();
			UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getChildren().remove(plane);
		}
		
		private Timeline timeline;
		
		private void playAnimation() {
			// The offset is in scene units and the unit is in milliseconds.
			int offset = 20;
			int unit = 1000;
			
			// With DISCRETE interpolation, each hand jumps to its value at each keyframe time.
			// From 1 s to 6 s, the left hand goes -20, 0, +20, 0, -20, +40 and the right hand goes
			// +20, 0, -20, 0, -20, +40. One cycle is 6000 ms.
			timeline = new Timeline(
					new KeyFrame(Duration.millis(0 + unit), new KeyValue(planeHandLeft.translateYProperty(), - offset, Interpolator.DISCRETE)),
					new KeyFrame(Duration.millis(0 + unit), new KeyValue(planeHandRight.translateYProperty(), + offset, Interpolator.DISCRETE)),
					new KeyFrame(Duration.millis(unit + unit), new KeyValue(planeHandLeft.translateYProperty(), 0, Interpolator.DISCRETE)),
					new KeyFrame(Duration.millis(unit + unit), new KeyValue(planeHandRight.translateYProperty(), 0, Interpolator.DISCRETE)),
					new KeyFrame(Duration.millis(2 * unit + unit), new KeyValue(planeHandLeft.translateYProperty(), + offset, Interpolator.DISCRETE)),
					new KeyFrame(Duration.millis(2 * unit + unit), new KeyValue(planeHandRight.translateYProperty(), - offset, Interpolator.DISCRETE)),
					new KeyFrame(Duration.millis(3 * unit + unit), new KeyValue(planeHandLeft.translateYProperty(), 0, Interpolator.DISCRETE)),
					new KeyFrame(Duration.millis(3 * unit + unit), new KeyValue(planeHandRight.translateYProperty(), 0, Interpolator.DISCRETE)),
					new KeyFrame(Duration.millis(4 * unit + unit), new KeyValue(planeHandLeft.translateYProperty(), - offset, Interpolator.DISCRETE)),
					new KeyFrame(Duration.millis(4 * unit + unit), new KeyValue(planeHandRight.translateYProperty(), - offset, Interpolator.DISCRETE)),
					new KeyFrame(Duration.millis(5 * unit + unit), new KeyValue(planeHandLeft.translateYProperty(), 0 + 2 * offset, Interpolator.DISCRETE)),
					new KeyFrame(Duration.millis(5 * unit + unit), new KeyValue(planeHandRight.translateYProperty(), 0 + 2 * offset, Interpolator.DISCRETE))
			);
			// The rate is a roll times 0.1. For example, 8 gives 0.8, stretching a cycle to 7500
			// ms, and 20 gives 2.0, shortening it to 3000 ms.
			this.timeline.setRate(UtilRandom.get(8, 20) * 0.1);
			this.timeline.setCycleCount(Timeline.INDEFINITE);
			this.timeline.play();
		}
	}
	
}
