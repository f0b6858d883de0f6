/*
 * Draws a zone's cards as a stack on a textured plane mesh placed at the given coordinates, with
 * each stack position four units further along negative Z. Hovering the mesh installs the
 * highlighter of the player field that matches this zone's flip state, and clicking anywhere on
 * the zone's node goes to the current game's player control. After a card is added or removed, the
 * rearrange step records where each shifted card starts and how far it must move. It then installs
 * an interpolation handler that slides those cards as the fraction runs from 0 to 1.
 */
package open.batoru.game;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Plane;
import open.batoru.game._3d.Vector3D;
import open.batoru.game.animations.AnimationTexturedMeshFlash;
import open.batoru.ui.UI;

public abstract class FieldZone extends Zone implements TargetFilter.Targetable {
    private Color defaultColor = Color.WHITE;
    private AnimationTexturedMeshFlash aniFlash;
    private final Plane zoneMesh;

    public FieldZone(double x, double y, int width, int height, ZoneType zoneType) {
        super(width, height);

        // The mesh texture is looked up in the image cache by zone type, so every zone of one type
        // shares the same look.
        zoneMesh = new Plane(width, height, Main.getImageCache().getZoneTextureImage(zoneType));
        getNode().getChildren().addAll(zoneMesh);
        getNode().setTranslate(x, y);
        installMouseEvents();
    }

    private void installMouseEvents() {
        zoneMesh.setOnMouseEntered(e -> installZoneHighlighter());
        zoneMesh.setOnMouseExited(e -> uninstallZoneHighlighter());
        // The click handler sits on the whole node rather than the mesh, so clicks on any child of
        // that node also reach the player control.
        getNode().setOnMouseClicked(e -> Game.getCurrentGame().getPlayerControl().onZoneClicked(this));
    }

    //============================================================================================================
    // Implementation of Zone.java
    // 1 card represents 4 units here.
    @Override
    protected Vector3D getCardOriginOffset(int i) {
        // Index 0 sits at Z 0 and index 3 at Z -12.
        return new Vector3D(0, 0, -i * 4);
    }

    @Override
    public void prepareRearrangeAnimation(OnRearrangeAnimationInterpolateHandler.RearrangeType rearrangeType, ZonePosition addPosition) {
        // Nothing needs to move when no index was recorded, when the zone is empty, or when the
        // modified index equals the card count, because no card follows it.
        if (getLastModifiedIndex() == -1 || getZoneCardList().isEmpty() || getLastModifiedIndex() == getTotalCards()) {
            return;
        }

        // A card added at the bottom pushes every card from the modified index one slot further.
        // With offset 1, the card at index 2 targets Z -12 instead of -8.
        int offset = rearrangeType == OnRearrangeAnimationInterpolateHandler.RearrangeType.CARD_ADDED
                && addPosition == ZonePosition.BOTTOM ? 1 : 0;
        List<RearrangeAnimationData> listData = new ArrayList<>();
        for (int i = getLastModifiedIndex(); i < getTotalCards(); i++) {
            Card3D card3D = getZoneCardList().get(i);
            double start = card3D.getTransZ();
            double end = getCardOriginOffset(i + offset).getZ();
            double diff = start - end;
            // Cards already at their target are left out, so the handler only touches cards that
            // actually move.
            if (diff != 0) {
                listData.add(new RearrangeAnimationData(card3D, start, diff));
            }
        }

        // At frac 0 each card stays at its start and at frac 1 it reaches start minus diff, which
        // is its target. A card going from -8 to -12 has diff 4 and sits at -10 when frac is 0.5.
        setOnRearrangeAnimationInterpolate(frac -> listData.forEach(data -> {
            data.card3D().setTransZ(
                    data.start() - data.diff() * frac
            );
        }));
    }

    public final Plane getZoneMesh() {
        return zoneMesh;
    }

    public void setDefaultColor(Color color) {
        this.defaultColor = color;
        // The new color is applied to the material at once and is also the base color that later
        // flashes return to.
        zoneMesh.getMaterial().setDiffuseColor(color);
    }

    public Color getDefaultColor() {
        return defaultColor;
    }

    public void flashZoneMesh(Color color) {
        // Any running flash is stopped first so two animations never fight over the mesh color.
        if (aniFlash != null) {
            aniFlash.stop();
        }
        aniFlash = new AnimationTexturedMeshFlash(zoneMesh, defaultColor, color, true);
        aniFlash.play();
    }

    public void installZoneHighlighter() {
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByZoneFlip(isFlipped())
                .getZoneHighlighter().install(this);
    }

    public void uninstallZoneHighlighter() {
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByZoneFlip(isFlipped())
                .getZoneHighlighter().uninstall();
    }

    /**
     * A hidden zone never counts as occupied, and a visible zone counts only when its top card is
     * face up on the field.
     */
    public static boolean isOccupied(FieldZone zone) {
        return zone.getNode().isVisible() && Card3D.isFaceUpOnField(zone.getTopCard());
    }

    public enum ZoneType {
        SIGNI, CHEER, LRIG, DECK_MAIN, DECK_LRIG, TRASH, TRASH_LRIG, CHECK, LRIG_KEY, KEY, ENER, LIFE_CLOTH
    }
}
