/*
 * Builds a choice window about a reference between abilities. A strip shows the referenced
 * ability's card, an arrow, the source ability's card, a second arrow and the target card framed
 * in red, followed by one button per option. It reuses the parent's button list, so option
 * positions and forceFakeChoice behave as in OverlayWindowChoice.
 */
package open.batoru.game.overlay.window;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.Ability;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UIConst;

public class OverlayWindowChoiceByRef extends OverlayWindowChoice {

    /**
     * listSourceAbilityRef needs at least one element and only its first is shown; listOptions
     * must be non-null because it is iterated directly.
     */
    public OverlayWindowChoiceByRef(String titleRefType, CardIndex cardIndex, Ability sourceAbility, Ability[] listSourceAbilityRef, List<String> listOptions) {
        // The title is titleRefType followed by the localized ref title, and the description ends
        // with titleRefType in lower case.
        super(titleRefType+" "+LanguageParser.getString("UI_GAME_WINDOW_REF_TITLE"), LanguageParser.getString("UI_GAME_WINDOW_REF_DESC")+titleRefType.toLowerCase(), sourceAbility, listOptions);

        final HBox container = new HBox();
        container.setAlignment(Pos.CENTER);
        container.setSpacing(10);

        final StackPane containerAbilityRef = new StackPane();
        containerAbilityRef.setMinWidth(87);
        containerAbilityRef.getChildren().add(createCardImage(listSourceAbilityRef[0].getSourceCardIndex()));

        final StackPane containerCardIndex = new StackPane();
        containerCardIndex.setBackground(UIConst.Style.BACKGROUND_RED_DEEP);
        containerCardIndex.setPadding(new Insets(1));
        // A rounded 65 by 89 clip with 9-pixel arcs, combined with 1-pixel padding over the red
        // background, gives the target card a thin, rounded red frame.
        final Rectangle clip = new Rectangle(65, 89);
        clip.setArcWidth(9);
        clip.setArcHeight(9);
        containerCardIndex.setClip(clip);
        containerCardIndex.getChildren().add(createCardImage(cardIndex));

        container.getChildren().addAll(
                containerAbilityRef,
                createHeaderText("▶", 12, Color.KHAKI),
                createCardImage(sourceAbility.getSourceCardIndex()),
                createHeaderText("⤸", 48, Color.RED),
                containerCardIndex
        );
        // Shifts the whole strip 127 pixels to the left inside the content box.
        VBox.setMargin(container, new Insets(0, 0, 0, -127));
        getContentNode().getChildren().add(container);

        // The four-argument parent constructor only sets title and description, so the option
        // buttons are created and registered here.
        for (String option : listOptions) {
            final Button button = createButton(option);
            getButtonsList().add(button);
            addWindowButton(button);
        }
        hideConfirmButton();
    }

    /**
     * Returns bold DejaVu text at the given size and colour; used here for the arrow glyphs
     * between cards.
     */
    public static Text createHeaderText(String string, int size, Color color) {
        final Text text = new Text(string);
        text.setFont(Font.font("DejaVu", FontWeight.BOLD, size));
        text.setFill(color);
        return text;
    }

}
