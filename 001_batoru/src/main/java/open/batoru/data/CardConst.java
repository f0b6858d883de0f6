/*
 * Defines the game's fixed vocabularies as nested enums and int flag sets: card types, colors,
 * LRIG types and teams, SIGNI classes with their families and generations, card faces, card flags,
 * use timings and play formats. Every enum that has a label resolves it once, in its constructor,
 * through LanguageParser. Five of them also fill a static map from that localized label back to
 * the constant, so text can be turned back into a constant. Color flags, card flags and use
 * timings are distinct powers of two, with colorless and NONE as 0. Several can therefore be
 * packed into one int with OR and tested with AND.
 */
package open.batoru.data;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.paint.Color;

import open.batoru.parsers.LanguageParser;

/**
 * Only a holder for nested types and constants; the private constructor at the end keeps it from
 * being instantiated.
 */
public final class CardConst {
	
	/* ============================================================
	 * 							CARD TYPES
	 * ============================================================ */
	
	public static enum CardType {
		
		/**
		 * Each argument is a LanguageParser key, but the constructor stores the resolved text, so
		 * getLabel returns the localized name rather than the key string.
		 */
		LRIG      ("CARD_TYPE_LRIG"),
		LRIG_ASSIST("CARD_TYPE_ASSIST_LRIG"),
		SIGNI     ("CARD_TYPE_SIGNI"),
		RESONA    ("CARD_TYPE_RESONA"),
		SPELL     ("CARD_TYPE_SPELL"),
		ARTS      ("CARD_TYPE_ARTS"),
		KEY       ("CARD_TYPE_KEY"),
		PIECE     ("CARD_TYPE_PIECE");
		
		private final String label;
		/**
		 * Keyed by localized label, so it only works with the same language text the constructor
		 * resolved; if two constants resolve to the same text, the later one in values() order
		 * replaces the earlier entry.
		 */
		private static final Map<String, CardType> mapLabels = new HashMap<>();
		
		static {
			// Enum constants are always created before the other static initializers run, and a
			// constructor may not touch this static map, so the map is filled here after every
			// label exists.
			for (CardType type : CardType.values())
				mapLabels.put(type.getLabel(), type);
		}
		
		private CardType(String label) {
			this.label = LanguageParser.getString(label);
		}
		
		public String getLabel() {
			return label;
		}
		
		/**
		 * Exact lookup of the localized text; any string that no constant resolved to, including a
		 * key such as CARD_TYPE_SIGNI itself, gives null.
		 */
		public static CardType getTypeByLabel(String label) {
			return mapLabels.get(label);
		}
		
		/**
		 * RESONA counts as a SIGNI here, so callers treat both the same through this one check.
		 */
		public static boolean isSIGNI(CardDataType dataCardType) {
			return dataCardType.matches(SIGNI, RESONA);
		}
		
		/**
		 * Assist LRIGs are grouped with ordinary LRIGs by this check.
		 */
		public static boolean isLRIG(CardDataType dataCardType) {
			return dataCardType.matches(LRIG, LRIG_ASSIST);
		}
		
		/**
		 * PIECE and KEY are the only two types passed to matches here, so they are the ones
		 * treated as horizontal.
		 */
		public static boolean isCardInHorizontalOrientation(CardDataType dataCardType) {
			return dataCardType.matches(PIECE, KEY);
		}
	}
	
	/* ============================================================
	 * 							COLOR TYPES
	 * ============================================================ */
	
	public static enum CardColor {
		
		/**
		 * Flags are 1, 2, 4, 8 and 16, so a card's colors combine by OR, e.g. RED|BLUE = 6.
		 * COLORLESS is 0 and adds no bit, so any AND test against it alone is 0. The char is a
		 * one-letter code read by getColorByShortLabel.
		 */
		WHITE      (1, "CARD_COLOR_WHITE", 'W'),
		RED        (2, "CARD_COLOR_RED"  , 'R'),
		BLUE       (4, "CARD_COLOR_BLUE" , 'B'),
		GREEN      (8, "CARD_COLOR_GREEN", 'G'),
		BLACK     (16, "CARD_COLOR_BLACK", 'K'),
		COLORLESS  (0, "CARD_COLOR_NONE" , 'X');
		
		private final int flag;
		private final String label;
		private final char shortLabel;
		/**
		 * Keyed by the one-letter codes; any letter not declared, such as a lowercase 'r', gives
		 * null from getColorByShortLabel.
		 */
		private static final Map<Character, CardColor> mapLabelsShort = new HashMap<>();
		private static final Map<String, CardColor> mapLabels = new HashMap<>();
		
		static {
			// One pass fills both maps, so the code map and the label map always hold the same six
			// constants.
			for (CardColor type : CardColor.values()) {
				mapLabels.put(type.getLabel(), type);
				mapLabelsShort.put(type.getShortLabel(), type);
			}
		}
		
		private CardColor(int flag, String label, char shortLabel) {
			this.flag = flag;
			this.label = LanguageParser.getString(label);
			this.shortLabel = shortLabel;
		}
		
		public int getFlag() {
			return flag;
		}
		
		public String getLabel() {
			return label;
		}
		
		public char getShortLabel() {
			return shortLabel;
		}
		
		public static CardColor getColorByLabel(String label) {
			return mapLabels.get(label);
		}
		
		public static CardColor getColorByShortLabel(char shortLabel) {
			return mapLabelsShort.get(shortLabel);
		}
		
		/**
		 * Same as calling getShortLabel on the color, so a null color throws NullPointerException.
		 */
		public static char getShortLabelByColor(CardColor color) {
			return color.getShortLabel();
		}
		
		/**
		 * Picks a hue in degrees on the HSB wheel for each color and passes the caller's
		 * saturation and brightness through; JavaFX requires both in 0..1. WHITE keeps a fifth of
		 * the saturation, e.g. 0.5 becomes 0.1, so it stays pale. COLORLESS reaches the default
		 * branch and becomes a gray at half brightness, e.g. brightness 0.8 gives 0.4.
		 */
		public static Color utilCardColorToJavaFXColor(CardColor color, double saturation, double brightness) {
			final Color result;
			
			// Switching on a null enum throws NullPointerException, so a color is required here.
			switch (color) {
			case WHITE: result = Color.hsb(45   , saturation * 0.2, brightness); break;
			case RED  : result = Color.hsb(0    , saturation      , brightness); break;
			case BLUE : result = Color.hsb(240  , saturation      , brightness); break;
			case GREEN: result = Color.hsb(120  , saturation      , brightness); break;
			case BLACK: result = Color.hsb(300  , saturation      , brightness); break;
			default   : result = Color.hsb(0    , 0               , brightness / 2); break;
			}
			
			return result;
		}
	}
	
	/* ============================================================
	 * 							LRIG TYPES
	 * ============================================================ */
	
	public static enum CardLRIGType {
		
		/**
		 * values() follows this declaration order, which is not strictly alphabetical:
		 * FORECLOSURE_TASK_FORCE comes before EX and WHITE_ROOM is last.
		 */
		NO_LRIG_LIMIT            ("CARD_LRIG_TYPE_NO_LIMIT"),
		AIYAI                    ("CARD_LRIG_TYPE_AIYAI"),
		AKINO                    ("CARD_LRIG_TYPE_AKINO"),
		AKIRA                    ("CARD_LRIG_TYPE_AKIRA"),
		ALFOU                    ("CARD_LRIG_TYPE_ALFOU"),
		ANGE                     ("CARD_LRIG_TYPE_ANGE"),
		ANN                      ("CARD_LRIG_TYPE_ANN"),
		AT                       ("CARD_LRIG_TYPE_AT"),
		AYA                      ("CARD_LRIG_TYPE_AYA"),
		AZAELA                   ("CARD_LRIG_TYPE_AZAELA"),
		AZUSA                    ("CARD_LRIG_TYPE_AZUSA"),
		BANG                     ("CARD_LRIG_TYPE_BANG"),
		CARNIVAL                 ("CARD_LRIG_TYPE_CARNIVAL"),
		CC                       ("CARD_LRIG_TYPE_CC"),
		CHIYORI                  ("CARD_LRIG_TYPE_CHIYORI"),
		DEUS                     ("CARD_LRIG_TYPE_DEUS"),
		DONA                     ("CARD_LRIG_TYPE_DONA"),
		ELDORA                   ("CARD_LRIG_TYPE_ELDORA"),
		EMMA                     ("CARD_LRIG_TYPE_EMMA"),
		FORECLOSURE_TASK_FORCE	 ("CARD_LRIG_TYPE_FORECLOSURE_TASK_FORCE"),
		EX                       ("CARD_LRIG_TYPE_EX"),
		FUTASE                   ("CARD_LRIG_TYPE_FUTASE"),
		GABRIELA                 ("CARD_LRIG_TYPE_GABRIELA"),
		GUZUKO                   ("CARD_LRIG_TYPE_GUZUKO"),
		HAITY                    ("CARD_LRIG_TYPE_HAITY"),
		HANARE                   ("CARD_LRIG_TYPE_HANARE"),
		HANAYO                   ("CARD_LRIG_TYPE_HANAYO"),
		HINA                     ("CARD_LRIG_TYPE_HINA"),
		HIRANA                   ("CARD_LRIG_TYPE_HIRANA"),
		HITOE                    ("CARD_LRIG_TYPE_HITOE"),
		HOSHINO                  ("CARD_LRIG_TYPE_HOSHINO"),
		IONA                     ("CARD_LRIG_TYPE_IONA"),
		LALARU                   ("CARD_LRIG_TYPE_LALARU"),
		LAYLA                    ("CARD_LRIG_TYPE_LAYLA"),
		LION                     ("CARD_LRIG_TYPE_LION"),
		LIZE                     ("CARD_LRIG_TYPE_LIZE"),
		LOV                      ("CARD_LRIG_TYPE_LOV"),
		LOVIT                    ("CARD_LRIG_TYPE_LOVIT"),
		MACHINA                  ("CARD_LRIG_TYPE_MACHINA"),
		MADOKA                   ("CARD_LRIG_TYPE_MADOKA"),
		MAHOMAHO                 ("CARD_LRIG_TYPE_MAHOMAHO"),
		MAKEUP_WORK_CLUB         ("CARD_LRIG_TYPE_MAKEUP_WORK_CLUB"),
		MAMA                     ("CARD_LRIG_TYPE_MAMA"),
		MEL                      ("CARD_LRIG_TYPE_MEL"),
		MICHAELA                 ("CARD_LRIG_TYPE_MICHAELA"),
		MIDORIKO                 ("CARD_LRIG_TYPE_MIDORIKO"),
		MIKOMIKO                 ("CARD_LRIG_TYPE_MIKOMIKO"),
		MILULUN                  ("CARD_LRIG_TYPE_MILULUN"),
		MITO                     ("CARD_LRIG_TYPE_MITO"),
		MIYAKO                   ("CARD_LRIG_TYPE_MIYAKO"),
		MUGEN                    ("CARD_LRIG_TYPE_MUGEN"),
		MUZICA                   ("CARD_LRIG_TYPE_MUZICA"),
		MYU                      ("CARD_LRIG_TYPE_MYU"),
		NANASHI                  ("CARD_LRIG_TYPE_NANASHI"),
		NERU                     ("CARD_LRIG_TYPE_NERU"),
		NIJISANJI                ("CARD_LRIG_TYPE_NIJISANJI"),
		NOVA                     ("CARD_LRIG_TYPE_NOVA"),
		PIRULUK                  ("CARD_LRIG_TYPE_PIRULUK"),
		PREFECT_TEAM             ("CARD_LRIG_TYPE_PREFECT_TEAM"),
		REI                      ("CARD_LRIG_TYPE_REI"),
		REMEMBER                 ("CARD_LRIG_TYPE_REMEMBER"),
		RIL                      ("CARD_LRIG_TYPE_RIL"),
		RUUKO                    ("CARD_LRIG_TYPE_RUUKO"),
		SANGA                    ("CARD_LRIG_TYPE_SANGA"),
		SAORI                    ("CARD_LRIG_TYPE_SAORI"),
		SASHE                    ("CARD_LRIG_TYPE_SASHE"),
		SHIROKO                  ("CARD_LRIG_TYPE_SHIROKO"),
		SHUN                     ("CARD_LRIG_TYPE_SHUN"),
		SOUI                     ("CARD_LRIG_TYPE_SOUI"),
		TAMA                     ("CARD_LRIG_TYPE_TAMA"),
		TAMAGO                   ("CARD_LRIG_TYPE_TAMAGO"),
		TAWIL                    ("CARD_LRIG_TYPE_TAWIL"),
		TOKO                     ("CARD_LRIG_TYPE_TOKO"),
		UMR                      ("CARD_LRIG_TYPE_UMR"),
		URITH                    ("CARD_LRIG_TYPE_URITH"),
		WOLF                     ("CARD_LRIG_TYPE_WOLF"),
		YAMINO                   ("CARD_LRIG_TYPE_YAMINO"),
		YUKARI                   ("CARD_LRIG_TYPE_YUKARI"),
		YUKAYUKA                 ("CARD_LRIG_TYPE_YUKAYUKA"),
		YUKIME                   ("CARD_LRIG_TYPE_YUKIME"),
		YUZUKI                   ("CARD_LRIG_TYPE_YUZUKI"),
		WHITE_ROOM               ("CARD_LRIG_TYPE_WHITE_ROOM");
		
		private final String label;
		/**
		 * Filled in the static block below from the resolved labels; as with CardType, lookups
		 * must use the localized text.
		 */
		private static final Map<String, CardLRIGType> mapLabels = new HashMap<>();
		
		static {
			for (CardLRIGType type : CardLRIGType.values())
				mapLabels.put(type.getLabel(), type);
		}
		
		/**
		 * The parameter carries the LanguageParser key; only the resolved text is kept in label.
		 */
		private CardLRIGType(String title) {
			this.label = LanguageParser.getString(title);
		}
		
		public String getLabel() {
			return label;
		}
		
		/**
		 * Returns null when no LRIG type resolved to this text.
		 */
		public static CardLRIGType getLRIGTypeByLabel(String label) {
			return mapLabels.get(label);
		}
		
	}
	
	/**
	 * Plain constants with no label and no lookup map; name() is their only text form.
	 */
	public enum CardLRIGTeam {
		DREAM_TEAM,
		ANCIENT_SURPRISE,
		SANBAKA,
		NO_LIMIT,
		CARD_JOCKEY,
		UNIVERSE_BEGINNING,
		DIAGRAM,
		DEUS_EX_MACHINA,
		KYURUKYURUN,
		MUGEN_SHOUJO
	}
	
	/* ============================================================
	 * 							CLASS TYPES
	 * ============================================================ */
	
	public static enum CardSIGNIClass {
		
		/**
		 * Each class carries its family, so grouping by family needs no separate table. Many
		 * classes share one family, e.g. GEM, ORE and PLANT are all NATURE, and the three FACTION
		 * classes share FACTION.
		 */
		ANCIENT_WEAPON      ("CARD_SIGNI_CLASS_ANCIENT_WEAPON"   , CardSIGNIClassFamily.MACHINE ),
		ANGEL               ("CARD_SIGNI_CLASS_ANGEL"            , CardSIGNIClassFamily.IMAGE   ),
		APPARITION          ("CARD_SIGNI_CLASS_APPARITION"       , CardSIGNIClassFamily.LIVING  ),
		ARM                 ("CARD_SIGNI_CLASS_ARM"              , CardSIGNIClassFamily.WAR     ),
		ATOM                ("CARD_SIGNI_CLASS_ATOM"             , CardSIGNIClassFamily.NATURE  ),
		BACTERIA            ("CARD_SIGNI_CLASS_BACTERIA"         , CardSIGNIClassFamily.NATURE  ),
		BEAUTIFUL_TECHNIQUE ("CARD_SIGNI_CLASS_BEAUTIFUL_TECHNIQUE", CardSIGNIClassFamily.IMAGE   ),
		BLUE_ARCHIVE        ("CARD_SIGNI_CLASS_BLUE_ARCHIVE"     , CardSIGNIClassFamily.WAR     ),
		COOKING             ("CARD_SIGNI_CLASS_COOKING"          , CardSIGNIClassFamily.MACHINE ),
		DENONBU             ("CARD_SIGNI_CLASS_DENONBU"          , CardSIGNIClassFamily.IMAGE   ),
		DEVIL               ("CARD_SIGNI_CLASS_DEVIL"            , CardSIGNIClassFamily.IMAGE   ),
		DRAGON_BEAST        ("CARD_SIGNI_CLASS_DRAGON_BEAST"     , CardSIGNIClassFamily.LIVING  ),
		EARTH_BEAST         ("CARD_SIGNI_CLASS_EARTH_BEAST"      , CardSIGNIClassFamily.LIVING  ),
		ELECTRIC_MACHINE    ("CARD_SIGNI_CLASS_ELECTRIC_MACHINE" , CardSIGNIClassFamily.MACHINE ),
		GEM                 ("CARD_SIGNI_CLASS_GEM"              , CardSIGNIClassFamily.NATURE  ),
		LABYRINTH           ("CARD_SIGNI_CLASS_LABYRINTH"        , CardSIGNIClassFamily.MACHINE ),
		MISFORTUNE_INSECT   ("CARD_SIGNI_CLASS_MISFORTUNE_INSECT", CardSIGNIClassFamily.LIVING  ),
		ORE                 ("CARD_SIGNI_CLASS_ORE"              , CardSIGNIClassFamily.NATURE  ),
		ORIGIN              ("CARD_SIGNI_CLASS_ORIGIN"           , CardSIGNIClassFamily.ORIGIN  ),
		PLANT               ("CARD_SIGNI_CLASS_PLANT"            , CardSIGNIClassFamily.NATURE  ),
		PLAYGROUND_EQUIPMENT("CARD_SIGNI_CLASS_PLAYGROUND_EQUIPMENT", CardSIGNIClassFamily.WAR ),
		PRIPARA             ("CARD_SIGNI_CLASS_PRIPARA"          , CardSIGNIClassFamily.IMAGE   ),
		RIDING_MACHINE      ("CARD_SIGNI_CLASS_RIDING_MACHINE"   , CardSIGNIClassFamily.MACHINE ),
		SELENE_GIRLS_ACADEMY("CARD_SIGNI_CLASS_SELENE_GIRLS_ACADEMY", CardSIGNIClassFamily.MACHINE),
		SKY_BEAST           ("CARD_SIGNI_CLASS_SKY_BEAST"        , CardSIGNIClassFamily.LIVING  ),
		SPACE               ("CARD_SIGNI_CLASS_SPACE"            , CardSIGNIClassFamily.NATURE  ),
		TRICK               ("CARD_SIGNI_CLASS_TRICK"            , CardSIGNIClassFamily.WAR     ),
		VALOR               ("CARD_SIGNI_CLASS_VALOR"            , CardSIGNIClassFamily.IMAGE   ),
		VENOM_FANG          ("CARD_SIGNI_CLASS_VENOM_FANG"       , CardSIGNIClassFamily.WAR     ),
		VERMILION           ("CARD_SIGNI_CLASS_VERMILION"        , CardSIGNIClassFamily.MACHINE ),
		VIRTUAL             ("CARD_SIGNI_CLASS_VIRTUAL"          , CardSIGNIClassFamily.MACHINE ),
		WATER_BEAST         ("CARD_SIGNI_CLASS_WATER_BEAST"      , CardSIGNIClassFamily.LIVING  ),
		WEAPON              ("CARD_SIGNI_CLASS_WEAPON"           , CardSIGNIClassFamily.WAR     ),
		WISDOM              ("CARD_SIGNI_CLASS_WISDOM"           , CardSIGNIClassFamily.IMAGE   ),
		DEFENSE_FACTION     ("CARD_SIGNI_CLASS_DEFENSE_FACTION"  , CardSIGNIClassFamily.FACTION ),
		STRUGGLE_FACTION    ("CARD_SIGNI_CLASS_STRUGGLE_FACTION" , CardSIGNIClassFamily.FACTION ),
		LIBERATION_FACTION  ("CARD_SIGNI_CLASS_LIBERATION_FACTION", CardSIGNIClassFamily.FACTION);
		
		private final String label;
		/**
		 * Set from the constructor argument; every constant declared above passes a family.
		 */
		private final CardSIGNIClassFamily family;
		private static final Map<String, CardSIGNIClass> mapLabels = new HashMap<>();
		
		static {
			for (CardSIGNIClass type : CardSIGNIClass.values())
				mapLabels.put(type.getLabel(), type);
		}
		
		private CardSIGNIClass(String title, CardSIGNIClassFamily family) {
			this.label = LanguageParser.getString(title);
			this.family = family;
		}
		
		public String getLabel() {
			return label;
		}
		
		/**
		 * Returns the family from the constant's declaration, e.g. VENOM_FANG gives WAR and ORIGIN
		 * gives the ORIGIN family.
		 */
		public CardSIGNIClassFamily getClassFamily() {
			return family;
		}
		
		/**
		 * Returns null when no SIGNI class resolved to this text.
		 */
		public static CardSIGNIClass getSIGNIClassByLabel(String label) {
			return mapLabels.get(label);
		}
	}
	
	/* ============================================================
	 * 							GROUP TYPES
	 * ============================================================ */
	
	public static enum CardSIGNIClassFamily {
		
		/**
		 * Labelled like the classes, but with no map back from label to constant.
		 */
		IMAGE   ("CARD_SIGNI_CLASS_FAMILY_IMAGE"),
		LIVING  ("CARD_SIGNI_CLASS_FAMILY_LIVING"),
		MACHINE ("CARD_SIGNI_CLASS_FAMILY_MACHINE"),
		NATURE  ("CARD_SIGNI_CLASS_FAMILY_NATURE"),
		WAR     ("CARD_SIGNI_CLASS_FAMILY_WAR"),
		ORIGIN  ("CARD_SIGNI_CLASS_FAMILY_ORIGIN"),
		FACTION ("CARD_SIGNI_CLASS_FAMILY_FACTION");
		
		private final String label;
		
		private CardSIGNIClassFamily(String label) {
			this.label = LanguageParser.getString(label);
		}
		
		public String getLabel() {
			return label;
		}
		
	}
	
	/* ============================================================
	 * 						GENERATION TYPES
	 * ============================================================ */
	
	public static enum CardSIGNIClassGeneration {
		
		/**
		 * Resolves localized labels like the families and likewise offers no lookup by label.
		 */
		SPIRIT ("CARD_SIGNI_CLASS_GENERATION_SPIRIT"),
		PERFORMER ("CARD_SIGNI_CLASS_GENERATION_PERFORMER");
		
		private final String label;
		
		private CardSIGNIClassGeneration(String label) {
			this.label = LanguageParser.getString(label);
		}
		
		public String getLabel() {
			return label;
		}
		
	}
	
	/* ============================================================
	 * 						FACE TYPE TYPES
	 * ============================================================ */
	
	public static enum CardFace {
		FRONT, BACK
	}
	
	/* ============================================================
	 * 						CARD FLAG TYPES
	 * ============================================================ */
	
	public static class CardFlag {
		
		/**
		 * Values are meant to be ORed into one int: a card that is both LIFEBURST and CRAFT holds
		 * 1|8 = 9, and (flags & CRAFT) != 0 tests one flag. NONE is 0 and sets no bit.
		 */
		public static final int NONE       = 0; // Nothing. Duh.
		public static final int LIFEBURST  = 1; // Indicates, that the card is a spell whose ability can be activated as Life Burst.
		public static final int GUARD      = 2; // Indicates, that the card is a SIGNI card which can be activated as a Guard ability.
		public static final int TRAP       = 4;
		public static final int CRAFT      = 8; // Indicates, that the card is a card which is eligible for cost reduction because of "Craft" (クラフト)
		public static final int RELAY      = 16; // Indicates, that the card is a card which is eligible for cost reduction because of "Relay" (連携)
		public static final int DISSONA    = 32;
		
	}
	
	/* ============================================================
	 * 						USE TIMING FLAGS
	 * ============================================================ */
	
	public static class UseTiming {
		
		/**
		 * Bit values like CardFlag, e.g. MAIN|ATTACK = 3 for something usable at either timing;
		 * NONE is 0, so it sets no bit.
		 */
		public static final int NONE        = 0;
		public static final int MAIN        = 1;
		public static final int ATTACK      = 2;
		public static final int SPELLCUTIN  = 4;
		
	}
	
	/* ============================================================
	 * 						PLAY FORMAT TYPES
	 * ============================================================ */
	
	public static enum PlayFormat {
		
		/**
		 * id is the numeric code read by getPlayFormatById, label is the localized name used by
		 * the label map, and shortLabel is a fixed lowercase string that is not passed through
		 * LanguageParser.
		 */
		ALLSTAR  (0, "FORMAT_ALLSTAR"  , "allstar" ),
		KEY      (1, "FORMAT_KEY"      , "key"     ),
		DIVA     (2, "FORMAT_DIVA"     , "diva"    ),
		ENGLISH  (3, "FORMAT_ENGLISH"  , "english" ),
		CHINESE  (4, "FORMAT_CHINESE"  , "chinese" );
		
		private final int id;
		private final String label;
		private final String shortLabel;
		/**
		 * Only the localized label is mapped; id and shortLabel have no map.
		 */
		private static final Map<String, PlayFormat> mapLabels = new HashMap<>();
		
		static {
			for (PlayFormat type : PlayFormat.values())
				mapLabels.put(type.getLabel(), type);
		}
		
		private PlayFormat(int id, String label, String shortLabel) {
			this.id = id;
			this.label = LanguageParser.getString(label);
			this.shortLabel = shortLabel;
		}
		
		public int getId() {
			return id;
		}
		
		public String getLabel() {
			return label;
		}
		
		public String getShortLabel() {
			return shortLabel;
		}
		
		public static PlayFormat getPlayFormatByLabel(String label) {
			return mapLabels.get(label);
		}
		
		/**
		 * Linear search over the five formats; an id with no match, e.g. 5 or -1, throws
		 * IllegalArgumentException instead of returning null as the label lookup does.
		 */
		public static PlayFormat getPlayFormatById(int id) {
			return Arrays.stream(PlayFormat.values()).filter(value -> value.getId() == id).findFirst().orElseThrow(IllegalArgumentException::new);
		}
		
	}
	
	private CardConst() {
	}
}
