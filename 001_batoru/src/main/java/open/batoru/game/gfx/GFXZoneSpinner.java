/*
 * Shows one or more nodes rotating over a field zone through a FieldZoneSpinner, which is built in
 * the constructor with the rotation animation it will play. Attaching adds the spinner to the
 * player's field and then starts rotation. Detaching stops its animations before removing it. The
 * nested classes build the nodes to spin: a sphere with an optional glow, or a flat textured
 * plane.
 */
package open.batoru.game.gfx;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Sphere;

import open.batoru.Main;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldData;
import open.batoru.game.FieldZoneSpinner;
import open.batoru.game.Zone;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Plane;
import open.batoru.game.animations.AnimationSpinnerRotate;
import open.batoru.ui.UI;

public class GFXZoneSpinner extends GFX {
	private final FieldZoneSpinner spinner;
	private final Game.GamePlayerRole rolePlayer;
	
	public GFXZoneSpinner(final Game.GamePlayerRole rolePlayer, final GameConst.CardLocation location, final AnimationSpinnerRotate aniRotate, final Group3D... spinNodes) {
		final Zone zone = FieldData.getZoneByLocation(rolePlayer, location);
		if (zone == null) {
			// Construction fails fast when the role and location name no zone.
			throw new IllegalArgumentException();
		}
		
		this.rolePlayer = rolePlayer;
		
		this.spinner = new FieldZoneSpinner(zone, spinNodes);
		this.spinner.setRotateAnimation(aniRotate);
	}
	
	@Override
	public void onAttached() {
		UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getChildren().add(this.spinner);
		
		// Rotation starts only after the spinner is in the scene.
		this.spinner.startRotation();
	}
	
	@Override
	public void onDetached() {
		// Animations are stopped before removal, so nothing keeps running on a detached node.
		this.spinner.stopAnimations();
		
		UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getChildren().remove(this.spinner);
	}
	
	/**
	 * A sphere with an optional glow plane. A null color array keeps the default materials.
	 */
	public static class GFXSphericalSpinnerObject extends Group3D {
		public GFXSphericalSpinnerObject(final int radius, final int glowRadius, final int divisions) {
			this(radius, glowRadius, divisions, null);
		}
		
		public GFXSphericalSpinnerObject(final int radius, final int glowRadius, final int divisions, final int[] colorsRGB) {
			final Sphere sphere = new Sphere(radius, divisions);
			if (colorsRGB != null) {
				sphere.setMaterial(new PhongMaterial(Color.rgb(colorsRGB[0], colorsRGB[1], colorsRGB[2])));
			}
			this.getChildren().add(sphere);
			
			// The glow is added only when its radius is larger than the sphere's. Example: radius
			// 10 and glowRadius 30 give a glow plane built with size 60.
			if (glowRadius > radius) {
				final Plane glow = new Plane(glowRadius * 2, Main.getImageCache().getFieldBackgroundTexture());
				// The glow plane is tilted 30 degrees about X.
				glow.setRotateX(30d);
				if (colorsRGB != null) {
					glow.getMaterial().setDiffuseColor(Color.rgb(colorsRGB[0], colorsRGB[1], colorsRGB[2]));
				}
				this.getChildren().add(glow);
			}
		}
	}
	
	public static class GFXFlatSpinnerObject extends Group3D {
		public GFXFlatSpinnerObject(final String textureName) {
			this(textureName, null);
		}
		
		/**
		 * The plane takes its size from the image's pixel size. The texture is read from the gfx
		 * folder, and a null color array leaves the material untinted.
		 */
		public GFXFlatSpinnerObject(final String textureName, final int[] colorsRGB) {
			final Image image = new Image("file:images/textures/gfx/" + textureName + ".png");
			final Plane plane = new Plane((int) image.getWidth(), (int) image.getHeight(), image);
			if (colorsRGB != null) {
				plane.getMaterial().setDiffuseColor(Color.rgb(colorsRGB[0], colorsRGB[1], colorsRGB[2]));
			}
			this.getChildren().add(plane);
		}
	}
}
