/*
 * Builds a 250×349 card-shaped overlay that shows a card's image with a white gradient band
 * sweeping across it over one second, and updates the overlay's card preview. The constructor does
 * all the setup and adds the node to the field overlay at once, so the image shows before play.
 * The finish handler removes the node. The getters expose the image, band and node to subclasses.
 */
package open.batoru.game.animations;

import javafx.animation.Interpolator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Rectangle;

import open.batoru.Main;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.CardConst;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardLoader;
import open.batoru.game.animations.tracker.TrackableAnimation;
import open.batoru.ui.UI;

public class AnimationFlashEffect extends TrackableAnimation {

    private final AnchorPane node;
    private final ImageView image;
    private final Rectangle separator;
    private final int separatorStartY;
    private final int separatorEndY;
    public static final int DURATION = 1000;

    public AnimationFlashEffect(CardIndex cardIndex) {
        super();
        this.node = new AnchorPane();

        setCycleDuration(DURATION);
        setInterpolator(Interpolator.LINEAR);

        // Main display node container
        node.setMinSize(250, 349);
        node.setMaxSize(250, 349);

        image = new ImageView(Main.getImageCache().getCardImage(cardIndex.getImageSet()));
        // The band is 500 wide, twice the card width; with a left anchor of −125 it spans −125 to
        // 375, so it still crosses the card when tilted.
        separator = new Rectangle(500, 80);
        separatorStartY = -254;
        separatorEndY = 778;

        // Rotate bandwith appropriately
        if (cardIndex.getCardReference() != null &&
                (CardConst.CardType.isCardInHorizontalOrientation(cardIndex.getCardReference().getType()) ||
                        CardLoader.getImageSetMaskType(cardIndex.getImageSet()) == CardDataImageSet.MaskType.VERTICAL)) {
            // For horizontal card types or vertical-mask images, the node turns −90, the image
            // turns −180, and the band tilts at 54 instead of −54.
            separator.setRotate(54);
            image.setRotate(-180);
            node.setRotate(-90);
        }
        else {
            separator.setRotate(-54);
        }

        separator.setStyle("-fx-fill: linear-gradient(transparent 0%, white 40%, white 60%, transparent 100%);");

        // Main clip of the bandwidth
        final Rectangle clip = new Rectangle(250, 349);
        // The clip's rounded corners cut the image and band to a card outline.
        clip.setArcWidth(26);
        clip.setArcHeight(26);
        node.setClip(clip);

        // Fire off the display
        node.getChildren().addAll(image, separator);
        AnchorPane.setLeftAnchor(separator, -125d);
        // The node is added here in the constructor, not in play.
        UI.getTabGame().getFieldSceneOverlay().getNode().getChildren().add(node);
        UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex);
        // Remove self when finished.
        setOnAnimationFinished(() -> UI.getTabGame().getFieldSceneOverlay().getNode().getChildren().remove(node));
    }

    @Override
    protected void interpolate(double frac) {
        // separatorEndY is added as an offset. The top anchor runs from −254 at frac 0 to −254 +
        // 778 = 524 at frac 1. The 80-high band therefore starts fully above the 349-high card and
        // ends below it.
        AnchorPane.setTopAnchor(separator, separatorStartY + (separatorEndY * frac));
    }

    public final int getSeparatorStartY() {
        return separatorStartY;
    }

    public final int getSeparatorEndY() {
        return separatorEndY;
    }

    public final ImageView getNodeImage() {
        return image;
    }

    public final Rectangle getNodeSeparator() {
        return separator;
    }

    public final AnchorPane getNode() {
        return node;
    }
}
