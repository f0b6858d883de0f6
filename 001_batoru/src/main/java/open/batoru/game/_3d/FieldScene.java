/*
 * Assembles the 3D field view: one root group holds an ambient light, the field camera and the
 * game field, drawn through that camera by a depth-buffered, antialiased 600 by 600 subscene.
 */
package open.batoru.game._3d;

import javafx.scene.AmbientLight;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;

import open.batoru.game.GameField;

public class FieldScene {
	
	private final Group3D world = new Group3D();
	private final SubScene scene;
	private final FieldCamera fieldCamera = new FieldCamera();
	private final GameField field = new GameField();
	
	public FieldScene() {
		scene = new SubScene(world, 600, 600, true, SceneAntialiasing.BALANCED);
		// Unmanaged, so parent layout neither resizes nor positions the subscene; its owner must
		// size it.
		scene.setManaged(false);
		
		world.getChildren().addAll(new AmbientLight(), fieldCamera, field);		
		scene.setCamera(fieldCamera.getCamera());
	}
	
	/** For camera testing only. */
	@Deprecated
	public void installCameraTestControls(Scene scene) {
		// Bracket keys widen or narrow the field of view by 5 degrees per press; other keys do
		// nothing.
		scene.setOnKeyPressed(e -> {
			switch(e.getCode()) {
				case OPEN_BRACKET -> {
					fieldCamera.getCamera().setFieldOfView(fieldCamera.getCamera().getFieldOfView() + 5);
				}
				case CLOSE_BRACKET -> {
					fieldCamera.getCamera().setFieldOfView(fieldCamera.getCamera().getFieldOfView() - 5);
				}
				default -> {
				}
			}
		});
	}
	
	public Group3D getWorld() {
		return world;
	}
	
	public SubScene getScene() {
		return scene;
	}
	
	public GameField getGameField() {
		return field;
	}
}
