/*
 * Wipes one card image into another on the field overlay. The new image is revealed from the
 * bottom up, with a soft white band riding the edge between the two images. Both images and the
 * band sit in a 250 by 349 pane with rounded clipping. The pane is added to the overlay at
 * construction and removed when the animation ends.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Rectangle;

import open.batoru.Main;
import open.batoru.game.animations.tracker.TrackableAnimation;
import open.batoru.ui.UI;

public class AnimationFlashGrow extends TrackableAnimation
{
	private final AnchorPane node = new AnchorPane();
	private final ImageView imageNew;
	private final Rectangle separator;
	
	public static final int DURATION = 1000;
	
	public AnimationFlashGrow(String imageSetOld, String imageSetNew)
	{
		setCycleDuration(AnimationFlashGrow.DURATION);
		setInterpolator(Interpolator.LINEAR);
		
		node.setMinSize(250, 349);
		node.setMaxSize(250, 349);
		
		ImageView imageOld = new ImageView(Main.getImageCache().getCardImage(imageSetOld));
		imageNew = new ImageView(Main.getImageCache().getCardImage(imageSetNew));
		
		separator = new Rectangle(250, 60);
		separator.setStyle("-fx-fill: linear-gradient(transparent 0%, white 40%, white 60%, transparent 100%);");
		
		Rectangle clip = new Rectangle(250, 349);
		clip.setArcWidth(26);
		clip.setArcHeight(26);
		node.setClip(clip);
		
		node.getChildren().addAll(new Node[]{imageOld, imageNew, separator});
		
		UI.getTabGame().getFieldSceneOverlay().getNode().getChildren().add(node);
		
		setOnAnimationFinished(() -> UI.getTabGame().getFieldSceneOverlay().getNode().getChildren().remove(node));
	}
	
	protected void interpolate(double frac)
	{
		// Only the bottom strip of the new image, of height 349 times frac, is shown and pinned at
		// that height, so the old image stays visible above it. The 60-pixel band is anchored 30
		// pixels below the edge so that it is centred on it. At frac 0.5 the edge is at y 174.5,
		// and the band spans 144.5 to 204.5.
		double currentHeight = 349 * frac;
		double currentY = 349 - currentHeight;
		
		imageNew.setViewport(new Rectangle2D(0, currentY, 250, currentHeight));
		AnchorPane.setTopAnchor(imageNew, currentY);
		AnchorPane.setBottomAnchor(separator, currentHeight - 30);
	}
}
