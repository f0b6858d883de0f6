/*
 * Builds the overlay texture layers drawn on card meshes and hands them out by TextureType. Most
 * layers are created once in the static block and kept in an EnumMap, so getTexture returns the
 * same shared TextureLayer instance on every call for those types. DISABLED is the exception: it
 * is built fresh on each call from the given card's current diffuse map, converted to grayscale.
 * Each factory pairs one material slot with one priority: self-illumination images get EFFECT
 * priority, while diffuse images and flat diffuse colours get RULE priority.
 */
package open.batoru.game._3d;

import java.util.EnumMap;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

/**
 * Helper class for managing texture layers.
 * Provides dynamic texture generation based on layer type and priority.
 */
public final class UtilTextureLayer {

	/**
	 * These images load from paths relative to the working directory when the class initialises,
	 * which happens before the static block below reads them.
	 */
	private static final Image IMAGE_FROZEN = new Image("file:images/textures/zones/overlay/card/frozen.png");
	private static final Image IMAGE_AWAKENED = new Image("file:images/textures/zones/overlay/card/awakened.png");
	private static final Image IMAGE_CANTATK = new Image("file:images/textures/zones/overlay/card/cantatk.png");
	private static final Image IMAGE_LANCER = new Image("file:images/textures/zones/overlay/card/lancer.png");
	private static final Image IMAGE_SLANCER = new Image("file:images/textures/zones/overlay/card/slancer.png");
	private static final Image IMAGE_SHOOT = new Image("file:images/textures/zones/overlay/card/shoot.png");
	private static final Image IMAGE_MULTIENER = new Image("file:images/textures/zones/overlay/card/multiener.png");
	private static final Image IMAGE_TANABATA = new Image("file:images/textures/zones/overlay/card/tanabata.png");

	/**
	 * Each constant carries an alias that becomes the name of the TextureLayer built for it.
	 */
	public enum TextureType {
		FROZEN("frozen"),
		DISABLED("disabled"),
		AWAKENED("awakened"),
		CANTATK("cantatk"),
		LANCER("lancer"),
		SLANCER("slancer"),
		SHOOT("shoot"),
		MULTIENER("mutliener"),
		TANABATA("tanabata"),
		SHADOW("shadow"),
		SELECTED("selected");

		private final String alias;

		TextureType(String alias) {
			this.alias = alias;
		}

		public String getAlias() {
			return alias;
		}
	}

	/**
	 * Filled only by the static block. Every type except DISABLED has an entry, because DISABLED
	 * depends on a specific card.
	 */
	private static final Map<TextureType, TextureLayer> textures = new EnumMap<>(TextureType.class);

	static {
		textures.put(TextureType.FROZEN, selfIlluminationEffectTexture(TextureType.FROZEN, IMAGE_FROZEN));
		textures.put(TextureType.AWAKENED, selfIlluminationEffectTexture(TextureType.AWAKENED, IMAGE_AWAKENED));
		textures.put(TextureType.CANTATK, selfIlluminationEffectTexture(TextureType.CANTATK, IMAGE_CANTATK));
		textures.put(TextureType.LANCER, selfIlluminationEffectTexture(TextureType.LANCER, IMAGE_LANCER));
		textures.put(TextureType.SLANCER, selfIlluminationEffectTexture(TextureType.SLANCER, IMAGE_SLANCER));
		textures.put(TextureType.MULTIENER, selfIlluminationEffectTexture(TextureType.MULTIENER, IMAGE_MULTIENER));
		textures.put(TextureType.SHOOT, diffuseMapRuleTexture(TextureType.SHOOT, IMAGE_SHOOT));
		textures.put(TextureType.TANABATA, diffuseMapRuleTexture(TextureType.TANABATA, IMAGE_TANABATA));
		textures.put(TextureType.SHADOW, diffuseColorRuleTexture(TextureType.SHADOW, Color.DIMGREY));
		textures.put(TextureType.SELECTED, diffuseColorRuleTexture(TextureType.SELECTED, Color.GREY));
	}

	/**
	 * For DISABLED, the first varargs element must be a Card3D, otherwise an
	 * IllegalArgumentException is thrown, and any further args are ignored. For every other type,
	 * args is not read at all and the shared prebuilt layer is returned.
	 */
	public static TextureLayer getTexture(TextureType textureType, Object... args) {
		if (textureType == TextureType.DISABLED) {
			if (args.length > 0 && args[0] instanceof Card3D) {
				return disabledTexture((Card3D) args[0]);
			}
			throw new IllegalArgumentException("Card3D object is required for DISABLED texture");
		} else
			return textures.get(textureType);
	}

	/**
	 * Reads the card face's diffuse map at call time, so the grey copy matches whatever texture
	 * the card shows at that moment.
	 */
	private static TextureLayer disabledTexture(Card3D card3d) {
		final var layer = new TextureLayer(TextureType.DISABLED.getAlias(), TextureLayer.LayerPriority.RULE);
		layer.setDiffuseMap(UtilTexture.grayscale(card3d.getCardMeshFace().getMaterial().getDiffuseMap()));
		return layer;
	}

	private static TextureLayer diffuseMapRuleTexture(TextureType textureType, Image image) {
		final var layer = new TextureLayer(textureType.getAlias(), TextureLayer.LayerPriority.RULE);
		layer.setDiffuseMap(image);
		return layer;
	}

	private static TextureLayer selfIlluminationEffectTexture(TextureType textureType, Image image) {
		final var layer = new TextureLayer(textureType.getAlias(), TextureLayer.LayerPriority.EFFECT);
		layer.setSelfIlluminationMap(image);
		return layer;
	}

	private static TextureLayer diffuseColorRuleTexture(TextureType textureType, Color color) {
		final var layer = new TextureLayer(textureType.getAlias(), TextureLayer.LayerPriority.RULE);
		layer.setDiffuseColor(color);
		return layer;
	}

	private UtilTextureLayer() {}
}
