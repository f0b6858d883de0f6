/*
 * Builds the attack arrow display over a zone from a bit field of attack modifiers and rebuilds it
 * only when the flags differ from the last call. Each rebuild removes the previously cached arrow
 * and decoration planes before it creates new ones from 64x34 textures loaded from image files.
 * The cost sign is handled apart from the flags: the cost-to-attack rule check for a card index
 * decides whether it is shown. Flashing runs a white-to-color animation on every cached mesh.
 */
package open.batoru.game;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Plane;
import open.batoru.game._3d.TexturedMesh;
import open.batoru.game.animations.AnimationTexturedMeshFlash;

/**
 * A {@link Group3D} containing arrow planes.
 *
 */
public class FieldZoneArrow extends Group3D {
    /**
     * Starting at -1 means the constructor's call with 0 is never skipped as unchanged, so the
     * default arrow always gets built.
     */
    private int oldAttackModifierFlags = -1;
    /**
     * Holds every plane a flag update adds, so the next update can remove them all. The cost sign
     * is kept outside this list, so it survives rebuilds and is never flashed.
     */
    private final List<TexturedMesh> cacheArrowMeshes = new ArrayList<>();
    private Plane decoCost;

    public FieldZoneArrow() {
        updateAttackModifierFlags(0);
        // Mouse transparency lets clicks fall through the arrows to the zone underneath.
        setMouseTransparent(true);
    }

    /**
     * Updates the flags for this instance to answer if this arrow should be shown.
     */
    public final void updateAttackModifierFlags(int flagsAttackModifier) {
        if (oldAttackModifierFlags == flagsAttackModifier) {
            return;
        }
        oldAttackModifierFlags = flagsAttackModifier;

        // Clear cached meshes.
        for (TexturedMesh mesh : cacheArrowMeshes) {
            getChildren().remove(mesh);
        }
        cacheArrowMeshes.clear();

        // Flag 1: no arrows are shown.
        if ((flagsAttackModifier & 1) != 0) {
            return;
        }

        // The first arrow stays at X 0 unless flag 4 or 8 spreads the arrows.
        Plane arrow1 = newArrow(flagsAttackModifier);
        getChildren().add(arrow1);
        cacheArrowMeshes.add(arrow1);

        Plane deco1 = null;
        Plane deco2 = null;

        // Flag 0x10: add "forced" decorations on both sides.
        if ((flagsAttackModifier & 0x10) != 0) {
            deco1 = newArrowDecoration("forced");
            getChildren().add(deco1);
            cacheArrowMeshes.add(deco1);
            deco1.setTransX(-32);
            deco2 = newArrowDecoration("forced");
            getChildren().add(deco2);
            cacheArrowMeshes.add(deco2);
            deco2.setTransX(32);
        }

        // Flags 4 or 8: a second arrow, spreading the arrows and decorations apart.
        if ((flagsAttackModifier & 4) != 0
                || (flagsAttackModifier & 8) != 0) {
            Plane arrow2 = newArrow(flagsAttackModifier);
            getChildren().add(arrow2);
            cacheArrowMeshes.add(arrow2);

            if (deco1 != null) {
                // With flags 0x10 and 4, the decorations end at -96 and 96 and the arrows at -64
                // and 64.
                deco1.setTransX(deco1.getTransX() - 64);
            }
            arrow1.setTransX(-64);
            arrow2.setTransX(64);
            if (deco2 != null) {
                deco2.setTransX(deco2.getTransX() + 64);
            }
        }
        // Flag 8: a third, centered arrow.
        if ((flagsAttackModifier & 8) != 0) {
            Plane arrow3 = newArrow(flagsAttackModifier);
            getChildren().add(arrow3);
            cacheArrowMeshes.add(arrow3);
        }
    }

    public final void updateAttackRuleChecks(CardIndex cardIndex) {
        // A null card index clears the cost sign and skips the rule check entirely.
        if (cardIndex == null) {
            if (decoCost != null) {
                getChildren().remove(decoCost);
                decoCost = null;
            }
            return;
        }

        // The rule check result is cast to AbilityCost. The sign is added only when it is absent
        // and the cost list is non-empty, and it is removed only when it is present and the list
        // is empty. Repeated calls therefore never stack duplicate signs.
        if (decoCost == null && !((AbilityCost) cardIndex.getIndexedInstance().getRCRegistry()
                .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.COST_TO_ATTACK).check(cardIndex)).getSourceCostList()
                .getSourceDataCostLists().isEmpty()) {
            // Show cost sign if attacking has a cost.
            decoCost = newArrowDecoration("cost");
            decoCost.setTransZ(-1); // Shift upwards a bit to show cost sign above the arrow.
            getChildren().add(decoCost);
        } else if (decoCost != null && ((AbilityCost) cardIndex.getIndexedInstance().getRCRegistry()
                .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.COST_TO_ATTACK).check(cardIndex)).getSourceCostList()
                .getSourceDataCostLists().isEmpty()) {
            getChildren().remove(decoCost);
            decoCost = null;
        }
    }

    private Plane newArrow(int flagsAttackModifier) {
        String image;
        // Bit 2 switches every arrow built in this update to the direct texture.
        if ((flagsAttackModifier & 2) != 0) {
            image = "direct";
        } else {
            image = "default";
        }

        return newArrow(image);
    }

    private Plane newArrow(String image) {
        // A null name yields an untextured plane. Arrows are trimmed at the upper edge, while
        // decorations use the plain constructor.
        return new Plane(64, 34, image != null
                ? new Image("file:images/textures/zones/arrows/" + image + ".png") : null,
                Plane.TextureTrimMode.UPPER_EDGE);
    }

    private Plane newArrowDecoration(String image) {
        return new Plane(64, 34, image != null
                ? new Image("file:images/textures/zones/arrows/deco_" + image + ".png") : null);
    }

    public void flash(Color color) {
        for (TexturedMesh mesh : cacheArrowMeshes) {
            // Each call starts a new flash per mesh with white as the base color and does not stop
            // flashes from earlier calls.
            AnimationTexturedMeshFlash aniFlash = new AnimationTexturedMeshFlash(mesh, Color.WHITE, color, true);
            aniFlash.play();
        }
    }
}
