/*
 * Holds shared look-and-feel constants: resource paths, ready-made Background and Border objects,
 * and pixel sizes for cards at several scales. The Style objects are created when Style is first
 * used. JavaFX Background and Border are immutable, so one instance can be set on many nodes.
 */
package open.batoru.ui;

import javafx.scene.image.Image;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;

public final class UIConst {

	public static class Font {

		/**
		 * A file URL without a leading folder, so it is resolved against the working directory.
		 */
		public static final String SYMBOLA_PATH = "file:fonts/Symbola-12.ttf";

	}

	public static class Style {

		/**
		 * Null radii and insets give square corners and a fill that covers the whole region.
		 */
		public static final Background BACKGROUND_DEFAULT = new Background(new BackgroundFill(Color.web("#c6c6c6"), null, null));
		public static final Background BACKGROUND_HOVER = new Background(new BackgroundFill(Color.web("#a6a6a6"), null, null));
		public static final Background BACKGROUND_HOVER_LIGHT = new Background(new BackgroundFill(Color.web("#eee"), null, null));
		public static final Background BACKGROUND_MID = new Background(new BackgroundFill(Color.web("#ccc"), null, null));
		public static final Background BACKGROUND_BLACK = new Background(new BackgroundFill(Color.BLACK, null, null));
		/**
		 * Black at 0.9 opacity. The other Color.color fills here use 0.1 black, 0.2 white and 0.5
		 * black, so content behind them stays visible.
		 */
		public static final Background BACKGROUND_BLACK_SCREEN = new Background(new BackgroundFill(Color.color(0, 0, 0, 0.9), null, null));
		public static final Background BACKGROUND_TRANSPARENT = new Background(new BackgroundFill(Color.TRANSPARENT, null, null));
		public static final Background BACKGROUND_TRANSPARENT_OVERLAY = new Background(new BackgroundFill(Color.color(0, 0, 0, 0.1), null, null));
		public static final Background BACKGROUND_TRANSPARENT_OVERLAY_MESSAGE = new Background(new BackgroundFill(Color.color(1, 1, 1, 0.2), null, null));
		public static final Background BACKGROUND_WHITE = new Background(new BackgroundFill(Color.WHITE, null, null));
		public static final Background BACKGROUND_SILVER = new Background(new BackgroundFill(Color.SILVER, null, null));
		public static final Background BACKGROUND_GREY = new Background(new BackgroundFill(Color.GREY, null, null));
		public static final Background BACKGROUND_KHAKI = new Background(new BackgroundFill(Color.KHAKI, null, null));
		/**
		 * The image is loaded once, from a path relative to the working directory, when Style is
		 * first initialised. Both the contain and cover flags are set, so the image is scaled to
		 * the region rather than drawn at its pixel size.
		 */
		public static final Background BACKGROUND_GAME_FIELD = new Background(new BackgroundImage(new Image("file:images/background.png"), BackgroundRepeat.NO_REPEAT, BackgroundRepeat.NO_REPEAT, BackgroundPosition.DEFAULT, new BackgroundSize(BackgroundSize.AUTO, BackgroundSize.AUTO, false, false, true, true)));
		public static final Background BACKGROUND_GREEN = new Background(new BackgroundFill(Color.LIMEGREEN, null, null));
		public static final Background BACKGROUND_SKYBLUE = new Background(new BackgroundFill(Color.SKYBLUE, null, null));
		public static final Background BACKGROUND_GREEN_LIGHT = new Background(new BackgroundFill(Color.LIGHTGREEN, null, null));
		public static final Background BACKGROUND_RED = new Background(new BackgroundFill(Color.LIGHTCORAL, null, null));
		public static final Background BACKGROUND_RED_LIGHT = new Background(new BackgroundFill(Color.PINK, null, null));
		public static final Background BACKGROUND_RED_DEEP = new Background(new BackgroundFill(Color.RED, null, null));
		public static final Background BACKGROUND_BLUE_LIGHT = new Background(new BackgroundFill(Color.DODGERBLUE, null, null));

		public static final Background BACKGROUND_OVERLAY = new Background(new BackgroundFill(Color.color(0, 0, 0, 0.5), null, null));
		/**
		 * Proportional coordinates from (0,0) to (1,0) run the gradient left to right across the
		 * region's width, from fully transparent to light green.
		 */
		public static final Background BACKGROUND_OVERLAY_SIDE_GRADIENT = new Background(new BackgroundFill(new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE, new Stop(0, Color.TRANSPARENT), new Stop(1, Color.LIGHTGREEN)), null, null));

		public static final Background BACKGROUND_ABILITY_ENTER = new Background(new BackgroundFill(Color.web("#2254a2"), null, null));
		public static final Background BACKGROUND_ABILITY_ACTION = new Background(new BackgroundFill(Color.web("#24983c"), null, null));
		public static final Background BACKGROUND_ABILITY_AUTO = new Background(new BackgroundFill(Color.web("#e1b622"), null, null));

		/**
		 * BorderStroke.THIN gives a one-pixel line on every side.
		 */
		public static final Border BORDER_LIGHT = new Border(new BorderStroke(Color.web("#ccc"), BorderStrokeStyle.SOLID, null, BorderStroke.THIN));
		public static final Border BORDER_SILVER = new Border(new BorderStroke(Color.SILVER, BorderStrokeStyle.SOLID, null, BorderStroke.THIN));
		public static final Border BORDER_KHAKI = new Border(new BorderStroke(Color.KHAKI, BorderStrokeStyle.SOLID, null, BorderStroke.THIN));
		public static final Border BORDER_LIGHTGREEN = new Border(new BorderStroke(Color.LIGHTGREEN, BorderStrokeStyle.SOLID, null, BorderStroke.THIN));

		/**
		 * BorderWidths takes top, right, bottom and left, so this draws 4-pixel lines on the left
		 * and right edges only.
		 */
		public static final Border BORDER_OVERLAY = new Border(new BorderStroke(Color.GREY, BorderStrokeStyle.SOLID, null, new BorderWidths(0, 4, 0, 4)));
		/**
		 * Only the bottom edge gets a 1-pixel line.
		 */
		public static final Border BORDER_GAME_LOG_ENTRY = new Border(new BorderStroke(Color.WHITE, BorderStrokeStyle.SOLID, null, new BorderWidths(0, 0, 1, 0)));

	}

	/**
	 * Full-size card dimensions. The scaled sizes below keep roughly the same 250:349 proportion,
	 * e.g. 175/250 = 0.70 and 244/349 ≈ 0.70.
	 */
	public static final int ORIGINAL_CARD_WIDTH = 250;
	public static final int ORIGINAL_CARD_HEIGHT = 349;
	public static final int ORIGINAL_CARD_BORDER_RADIUS = 24;

	// masks for watermark alpha
	public static final int WATERMARK_MASK_WIDTH_START = 19;
	/**
	 * The span from 19 to 230 is 211 pixels wide and the span from 147 to 201 is 54 pixels tall.
	 * Both lie inside the 250 by 349 card.
	 */
	public static final int WATERMARK_MASK_WIDTH_END = 230;
	public static final int WATERMARK_MASK_HEIGHT_START = 147;
	public static final int WATERMARK_MASK_HEIGHT_END = 201;
	/**
	 * The spans here are swapped: 54 wide (97 to 151) by 211 tall (69 to 280). This makes it the
	 * first mask turned a quarter turn about nearly the same centre, near (124, 174).
	 */
	public static final int WATERMARK_HORIZONTAL_MASK_WIDTH_START = 97;
	public static final int WATERMARK_HORIZONTAL_MASK_WIDTH_END = 151;
	public static final int WATERMARK_HORIZONTAL_MASK_HEIGHT_START = 69;
	public static final int WATERMARK_HORIZONTAL_MASK_HEIGHT_END = 280;

	/**
	 * 175 by 244 is 0.7 of full size in each direction. The radius 21 is not scaled by that
	 * factor, since 24 × 0.7 would be about 17.
	 */
	public static final int PREVIEW_CARD_WIDTH = 175;
	public static final int PREVIEW_CARD_HEIGHT = 244;
	public static final int PREVIEW_CARD_BORDER_RADIUS = 21;
	public static final int PREVIEW_TEXT_CHARLIMIT = 22;

	/**
	 * About a quarter of full size: 63/250 = 0.252 and 87/349 ≈ 0.249.
	 */
	public static final int CARD_WIDTH = 63;
	public static final int CARD_HEIGHT = 87;
	public static final int CARD_BORDER_RADIUS = 9;

	/**
	 * 0.4 of full size: 100/250 = 0.4 and 140/349 ≈ 0.401.
	 */
	public static final int BUILDER_CARD_WIDTH = 100;
	public static final int BUILDER_CARD_HEIGHT = 140;
	public static final int BUILDER_CARD_BORDER_RADIUS = 11;

	/**
	 * Half of full size: 125/250 = 0.5 and 175/349 ≈ 0.501.
	 */
	public static final int HAND_CARD_WIDTH = 125;
	public static final int HAND_CARD_HEIGHT = 175;
	public static final int HAND_CARD_BORDER_RADIUS = 15;

	/**
	 * The private constructor keeps this constants holder from being instantiated.
	 */
	private UIConst() {
	}

}
