/*
 * Starts the updater window, finds the game directory, opens the game's jar, gathers the update
 * list and wires the update button. Static fields hold the shared UI, jar reader, parser and
 * flags. Other classes read them through the static getters, so start must assign them before
 * those classes run. main records the -auto flag and the operating system before JavaFX calls
 * start. In auto mode the update starts by itself, or the client is launched when there is nothing
 * to update.
 */
package welterel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import welterel.jar.JarReader;
import welterel.ui.UI;
import welterel.update.UpdateParser;
import welterel.update.UpdateProcessor;

public class Main extends Application {
    private static final UI ui = new UI();
    private static JarReader jarReader;
    private static UpdateParser updateParser;

    private static String currentVersion;
    private static String gameDirectory;
    private static boolean isAutoUpdate;
    private static boolean isRunningWindows;

    public void start(Stage primaryStage) {
        // Removes every occurrence of "downloads" from the working directory path and appends the
        // separator, so running from a downloads folder inside the game directory resolves to that
        // game directory.
        gameDirectory = Paths.get("").toAbsolutePath().toString().replace("downloads", "") + File.separatorChar;

        Scene scene = new Scene(ui.getRoot(), 700, 300);

        primaryStage.setTitle("Open!batoru Update Service");
        primaryStage.setScene(scene);
        primaryStage.setResizable(false);
        primaryStage.show();

        try {
            jarReader = new JarReader(Paths.get(gameDirectory + "OpenBatoru.jar"));
        } catch (IOException ex) {
            Alert alert = new Alert(Alert.AlertType.ERROR, "File not found!\n" + ex.getMessage());
            alert.showAndWait();
            // Platform.exit only asks JavaFX to stop, so the return is needed to keep the rest of
            // start from running without a jar reader.
            Platform.exit();
            return;
        }

        updateParser = new UpdateParser();

        try {
            System.out.println("Gathering update information...");
            // Reads currentVersion as it stands at this point; the field stays null until
            // setCurrentVersion is called.
            updateParser.gatherUpdateInformation(currentVersion);
        } catch (IOException | InterruptedException ex) {
            Alert alert = new Alert(Alert.AlertType.ERROR, ex.getMessage());
            alert.showAndWait();
            Platform.exit();
            return;
        }

        ui.getProgressPanel().updateOverallProgress(0, updateParser.getDownloadOperations().size());
        ui.getProgressPanel().getUpdateButton().setOnAction(e -> {
            ui.getProgressPanel().getUpdateButton().setDisable(true);
            ui.getProgressPanel().prepareProgressBars();

            UpdateProcessor processor = new UpdateProcessor(updateParser);
            processor.start();
        });

        if (isAutoUpdate) {
            // In auto mode, gathering leaves the button disabled only when the client is already
            // current, and the button starts out disabled. An enabled button therefore means there
            // is work, and firing it runs the handler above; otherwise the client is launched
            // right away.
            if (!ui.getProgressPanel().getUpdateButton().isDisabled()) { // Update available
                ui.getProgressPanel().getUpdateButton().fire();
            } else {
                UpdateProcessor processor = new UpdateProcessor(updateParser);
                processor.runClient();
            }
        }
    }

    public static boolean isAutoUpdate() {
        return isAutoUpdate;
    }

    public static boolean isRunningWindows() {
        return isRunningWindows;
    }

    public static void setCurrentVersion(String version) {
        Main.currentVersion = version;
        ui.updateVersionText(version);
    }

    public static String getCurrentVersion() {
        return currentVersion;
    }

    public static UI getUI() {
        return ui;
    }

    public static JarReader getJarReader() {
        return jarReader;
    }

    public static UpdateParser getUpdateParser() {
        return updateParser;
    }

    /**
     * The update site's base URL, set with -Dwelterel.updateBase (e.g. http://127.0.0.1:8080/updates/).
     */
    public static String getUpdateBase() {
        return System.getProperty("welterel.updateBase", "https://updates.example/game/downloads/updates/");
    }

    public static String getGameDirectory() {
        return gameDirectory;
    }

    public static void main(String[] args) {
        // Only the first argument is checked; all arguments are still passed on to launch
        // unchanged.
        if (args.length > 0 && args[0].equals("-auto")) {
            isAutoUpdate = true;
        }

        isRunningWindows = System.getProperty("os.name").startsWith("Win");

        launch(args);
    }
}
