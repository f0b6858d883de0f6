/*
 * Scatters copies of an outline texture along the borders of one zone, one plane per requested
 * side. Each plane sits at a random spot along its side, either just outside or just inside the
 * edge. The plane is turned so the texture's orientation follows the side and border type, and it
 * gets a random tint. The planes are built once into a group, which attach adds to the player's
 * field and detach removes.
 */
package open.batoru.game.gfx;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import open.batoru.UtilRandom;
import open.batoru.core.Game;
import open.batoru.core.gameplay.GameConst;
import open.batoru.game.FieldData;
import open.batoru.game.Zone;
import open.batoru.game._3d.Group3D;
import open.batoru.game._3d.Plane;
import open.batoru.ui.UI;

public class GFXZoneOutlineDetail extends GFX {
	
	public enum BorderPosition {
		TOP, RIGHT, LEFT, BOTTOM;
	}
	
	public enum BorderType {
		INNER, OUTER;
	}
	
	private final Group3D node;
	private final Image image;
	private final Game.GamePlayerRole rolePlayer;
	
	public GFXZoneOutlineDetail(final Game.GamePlayerRole rolePlayer, final GameConst.CardLocation location, final String textureName) {
		this(rolePlayer, location, textureName, BorderType.OUTER);
	}
	
	public GFXZoneOutlineDetail(final Game.GamePlayerRole rolePlayer, final GameConst.CardLocation location, final String textureName, final BorderType borderType) {
		// Without explicit positions, all four sides get one detail each and the group has no
		// extra Z offset.
		this(rolePlayer, location, textureName, 0, borderType, BorderPosition.TOP, BorderPosition.RIGHT, BorderPosition.LEFT, BorderPosition.BOTTOM);
	}
	
	public GFXZoneOutlineDetail(final Game.GamePlayerRole rolePlayer, final GameConst.CardLocation location, final String textureName, final int offsetZ, final BorderType borderType, final BorderPosition... borderPositions) {
		this.node = new Group3D();
		
		final Zone zone = FieldData.getZoneByLocation(rolePlayer, location);
		if (zone == null) {
			throw new IllegalArgumentException();
		}
		
		this.rolePlayer = rolePlayer;
		this.image = new Image("file:images/textures/gfx/zones/overlay/outline/" + textureName + ".png");
		
		// One plane is made per listed position, so repeating a position adds another randomly
		// placed detail on that side.
		for (final BorderPosition pos : borderPositions) {
			node.getChildren().add(this.createDetail(zone, pos, borderType));
		}
		
		// The offset applies to the whole group, on top of each plane's own Z.
		this.node.setTransZ(offsetZ);
	}
	
	private Plane createDetail(final Zone zone, final BorderPosition pos, final BorderType borderType) {
		final Plane plane = new Plane((int) image.getWidth(), (int) image.getHeight(), image);
		
		double paddingWidth, paddingHeight;
		
		// Half the image size shifts the plane's centre so its edge meets the zone border. A
		// positive padding pushes it outward and a negative one pulls it inside. Example: a zone
		// 300 high and an image 20 high give a TOP centre at zone Y minus 160 for OUTER and minus
		// 140 for INNER.
		if (borderType == BorderType.OUTER) {
			paddingWidth = image.getWidth() / 2d;
			paddingHeight = image.getHeight() / 2d;
		} else {
			paddingWidth = -image.getWidth() / 2d;
			paddingHeight = -image.getHeight() / 2d;
		}
		
		switch (pos) {
		case TOP:
			// The random range keeps the whole image within the zone's width. Example: a zone 200
			// wide with a 40 wide image draws an offset from -80 to 80.
			plane.setTransX(zone.getNode().getTransX() +
					UtilRandom.get(-zone.getWidth() * .5d + image.getWidth() / 2d, zone.getWidth() * .5d - image.getWidth() / 2d));
			plane.setTransY(zone.getNode().getTransY() - zone.getHeight() * .5d - paddingHeight);
			if (borderType == BorderType.INNER) {
				plane.setRotateZ(180d);
			}
			break;
		case RIGHT:
			plane.setTransX(zone.getNode().getTransX() + zone.getWidth() * .5d + paddingWidth);
			plane.setTransY(zone.getNode().getTransY() +
					UtilRandom.get(-zone.getHeight() * .5d + image.getHeight() / 2d, zone.getHeight() * .5d - image.getHeight() / 2d));
			// Each side uses its own rotation, and INNER swaps or adds a turn so the texture faces
			// the opposite way from OUTER.
			plane.setRotateZ((borderType == BorderType.OUTER) ? 90d : 270d);
			break;
		case LEFT:
			plane.setTransX(zone.getNode().getTransX() - zone.getWidth() * .5d - paddingWidth);
			// LEFT and BOTTOM subtract the random offset instead of adding it. The range is
			// symmetric, so the placement spread is the same.
			plane.setTransY(zone.getNode().getTransY() -
					UtilRandom.get(-zone.getHeight() * .5d + image.getHeight() / 2d, zone.getHeight() * .5d - image.getHeight() / 2d));
			plane.setRotateZ((borderType == BorderType.OUTER) ? 270d : 90d);
			break;
		case BOTTOM:
			plane.setTransX(zone.getNode().getTransX() -
					UtilRandom.get(-zone.getWidth() * .5d + image.getWidth() / 2d, zone.getWidth() * .5d - image.getWidth() / 2d));
			plane.setTransY(zone.getNode().getTransY() + zone.getHeight() * .5d + paddingHeight);
			if (borderType == BorderType.OUTER) {
				plane.setRotateZ(180d);
			}
			break;
		}
		
		// Raised 1 unit along Z above the zone's node.
		plane.setTransZ(zone.getNode().getTransZ() + 1d);
		
		// Each detail gets its own random tint, so details differ from one another.
		plane.getMaterial().setDiffuseColor(Color.rgb(
				UtilRandom.get_z(256),
				UtilRandom.get_z(256),
				UtilRandom.get_z(256)));
		// Kept mouse-transparent so the details never block clicks on the zone.
		plane.setMouseTransparent(true);
		
		return plane;
	}
	
	@Override
	public void onAttached() {
		// Added as the last child of the player's field, after the field's existing nodes.
		UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getChildren().addLast(this.node);
	}
	
	@Override
	public void onDetached() {
		UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getChildren().remove(this.node);
	}
}
