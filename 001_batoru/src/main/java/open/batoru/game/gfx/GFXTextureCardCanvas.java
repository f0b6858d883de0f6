/*
 * Loads a texture by name and renders it with the given alpha and scale onto a fixed 250 by 349
 * canvas, through UtilTexture, for use as a card overlay.
 */
package open.batoru.game.gfx;

import javafx.scene.image.Image;

import open.batoru.game._3d.UtilTexture;

public class GFXTextureCardCanvas {
	private final Image texture;
	
	public GFXTextureCardCanvas(final String textureName, final double alpha, final double scale) {
		
		final Image image = new Image("file:images/textures/" + textureName + ".png");
		this.texture = UtilTexture.canvas(250, 349, image, alpha, scale);
	}
	
	public Image getTexture() {
		return this.texture;
	}
}
