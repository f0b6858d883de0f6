package open.batoru.game.overlay.log;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.events.EventTarget;
import open.batoru.parsers.LanguageParser;

/**
 * A {@code LogEntry} that reflects that a card was targeted.
 */
public class LogEntryTarget extends LogEntry {

    /**
     * Create the node.
     *
     * @param event the target event
     */
    public LogEntryTarget(EventTarget event) {
        // The caller card is the one that was targeted. The ability and cost are passed on, but
        // the other constructor does not use them for drawing.
        this(event.getCallerCardIndex(), event.getSourceCardIndex(), event.getSourceAbility(), event.getSourceCost(), event.getSourceTargetRole());
    }

    /**
     * Create the node.
     *
     * @param target the targeted card
     * @param source the card that initiated the targeting
     * @param sourceAbility the ability that triggered the targeting
     * @param sourceCost the ability cost that triggered the targeting
     * @param sourceTargetRole the role used to color the target icon
     */
    public LogEntryTarget(CardIndex target, CardIndex source, Ability sourceAbility, AbilityCost sourceCost, Game.GamePlayerRole sourceTargetRole) {
        // Entry background
        StackPane backgrounds = new StackPane();

        // Target card background
        backgrounds.getChildren().add(createGradientBackground(true, CardIndex.isOwnCard(target)));

        // Source card background
        if (source != null)
            backgrounds.getChildren().add(createGradientBackground(false, CardIndex.isOwnCard(source)));

        // Opacity is set on the background stack, not the entry, so both gradients dim to half
        // while the text row beside them stays fully opaque. With a null source, only the target
        // gradient is stacked.
        backgrounds.setOpacity(0.5);
        getChildren().add(backgrounds);

        HBox content = new HBox();
        content.setPadding(new Insets(5));
        content.setAlignment(Pos.CENTER_LEFT);
        content.setSpacing(5);

        // Target icon
        Text textIconTarget = new Text("\uD83C\uDFAF");
        textIconTarget.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 28));
        // The icon is red when the targeting role is not the local player's role, and light green
        // otherwise.
        textIconTarget.setFill(sourceTargetRole != Game.getCurrentGame().getPlayerRole() ? Color.RED : Color.LIGHTGREEN);
        textIconTarget.setFontSmoothingType(FontSmoothingType.LCD);

        // Location icon
        Text textIconLocation = new Text(GameConst.CardLocation.getIconByLocation(target.getLocation()));
        textIconLocation.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 14));
        textIconLocation.setFill(Color.KHAKI);
        textIconLocation.setFontSmoothingType(FontSmoothingType.LCD);

        // Card name
        Text textCardName = new Text(target.getCardReference().getName());
        textCardName.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 10));
        textCardName.setFill(Color.WHITE);
        textCardName.setFontSmoothingType(FontSmoothingType.LCD);
        // Long card names wrap at 180 px, so they add lines instead of widening the row.
        textCardName.setWrappingWidth(180);

        // Card image
        ImageView cardImageLeft = createCardImage(target);
        // This halves whatever fit size createCardImage set on both axes, so the ratio is kept;
        // for example, 100 x 140 becomes 50 x 70.
        cardImageLeft.setFitWidth(cardImageLeft.getFitWidth()*0.5);
        cardImageLeft.setFitHeight(cardImageLeft.getFitHeight()*0.5);

        // Assemble all parts
        content.getChildren().addAll(textIconTarget, textIconLocation, cardImageLeft, textCardName);
        // Without left alignment the row would be centered over the stacked backgrounds.
        StackPane.setAlignment(content, Pos.CENTER_LEFT);
        getChildren().add(content);
    }
}
