/*
 * Static helpers for the replay screens: one checks whether a replay or spectated game may start
 * now, and one builds the tinted strip behind a replay list entry.
 */
package open.batoru.replays;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;

import open.batoru.core.Game;
import open.batoru.ui.UI;

public class UtilReplays {
    
    public static boolean canWatchGames() {
        // This is true only when there is no current Game and the game tab is disabled.
        return Game.getCurrentGame() == null && !UI.isTabEnabled(UI.getTabGame());
    }
    
    public static StackPane createReplayEntryGradientBackground(boolean isWin) {
        StackPane containerBackground = new StackPane();
        containerBackground.setMaxWidth(100);
        // The coordinates are proportional to the node's size. A win fades 25% green from the left
        // edge to transparent on the right; a loss mirrors this in red from the right.
        containerBackground.setBackground(new Background(new BackgroundFill(
                new LinearGradient(
                        isWin ? 0 : 1,
                        0,
                        isWin ? 1 : 0,
                        0,
                        true,
                        CycleMethod.NO_CYCLE,
                        new Stop(0, isWin ? Color.rgb(0, 255, 0, 0.25) : Color.rgb(255, 0, 0, 0.25)),
                        new Stop(1, Color.TRANSPARENT)),
                null,
                null
        )));
        StackPane.setAlignment(containerBackground, isWin ? Pos.CENTER_LEFT : Pos.CENTER_RIGHT);
        // The negative margin lets the strip extend 5 pixels past each edge of the entry.
        StackPane.setMargin(containerBackground, new Insets(-5));
        
        return containerBackground;
    }
    
    private UtilReplays() {}
}
