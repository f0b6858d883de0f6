/*
 * Shows the grow dialog: a mandatory ener payment with a single cost string, showing the current
 * card and, when given, the new card overlapping it. A separate skip button is added, labelled
 * cancel when the new card's primary type is LRIG_ASSIST.
 */
package open.batoru.game.overlay.window;

import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.image.ImageView;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.CardConst;
import open.batoru.data.DataTable;
import open.batoru.game.FieldZoneEnerGroup;
import open.batoru.parsers.LanguageParser;

public class OverlayWindowGrow extends OverlayWindowEnerCost {
    private final Button buttonSkip;

    public OverlayWindowGrow(String title, String description, List<FieldZoneEnerGroup> listEnerGroups, String costString, CardIndex cardIndexOld, CardIndex cardIndexNew) {
        super(title, description, listEnerGroups, new DataTable<>(costString), cardIndexOld, true);

        if (cardIndexNew != null) {
            // Negative spacing pulls the new card's image partly over the old one.
            getContainerCardsNode().setSpacing(-41.580000000000005);
            ImageView imageCardNew = createCardImage(cardIndexNew);
            getContainerCardsNode().getChildren().add(imageCardNew);
        }

        buttonSkip = createButton(LanguageParser.getString(cardIndexNew != null &&
                cardIndexNew.getCardReference().getType().getPrimaryValue() == CardConst.CardType.LRIG_ASSIST ?
                "UI_GAME_WINDOW_BUTTON_CANCEL" : "UI_GAME_WINDOW_BUTTON_SKIP"));
        addWindowButton(buttonSkip);
    }

    public Button getSkipButton() {
        return buttonSkip;
    }

    @Override
    public void forceFakeChoice(List<String> choices) {
        // Confirm is enabled first, because a mandatory, non-empty cost leaves it disabled until
        // enough ener has been picked.
        getConfirmButton().setDisable(false);

        super.forceFakeChoice(choices);
    }
}
