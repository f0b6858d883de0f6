/*
 * Ends the match in favour of one role. Unless a rule check blocks the losing side from losing, it
 * flashes the loser's life cloth zone, shows the win or lose screen, locks input and moves the
 * game to post-game. After the screen is up it gets a replay checksum and hands it to the win
 * screen. The checksum comes either from a data request to the peer or, when a fake receiver is
 * set, straight from that receiver.
 */
package open.batoru.core.gameplay.actions;

import javafx.application.Platform;
import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.game.PlayerField;
import open.batoru.game.animations.AnimationTexturedMeshFlash;
import open.batoru.game.overlay.OverlayWinScreen;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.networking.PacketParser;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

public class ActionGameEnd extends GameAction<Object>
{
    /**
     * Role of the winning player; every lookup of the losing side derives it from this with
     * getOpponentRole.
     */
    private final Game.GamePlayerRole rolePlayerWinner;

    public ActionGameEnd(Game.GamePlayerRole rolePlayerWinner)
    {
        this.rolePlayerWinner = rolePlayerWinner;
    }

    @Override
    protected void dispatch()
    {
        // The field looked up is the loser's, the opponent of the winner, and both branches below
        // flash its life cloth zone.
        PlayerField field = UI.getTabGame().getFieldScene().getGameField().
                getPlayerFieldByRole(Game.GamePlayerRole.getOpponentRole(rolePlayerWinner));

        // The game end itself happens only on the first pass, before any reply. When dispatch runs
        // after data has arrived, it only flashes the loser's zone green.
        if (!isDataReceived())
        {
            // Cannot proceed if player cannot lose.
            if (Game.getCurrentGame().getGameRules().getPlayerRuleChecks(Game.GamePlayerRole.getOpponentRole(rolePlayerWinner)).
                    getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_LOSE_GAME).check(Game.GamePlayerRole.getOpponentRole(rolePlayerWinner)) == RuleCheck.RuleCheckState.BLOCK)
            {
                field.getLifeClothZone().flashZoneMesh(Color.GREEN);
                setAsCompleted();
                return;
            }

            AnimationTexturedMeshFlash aniFlash = new AnimationTexturedMeshFlash(field.getLifeClothZone().getZoneMesh(), Color.WHITE, Color.RED, false);
            aniFlash.play();
            // The message is the win text when the local player's role is the winner, otherwise
            // the lose text.
            executeGameEnd(LanguageParser.getString(rolePlayerWinner == Game.getCurrentGame().getPlayerRole() ? "UI_GAME_WINSCREEN_WIN" : "UI_GAME_WINSCREEN_LOSE"));

            if (Game.getCurrentGame().getFakeReceiver() == null)
                requestData();
            else
                receiveReplayData(Game.getCurrentGame().getFakeReceiver().getSourceReplayChecksum());

            setAsCompleted();
            return;
        }

        field.getLifeClothZone().flashZoneMesh(Color.GREEN);
        setAsCompleted();
    }

    @Override
    protected void onDataReceived(PacketParser pp)
    {
        receiveReplayData(pp.getDataArgument(1));
    }

    private void receiveReplayData(String checksum)
    {
        OverlayWinScreen overlayWinScreen = UI.getTabGame().getFieldSceneOverlay().getWinScreen();

        // If no win screen is present, the checksum is dropped without error.
        if (overlayWinScreen == null) return;

        overlayWinScreen.receiveReplayData(checksum);
    }

    public static void executeGameEnd(String message)
    {
        UI.getTabGame().getFieldSceneOverlay().hideDisconnectedScreen();
        UI.getTabGame().getFieldSceneOverlay().showWinScreen(message);

        Game.getCurrentGame().getPlayerControl().setPlayerLock(true);
        Game.getCurrentGame().setGameState(Game.GameState.POST_GAME);
        // Overlay windows are cleared later on the JavaFX application thread rather than inside
        // this call.
        Platform.runLater(OverlayWindow::clearWindows);
    }
}
