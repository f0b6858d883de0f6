/*
 * Builds a choice window that shows an ability's source card beside its rendered description, then
 * adds one button per option string. Every option button is kept in listButtons in display order.
 * Subclasses can append more buttons to that list, and forceFakeChoice presses a button by its
 * position in it.
 */
package open.batoru.game.overlay.window;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.web.WebView;

import open.batoru.catalog.description.DescriptionParser;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.parsers.LanguageParser;

public class OverlayWindowChoice extends OverlayWindow {

    /**
     * Holds the option buttons in on-screen order. OverlayWindowChoiceByRef appends to it through
     * getButtonsList, so the positions used by forceFakeChoice follow that same order.
     */
    private final List<Button> listButtons = new ArrayList<>();

    /**
     * Only passes title and description to the base window; the card strip and buttons are left to
     * the caller, as OverlayWindowChoiceByRef does.
     */
    public OverlayWindowChoice(String title, String description, Ability ability, List<String> listOptions) {
        super(title, description);
    }

    public OverlayWindowChoice(String title, Ability ability, List<String> listOptions) {
        // A null title falls back to a localized title: the USE key for a ConstantAbility and the
        // ACTIVATE key for any other ability.
        super(title != null ? title : LanguageParser.getString(!(ability instanceof ConstantAbility) ? "UI_GAME_WINDOW_ABILITY_TITLE_ACTIVATE" : "UI_GAME_WINDOW_ABILITY_TITLE_USE"), null);
        final HBox container = new HBox();
        container.setAlignment(Pos.CENTER);
        container.setSpacing(10);

        final ImageView imageCard = createCardImage(ability.getSourceCardIndex());

        final WebView descriptionWebView = new WebView();
        // The description is rendered as static HTML from DescriptionParser with scripting and the
        // context menu off, in a view capped at 300 by 80.
        descriptionWebView.setContextMenuEnabled(false);
        descriptionWebView.getEngine().setJavaScriptEnabled(false);
        descriptionWebView.setFontSmoothingType(FontSmoothingType.LCD);
        descriptionWebView.setMaxSize(300, 80);
        descriptionWebView.getEngine().loadContent(DescriptionParser.DEFAULT.parseDescription(DescriptionParser.getAbilityDescription(ability)));

        container.getChildren().addAll(imageCard, descriptionWebView);
        getContentNode().getChildren().add(container);

        // Without explicit options the window falls back to a yes/no choice
        if (listOptions != null && !listOptions.isEmpty()) {
            for (String option : listOptions) {
                final Button button = createButton(option);
                listButtons.add(button);
                addWindowButton(button);
            }
        } else {
            final Button
                    buttonYes = createButton(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_YES")),
                    buttonNo = createButton(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_NO"));
            listButtons.add(buttonYes);
            listButtons.add(buttonNo);
            addWindowButton(buttonYes);
            addWindowButton(buttonNo);
        }
        // Choices are made through the option buttons, so the shared confirm button is hidden.
        hideConfirmButton();
    }

    public List<Button> getButtonsList() {
        return listButtons;
    }

	// The choice is a 1-based button index
	@Override
	public void forceFakeChoice(List<String> choices) {
		// For example, a choice of "2" fires the second button, which is No in the Yes/No
		// fallback. A value below 1 or past the end of the list throws.
		listButtons.get(Integer.parseInt(choices.getFirst())-1)
        	.fire();
	}

}
