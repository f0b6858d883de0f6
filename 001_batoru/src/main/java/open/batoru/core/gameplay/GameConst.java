/*
 * Holds the fixed numbers and lookup enums that the gameplay code shares: deck and hand limits,
 * card zones, game phases, event kinds, and bit flags for card state, attacks and cards stacked
 * with other cards. CardLocation ties each zone to a short text label and groups zones into field,
 * deck, public and private sets. SIGNIZonePosition maps the three SIGNI slots to numeric ids and
 * back to their CardLocation. Several enums read display text from LanguageParser or load images
 * in their constructors, so that work happens once, when each enum class is first initialized.
 */
package open.batoru.core.gameplay;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.parsers.LanguageParser;

public final class GameConst {
	public static final int DECK_CARDLIMIT_MAIN = 40;
	public static final int DECK_CARDLIMIT_LRIG = 10;
	public static final int DECK_CARDLIMIT_LRIG_DIVA = 12;

	public static final int DECK_CARDLIMIT_LIFEBURST = 20;
	public static final int DECK_CARDLIMIT_PIECE_TEAM = 1;
	public static final int DECK_DUPLICATE_MAX_MAIN = 4;
	public static final int DECK_DUPLICATE_MAX_LRIG = 1;

	public static final int GAME_LIFECLOTH_START = 7;
	public static final int GAME_HAND_START = 5;
	public static final int GAME_HAND_MAX = 6;

	public static final int GAME_HAND_TURNDRAW_FIRST = 1;
	public static final int GAME_HAND_TURNDRAW = 2;

	public static final int GAME_REFRESH_MAX_TURN = 2;
	public static final int GAME_MAX_LEVEL = 5;
	public static final int GAME_MAX_COINS = 5;
	public static final int GAME_MAX_SIGNI_ON_FIELD = 4;

	public static final int ANI_PSEUDO_REVEAL_DELAY = 300;

	public static final int ROOM_MAX_DESCRIPTION_LEN = 32;
	public static final int ROOM_MAX_PASSWORD_LEN = 12;

	/**
	 * Every zone a card can be in, each with a short label distinct from all the others, so the
	 * label can act as a compact text key that getLocationByShortLabel turns back into the
	 * constant.
	 */
	public enum CardLocation {
		DECK_MAIN("D"),
		DECK_LRIG("DL"),

		TRASH("T"),
		TRASH_LRIG("TL"),

		HAND("H"),
		ENER("E"),
		CHECK_ZONE("CZ"),
		LIFE_CLOTH("LC"),

		LRIG("L"),
		LRIG_KEY("K"),
		LRIG_ASSIST_LEFT("LL"),
		LRIG_ASSIST_RIGHT("LR"),

		SIGNI_LEFT("SL"),
		SIGNI_CENTER("SC"),
		SIGNI_RIGHT("SR"),
		CHEER("C"),

		REVEALED("R"),
		LOOKED("O"),
		BEAT("B"),
		EXCLUDED("X");

		private final String shortLabel;
		/**
		 * Filled by the static block, which runs after all constants have been built, so values()
		 * is complete; because every label is distinct, no entry overwrites another.
		 */
		private static final Map<String, CardLocation> mapLabelsShort = new HashMap<>();

		static {
			for (CardLocation location : CardLocation.values()) {
				mapLabelsShort.put(location.getShortLabel(), location);
			}
		}

		CardLocation(String shortLabel) {
			this.shortLabel = shortLabel;
		}

		public String getShortLabel() {
			return this.shortLabel;
		}

		/**
		 * Returns null for a label that matches no constant, and also for null.
		 */
		public static CardLocation getLocationByShortLabel(String label) {
			return CardLocation.mapLabelsShort.get(label);
		}

		/**
		 * CHEER counts as a SIGNI zone here, even though the left, right and opposite helpers
		 * below return null for it.
		 */
		public static boolean isSIGNI(CardLocation location) {
			return location == SIGNI_LEFT || location == SIGNI_CENTER ||
					location == SIGNI_RIGHT || location == CHEER;
		}

		public static boolean isLRIG(CardLocation location) {
			return location == LRIG || location == LRIG_ASSIST_LEFT || location == LRIG_ASSIST_RIGHT;
		}

		/**
		 * Field zones are the check zone, the key, every LRIG and assist zone, and every SIGNI
		 * zone including CHEER; hand, energy, trash, both decks and life cloth are off the field.
		 */
		public static boolean isOnField(CardLocation location) {
			return location == CHECK_ZONE || isLRIG(location) || location == LRIG_KEY || isSIGNI(location);
		}

		/**
		 * Trash piles count as decks here, so both trash locations answer true just like the two
		 * decks.
		 */
		public static boolean isDeck(CardLocation location) {
			return location == DECK_MAIN || location == DECK_LRIG || location == TRASH || location == TRASH_LRIG;
		}

		/**
		 * isPublic and isPlayerPrivate do not split every zone between them: DECK_MAIN,
		 * LIFE_CLOTH, BEAT and EXCLUDED return false from both.
		 */
		public static boolean isPublic(CardLocation location) {
			return isOnField(location) || location == ENER || location == TRASH || location == TRASH_LRIG || location == REVEALED;
		}

		public static boolean isPlayerPrivate(CardLocation location) {
			return location == HAND || location == DECK_LRIG || location == LOOKED;
		}

		/**
		 * Left and right swap and the center maps to itself, so applying this twice gives back the
		 * starting slot; CHEER and non-SIGNI zones give null, and a null argument throws
		 * NullPointerException from the switch.
		 */
		public static CardLocation getOppositeSIGNILocation(CardLocation location) {
			return switch (location) {
				case SIGNI_LEFT -> SIGNI_RIGHT;
				case SIGNI_CENTER -> SIGNI_CENTER;
				case SIGNI_RIGHT -> SIGNI_LEFT;
				default -> null;
			};
		}

		/**
		 * Steps one slot left; SIGNI_LEFT is already the edge, so it yields null, as do all
		 * non-SIGNI zones, and getRightSIGNILocation mirrors this with SIGNI_RIGHT as its edge.
		 */
		public static CardLocation getLeftSIGNILocation(CardLocation location) {
			return switch (location) {
				case SIGNI_CENTER -> SIGNI_LEFT;
				case SIGNI_RIGHT -> SIGNI_CENTER;
				default -> null;
			};
		}

		public static CardLocation getRightSIGNILocation(CardLocation location) {
			return switch (location) {
				case SIGNI_LEFT -> SIGNI_CENTER;
				case SIGNI_CENTER -> SIGNI_RIGHT;
				default -> null;
			};
		}

		/**
		 * The switch has no default and compiles only because every constant has a case, so a new
		 * CardLocation needs an icon here; several zones share one icon, such as both decks and
		 * both trashes.
		 */
		public static String getIconByLocation(CardLocation location) {
			return switch (location) {
				case DECK_MAIN, DECK_LRIG -> "\uD83D\uDCDA";
				case TRASH, TRASH_LRIG -> "\uD83D\uDDD1";
				case HAND -> "\u270B";
				case ENER -> "\uD83D\uDDF2";
				case CHECK_ZONE -> "\u2714";
				case LIFE_CLOTH -> "\uD83D\uDDA4";
				case LRIG -> "\uD83D\uDC83";
				case LRIG_KEY -> "\uD83D\uDD11";
				case LRIG_ASSIST_LEFT -> "\u269E\uD83D\uDC6F";
				case LRIG_ASSIST_RIGHT -> "\uD83D\uDC6F\u269F";
				case SIGNI_LEFT -> "\uD83C\uDC62\uD83C\uDC63\uD83C\uDC63";
				case SIGNI_CENTER -> "\uD83C\uDC63\uD83C\uDC62\uD83C\uDC63";
				case SIGNI_RIGHT -> "\uD83C\uDC63\uD83C\uDC63\uD83C\uDC62";
				case CHEER -> "\uD83D\uDCE3";
				case REVEALED, LOOKED -> "\uD83D\uDC41";
				case BEAT -> "\uD83C\uDFB6";
				case EXCLUDED -> "\uD83D\uDEAB";
			};
		}
	}

	public enum GamePhase {
		UP("UI_GAME_PHASE_UP"),
		DRAW("UI_GAME_PHASE_DRAW"),
		ENER("UI_GAME_PHASE_ENER"),
		GROW("UI_GAME_PHASE_GROW"),
		MAIN("UI_GAME_PHASE_MAIN"),
		ATTACK_PRE("UI_GAME_PHASE_ATTACK_PREATK"),
		ATTACK_DEF("UI_GAME_PHASE_ATTACK_DEF"),
		ATTACK_SIGNI("UI_GAME_PHASE_ATTACK_SIGNI"),
		ATTACK_LRIG("UI_GAME_PHASE_ATTACK_LRIG"),
		END("UI_GAME_PHASE_END");

		private final String longLabel;
		private final String label;

		/**
		 * The short and long texts are looked up with the key and the key plus _LONG, once, when
		 * the enum is first used, so they keep whatever LanguageParser returned at that moment.
		 */
		GamePhase(String label) {
			this.longLabel = LanguageParser.getString(label + "_LONG");
			this.label = LanguageParser.getString(label);
		}

		public String getLongLabel() {
			return this.longLabel;
		}

		public String getLabel() {
			return this.label;
		}

		/**
		 * Only the four attack steps count; UP through MAIN and END return false.
		 */
		public static boolean isAttackPhase(GamePhase phase) {
			return phase == ATTACK_PRE || phase == ATTACK_DEF || phase == ATTACK_SIGNI || phase == ATTACK_LRIG;
		}
	}

	public enum GameEventId {
		ABILITY,
		ABILITY_ACTION,
		ABILITY_DELAYED,

		ENTER,
		GROW,
		ATTACK,
		ATTACK_BATTLE,
		BANISH,
		TRASH,
		FREEZE,

		DRAW,
		DISCARD,
		ENER,
		CRUSH,
		DAMAGE,
		GUARD,
		REVEAL,
		MOVE,
		MOVE_UNDER,
		PLACE,
		RISE,
		EXCEED,
		POWER_CHANGED,
		LIFE_CLOTH,
		ATTACH,
		TARGET,
		ABILITY_GAIN,

		USE_SPELL,
		USE_ARTS,
		USE_PIECE,
		PHASE_START,
		PHASE_END,
		REFRESH,
		TRANSFORM,

		COIN
	}

	/**
	 * Single-bit values meant to be ORed into one int per card and tested with (state & FLAG) !=
	 * 0; NONE, zero, means no bits are set.
	 */
	public static class CardStateFlag {
		public static final int NONE = 0;

		public static final int HAS_LIFEBURST = 1;
		public static final int CAN_GUARD = 1 << 1;
		public static final int HAS_TRAP = 1 << 2;

		public static final int IS_CRAFT = 1 << 3;
		public static final int IS_RELAY = 1 << 4;
		public static final int IS_DISSONA = 1 << 5;

		public static final int IGNORE_LIFEBURST = 1 << 6;
		public static final int SKIP_LIFEBURST_COSTS = 1 << 7;

		public static final int KILL_ME = 1 << 8;
		public static final int STOLEN = 1 << 9;
		public static final int ENTERED_FIELD_ATONCE = 1 << 10;
		public static final int TRANSIENT_PERSIST_EFFECT = 1 << 11;
		public static final int DONT_RESET_STATS = 1 << 12;

		public static final int DOWNED = 1 << 14;
		public static final int ATTACKING = 1 << 15;
		public static final int FROZEN = 1 << 16;
		public static final int CROSSED = 1 << 17;
		public static final int IN_DRIVE = 1 << 18;

		public static final int BLOOD_CRYSTAL_ARMED = 1 << 19;
		public static final int AWAKENED = 1 << 20;

		/**
		 * With these values MASK_RETAIN_FLAGS is 8 | 512 | 2048 | 4096 = 6664 and MASK_STATE_FLAGS
		 * is 16384 | 65536 | 524288 | 1048576 = 1654784.
		 */
		public static final int MASK_RETAIN_FLAGS = IS_CRAFT | STOLEN | TRANSIENT_PERSIST_EFFECT | DONT_RESET_STATS;
		public static final int MASK_STATE_FLAGS = DOWNED | FROZEN | BLOOD_CRYSTAL_ARMED | AWAKENED;
	}

	/**
	 * A separate bit set for attack behaviour; DEFAULT, zero, means no modifier bits are set.
	 */
	public static class AttackModifierFlag {
		public static final int DEFAULT = 0;
		public static final int CANT_ATTACK = 1;
		public static final int ASSASSIN = 1 << 1;
		public static final int DOUBLE_CRUSH = 1 << 2;
		public static final int TRIPLE_CRUSH = 1 << 3;
		public static final int FORCE_ATTACK = 1 << 4;
	}

	public enum UseCondition {
		GROW,
		RESONA,
		CROSS,
		RISE
	}

	/**
	 * Three single-bit categories, one of which CardUnderType ORs into its own flags.
	 */
	public static class CardUnderCategory {
		public static final int ATTACHED = 1;
		public static final int UNDER = 1 << 1;
		public static final int ZONE = 1 << 2;

		/**
		 * Matches the whole int exactly, so it expects one bare category such as
		 * getFlagsUnderCategory() returns; a combined value like ATTACHED_CHARM's getFlags() of 9
		 * matches no case and yields null, as does 0.
		 */
		public static TargetFilter.TargetHint getTargetHintByCategory(int flags) {
			return switch (flags) {
				case ATTACHED -> TargetFilter.TargetHint.ATTACH;
				case UNDER -> TargetFilter.TargetHint.UNDER;
				case ZONE -> TargetFilter.TargetHint.ZONE;
				default -> null;
			};
		}
	}

	/**
	 * Each type keeps its combined flags for bit tests and its category on its own for category
	 * lookups.
	 */
	public enum CardUnderType {
		NONE(0, 0, null, null),

		ATTACHED_GENERIC(0, CardUnderCategory.ATTACHED, Color.rgb(80, 100, 80), "attach_generic"),
		ATTACHED_CHARM(8, CardUnderCategory.ATTACHED, Color.rgb(140, 0, 140), "charm"),
		ATTACHED_ACCESSORY(16, CardUnderCategory.ATTACHED, Color.rgb(40, 120, 80), "accessory"),
		ATTACHED_SOUL(32, CardUnderCategory.ATTACHED, Color.rgb(110, 100, 0), "soul"),

		UNDER_GENERIC(0, CardUnderCategory.UNDER, Color.rgb(80, 80, 80), "under_generic"),
		UNDER_RISE(64, CardUnderCategory.UNDER, Color.rgb(125, 110, 100), "rise"),
		UNDER_BLOOD_CRYSTAL_ARM(128, CardUnderCategory.UNDER, Color.rgb(140, 0, 0), "blood"),

		ZONE_GENERIC(0, CardUnderCategory.ZONE, Color.rgb(140, 140, 200), "zone_generic"),
		ZONE_VIRUS(256, CardUnderCategory.ZONE, Color.rgb(125, 140, 90), "virus"),
		ZONE_TRAP(512, CardUnderCategory.ZONE, Color.rgb(120, 80, 255), "trap"),
		ZONE_SEED(1024, CardUnderCategory.ZONE, Color.rgb(170, 150, 80), "seed"),
		ZONE_GATE(2048, CardUnderCategory.ZONE, Color.rgb(0, 128, 255), "gate"),
		ZONE_HASTALYK(4096, CardUnderCategory.ZONE, Color.rgb(0, 0, 255), "hastalyk"),
		ZONE_MAGIC_BOX(8192, CardUnderCategory.ZONE, Color.rgb(180, 180, 0), "magic_box");

		private final int flags;
		private final int flagsUnderCategory;
		private final Color color;
		private final Image image;

		CardUnderType(int flags, int flagsUnderCategory, Color color, String image) {
			// ORs the category into the type bits: ATTACHED_CHARM gives 8 | 1 = 9 and ZONE_VIRUS
			// gives 256 | 4 = 260, while the GENERIC types, whose type bits are 0, end up equal to
			// their category alone (1, 2 or 4), and NONE stays 0.
			this.flags = flags | flagsUnderCategory;
			this.flagsUnderCategory = flagsUnderCategory;
			this.color = color;
			// The overlay path is built from the name, and an Image is constructed per constant
			// during enum initialization, so every overlay is requested the first time
			// CardUnderType is used.
			this.image = new Image("file:images/textures/zones/overlay/" + image + ".png");
		}

		public int getFlags() {
			return flags;
		}

		public int getFlagsUnderCategory() {
			return flagsUnderCategory;
		}

		public Color getColor() {
			return color;
		}

		public Image getImage() {
			return image;
		}
	}

	/**
	 * The three SIGNI slots, numbered 0 to 2 from left to right, each paired with its CardLocation
	 * and a label read from LanguageParser once at initialization.
	 */
	public enum SIGNIZonePosition {
		LEFT(0, "ZONE_POSITION_LEFT", CardLocation.SIGNI_LEFT),
		CENTER(1, "ZONE_POSITION_CENTER", CardLocation.SIGNI_CENTER),
		RIGHT(2, "ZONE_POSITION_RIGHT", CardLocation.SIGNI_RIGHT);

		private final int id;
		private final String label;
		private final CardLocation location;
		private static final Map<Integer, SIGNIZonePosition> mapId = new HashMap<>();

		static {
			for (SIGNIZonePosition pos : SIGNIZonePosition.values()) {
				mapId.put(pos.getId(), pos);
			}
		}

		SIGNIZonePosition(int id, String label, CardLocation location) {
			this.id = id;
			this.label = LanguageParser.getString(label);
			this.location = location;
		}

		public int getId() {
			return this.id;
		}

		public String getLabel() {
			return this.label;
		}

		public CardLocation getLocation() {
			return this.location;
		}

		/**
		 * Returns null for any id outside 0 to 2.
		 */
		public static SIGNIZonePosition getSIGNIPositionById(int id) {
			return SIGNIZonePosition.mapId.get(id);
		}

		/**
		 * Inverse of getLocation; CHEER and every other zone return null.
		 */
		public static SIGNIZonePosition getSIGNIPositionByCardLocation(CardLocation location) {
			return switch (location) {
				case SIGNI_LEFT -> LEFT;
				case SIGNI_CENTER -> CENTER;
				case SIGNI_RIGHT -> RIGHT;
				default -> null;
			};
		}

		/**
		 * The same mirroring as CardLocation.getOppositeSIGNILocation, but for positions; the
		 * switch has no default and compiles only because all three constants are covered.
		 */
		public static SIGNIZonePosition getOppositeSIGNIPosition(SIGNIZonePosition position) {
			return switch (position) {
				case LEFT -> RIGHT;
				case CENTER -> CENTER;
				case RIGHT -> LEFT;
			};
		}
	}

	/**
	 * Private, so the class is never instantiated.
	 */
	private GameConst() {
	}
}
