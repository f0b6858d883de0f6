/*
 * Shows an ener payment dialog with three parts: the required cost as color icons, the card being
 * paid for, and a collapsible scrolling strip of the player's ener groups. Each ener color icon in
 * the strip forwards its mouse events to its EnerColor. When more than one cost string is offered,
 * radio buttons pick one; switching clears the highlighted icons of the old cost and reports the
 * new string through the pay-cost-changed handler. The caller reports each pick through
 * updatePickedCount, which highlights or clears one matching cost icon and enables confirm once
 * the picked count reaches the cost length and the picker's condition holds. The current cost
 * string and the icon map keyed by cost string are shared by the constructor, the toggle listener
 * and updatePickedCount.
 */
package open.batoru.game.overlay.window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.pickers.EnerColorPicker;
import open.batoru.data.CardConst;
import open.batoru.data.DataTable;
import open.batoru.game.FieldZoneEnerGroup;
import open.batoru.game._3d.Card3DSubstitute;
import open.batoru.game._3d.EnerColor;
import open.batoru.game._3d.UtilTextureLayer;
import open.batoru.networking.PacketParser;
import open.batoru.parsers.LanguageParser;

public class OverlayWindowEnerCost extends OverlayWindow {
    @FunctionalInterface
    public interface OnPayCostChangedHandler {
        /**
         * Receives the cost string that has just become selected.
         */
        void handle(String cost);
    }

    private final HBox containerCards = new HBox();

    /**
     * The chosen cost string, one character per required ener color; it is replaced whenever
     * another radio option is selected.
     */
    private String costString;
    private final boolean isMandatory;
    private final List<FieldZoneEnerGroup> listEnerGroups;
    /**
     * Cost icons in display order, keyed by cost string; two options with identical strings share
     * one list because computeIfAbsent keys by content.
     */
    private final Map<String, List<EnerIcon>> mapEnerIcons = new HashMap<>();
    private final HBox contentPayEner = new HBox();

    private final DataTable<String> dataAvailablePayCostStrings;
    /**
     * Created only when more than one cost string is offered and null otherwise, which
     * disableToggleControls and forceFakeChoice check for.
     */
    private List<RadioButton> listRadioButtons;

    private final String buttonTextConfirm = LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CONFIRM");
    private final String buttonTextSkip = LanguageParser.getString("UI_GAME_WINDOW_BUTTON_SKIP");
    private final String buttonTextExpand = "⇊ " + LanguageParser.getString("UI_GAME_WINDOW_BUTTON_ENER_EXPAND") + " ⇊";
    private final String buttonTextHide = "⇈ " + LanguageParser.getString("UI_GAME_WINDOW_BUTTON_ENER_HIDE") + " ⇈";
    /**
     * Pick count from the previous updatePickedCount call; comparing against it tells whether an
     * ener was added or removed.
     */
    private int oldPickedCount;

    private OnPayCostChangedHandler handlerOnPayCostChanged;

    public OverlayWindowEnerCost(String title, String description, List<FieldZoneEnerGroup> listEnerGroups,
                          DataTable<String> dataAvailablePayCostStrings, CardIndex cardIndex, boolean isMandatory) {
        super(title, description);

        this.listEnerGroups = listEnerGroups;
        this.dataAvailablePayCostStrings = dataAvailablePayCostStrings;
        // Read before layout so that the single-option branch and the confirm-button check at the
        // end use it.
        costString = dataAvailablePayCostStrings.get();
        this.isMandatory = isMandatory;

        VBox container = new VBox();
        container.setSpacing(25);
        container.setPadding(new Insets(0, 0, 20, 0));

        StackPane content = new StackPane();
        containerCards.setAlignment(Pos.CENTER_RIGHT);
        StackPane.setAlignment(containerCards, Pos.CENTER_RIGHT);
        StackPane.setMargin(containerCards, new Insets(0, 100, 0, 0));

        // A single option needs no radio buttons: only its icons are shown, at a fixed height of
        // 87.
        if (dataAvailablePayCostStrings.size() == 1) {
            FlowPane containerIcons = addEnerCostIcons(costString);
            containerIcons.setPrefHeight(87);
            containerIcons.setMinHeight(87);
            StackPane.setAlignment(containerIcons, Pos.CENTER_LEFT);
            content.getChildren().add(containerIcons);
        } else {
            VBox containerPayCostOptions = new VBox();
            containerPayCostOptions.setSpacing(10);
            ToggleGroup toggleGroup = new ToggleGroup();
            listRadioButtons = new ArrayList<>();
            Map<Toggle, FlowPane> mapOptionIcons = new HashMap<>();
            Map<Toggle, String> mapOptionCostStrings = new HashMap<>();
            for (int i = 0; i < dataAvailablePayCostStrings.size(); i++) {
                String costString = dataAvailablePayCostStrings.get(i);

                HBox optionBox = new HBox();
                optionBox.setAlignment(Pos.CENTER);
                optionBox.setPadding(new Insets(0, 40, 0, 20));
                RadioButton radioButton = new RadioButton();
                radioButton.setToggleGroup(toggleGroup);
                listRadioButtons.add(radioButton);
                FlowPane containerIcons = addEnerCostIcons(costString);
                HBox.setHgrow(containerIcons, Priority.ALWAYS);
                mapOptionIcons.put(radioButton, containerIcons);
                mapOptionCostStrings.put(radioButton, costString);
                // The first option starts selected and the others are dimmed to 33% opacity, so
                // the active cost stands out.
                if (i == 0) {
                    radioButton.setSelected(true);
                } else {
                    containerIcons.setOpacity(33 / 100D);
                }
                optionBox.getChildren().addAll(radioButton, containerIcons);
                containerPayCostOptions.getChildren().add(optionBox);
            }

            // The order matters: the field costString still holds the previous option while its
            // highlighted icons are cleared, and only then is it replaced and passed to the
            // handler.
            toggleGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
                mapOptionIcons.get(oldValue).setOpacity(33 / 100D);
                mapOptionIcons.get(newValue).setOpacity(1);
                mapEnerIcons.getOrDefault(costString, List.of()).stream().filter(EnerIcon::isSelected).forEach(EnerIcon::toggleSelect);
                costString = mapOptionCostStrings.get(newValue);
                handlerOnPayCostChanged.handle(costString);
            });

            StackPane.setMargin(containerPayCostOptions, new Insets(0, 0, 20, 0));
            content.getChildren().add(containerPayCostOptions);
        }

        ImageView imageCard = createCardImage(cardIndex);
        containerCards.setMaxWidth(imageCard.getFitWidth());
        containerCards.getChildren().add(imageCard);
        content.getChildren().add(containerCards);

        // The button's initial label follows the saved expand setting, so it matches the strip's
        // starting visibility below.
        Button buttonExpand = createButton(Main.getSettings().shouldExpandEnerPay() ? buttonTextHide : buttonTextExpand);
        StackPane.setAlignment(buttonExpand, Pos.BOTTOM_CENTER);
        StackPane.setMargin(buttonExpand, new Insets(0, 20, -20, 20));
        content.getChildren().add(buttonExpand);
        // With no ener groups there is nothing to expand, so the button is hidden and unmanaged
        // and takes no layout space.
        if (listEnerGroups.isEmpty()) {
            buttonExpand.setVisible(false);
            buttonExpand.setManaged(false);
        }

        ScrollPane scrollPayEner = new ScrollPane(contentPayEner);
        scrollPayEner.setStyle("-fx-background: black;");
        scrollPayEner.setPrefWidth(660);
        scrollPayEner.setFitToWidth(true);
        scrollPayEner.setFitToHeight(true);
        if (listEnerGroups.size() >= 10) {
            scrollPayEner.setPrefHeight(127);
        }
        // Managed mirrors visibility throughout, so a hidden strip reserves no space in the VBox.
        scrollPayEner.setVisible(!listEnerGroups.isEmpty() && Main.getSettings().shouldExpandEnerPay());
        scrollPayEner.setManaged(scrollPayEner.isVisible());
        // Each toggle is saved to the settings, so the next ener window opens in the same state.
        buttonExpand.setOnAction(e -> {
            scrollPayEner.setVisible(!scrollPayEner.isVisible());
            scrollPayEner.setManaged(scrollPayEner.isVisible());
            buttonExpand.setText(scrollPayEner.isVisible() ? buttonTextHide : buttonTextExpand);

            Main.getSettings().setShouldExpandEnerPay(scrollPayEner.isVisible());
        });

        // Fills the strip for the first time; the method is public so that the strip can be
        // rebuilt later.
        updateEnerGroups();

        container.getChildren().addAll(content, scrollPayEner);

        // A payment that can be skipped starts with the skip label; updatePickedCount swaps in the
        // confirm label once something has been picked.
        getConfirmButton().setText(isMandatory ? buttonTextConfirm : buttonTextSkip);
        // A mandatory, non-empty cost keeps confirm disabled until enough ener is picked; an empty
        // cost leaves it enabled from the start.
        if (!this.costString.isEmpty() && isMandatory) {
            getConfirmButton().setDisable(true);
        }

        getContentNode().getChildren().add(container);
    }

    /**
     * Makes one EnerIcon per character of the cost, using getColorByShortLabel for its color, and
     * adds each icon to both the pane and mapEnerIcons.
     */
    private FlowPane addEnerCostIcons(String costString) {
        FlowPane containerIcons = new FlowPane();
        containerIcons.setAlignment(Pos.CENTER);
        containerIcons.setHgap(5);
        containerIcons.setVgap(5);
        containerIcons.setPrefWrapLength(5);
        for (int i = 0; i < costString.length(); i++) {
            EnerIcon enerIcon = new EnerIcon(CardConst.CardColor.getColorByShortLabel(costString.charAt(i)));
            containerIcons.getChildren().add(enerIcon);

            mapEnerIcons.computeIfAbsent(costString, k -> new ArrayList<>()).add(enerIcon);
        }
        return containerIcons;
    }

    /**
     * Rebuilds the whole strip: it clears it, then adds one column per ener group, with the source
     * card's image on top and the group's color icons below.
     */
    public final void updateEnerGroups() {
        contentPayEner.getChildren().clear();
        for (FieldZoneEnerGroup enerGroup : listEnerGroups) {
            VBox contentCard = new VBox();
            contentCard.setAlignment(Pos.TOP_CENTER);
            contentCard.setMaxWidth(71);
            ImageView imageCardEner = createCardImage(enerGroup.getSourceCard3D().getCardIndex());
            // Substitute source cards get the TANABATA texture stacked over the card image, sized
            // to match it.
            if (!(enerGroup.getSourceCard3D() instanceof Card3DSubstitute)) {
                contentCard.getChildren().add(imageCardEner);
            } else {
                StackPane containerImage = new StackPane();
                ImageView imageOverlay = new ImageView(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.TANABATA).getDiffuseMap());
                imageOverlay.setFitWidth(imageCardEner.getFitWidth());
                imageOverlay.setFitHeight(imageCardEner.getFitHeight());
                containerImage.getChildren().addAll(imageCardEner, imageOverlay);
                contentCard.getChildren().add(containerImage);
            }

            FlowPane contentEner = new FlowPane();
            contentEner.setAlignment(Pos.CENTER);
            contentEner.setPadding(new Insets(2));
            contentEner.setHgap(2);
            contentEner.setVgap(2);
            contentEner.setMinWidth(contentCard.getMaxWidth());
            contentEner.setMaxWidth(contentCard.getMaxWidth());
            List<ImageView> cacheEnerIcons = new ArrayList<>();
            // Hover brightens an icon only when its color is unlocked and its group has no
            // selected color; every event is also forwarded to the EnerColor so game logic reacts
            // as it does on the field.
            for (EnerColor enerColor : enerGroup.getEnerColorsList()) {
                ImageView iconEner = new ImageView(Main.getImageCache().getColorTexture(enerColor.getColor()));
                iconEner.setFitWidth(20);
                iconEner.setFitHeight(20);
                iconEner.setOpacity(0.75);
                iconEner.setCursor(Cursor.HAND);
                iconEner.setOnMouseEntered(e -> {
                    enerColor.fireEvent(e);

                    if (!enerColor.isLocked() && enerColor.getSourceEnerGroup().getSelectedEnerColor() == null) {
                        iconEner.setOpacity(1);
                    }
                });
                iconEner.setOnMouseExited(e -> {
                    enerColor.fireEvent(e);

                    if (!enerColor.isLocked() && enerColor.getSourceEnerGroup().getSelectedEnerColor() == null) {
                        iconEner.setOpacity(0.75);
                    }
                });
                iconEner.setOnMouseClicked(enerColor::fireEvent);
                // When the EnerColor reports a lock change, the icon takes the color's material
                // texture and drops the hand cursor if locked.
                enerColor.setOnEnerColorLocked(() -> {
                    iconEner.setImage(enerColor.getMaterial().getDiffuseMap());
                    iconEner.setCursor(enerColor.isLocked() ? Cursor.DEFAULT : Cursor.HAND);
                });

                // Each icon is inserted at the front, so both the pane and cacheEnerIcons run in
                // reverse of getEnerColorsList: colors A, B, C give icons C, B, A.
                contentEner.getChildren().addFirst(iconEner);
                cacheEnerIcons.addFirst(iconEner);
            }

            // forward the card's mouse events to the first unlocked ener icon
            List<EnerColor> reversedEnerColorsList = enerGroup.getEnerColorsList().reversed();
            // Because both lists are reversed, an index in reversedEnerColorsList is also the
            // icon's index in cacheEnerIcons: with colors A, B, C, C sits at index 0 in each; the
            // target is the last-listed unlocked color.
            imageCardEner.setOnMouseEntered(e -> reversedEnerColorsList.stream()
                    .filter(enerColor -> !enerColor.isLocked())
                    .findFirst().ifPresent(enerColor -> cacheEnerIcons.get(reversedEnerColorsList.indexOf(enerColor)).fireEvent(e)));
            imageCardEner.setOnMouseExited(e -> reversedEnerColorsList.stream()
                    .filter(enerColor -> !enerColor.isLocked())
                    .findFirst().ifPresent(enerColor -> cacheEnerIcons.get(reversedEnerColorsList.indexOf(enerColor)).fireEvent(e)));
            imageCardEner.setOnMouseClicked(e -> reversedEnerColorsList.stream()
                    .filter(enerColor -> !enerColor.isLocked())
                    .findFirst().ifPresent(enerColor -> cacheEnerIcons.get(reversedEnerColorsList.indexOf(enerColor)).fireEvent(e)));

            contentCard.getChildren().add(contentEner);

            contentPayEner.getChildren().add(contentCard);
        }
    }

    /**
     * When several options exist, this must be set before the user can switch options, because the
     * toggle listener calls the handler directly.
     */
    public void setOnPayCostChanged(OnPayCostChangedHandler handler) {
        handlerOnPayCostChanged = handler;
    }

    /**
     * Does nothing when only one cost option exists, because no radio buttons were made.
     */
    public void disableToggleControls(boolean set) {
        if (listRadioButtons != null) {
            for (RadioButton radioButton : listRadioButtons) {
                radioButton.setDisable(set);
            }
        }
    }

    public final HBox getContainerCardsNode() {
        return containerCards;
    }

    /**
     * Only the direction of change counts, and one icon is toggled per call: a rise selects the
     * leftmost unselected icon of the picked color, a fall clears the rightmost selected one.
     */
    public void updatePickedCount(int newPickedCount, CardConst.CardColor pickedColor, EnerColorPicker picker) {
        if (newPickedCount > oldPickedCount) {
            mapEnerIcons.get(costString).stream()
                    .filter(enerIcon -> enerIcon.getColor() == pickedColor && !enerIcon.isSelected())
                    .findFirst().ifPresent(EnerIcon::toggleSelect);
        } else if (newPickedCount < oldPickedCount) {
            mapEnerIcons.get(costString).reversed().stream()
                    .filter(enerIcon -> enerIcon.getColor() == pickedColor && enerIcon.isSelected())
                    .findFirst().ifPresent(EnerIcon::toggleSelect);
        }

        oldPickedCount = newPickedCount;

        if (!isMandatory) {
            getConfirmButton().setText(newPickedCount > 0 ? buttonTextConfirm : buttonTextSkip);
        }

        // The condition counts as met when there is no picker or the picker has no condition.
        boolean isConditionValid = picker == null || picker.getCondition() == null || picker.getCondition().isValid(picker.getPickedCardIndexList());
        // For a mandatory cost "RRG" (length 3), two picks keep confirm disabled and three enable
        // it if the condition holds; for an optional cost, zero picks allow skipping, while one or
        // two disable confirm.
        getConfirmButton().setDisable(!isConditionValid || (isMandatory || newPickedCount > 0) && newPickedCount < costString.length());
    }

    @Override
    public void forceFakeChoice(List<String> choices) {
        // The odd-indexed arguments of the last fake pick packet (1, 3, 5, …) are concatenated
        // into a cost string; selecting the matching radio option fires the toggle listener before
        // the forced pick is confirmed.
        if (Game.getCurrentGame().getPlayerControl().getCurrentPicker() instanceof EnerColorPicker picker) {
            if (listRadioButtons != null) {
                PacketParser lastFakePickData = picker.getLastFakePickData();
                StringBuilder costString = new StringBuilder();
                for (int i = 1; i < lastFakePickData.getDataArgsNum(); i += 2) {
                    costString.append(lastFakePickData.getDataArgument(i));
                }
                for (int i = 0; i < dataAvailablePayCostStrings.size(); i++) {
                    if (dataAvailablePayCostStrings.get(i).contentEquals(costString)) {
                        listRadioButtons.get(i).setSelected(true);
                        break;
                    }
                }
            }

            picker.confirmForcedFakePick();
        }

        super.forceFakeChoice(choices);
    }

    /**
     * A cost icon: a 32-pixel color texture over a green circle of radius 19, which is shown only
     * while the icon is selected.
     */
    public static class EnerIcon extends StackPane {
        private final Circle outline;
        private final CardConst.CardColor color;
        private boolean isSelected;

        public EnerIcon(CardConst.CardColor color) {
            this.color = color;

            ImageView iconEner = new ImageView(Main.getImageCache().getColorTexture(color));
            iconEner.setFitWidth(32);
            iconEner.setFitHeight(32);
            outline = new Circle(19, Color.GREEN);
            outline.setVisible(false);
            getChildren().addAll(outline, iconEner);
        }

        public void toggleSelect() {
            // The assignment inside the call flips the flag and sets the outline's visibility to
            // the new value in one step.
            outline.setVisible(isSelected = !isSelected);
        }

        public boolean isSelected() {
            return isSelected;
        }

        public CardConst.CardColor getColor() {
            return color;
        }
    }
}
