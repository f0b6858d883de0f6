/*
 * Reuses the flash overlay but inserts a grayscale copy of the card image behind the colored one.
 * Each frame it clips the colored image with a diagonal edge, so gray replaces color as the band
 * moves. The band is anchored from the bottom instead of the top.
 */
package open.batoru.game.animations;

import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Polygon;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.game._3d.UtilTexture;

public class AnimationFlashEffectNegate extends AnimationFlashEffect {

    private static final double WIDTH = 250;
    private static final double HEIGHT = 349;
    private static final double WIDTH_STEP = 525;
    private static final double HEIGHT_STEP = 732.9;

    public AnimationFlashEffectNegate(CardIndex cardIndex) {
        super(cardIndex);

        final ImageView imageGrey = new ImageView(UtilTexture.grayscale(this.getNodeImage().getImage()));
        imageGrey.setRotate(this.getNodeImage().getRotate());
        // Inserting at the colored image's index pushes the colored image one place up, so it is
        // drawn over the gray copy. The copied rotation keeps both images aligned.
        this.getNode().getChildren().add(this.getNode().getChildren().indexOf(this.getNodeImage()), imageGrey);
    }

    // Unlike the original, instead of moving down, also wipe out the color.
    @Override
    protected void interpolate(double frac) {
        // The same −254 to 524 range as the parent is applied to the bottom anchor.
        AnchorPane.setBottomAnchor(this.getNodeSeparator(), this.getSeparatorStartY() + (this.getSeparatorEndY() * frac));
        // Clip the colored image along a diagonal edge, mirrored when the node is rotated
        if (this.getNode().getRotate() == 0) {
            // At frac 0 the polygon is the full card. At frac 0.5 the edge runs from (250, −17.45)
            // to (−12.5, 349), leaving color only in the upper-left corner.
            this.getNodeImage().setClip(new Polygon(0, 0,
                    WIDTH, 0,
                    WIDTH, HEIGHT - (HEIGHT_STEP * frac),
                    WIDTH - (WIDTH_STEP * frac), HEIGHT,
                    0, HEIGHT));
        }
        else {
            // In the rotated case the edge runs from (250 − 525·frac, 0) to (250, 732.9·frac), so
            // the top-right corner loses its color first.
            this.getNodeImage().setClip(new Polygon(0, 0,
                    WIDTH - (WIDTH_STEP * frac), 0,
                    WIDTH, HEIGHT_STEP * frac,
                    WIDTH, HEIGHT,
                    0, HEIGHT));
        }
    }
}
