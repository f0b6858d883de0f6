package welterel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import stubs.updatesite.UpdateSite;

/**
 * Update data served to the tests by the update-site stand-in (welterel.updateBase points at it),
 * and the FX thread the updater's classes run on.
 */
public final class TestSite {
    private static final Path ROOT;

    static {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException _) {
            // already started
        }
        Platform.setImplicitExit(false);
        try {
            ROOT = Files.createTempDirectory("update-site");
            int port = UpdateSite.start(ROOT, 0).getAddress().getPort();
            System.setProperty("welterel.updateBase", "http://127.0.0.1:" + port + "/updates/");
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Writes a file of the site under updates/, e.g. "1.2/index.html" or "1.2/files/data/a.txt".
     */
    public static void write(String path, String content) throws IOException {
        Path file = ROOT.resolve("updates").resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    public static <T> T onFx(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        try {
            return result.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException ex) {
            throw ex.getCause() instanceof Exception cause ? cause : ex;
        }
    }
}
