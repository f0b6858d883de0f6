/*
 * The field's background is a large textured plane behind the field. It starts at scale zero, so
 * it is invisible until the first animation. playAnimation either grows it in with the new color,
 * or shrinks it, recolors it and grows it back. Both paths take the same total time.
 */
package open.batoru.game;

import javafx.animation.ScaleTransition;
import javafx.animation.SequentialTransition;
import javafx.util.Duration;

import open.batoru.Main;
import open.batoru.data.CardConst;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Plane;
import open.batoru.game._3d.TexturedMesh;

public class FieldBackground extends Group3D {
	
	private final Plane plane = new Plane(1600, Main.getImageCache().getFieldBackgroundTexture());
	
	public FieldBackground(double x, double y) {
		this.plane.setTranslate(x, y);
		this.getChildren().add(plane);
		this.setTransZ(10);
		// Zero scale hides the plane until a playAnimation with a null old color grows it in.
		plane.getRender().setScaleX(0);
		plane.getRender().setScaleY(0);
		plane.getRender().setScaleZ(0);
	}
	
	public TexturedMesh getMesh() {
		return plane;
	}
	
	public void playAnimation(int duration, CardConst.CardColor oldColor, CardConst.CardColor newColor) {
		// Equal colors do nothing; this includes null to null, which leaves the plane hidden.
		if (oldColor == newColor) return;
		
		if (oldColor == null) {
			// The color is set before the plane grows, so it never shows the old material.
			plane.getMaterial().setDiffuseColor(CardConst.CardColor.utilCardColorToJavaFXColor(newColor, 1.0, 0.5));
			ScaleTransition aniScale = this.newAnimation(duration, 0.0, 1.0);
			aniScale.play();
		} else {
			// shrink, switch the color, then grow back
			SequentialTransition seqAni = new SequentialTransition(
					this.newAnimation(duration * 0.5, 1.0, 0.0),
					this.newAnimation(duration * 0.5, 0.0, 1.0)
			);
			// The color swaps when the shrink half ends, while the plane is at scale zero, so the
			// change is not seen.
			seqAni.getChildren().get(0).setOnFinished((event) ->
					plane.getMaterial().setDiffuseColor(CardConst.CardColor.utilCardColorToJavaFXColor(newColor, 1.0, 0.5))
			);
			seqAni.play();
		}
	}
	
	private ScaleTransition newAnimation(double duration, double scaleFrom, double scaleTo) {
		// The time is duration × 2 × animation speed. For example, a duration of 300 at speed 1.0
		// gives 600 ms. In the color-change path each half gets 150, giving 300 ms each and the
		// same 600 ms total.
		ScaleTransition aniScale = new ScaleTransition(Duration.millis(duration * 2.0D * Main.getSettings().getAnimationSpeed()), plane.getRender());
		aniScale.setFromX(scaleFrom);
		aniScale.setFromY(scaleFrom);
		aniScale.setFromZ(scaleFrom);
		aniScale.setToX(scaleTo);
		aniScale.setToY(scaleTo);
		aniScale.setToZ(scaleTo);
		return aniScale;
	}
	
}
