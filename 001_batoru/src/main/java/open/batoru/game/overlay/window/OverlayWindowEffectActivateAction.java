/*
 * Lists the abilities the player can activate, one row per ability, and reports the chosen row's
 * index to the handler inherited from OverlayWindowChoiceEffect. Each row shows the ability or
 * card description, and for sources off the field also a card image with optional forced-payment
 * and warning overlays. A click either reports the index and locks the window, or, for a WARN
 * condition on the relevant sources, swaps this window for a confirmation window that reports the
 * index or puts this window back. The confirm button is relabelled as cancel.
 */
package open.batoru.game.overlay.window;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;

import open.batoru.Main;
import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.CardConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.CheckZoneAbility;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game._3d.UtilTexture;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;

public class OverlayWindowEffectActivateAction extends OverlayWindowChoiceEffect {
    public OverlayWindowEffectActivateAction(List<Ability> listAbilities) {
        super(LanguageParser.getString("UI_GAME_WINDOW_ABILITY_TITLE_ACTION"), LanguageParser.getString("UI_GAME_WINDOW_ABILITY_DESC_ACTION"));

        // The row index equals the list index, which is what the handler receives.
        for (int i=0; i<listAbilities.size(); i++) {
            addAbility(i, listAbilities.get(i));
        }

        getConfirmButton().setText(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CANCEL"));
    }

    private void addAbility(int arrayId, Ability ability) {
        HBox container = new HBox();
        container.setAlignment(Pos.CENTER);
        container.setSpacing(10);


        WebView descriptionWebView = new WebView();
        descriptionWebView.setContextMenuEnabled(false);
        descriptionWebView.getEngine().setJavaScriptEnabled(false); //All event are handled by container
        descriptionWebView.setFontSmoothingType(FontSmoothingType.LCD);
        descriptionWebView.setMaxSize(400, 80);
        // Abilities from the lrig deck show the whole card description; others show only their own
        // ability text.
        if (ability.getSourceCardIndex().getLocation() != GameConst.CardLocation.DECK_LRIG) {
            descriptionWebView.getEngine().loadContent(DescriptionParser.DEFAULT.parseDescription(DescriptionParser.getAbilityDescription(ability)));
        } else {
            descriptionWebView.getEngine().loadContent(DescriptionParser.DEFAULT.parseDescription(ability.getSourceCardIndex(), false));
        }

        // Sources not on the field get their card image beside the description, with any overlays
        // stacked on top of it.
        if (!GameConst.CardLocation.isOnField(ability.getSourceCardIndex().getLocation())) {
            StackPane containerImage = new StackPane();
            ImageView imageCard = createCardImage(ability.getSourceCardIndex());
            containerImage.getChildren().add(imageCard);

            if (ability instanceof CheckZoneAbility checkZoneAbility) {
                // When the ability forces at least one reduction payment, this overlays that count
                // in red, e.g. "2×", above the icon for the first cost entry's default target hint
                // type, tinted red.
                if (checkZoneAbility.getReductionForcedPaymentMinCount() > 0) {
                    VBox containerWarnForcedReduction = new VBox();
                    containerWarnForcedReduction.setAlignment(Pos.CENTER);
                    containerWarnForcedReduction.setPadding(new Insets(5));
                    Text textMinRequiredPayment = new Text(checkZoneAbility.getReductionForcedPaymentMinCount() + "×");
                    textMinRequiredPayment.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 32));
                    textMinRequiredPayment.setFill(Color.RED);
                    textMinRequiredPayment.setStroke(Color.BLACK);
                    textMinRequiredPayment.setStrokeWidth(1);
                    ImageView imageCostIcon = new ImageView(
                            UtilTexture.colorize(Main.getImageCache().getBorderTextureImage(checkZoneAbility.getReductionPayCostList().getDataArray().getFirst().getDefaultTargetHintType()), Color.RED)
                    );
                    imageCostIcon.setFitWidth(48);
                    imageCostIcon.setFitHeight(48);
                    containerWarnForcedReduction.getChildren().addAll(textMinRequiredPayment, imageCostIcon);
                    containerImage.getChildren().add(containerWarnForcedReduction);
                }
            }

            // The warn icon follows the same rule as the click handler: lrig-deck sources are
            // warned about only when they are ARTS or PIECE cards, and other sources whenever the
            // condition is WARN.
            if ((ability.getSourceCardIndex().getLocation() != GameConst.CardLocation.DECK_LRIG || ability.getSourceCardIndex().getCardReference().getType().matches(CardConst.CardType.ARTS, CardConst.CardType.PIECE)) && ability.getConditionState(ability.getSourceCardIndex()) == AbilityCondition.ConditionState.WARN) {
                ImageView iconWarn = new ImageView(Main.getImageCache().getWarnIcon());
                containerImage.getChildren().add(iconWarn);
            }

            container.getChildren().addAll(containerImage, descriptionWebView);
        } else {
            // On-field sources have no image, so the warn icon is stacked over the description,
            // which is dimmed to half opacity.
            if (ability.getConditionState(ability.getSourceCardIndex()) == AbilityCondition.ConditionState.WARN) {
                ImageView iconWarn = new ImageView(Main.getImageCache().getWarnIcon());
                StackPane containerDescription = new StackPane();
                containerDescription.getChildren().addAll(descriptionWebView, iconWarn);
                descriptionWebView.setOpacity(0.5);
                container.getChildren().add(containerDescription);
            } else {
                container.getChildren().add(descriptionWebView);
            }
        }

        // Hover also shows the source card in the field card preview.
        container.setOnMouseEntered(e -> {
            if (isLocked()) {
                return;
            }
            container.setBackground(UIConst.Style.BACKGROUND_HOVER);
            UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(ability.getSourceCardIndex());
        });
        container.setOnMouseExited(e -> {
            if (isLocked()) {
                return;
            }
            container.setBackground(UIConst.Style.BACKGROUND_TRANSPARENT);
        });
        container.setOnMouseClicked(e -> {
            // Clicks are ignored while locked or until a chosen handler is set.
            if (isLocked() || getOnAbilityChosenHandler() == null) {
                return;
            }
            // The choice is reported straight away when the source is a non-ARTS, non-PIECE
            // lrig-deck card or the condition is not WARN; otherwise the warning window must come
            // first.
            if ((ability.getSourceCardIndex().getLocation() == GameConst.CardLocation.DECK_LRIG && !ability.getSourceCardIndex().getCardReference().getType().matches(CardConst.CardType.ARTS, CardConst.CardType.PIECE)) ||
                    ability.getConditionState(ability.getSourceCardIndex()) != AbilityCondition.ConditionState.WARN) {
                getOnAbilityChosenHandler().handle(arrayId);
                // Locking after reporting stops a second choice from being sent.
                setLock(true);
            } else {
                // This window leaves the overlay while the warning is shown, and the warning's
                // callback puts it back on cancel.
                OverlayWindowEffectWarnConfirmation windowWarn = getOverlayWindowEffectWarnConfirmation(arrayId);
                windowWarn.setAlias("warn");
                OverlayWindow.removeFromFieldOverlay(this);
                OverlayWindow.addToFieldOverlay(windowWarn);
            }
        });

        getContentNode().getChildren().add(container);
    }

    /**
     * Builds the warning window, whose callback removes it first; confirming reports arrayId and
     * locks this window, and declining re-adds this window so the player can pick again.
     */
    private OverlayWindowEffectWarnConfirmation getOverlayWindowEffectWarnConfirmation(int arrayId) {
        OverlayWindowEffectWarnConfirmation windowWarn = new OverlayWindowEffectWarnConfirmation(LanguageParser.getString("UI_GAME_WINDOW_ABILITY_DESC_WARN"));
        windowWarn.setOnConfirm(isConfirmed -> {
            OverlayWindow.removeFromFieldOverlay(windowWarn);
            if (isConfirmed) {
                getOnAbilityChosenHandler().handle(arrayId);
                setLock(true);
            } else {
                OverlayWindow.addToFieldOverlay(this);
            }
        });
        return windowWarn;
    }
}
