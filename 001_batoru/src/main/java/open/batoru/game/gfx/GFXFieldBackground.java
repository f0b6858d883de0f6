/*
 * Places a textured, tinted plane in a player's field background at a fixed size and origin while
 * attached.
 */
package open.batoru.game.gfx;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.game._3d.Plane;
import open.batoru.ui.UI;

@Deprecated
public class GFXFieldBackground extends GFX {
	private final Image texture;
	private final int width, height, originX, originY;
	private final Game.GamePlayerRole rolePlayer;
	private final int[] colorRGB;
	
	private Plane plane;
	
	public GFXFieldBackground(final Game.GamePlayerRole rolePlayer, final String textureName, final int width, final int height, final int originX, final int originY) {
		// Defaults to a full-white tint, which leaves the texture colors unchanged.
		this(rolePlayer, textureName, width, height, originX, originY, new int[]{255, 255, 255});
	}
	
	public GFXFieldBackground(final Game.GamePlayerRole rolePlayer, final String textureName, final int width, final int height, final int originX, final int originY, final int[] colorRGB) {
		this.rolePlayer = rolePlayer;
		
		this.texture = new Image("file:images/textures/gfx/zones/" + textureName + ".png");
		this.width = width;
		this.height = height;
		this.originX = originX;
		this.originY = originY;
		this.colorRGB = colorRGB;
	}
	
	@Override
	public void onAttached() {
		// A new plane is built on every attach and kept in this field. Detach removes only the
		// most recently attached plane, so attach and detach are expected to alternate.
		this.plane = new Plane(width, height, texture);
		this.plane.getMaterial().setDiffuseColor(Color.rgb(colorRGB[0], colorRGB[1], colorRGB[2]));
		// Mouse-transparent so the overlay never catches clicks meant for the field beneath it.
		this.plane.setMouseTransparent(true);
		this.plane.setTranslateX(originX);
		this.plane.setTranslateY(originY);
		// The plane is set 2 units back in Z from its translated position.
		this.plane.setTransZ(-2d);
		
		UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(this.rolePlayer).getFieldBackground().getChildren().add(this.plane);
	}
	
	@Override
	public void onDetached() {
		UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(this.rolePlayer).getFieldBackground().getChildren().remove(this.plane);
	}
}
