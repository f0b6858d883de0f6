package open.batoru.game.overlay.window;

import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.web.WebView;

import open.batoru.catalog.description.DescriptionParser;
import open.batoru.data.ability.Ability;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;

/**
 * Offers abilities that can be used in place of each other. Clicking one reports its index, and
 * skipping reports -1.
 */
public class OverlayWindowEffectUseOverride extends OverlayWindowChoiceEffect {
    public OverlayWindowEffectUseOverride(List<Ability> listAbilities, boolean allowSkip) {
        super(LanguageParser.getString("UI_GAME_WINDOW_OVERRIDE_TITLE"),
                LanguageParser.getString("UI_GAME_WINDOW_OVERRIDE_DESC"));

        // The index passed here is the value the chosen handler receives, so it must match the
        // position in listAbilities.
        for (int i = 0; i < listAbilities.size(); i++)
            addAbility(i, listAbilities.get(i));

        // mandatory effect = no skipping. only optional ones can choose to be skipped
        if (!allowSkip)
            hideConfirmButton();
        else {
            getConfirmButton().setText(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_SKIP"));
            // Locks only when a handler is set. Without one, the click does nothing and the window
            // stays usable.
            getConfirmButton().setOnAction(event -> {
                if (isLocked())
                    return;
                if (getOnAbilityChosenHandler() != null) {
                    // -1 means that the player has decided not to use one of these abilities
                    getOnAbilityChosenHandler().handle(-1);
                    setLock(true);
                }
            });
        }
    }

    private void addAbility(int arrayId, Ability ability) {
        // add each selection in an HBox
        HBox container = new HBox();
        container.setAlignment(Pos.CENTER);
        container.setSpacing(10);

        // add description viewer
        WebView descriptionWebView = new WebView();
        descriptionWebView.setContextMenuEnabled(false);
        descriptionWebView.getEngine().setJavaScriptEnabled(false);
        descriptionWebView.setFontSmoothingType(FontSmoothingType.LCD);
        descriptionWebView.setMaxSize(400, 80);
        descriptionWebView.getEngine().loadContent(
                DescriptionParser.DEFAULT.parseDescription(DescriptionParser.getAbilityDescription(ability)));

        // retrieve this ability's source card
        ImageView imageCard = createCardImage(ability.getSourceCardIndex());

        container.getChildren().addAll(imageCard, descriptionWebView);

        // While locked, hovering changes neither the background, the preview nor the highlighter.
        container.setOnMouseEntered(event -> {
            if (isLocked())
                return;
            container.setBackground(UIConst.Style.BACKGROUND_HOVER);
            // update preview
            UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(ability.getSourceCardIndex());
            Zone zone = ability.getSourceCardIndex().getZoneByLocation();
            if (zone instanceof FieldZone fieldZone)
                fieldZone.installZoneHighlighter();
        });
        container.setOnMouseExited(event -> {
            Zone zone = ability.getSourceCardIndex().getZoneByLocation();
            if (zone instanceof FieldZone fieldZone)
                fieldZone.uninstallZoneHighlighter();
            if (isLocked())
                return;
            container.setBackground(UIConst.Style.BACKGROUND_TRANSPARENT);
        });
        // Locking right after reporting stops a second click from sending another choice.
        container.setOnMouseClicked(event -> {
            if (isLocked())
                return;
            if (getOnAbilityChosenHandler() != null) {
                getOnAbilityChosenHandler().handle(arrayId);
                setLock(true);
            }
        });

        getContentNode().getChildren().add(container);
    }
}
