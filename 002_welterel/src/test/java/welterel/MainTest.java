/*
 * Runs the updater end to end against the local update site that TestSite serves. writeSite writes
 * a version chain from 1.0 through 1.1 to 1.2, plus an HTML-only 0.9, once for all tests. Each
 * test writes an OpenBatoru.jar carrying a Client-Version manifest value. It then either restarts
 * Main in this JVM on the FX thread and presses its update button, or runs Main -auto in a child
 * JVM against a temporary game folder. The in-process tests share the game folder, the JAR and one
 * Stage, so each sets the JAR version before starting. Results are read from files, the JAR
 * manifest and open alert windows.
 */
package welterel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import javafx.scene.Group;
import javafx.scene.control.DialogPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welterel.update.UpdateParser;

/**
 * The updater, run as welterel.Main joins them; surefire runs the tests from target/game,
 * which Main takes as the game folder.
 */
class MainTest {
    private static final Path GAME = Path.of("").toAbsolutePath();
    private static final Path JAR = GAME.resolve("OpenBatoru.jar");
    /**
     * Created on the first startMain and reused afterwards, so each restart swaps the scene root
     * instead of opening another window.
     */
    private static Stage stage;

    @BeforeAll
    static void writeSite() throws IOException {
        assertTrue(GAME.endsWith(Path.of("target", "game")), "must run from target/game");
        // 1.0 only points on to 1.1; its skipped.txt line never reaches the list, because the
        // installed version's own lines are not applied.
        TestSite.write("1.0/index.html", "U 1.1\n+ skipped.txt\n");
        // 1.1's a.txt download, its b.txt delete and its FORCE_RECOMPILE are all superseded by
        // 1.2's lines, leaving only - old.txt and C CardX under 1.1.
        TestSite.write("1.1/index.html", "U 1.2\n+ data/a.txt\n- old.txt\n- data/b.txt\nC CardX\n! FORCE_RECOMPILE\n");
        // The j lines act on JAR entries: res/r.txt is added and the stale.txt entry that writeJar
        // puts in is removed.
        TestSite.write("1.2/index.html", "+ data/a.txt\n+ data/b.txt\n+ res/r.txt j\n- stale.txt j\n! FORCE_RECOMPILE\n");
        TestSite.write("1.1/files/CardX.java", "class CardX { }");
        TestSite.write("1.2/files/data/a.txt", "a2");
        TestSite.write("1.2/files/data/b.txt", "b".repeat(100_000));
        TestSite.write("1.2/files/res/r.txt", "r");
        TestSite.write("0.9/index.html", "<html>Not Found</html>");
    }

    private static void writeJar(Path jar, String version) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Client-Version", version);
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry("stale.txt"));
        }
    }

    private static String jarVersion(Path jar) throws IOException {
        try (JarFile jarFile = new JarFile(jar.toFile())) {
            return jarFile.getManifest().getMainAttributes().getValue("Client-Version");
        }
    }

    private static void startMain() throws Exception {
        TestSite.onFx(() -> {
            // Cleared before each start so that only the entries this start adds are asserted.
            Main.getUI().getOperationList().getItems().clear();
            if (stage == null) {
                stage = new Stage();
            } else {
                stage.getScene().setRoot(new Group()); // frees the UI root for Main's new scene
            }
            new Main().start(stage);
            return null;
        });
    }

    private static DialogPane awaitAlert(String text) throws Exception {
        // Polls up to 300 times, 100 ms apart (about 30 seconds), scanning every open window on
        // the FX thread for a DialogPane whose content starts with the text.
        for (int i = 0; i < 300; i++) {
            Optional<DialogPane> alert = TestSite.onFx(() -> Window.getWindows().stream()
                    .map(window -> window.getScene().getRoot())
                    .filter(root -> root instanceof DialogPane pane && pane.getContentText().startsWith(text))
                    .map(DialogPane.class::cast).findFirst());
            if (alert.isPresent()) {
                return alert.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No alert \"" + text + "\"");
    }

    private static void updateAndClose() throws Exception {
        TestSite.onFx(() -> {
            Main.getUI().getProgressPanel().getUpdateButton().fire();
            return null;
        });
        DialogPane alert = awaitAlert("Update completed successfully!");
        TestSite.onFx(() -> {
            alert.getScene().getWindow().hide(); // no answer: neither launches nor exits
            return null;
        });
    }

    /**
     * Runs welterel.Main -auto in its own JVM, since launching ends the JVM.
     */
    private static Process startAuto(Path game) throws Exception {
        // The javafx entries of this class path become the child's module path, since the child is
        // started with --add-modules javafx.controls.
        String fx = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> entry.contains("javafx")).collect(Collectors.joining(File.pathSeparator));
        String classes = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        // The child gets this JVM's welterel.updateBase, so it reads the same local site; it runs
        // in the game folder and writes its merged output to out.log there.
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--module-path", fx, "--add-modules", "javafx.controls", "-Dwelterel.updateBase=" + Main.getUpdateBase(),
                "-cp", classes, "welterel.Main", "-auto")
                .directory(game.toFile()).redirectErrorStream(true).redirectOutput(game.resolve("out.log").toFile()).start();
    }

    @Test
    void checkListsNewerVersionsOrOffersRepair() throws Exception {
        writeJar(JAR, "1.0");
        startMain();
        assertEquals(List.of("1.1", "- old.txt", "C CardX",
                        "1.2", "+ data/a.txt", "+ data/b.txt", "+ res/r.txt j", "- stale.txt j", "! FORCE_RECOMPILE"),
                TestSite.onFx(() -> Main.getUI().getOperationList().getItems().stream()
                        .map(entry -> ((Text) entry.getChildren().get(0)).getText()).toList()));
        assertFalse(Main.getUI().getProgressPanel().getUpdateButton().isDisabled());

        // With the JAR already at the latest version, 1.2, the same button offers Repair and stays
        // enabled.
        writeJar(JAR, "1.2");
        startMain();
        assertEquals("Repair", Main.getUI().getProgressPanel().getUpdateButton().getText());
        assertFalse(Main.getUI().getProgressPanel().getUpdateButton().isDisabled());

        // An HTML reply or an unreachable site is an error (Main shows it and exits).
        assertThrows(IOException.class, () -> TestSite.onFx(() -> {
            new UpdateParser().gatherUpdateInformation("0.9");
            return null;
        }));
        String base = Main.getUpdateBase();
        // Port 1 on loopback stands for a site that refuses connections; the finally restores the
        // base for the later tests.
        System.setProperty("welterel.updateBase", "http://127.0.0.1:1/updates/");
        try {
            IOException unreachable = assertThrows(IOException.class, () -> TestSite.onFx(() -> {
                new UpdateParser().gatherUpdateInformation("1.2");
                return null;
            }));
            assertTrue(unreachable.getMessage().startsWith("Could not reach http://127.0.0.1:1/updates/"));
        } finally {
            System.setProperty("welterel.updateBase", base);
        }
    }

    @Test
    void updateAndRepairApplyEveryOperationOrFail() throws Exception {
        writeJar(JAR, "1.0");
        Files.writeString(GAME.resolve("old.txt"), "old");
        // A compiled class under cards/compiled, which FORCE_RECOMPILE must remove together with
        // the whole folder.
        Path compiled = Files.createDirectories(GAME.resolve("cards/compiled/open/batoru/data/cards"));
        Files.writeString(compiled.resolve("CardX.class"), "");
        Files.deleteIfExists(GAME.resolve("data/a.txt"));
        Files.deleteIfExists(GAME.resolve("cards/CardX.java"));
        // A leftover download longer than the new content; the exact "a2" check below shows none
        // of it reaches the installed file.
        Files.createDirectories(GAME.resolve("downloads/temp/data"));
        Files.writeString(GAME.resolve("downloads/temp/data/a.txt"), "STALE-LONGER");
        startMain();
        updateAndClose();

        assertEquals("a2", Files.readString(GAME.resolve("data/a.txt")));
        assertEquals(100_000, Files.size(GAME.resolve("data/b.txt")));
        assertTrue(Files.exists(GAME.resolve("cards/CardX.java")));
        assertFalse(Files.exists(GAME.resolve("cards/compiled")));
        assertFalse(Files.exists(GAME.resolve("old.txt")));
        try (JarFile jar = new JarFile(JAR.toFile())) {
            assertEquals("1.2", jar.getManifest().getMainAttributes().getValue("Client-Version"));
            assertNotNull(jar.getEntry("res/r.txt"));
            assertNull(jar.getEntry("stale.txt"));
        }

        // Repair fetches the current version's files again.
        Files.delete(GAME.resolve("data/a.txt"));
        // The JAR is now at 1.2, so this start offers Repair, and pressing it restores the deleted
        // a.txt.
        startMain();
        updateAndClose();
        assertEquals("a2", Files.readString(GAME.resolve("data/a.txt")));

        // A failed download fails the update (the alert is left open: closing it exits the toolkit)
        // and leaves the installed file as it was.
        Files.delete(GAME.resolve("data/a.txt"));
        Files.writeString(GAME.resolve("data/missing.txt"), "keep");
        Files.writeString(GAME.resolve("downloads/temp/data/missing.txt"), "part");
        // The site has no 1.2/files/data/missing.txt, so that download fails.
        TestSite.write("1.2/index.html", "+ data/a.txt\n+ data/missing.txt\n");
        try {
            startMain();
            TestSite.onFx(() -> {
                Main.getUI().getProgressPanel().getUpdateButton().fire();
                return null;
            });
            awaitAlert("Update failed!");
            assertEquals("keep", Files.readString(GAME.resolve("data/missing.txt")));
        } finally {
            // Restores the 1.2 index from writeSite, so the other tests see the original chain
            // whatever their order.
            TestSite.write("1.2/index.html", "+ data/a.txt\n+ data/b.txt\n+ res/r.txt j\n- stale.txt j\n! FORCE_RECOMPILE\n");
        }
    }

    @Test
    void autoUpdates(@TempDir Path game) throws Exception {
        writeJar(game.resolve("OpenBatoru.jar"), "1.0");
        Files.createDirectories(game.resolve("cards"));
        Process updater = startAuto(game);
        try {
            // Polls for about 30 seconds until the child has rewritten the JAR's Client-Version to
            // 1.2.
            for (int i = 0; i < 300 && !jarVersion(game.resolve("OpenBatoru.jar")).equals("1.2"); i++) {
                Thread.sleep(100);
            }
            assertEquals("1.2", jarVersion(game.resolve("OpenBatoru.jar")));
            assertEquals("a2", Files.readString(game.resolve("data/a.txt")));
        } finally {
            updater.destroy(); // it now asks whether to run the client
        }
    }

    @Test
    void autoLaunchesTheClientWhenCurrent(@TempDir Path game) throws Exception {
        // Already at 1.2, so -auto has nothing to update and is expected to run launch.sh and exit
        // with status 0.
        writeJar(game.resolve("OpenBatoru.jar"), "1.2");
        Path launch = Files.writeString(game.resolve("launch.sh"), "#!/bin/sh\ntouch launched\n");
        assertTrue(launch.toFile().setExecutable(true));
        Process updater = startAuto(game);
        assertTrue(updater.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, updater.exitValue());
        // The marker can appear after the child has exited, so it is polled for up to about 5
        // seconds.
        for (int i = 0; i < 50 && !Files.exists(game.resolve("launched")); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(game.resolve("launched")));
    }
}
