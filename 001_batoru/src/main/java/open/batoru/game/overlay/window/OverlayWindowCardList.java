/*
 * A window that lists a set of on-table 3D cards as numbered tiles, from which the user picks
 * between minPicks and maxPicks of them. reset builds the tiles, counts the cards the validator
 * accepts and preselects any the picker already holds. Each click toggles a pick, records the
 * toggle and calls updatePickedCount, which sets the confirm label and enabled state, may fire
 * confirm on its own and rewrites the counter. With maxPicks of 0 the list is view-only with a
 * close button. Callers read the result through the picked list, the changed list or the picked
 * card indexes.
 */
package open.batoru.game.overlay.window;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.pickers.CardPicker;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.PickValidator;
import open.batoru.core.gameplay.pickers.Picker;
import open.batoru.data.ability.AbilityConst;
import open.batoru.game._3d.Card3D;
import open.batoru.game.overlay.OverlayConst;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UIConst;

public class OverlayWindowCardList extends OverlayWindow {

    private final List<Card3D> listCards;
    private final List<Card3D> listPickedCards = new ArrayList<>();
    /**
     * Cards the user has flipped an odd number of times; preselected cards enter it only when
     * clicked.
     */
    private final List<Card3D> listChangedPickedStateCards = new ArrayList<>();

    private final PickValidator<Card3D> validator;
    private final ConditionHandler<CardIndex> condition;
    private final CardPicker picker;
    /**
     * Cards the validator accepted during the last reset.
     */
    private int totalValidTargets;
    private final int minPicks;
    private final int maxPicks;
    private final AbilityConst.ChoiceLogic choiceLogic;

    private final HBox content;
    private boolean autoConfirm;

    private final String description;

    private boolean isLocked;

    public OverlayWindowCardList(String title, String description, List<Card3D> listCards, CardPicker picker,
                                 int minPicks) {
        // Validator, condition and maximum come from the picker, with default choice logic.
        this(title, description, listCards, picker, picker.getValidator(), picker.getCondition(), minPicks,
                picker.getMaxPicks(), AbilityConst.ChoiceLogic.DEFAULT);
    }

    public OverlayWindowCardList(String title, String description, List<Card3D> listCards) {
        // View-only list: no picks are allowed, so no click handler is installed and the button
        // reads close.
        this(title, description, listCards, null, null, null,
                0, 0, AbilityConst.ChoiceLogic.DEFAULT);
    }

    public OverlayWindowCardList(String title, String description, List<Card3D> listCards,
                                 PickValidator<Card3D> validator, ConditionHandler<CardIndex> condition,
                                 int minPicks, int maxPicks) {
        this(title, description, listCards, null, validator, condition, minPicks, maxPicks, AbilityConst.ChoiceLogic.DEFAULT);
    }

    public OverlayWindowCardList(String title, String description, List<Card3D> listCards, CardPicker picker,
                                 PickValidator<Card3D> validator, ConditionHandler<CardIndex> condition,
                                 int minPicks, int maxPicks, AbilityConst.ChoiceLogic choiceLogic) {
        super(title,
                ((maxPicks <= minPicks && maxPicks <= 1) || maxPicks == 100 ? "" : "0 / " + maxPicks + "\n") +
                        ((description != null) ? description : ""));

        this.description = description;

        this.picker = picker;
        this.validator = validator;
        this.condition = condition;
        this.minPicks = minPicks;
        this.maxPicks = maxPicks;
        this.choiceLogic = choiceLogic;

        content = new HBox();
        ScrollPane contentScroll = new ScrollPane(content);
        contentScroll.setStyle("-fx-background: black;");
        contentScroll.setPrefWidth(660);
        // Only lists of ten or more cards get the taller preferred height.
        if (listCards.size() >= 10) {
            contentScroll.setPrefHeight(127);
        }
        // Close when no picks are allowed; confirm when picks are required or a picker is present;
        // skip otherwise.
        getConfirmButton().setText(maxPicks > 0 ?
                (minPicks > 0 || picker != null ? OverlayConst.BUTTON_TEXT_CONFIRM : OverlayConst.BUTTON_TEXT_SKIP) :
                OverlayConst.BUTTON_TEXT_CLOSE);

        this.listCards = listCards;
        // reset reads listCards and the pick settings assigned above and fills totalValidTargets,
        // which the next check uses.
        reset();
        // Confirm starts disabled when picks are required and there is a valid card or a
        // condition; with no valid cards and no condition it stays enabled.
        if (minPicks > 0 && (totalValidTargets > 0 || condition != null)) {
            getConfirmButton().setDisable(true);
        }

        getContentNode().getChildren().add(contentScroll);
    }

    public final void reset() {
        content.getChildren().clear();
        totalValidTargets = 0;
        // Walks from the last card down, so tiles appear in reverse list order while each tile's
        // number stays its list position plus one.
        for (int i = listCards.size() - 1; i >= 0; i--) {
            Card3D card3D = listCards.get(i);
            addListCard(i, card3D, (validator == null || validator.isPickValid(card3D)));
        }
    }

    private void addListCard(int i, Card3D card3D, boolean isValid) {
        VBox container = new VBox();
        container.setPadding(new Insets(5));
        container.setAlignment(Pos.CENTER);
        container.setBackground(UIConst.Style.BACKGROUND_BLACK);
        container.setSpacing(2);

        ImageView cardImage = createCardImage(card3D.getCardIndex(), true);

        container.setOnMouseEntered(e -> {
            // Hover is forwarded to the image's own handler for every card, before the background
            // checks.
            cardImage.getOnMouseEntered().handle(e);
            if (! isValid || isLocked || listPickedCards.contains(card3D)) {
                return;
            }
            container.setBackground(UIConst.Style.BACKGROUND_HOVER);
        });
        container.setOnMouseExited(e -> {
            if (! isValid || isLocked || listPickedCards.contains(card3D)) {
                return;
            }
            container.setBackground(UIConst.Style.BACKGROUND_BLACK);
        });

        // Click handling exists only when picks are allowed.
        if (maxPicks > 0) {
            container.setOnMouseClicked(e -> {
                if (! isValid || isLocked) {
                    return;
                }
                if (!listPickedCards.contains(card3D)) {
                    listPickedCards.add(card3D);
                    container.setBackground(UIConst.Style.BACKGROUND_MID);
                } else {
                    listPickedCards.remove(card3D);
                    container.setBackground(UIConst.Style.BACKGROUND_HOVER);
                }
                // Each click also flips membership in the changed list, so a card clicked twice
                // ends up absent from it.
                if (!listChangedPickedStateCards.contains(card3D)) {
                    listChangedPickedStateCards.add(card3D);
                } else {
                    listChangedPickedStateCards.remove(card3D);
                }
                updatePickedCount(listPickedCards.size());
            });
        }
        container.getChildren().add(cardImage);

        Text text = new Text(String.valueOf(i + 1));
        text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 10));
        text.setFill(Color.WHITE);
        container.getChildren().add(text);

        if (isValid) {
            // Cards already in the picker's picked list start selected; the contains check keeps
            // repeated resets from adding them twice, and the count is refreshed for each one.
            if (picker != null && picker.getPickedList().contains(card3D)) {
                if (! listPickedCards.contains(card3D)) {
                    listPickedCards.add(card3D);
                }
                container.setBackground(UIConst.Style.BACKGROUND_MID);
                updatePickedCount(listPickedCards.size());
            }
            totalValidTargets++;
        } else {
            // Invalid cards are dimmed and are not counted as targets.
            cardImage.setOpacity(0.75);
        }

        content.getChildren().add(container);
    }

    public void setAutoConfirm(boolean set) {
        this.autoConfirm = set;
    }

    public void setLock(boolean lock) {
        this.isLocked = lock;
    }

    final List<Card3D> getCardList() {
        return listCards;
    }

    public Picker<Card3D> getPicker() {
        return picker;
    }

    public List<Card3D> getPickedList() {
        return listPickedCards;
    }

    public List<Card3D> getChangedPickedStateList() {
        return listChangedPickedStateCards;
    }

    public int getPickedCount() {
        return listPickedCards.size();
    }

    public List<CardIndex> getCachedPickedListCardIndexes() {
        // Picked cards mapped to their indexes in pick order; Stream.toList returns an
        // unmodifiable list.
        return listPickedCards.stream().map(Card3D::getCardIndex).toList();
    }

    public int getTotalValidTargets() {
        return totalValidTargets;
    }

    public void updatePickedCount(int newPickedCount) {
        if (minPicks == 0) {
            // With no required picks the label switches between skip and confirm by count, but
            // stays confirm whenever a picker is present.
            getConfirmButton().setText(newPickedCount > 0 || picker != null ? OverlayConst.BUTTON_TEXT_CONFIRM : OverlayConst.BUTTON_TEXT_SKIP);
        }
        // The condition passes when absent, when an allowed empty pick is made, or when it accepts
        // the picked indexes; unlike OverlayWindowCard, no minimum count is part of this test.
        boolean isConditionValid = (condition == null) || (minPicks == 0 && newPickedCount == 0) || condition.isValid(getCachedPickedListCardIndexes());
        // Default logic accepts any count from minPicks up to maxPicks; BOOLEAN accepts only
        // exactly minPicks or maxPicks. For min 0, max 2, default enables at 0, 1 or 2, BOOLEAN
        // only at 0 or 2.
        getConfirmButton().setDisable(! isConditionValid || (choiceLogic != AbilityConst.ChoiceLogic.BOOLEAN ?
                (minPicks > 0 && newPickedCount < minPicks) || newPickedCount > maxPicks :
                (newPickedCount != minPicks && newPickedCount != maxPicks)));

        // Fires confirm once the minimum is met and the condition holds; BOOLEAN choices always
        // wait for the user.
        if (autoConfirm && choiceLogic != AbilityConst.ChoiceLogic.BOOLEAN &&
                newPickedCount >= minPicks && isConditionValid) {
            getConfirmButton().fire();
        }

        // The counter is rewritten when maxPicks exceeds minPicks or exceeds 1, unless it is 100.
        if ((maxPicks > minPicks || maxPicks > 1) && maxPicks != 100) {
            updateDescriptionText(newPickedCount + " / " + maxPicks + "\n" +
                    ((description != null) ? description : ""));
        }
    }

    @Override
    public void forceFakeChoice(List<String> choices) {
        // Ignored when a picker is attached, or for a view-only list built with no picks and no
        // validator.
        if (picker != null || (minPicks == 0 && maxPicks == 0 && validator == null)) {
            return;
        }
        // A first choice of "0" adds no cards; otherwise each choice is parsed as an integer and
        // resolved through the current game's index registry to its 3D card, and Integer.parseInt
        // throws NumberFormatException for non-numeric text.
        if (! choices.getFirst().equals(String.valueOf(0))) {
            for (String choice : choices) {
                CardIndex cardIndex = Game.getCurrentGame().getIndexRegistry().getIndex(Integer.parseInt(choice));
                listPickedCards.add(cardIndex.getSourceCard3D());
            }
        }
        getConfirmButton().setDisable(false);
        super.forceFakeChoice(choices);
    }

}
