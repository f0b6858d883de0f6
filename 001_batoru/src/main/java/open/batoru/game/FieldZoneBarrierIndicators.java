/*
 * Keeps one reference-counted indicator and one wall effect for each barrier type in use. The
 * first add for a type creates the effect for the zone owner at the life cloth location, attaches
 * it, and adds an indicator oriented for the flip state. Every add then raises that indicator's
 * count. When a remove brings the count to zero, the effect is detached and both map entries and
 * the indicator node are dropped.
 */
package open.batoru.game;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.paint.Color;

import open.batoru.core.gameplay.GameConst;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.ZoneBarrierIndicator;
import open.batoru.game.gfx.GFXZoneWall;

/**
 * Indicates that zone wall barrier is currently active. It ONLY handles the rendering indicator
 * in an instance Zone. It DOES NOT control the actual barrier in Rule Check.
 */
public class FieldZoneBarrierIndicators extends Group3D {
    public enum BarrierType {
        LRIG(Color.rgb(0, 128, 128), "LRIG"),
        SIGNI(Color.rgb(255, 85, 85), "SIGNI");

        private final Color color;
        private final String texture;

        BarrierType(Color color, String texture) {
            this.color = color;
            this.texture = texture;
        }

        public Color getColor() {
            return color;
        }

        public String getTexture() {
            return texture;
        }
    }

    /**
     * Both maps are keyed by barrier type and are kept in step, so a type is present in one
     * exactly when it is present in the other.
     */
    private final Map<BarrierType, ZoneBarrierIndicator> mapIndicators = new HashMap<>();
    private final Map<BarrierType, GFXZoneWall> mapGFX = new EnumMap<>(BarrierType.class);

    /**
     * The flip state is read once from Zone when this object is created, and later changes to it
     * do not affect this instance.
     */
    private final boolean isFlipped = Zone.getShouldFlip();

    public void addIndicator(BarrierType barrierType) {
        // Only instantiate if it isn't in the map
        if (!mapIndicators.containsKey(barrierType)) {
            // Create indicator GFX
            GFXZoneWall gfx = new GFXZoneWall(Zone.getZoneOwner(isFlipped), GameConst.CardLocation.LIFE_CLOTH, barrierType.getTexture());
            mapGFX.put(barrierType, gfx);
            gfx.onAttached();

            // Add to the map
            ZoneBarrierIndicator indicator = getZoneBarrierIndicator(barrierType);
            mapIndicators.put(barrierType, indicator);
            getChildren().add(indicator);
        }
        // The count goes up on every call, including the call that created the indicator.
        mapIndicators.get(barrierType).add();
    }

    private ZoneBarrierIndicator getZoneBarrierIndicator(BarrierType barrierType) {
        ZoneBarrierIndicator indicator = new ZoneBarrierIndicator(barrierType);

        // The flipped side turns the indicator 90 degrees about X and 180 about Z. SIGNI
        // indicators are moved 85 units along Z when flipped and along X otherwise, which keeps
        // them apart from the LRIG indicator.
        if (isFlipped) {
            indicator.setRotateX(90);
            indicator.setRotateZ(180);
            if (barrierType == BarrierType.SIGNI) {
                indicator.setTransZ(-85);
            }
        } else {
            if (barrierType == BarrierType.SIGNI) {
                indicator.setTransX(85);
            }
        }

        return indicator;
    }

    public void removeIndicator(BarrierType barrierType) {
        // A type with no indicator is ignored. Teardown happens only when remove() on the
        // indicator returns 0.
        if (mapIndicators.get(barrierType) != null && mapIndicators.get(barrierType).remove() == 0) {
            mapGFX.get(barrierType).onDetached();
            mapGFX.remove(barrierType);

            getChildren().remove(mapIndicators.get(barrierType));
            mapIndicators.remove(barrierType);
        }
    }
}
