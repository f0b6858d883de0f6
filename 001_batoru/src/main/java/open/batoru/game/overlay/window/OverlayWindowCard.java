/*
 * A pick-progress window that shows a row of card backs, one slot per pick, and controls its
 * confirm button from pick counts reported by the caller. The constructor builds the slots and
 * sets the first button state. Callers then pass each new count to updatePickedCount, which lights
 * or dims one slot, enables or disables confirm, may fire confirm on its own and rewrites the
 * "picked / max" counter in the description. The previous count is kept between calls so the
 * method can tell whether to light the new slot or dim the old one.
 */
package open.batoru.game.overlay.window;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Separator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.shape.Rectangle;

import open.batoru.Main;
import open.batoru.core.gameplay.pickers.CardPicker;
import open.batoru.data.ability.AbilityConst;
import open.batoru.parsers.LanguageParser;

public class OverlayWindowCard extends OverlayWindow {

    /**
     * Slot images in creation order; index k is the slot lit once the count reaches k + 1.
     */
    private final List<ImageView> listCardImages = new ArrayList<>();

    private boolean autoConfirm;
    private final int minPicks;
    private final int maxPicks;
    private final AbilityConst.ChoiceLogic choiceLogic;

    /**
     * Last count given to updatePickedCount; the next call compares against it to choose which
     * slot to change.
     */
    private int oldPickedCount;
    private final String message;
    private boolean showPickedCount = true;

    private String buttonTextContinue = LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CONTINUE");
    private String buttonTextSkip = LanguageParser.getString("UI_GAME_WINDOW_BUTTON_SKIP");

    public OverlayWindowCard(String title, String message, int minPicks, int maxPicks) {
        this(title, message, minPicks, maxPicks, AbilityConst.ChoiceLogic.DEFAULT);
    }

    public OverlayWindowCard(String title, String message, int minPicks, int maxPicks, AbilityConst.ChoiceLogic choiceLogic) {
        // The "0 / max" prefix appears only when a range of picks is allowed and maxPicks is not
        // 100; for example min 1, max 3 gives "0 / 3\n" before the message.
        super(title,
                ((maxPicks > minPicks && maxPicks != 100) ? "0 / " + maxPicks + "\n" : "")
                + ((message != null) ? message : ""));

        this.message = message;

        HBox boxCards = new HBox();
        boxCards.setAlignment(Pos.CENTER);
        boxCards.setSpacing(10);

        this.minPicks = minPicks;
        this.maxPicks = maxPicks;
        this.choiceLogic = choiceLogic;

        // Slots are drawn only when more than one pick is required: minPicks images, then a
        // separator and the optional extras. For min 2, max 4 that is two images, a separator and
        // two more; for min 1 the row stays empty.
        if (minPicks > 1) {
            for (int i = 0; i < minPicks; i++) {
                ImageView imgCard = createOverlayCardImage();
                boxCards.getChildren().add(imgCard);
            }
            if (maxPicks > minPicks && maxPicks != 100) {
                Separator separator = new Separator(Orientation.VERTICAL);
                boxCards.getChildren().add(separator);

                for (int i = minPicks; i < maxPicks; i++) {
                    ImageView imgCard = createOverlayCardImage();
                    boxCards.getChildren().add(imgCard);
                }
            }
        }

        // With no required picks the button starts as skip and stays enabled; otherwise it reads
        // continue and stays disabled until the count allows it.
        getConfirmButton().setText(minPicks > 0 ? buttonTextContinue : buttonTextSkip);
        if (minPicks > 0) {
            getConfirmButton().setDisable(true);
        }

        getContentNode().getChildren().add(boxCards);
    }

    public void setConfirmButtonText(String textContinue, String textSkip) {
        // The visible label is matched against the stored continue text, so the stored texts must
        // be replaced only after this comparison.
        getConfirmButton().setText(getConfirmButton().getText().equals(buttonTextContinue) ? textContinue : textSkip);
        buttonTextContinue = textContinue;
        buttonTextSkip = textSkip;
    }

    private ImageView createOverlayCardImage() {
        ImageView imageCard = new ImageView(Main.getImageCache().getMainCardBackImage());
        imageCard.setFitWidth(44.099999999999994);
        imageCard.setFitHeight(60.9);

        Rectangle clip = new Rectangle(44.099999999999994, 60.9);
        clip.setArcWidth(6.3);
        clip.setArcHeight(6.3);
        imageCard.setClip(clip);

        imageCard.setOpacity(0.75);

        listCardImages.add(imageCard);
        return imageCard;
    }

    public void setAutoConfirm(boolean set) {
        // Auto-confirm is on only when both the caller and the user setting ask for it.
        this.autoConfirm = Main.getSettings().shouldAutoConfirmChosenCards() && set;
    }

    public void setShowPickedCount(boolean set) {
        this.showPickedCount = set;
        // Turning the counter off restores the bare message at once; turning it back on shows
        // nothing until the next count update.
        if (! this.showPickedCount) {
            super.updateDescriptionText(this.message);
        }
    }

    public void updatePickedCount(int newPickedCount) {
        updatePickedCount(newPickedCount, null);
    }

    public void updatePickedCount(int newPickedCount, CardPicker picker) {
        if (minPicks > 1) {
            // Each call touches one slot: a larger or equal count lights the slot at the new count
            // (count 3 lights index 2), a smaller one dims the slot at the old count.
            if (newPickedCount >= oldPickedCount) {
                if (newPickedCount <= listCardImages.size()) {
                    listCardImages.get(newPickedCount - 1).setOpacity(1);
                }
            } else if (oldPickedCount <= listCardImages.size()) {
                listCardImages.get(oldPickedCount - 1).setOpacity(0.75);
            }
        }

        oldPickedCount = newPickedCount;

        // The condition passes when there is no picker or picker condition, when an allowed empty
        // pick is made, or once the count reaches minPicks and the picker's condition accepts its
        // picked indexes.
        boolean isConditionValid = (picker == null || picker.getCondition() == null) ||
                (minPicks == 0 && newPickedCount == 0) ||
                (newPickedCount >= minPicks && picker.getCondition().isValid(picker.getPickedCardIndexList()));
        if (minPicks == 0) {
            getConfirmButton().setText(newPickedCount > 0 ? buttonTextContinue : buttonTextSkip);
        }
        // In default logic any count from minPicks to maxPicks is accepted; under BOOLEAN only
        // exactly minPicks or exactly maxPicks is. For min 1, max 3, default enables at 1, 2 or 3,
        // BOOLEAN only at 1 or 3.
        getConfirmButton().setDisable(! isConditionValid || (choiceLogic != AbilityConst.ChoiceLogic.BOOLEAN ?
                (minPicks > 0 && newPickedCount < minPicks) || newPickedCount > maxPicks :
                (newPickedCount != minPicks && newPickedCount != maxPicks)));

        // Confirm fires as soon as the minimum is met and the condition holds; BOOLEAN choices
        // always wait for the user.
        if (autoConfirm && choiceLogic != AbilityConst.ChoiceLogic.BOOLEAN &&
                newPickedCount >= minPicks && isConditionValid) {
            getConfirmButton().fire();
        }

        if (showPickedCount && maxPicks > minPicks && maxPicks != 100) {
            super.updateDescriptionText(newPickedCount + " / " + maxPicks + "\n" +
                    ((message != null) ? message : ""));
        }
    }

    @Override
    public void forceFakeChoice(List<String> choices) {
        // The button is enabled before the choices are handed to the base class, so the pick rules
        // cannot leave it disabled.
        getConfirmButton().setDisable(false);
        super.forceFakeChoice(choices);
    }

}
