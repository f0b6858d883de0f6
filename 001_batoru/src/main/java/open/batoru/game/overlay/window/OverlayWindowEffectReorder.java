package open.batoru.game.overlay.window;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.FontWeight;
import javafx.scene.web.WebView;

import open.batoru.Main;
import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.Game;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.data.CircularList;
import open.batoru.data.ability.Ability;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;

/**
 * Lists the own player's abilities still pending in the effect bucket so they can be ordered,
 * either all at once with arrow buttons and the confirm button, or one at a time by clicking the
 * one to resolve next.
 */
public class OverlayWindowEffectReorder extends OverlayWindow {
    private final List<Control> cacheControls = new ArrayList<>();
    // data
    private final CircularList<HBox> entries = new CircularList<>();
    private final VBox scrollContent = new VBox();
    private final CheckBox checkBoxShouldReorderAtOnce;

    // locks
    private boolean isLocked;
    /**
     * Once set by forceFakeChoice, it is returned instead of the order built from the entries.
     */
    private List<Integer> fakeOrderDiff;

    public OverlayWindowEffectReorder() {
        super(LanguageParser.getString("UI_GAME_WINDOW_REORDER_TITLE"), " ");

        // add a checkbox first (so it overlaps with the confirm button later, if
        // needed)
        StackPane containerCheckBox = new StackPane();
        containerCheckBox.setAlignment(Pos.CENTER_RIGHT);
        containerCheckBox.setPadding(new Insets(0, 5, 0, 0));
        checkBoxShouldReorderAtOnce = new CheckBox(LanguageParser.getString("UI_GAME_WINDOW_CHECKBOX_DONTASK"));
        checkBoxShouldReorderAtOnce
                .setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12));
        checkBoxShouldReorderAtOnce.setTextFill(Color.KHAKI);
        checkBoxShouldReorderAtOnce.setOnAction(event -> {
            // also set user reorder preference now
            Main.getSettings().setShouldReorderAtOnce(checkBoxShouldReorderAtOnce.isSelected());
            // this directly affects the current game, not appliable to future game ones
            // i.e. get player data of current game to reflect changes immediately
            Game.getCurrentGame().getOwnPlayerData().setShouldReorderAtOnce(checkBoxShouldReorderAtOnce.isSelected());
            // force reload
            reset();
        });
        containerCheckBox.getChildren().add(checkBoxShouldReorderAtOnce);
        getContentNode().getChildren().add(containerCheckBox);

        // the confirm button is only shown while the checkbox is selected
        getConfirmButton().visibleProperty().bind(checkBoxShouldReorderAtOnce.selectedProperty());
        // Binding managed as well as visible keeps the hidden confirm button from reserving layout
        // space.
        getConfirmButton().managedProperty().bind(checkBoxShouldReorderAtOnce.selectedProperty());

        // pending orders
        scrollContent.setSpacing(10);
        ScrollPane scroll = new ScrollPane(scrollContent);
        scroll.setStyle("-fx-background: transparent; -fx-background-color: transparent;");
        scroll.setMaxHeight(500);
        scroll.setFitToWidth(true);
        scroll.setFitToHeight(true);
        getContentNode().getChildren().add(scroll);

        // populate data
        reset();

        cacheControls.add(getConfirmButton());
    }

    /**
     * Rebuilds both the display and entries from the bucket. It must run again whenever the
     * checkbox changes, since each entry's controls and handlers depend on the mode when it is
     * created.
     */
    private void reset() {
        entries.clear();
        // retain this user's reorder preference. however auto-continue should NOT be
        // default until user has explicitly elect to
        checkBoxShouldReorderAtOnce
                .setSelected(Game.getCurrentGame().getOwnPlayerData().shouldReorderAtOnce()
                        || Main.getSettings().shouldReorderAtOnce());
        // update description
        updateDescriptionText(LanguageParser.getString(
                checkBoxShouldReorderAtOnce.isSelected() ? "UI_GAME_WINDOW_REORDER_TITLE_DESC_ATONCE"
                        : "UI_GAME_WINDOW_REORDER_TITLE_DESC_NEXT"));

        // clear existing entry display
        scrollContent.getChildren().clear();
        // iterate all abilities pending
        EffectBucket playerBucket = Game.getCurrentGame().getGameRules().getEffectProcessor()
                .getPlayerBucket(Game.getCurrentGame().getPlayerRole());
        // Starts after the completed effects so resolved abilities are not offered again. If
        // nothing is pending, the list stays empty.
        for (int i = playerBucket.getCompletedEffectsNum(); i < playerBucket.getAbilitiesNum(); i++) {
            HBox entry = newAbilityEntry(playerBucket.getAbilityList().get(i));
            entries.add(entry);
            scrollContent.getChildren().add(entry);
        }
    }

    private HBox newAbilityEntry(Ability ability) {
        HBox container = new HBox();
        container.setAlignment(Pos.CENTER);
        container.setSpacing(10);

        // add card image
        ImageView imageCard = new ImageView(
                Main.getImageCache().getCardImage(ability.getSourceCardIndex().getImageSet()));
        imageCard.setFitWidth(63);
        imageCard.setFitHeight(87);
        // set clip
        Rectangle clip = new Rectangle(63, 87);
        clip.setArcWidth(9);
        clip.setArcHeight(9);
        imageCard.setClip(clip);
        container.getChildren().add(imageCard);

        // reordering all at once: allow moving entries up and down
        if (checkBoxShouldReorderAtOnce.isSelected()) {
            VBox boxButtons = new VBox();
            boxButtons.setSpacing(10);
            boxButtons.setAlignment(Pos.CENTER);

            Button buttonUp = createButton("▲");
            buttonUp.setPadding(Insets.EMPTY);
            buttonUp.setMinSize(24, 24);
            buttonUp.setMaxSize(24, 24);
            Button buttonDown = createButton("▼");
            buttonDown.setPadding(Insets.EMPTY);
            buttonDown.setMinSize(24, 24);
            buttonDown.setMaxSize(24, 24);

            boxButtons.getChildren().addAll(buttonUp, buttonDown);
            cacheControls.add(buttonUp);
            cacheControls.add(buttonDown);

            buttonUp.setOnAction(event -> {
                // Wraps around: the top entry moves to the bottom. With 3 entries, index 0 gives
                // -1, so the target becomes 2. After the removal only 2 remain, so inserting at 2
                // appends at the end.
                int arrayId = scrollContent.getChildren().indexOf(container) - 1;
                if (arrayId < 0)
                    arrayId = scrollContent.getChildren().size() - 1;
                scrollContent.getChildren().remove(container);
                scrollContent.getChildren().add(arrayId, container);
                // also move in current program
                entries.moveBackward(container);
            });

            buttonDown.setOnAction(event -> {
                // Wraps the other way: with 3 entries, index 2 gives 3, which resets to 0. Index 1
                // gives 2, which after the removal is the end of the list.
                int arrayId = scrollContent.getChildren().indexOf(container) + 1;
                if (arrayId >= scrollContent.getChildren().size())
                    arrayId = 0;
                scrollContent.getChildren().remove(container);
                scrollContent.getChildren().add(arrayId, container);
                // also move in current program
                entries.moveForward(container);
            });

            // add preview action
            container.setOnMouseEntered(event -> {
                // The preview always updates, but the zone is highlighted only when the source
                // card sits in a FieldZone. Exiting removes that highlight.
                UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(ability.getSourceCardIndex());
                Zone zone = ability.getSourceCardIndex().getZoneByLocation();
                if (zone instanceof FieldZone fieldZone)
                    fieldZone.installZoneHighlighter();
            });
            container.setOnMouseExited(event -> {
                Zone zone = ability.getSourceCardIndex().getZoneByLocation();
                if (zone instanceof FieldZone fieldZone)
                    fieldZone.uninstallZoneHighlighter();
            });

            container.getChildren().add(boxButtons);
        }
        // otherwise clicking an entry picks it as the next one
        else {
            // add preview action
            container.setOnMouseEntered(event -> {
                UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(ability.getSourceCardIndex());
                Zone zone = ability.getSourceCardIndex().getZoneByLocation();
                if (zone instanceof FieldZone fieldZone)
                    fieldZone.installZoneHighlighter();

                // No hover feedback while locked, so a window that is waiting does not look
                // clickable.
                if (!isLocked)
                    container.setBackground(UIConst.Style.BACKGROUND_HOVER);
            });
            container.setOnMouseExited(event -> {
                Zone zone = ability.getSourceCardIndex().getZoneByLocation();
                if (zone instanceof FieldZone fieldZone)
                    fieldZone.uninstallZoneHighlighter();

                if (!isLocked)
                    container.setBackground(UIConst.Style.BACKGROUND_TRANSPARENT);
            });
            container.setOnMouseClicked(event -> {
                if (isLocked)
                    return;

                // The clicked entry moves to the top before confirming so that the order diff
                // marks it to resolve first.
                scrollContent.getChildren().remove(container);
                // force it at the very top (so it won't have a chance of reordering to the same
                // instance)
                scrollContent.getChildren().addFirst(container);
                entries.moveToTop(container);
                // Confirms at once in this mode, since the confirm button is hidden while the
                // checkbox is cleared.
                getConfirmButton().fire();
            });
        }

        // add description viewer
        WebView descriptionWebView = new WebView();
        descriptionWebView.setContextMenuEnabled(false);
        // Descriptions are shown as static content: no scripts and no context menu.
        descriptionWebView.getEngine().setJavaScriptEnabled(false);
        descriptionWebView.setFontSmoothingType(FontSmoothingType.LCD);
        descriptionWebView.setMaxSize(300, 80);
        descriptionWebView.getEngine().loadContent(
                DescriptionParser.DEFAULT.parseDescription(DescriptionParser.getAbilityDescription(ability)));
        container.getChildren().add(descriptionWebView);

        return container;
    }

    /**
     * Covers the confirm and arrow buttons plus the checkbox. isLocked additionally gates the
     * click-mode handlers, which are not Controls.
     */
    public void lockControls(boolean set) {
        for (Control control : cacheControls)
            control.setDisable(set);
        checkBoxShouldReorderAtOnce.setDisable(set);
        isLocked = set;
    }

    /**
     * Returns one diff per entry, taken in the original order. The result is empty when nothing is
     * pending.
     */
    public List<Integer> getAbilityOrderDiffData() {
        // if forced by automation
        if (fakeOrderDiff != null)
            return fakeOrderDiff;

        // get original abilities order
        List<HBox> listEntriesOriginal = entries.listWithOriginalOrder();

        // iterate each ability to get their diff to original array ID
        List<Integer> listAbilitiesOrderDiff = new ArrayList<>();
        for (HBox entry : listEntriesOriginal)
            listAbilitiesOrderDiff.add(entries.getDiffOf(entry));

        return listAbilitiesOrderDiff;
    }

    @Override
    public void forceFakeChoice(List<String> choices) {
        // Every choice is parsed as an integer, the trailing flag included, so a non-numeric
        // choice throws NumberFormatException.
        fakeOrderDiff = new ArrayList<>();
        for (String choice : choices)
            fakeOrderDiff.add(Integer.parseInt(choice));
        // always decide whether to auto-continue with next batch of new abilities
        Game.getCurrentGame().getPlayerGameData(Game.getCurrentGame().getPlayerRole())
                .setShouldReorderAtOnce(choices.getLast().equals("1"));

        super.forceFakeChoice(choices);
    }
}
