/*
 * Shows a window where the player picks one of several alternative cost lists for an ability. Each
 * list becomes a row of icons. Active rows highlight on hover and, when clicked, pass their list
 * index to the OnCostChosenHandler. The indices of the selectable lists are cached for callers.
 * setLock freezes hover and click handling, for instance while a choice is being processed.
 */
package open.batoru.game.overlay.window;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import open.batoru.Main;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.CardConst;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.CoinCost;
import open.batoru.data.ability.cost.CollaboLiverCost;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.game.FieldZoneNumbers;
import open.batoru.game._3d.UtilTexture;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UIConst;

public class OverlayWindowChoiceCost extends OverlayWindow {

    /**
     * Indices into the dataCostLists passed to the constructor, in ascending order, one for each
     * row that reacts to clicks.
     */
    private final List<Integer> cachePayableCostListsId = new ArrayList<>();
    private OnCostChosenHandler handler;
    /**
     * Shared by all row handlers; while true, rows keep their current background and ignore
     * clicks.
     */
    private boolean isLocked;

    public OverlayWindowChoiceCost(String title, List<AbilityCostList> dataCostLists, boolean isMandatory) {
        super(title, LanguageParser.getString("UI_GAME_WINDOW_COST_DESC"));
        getContentNode().setSpacing(10);

        for (int i = 0; i < dataCostLists.size(); i++) {
            // When not mandatory, every list is selectable without checking whether it can be
            // paid. When mandatory, a list is selectable only if it can be paid both overall and
            // privately, and the other lists are shown dimmed.
            if (!isMandatory) {
                cachePayableCostListsId.add(i);
                addCost(dataCostLists.get(i), i, true);
            } else {
                final boolean canBePaidPrivately = dataCostLists.get(i).canBePaid() && dataCostLists.get(i).canBePaidPrivately();
                if (canBePaidPrivately)
                    cachePayableCostListsId.add(i);
                addCost(dataCostLists.get(i), i, canBePaidPrivately);
            }
        }

        // The confirm button doubles as a skip button, reporting -1
        if (isMandatory || cachePayableCostListsId.isEmpty()) {
            // Skip is offered when the lists are mandatory or none is selectable. For example, a
            // single unpayable list under isMandatory gives one dimmed row plus Skip. Otherwise
            // the player must click a row.
            getConfirmButton().setText(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_SKIP"));
            // The handler is read only when the button fires, so setOnCostChosen may be called
            // after construction.
            getConfirmButton().setOnAction((event) -> {
                if (handler != null)
                    handler.handle(-1);
            });
        } else {
            hideConfirmButton();
        }
    }

    public void setOnCostChosen(OnCostChosenHandler handler) {
        this.handler = handler;
    }

    public OnCostChosenHandler getOnCostChosenHandler() {
        return handler;
    }

    /**
     * Appends one row per cost list; costId is the list's index, captured by the click handler and
     * passed back unchanged.
     */
    private void addCost(AbilityCostList costList, int costId, boolean isActive) {
        final HBox container = new HBox();
        container.setAlignment(Pos.CENTER);
        container.setSpacing(10);
        container.setMinHeight(60.9);

        if (isActive) {
            container.setOnMouseEntered(event -> {
                if (!isLocked)
                    container.setBackground(UIConst.Style.BACKGROUND_HOVER);
            });
            container.setOnMouseExited(event -> {
                if (!isLocked)
                    container.setBackground(UIConst.Style.BACKGROUND_TRANSPARENT);
            });
            container.setOnMouseClicked(event -> {
                if (!isLocked && handler != null)
                    handler.handle(costId);
            });
        } else {
            container.setOpacity(0.5);
        }

        // Every cost in the list adds its icons to the same row, and null entries add nothing.
        for (AbilityCost cost : costList.getDataArray()) {
            switch (cost) {
                case null -> {}
                case EnerCost enerCost -> {
                    // One energy icon per character of the cost string, each character looked up
                    // as a colour short label.
                    for (char c : enerCost.getCostString().getValue().toCharArray())
                        container.getChildren().add(new OverlayWindowEnerCost.EnerIcon(CardConst.CardColor.getColorByShortLabel(c)));
                }
                case CollaboLiverCost collaboLiverCost -> {
                    // Liver and coin costs each show one icon per unit of their maximum count.
                    for (int i = 0; i < collaboLiverCost.getCostMaxCount(); i++)
                        container.getChildren().add(new ImageView(new Image("file:images/textures/gfx/vtuber/cost_icon.png")));
                }
                case CoinCost coinCost -> {
                    for (int i = 0; i < coinCost.getCostMaxCount(); i++)
                        container.getChildren().add(new ImageView(Main.getImageCache().getCoinIcon()));
                }
                default -> {
                    // A zero cost still shows a single card, marked with a "0"
                    final boolean hasZeroCost = cost.getCostMaxCount() == 0;
                    for (int i = 0; i < (!hasZeroCost ? cost.getCostMaxCount() : 1); i++) {
                        final StackPane containerImage = new StackPane();
                        final ImageView imageCard = new ImageView(Main.getImageCache().getMainCardBackImage());
                        // 60.9 * 63 / 87 is about 44.1, which keeps a 63:87 card aspect at the
                        // 60.9 row height.
                        imageCard.setFitWidth(60.9 * (float) 63 / 87);
                        imageCard.setFitHeight(60.9);
                        final Rectangle clip = new Rectangle(60.9 * (float) 63 / 87, 60.9);
                        clip.setArcWidth(6.3);
                        clip.setArcHeight(6.3);
                        imageCard.setClip(clip);
                        containerImage.getChildren().add(imageCard);

                        // The filter's hint is used unless there is no filter or its hint is
                        // GENERIC; in those cases the cost's default hint is used.
                        TargetFilter.TargetHint hintTargetType = (cost.getFilter() != null && cost.getFilter().getHintTargetType() != TargetFilter.TargetHint.GENERIC) ? cost.getFilter().getHintTargetType() : cost.getDefaultTargetHintType();
                        // A GENERIC hint leaves a plain card back. Only a specific hint adds the
                        // border and, for zero costs, the green 0, so a zero cost with a GENERIC
                        // hint shows just one card back.
                        if (hintTargetType != TargetFilter.TargetHint.GENERIC) {
                            final ImageView imageHint = new ImageView(Main.getImageCache().getBorderTextureImage(hintTargetType));
                            imageHint.setScaleX(0.75);
                            imageHint.setScaleY(0.75);
                            containerImage.getChildren().add(imageHint);

                            if (hasZeroCost) {
                                final ImageView imageZero = new ImageView(UtilTexture.colorize(Main.getImageCache().getDigitTextureImage(0, FieldZoneNumbers.NumberTexture.OUTLINE), Color.LIMEGREEN));
                                imageZero.setScaleX(0.4);
                                imageZero.setScaleY(0.4);
                                containerImage.getChildren().add(imageZero);
                            }
                        }

                        container.getChildren().add(containerImage);
                    }
                }
            }
        }
        getContentNode().getChildren().add(container);
    }

    /**
     * Blocks hover and click reactions on every cost row; the Skip button is not affected.
     */
    public void setLock(boolean set) {
        isLocked = set;
    }

    public List<Integer> getDataPayableCostLists() {
        return cachePayableCostListsId;
    }

    @FunctionalInterface
    public interface OnCostChosenHandler {
        void handle(int choiceId);
    }

	/**
	 * An empty first choice maps to -1, as Skip does; anything else is parsed as a list index.
	 * handler must already be set, because it is called without a null check.
	 */
	@Override
	public void forceFakeChoice(List<String> choices) {
		if (!choices.getFirst().isEmpty()) {
			handler.handle(Integer.parseInt(choices.getFirst()));
		} else {
			handler.handle(-1);
		}
	}

}
