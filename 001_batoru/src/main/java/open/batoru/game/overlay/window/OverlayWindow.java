/*
 * Builds a framed overlay panel, with an optional title and description, a content box for
 * subclasses and a vertical button column that starts with a confirm button. A static map keyed by
 * alias records which windows are shown on the field overlay. `addToFieldOverlay` and
 * `removeFromFieldOverlay` update the map at once, but they change the scene through
 * `Platform.runLater`, so queued UI tasks re-check the map when they run. Static factories build
 * card images, texts and buttons with the shared styling used by subclasses.
 */
package open.batoru.game.overlay.window;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.CardConst;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardLoader;
import open.batoru.game.overlay.OverlayConst;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;

public abstract class OverlayWindow
{
    /**
     * Keyed by `getAlias()`. Only one window per alias can be registered at a time.
     */
    private static final Map<String, OverlayWindow> mapAddedWindows = new HashMap<>();

    private String alias;

    /**
     * When set, the fake receiver is not asked to auto-confirm the window.
     */
    private boolean isInformationWindow;

    private final StackPane node = new StackPane();
    private final VBox content = new VBox();

    private final FlowPane containerButtons = new FlowPane();
    private final Button buttonConfirm;

    private Text textDescription;

    public OverlayWindow(String title, String description)
    {
        StackPane.setAlignment(node, Pos.TOP_CENTER);
        node.setMaxWidth(700d);

        // The bottom border image is rotated 180 degrees. Both border images are added after the
        // container so they paint over its top and bottom edges, while the 20-pixel container
        // margin leaves room for them.
        ImageView borderTop = new ImageView(new Image("file:images/overlay/border.png"));
        ImageView borderBottom = new ImageView(new Image("file:images/overlay/border2.png"));
        borderBottom.setRotate(180d);

        VBox container = new VBox();
        container.setPadding(new Insets(25d, 0d, 7d, 0d));
        container.setAlignment(Pos.CENTER);
        container.setSpacing(10d);
        container.setMaxWidth(660d);
        container.setBackground(UIConst.Style.BACKGROUND_OVERLAY);
        container.setBorder(UIConst.Style.BORDER_OVERLAY);

        content.setAlignment(Pos.CENTER);
        content.setSpacing(10d);

        if (title != null && !title.isEmpty())
        {
            Text textTitle = new Text(title);
            textTitle.setTextAlignment(TextAlignment.CENTER);
            textTitle.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 16d));
            textTitle.setFill(Color.KHAKI);
            textTitle.setWrappingWidth(660d);

            container.getChildren().add(textTitle);
        }

        if (description != null && !description.isEmpty())
        {
            textDescription = new Text(description);
            textDescription.setTextAlignment(TextAlignment.CENTER);
            textDescription.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12d));
            textDescription.setFontSmoothingType(FontSmoothingType.LCD);
            textDescription.setFill(Color.WHITE);
            textDescription.setWrappingWidth(660d);

            container.getChildren().add(textDescription);
        }

        container.getChildren().add(content);

        containerButtons.setAlignment(Pos.TOP_CENTER);
        containerButtons.setOrientation(Orientation.VERTICAL);
        containerButtons.setColumnHalignment(HPos.CENTER);
        containerButtons.setVgap(10d);
        containerButtons.setHgap(10d);
        // The preferred height of this vertical `FlowPane` is tracked by hand so that every button
        // fits in one column instead of wrapping into new columns. Each added button adds its
        // height plus the vertical gap.
        containerButtons.setPrefHeight(0d);

        buttonConfirm = createButton(OverlayConst.BUTTON_TEXT_CONFIRM);
        addWindowButton(buttonConfirm);

        container.getChildren().add(containerButtons);

        StackPane.setMargin(container, new Insets(20d, 0d, 20d, 0d));
        StackPane.setAlignment(borderTop, Pos.TOP_CENTER);
        StackPane.setAlignment(borderBottom, Pos.BOTTOM_CENTER);

        node.getChildren().addAll(container, borderTop, borderBottom);
    }

    public void updateDescriptionText(String text)
    {
        // Windows built without a description have no text node, so the call then does nothing.
        if (this.textDescription != null)
            this.textDescription.setText(text);
    }

    public static ImageView createCardImage(CardIndex cardIndex)
    {
        return createCardImage(cardIndex, false);
    }

    public static ImageView createCardImage(CardIndex cardIndex, boolean dontRotate)
    {
        String imageSet = cardIndex.getImageSet();
        ImageView cardImage = createCardImage(imageSet);

        // Rotates 90 degrees when the referenced card type is laid out horizontally or the image
        // set's mask is vertical, unless the caller asks for no rotation.
        if (!dontRotate && ((cardIndex.getCardReference() != null && CardConst.CardType.isCardInHorizontalOrientation(cardIndex.getCardReference().getType()))
                || CardLoader.getImageSetMaskType(imageSet) == CardDataImageSet.MaskType.VERTICAL))
        {
            cardImage.setRotate(90d);
        }

        // Replaces the hover handler set by `createCardImage(String)`. It previews the indexed
        // card when an instance exists and otherwise falls back to the image set.
        cardImage.setOnMouseEntered(e ->
        {
            if (cardIndex.getIndexedInstance() != null)
                UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(cardIndex);
            else if (imageSet != null)
                UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(imageSet);
        });

        return cardImage;
    }

    public static ImageView createCardImage(String imageSet)
    {
        ImageView cardImage = new ImageView(Main.getImageCache().getCardImage(imageSet));
        cardImage.setFitWidth(63d);
        cardImage.setFitHeight(87d);

        // Clips the 63×87 image to rounded corners with a 9-pixel arc.
        Rectangle clip = new Rectangle(63d, 87d);
        clip.setArcWidth(9d);
        clip.setArcHeight(9d);
        cardImage.setClip(clip);

        cardImage.setOnMouseEntered(e -> UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(imageSet));

        return cardImage;
    }

    public static Text createText()
    {
        Text text = new Text();
        text.setFill(Color.WHITE);
        text.setFontSmoothingType(FontSmoothingType.LCD);

        return text;
    }

    public static Text createText(Color color, int fontSize, String string)
    {
        Text text = new Text(string);
        text.setFill(color);
        text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, fontSize));
        text.setFontSmoothingType(FontSmoothingType.LCD);

        return text;
    }

    public static Button createButton(String text)
    {
        Button button = new Button(text);
        button.setMinWidth(200d);
        button.setPrefHeight(28d);
        button.getStyleClass().add("button_game_ui");

        return button;
    }

    /* Get */

    public final StackPane getNode()
    {
        return node;
    }

    public final VBox getContentNode()
    {
        return content;
    }

    public final Button getConfirmButton()
    {
        return buttonConfirm;
    }

    /* Modify */

    public final void hideConfirmButton()
    {
        // The early return stops a second call from subtracting the height twice. Unmanaging the
        // button removes it from layout as well as from view.
        if (!buttonConfirm.isVisible()) return;

        // Undoes the amount `addWindowButton` added. For example, the 28-pixel confirm button with
        // a 10-pixel gap frees 38 pixels.
        containerButtons.setPrefHeight(containerButtons.getPrefHeight() - (buttonConfirm.getPrefHeight() + containerButtons.getVgap()));
        buttonConfirm.setVisible(false);
        buttonConfirm.setManaged(false);
    }

    public void addWindowButton(Button button)
    {
        containerButtons.setPrefHeight(containerButtons.getPrefHeight() + button.getPrefHeight() + containerButtons.getVgap());
        containerButtons.getChildren().add(button);
    }

    @Deprecated
    public void addTextToButtonsContainer(Text text)
    {
        // Assumes a row height of 28 like a button's. The text goes first so it sits above the
        // buttons.
        containerButtons.setPrefHeight(containerButtons.getPrefHeight() + 28d + containerButtons.getVgap());
        containerButtons.getChildren().addFirst(text);
    }

    /**
     * The base version ignores the choices and simply fires the confirm button.
     */
    public void forceFakeChoice(List<String> choices)
    {
        buttonConfirm.fire();
    }

    /* Misc */

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    public String getAlias()
    {
        // Without an alias the key falls back to `toString()`. For `Object` this includes the
        // identity hash, so each unaliased window is a separate key unless a subclass overrides
        // `toString()`.
        return this.alias != null ? this.alias : toString();
    }

    public void setIsInformationWindow()
    {
        this.isInformationWindow = true;
    }

    public static void addToFieldOverlay(OverlayWindow window)
    {
        // Duplicate aliases and windows opened after the game has ended are silently dropped.
        if (mapAddedWindows.containsKey(window.getAlias()) || Game.getCurrentGame().getGameState() == Game.GameState.POST_GAME) return;
        mapAddedWindows.put(window.getAlias(), window);
        Platform.runLater(() ->
        {
            // Skipped when the window was cleared or removed before this task ran.
            if (mapAddedWindows.get(window.getAlias()) != window) return;
            UI.getTabGame().getFieldSceneOverlay().getWindowsNode().getChildren().add(window.getNode());

            // Checked when the UI task runs, so the hide button appears while any window is open.
            if (!mapAddedWindows.isEmpty())
                UI.getTabGame().getFieldSceneOverlay().getGameControls().getButtonHideWindows().setVisible(true);
        });

        // Runs right away on the calling thread, possibly before the queued task has put the node
        // on screen.
        if (Game.getCurrentGame().getFakeReceiver() != null && !window.isInformationWindow)
        {
            Game.getCurrentGame().getFakeReceiver().forceConfirmWindow(window);
        }
    }

    public static void removeFromFieldOverlay(OverlayWindow window)
    {
        // The UI task is queued only when the alias was actually registered. It hides the shared
        // button only once no windows remain at run time.
        if (mapAddedWindows.remove(window.getAlias()) != null)
            Platform.runLater(() ->
            {
                UI.getTabGame().getFieldSceneOverlay().getWindowsNode().getChildren().remove(window.getNode());

                if (mapAddedWindows.isEmpty())
                    UI.getTabGame().getFieldSceneOverlay().getGameControls().getButtonHideWindows().setVisible(false);
            });
    }

    public static boolean isAddedToFieldOverlay(String alias)
    {
        return mapAddedWindows.containsKey(alias);
    }

    public static void clearWindows()
    {
        // Removes nodes directly rather than through `runLater` and leaves the hide button's
        // visibility unchanged. Emptying the map makes any still-queued add task skip its window.
        mapAddedWindows.forEach((alias, window) -> UI.getTabGame().getFieldSceneOverlay().getWindowsNode().getChildren().remove(window.getNode()));
        mapAddedWindows.clear();
    }

    public static void toggleWindowsVisibility()
    {
        mapAddedWindows.values().forEach(window ->
        {
            // Each window flips on its own between full and 0.2 opacity. Dimmed windows are made
            // mouse-transparent so clicks reach the field behind them, and a second call restores
            // both.
            window.getNode().setOpacity(window.getNode().getOpacity() == 1d ? 0.2d : 1d);
            window.getNode().setMouseTransparent(!window.getNode().isMouseTransparent());
        });
    }
}
