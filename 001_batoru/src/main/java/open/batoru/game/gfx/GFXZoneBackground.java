/*
 * Draws a tinted square or rectangular texture behind one zone of a player's field. The plane is
 * built once in the constructor and positioned on the zone's node. Attaching inserts it into the
 * player's field and detaching removes it.
 */
package open.batoru.game.gfx;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldData;
import open.batoru.game.Zone;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Plane;
import open.batoru.ui.UI;

public class GFXZoneBackground extends GFX {

	private final Game.GamePlayerRole rolePlayer;
	private final Group3D node;
	
	public GFXZoneBackground(final Game.GamePlayerRole rolePlayer, final GameConst.CardLocation location, final String textureName, final double scale, final int[] colorsRGB) {		
		this(rolePlayer, location, textureName, scale, scale, colorsRGB);
	}
	
	public GFXZoneBackground(final Game.GamePlayerRole rolePlayer, final GameConst.CardLocation location, final String textureName, final double scaleX, final double scaleY, final int[] colorsRGB) {
		this.node = new Group3D();

		final Zone zone = FieldData.getZoneByLocation(rolePlayer, location);
		if (zone == null) {
			// Construction fails fast when the role and location name no zone, so a bad location
			// never reaches attach.
			throw new IllegalArgumentException();
		}
		
		this.rolePlayer = rolePlayer;
		// Example: for a 100 by 140 zone with scaleX 1.5 and scaleY 0.5, the side is 140, giving a
		// plane of 210 by 70.
		int dimension = Math.max(zone.getWidth(), zone.getHeight());
		
		//Scale the larger zone side by the given factors.
		final Plane plane = new Plane((int) (dimension * scaleX), (int) (dimension * scaleY), new Image("file:images/textures/gfx/zones/" + textureName + ".png"));
		plane.getMaterial().setDiffuseColor(Color.rgb(colorsRGB[0], colorsRGB[1], colorsRGB[2]));
		this.node.getChildren().add(plane);
		// The group copies the zone node's translation and sits 2 units further along Z than the
		// zone.
		this.node.setTranslate(zone.getNode());
		this.node.setTransZ(zone.getNode().getTransZ() + 2d);
	}
	
	@Override
	public void onAttached() {
		// Inserted as the first child of the player's field, ahead of nodes already there.
		UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(this.rolePlayer).getChildren().addFirst(this.node);
	}
	
	@Override
	public void onDetached() {
		UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getChildren().remove(this.node);
	}
}
