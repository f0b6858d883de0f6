/*
 * Loads and holds the images the client draws. Icons, textures, card backs and masks are read once
 * when an instance is built, while card faces are loaded on demand into a static cache shared by
 * all instances. Color and zone textures that fail to load are replaced by the bundled error
 * image, and an unreadable card face is replaced by a card back. Faces whose mask type is not
 * IGNORE have a sample-text watermark divided out using a mask image. Paths come in two styles:
 * getIconPath builds them from the directory holding the code, while the rest are relative
 * "file:images/..." URLs resolved against the working directory.
 */
package open.batoru;

import java.io.File;
import java.net.URISyntaxException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import open.batoru.core.Deck;
import open.batoru.core.gameplay.pickers.TargetFilter.TargetHint;
import open.batoru.data.Card;
import open.batoru.data.CardConst.CardColor;
import open.batoru.data.CardConst.CardType;
import open.batoru.data.CardConst.PlayFormat;
import open.batoru.data.CardDataImageSet.MaskType;
import open.batoru.data.CardLoader;
import open.batoru.game.FieldZone.ZoneType;
import open.batoru.game.FieldZoneNumbers.NumberTexture;
import open.batoru.game._3d.UtilTexture;
import open.batoru.parsers.RestrictedCardsParser.RestrictType;

public final class ImageCache {
	/**
	 * Keyed by image set name. Because it is a WeakHashMap, an entry can be dropped once its key
	 * string is no longer strongly reachable, after which getCardImage reads the file again.
	 * Failed loads are stored too, as a card back, so a missing file is not retried while its
	 * entry lives.
	 */
	private static final Map<String, Image> cacheCardImages = new WeakHashMap<>();

	private final Map<CardColor, Image> cacheColorIcons = new EnumMap<>(CardColor.class);
	private final Map<CardColor, Image> cacheColorZeroIcons = new EnumMap<>(CardColor.class);
	private final Map<ZoneType, Image> cacheZoneTextures = new EnumMap<>(ZoneType.class);
	private final Map<CardColor, Image> cacheColorTextures = new EnumMap<>(CardColor.class);
	private final Map<CardColor, Image> cacheColorTexturesGrayscale = new EnumMap<>(CardColor.class);
	private final Map<TargetHint, Image> cacheBorderTextures = new EnumMap<>(TargetHint.class);
	private final Map<PlayFormat, Image> cachePlayFormatIcons = new HashMap<>();
	private final Map<PlayFormat, Image> cachePlayFormatImages = new HashMap<>();

	/**
	 * Indices 0 to 9 hold the gradient digits 0 to 9, and indices 10 to 19 hold the outline digits
	 * 0 to 9; getDigitTextureImage adds 10 to select the outline set.
	 */
	private final Image[] cacheDigitTextures = new Image[20];

	/**
	 * Read from the classpath rather than the images folder. It is the fallback for color and zone
	 * textures and for digits outside 0 to 9.
	 */
	private final Image imageError = new Image(getClass().getResource("/images/_error.png").toExternalForm());
	private final Image imageSpinner = new Image(getClass().getResource("/images/spinner.png").toExternalForm());

	/**
	 * Absolute images folder next to the code location, set once in the constructor and used by
	 * getIconPath and getImagesPath.
	 */
	private final String pathImages;

	private final Image textureCoin = new Image("file:images/textures/coin.png");
	private final Image textureFieldBackground = new Image("file:images/textures/zones/field_background.png");
	private final Image textureDigitInfinite = new Image("file:images/textures/digits/gradient/infinity.png");

	private final Image iconCoin;
	private final Image iconGuard;
	private final Image iconLifeBurst;
	private final Image iconBond;
	private final Image iconCostKey;

	private final Image iconUIGood = new Image("file:images/icons/ui/good.png");
	private final Image iconUIBad = new Image("file:images/icons/ui/bad.png");

	private final Image iconRestrictTwo = new Image("file:images/icons/restrict/two.png");
	private final Image iconRestrictOne = new Image("file:images/icons/restrict/one.png");
	private final Image iconRestrictDisabled = new Image("file:images/icons/restrict/disabled.png");
	private final Image iconRestrictToken = new Image("file:images/icons/restrict/token.png");
	private final Image iconRestrictSimultaneous = new Image("file:images/icons/restrict/simultaneous.png");
	private final Image iconRestrictSpecial = new Image("file:images/icons/restrict/special.png");
	private final Image iconRestrictDiva = new Image("file:images/icons/restrict/diva.png");
	private final Image iconRestrictUnreleased = new Image("file:images/icons/restrict/unreleased.png");
	private final Image iconRestrictWarn = new Image("file:images/icons/restrict/warning.png");

	/**
	 * When UtilFools.IS_FOOLS_DAY is set, both card backs come from classpath resources instead of
	 * the images folder; the flag is read once, when the instance is built.
	 */
	private final Image cardBackMain = UtilFools.IS_FOOLS_DAY ? new Image(getClass().getResource("/images/BACK_MAIN2.jpg").toExternalForm()) : new Image("file:images/BACK_MAIN.jpg");
	private final Image cardBackLRIG = UtilFools.IS_FOOLS_DAY ? new Image(getClass().getResource("/images/BACK_LRIG2.jpg").toExternalForm()) : new Image("file:images/BACK_LRIG.jpg");
	private final Image cardKey = new Image("file:images/BACK_KEY.jpg");

	/* mask of the sample text watermark on card images */
	private final Image maskSampleText = new Image("file:images/masks/SAMPLE.png");
	/* rotated variant */
	private final Image maskSampleTextRotated = new Image("file:images/masks/SAMPLE_ROTATED.png");

	public ImageCache() {
		String cachePath = "";

		try {
			// Takes the location of the jar or class directory holding this class and keeps its
			// parent directory. For example, a jar at /opt/game/app.jar gives /opt/game, so
			// pathImages becomes /opt/game/images. On URISyntaxException cachePath stays empty and
			// pathImages becomes /images.
			cachePath = new File(ImageCache.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).getParentFile().getPath();
		} catch (URISyntaxException ex) {
			System.err.println(ex.getMessage());
		}
		pathImages = cachePath + "/images";

		// Each play format gets a small icon and a full image named after its short label. Neither
		// is checked with isError, so a missing file leaves an image in error state in the map.
		for (PlayFormat playFormat : PlayFormat.values()) {
			cachePlayFormatIcons.put(playFormat, new Image(getIconPath("formats/" + playFormat.getShortLabel() + "_small")));
			cachePlayFormatImages.put(playFormat, new Image(getIconPath("formats/" + playFormat.getShortLabel())));
		}

		iconCoin = new Image(getIconPath("coin"));
		iconGuard = new Image(getIconPath("guard"));
		iconLifeBurst = new Image(getIconPath("lifeburst"));
		iconBond = new Image(getIconPath("bond"));
		// Unlike the four icons above, this path is relative to the working directory, not to
		// pathImages.
		iconCostKey = new Image("file:images/icons/cost_key.png");

		// load icons and textures for card colors //
		for(CardColor cardColor : CardColor.values()) {
			// Each color resolves three files from its lower-cased enum name. Every failed load is
			// replaced by imageError, so all three maps end up with an entry for every CardColor.
			String colorName = cardColor.toString().toLowerCase();

			Image iconColor = new Image("file:images/icons/colors/" + colorName + ".png");
			cacheColorIcons.put(cardColor, !iconColor.isError() ? iconColor : imageError);

			iconColor = new Image("file:images/icons/colors/" + colorName + "0.png");
			cacheColorZeroIcons.put(cardColor, !iconColor.isError() ? iconColor : imageError);

			iconColor = new Image("file:images/textures/colors/" + colorName + ".png");
			cacheColorTextures.put(cardColor, !iconColor.isError() ? iconColor : imageError);

			// At this point iconColor holds the color texture, so the grayscale copy is built from
			// that texture. It is built only when the texture loaded; otherwise the error image is
			// stored unconverted.
			cacheColorTexturesGrayscale.put(cardColor, !iconColor.isError() ? UtilTexture.grayscale(iconColor) : imageError);
		}

		// load zone textures //
		for(ZoneType zoneType : ZoneType.values()) {
			Image zoneTexture = new Image("file:images/textures/zones/zone_" + zoneType.toString().toLowerCase() + ".png");
			cacheZoneTextures.put(zoneType, !zoneTexture.isError() ? zoneTexture : imageError);
		}

		// load number textures //
		for(int i = 0; i <= 9; i++) cacheDigitTextures[i] = new Image("file:images/textures/digits/gradient/" + i + ".png");
		// Together with the previous loop this fills all 20 slots. Neither loop checks isError, so
		// a missing digit file stays in the array as an image in error state.
		for(int i = 10; i <= 19; i++) cacheDigitTextures[i] = new Image("file:images/textures/digits/outline/" + (i - 10) + ".png");

		// load border textures //
		for(TargetHint targetHint : TargetHint.values()) {
			// Each file is named by the hint's border icon, and no error fallback is applied here.
			cacheBorderTextures.put(targetHint, new Image("file:images/textures/border/" + targetHint.getBorderIcon() + ".png"));
		}
	}

	public String getImagesPath() {
		return pathImages;
	}

	/**
	 * Example: getIconPath("coin") gives "file:" + pathImages + "/icons/coin.png".
	 */
	public String getIconPath(String iconName) {
		return "file:" + pathImages + "/icons/" + iconName + ".png";
	}

	public Image getColorIcon(CardColor color) {
		return cacheColorIcons.get(color);
	}

	public Image getColorZeroIcon(CardColor color) {
		return cacheColorZeroIcons.get(color);
	}

	/**
	 * Only the four listed types have an icon; any other RestrictType returns null, so callers
	 * must handle a null result.
	 */
	public Image getBanlistRestrictIcon(RestrictType restrictType) {
		switch(restrictType) {
			case TWO: return iconRestrictTwo;
			case ONE: return iconRestrictOne;
			case DISABLED: return iconRestrictDisabled;
			case TOKEN: return iconRestrictToken;
			default: return null;
		}
	}

	public Image getBanlistRestrictSimultaneousIcon() {
		return iconRestrictSimultaneous;
	}

	public Image getSpecialRestrictIcon() {
		return iconRestrictSpecial;
	}

	public Image getDivaRestrictIcon() {
		return iconRestrictDiva;
	}

	public Image getUnreleasedRestrictIcon() {
		return iconRestrictUnreleased;
	}

	public Image getWarnIcon() {
		return iconRestrictWarn;
	}

	public Image getPlayFormatIcon(PlayFormat playFormat) {
		return cachePlayFormatIcons.get(playFormat);
	}

	public Image getPlayFormatImage(PlayFormat playFormat) {
		return cachePlayFormatImages.get(playFormat);
	}

	public Image getCoinIcon() {
		return iconCoin;
	}

	public Image getGuardIcon() {
		return iconGuard;
	}

	public Image getLifeBurstIcon() {
		return iconLifeBurst;
	}

	public Image getBondIcon() {
		return iconBond;
	}

	public Image getKeyCostIcon() {
		return iconCostKey;
	}

	public Image getGoodIcon() {
		return iconUIGood;
	}

	public Image getBadIcon() {
		return iconUIBad;
	}

	public Image getMainCardBackImage() {
		return cardBackMain;
	}

	public Image getLRIGCardBackImage() {
		return cardBackLRIG;
	}

	public Image getKeyCardImage() {
		return cardKey;
	}

	public Image getSampleTextMaskImage() {
		return maskSampleText;
	}

	public Image getSampleTextMaskImageRotated() {
		return maskSampleTextRotated;
	}

	public Image getZoneTextureImage(ZoneType zoneType) {
		return cacheZoneTextures.get(zoneType);
	}

	public Image getColorTexture(CardColor color) {
		return cacheColorTextures.get(color);
	}

	public Image getColorTextureGrayscale(CardColor color) {
		return cacheColorTexturesGrayscale.get(color);
	}

	public Image getCoinTexture() {
		return textureCoin;
	}

	public Image getFieldBackgroundTexture() {
		return textureFieldBackground;
	}

	public Image getDigitTextureImage(int digit, NumberTexture textureType) {
		// Example: digit 7 with GRADIENT maps to index 7, and with any other texture type to index
		// 17. A digit outside 0 to 9 returns the error image instead of indexing the array.
		return digit >= 0 && digit <= 9 ? cacheDigitTextures[digit + (textureType == NumberTexture.GRADIENT ? 0 : 10)] : imageError;
	}

	public Image getDigitInfiniteTextureImage() {
		return textureDigitInfinite;
	}

	public Image getBorderTextureImage(TargetHint hintTargetType) {
		return cacheBorderTextures.get(hintTargetType);
	}

	public Image getErrorImage() {
		return imageError;
	}

	public Image getSpinnerImage() {
		return imageSpinner;
	}

	/**
	 * Returns the face image for an image set name, loading and caching it on first use. A null or
	 * empty name returns the main card back without touching the cache.
	 */
	public Image getCardImage(String imageSet) {
		if (imageSet == null || imageSet.isEmpty()) {
			return cardBackMain;
		}

		// For double-faced UR sets, the shortened name is used for the file path, the cache key
		// and the later mask lookup alike.
		if (CardLoader.getImageSetMaskType(imageSet) == MaskType.DOUBLE_FACED_UR) {
			// drop the leading character of the image set name //
			imageSet = imageSet.substring(1);
		}

		Image cachedEntry = cacheCardImages.get(imageSet);
		if (cachedEntry == null) {
			Image cardImage = new Image("file:images/cards/" + imageSet + ".jpg");
			Image cachedCardImage;

			if (cardImage.isError()) {
				// For a missing or unreadable file, a card back is shown instead: the main back
				// for a known main-deck card, and the LRIG back otherwise, including when no card
				// matches the image set.
				Card cardObject = CardLoader.getCardByImageSet(imageSet);
				cachedCardImage = cardObject != null && Deck.isMainDeckCard(cardObject) ? getMainCardBackImage() : getLRIGCardBackImage();
			} else {
				// The mask type is looked up again with the possibly shortened name, so a
				// double-faced set is masked according to the trimmed name's type.
				MaskType maskType = CardLoader.getImageSetMaskType(imageSet);

				// IGNORE keeps the file as loaded. Every other mask type goes through watermark
				// suppression, which returns a writable copy when the size matches.
				cachedCardImage = switch (maskType) {
					case IGNORE -> cardImage;
					default -> getSuppressedWatermarkCardImage(imageSet, cardImage, maskType);
				};
			}

			cacheCardImages.put(imageSet, cachedCardImage);
			return cachedCardImage;
		} else {
			return cachedEntry;
		}
	}

	/**
	 * Works only on 250x349 images. It copies the pixels into a WritableImage and, inside a fixed
	 * inclusive rectangle, divides each colour channel by the mask's channel wherever the mask is
	 * not fully transparent. Images of any other size get a warning and are returned unchanged.
	 */
	private Image getSuppressedWatermarkCardImage(String imageSet, Image cardImage, MaskType maskType) {
		if (cardImage.getWidth() == 250 && cardImage.getHeight() == 349) {
			Card cardObject = CardLoader.getCardByImageSet(imageSet);
			WritableImage imageNew = new WritableImage(cardImage.getPixelReader(), 250, 349);
			PixelReader readerMask;
			final int x1, x2, y1, y2;

			// Horizontal card types and VERTICAL masks use the rotated mask. Its rectangle covers
			// columns 97 to 151 and rows 69 to 280 (55 by 212 pixels), which is the upright
			// rectangle's 212 by 55 area turned on its side.
			if (CardType.isCardInHorizontalOrientation(cardObject.getType()) || maskType == MaskType.VERTICAL) {
				// Masks are taken from the application-wide cache returned by
				// Main.getImageCache(), not from this instance. Mask pixels are read at the card's
				// own coordinates, so each mask must cover its rectangle in card space.
				readerMask = Main.getImageCache().getSampleTextMaskImageRotated().getPixelReader();
				x1 = 97;
				x2 = 151;
				y1 = 69;
				y2 = 280;
			} else {
				readerMask = Main.getImageCache().getSampleTextMaskImage().getPixelReader();
				x1 = 19;
				x2 = 230;
				y1 = 147;
				y2 = 201;
			}

			// Reads and writes go to the same copy; each pixel is visited once and read before it
			// is written, so no pixel is divided twice.
			PixelReader reader = imageNew.getPixelReader();
			PixelWriter writer = imageNew.getPixelWriter();

			for (int x = x1; x <= x2; x++) {
				for (int y = y1; y <= y2; y++) {
					Color colMask = readerMask.getColor(x, y);
					if (colMask.getOpacity() > 0) {
						Color col = reader.getColor(x, y);
						// Example: a red of 0.4 under a mask red of 0.8 becomes 0.5, while 0.9 /
						// 0.6 = 1.5 is clamped to 1. Color.color builds a fully opaque result.
						double r = Math.min(1, col.getRed() / colMask.getRed());
						double g = Math.min(1, col.getGreen() / colMask.getGreen());
						double b = Math.min(1, col.getBlue() / colMask.getBlue());
						writer.setColor(x, y, Color.color(r, g, b));
					}
				}
			}

			return imageNew;
		} else {
			System.err.println("Warning: Wrong dimensions for card image " + imageSet + "! Watermark suppression skipped.");
			return cardImage;
		}
	}
}
