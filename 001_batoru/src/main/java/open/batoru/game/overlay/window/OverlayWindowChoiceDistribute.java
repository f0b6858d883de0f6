/*
 * Lets the player split an amount across up to four cards by dragging the dividers of a coloured
 * split bar, one section per card. Each CardEntry keeps its share of the bar as a ratio and its
 * part of the total as a negative diff on the card's power. Moving a divider updates the two
 * neighbouring ratios and then recomputes every diff through updateValues. The final diffs can be
 * exported as a packet string, appended to a data table or forced from received choices.
 */
package open.batoru.game.overlay.window;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.DataTable;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UIConst;

public class OverlayWindowChoiceDistribute extends OverlayWindow {

    /**
     * Indexed by card position for both the card border and its split section, so the window
     * supports at most four cards.
     */
    private static final Color[] COLORS = new Color[]{Color.rgb(100, 20, 20), Color.rgb(20, 100, 20), Color.rgb(20, 20, 100), Color.rgb(100, 20, 100)};

    private final SplitPane splitPane;
    /**
     * total is stored as a magnitude; interval is the step that every non-last share is rounded
     * to.
     */
    private final int total, interval, numCards;
    private final List<CardEntry> entries = new ArrayList<>();

    public OverlayWindowChoiceDistribute(DataTable<CardIndex> data, int total, int interval) {
        super(LanguageParser.getString("UI_GAME_WINDOW_DISTRIBUTE_TITLE"), null);
        this.total = Math.abs(total);
        this.interval = interval;

        this.numCards = data.size();

        splitPane = new SplitPane();
        splitPane.setBackground(UIConst.Style.BACKGROUND_GREY);
        splitPane.setMinHeight(20);

        final HBox contentCards = new HBox();
        contentCards.setAlignment(Pos.CENTER);
        contentCards.setPadding(new Insets(0, 5, 0, 5));
        contentCards.setSpacing(5);

        for (int i = 0; i < numCards; i++) {
            final CardEntry entry = new CardEntry(data.get(i));
            entry.setBorder(new Border(new BorderStroke(COLORS[i], BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderStroke.THIN)));
            HBox.setHgrow(entry, Priority.ALWAYS);
            contentCards.getChildren().add(entry);
            entries.add(entry);

            final StackPane splitItem = new StackPane();
            splitItem.setBackground(new Background(new BackgroundFill(COLORS[i], CornerRadii.EMPTY, Insets.EMPTY)));
            splitPane.getItems().add(splitItem);
        }

        // Ratios must exist before the divider positions are set below, because those positions
        // are built from them.
        setInitialValues();

        if (entries.size() > 1) {
            // Positions are cumulative ratios: with shares 0.4, 0.4 and 0.2 the dividers go to 0.4
            // and 0.8. Only the first two positions are given here.
            splitPane.setDividerPositions(entries.getFirst().getRatio(), entries.getFirst().getRatio() + entries.get(1).getRatio());
        }

        // The displayed total keeps its sign and turns red when negative, while the shares use its
        // magnitude; the textArrows row gains an extra glyph when there are three or more cards.
        final Text
                textTotal = createText(total < 0 ? Color.RED : Color.KHAKI, 20, String.valueOf(total)),
                textArrows = createText(Color.WHITE, 20, "\ud83e\udc57   " + (numCards >= 3 ? "\ud83e\udc53   \ud83e\udc56" : "\ud83e\udc56")),
                textInfo = createText(Color.WHITE, 12, "\ud83e\udc14 "+LanguageParser.getString("UI_GAME_WINDOW_DISTRIBUTE_DESC_HINT")+" \ud83e\udc16");

        VBox.setMargin(textArrows, new Insets(-10, 0, 0, 0));

        // Each listener captures its divider index, so it adjusts the card on its left (id) and
        // the card on its right (id + 1).
        for (int i = 0; i < splitPane.getDividers().size(); i++) {
            final int id = i;
            splitPane.getDividers().get(id).positionProperty().addListener((ov, oldValue, newValue) -> {
                final double
                        ratio = newValue.doubleValue(),
                        prevRatio = id > 0 ? entries.get(id - 1).getRatio() : 0,
                        nextRatio = (id < splitPane.getDividers().size() - 1) ? splitPane.getDividers().get(id + 1).getPosition() : 1;
                // Ignore moves that would bring the divider too close to its neighbours
                if (ratio < prevRatio + 0.01 || ratio > nextRatio - 0.01)
                    return;

                // A move rejected by the guard above leaves the divider where it was dragged but
                // keeps the stored shares and diffs unchanged. Otherwise the left card's share
                // becomes the distance from the previous boundary.
                final double diff = ratio - prevRatio;
                entries.get(id).setRatio(diff);

                // The right card absorbs the opposite change. For example, moving divider 0 from
                // 0.4 to 0.6 sets the shares to 0.6 and 0.4 - 0.2 = 0.2. With total 5000 and
                // interval 1000, the diffs become -3000, -1000 and the remaining -1000.
                final double valDiff = oldValue.doubleValue() - ratio;
                entries.get(id + 1).setRatio(entries.get(id + 1).getRatio() + valDiff);
                updateValues();
            });
        }

        getContentNode().getChildren().addAll(textTotal, textArrows, contentCards, splitPane, textInfo);
    }

    /**
     * Splits total evenly using integer division, rounds each non-last share to a multiple of
     * interval, and gives the last card whatever is left. With total 5000, three cards and
     * interval 1000: 5000 / 3 = 1666, and 1.666 rounds to 2, so the shares are 2000, 2000 and 1000
     * with ratios 0.4, 0.4 and 0.2.
     */
    private void setInitialValues() {
        int tempTotal = total;
        for (int i = 0; i < numCards; i++) {
            final int value = i != (numCards - 1) ? Math.round((float) (total / numCards) / interval) * interval : tempTotal;
            // The diff is stored as a negative number because the share is taken off the card's
            // power.
            entries.get(i).setDiff(-value);
            entries.get(i).setRatio((double) value / total);
            tempTotal -= value;
        }
    }

    /**
     * Converts each non-last ratio back into an amount rounded to a multiple of interval and gives
     * the remainder to the last card, so the diffs always sum to minus total.
     */
    private void updateValues() {
        int tempTotal = total;
        double prevRatio = 0;
        for (int i = 0; i < numCards; i++) {
            final int value = i != (numCards - 1) ? (int) Math.round((entries.get(i).getRatio() - prevRatio) * total / interval) * interval : tempTotal;
            entries.get(i).setDiff(-value);
            if (i > 0)
                prevRatio = entries.get(i).getRatio();

            tempTotal -= value;
        }
    }

    /**
     * Disabling the split pane stops divider drags and so stops any further value changes.
     */
    public void setLock(boolean set) {
        splitPane.setDisable(set);
    }

    public String exportChoicesAsPacketData() {
        // Diffs in card order joined by "|", for example "-2000|-2000|-1000".
        return entries.stream().map(entry -> Integer.toString(entry.getDiff())).collect(Collectors.joining("|"));
    }

    public void applyChoicesToDataTable(DataTable<Integer> data) {
        for (CardEntry entry : entries) {
            // Appends one diff per card, in card order, after anything the table already holds.
            data.add(entry.getDiff());
        }
    }

    @Override
    public void forceFakeChoice(List<String> choices) {
        // choices must hold one integer per card, in card order. The values are set as given,
        // replacing the slider-derived diffs but leaving the ratios and dividers untouched.
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).setDiff(Integer.parseInt(choices.get(i)));
        }
        super.forceFakeChoice(choices);
    }

    /**
     * One card column: the card image with a kill mark, its starting power and, when the diff is
     * non-zero, the diff and the resulting power.
     */
    private static class CardEntry extends VBox {

        private final Text textDiff, textNewValue, textIconKill;
        private final HBox containerDiff = new HBox();
        private final int initialValue;
        private int diff;
        private double ratio;

        public CardEntry(CardIndex cardIndex) {
            setAlignment(Pos.CENTER);
            setPadding(new Insets(5));
            setSpacing(5);

            // Power is read once, at construction; later power changes do not update this preview.
            initialValue = cardIndex.getIndexedInstance().getPower().getValue().intValue();

            final Text textInitialValue = createText(Color.WHITE, 14, String.valueOf(initialValue));

            containerDiff.setAlignment(Pos.CENTER);
            containerDiff.setSpacing(5);
            containerDiff.getChildren().add(createText(Color.KHAKI, 20, "⤹"));

            final VBox containerDiffValues = new VBox();
            containerDiffValues.setAlignment(Pos.CENTER);
            containerDiffValues.setSpacing(5);
            textDiff = createText(Color.RED, 14, "");
            textNewValue = createText(Color.KHAKI, 14, "");
            containerDiffValues.getChildren().addAll(textDiff, textNewValue);

            containerDiff.getChildren().add(containerDiffValues);

            VBox.setMargin(containerDiff, new Insets(0, 0, 0, -16));

            final StackPane containerImage = new StackPane();
            textIconKill = new Text("✘");
            textIconKill.setFont(Font.loadFont("file:fonts/Symbola-12.ttf", 64));
            textIconKill.setFill(Color.RED);
            textIconKill.setStroke(Color.DARKRED);
            textIconKill.setStrokeWidth(3);
            containerImage.getChildren().addAll(createCardImage(cardIndex), textIconKill);

            getChildren().addAll(containerImage, textInitialValue, containerDiff);
        }

        public void setRatio(double ratio) {
            // Clamped to 0..1, so a share pushed below zero by a neighbour's change is stored as
            // 0.
            this.ratio = Math.max(0, Math.min(1, ratio));
        }

        public double getRatio() {
            return ratio;
        }

        /**
         * Refreshes every label. With power 5000 and diff -5000, the new value 0 turns red and
         * shows the kill mark, since any result of 0 or below counts as a kill.
         */
        public void setDiff(int diff) {
            this.diff = diff;
            textDiff.setText(String.valueOf(diff));
            final int newValue = initialValue + diff;
            textNewValue.setText(String.valueOf(newValue));
            textNewValue.setFill(newValue > 0 ? Color.KHAKI : Color.RED);
            containerDiff.setVisible(diff != 0);
            textIconKill.setVisible(newValue <= 0);
        }

        public int getDiff() {
            return diff;
        }

    }

}
