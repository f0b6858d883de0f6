package open.batoru;

import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import open.batoru.core.Game;
import open.batoru.replays.ReplayDataParser;
import open.batoru.replays.ReplayStartProcedure;

/**
 * Test helper: starts the real client (Main.start on a new Stage) once per test JVM, from the
 * game folder surefire runs in, and runs code on the FX thread.
 */
public final class ClientStart {
	private static boolean started;

	private ClientStart() {
	}

	/** Starts the client unless it runs already; bounded by onFx's wait. */
	public static synchronized void start() throws Exception {
		if (started) return;
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException ex) {
			// the toolkit runs already (another test started it)
		}
		Platform.setImplicitExit(false);
		// Main.start shows the main window before it returns.
		if (!onFx(() -> {
			new Main().start(new Stage());
			return Main.getStage().isShowing();
		})) throw new IllegalStateException("the main window did not show");
		started = true;
	}

	/** Runs the code on the FX thread and waits (at most 60 s) for its result. */
	public static <T> T onFx(Callable<T> code) throws Exception {
		if (Platform.isFxApplicationThread()) return code.call();
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(code.call());
			} catch (Throwable ex) {
				result.completeExceptionally(ex);
			}
		});
		try {
			return result.get(60, TimeUnit.SECONDS);
		} catch (ExecutionException ex) {
			if (ex.getCause() instanceof Exception e) throw e;
			throw ex;
		}
	}

	/** Starts the client and plays the test replay /replays/name.replay back at speed 0.01. */
	public static void playReplay(String name) throws Exception {
		start();
		Path replay = Files.createTempFile(name, ".replay");
		Files.copy(ClientStart.class.getResourceAsStream("/replays/" + name + ".replay"), replay, StandardCopyOption.REPLACE_EXISTING);
		onFx(() -> {
			ReplayDataParser parser = new ReplayDataParser(replay);
			parser.parse();
			ReplayStartProcedure.play(parser);
			Game.getCurrentGame().getGameSpeedController().setMultiplier(0.01);
			return null;
		});
	}

	/** The order of the action the game's queue processed last, 0 before the first. */
	public static int lastProcessedOrder() {
		return Game.getCurrentGame().getActionQueue().getLastProcessedAction() == null ? 0
				: Game.getCurrentGame().getActionQueue().getLastProcessedAction().getOrderId();
	}

	/** The node and every node under it that is of the type, in tree order. */
	public static <T> List<T> all(Node node, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(node)) found.add(type.cast(node));
		if (node instanceof Parent parent) parent.getChildrenUnmodifiable().forEach(child -> found.addAll(all(child, type)));
		return found;
	}

	/** Checks on the FX thread every 200 ms, for at most the given seconds. */
	public static boolean waitFor(Callable<Boolean> check, int seconds) throws Exception {
		for (int i = 0; i < seconds * 5; i++) {
			if (onFx(check)) {
				return true;
			}
			Thread.sleep(200);
		}
		return false;
	}

	/**
	 * Runs an action that opens a native file dialog (it holds the FX thread until closed) and
	 * answers it as a user would: pastes the text (typing races the dialog's name completion),
	 * then presses Enter. With no window manager, keys go to the window under the pointer once no
	 * window holds the focus, which a shown and hidden stage arranges; the dialog sits over the
	 * screen centre.
	 */
	public static void answerFileDialog(Runnable action, String text) throws Exception {
		onFx(() -> {
			Clipboard.getSystemClipboard().setContent(Map.of(DataFormat.PLAIN_TEXT, text));
			Stage focusTaker = new Stage();
			focusTaker.setScene(new Scene(new Pane(), 1, 1));
			focusTaker.show();
			focusTaker.hide();
			return null;
		});
		Platform.runLater(action);
		Robot robot = new Robot();
		robot.mouseMove(Toolkit.getDefaultToolkit().getScreenSize().width / 2, Toolkit.getDefaultToolkit().getScreenSize().height / 2);
		robot.delay(3000);
		if (!text.isEmpty()) {
			robot.keyPress(KeyEvent.VK_CONTROL);
			robot.keyPress(KeyEvent.VK_V);
			robot.keyRelease(KeyEvent.VK_V);
			robot.keyRelease(KeyEvent.VK_CONTROL);
			robot.delay(1000);
		}
		robot.keyPress(KeyEvent.VK_ENTER);
		robot.keyRelease(KeyEvent.VK_ENTER);
		onFx(() -> null); // returns once the dialog has closed
	}
}
