package open.batoru.game;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import open.batoru.data.CardConst;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.EnerColor;
import open.batoru.game._3d.Group3D;
import open.batoru.game.animations.AnimationEnerColorSelect;

/**
 * The colours an ener card may pay, shown on the card's visible strip while a cost is paid. It is
 * a child of the card, so it lives in the card's frame (the card lies turned -90 degrees in the ener
 * zone, and the strip left uncovered by the next card is at local +X).
 */
public class FieldZoneEnerGroup extends Group3D {

    private final Card3D source;
    private final double enerColorSize;
    private final List<EnerColor> listEnerColors = new ArrayList<>();
    private EnerColor selectedEnerColor;

    public FieldZoneEnerGroup(Card3D source) {
        this.source = source;
        // Sized from the current spacing of the ener zone, so each colour fits its strip. The first
        // colour sits in the strip's corner, in front of the card, and the others step along -Y.
        enerColorSize = ((ZoneEner) source.getOwnerZone()).calculateSpacing(1, 0) * FieldConst.FIELD_ZONE_ENER_COLORCOST_SIZE_RATIO;
        setTranslate((FieldConst.FIELD_CARD_WIDTH - enerColorSize) / 2, (FieldConst.FIELD_CARD_HEIGHT - enerColorSize) / 2, -12);
    }

    public Card3D getSourceCard3D() {
        return source;
    }

    public void addEnerColor(CardConst.CardColor color) {
        EnerColor enerColor = new EnerColor(this, color, listEnerColors.size());
        listEnerColors.add(enerColor);
        getChildren().add(enerColor);
    }

    public List<EnerColor> getEnerColorsList() {
        return listEnerColors;
    }

    public EnerColor getSelectedEnerColor() {
        return selectedEnerColor;
    }

    /**
     * Selects the colour, or clears the selection when it is the selected one.
     */
    public void toggleSelect(EnerColor enerColor) {
        boolean select = selectedEnerColor != enerColor;
        selectedEnerColor = select ? enerColor : null;
        enerColor.getMaterial().setDiffuseColor(select ? Color.WHITE : Color.SILVER);
        new AnimationEnerColorSelect(source, enerColor, select).play();
    }

    public double getEnerColorSize() {
        return enerColorSize;
    }

}
