/*
 * Plays a guard burst on the field overlay, on top of the inherited card flash. A shield image
 * grows from 0.4 to 1.8 times its size, while a white ring expands to radius 280, thins and fades.
 * The pane is added at construction and removed when the animation ends.
 */
package open.batoru.game.animations;

import javafx.scene.CacheHint;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.ui.UI;

public class AnimationFlashGuard extends AnimationFlashEffect
{
	private final StackPane node = new StackPane();
	private final ImageView imageGuard;
	private final Circle circle;
	
	private static final Image IMAGE = new Image("file:images/textures/gfx/guard.png");
	
	public AnimationFlashGuard(CardIndex cardIndex)
	{
		super(cardIndex);
		
		node.setMinSize(250, 349);
		
		imageGuard = new ImageView(IMAGE);
		imageGuard.setCacheHint(CacheHint.SCALE);
		
		circle = new Circle();
		circle.setFill(Color.TRANSPARENT);
		circle.setStroke(Color.WHITE);
		
		// The ring is listed first so that it is drawn beneath the image. The pane ignores the
		// mouse so that it does not block clicks on the field below it.
		node.getChildren().addAll(new Node[]{circle, imageGuard});
		node.setMouseTransparent(true);
		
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
		
		imageGuard.setScaleX(0.40 + frac * 1.4); 
		imageGuard.setScaleY(0.40 + frac * 1.4);
		
		circle.setRadius(frac * 280);
		circle.setOpacity(1 - frac);
		circle.setStrokeWidth(10 - frac * 9);
	}
}
