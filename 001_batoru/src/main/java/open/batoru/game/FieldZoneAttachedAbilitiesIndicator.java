/*
 * Collects the abilities attached to a zone on a hand-cursor plane that is hidden until it holds
 * at least one ability. Clicking it opens an information window in the field overlay that lists
 * the collected abilities, and the window's confirm button removes it again.
 */
package open.batoru.game;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Cursor;

import open.batoru.Main;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.ability.Ability;
import open.batoru.game._3d.Plane;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.game.overlay.window.OverlayWindowAbilityInfo;

public class FieldZoneAttachedAbilitiesIndicator extends Plane {
    private final List<Ability> listAbilities = new ArrayList<>();

    public FieldZoneAttachedAbilitiesIndicator() {
        super(72, Main.getImageCache().getBorderTextureImage(TargetFilter.TargetHint.ACTIVATE));
        this.setCursor(Cursor.HAND);
        this.setPickOnBounds(true);
        this.setOnMouseClicked(e -> {
            OverlayWindowAbilityInfo window = new OverlayWindowAbilityInfo(listAbilities);
            // The alias is built from this indicator's string form, so each indicator gives its
            // windows a distinct alias.
            window.setAlias("view" + this);
            window.setIsInformationWindow();
            OverlayWindow.addToFieldOverlay(window);
            window.getConfirmButton().setOnAction(actionEvent -> OverlayWindow.removeFromFieldOverlay(window));
        });

        this.setVisible(false);
    }

    public void addAbility(Ability ability) {
        // A duplicate ability is ignored, so the list never holds the same ability twice.
        if (listAbilities.contains(ability)) {
            return;
        }

        listAbilities.add(ability);
        // A size of 1 means this add made the list non-empty, which is the only moment the plane
        // needs to appear.
        if (listAbilities.size() == 1) {
            this.setVisible(true);
        }
    }

    public void removeAbility(Ability ability) {
        // The plane hides only when an ability was actually removed and the list is now empty.
        if (listAbilities.remove(ability) && listAbilities.isEmpty()) {
            this.setVisible(false);
        }
    }
}
