/*
 * Draws one pending effect as a row. The row starts with the source card's thumbnail on a
 * background chosen by ability kind, plus a life burst icon where it applies. Marks are added
 * later for a cut-in wait, chosen modes, a chosen option or a chosen target. Hovering the
 * thumbnail opens a description balloon in the overlay's effects pane, updates the card preview
 * and highlights the source card's field zone; a click locks the balloon in its current state
 * until clicked again. The mode and option setters also write a player-choice entry to the game
 * log.
 */
package open.batoru.game.overlay.effects;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.data.CardConst;
import open.batoru.data.CardDataImageSet;
import open.batoru.data.CardLoader;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.ActionAbility;
import open.batoru.data.ability.AutoAbility;
import open.batoru.data.ability.EnterAbility;
import open.batoru.data.ability.LifeBurstAbility;
import open.batoru.data.ability.ModalChoiceRepeatTracker;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.game.animations.AnimationUITextFlash;
import open.batoru.game.overlay.log.LogEntryPlayerChoiceModes;
import open.batoru.game.overlay.log.LogEntryPlayerChoiceOption;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;

/**
 * Effect entries in the effect side bar.
 */
public class OverlayEffectsSidebarEntry extends HBox {
    private final Ability ability;
    private OverlayEffectsSidebarBalloon balloon;
    /**
     * While true, hovering neither opens nor closes the balloon; hideEffectBalloon called from the
     * sidebar still closes it.
     */
    private boolean isBalloonLocked;
    private Text textCutInResponse;
    private AnimationUITextFlash aniCutInTextFlash;
    /**
     * Fixed at construction: true when the ability's source bucket is the turn player's bucket at
     * that moment.
     */
    private final boolean isInTopGroup;

    public OverlayEffectsSidebarEntry(Ability ability) {
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(5.0);

        this.ability = ability;

        // Entries for non-mandatory abilities, and temporary ones, start half transparent; the
        // sidebar's confirm call raises the opacity to full.
        if (!EffectBucket.isAbilityMandatory(ability) || ability.isTemporary()) {
            setOpacity(.5);
        }

        this.isInTopGroup = Game.getCurrentGame().getGameRules().getEffectProcessor()
                .getSourceBucket(ability) == Game.getCurrentGame().getGameRules().getEffectProcessor()
                .getTurnPlayerBucket();

        addCardImage();
    }

    public boolean isInTopGroup() {
        return isInTopGroup;
    }

    private void addCardImage() {
        StackPane containerImage = new StackPane();

        // The first matching case wins, which matters only for an ability that fits more than one
        // case.
        switch (ability) {
            case EnterAbility ignored -> containerImage.setBackground(UIConst.Style.BACKGROUND_ABILITY_ENTER);
            case AutoAbility ignored -> containerImage.setBackground(UIConst.Style.BACKGROUND_ABILITY_AUTO);
            case ActionAbility ignored -> containerImage.setBackground(UIConst.Style.BACKGROUND_ABILITY_ACTION);
            case null, default -> containerImage.setBackground(UIConst.Style.BACKGROUND_WHITE);
        }

        ImageView image = new ImageView(Main.getImageCache().getCardImage(ability.getSourceCardIndex().getImageSet()));
        image.setFitWidth(21);
        image.setFitHeight(29);

        // Horizontal card types and images with a vertical mask are rotated a quarter turn, and
        // the padding moves from the left side to the bottom to follow the rotation. A null card
        // reference always takes the upright branch.
        if (ability.getSourceCardIndex().getCardReference() != null &&
                (CardConst.CardType.isCardInHorizontalOrientation(ability.getSourceCardIndex().getCardReference().getType()) ||
                        CardLoader.getImageSetMaskType(ability.getSourceCardIndex().getImageSet()) == CardDataImageSet.MaskType.VERTICAL)) {
            containerImage.setPadding(new Insets(0, 0, 3, 0));
            containerImage.setRotate(90);
        } else {
            containerImage.setPadding(new Insets(0, 0, 0, 3));
        }

        containerImage.getChildren().add(image);
        // A click only flips the lock and does not show or hide anything itself, so the balloon
        // keeps the state it had when clicked.
        containerImage.setOnMouseClicked(e -> this.isBalloonLocked = !this.isBalloonLocked);
        containerImage.setOnMouseEntered(e -> {
            if (!this.isBalloonLocked) {
                showEffectBalloon();
            }
        });
        containerImage.setOnMouseExited(e -> {
            if (!this.isBalloonLocked) {
                hideEffectBalloon();
            }
        });

        getChildren().add(containerImage);

        // Temporary life burst abilities get no icon.
        if (ability instanceof LifeBurstAbility && !ability.isTemporary()) {
            ImageView imageLB = new ImageView(Main.getImageCache().getLifeBurstIcon());
            getChildren().add(imageLB);
        }
    }

    public void showEffectBalloon() {
        // An entry has at most one balloon: an old one is removed first, which also undoes its
        // zone highlight.
        if (balloon != null) {
            hideEffectBalloon();
        }

        balloon = new OverlayEffectsSidebarBalloon(ability);
        Pane effectsPane = UI.getTabGame().getFieldSceneOverlay().getEffectsPane();

        effectsPane.getChildren().add(balloon);
        balloon.setLayoutX(40.0);

        Bounds entryBounds = localToScene(getBoundsInLocal());
        Bounds paneBounds = effectsPane.localToScene(effectsPane.getBoundsInLocal());

        // Converts the entry's scene top into the pane's coordinates. An entry at scene y 300 over
        // a pane starting at 100 gives layoutY 200.
        balloon.setLayoutY(entryBounds.getMinY() - paneBounds.getMinY());

        UI.getTabGame()
                .getFieldSceneOverlay()
                .getCardPreview()
                .update(ability.getSourceCardIndex());

        // Paired with the uninstall in hideEffectBalloon, which looks the zone up again from the
        // card's current location.
        if (ability.getSourceCardIndex().getZoneByLocation() instanceof FieldZone fieldZone) {
            fieldZone.installZoneHighlighter();
        }
    }

    public void hideEffectBalloon() {
        // Calling this with no balloon open does nothing, so the sidebar can call it freely before
        // removing or reordering.
        if (balloon == null) {
            return;
        }

        UI.getTabGame().getFieldSceneOverlay().getEffectsPane().getChildren().remove(balloon);
        balloon = null;

        if (ability.getSourceCardIndex().getZoneByLocation() instanceof FieldZone fieldZone) {
            fieldZone.uninstallZoneHighlighter();
        }
    }

    public void setAsWaitingCutInResponse(boolean set) {
        // Both branches check the current state, so repeated calls with the same flag change
        // nothing.
        if (set && textCutInResponse == null) {
            textCutInResponse = new Text("\ud83d\uddf2");
            textCutInResponse.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 16));
            textCutInResponse.setFill(Color.KHAKI);

            aniCutInTextFlash = new AnimationUITextFlash(null, textCutInResponse);
            aniCutInTextFlash.play();

            // Index 1 places the mark right after the card thumbnail, ahead of any life burst icon
            // or choice marks.
            getChildren().add(1, textCutInResponse);
        } else if (!set && textCutInResponse != null) {
            // The flash animation is stopped before the text leaves the row.
            aniCutInTextFlash.stop();
            getChildren().remove(textCutInResponse);
            textCutInResponse = null;
        }
    }

    public void setChosenModes(int bitsModes, ModalChoiceRepeatTracker choiceRepeatTracker) {
        // Walks the single bits of bitsModes from lowest upward: for 5 (binary 101) it visits 1, 2
        // and 4 and handles modes 0 and 2. Zero or a negative mask adds no marks, but the log
        // entry is still written.
        for (int i = 1; i <= bitsModes; i <<= 1) {
            if ((bitsModes & i) != 0) {
                // Each chosen mode is drawn once plus its recorded repeat count, or just once when
                // there is no tracker.
                int repeats = choiceRepeatTracker == null ? 0 : choiceRepeatTracker.getChoiceRepeats(Integer.numberOfTrailingZeros(i));

                for (int ii = 0; ii < 1 + repeats; ii++) {
                    // The glyph's code point is 0x2776 plus the mode's bit position, so mode 2
                    // uses 0x2778.
                    Text text = new Text(String.valueOf(Character.toChars(0x2776 + Integer.numberOfTrailingZeros(i))));
                    text.setFont(Font.font(16));
                    text.setFill(Color.KHAKI);

                    getChildren().add(text);
                }
            }
        }

        UI.getTabGame()
                .getFieldSceneOverlay()
                .getGameLog()
                .addEntry(new LogEntryPlayerChoiceModes(ability.getAbilityOwner(), bitsModes, choiceRepeatTracker));
    }

    /**
     * Each call appends a new box, and earlier option boxes are kept.
     */
    public void setChosenOption(String option) {
        StackPane container = new StackPane();

        container.setPadding(new Insets(5, 10, 5, 10));
        container.setBackground(UIConst.Style.BACKGROUND_KHAKI);

        Text text = new Text(option);
        text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 14));

        container.getChildren().add(text);
        getChildren().add(container);

        UI.getTabGame()
                .getFieldSceneOverlay()
                .getGameLog()
                .addEntry(new LogEntryPlayerChoiceOption(ability.getAbilityOwner(), option));
    }

    public void setChosenTarget(Game.GamePlayerRole sourceTargetRole, CardIndex target) {
        StackPane container = new StackPane();
        container.setAlignment(Pos.TOP_LEFT);

        Text textIconTarget = new Text("\ud83c\udfaf");
        textIconTarget.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 16));
        // The target icon is red when the targeting role differs from the local player's role and
        // light green otherwise.
        textIconTarget.setFill(sourceTargetRole != Game.getCurrentGame().getPlayerRole() ? Color.RED : Color.LIGHTGREEN);

        StackPane containerImage = new StackPane();
        containerImage.setAlignment(Pos.BOTTOM_RIGHT);

        StackPane containerImageBackground = new StackPane();
        containerImageBackground.setMaxSize(12.6f, 17.4f);
        containerImageBackground.setPadding(new Insets(0, 0, 1, 0));
        // The thumbnail background is light green when the target's current owner is the ability's
        // owner and deep red otherwise; it is read once, when the mark is built.
        containerImageBackground.setBackground(ability.getAbilityOwner() == target.getIndexedInstance().getCurrentOwner() ?
                                                        UIConst.Style.BACKGROUND_GREEN_LIGHT : UIConst.Style.BACKGROUND_RED_DEEP);

        String imageSet = target.getImageSet();

        ImageView image = new ImageView(Main.getImageCache().getCardImage(imageSet));
        image.setFitWidth(12.6f);
        image.setFitHeight(17.4f);

        containerImageBackground.getChildren().add(image);
        containerImage.getChildren().add(containerImageBackground);
        containerImage.setOnMouseEntered(e -> {
            // A target with an indexed instance previews that card; otherwise only its image set
            // is shown.
            if (target.getIndexedInstance() != null) {
                UI.getTabGame()
                        .getFieldSceneOverlay()
                        .getCardPreview()
                        .update(target);
            } else {
                UI.getTabGame()
                        .getFieldSceneOverlay()
                        .getCardPreview()
                        .update(imageSet);
            }

            Zone zone = target.getZoneByLocation();

            if (zone instanceof FieldZone fieldZone) {
                fieldZone.installZoneHighlighter();
            }
        });
        containerImage.setOnMouseExited(e -> {
            // The zone is looked up again on exit, from the target's location at that time.
            if (target.getZoneByLocation() instanceof FieldZone fieldZone) {
                fieldZone.uninstallZoneHighlighter();
            }
        });

        container.getChildren().addAll(containerImage, textIconTarget);
        getChildren().add(container);
    }

    public Ability getSourceAbility() {
        return ability;
    }
}
