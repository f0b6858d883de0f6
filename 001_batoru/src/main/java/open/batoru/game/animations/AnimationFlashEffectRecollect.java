/*
 * Shows a semi-transparent hourglass image on the field overlay. The hourglass turns half a
 * revolution while the inherited flash effect plays on the given card. The image pane is added to
 * the overlay when the animation is built and is removed again when the animation finishes.
 */
package open.batoru.game.animations;

import javafx.scene.CacheHint;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.ui.UI;

public class AnimationFlashEffectRecollect extends AnimationFlashEffect
{
	private static final Image IMAGE = new Image("file:images/textures/gfx/recollect.png");
	
	private final StackPane node = new StackPane();
	private final ImageView imageHourglass;
	
	public AnimationFlashEffectRecollect(CardIndex cardIndex)
	{
		super(cardIndex);
		
		node.setMinSize(250, 349);
		
		imageHourglass = new ImageView(IMAGE);
		imageHourglass.setCacheHint(CacheHint.ROTATE);
		imageHourglass.setOpacity(0.8);
		node.getChildren().add(imageHourglass);
		
		UI.getTabGame().getFieldSceneOverlay().getNode().getChildren().add(node);
		
		setOnAnimationFinished(() -> UI.getTabGame().getFieldSceneOverlay().getNode().getChildren().remove(node));
	}

	/**
	 * @see javafx.animation.Transition#interpolate(double)
	 */
	@Override
	protected void interpolate(double frac)
	{
		super.interpolate(frac);
		
		// The hourglass turns half a revolution over the animation: frac 0.5 gives 90 degrees and
		// frac 1 gives 180.
		imageHourglass.setRotate(frac * 180);
	}
}
