/*
 * Checks that a FieldZoneSpinner spaces its nodes evenly around the rotation even when they are
 * added after the rotate animation was attached. The JavaFX toolkit is started once for the class,
 * and a toolkit that is already running is accepted. The spinner work runs on the FX thread and
 * hands the nodes back through a future, which the test thread waits on.
 */
package open.batoru.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.util.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import open.batoru.game._3d.Group3D;
import open.batoru.game.animations.AnimationSpinnerRotateCustom;

class FieldZoneSpinnerTest {

	@BeforeAll
	static void startToolkit() {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException ex) {
			// already running
		}
	}

	@Test
	void rotationRespacesNodesAddedAfterTheAnimationWasSet() throws Exception {
		CompletableFuture<Group3D[]> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				FieldZoneSpinner spinner = new FieldZoneSpinner(0, 0);
				AnimationSpinnerRotateCustom ani = new AnimationSpinnerRotateCustom(1000, 100, 0);
				spinner.setRotateAnimation(ani);
				Group3D first = new Group3D(), second = new Group3D();
				spinner.addSpinNode(first);
				spinner.addSpinNode(second);
				// A quarter turn: the nodes, half a turn apart, are at 90 and 270 degrees.
				ani.play();
				// Pausing before the jump keeps the clock still, so the node positions are those
				// of exactly 250 ms; stop then ends the animation without moving them.
				ani.pause();
				ani.jumpTo(Duration.millis(250));
				ani.stop();
				result.complete(new Group3D[]{first, second});
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		// Blocks for at most five seconds; a timeout or a Throwable passed on from the FX block
		// fails the test.
		Group3D[] nodes = result.get(5, TimeUnit.SECONDS);
		// The two nodes are mirrored on X, at 100 and -100, and both have Y 0.
		assertEquals(100, nodes[0].getTransX(), 1e-6);
		assertEquals(0, nodes[0].getTransY(), 1e-6);
		assertEquals(-100, nodes[1].getTransX(), 1e-6);
		assertEquals(0, nodes[1].getTransY(), 1e-6);
	}
}
