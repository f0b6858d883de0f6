/*
 * A single-pick catalog for the bond choice in which cards whose image set the bottom player
 * already has a bond with are dimmed, overlaid with a half-size bond icon and left without mouse
 * handlers.
 */
package open.batoru.game.overlay.window;

import java.util.function.Supplier;

import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;

import open.batoru.Main;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class OverlayWindowCardCatalogBond extends OverlayWindowCardCatalog {

    public OverlayWindowCardCatalogBond() {
        super(LanguageParser.getString("UI_GAME_WINDOW_BOND_TITLE"), "", 1);
    }

    @Override
    protected Node getCardImageNode(String imageSet, Supplier<ImageView> imageViewSupplier) {
        if (! UI.getTabGame().getFieldScene().getGameField().getBottomPlayerField().getData().hasStudentBond(imageSet)) {
            return super.getCardImageNode(imageSet, imageViewSupplier);
        }

        // Lowering the opacity of the parent's own image makes the parent skip installing hover
        // and click handlers, so these cards are shown but cannot be picked.
        ImageView cardImage = imageViewSupplier.get();
        cardImage.setOpacity(0.75);
        StackPane containerImage = new StackPane();
        ImageView iconBond = new ImageView(Main.getImageCache().getBondIcon());
        iconBond.setScaleX(0.5);
        iconBond.setScaleY(0.5);
        containerImage.getChildren().addAll(cardImage, iconBond);
        return containerImage;
    }
}
