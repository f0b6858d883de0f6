/*
 * Shared layout constants for the 3D game field: card size, camera placement, field colors, zone
 * offsets and sizes, and how many items a zone fits. The class only holds static constants and
 * cannot be instantiated.
 */
package open.batoru.game;

import javafx.scene.paint.Color;

public final class FieldConst {
	
	// card size , spacing
	
	public static final int FIELD_CARD_WIDTH = 250;
	/**
	 * Cards are 250 by 349 units, and FIELD_CARD_THICKNESS sets their depth.
	 */
	public static final int FIELD_CARD_HEIGHT = 349;
	public static final double FIELD_CARD_THICKNESS = 4.0;
	
	// camera
	public static final int FIELD_3D_CAMERA_FOV = 65;
	/**
	 * The near clip (100) must stay below the far clip (4096), or nothing would lie between them.
	 */
	public static final int FIELD_3D_CAMERA_NEARCLIP = 100;
	public static final int FIELD_3D_CAMERA_FARCLIP = 4096;
	/**
	 * The camera sits at a negative distance, on the opposite side of the origin from positive Z
	 * values such as the background's +10.
	 */
	public static final int FIELD_3D_CAMERA_DISTANCE = -2100;
	public static final int FIELD_3D_CAMERA_YAWOFFSET = 30;
	public static final int FIELD_3D_CAMERA_XOFFSET = 750;
	public static final int FIELD_3D_CAMERA_YOFFSET = 1200;
	public static final int FIELD_3D_CAMERA_ZOFFSET = -10;
	
	// shared 3d
	public static final int FIELD_3D_GFX_FAR_Z = 2000;
	
	// field colors
	public static final Color FIELD_COLOR_DEFAULT = Color.WHITE;
	/**
	 * Three shades from light to dark: white, then 194 gray, then 80 gray.
	 */
	public static final Color FIELD_COLOR_DIMMED = Color.rgb(194, 194, 194);
	public static final Color FIELD_COLOR_DARK = Color.rgb(80, 80, 80);
	
	// field zones offsets
	public static final int FIELD_XOFFSET = 400;
	public static final int FIELD_TOP_PLAYER_YOFFSET = 700;
	/**
	 * The bottom player's field is offset 500 units further in Y than the top player's (1200 minus
	 * 700).
	 */
	public static final int FIELD_BOTTOM_PLAYER_YOFFSET = 1200;
	public static final int FIELD_ZONE_HSPACING = 90;
	public static final int FIELD_ZONE_VSPACING = 160;
	
	public static final int FIELD_ZONE_DECK_BOTTOM_NUMBERS_XOFFSET = -120;
	/**
	 * The deck and trash number offsets are separate constants per zone and side, so each can be
	 * tuned alone.
	 */
	public static final int FIELD_ZONE_DECK_BOTTOM_NUMBERS_YOFFSET = +255;
	
	public static final int FIELD_ZONE_DECK_TOP_NUMBERS_XOFFSET = -130;
	public static final int FIELD_ZONE_DECK_TOP_NUMBERS_YOFFSET = +250;
	
	public static final int FIELD_ZONE_TRASH_TOP_NUMBERS_XOFFSET = -220;
	public static final int FIELD_ZONE_TRASH_TOP_NUMBERS_YOFFSET = -180;
	
	public static final int FIELD_ZONE_NUMBERS_WIDTH = 45;
	public static final int FIELD_ZONE_NUMBERS_HEIGHT = 64;
	public static final int FIELD_ZONE_NUMBERS_SPACING = 5;
	public static final int FIELD_ZONE_NUMBERS_YOFFSET = 185;
	
	public static final int FIELD_ZONE_ARROW_WIDTH = 64;
	public static final int FIELD_ZONE_ARROW_HEIGHT = 34;
	public static final int FIELD_ZONE_ARROW_YOFFSET = -235;
	
	/**
	 * This width equals FIELD_CARD_HEIGHT numerically, but it is a separate constant; changing one
	 * does not change the other.
	 */
	public static final int FIELD_CARD_ZONE_WIDTH = 349;
	public static final int FIELD_CARD_ZONE_HEIGHT = 450;
	
	public static final int FIELD_SIGNI_ZONE_CARD_YOFFSET = -24;
	public static final int FIELD_LRIG_ASSIST_ZONE_CARD_YOFFSET = 14;
	
	public static final int FIELD_KEY_ZONE_WIDTH = 395;
	public static final int FIELD_KEY_ZONE_HEIGHT = 450;
	
	public static final int FIELD_LIFECLOTH_ZONE_WIDTH = 1054;
	public static final int FIELD_LIFECLOTH_ZONE_HEIGHT = 269;
	
	public static final int FIELD_ENER_ZONE_WIDTH = 369;
	public static final int FIELD_ENER_ZONE_HEIGHT = 973;
	
	public static final int FIELD_HAND_ZOFFSET = -160;
	/**
	 * Fit limits for the life cloth zone (7), the ener zone (9) and the hand (7).
	 */
	public static final int FIELD_ZONE_LIFECLOTH_MAX_FIT = 7;
	public static final int FIELD_ZONE_ENER_MAX_FIT = 9;
	public static final int FIELD_HAND_MAX_FIT = 7;
	public static final int FIELD_ZONE_LRIG_COIN_ZOFFSET = -64;
	public static final int FIELD_ZONE_ENER_OFFSET_ORIGIN = -350;
	public static final int FIELD_ZONE_LIFECLOTH_OFFSET_ORIGIN = -340;
	public static final double FIELD_ZONE_ENER_COLORCOST_SIZE_RATIO = 0.83;
	public static final int FIELD_ZONE_BARRIER_INDICATOR_SIZE = 75;
	public static final int FIELD_ZONE_UNDERTYPE_INDICATOR_SIZE = 48;
	public static final int FIELD_ZONE_UNDERTYPE_INDICATOR_PADDING = 8;
	
	
	/**
	 * The private constructor keeps this class from being instantiated.
	 */
	private FieldConst() {
	}
	
}
