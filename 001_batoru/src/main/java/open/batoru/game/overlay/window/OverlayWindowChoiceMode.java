/*
 * Shows an ability's modes as clickable rows and records the player's picks as a bitmask of mode
 * indices, plus extra repeats per mode when a repeat tracker is given. The constructor splits the
 * ability description into modes and builds one row per mode through addMode. Row clicks and
 * repeat checkboxes update the shared pickedModes and pickedCount, and updatePickedCount then
 * enables, relabels or fires the confirm button. setLock stops the row handlers from reacting, and
 * forceFakeChoice sets the result directly from a list of strings.
 */
package open.batoru.game.overlay.window;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.web.WebView;

import open.batoru.catalog.description.DescriptionParser;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.ModalChoiceRepeatTracker;
import open.batoru.game.overlay.OverlayConst;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UIConst;

public class OverlayWindowChoiceMode extends OverlayWindow {
    /**
     * minPicks and maxPicks bound pickedCount for confirmation; bitsDisabled has bit n set when
     * mode n cannot be picked.
     */
    private final int minPicks, maxPicks, bitsDisabled;
    /**
     * Bit n is set while mode n is picked; pickedCount adds one per picked mode plus one per extra
     * repeat checkbox selected, so it can exceed the number of set bits.
     */
    private int pickedModes = 0;
    private int pickedCount = 0;
    /**
     * May be null; then no repeat checkboxes are built and only the bitmask is recorded.
     */
    private final ModalChoiceRepeatTracker repeatChoiceTracker;
    private boolean isLocked;

    public OverlayWindowChoiceMode(int minPicks, int maxPicks, Ability ability, int bitsDisabled, ModalChoiceRepeatTracker repeatChoiceTracker) {
        // The "picked / max" counter label appears only when more than one pick is possible or
        // required: min 1 max 1, or min 0 max 0, gives no label, while min 0 max 2 starts as "0 /
        // 2".
        super(LanguageParser.getString("UI_GAME_WINDOW_MODE_TITLE"), minPicks <= 1 && maxPicks <= minPicks ? null : "0 / " + maxPicks);

        this.minPicks = minPicks;
        this.maxPicks = maxPicks;
        this.bitsDisabled = bitsDisabled;
        this.repeatChoiceTracker = repeatChoiceTracker;
        String description = DescriptionParser.getAbilityDescription(ability);

        StringBuilder descriptionMode = new StringBuilder();
        // Stays -1 until the first marker, so any text before the first mode is dropped; each
        // marker gives the next index, starting at 0.
        int currentMode = -1;
        for (int i=0; i<description.length(); i++) {
            char prevChar = i > 0 ? description.charAt(i-1) : '0';
            char currChar = description.charAt(i);
            char nextChar = '0';
            if (i != description.length() - 1) {
                nextChar = description.charAt(i + 1);
            }

            //Start of line
            if ((prevChar == '\n' || prevChar == '@' || prevChar == '0')) {
                if (currChar == '$' && nextChar == '$') {
                    // The text collected so far belongs to the previous mode and is flushed before
                    // the index advances; the "$$" marker itself is kept at the start of the new
                    // mode's text.
                    if (!descriptionMode.isEmpty()) {
                        addMode(currentMode, descriptionMode.toString());
                        descriptionMode = new StringBuilder();
                    }
                    currentMode++;
                }
            }

            if (currentMode != -1) {
                descriptionMode.append(currChar);
            }
        }
        // Flushes the last mode, which has no following marker.
        if (!descriptionMode.isEmpty()) {
            addMode(currentMode, descriptionMode.toString());
        }

        // With minPicks 0 the player may confirm nothing, so the button reads as skip and stays
        // enabled; otherwise it stays disabled until enough picks are made.
        getConfirmButton().setText(minPicks > 0 ? OverlayConst.BUTTON_TEXT_CONFIRM : OverlayConst.BUTTON_TEXT_SKIP);
        if (minPicks > 0) {
            getConfirmButton().setDisable(true);
        }
        // For a single forced pick, updatePickedCount fires the hidden button as soon as one mode
        // is clicked.
        if (minPicks == 1 && maxPicks == 1) {
            hideConfirmButton();
        }
    }

    /**
     * Adds one row for mode modeId; rows whose bit is set in bitsDisabled are only dimmed and get
     * no handlers.
     */
    private void addMode(int modeId, String stringAbilityMode) {
        HBox container = new HBox();
        container.setAlignment(Pos.CENTER);
        container.setSpacing(10);

        WebView descriptionWebView = new WebView();
        descriptionWebView.setContextMenuEnabled(false);
        descriptionWebView.getEngine().setJavaScriptEnabled(false); //All event are handled by container
        descriptionWebView.setFontSmoothingType(FontSmoothingType.LCD);
        descriptionWebView.setMaxSize(300, 80);
        descriptionWebView.getEngine().loadContent(DescriptionParser.DEFAULT.parseDescription(stringAbilityMode));

        container.getChildren().add(descriptionWebView);

        if ((bitsDisabled & (1<<modeId)) == 0) {
            container.setOnMouseEntered(e -> {
                if (isLocked) {
                    return;
                }
                // Picked rows keep their picked background, so hover changes only unpicked ones.
                if ((pickedModes & (1<<modeId)) == 0) {
                    container.setBackground(UIConst.Style.BACKGROUND_HOVER);
                }
            });
            container.setOnMouseExited(e -> {
                if (isLocked) {
                    return;
                }
                if ((pickedModes & (1<<modeId)) == 0) {
                    container.setBackground(UIConst.Style.BACKGROUND_TRANSPARENT);
                }
            });

            List<CheckBox> repeatCheckboxes = null;
            if (repeatChoiceTracker != null) {
                repeatCheckboxes = new ArrayList<>();
                HBox containerRepeat = new HBox();
                containerRepeat.setAlignment(Pos.CENTER);
                containerRepeat.setSpacing(5);
                // One checkbox per possible pick; box 0 stands for the first pick made by clicking
                // the row and stays disabled, while boxes 1 and up are enabled only while the mode
                // is picked.
                for (int i=0; i<maxPicks; i++) {
                    CheckBox checkBox = new CheckBox();
                    checkBox.setDisable(true);
                    repeatCheckboxes.add(checkBox);
                    final int refI = i;
                    final List<CheckBox> checkboxes = repeatCheckboxes;
                    checkBox.setOnAction(e -> {
                        if (checkBox.isSelected()) {
                            // Each checked box counts as one pick and as one extra repeat in the
                            // tracker.
                            pickedCount++;
                            repeatChoiceTracker.incrementChoiceRepeats(modeId, 1);
                            //Fill all previous checkbox
                            for (int ii=refI-1; ii>=1 && !checkboxes.get(ii).isSelected(); ii--) {
                                checkboxes.get(ii).setSelected(true);
                                pickedCount++;
                                repeatChoiceTracker.incrementChoiceRepeats(modeId, 1);
                            }
                        } else {
                            pickedCount--;
                            repeatChoiceTracker.incrementChoiceRepeats(modeId, -1);
                            //Unfill all next checkbox
                            for (int ii=refI+1; ii<checkboxes.size() && checkboxes.get(ii).isSelected(); ii++) {
                                checkboxes.get(ii).setSelected(false);
                                pickedCount--;
                                repeatChoiceTracker.incrementChoiceRepeats(modeId, -1);
                            }
                        }
                        updatePickedCount();
                    });
                    containerRepeat.getChildren().add(checkBox);
                }
                container.getChildren().add(containerRepeat);
            }
            final List<CheckBox> finalRepeatCheckboxes = repeatCheckboxes;

            container.setOnMouseClicked(e -> {
                if (isLocked) {
                    return;
                }
                // Picking sets the mode bit and adds one pick; setSelected on box 0 does not run
                // its action handler, so the tracker gets no repeat for this first pick.
                if ((pickedModes & (1<<modeId)) == 0) {
                    pickedModes |= (1<<modeId);
                    pickedCount++;
                    container.setBackground(UIConst.Style.BACKGROUND_MID);
                    if (finalRepeatCheckboxes != null) {
                        finalRepeatCheckboxes.getFirst().setSelected(true);
                        for (int i=1; i<finalRepeatCheckboxes.size(); i++) {
                            finalRepeatCheckboxes.get(i).setDisable(false);
                        }
                    }
                } else {
                    // Unpicking clears the mode bit and its pick, then removes one pick and one
                    // tracker repeat for each selected box above 0, so both counts return to their
                    // values from before the mode was picked.
                    pickedModes &= ~(1<<modeId);
                    pickedCount--;
                    container.setBackground(UIConst.Style.BACKGROUND_HOVER);
                    if (finalRepeatCheckboxes != null) {
                        for (int i=0; i<finalRepeatCheckboxes.size(); i++) {
                            finalRepeatCheckboxes.get(i).setDisable(true);
                            if (i > 0 && finalRepeatCheckboxes.get(i).isSelected()) {
                                pickedCount--;
                                repeatChoiceTracker.incrementChoiceRepeats(modeId, -1);
                            }
                            finalRepeatCheckboxes.get(i).setSelected(false);
                        }
                    }
                }
                updatePickedCount();
            });
        } else {
            container.setOpacity(0.75);
        }

        getContentNode().getChildren().add(container);
    }

    /**
     * Bit n is set for each picked mode; repeat counts live in the tracker instead.
     */
    public int getPickedModes() {
        return pickedModes;
    }

    /**
     * While locked, hover and click on the rows do nothing.
     */
    public void setLock(boolean lock) {
        isLocked = lock;
    }

    /**
     * Runs after every change to pickedCount.
     */
    private void updatePickedCount() {
        if (minPicks == 0) {
            getConfirmButton().setText(pickedCount > 0 ? OverlayConst.BUTTON_TEXT_CONFIRM : OverlayConst.BUTTON_TEXT_SKIP);
        }
        // Enabled only while pickedCount is in range: with min 2 max 3, counts 2 and 3 enable it
        // and counts 1 or 4 disable it; with min 0 only the upper bound applies.
        getConfirmButton().setDisable((minPicks > 0 && pickedCount < minPicks) || pickedCount > maxPicks);

        // A single forced pick confirms at once; the else branch uses the same condition as the
        // constructor for showing the counter label.
        if (minPicks == 1 && maxPicks == 1) {
            getConfirmButton().fire();
        } else if (minPicks > 1 || maxPicks > minPicks) {
            updateDescriptionText(pickedCount + " / " + maxPicks);
        }
    }

    @Override
    public void forceFakeChoice(List<String> choices) {
        // The first string is the picked-mode bitmask in decimal; with a tracker and at least
        // three strings, the rest are read as pairs of mode index and repeat count, e.g. ["5",
        // "2", "1"] picks modes 0 and 2 and adds one repeat to mode 2.
        pickedModes = Integer.parseInt(choices.getFirst());
        if (repeatChoiceTracker != null && choices.size() >= 3) {
            for (int i=1; i<choices.size(); i+=2) {
                int modeId = Integer.parseInt(choices.get(i));
                int repeats = Integer.parseInt(choices.get(i + 1));
                repeatChoiceTracker.incrementChoiceRepeats(modeId, repeats);
            }
        }

        // Enabled whatever pickedCount is, since this path never updates the count.
        getConfirmButton().setDisable(false);
        super.forceFakeChoice(choices);
    }
}
