package open.batoru;

import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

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
