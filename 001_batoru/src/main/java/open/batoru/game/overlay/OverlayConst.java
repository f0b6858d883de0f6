/*
 * Holds shared pixel sizes for the overlay's card preview, windows and flash effects, plus the
 * localized labels for the common window buttons. The labels are read from LanguageParser once,
 * when the class is first loaded.
 */
package open.batoru.game.overlay;

import open.batoru.parsers.LanguageParser;

public class OverlayConst {

	public static final int OVERLAY_CARD_PREVIEW_WIDTH = 250;
	public static final int OVERLAY_WINDOW_WIDTH = 700;
	
	/**
	 * 700 - 40 = 660 px.
	 */
	public static final int OVERLAY_WINDOW_CONTENT_WIDTH = OVERLAY_WINDOW_WIDTH - 40;
	public static final int OVERLAY_WINDOW_BUTTON_WIDTH = 200;
	
	public static final double OVERLAY_WINDOW_CARD_WIDTH = 44.099999999999994;
	public static final double OVERLAY_WINDOW_CARD_HEIGHT = 60.9;
	public static final double OVERLAY_WINDOW_CARD_BORDER_RADIUS = 6.3;
	
	/**
	 * Kept equal to the preview width, 250 px.
	 */
	public static final int OVERLAY_FLASH_CARD_WIDTH = OVERLAY_CARD_PREVIEW_WIDTH;
	public static final int OVERLAY_FLASH_CARD_HEIGHT = 349;
	public static final int OVERLAY_FLASH_CARD_BORDER_RADIUS = 26;
	public static final int OVERLAY_FLASH_GROW_SEPARATOR_HEIGHT = 60;
	
	public static final int OVERLAY_FLASH_EFFECT_SEPARATOR_ANGLE = -54;
	public static final int OVERLAY_FLASH_EFFECT_SEPARATOR_SIZE = 80;
	
	public static final int OVERLAY_ALERT_HOLDTIME_DEFAULT = 200;
	public static final int OVERLAY_ALERT_HOLDTIME_IMPORTANT = 600;
	
	public static final String BUTTON_TEXT_CONFIRM = LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CONFIRM");
	public static final String BUTTON_TEXT_SKIP = LanguageParser.getString("UI_GAME_WINDOW_BUTTON_SKIP");
	public static final String BUTTON_TEXT_CLOSE = LanguageParser.getString("UI_GAME_WINDOW_BUTTON_CLOSE");
	
	/**
	 * Private so that the class serves only as a holder for constants.
	 */
	private OverlayConst() {}
}
