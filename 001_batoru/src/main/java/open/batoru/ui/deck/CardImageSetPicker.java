/*
 * Shows a horizontal strip of card art, one entry per image set id, inside a scroll pane for
 * choosing alternative art. Each entry has a clipped image, a label, a hover highlight that also
 * updates the deck tab's card preview, and a primary-click pick. The single handler receives the
 * picked id, or null when the close button or Escape is used. Double-faced UR sets get a "UR"
 * overlay and a label without their first character.
 */
package open.batoru.ui.deck;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.Main;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardLoader;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class CardImageSetPicker extends StackPane {

  private final HBox content = new HBox();
  /**
   * Receives the picked image set id, or null when the picker is closed by the button or Escape.
   */
  private final CardImageSetPicker.OnResultPickedHandler handler;

  public CardImageSetPicker(List<String> imageSets, CardImageSetPicker.OnResultPickedHandler handler) {
    this.handler = handler;

    setAlignment(Pos.BOTTOM_CENTER);
    getStyleClass().add("ui_deck_panel_window_art_header");

    double width = 677.5d;
    double height = 225d;
    // The extra 20 above the 225-high scroll area leaves room for the close button.
    setMinSize(width, height + 20d);
    setMaxSize(getMinWidth(), getMinHeight());

    ScrollPane scroll = new ScrollPane(content);
    scroll.setMaxSize(width, height);
    scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    // Vertical wheel movement scrolls horizontally, scaled by content width; deltaY -40 on a
    // 2000-wide strip raises hvalue by 0.02, moving right.
    scroll.addEventFilter(ScrollEvent.SCROLL, e -> {
      if (e.getDeltaY() != 0) {
        scroll.setHvalue(scroll.getHvalue() - e.getDeltaY() / content.getWidth());
      }
    });

    getChildren().add(scroll);

    for (String imageSet : imageSets) {
      addCard(imageSet);
    }

    Button buttonClose = new Button("✖");
    buttonClose.setFont(Font.font(10d));
    buttonClose.getStyleClass().add("ui_deck_panel_window_art_button");
    setAlignment(buttonClose, Pos.TOP_RIGHT);
    setMargin(buttonClose, new Insets(0d, 0d, 16d, 0d));
    getChildren().add(buttonClose);

    buttonClose.setOnAction(e -> handler.handle(null));
    // Clicking takes focus so the Escape handler below receives key presses.
    setOnMouseClicked(e -> requestFocus());
    setOnKeyPressed(e -> {
      if (e.getCode() == KeyCode.ESCAPE) {
        handler.handle(null);
      }
    });
  }

  private void addCard(String imageSet) {
    VBox cardContainer = new VBox();
    cardContainer.setPadding(new Insets(10d));
    cardContainer.setAlignment(Pos.CENTER);
    cardContainer.setSpacing(10d);

    String text;
    ImageView cardImage = new ImageView(Main.getImageCache().getCardImage(imageSet));
    cardImage.setFitWidth(125d);
    cardImage.setFitHeight(175d);
    Rectangle clip = new Rectangle(125d, 175d);
    clip.setArcWidth(15d);
    clip.setArcHeight(15d);
    cardImage.setClip(clip);

    // Setup double-faced card mask URs.
    if (CardLoader.getImageSetMaskType(imageSet) == CardDataImageSet.MaskType.DOUBLE_FACED_UR) {
      StackPane imageContainer = new StackPane();
      Text textUR = new Text("UR");
      textUR.getStyleClass().add("ui_deck_panel_text_red");
      textUR.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 48d));
      imageContainer.getChildren().addAll(cardImage, textUR);
      cardContainer.getChildren().add(imageContainer);
      text = imageSet.substring(1); // Skip visual mask identifier.
    } else {
      cardContainer.getChildren().add(cardImage);
      text = imageSet;
    }

    // Only the displayed label may be shortened; the hover preview and the handler use the full
    // imageSet id.
    Text cardText = new Text(text);
    cardText.getStyleClass().add("ui_deck_panel_window_art_text");
    cardContainer.getChildren().add(cardText);

    cardContainer.setOnMouseEntered(e -> {
      cardContainer.setCursor(Cursor.HAND);
      cardContainer.getStyleClass().add("ui_deck_panel_window_art_highlight");
      // Hovering updates the deck tab's card preview; leaving does not restore it.
      UI.getTabDeck().getCardPreview().update(imageSet);
    });
    cardContainer.setOnMouseExited(e -> {
      cardContainer.setCursor(Cursor.DEFAULT);
      cardContainer.getStyleClass().remove("ui_deck_panel_window_art_highlight");
    });
    cardContainer.setOnMouseClicked(e -> {
      // Only primary-button clicks pick; other buttons leave the picker open.
      if (e.getButton() != MouseButton.PRIMARY) {
        return;
      }
      handler.handle(imageSet);
    });

    content.getChildren().add(cardContainer);
  }

  /**
   * One callback for both outcomes: an image set id on pick, null on close.
   */
  @FunctionalInterface
  public interface OnResultPickedHandler {

    void handle(String result);
  }
}
