/*
 * Builds a mouse-transparent cylinder, radius 32 and height 4, textured with the cached coin
 * image, so clicks reach objects behind it.
 */
package open.batoru.game._3d;

import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Cylinder;

import open.batoru.Main;

public class Coin3D extends Group3D {
	
	public Coin3D() {
		Cylinder c = new Cylinder(32, 4);
		PhongMaterial material = new PhongMaterial();
		material.setDiffuseMap(Main.getImageCache().getCoinTexture());
		c.setMaterial(material);
		
		setMouseTransparent(true);
		
		getChildren().add(c);
	}
}
