/*
 * Builds a bond marker made of a border plane with a portrait cropped from a card image and a
 * heart icon layered in front of it. The whole group is tilted, raised and scaled, and hovering
 * the portrait shows that card in the field overlay's preview. The portrait comes from
 * snapshotting an ImageView of the cached card image through a viewport. That viewport rectangle
 * is chosen by the image set's mask type, and the snapshot is written into a 99x95 image that
 * matches the portrait plane.
 */
package open.batoru.game;

import javafx.geometry.Rectangle2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;

import open.batoru.Main;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardLoader;
import open.batoru.game._3d.Plane;
import open.batoru.ui.UI;

public class FieldZoneBond extends Plane {
    private static final Image TEXTURE_BOND_BORDER = new Image("file:images/textures/gfx/bonds/border.png");
    private static final Image TEXTURE_BOND_HEART = new Image("file:images/textures/gfx/bonds/heart.png");
    /**
     * The four areas share a 200x180 size and differ only in origin, so each mask type simply
     * shifts where the crop starts.
     */
    private static final Rectangle2D PORTRAIT_AREA = new Rectangle2D(33, 23, 200, 180);
    private static final Rectangle2D PORTRAIT_AREA_OFFSET_LEFT = new Rectangle2D(13, 23, 200, 180);
    private static final Rectangle2D PORTRAIT_AREA_OFFSET_RIGHT = new Rectangle2D(73, 23, 200, 180);
    private static final Rectangle2D PORTRAIT_AREA_OFFSET_CENTER_RIGHT = new Rectangle2D(73, 43, 200, 180);

    public FieldZoneBond(String imageSet) {
        super(105, 128, TEXTURE_BOND_BORDER, Plane.TextureTrimMode.LOWER_EDGE);
        setTransZ(-80);
        // A 60 degree tilt about X and a Z of -80 stand the marker up above the zone.
        setRotateX(60);

        Plane portrait = new Plane(99, 95, getPortraitImage(imageSet));
        portrait.setTransY(-12);
        // Increasing negative Z stacks the layers, with the portrait at -2 sitting over the border
        // and the heart at -4 sitting over both.
        portrait.setTransZ(-2);
        portrait.setOnMouseEntered(e -> UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(imageSet));
        Plane heart = new Plane(50, 45, TEXTURE_BOND_HEART, Plane.TextureTrimMode.LOWER_EDGE);
        heart.setTransX(45);
        heart.setTransY(-50);
        heart.setTransZ(-4);

        this.getChildren().addAll(portrait, heart);
        // Scaling is applied after the children are added and covers the whole group.
        setScale(1.2);
        // The heart overlaps the portrait's upper-right corner, so making it mouse-transparent
        // lets hovering there still reach the portrait.
        heart.setMouseTransparent(true);
    }

    private Image getPortraitImage(String imageSet) {
        ImageView cardImage = new ImageView(Main.getImageCache().getCardImage(imageSet));
        // The view always shows the whole card, so the snapshot viewport below, chosen by mask
        // type, is read in full card image coordinates.
        cardImage.setViewport(null);
        SnapshotParameters snapshotParams = new SnapshotParameters();

        // Any mask type other than the three offset types falls back to the default area starting
        // at 33,23.
        if (CardLoader.getImageSetMaskType(imageSet) == CardDataImageSet.MaskType.PORTRAIT_OFFSET_LEFT) {
            snapshotParams.setViewport(PORTRAIT_AREA_OFFSET_LEFT);
        } else if (CardLoader.getImageSetMaskType(imageSet) == CardDataImageSet.MaskType.PORTRAIT_OFFSET_RIGHT) {
            snapshotParams.setViewport(PORTRAIT_AREA_OFFSET_RIGHT);
        } else if (CardLoader.getImageSetMaskType(imageSet) == CardDataImageSet.MaskType.PORTRAIT_OFFSET_CENTER_RIGHT) {
            snapshotParams.setViewport(PORTRAIT_AREA_OFFSET_CENTER_RIGHT);
        } else {
            snapshotParams.setViewport(PORTRAIT_AREA);
        }

        WritableImage writableImage = new WritableImage(99, 95);
        cardImage.snapshot(snapshotParams, writableImage);
        return writableImage;
    }
}
