package open.batoru.game.overlay.log;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import open.batoru.core.Game;
import open.batoru.game.animations.AnimationOverlayGameSidePanelToggle;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UIConst;

/**
 * The overlay used to display the game log.
 */
public class OverlayGameLog {

    /**
     * A {@code LogEntry} that is able to provide an extra node to be appended below itself in a vertical linear
     * layout.
     */
    public interface ExtraNodeProvider {
        /**
         * addEntry calls this twice, once to check for null and once to add the node, so it must
         * return the same node each time.
         */
        public abstract Node getExtraNode();
    }

    private final StackPane node;
    private final ScrollPane scroll;
    private final VBox scrollContent;
    private LogEntry lastLogEntry;
    private boolean toggled;
    private AnimationOverlayGameSidePanelToggle aniToggle;
    private final OverlayGameLogExcludedCardsTracker trackerExcludedCards;
    private final OverlayGameLogLifeClothTracker trackerTopLC;
    private final OverlayGameLogLifeClothTracker trackerBottomLC;

    /**
     * Create the overlay.
     */
    public OverlayGameLog() {
        this.node = new StackPane();
        this.scroll = new ScrollPane();
        this.scrollContent = new VBox();
        this.trackerExcludedCards = new OverlayGameLogExcludedCardsTracker();
        this.trackerTopLC = new OverlayGameLogLifeClothTracker(true);
        this.trackerBottomLC = new OverlayGameLogLifeClothTracker(false);

        // Panel width
        this.node.setMinWidth(340);
        // Making max equal to min fixes the panel at 340 px wide.
        this.node.setMaxWidth(this.node.getMinWidth());

        ImageView borderTop = new ImageView(new Image("file:images/overlay/border0.png"));
        ImageView borderBottom = new ImageView(new Image("file:images/overlay/border0.png"));
        // The bottom frame reuses the top image turned upside down. It is mouse transparent, so
        // clicks reach the content under it.
        borderBottom.setRotate(180);
        borderBottom.setMouseTransparent(true);

        VBox content = new VBox();
        content.setAlignment(Pos.TOP_CENTER);
        content.setBorder(UIConst.Style.BORDER_OVERLAY);
        content.setBackground(UIConst.Style.BACKGROUND_OVERLAY);

        // Header for enemy player
        this.trackerTopLC.setBorder(new Border(new BorderStroke(
                null,
                null,
                Color.GREY,
                null,
                BorderStrokeStyle.NONE,
                BorderStrokeStyle.NONE,
                BorderStrokeStyle.SOLID,
                BorderStrokeStyle.NONE,
                null,
                BorderWidths.DEFAULT,
                null
        )));

        // Header for own player
        this.trackerBottomLC.setBorder(new Border(new BorderStroke(
                Color.GREY,
                null,
                null,
                null,
                BorderStrokeStyle.SOLID,
                BorderStrokeStyle.NONE,
                BorderStrokeStyle.NONE,
                BorderStrokeStyle.NONE,
                null,
                BorderWidths.DEFAULT,
                null
        )));

        Text textTitle = new Text(LanguageParser.getString("UI_GAME_LOG"));
        textTitle.setTextAlignment(TextAlignment.CENTER);
        textTitle.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 16));
        textTitle.setFill(Color.KHAKI);

        // Scroll view
        this.scroll.setContent(this.scrollContent);
        this.scroll.setPadding(new Insets(0, -1, 0, 0));
        this.scroll.setFitToWidth(true);
        // When the log is shorter than the viewport, fit-to-height stretches it to the viewport
        // height, so the "content taller than viewport" checks in addEntry read false.
        this.scroll.setFitToHeight(true);
        // Keeping the bar always shown keeps the viewport width fixed, so entries do not reflow
        // when the log first overflows.
        this.scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        this.scroll.setStyle("-fx-background: transparent; -fx-background-color: transparent;");
        VBox.setVgrow(this.scroll, Priority.ALWAYS);

        // Assemble all parts
        content.getChildren().addAll(this.trackerTopLC, textTitle, this.scroll, this.trackerBottomLC);
        StackPane.setMargin(content, new Insets(20, 0, 20, 0));
        StackPane.setAlignment(borderTop, Pos.TOP_CENTER);
        StackPane.setAlignment(borderBottom, Pos.BOTTOM_CENTER);
        StackPane.setMargin(this.scroll, new Insets(20, 0, 0, 0));
        StackPane.setAlignment(this.scroll, Pos.BOTTOM_CENTER);
        this.node.getChildren().addAll(content, this.trackerExcludedCards, borderTop, borderBottom);
        // A right margin of -375, more than the 340 px width, places the panel beyond the right
        // edge of its parent.
        StackPane.setMargin(this.node, new Insets(0, -375, 0, 0));
        StackPane.setAlignment(this.node, Pos.CENTER_RIGHT);

        // Excluded cards tracker
        this.trackerExcludedCards.setVisible(false);
        // Unmanaged, the tracker takes no layout space until addExcludedCard reveals it. The -32
        // left margin puts the 26 px strip just outside the panel's left edge.
        this.trackerExcludedCards.setManaged(false);
        StackPane.setMargin(this.trackerExcludedCards, new Insets(0, 0, 0, -32));
        StackPane.setAlignment(this.trackerExcludedCards, Pos.CENTER_LEFT);

        // The panel starts hidden and outside layout; toggle() shows it.
        this.node.setVisible(false);
        this.node.setManaged(false);
    }

    /**
     * Add the specified entry to the log.
     *
     * @param entry the entry to add
     * @return added entry
     */
    public LogEntry addEntry(LogEntry entry) {
        return addEntry(entry, false);
    }

    /**
     * Add the specified entry to the log.
     *
     * @param entry the entry to add
     * @param isRuleCheckEntry {@code True} if entry is part of a rule check; otherwise, {@code False}
     * @return added entry
     */
    public LogEntry addEntry(LogEntry entry, boolean isRuleCheckEntry) {
        // A null entry is ignored and lastLogEntry keeps its previous value.
        if (entry == null)
            return null;

        // Both values are read before the entry is added, since adding the entry changes the
        // content height.
        double oldVvalue = this.scroll.getVvalue();
        boolean wasScrollable = this.scrollContent.getHeight() > this.scroll.getViewportBounds().getHeight();

        this.scrollContent.getChildren().add(entry);

        // Entry has extra content
        if (entry instanceof ExtraNodeProvider entryWithExtraNode && entryWithExtraNode.getExtraNode() != null)
            this.scrollContent.getChildren().add(entryWithExtraNode.getExtraNode());

        this.lastLogEntry = entry;

        // Only the entry is dimmed; its extra node keeps full opacity.
        if (isRuleCheckEntry)
            entry.setOpacity(0.6);

        // Follow new entries when at the bottom, otherwise keep the current position
        this.scroll.layout();
        // After layout(), this height includes the new entry.
        boolean isScrollable = this.scrollContent.getHeight() > this.scroll.getViewportBounds().getHeight();

        if (isScrollable) {
            // Above 0.99 counts as already at the bottom, which tolerates rounding. If the log was
            // not scrollable before, everything was visible, so it keeps following new entries.
            if (oldVvalue > 0.99 || (!wasScrollable && oldVvalue < 1))
                this.scroll.setVvalue(1);
            else {
                // Vvalue is a fraction of the scroll range, so a larger range would shift the
                // view. Re-anchoring on the top visible entry keeps the reader's place.
                Node top = getTopVisibleNode(this.scroll, this.scrollContent);
                scrollTo(top);
            }
        }

        return entry;
    }

    /**
     * This returns the first child whose top edge lies inside the viewport height. A child partly
     * scrolled off above is skipped. It returns null when no top edge is inside, for example when
     * a single tall entry covers the viewport.
     */
    private Node getTopVisibleNode(ScrollPane scroll, VBox content) {
        Bounds viewportBounds = scroll.getViewportBounds();

        Point2D scrollScenePos = scroll.localToScene(0, 0);

        for (Node node : content.getChildren()) {
            Bounds nodeBoundsInScene = node.localToScene(node.getBoundsInLocal());
            // The y value is measured from the scroll pane's own origin in scene coordinates.
            double nodeTopY = nodeBoundsInScene.getMinY() - scrollScenePos.getY();

            if (nodeTopY >= 0 && nodeTopY <= viewportBounds.getHeight())
                return node;
        }

        return null;
    }

    /**
     * Return the last added log entry.
     *
     * @return last added log entry
     */
    public LogEntry getLastLogEntry() {
        return this.lastLogEntry;
    }

    /**
     * Toggle pane.
     */
    public void toggle() {
        // Stopping the running animation keeps two animations from moving the panel at once.
        if (this.aniToggle != null)
            this.aniToggle.stop();

        this.toggled = !this.toggled;

        this.aniToggle = new AnimationOverlayGameSidePanelToggle(this.node, this.toggled);

        if (this.toggled) {
            this.node.setVisible(true);
            this.node.setManaged(true);
        }
        else
            this.aniToggle.setOnFinished(e -> {
                this.node.setVisible(false);
                this.node.setManaged(false);
            });

        this.aniToggle.play();
    }

    /**
     * Return the {@code Node} that tracks excluded cards.
     *
     * @return excluded cards tracker node
     */
    public OverlayGameLogExcludedCardsTracker getExcludedCardsTracker() {
        return this.trackerExcludedCards;
    }

    /**
     * Return the {@code Node} that tracks life cloth changes.
     *
     * @param rolePlayer the player's role whose life cloths to track
     * @return life cloth tracker node
     */
    public OverlayGameLogLifeClothTracker getLifeClothTracker(Game.GamePlayerRole rolePlayer) {
        // Any role other than the local player's uses the top tracker.
        return rolePlayer != Game.getCurrentGame().getPlayerRole() ? this.trackerTopLC : this.trackerBottomLC;
    }

    /**
     * Scrolls the vertical scroll bar to align the top of the given node with the top of the ScrollPane viewport.
     *
     * @param node the node to align to the top of the viewport
     */
    public void scrollTo(Node node) {
        // Nodes that are not direct children of the log, including null, are ignored.
        if (node == null || !this.scrollContent.getChildren().contains(node))
            return;

        // The node's top is taken as a fraction of the scrollable range; for example, layoutY 300
        // with content 1000 and viewport 400 gives 300 / 600 = 0.5.
        double vvalue = node.getLayoutY() / (this.scrollContent.getHeight() - this.scroll.getViewportBounds().getHeight());
        this.scroll.layout();
        this.scroll.setVvalue(Math.max(0, Math.min(vvalue, 1)));
    }

    /**
     * Return the node.
     *
     * @return node
     */
    public StackPane getNode() {
        return this.node;
    }
}
