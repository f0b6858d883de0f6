/*
 * Shows the end-of-game screen: a large message over the overlay background, an end-game button,
 * and a replay button that stays disabled until receiveReplayData supplies a checksum. A usable
 * checksum turns the replay button into a download action. That action picks a target file, either
 * automatically or through a save dialog, and runs a GameDataDownloadService. Its success callback
 * then moves the downloaded temp file into place. With auto-save on, receiveReplayData fires the
 * button itself right away.
 */
package open.batoru.game.overlay;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;

import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.networking.service.GameDataDownloadService;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UIConst;

public class OverlayWinScreen extends StackPane {

    private final Button buttonReplay;

    public OverlayWinScreen(String message) {
        setBackground(UIConst.Style.BACKGROUND_OVERLAY);

        Text text = new Text(message);
        text.setFont(Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 72));
        text.setFill(Color.KHAKI);

        Button buttonEndGame = OverlayWindow.createButton(LanguageParser.getString("UI_GAME_MESSAGE_END_BUTTON"));
        buttonEndGame.setOnAction(event -> {
            // closeGame gets true only when the game has no fake receiver.
            UI.getTabGame().closeGame(Game.getCurrentGame().getFakeReceiver() == null);
        });
        StackPane.setAlignment(buttonEndGame, Pos.BOTTOM_CENTER);
        StackPane.setMargin(buttonEndGame, new Insets(0, 0, 220.0, 0));

        buttonReplay = OverlayWindow.createButton(LanguageParser.getString("UI_GAME_MESSAGE_END_BUTTON_REPLAY_WAIT"));
        buttonReplay.setDisable(true);
        StackPane.setAlignment(buttonReplay, Pos.BOTTOM_CENTER);
        StackPane.setMargin(buttonReplay, new Insets(0, 0, 180, 0));

        // When there is no fake receiver at all, the button stays visible and waits for
        // receiveReplayData.
        if (Game.getCurrentGame().getFakeReceiver() != null &&
                Game.getCurrentGame().getFakeReceiver().getSourceReplayChecksum() == null) {
            // Confirmed to not have a replay source, hide the replay button entirely
            buttonReplay.setVisible(false);
            buttonReplay.setManaged(false);
        }

        getChildren().addAll(text, buttonEndGame, buttonReplay);
    }

    public final void receiveReplayData(String checksum) {
        // The button has been disabled since construction, and in these cases it stays disabled
        // with no action set, so no download can start.
        if (checksum == null || checksum.isEmpty() || checksum.equals("!3")) {
            // A missing, empty or invalid checksum means there is no replay
            buttonReplay.setText(LanguageParser.getString("UI_GAME_MESSAGE_END_BUTTON_REPLAY_NO"));
            return;
        }

        buttonReplay.setText(LanguageParser.getString("UI_GAME_MESSAGE_END_BUTTON_REPLAY_DOWNLOAD"));
        buttonReplay.setDisable(false);
        buttonReplay.setOnAction(event -> {
            File newFile;
            // Auto-save applies only without a fake receiver; with a fake receiver the save dialog
            // is used even when auto-save is on.
            if (Main.getSettings().shouldAutoSaveReplays() && Game.getCurrentGame().getFakeReceiver() == null) {
                // Save into the replays directory relative to the working directory
                Path directory;
                try {
                    directory = Path.of("replays/");

                    if (!Files.exists(directory)) {
                        Files.createDirectory(directory);
                    }
                } catch (IOException ex) {
                    // Files.createDirectory creates a single level, and any IOException falls back
                    // to the working directory itself.
                    directory = Path.of(".");
                }

                // The name is fixed as game-<id>.replay, so saving the same game again replaces
                // the earlier file through the move below.
                newFile = directory.resolve("game-" + Game.getCurrentGame().getGameId() + ".replay").toFile();
            } else {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Save Replay");
                fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Open!batoru Replay Data", "*.replay"));

                Path directory;
                try {
                    directory = Path.of("replays/");

                    if (!Files.exists(directory)) {
                        Files.createDirectory(directory);
                    }

                    fileChooser.setInitialDirectory(directory.toFile());
                } catch (IOException ex) {
                    fileChooser.setInitialDirectory(new File("."));
                }

                // The suggested name has no extension; the success callback adds ".replay" when it
                // is missing.
                fileChooser.setInitialFileName("game-" + Game.getCurrentGame().getGameId());

                // showSaveDialog returns null when the user cancels, and the next line turns that
                // into no action.
                newFile = fileChooser.showSaveDialog(Main.getStage());
            }

            if (newFile == null) return;

            buttonReplay.setText(LanguageParser.getString("UI_GAME_MESSAGE_END_BUTTON_REPLAY_DOWNLOAD_PROG"));
            // The button stays disabled during the download so it cannot start a second one.
            buttonReplay.setDisable(true);

            // The callback gets the path of the downloaded temp file, and it re-enables the button
            // before the move so that a failed move still leaves the button usable.
            GameDataDownloadService service = new GameDataDownloadService(checksum, (pathTemp) -> { // On success
                buttonReplay.setText(LanguageParser.getString("UI_GAME_MESSAGE_END_BUTTON_REPLAY_DOWNLOAD"));
                buttonReplay.setDisable(false);

                try {
                    // Append ".replay" if the chosen name lacks it
                    Path pathDest = newFile.getPath().endsWith(".replay") ? newFile.toPath() : newFile.toPath().resolveSibling(newFile.getName() + ".replay");

                    // REPLACE_EXISTING overwrites any file already at the destination; a chosen
                    // name "game-42" lands as "game-42.replay" in the same directory.
                    Files.move(pathTemp, pathDest, StandardCopyOption.REPLACE_EXISTING);

                    // Auto-saved replays get no success alert, while a failure always shows the
                    // error alert with the exception message.
                    if (!Main.getSettings().shouldAutoSaveReplays()) {
                        Alert alert = new Alert(Alert.AlertType.INFORMATION, LanguageParser.getString("UI_ALERT_REPLAY_DOWNLOAD_SUCCESS"));
                        alert.showAndWait();
                    }
                } catch (IOException ex) {
                    Alert alert = new Alert(Alert.AlertType.ERROR, LanguageParser.getString("UI_ALERT_REPLAY_DOWNLOAD_FAIL") + "\n" + ex.getMessage());
                    alert.showAndWait();
                }
            });
            service.start();
        });

        // Firing happens only after the handler is set and the button is enabled, so the save
        // starts at once; with a fake receiver this opens the save dialog.
        if (Main.getSettings().shouldAutoSaveReplays()) {
            // Click it immediately if true
            buttonReplay.fire();
        }
    }
}
