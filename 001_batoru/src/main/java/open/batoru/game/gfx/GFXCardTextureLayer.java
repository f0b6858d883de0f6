/*
 * Overlays a texture layer on a card's 3D mesh face while attached, and removes that same layer
 * instance on detach.
 */
package open.batoru.game.gfx;

import javafx.scene.image.Image;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.game._3d.TextureLayer;

public class GFXCardTextureLayer extends GFX {
	private final CardIndex cardIndex;
	private final TextureLayer layer;
	
	public GFXCardTextureLayer(final CardIndex cardIndex, final String textureName) {
		this.cardIndex = cardIndex;
		
		// The texture name chooses a file under the card overlay folder. That variant uses EFFECT
		// priority, and the canvas variant uses RULE priority.
		Image image = new Image("file:images/textures/gfx/zones/overlay/card/" + textureName + ".png");
		this.layer = new TextureLayer("GFX", TextureLayer.LayerPriority.EFFECT);
		layer.setDiffuseMap(image);
	}
	
	public GFXCardTextureLayer(final CardIndex cardIndex, final GFXTextureCardCanvas textureCanvas) {
		this.cardIndex = cardIndex;
		
		this.layer = new TextureLayer("GFX", TextureLayer.LayerPriority.RULE);
		layer.setDiffuseMap(textureCanvas.getTexture());
	}
	
	@Override
	public void onAttached() {
		cardIndex.getSourceCard3D().getCardMeshFace().addTextureLayer(layer);
	}
	
	@Override
	public void onDetached() {
		cardIndex.getSourceCard3D().getCardMeshFace().removeTextureLayer(layer);
	}
}
