package stubs.gameserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import open.batoru.ClientStart;
import open.batoru.networking.service.UpdateProcedureService;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.home.HomePanelAuth;

/** The client update up to the download: an outdated client signs in, gets the update prompt and downloads the updater. */
class UpdatePromptTest {

    @Test
    void outdatedSignInPromptsAndDownloadsTheUpdater() throws Exception {
        Loopback.start();
        Path served = Loopback.data.resolve("game/downloads/update.jar"), downloaded = Path.of("downloads/temp/update.jar");
        Files.write(served, new byte[] {1, 2, 3});
        Files.deleteIfExists(downloaded);
        System.setProperty("gameserver.currentVersion", "1.1");
        try {
            ClientStart.onFx(() -> {
                HomePanelAuth panel = ClientStart.all(UI.getTabHome().getTabRoot(), HomePanelAuth.class).getFirst();
                panel.toggleRegisterControls();
                List<TextField> fields = ClientStart.all(panel, TextField.class);
                fields.get(0).setText("old1");
                fields.get(1).setText("secret1");
                ClientStart.all(panel, Button.class).stream().filter(b -> b.getText().equals(LanguageParser.getString("UI_AUTH_BUTTON_REGISTER"))).findFirst().orElseThrow().fire();
                return null;
            });
            assertTrue(ClientStart.waitFor(() -> {
                Button yes = Window.getWindows().stream().flatMap(w -> ClientStart.all(w.getScene().getRoot(), DialogPane.class).stream())
                        .filter(d -> LanguageParser.getString("UI_ALERT_UPDATE_HEADER").equals(d.getHeaderText()))
                        .map(d -> (Button) d.lookupButton(ButtonType.YES)).findFirst().orElse(null);
                if (yes == null) return false;
                // The file changes after the stand-in sent its hash: the client refuses it, so it neither runs update.sh nor exits.
                Files.write(served, new byte[] {4, 5, 6, 7});
                yes.fire();
                return true;
            }, 10));
            ClientStart.waitFor(() -> Files.exists(downloaded) && Files.size(downloaded) == 4, 10);
            assertArrayEquals(new byte[] {4, 5, 6, 7}, Files.readAllBytes(downloaded));
            Thread.sleep(500); // the hash check follows the last write at once
            assertFalse(Files.exists(Path.of("downloads/update.jar")));
            assertTrue(ClientStart.onFx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof UpdateProcedureService)));
        } finally {
            System.clearProperty("gameserver.currentVersion");
            ClientStart.onFx(() -> {
                Window.getWindows().stream().filter(w -> w instanceof UpdateProcedureService).toList().forEach(Window::hide);
                return null;
            });
        }
    }

}
