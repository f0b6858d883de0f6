/*
 * Draws the user's attention by raising the window and beeping, each gated by a user setting.
 */
package open.batoru.ui;

import java.awt.Toolkit;

import javafx.application.Platform;

import open.batoru.Main;

public class UserAttentionNotifier {

	private static String lastNotifier;

	public static void notifyUser(boolean playSound, UITab sourceTab) {
		notifyUser(playSound, null, sourceTab);
	}

	public static void notifyUser(boolean playSound, String sourceNotifier, UITab sourceTab) {
		// Nothing happens when testPort is positive. Otherwise it runs if the window lacks focus,
		// or if sound is requested and another tab is shown, and the notifier differs from the
		// last one. A null notifier always passes and resets that memory, so "A", null, "A"
		// notifies three times when the other conditions hold.
		if (Main.testPort <= 0 && (!Main.getStage().isFocused() || (UI.getCurrentTab() != sourceTab && playSound)) && (sourceNotifier == null || !sourceNotifier.equals(lastNotifier))) {
			lastNotifier = sourceNotifier;
			// Focus is read again on the FX thread because it may have changed before this runs.
			Platform.runLater(() -> {
				if (!Main.getStage().isFocused() && Main.getSettings().isNotificationWindowFlashEnabled()) {
					Main.getStage().toFront();
				}
				if (playSound && Main.getSettings().isNotificationAlertSoundEnabled()) {
					Toolkit.getDefaultToolkit().beep();
				}
			});
		}
	}

	private UserAttentionNotifier() {
	}

}
