/*
 * Plays back a spectated game. It first fast-forwards through the cached action lines using the
 * parent receiver, then follows the live game by downloading the replay file over HTTP whenever a
 * step finds no data for its order. Each processRequest, processIdle, processPicker and
 * forceConfirmWindow call is wrapped in lastProcess before it runs. When a download adds entries,
 * onDataReceived re-runs that wrapped step on the FX thread, and the step consumes the new data.
 * If nothing new arrives, another download is requested. processEnd switches to live mode and must
 * run before retries can be scheduled, because it creates the executor.
 */
package open.batoru.networking;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import open.batoru.Log;
import open.batoru.core.Game;
import open.batoru.core.gameplay.pickers.Picker;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.ui.UI;

public class SpecFakeGameReceiver extends FakeGameReceiver {

    /**
     * Delay in milliseconds before a retry after an empty reply. It is also the minimum gap
     * between two scheduled retries.
     */
    private static final int DATA_REQUEST_PERIOD = 3000;

    /**
     * Epoch milliseconds at which the last delayed retry was scheduled. 0 means no retry is
     * pending.
     */
    private long lastRequest;
    private final int gameId;
    /**
     * Set once by processEnd. Until then getNextData serves the cached lines through the parent.
     */
    private boolean hasFastForwardEnded;
    /**
     * The most recent step, kept so it can be run again once a download brings its data.
     */
    private ProcessWrapper lastProcess;
    /** Whether the last step found no data for its order yet, once the fast-forward has ended. */
    private boolean isWaiting;
    /** Whether the last picker found no data yet: it takes the first entry of its order, before its window. */
    private boolean isPickerWaiting;
    /**
     * Created only in processEnd, so retries exist only in live mode. end() shuts it down.
     */
    private ScheduledExecutorService executor;

    /**
     * gameId names both the downloaded replay file and its temporary path.
     */
    public SpecFakeGameReceiver(List<String> cachedData, int gameId) {
        super(cachedData, null, 0);
        this.gameId = gameId;
    }

    public void onDataReceived(String data) {
        // Replies that reach a receiver no longer attached to the current game are dropped.
        if (Game.getCurrentGame() == null || Game.getCurrentGame().getFakeReceiver() != this) {
            return;
        }
        System.out.println(">>> RQ: " + data);
        if (!data.isEmpty()) {
            // No retry is pending after a reply with data, so the next empty reply must start one.
            lastRequest = 0;
            // Counts the queued entries over all orders before parsing, so the count afterwards
            // shows whether this reply added anything.
            int prevSize = this.actionData.values().stream().mapToInt(List::size).sum();
            data.lines().forEach(rawData -> {
                // Lines starting with a digit are action entries. DC and RC lines show or hide the
                // disconnected overlay. Any other line is ignored.
                if (Character.isDigit(rawData.charAt(0))) {
                    addData(rawData);
                } else if (rawData.startsWith("DC")) {
                    Platform.runLater(() -> UI.getTabGame().getFieldSceneOverlay().showDisconnectedScreen());
                } else if (rawData.startsWith("RC")) {
                    Platform.runLater(() -> UI.getTabGame().getFieldSceneOverlay().hideDisconnectedScreen());
                }
            });
            // New actions arrived, so the last blocked step is run again to consume them, on the
            // FX thread like the steps of a replay. Otherwise the server is asked again straight away.
            if (this.actionData.values().stream().mapToInt(List::size).sum() != prevSize) {
                Platform.runLater(lastProcess::process);
            } else {
                requestData();
            }
        } else {
            // Example: a retry was scheduled at t=10000 and an empty reply comes at t=11500. The
            // difference 1500 is below 3000, so no second retry is queued.
            if (Instant.now().toEpochMilli() - lastRequest < DATA_REQUEST_PERIOD) {
                return;
            }
            // request data again
            executor.schedule(this::requestData, DATA_REQUEST_PERIOD, TimeUnit.MILLISECONDS);
            // Stamped when the retry is scheduled, not when it fires, so the 3000 ms window starts
            // here.
            lastRequest = Instant.now().toEpochMilli();
        }
    }

    @Override
    public String getNextData(int orderId, RemoveOrderCondition removeCondition) {
        if (!hasFastForwardEnded) {
            return super.getNextData(orderId, removeCondition);
        }
        // In live mode isWaiting records whether this call found nothing. processPicker reads it
        // right after the parent's picker step.
        List<String> list = actionData.get(orderId);
        isWaiting = list == null || list.isEmpty();

        if (list == null) {
            // No list exists yet for this order, so another download is started and the caller
            // gets null.
            requestData();
            return null;
        }

        if (list.isEmpty()) {
            // An empty list starts a download only when no list exists yet for the next order.
            // Otherwise null is returned without a request.
            if (!actionData.containsKey(orderId + 1)) {
                requestData();
            }
            return null;
        }

        // A non-null removeCondition that rejects the first entry leaves it queued and only peeks.
        // Otherwise the entry is consumed.
        return removeCondition != null && !removeCondition.shouldRemove(list.getFirst()) ? list.getFirst() : list.removeFirst();
    }

    private void requestData() {
        // The completed download's contents, collected in outputStream, are handed to
        // onDataReceived on the download thread.
        Path pathTemp = Path.of("downloads/temp/spec/" + gameId + ".replay");
         Thread requestThread = new Thread(() -> {
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
             HTTPFileDownloader downloader = new HTTPFileDownloader(outputStream);
             downloader.setOnDownloadCompleted(() -> onDataReceived(outputStream.toString()));
             try {
                 downloader.download(NetConst.SV_URL_SPECTATE + gameId + ".replay", pathTemp);
             } catch (IOException | InterruptedException ex) {
                 Log.printMessage(ex);
             }
        });
        // A daemon thread, so a pending download does not keep the JVM running.
        requestThread.setDaemon(true);
        requestThread.start();
    }

    @Override
    public void processRequest(int orderId) {
        // Wrapping the parent call lets onDataReceived repeat exactly this step when data for
        // orderId arrives.
        this.lastProcess = () -> super.processRequest(orderId);
        lastProcess.process();
    }

    @Override
    public void processIdle(int orderId) {
        this.lastProcess = () -> super.processIdle(orderId);
        lastProcess.process();
    }

    @Override
    public void processPicker(Picker<?> picker) {
        this.lastProcess = () -> {
            super.processPicker(picker);
            // True only in live mode when the picker's lookup came back empty. forceConfirmWindow
            // reads it for the window that follows.
            isPickerWaiting = hasFastForwardEnded && isWaiting;
        };
        lastProcess.process();
    }

    @Override
    public void forceConfirmWindow(OverlayWindow window) {
        // The window of a picker that still waits (the step before) is confirmed once the picker has its data.
        ProcessWrapper picker = lastProcess;
        this.lastProcess = () -> {
            // If the picker still waits, it is re-run first. When that run finds data,
            // isPickerWaiting turns false and the window is confirmed in the same pass. Otherwise
            // confirmation waits for the next data.
            if (isPickerWaiting) {
                picker.process();
            }
            if (!isPickerWaiting) {
                super.forceConfirmWindow(window);
            }
        };
        lastProcess.process();
    }

    @Override
    public void processEnd() {
        // Only the first call switches to live mode. Later calls do nothing.
        if (hasFastForwardEnded) {
            return;
        }
        this.hasFastForwardEnded = true;
        executor = Executors.newSingleThreadScheduledExecutor();
        Platform.runLater(() -> {
            UI.getTabGame().getFieldSceneOverlay().showGameMessage(null);
            UI.getTabGame().getFieldSceneOverlay().showBlackScreen(false);
            if (isPlayerDisconnected()) {
                UI.getTabGame().getFieldSceneOverlay().showDisconnectedScreen();
            }
        });
        Game.getCurrentGame().getGameSpeedController().setMultiplier(-1);
        Log.printMessage(">>>>>>>>> FAKE END? (preloaded)");
        // Re-runs the step that was running when the cached data ran out, now through the live
        // path, so missing data triggers a download.
        this.lastProcess.process();
    }

    @Override
    public void end() {
        if (executor != null) {
            // shutdownNow also drops a retry that is scheduled but has not run yet.
            executor.shutdownNow();
        }
        super.end();
    }

    @FunctionalInterface
    private interface ProcessWrapper {
        void process();
    }
}
