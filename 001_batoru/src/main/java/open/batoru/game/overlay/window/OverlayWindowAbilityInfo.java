/*
 * Shows every ability in the list in one read-only web view. Each entry gets a header naming the
 * card the ability was gained from, followed by the ability's own description. The combined markup
 * is converted to HTML by the default `DescriptionParser`, and the confirm button is relabelled as
 * a close button.
 */
package open.batoru.game.overlay.window;

import java.util.List;

import javafx.scene.text.FontSmoothingType;
import javafx.scene.web.WebView;

import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.Game;
import open.batoru.data.ability.Ability;
import open.batoru.parsers.LanguageParser;

public class OverlayWindowAbilityInfo extends OverlayWindow
{
    public OverlayWindowAbilityInfo(List<Ability> listAbilities)
    {
        super(LanguageParser.getString("UI_GAME_WINDOW_ABILITY_TITLE_VIEW"), null);

        WebView descriptionWebView = new WebView();
        descriptionWebView.setContextMenuEnabled(false);
        // The content is generated from card text, so scripts and the context menu are switched
        // off.
        descriptionWebView.getEngine().setJavaScriptEnabled(false);
        descriptionWebView.setFontSmoothingType(FontSmoothingType.LCD);
        descriptionWebView.setMaxSize(400d, 100d);

        StringBuilder description = new StringBuilder();
        for (Ability ability : listAbilities)
        {
            // Picks one of two header markers, depending on whether the source card's current
            // owner is the local player's role. A missing source card index always gives the
            // second marker and the private-name placeholder.
            description
                    .append(ability.getSourceAttachAbility().getSourceCardIndex() != null &&
                            Game.getCurrentGame().getPlayerRole() == ability.getSourceAttachAbility().getSourceCardIndex().getCurrentOwnerSafe() ? "@+|+" : "@-|-")
                    .append(LanguageParser.getString("CARD_TEXT_ABILITY_GAINED_BY")).append(" `")
                    .append(ability.getSourceAttachAbility().getSourceCardIndex() != null &&
                            ability.getSourceAttachAbility().getSourceCardIndex().getCardReference() != null ?
                            ability.getSourceAttachAbility().getSourceCardIndex().getCardReference().getName() : "&lt;" + LanguageParser.getString("CARD_TEXT_ABILITY_GAINED_PRIVATE") + "&gt;")
                    .append("`]@@@");

            description.append(DescriptionParser.getAbilityDescription(ability)).append("@@");
        }

        descriptionWebView.getEngine().loadContent(DescriptionParser.DEFAULT.parseDescription(description.toString()));

        getConfirmButton().setText(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CLOSE"));

        getContentNode().getChildren().add(descriptionWebView);
    }
}
