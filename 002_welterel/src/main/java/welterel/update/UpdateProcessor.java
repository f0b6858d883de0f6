/*
 * Runs the parser's queued operations on a pool of four threads, then finalises the update. start
 * spawns one coordinating thread. That thread submits every download operation, waits on a latch
 * sized to their count, then submits the remaining operations without waiting. end shuts the pool
 * down and checks once per second until it has terminated. It then either repackages the jar and
 * offers to launch the client, or reports failure and exits.
 */
package welterel.update;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import welterel.Main;
import welterel.update.operations.UpdateOperation;

/**
 * Executes all tasks from the operation queue until completed
 * Download operations are run first, all other tasks after they have finished
 */
public class UpdateProcessor {
    private Thread processorThread;
    private final UpdateParser parser;
    private final ExecutorService exec = Executors.newFixedThreadPool(4);

    public UpdateProcessor(UpdateParser parser) {
        super();
        this.parser = parser;
    }

    public void start() {
        // A second call on the same instance does nothing, so each processor runs its queue at
        // most once.
        if (processorThread != null) {
            return;
        }

        processorThread = new Thread(() -> {
            if (!parser.getDownloadOperations().isEmpty()) {
                // Each download operation receives this latch; await returns once the latch has
                // been counted down as many times as there are downloads.
                CountDownLatch latch = new CountDownLatch(parser.getDownloadOperations().size());
                parser.getDownloadOperations().forEach(operation -> exec.submit(() -> {
                    // noinspection CodeBlock2Expr
                    operation.run(latch);
                }));

                try {
                    latch.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            // These receive null instead of a latch and are not waited on here; end waits for them
            // through pool termination.
            parser.getMiscOperations().forEach(operation -> exec.submit(() -> operation.run(null)));

            end();
        });
        processorThread.start();
    }

    private void end() {
        final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

        try {
            // This task runs off the FX thread, so all UI work inside it is posted with
            // Platform.runLater.
            scheduler.scheduleAtFixedRate(() -> {
                // Becomes true only after the shutdown below and once every submitted task has
                // finished.
                if (exec.isTerminated()) {
                    Platform.runLater(() -> Main.getUI().getProgressPanel().stopProgressBars());

                    // Any failed download or other operation skips repackaging and ends in the
                    // error dialog.
                    boolean hasFailedEntries = parser.getDownloadOperations().stream().anyMatch(UpdateOperation::hasFailed) ||
                            parser.getMiscOperations().stream().anyMatch(UpdateOperation::hasFailed);

                    if (!hasFailedEntries) {
                        try {
                            Main.getJarReader().updateJar(Main.getUpdateParser().getLatestVersion());

                            Platform.runLater(() -> {
                                Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Update completed successfully!\nWould you like to run Open!batoru?",
                                        ButtonType.YES, ButtonType.NO);
                                alert.setHeaderText("Success!");
                                alert.showAndWait().ifPresent(result -> {
                                    if (result.getButtonData() == ButtonBar.ButtonData.YES) {
                                        runClient();
                                    } else {
                                        Platform.exit();
                                    }
                                });
                            });
                        } catch (IOException ex) {
                            Platform.runLater(() -> {
                                new Alert(Alert.AlertType.ERROR, "Failed to repackage jar!\n" + ex.getMessage()).showAndWait();
                                Platform.exit();
                            });
                        }
                    } else {
                        Platform.runLater(() -> {
                            new Alert(Alert.AlertType.ERROR, "Update failed!\nSome operations couldn't complete successfully.").showAndWait();
                            Platform.exit();
                        });
                    }

                    // Stops further checks once the result has been handled.
                    scheduler.shutdown();
                }
            }, 1, 1, TimeUnit.SECONDS);
        } finally {
            // Runs right after scheduling. The pool finishes its submitted tasks but accepts no
            // new ones, which lets isTerminated become true.
            exec.shutdown();
        }
    }

    public void runClient() {
        try {
            ProcessBuilder builder;

            if (System.getProperty("os.name").startsWith("Win")) {
                // Both scripts are looked up in the updater's working directory, since no
                // directory is set on the builder.
                builder = new ProcessBuilder("cmd.exe", "/c", "start", "LAUNCH.bat");
            } else {
                builder = new ProcessBuilder("nohup", "./launch.sh");
            }

            builder.start();
            // The updater exits at once after launching, without waiting for the client.
            System.exit(0);
        } catch (IOException ex) {
            // Both callers shown invoke this on the FX application thread, where showAndWait is
            // allowed.
            new Alert(Alert.AlertType.ERROR, ex.getMessage()).showAndWait();
        }
    }
}
