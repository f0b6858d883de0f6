/*
 * Builds a card or zone filter for ability effects through chained calls. Each call appends a
 * predicate to a card validator list, a zone validator list or both, and may widen, narrow or
 * replace the set of card locations to scan. A card or zone passes only when every appended
 * predicate accepts it. For cards, the ownership predicate added by the constructor runs first,
 * and targeted filters must also pass the card's CAN_BE_TARGETED rule check. Many predicates read
 * the filter's fields (owner flags, target scope, source ability, hint locations) when they run,
 * so later chained calls still change how earlier predicates behave. getValidTargetsCount walks
 * the hinted locations for the source role, its opponent or both, and refills the exported table
 * with card indexes or zones.
 */
package open.batoru.core.gameplay.pickers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import open.batoru.Log;
import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.Game.GamePlayerRole;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.GameConst.CardLocation;
import open.batoru.core.gameplay.GameConst.CardUnderType;
import open.batoru.core.gameplay.GameConst.SIGNIZonePosition;
import open.batoru.core.gameplay.callback.EffectCallbackThread;
import open.batoru.core.gameplay.rulechecks.CardRuleCheckData;
import open.batoru.core.gameplay.rulechecks.PlayerRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.SIGNIZoneRuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.CardConst;
import open.batoru.data.CardConst.CardType;
import open.batoru.data.CardDataColor;
import open.batoru.data.CardDataLRIGType;
import open.batoru.data.CardDataSIGNIClass;
import open.batoru.data.Cost;
import open.batoru.data.DataTable;
import open.batoru.data.ModifiableInteger;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.CardFunctionalConditionalHandler;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.stock.StockAbility;
import open.batoru.game.FieldData;
import open.batoru.game.FieldStackZone;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.parsers.LanguageParser;

/**
 * This class contains properties which makes a card targetable by an ability.
 */
public class TargetFilter {

    /**
     * Owner bits combined in hintFlagsOwner: 1 keeps the source role's cards, 2 keeps the
     * opponent's, and 3 (both bits) disables the ownership check and makes counting visit both
     * players.
     */
    public static final int HINT_OWNER_OWN = 1;
    public static final int HINT_OWNER_OP = 1 << 1;

    /**
     * The action an effect performs on its picks, carrying an icon key for the pick border and a
     * localized action text used as the ability's action description.
     */
    public enum TargetHint implements AbilityConst.ActionDescription {
        GENERIC("generic", ""),
        ACTIVATE("activate", "ABILITY_TARGET_HINT_ACTIVATE"),
        ENER("charge", "ABILITY_TARGET_HINT_ENER"),
        MOVE("swap", "ABILITY_TARGET_HINT_MOVE"),
        LOOK("look", "ABILITY_TARGET_HINT_LOOK"),
        REVEAL("reveal", "ABILITY_TARGET_HINT_REVEAL"),
        DELETE("delete", "ABILITY_TARGET_HINT_DELETE"),
        PLUS("plus", "ABILITY_TARGET_HINT_PLUS"),      // Power +
        MINUS("minus", "ABILITY_TARGET_HINT_MINUS"),
        BANISH("banish", "ABILITY_TARGET_HINT_BANISH"),
        TRASH("trash", "ABILITY_TARGET_HINT_TRASH"),
        BURN("burn", "ABILITY_TARGET_HINT_BURN"),
        UP("up", "ABILITY_TARGET_HINT_UP"),            // (Untap)
        DOWN("down", "ABILITY_TARGET_HINT_DOWN"),        // (Tap)
        FLIP("flip", "ABILITY_TARGET_HINT_FLIP"),
        FREEZE("freeze", "ABILITY_TARGET_HINT_FREEZE"),
        EXCLUDE("exclude", "ABILITY_TARGET_HINT_EXCLUDE"),// (Exile)
        ATTACH("attach", "ABILITY_TARGET_HINT_ATTACH"),
        UNDER("under", "ABILITY_TARGET_HINT_UNDER"),
        ZONE("zone", "ABILITY_TARGET_HINT_ZONE"),
        HAND("hand", "ABILITY_TARGET_HINT_HAND"),
        DISCARD("discard", "ABILITY_TARGET_HINT_DISCARD"),
        GUARD("guard", "ABILITY_TARGET_HINT_GUARD"),
        FIELD("field", "ABILITY_TARGET_HINT_FIELD"),
        SHUFFLE("shuffle", "ABILITY_TARGET_HINT_SHUFFLE"),
        TOP("top", "ABILITY_TARGET_HINT_TOP"),
        BOTTOM("bottom", "ABILITY_TARGET_HINT_BOTTOM"),
        HEAL("heal", "ABILITY_TARGET_HINT_HEAL"),
        ABILITY("ability", "ABILITY_TARGET_HINT_ABILITY"),
        MUTE("mute", "ABILITY_TARGET_HINT_MUTE"),
        CANCEL("cancel", "ABILITY_TARGET_HINT_CANCEL"),
        COPY("copy", "ABILITY_TARGET_HINT_COPY"),
        TRANSFORM("transform", "ABILITY_TARGET_HINT_TRANSFORM"),
        RISE("rise", "ABILITY_TARGET_HINT_RISE"),
        RESONA("resona", "ABILITY_TARGET_HINT_RESONA");

        private final String icon;
        private final String descAction;

        /**
         * The description key is resolved through LanguageParser once, when the enum class
         * initializes, so each constant keeps that text for the rest of the run.
         */
        TargetHint(String icon, String descAction) {
            this.icon = icon;
            this.descAction = LanguageParser.getString(descAction);
        }

        public String getBorderIcon() {
            return this.icon;
        }

        @Override
        public String getActionDescription() {
            return this.descAction;
        }
    }

    /**
     * Use these flags for describing how to filter the cards.
     */
    public static class FilterFlags {
        /**
         * Bits stored in hintFlagsFilter; they are OR-ed together, so a filter can carry both, and
         * not/or copy the whole value onto child filters.
         */
        public static final int IS_PLAYABLE = 1;
        public static final int IS_CARD_INSTANCE_SAFE = 1 << 1;
    }

    /**
     * Use this property to describe the context in which the filter should operate.
     * It also decides whether card indexes or zones are exported.
     */
    public enum TargetContext {
        /**
         * CARD makes counting export card indexes and skip empty zones; ZONE makes it export
         * FieldZone objects and test them with the zone validators.
         */
        CARD,
        ZONE
    }

    /**
     * Unlike the context, the scope changes which cards count in SIGNI locations: CARD keeps only
     * the top card of a stacked zone, while ZONE lets SIGNI and Resona predicates accept cards
     * anywhere in the stack.
     */
    public enum TargetScope {
        CARD,
        ZONE
    }

    /* Main properties */

    private final Set<CardLocation> hintListLocations = new HashSet<>();
    /**
     * Starts at 3 (both owner bits), so a new filter accepts both players' cards until own, OP or
     * ownedBy narrows it to a single bit.
     */
    private int hintFlagsOwner = HINT_OWNER_OWN | HINT_OWNER_OP;
    /**
     * Filled by playable and fromSafeLocation and overwritten by setHintFilterFlags, which
     * replaces the whole value rather than merging bits.
     */
    private int hintFlagsFilter = 0;

    private TargetHint hintTargetType;
    /**
     * When true, isPickValid additionally requires canBeTargeted, which fails for every card if no
     * source ability is set.
     */
    private boolean isTargeted;
    private TargetContext targetContext = TargetContext.CARD;
    private TargetScope targetScope = TargetScope.CARD;

    /**
     * Besides positional predicates, it supplies the fallback owner in getSourceTargetRole and is
     * passed to the targeting and zone placement rule checks.
     */
    private CardIndex sourceCardIndex; // for left/right/opposite
    private Ability sourceAbility;
    private GamePlayerRole sourceTargetRole; // this is your role when filtering for targets
    /**
     * Static fields shared by every filter; they are only used when no effect is resolving on an
     * EffectCallbackThread, or when unsafe mode is on.
     */
    private static CardIndex defaultSourceCardIndex;
    private static Ability defaultSourceAbility;

    /**
     * Refilled on each getValidTargetsCount call; holds card indexes in card context and field
     * zones in zone context, never both at once from one run.
     */
    private final DataTable<Targetable> dataExported = new DataTable<>();
    /**
     * Method references to this filter's own isPickValid overloads, created once per instance, so
     * callers can hand the full check to a picker as a single validator.
     */
    private final PickValidator<Card3D> validatorCard = this::isPickValid;
    private final PickValidator<FieldZone> validatorZone = this::isPickValid;
    /**
     * Validators are combined with AND and run in insertion order; the stream stops at the first
     * one that rejects.
     */
    private final List<PickValidator<Card3D>> listValidatorsCard = new ArrayList<>();
    private final List<PickValidator<FieldZone>> listValidatorsZone = new ArrayList<>();

    /**
     * Marker type for entries of the exported table, which receives card indexes and field zones.
     */
    public static interface Targetable {
    }

    /**
     * Shared across all filters; while true, default sources come only from setDefaultSources even
     * during effect resolution.
     */
    private static boolean isUnsafeMode;

    /**
     * Creates a filter allowing to pick any card.
     */
    public TargetFilter() {
        this(TargetHint.GENERIC);
    }

    /**
     * Creates a filter allowing to pick any card.
     */
    public TargetFilter(TargetHint hintTargetType) {
        this(hintTargetType, null);
    }

    /**
     * Creates a filter allowing to pick any card.
     *
     * @param hintTargetType The hint describing the action of the effect.
     * @param sourceTargetRole If not specified, the current owner of the source card is used.
     */
    public TargetFilter(TargetHint hintTargetType, GamePlayerRole sourceTargetRole) {
        // The defaults are read once here, at construction, so a filter built during one ability's
        // resolution keeps that ability as its source afterwards.
        this(hintTargetType, getDefaultSourceCardIndex(), getDefaultSourceAbility(), sourceTargetRole);
    }

    /**
     * Creates a filter allowing to pick any card.
     *
     * @param hintTargetType The hint describing the action of the effect.
     * @param sourceCardIndex The source card index we should use.
     * @param sourceAbility The source ability we should use.
     * @param sourceTargetRole If not specified, the current owner of the source card is used.
     */
    public TargetFilter(TargetHint hintTargetType, CardIndex sourceCardIndex, Ability sourceAbility, GamePlayerRole sourceTargetRole) {
        this.hintTargetType = hintTargetType;
        this.sourceTargetRole = sourceTargetRole;
        // hintFlagsOwner and the source role are read each time the predicate runs, so calling own
        // or OP after construction still takes effect. Example: with flags 2, a card owned by the
        // source role fails the third clause and is rejected.
        this.listValidatorsCard.add((Card3D card3D) -> {
            return hintFlagsOwner == (HINT_OWNER_OWN | HINT_OWNER_OP)
                    || (hintFlagsOwner == HINT_OWNER_OWN && card3D.getCardIndex().getCurrentOwnerSafe() == this.getSourceTargetRole())
                    || (hintFlagsOwner == HINT_OWNER_OP && card3D.getCardIndex().getCurrentOwnerSafe() != this.getSourceTargetRole());
        });
        this.listValidatorsZone.add((FieldZone fieldZone) -> {
            return hintFlagsOwner == (HINT_OWNER_OWN | HINT_OWNER_OP)
                    || (hintFlagsOwner == HINT_OWNER_OWN && Zone.getZoneOwner(fieldZone) == this.getSourceTargetRole())
                    || (hintFlagsOwner == HINT_OWNER_OP && Zone.getZoneOwner(fieldZone) != this.getSourceTargetRole());
        });

        // An ability takes precedence, and its own source card index is used instead of the card
        // index argument; the card index argument is only used when no ability is passed.
        if (sourceAbility != null) {
            this.setSourceAbility(sourceAbility);
        } else if (sourceCardIndex != null) {
            this.setSourceCardIndex(sourceCardIndex);
        }
    }

    /**
     * Sets the default source to be used by card filters.
     * @param sourceCardIndex The card index which serves as source for the target filter.
     * @param sourceAbility The ability that serves as source for the target filter.
     */
    public static void setDefaultSources(CardIndex sourceCardIndex, Ability sourceAbility) {
        // Sets the static fallback sources that every later filter created without explicit
        // sources picks up, unless an effect is resolving on a callback thread.
        defaultSourceCardIndex = sourceCardIndex;
        defaultSourceAbility = sourceAbility;
    }

    public static CardIndex getDefaultSourceCardIndex() {
        // Prefers the source card of the ability currently resolving in EffectBucket, but only on
        // an EffectCallbackThread and outside unsafe mode; otherwise falls back to the static
        // default.
        return !isUnsafeMode && Thread.currentThread() instanceof EffectCallbackThread && EffectBucket.getCurrentResolvingAbility() != null ? EffectBucket.getCurrentResolvingAbility().getSourceCardIndex() : defaultSourceCardIndex;
    }

    public static Ability getDefaultSourceAbility() {
        // Same selection rule as the card index getter, returning the resolving ability itself or
        // the static default ability.
        return !isUnsafeMode && Thread.currentThread() instanceof EffectCallbackThread && EffectBucket.getCurrentResolvingAbility() != null ? EffectBucket.getCurrentResolvingAbility() : defaultSourceAbility;
    }

    /**
     * Switches every filter's default source lookup at once, because the flag is static.
     */
    public static void setIsUnsafeMode(boolean set) {
        TargetFilter.isUnsafeMode = set;
    }

    public void setTargetContext(TargetContext targetContext) {
        this.targetContext = targetContext;
    }

    public void setTargetHint(TargetHint hintTargetType) {
        this.hintTargetType = hintTargetType;
    }

    /**
     * You should specify the perspective of the filter in certain situations.
     * @param sourceTargetRole The role from whose point of view the filter works.
     */
    public void setTargetRole(GamePlayerRole sourceTargetRole) {
        this.sourceTargetRole = sourceTargetRole;
    }

    /**
     * Sets the source card index (used for position sensitive filters).
     * @param sourceCardIndex The source card index.
     */
    public final void setSourceCardIndex(CardIndex sourceCardIndex) {
        this.sourceCardIndex = sourceCardIndex;
    }

    /**
     * Sets the source ability (used by type, level and targeting checks).
     * @param ability The source ability.
     */
    public final void setSourceAbility(Ability ability) {
        // Also replaces the source card index with the ability's, when the ability has one, so
        // positional and ownership checks follow the ability's card.
        this.sourceAbility = ability;
        if (ability != null && ability.getSourceCardIndex() != null) {
            this.sourceCardIndex = ability.getSourceCardIndex();
        }
    }

    /**
     * @return The perspective of the card index owner from whose point of view we
     * are doing the targeting.
     */
    public final GamePlayerRole getSourceTargetRole() {
        // An explicit role wins; otherwise the role is recomputed from the source card's current
        // owner on every call, so it follows ownership changes while the filter is alive.
        return this.sourceTargetRole == null ? this.getSourceCardIndex().getCurrentOwnerSafe() : this.sourceTargetRole;
    }

    /**
     * @return The source card index, if this was specified.
     */
    public final CardIndex getSourceCardIndex() {
        return this.sourceCardIndex;
    }

    /**
     * Tells if a card is valid for being picked/targeted.
     */
    public boolean isPickValid(Card3D card3D) {
        // Cards without an indexed instance are rejected first unless the instance-safe flag is
        // set, which shields predicates that dereference the instance; targeting is checked before
        // the appended validators run.
        if ((card3D.getCardIndex().getIndexedInstance() == null && !this.isCardInstanceSafe())
                || (isTargeted && !canBeTargeted(card3D.getCardIndex()))) {
            return false;
        }
        return this.listValidatorsCard.stream().allMatch(validator -> validator.isPickValid(card3D));
    }

    /**
     * Tells if a zone is valid for being picked/targeted.
     */
    public boolean isPickValid(FieldZone fieldZone) {
        // Zones have no instance or targeting step; only the zone validators decide, starting with
        // the ownership check added by the constructor.
        return this.listValidatorsZone.stream().allMatch(validator -> validator.isPickValid(fieldZone));
    }

    public boolean canBeTargeted(CardIndex cardIndex) {
        // Asks the card's CAN_BE_TARGETED rule check with this filter's source card, ability and
        // role; anything but OK, a missing ability or a missing instance means the card cannot be
        // targeted.
        return this.sourceAbility != null && cardIndex.getIndexedInstance() != null
                && cardIndex.getIndexedInstance().getRCRegistry()
                .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_TARGETED)
                .check(cardIndex, this.getSourceCardIndex(), sourceAbility, this.getSourceTargetRole()) == RuleCheck.RuleCheckState.OK;
    }

    /**
     * Only sets the flag; the targeting check itself runs inside isPickValid for each card.
     */
    public void setAsTargeted(boolean set) {
        this.isTargeted = set;
    }

    /**
     * Tells whether we are targeting
     */
    public boolean isTargeted() {
        return this.isTargeted;
    }

    public PickValidator<Card3D> getCardValidator() {
        return this.validatorCard;
    }

    public PickValidator<FieldZone> getZoneValidator() {
        return this.validatorZone;
    }

    /**
     * Replaces the owner bits with the opponent bit alone, so any earlier own or ownedBy call is
     * overridden; own does the reverse.
     */
    public TargetFilter OP() {
        this.hintFlagsOwner = HINT_OWNER_OP;
        return this;
    }

    public TargetFilter own() {
        this.hintFlagsOwner = HINT_OWNER_OWN;
        return this;
    }

    public TargetFilter ownedBy(GamePlayerRole rolePlayer) {
        // Compares against the current source role. Example: if the source role is the opponent of
        // rolePlayer, the filter becomes OP, keeping rolePlayer's cards.
        return rolePlayer == this.getSourceTargetRole() ? this.own() : this.OP();
    }

    public TargetFilter ownedBy(FieldZone fieldZone) {
        // Resolves to own when the zone belongs to the source role. Every other zone maps to
        // the opponent.
        return Zone.getZoneOwner(fieldZone) == this.getSourceTargetRole() ? this.own() : this.OP();
    }

    /**
     * Adds a 'needs to be different' requirement on cards.
     * @param cardIndex A card which is impacted by the ability.
     * @return The filter.
     */
    public TargetFilter except(CardIndex cardIndex) {
        // Excludes the card by reference and also the zone where that card currently is, looked up
        // again each time a zone is checked.
        this.listValidatorsCard.add((Card3D card3D) -> {
            return card3D.getCardIndex() != cardIndex;
        });
        this.listValidatorsZone.add((FieldZone fieldZone) -> {
            return fieldZone != cardIndex.getZoneByLocation();
        });
        return this;
    }

    /**
     * Adds a 'needs to be different' requirement on cards.
     * @param cardId An id of a card which is impacted by the ability.
     * @return The filter.
     */
    public TargetFilter except(int cardId) {
        // Compares ids only, so no zone exclusion is added and zone picks are unaffected.
        this.listValidatorsCard.add((Card3D card3D) -> {
            return card3D.getCardIndex().getId() != cardId;
        });
        return this;
    }

    /**
     * @param name A name. Should contain all characters without any regex.
     */
    public TargetFilter except(String name) {
        // Matches against the instance's current name, unlike withName, which uses the reference's
        // original name; any card whose name contains the text as a substring is excluded.
        this.listValidatorsCard.add((Card3D card3D) -> {
            return !card3D.getCardIndex().getIndexedInstance().getName().getValue().contains(name);
        });
        return this;
    }

    public TargetFilter except(CardType cardType) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // Uses the type match relative to the source ability, read when the predicate runs.
            return !card3D.getCardIndex().getIndexedInstance().matchesTypeByRef(this.sourceAbility, cardType);
        });
        return this;
    }

    public TargetFilter except(DataTable<CardIndex> data) {
        // Membership is checked against the table at pick time, so entries added to it after this
        // call also count.
        this.listValidatorsCard.add((Card3D card3D) -> {
            return !data.contains(card3D.getCardIndex());
        });
        return this;
    }

    public TargetFilter except(CardLocation... locations) {
        // Only shrinks the scanned locations; cards already accepted by validators in other
        // scanned locations are unaffected.
        List.of(locations).forEach(hintListLocations::remove);
        return this;
    }

    public TargetFilter match(CardIndex cardIndex) {
        return this.match(cardIndex, false);
    }

    @Deprecated
    public TargetFilter match(CardIndex cardIndex, final boolean byInstanceId) {
        // The instance id is captured now, so the card must have an indexed instance when this is
        // called with byInstanceId true; later picks match any card that holds an instance with
        // that same id.
        final int instanceId = !byInstanceId ? 0 : cardIndex.getIndexedInstance().getInstanceId();
        this.listValidatorsCard.add((Card3D card3D) -> {
            return !byInstanceId ? card3D.getCardIndex() == cardIndex
                    : card3D.getCardIndex().getIndexedInstance() != null && card3D.getCardIndex().getIndexedInstance().getInstanceId() == instanceId;
        });
        // Zone matching by instance id is not added, so in that mode zone validators do not
        // restrict the pick.
        if (!byInstanceId) {
            this.listValidatorsZone.add((FieldZone fieldZone) -> {
                return fieldZone == cardIndex.getZoneByLocation();
            });
        }
        return this;
    }

    public TargetFilter match(int cardId) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            return card3D.getCardIndex().getId() == cardId;
        });
        return this;
    }

    public TargetFilter match(DataTable<CardIndex> data) {
        // A null table adds no predicate, leaving the filter unrestricted by this call.
        if (data != null) {
            this.listValidatorsCard.add((Card3D card3D) -> {
                return data.contains(card3D.getCardIndex());
            });
        }
        return this;
    }

    public TargetFilter unoccupied() {
        // Accepts only zones without a SIGNI and switches the scope to ZONE.
        this.listValidatorsZone.add((FieldZone fieldZone) -> {
            return !ZoneSIGNI.isOccupied(fieldZone);
        });
        this.targetScope = TargetScope.ZONE;
        return this;
    }

    public TargetFilter zone() {
        // Sets both scope and context, so counting exports zones instead of cards.
        this.targetScope = TargetScope.ZONE;
        this.targetContext = TargetContext.ZONE;
        return this;
    }

    public TargetFilter anyCard() {
        // Rejects cards whose instance has state flag 8 and switches the scope to ZONE, so
        // SIGNI-location predicates also look below the top card.
        this.listValidatorsCard.add((Card3D card3D) -> {
            return !card3D.getCardIndex().getIndexedInstance().isState(8);
        });
        this.targetScope = TargetScope.ZONE;
        return this;
    }

    public TargetFilter over(int cardId) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // The card must sit on a field zone, be that zone's top card, share the zone with the
            // card of cardId, and not be that card itself; the index is looked up on every
            // evaluation.
            Zone zone = card3D.getCardIndex().getZoneByLocation();
            if (zone instanceof FieldZone fieldZone) {
                final CardIndex cardIndex = Game.getCurrentGame().getIndexRegistry().getIndex(cardId);
                return fieldZone == cardIndex.getZoneByLocation() && fieldZone.getTopCard() == card3D
                        && cardIndex != card3D.getCardIndex();
            }
            return false;
        });
        return this;
    }

    public TargetFilter under(int cardIdOver) {
        return this.under(Game.getCurrentGame().getIndexRegistry().getIndex(cardIdOver));
    }

    public TargetFilter under(final CardIndex cardIndexOver) {
        return this.under(cardIndexOver, 2);
    }

    public TargetFilter under(final CardIndex cardIndexOver, final int flagsUnderType) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // The over card must currently be in a SIGNI or LRIG location, and the candidate must
            // share its zone, not be it, and have an under-type with a bit in common with
            // flagsUnderType. The default mask from the overloads is 2.
            return (CardLocation.isSIGNI(cardIndexOver.getLocation()) || CardLocation.isLRIG(cardIndexOver.getLocation()))
                    && card3D.getCardIndex() != cardIndexOver
                    && card3D.getCardIndex().getZoneByLocation() == cardIndexOver.getZoneByLocation()
                    && (card3D.getCardIndex().getUnderType().getFlags() & flagsUnderType) != 0;
        });
        // Adds all field locations to the scan so the stacked cards become reachable, and switches
        // to ZONE scope so stacked cards are not cut down to the top card.
        this.hintListLocations.add(CardLocation.SIGNI_LEFT);
        this.hintListLocations.add(CardLocation.SIGNI_CENTER);
        this.hintListLocations.add(CardLocation.SIGNI_RIGHT);
        this.hintListLocations.add(CardLocation.CHEER);
        this.hintListLocations.add(CardLocation.LRIG);
        this.hintListLocations.add(CardLocation.LRIG_ASSIST_LEFT);
        this.hintListLocations.add(CardLocation.LRIG_ASSIST_RIGHT);
        this.targetScope = TargetScope.ZONE;
        return this;
    }

    public TargetFilter under(final DataTable<CardIndex> data) {
        return this.under(data, 2);
    }

    public TargetFilter under(final DataTable<CardIndex> data, final int flagsUnderType) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // Accepts a card if any listed over card satisfies the same four conditions as the
            // single-card overload; an empty table rejects every card.
            for (int i1 = 0; i1 < data.size(); ++i1) {
                final CardIndex cardIndexOver = data.get(i1);
                if ((CardLocation.isSIGNI(cardIndexOver.getLocation()) || CardLocation.isLRIG(cardIndexOver.getLocation()))
                        && card3D.getCardIndex() != cardIndexOver
                        && card3D.getCardIndex().getZoneByLocation() == cardIndexOver.getZoneByLocation()
                        && (card3D.getCardIndex().getUnderType().getFlags() & flagsUnderType) != 0) {
                    return true;
                }
            }
            return false;
        });
        // Scan locations are taken from each listed card's location at this call, so cards that
        // move afterwards are not followed.
        for (int i = 0; i < data.size(); ++i) {
            this.hintListLocations.add(data.get(i).getLocation());
        }
        this.targetScope = TargetScope.ZONE;
        return this;
    }

    public TargetFilter withUnderType(final CardUnderType underType) {
        return this.withUnderType(underType.getFlags());
    }

    public TargetFilter withUnderType(final int flagsUnderType) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // The equality clause covers a mask of 0, which no bit test can match. Example: mask 0
            // accepts only cards whose under-type flags are exactly 0.
            return (card3D.getCardIndex().getUnderType().getFlags() & flagsUnderType) != 0
                    || card3D.getCardIndex().getUnderType().getFlags() == flagsUnderType;
        });
        this.hintListLocations.add(CardLocation.SIGNI_LEFT);
        this.hintListLocations.add(CardLocation.SIGNI_CENTER);
        this.hintListLocations.add(CardLocation.SIGNI_RIGHT);
        this.hintListLocations.add(CardLocation.CHEER);
        this.hintListLocations.add(CardLocation.LRIG);
        this.hintListLocations.add(CardLocation.LRIG_ASSIST_LEFT);
        this.hintListLocations.add(CardLocation.LRIG_ASSIST_RIGHT);
        this.targetScope = TargetScope.ZONE;
        return this;
    }

    public TargetFilter withCardsUnder(GameConst.CardUnderType underType) {
        return this.withCardsUnder(underType.getFlags());
    }

    public TargetFilter withCardsUnder(int flagsUnderType) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // Counts cards under the candidate's instance for the given mask; at least one is
            // required.
            return card3D.getCardIndex().getIndexedInstance().getCardsUnderCount(flagsUnderType) > 0;
        });
        return this;
    }

    public TargetFilter withZoneObject(GameConst.CardUnderType underType) {
        // Card and zone paths both test the zone object; zones pass only if they are
        // FieldStackZone instances that hold it.
        this.listValidatorsCard.add((Card3D card3D) -> {
            return card3D.getCardIndex().getIndexedInstance().hasZoneObject(underType);
        });
        this.listValidatorsZone.add((FieldZone fieldZone) -> {
            return fieldZone instanceof FieldStackZone fieldStackZone && fieldStackZone.hasZoneObject(underType);
        });

        return this;
    }

    public TargetFilter attachable(CardUnderType underType) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // Requires bit 1 in the under-type flags, and compares the current count with the
            // maximum from the card's NUM_MAX_ATTACHMENTS rule check. Example: with a maximum of
            // 1, a card with none attached passes and a card with one fails.
            return (underType.getFlags() & 1) != 0
                    && card3D.getCardIndex().getIndexedInstance().getCardsUnderCount(underType)
                    < ((ModifiableInteger) card3D.getCardIndex().getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.NUM_MAX_ATTACHMENTS)
                    .check(new CardRuleCheckData(card3D.getCardIndex(), null, null, underType))).getValue().intValue();
        });

        return this;
    }

    public TargetFilter upped() {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // upped and downed test the same state flag 16384 with opposite results, so together
            // they split every card that has an instance.
            return !card3D.getCardIndex().getIndexedInstance().isState(16384);
        });
        return this;
    }

    public TargetFilter downed() {
        this.listValidatorsCard.add((Card3D card3D) -> {
            return card3D.getCardIndex().getIndexedInstance().isState(16384);
        });
        return this;
    }

    public TargetFilter dissona() {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // Keeps cards whose instance has state flag 32.
            return card3D.getCardIndex().getIndexedInstance().isState(32);
        });
        return this;
    }

    public TargetFilter guard() {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // Keeps cards whose instance has state flag 2.
            return card3D.getCardIndex().getIndexedInstance().isState(2);
        });
        return this;
    }
    public TargetFilter faceUp() {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // Also switches to ZONE scope, so face-up cards below the top of a SIGNI stack can
            // pass the SIGNI predicates.
            return card3D.getCardIndex().isFaceUp();
        });
        this.targetScope = TargetScope.ZONE;
        return this;
    }

    public TargetFilter infected() {
        // Delegates to withZoneObject with the virus under-type, so both card and zone checks are
        // added.
        return this.withZoneObject(GameConst.CardUnderType.ZONE_VIRUS);
    }

    public TargetFilter fromRevealed() {
        this.listValidatorsCard.add((Card3D card3D) -> {
            return card3D.getCardIndex().getLocation() == GameConst.CardLocation.REVEALED;
        });
        // Clearing discards locations added by earlier calls, so location-adding calls such as
        // SIGNI must come after this one to still be scanned.
        this.hintListLocations.clear();
        this.hintListLocations.add(GameConst.CardLocation.REVEALED);
        return this;
    }

    public TargetFilter fromLooked() {
        this.listValidatorsCard.add((Card3D card3D) -> {
            return card3D.getCardIndex().getLocation() == GameConst.CardLocation.LOOKED;
        });
        this.hintListLocations.clear();
        this.hintListLocations.add(GameConst.CardLocation.LOOKED);
        return this;
    }

    public TargetFilter fromEner() {
        this.listValidatorsCard.add((Card3D card3D) -> {
            return card3D.getCardIndex().getLocation() == GameConst.CardLocation.ENER;
        });
        // Also adds a zone predicate, so zone-context filters built with this call only accept the
        // energy zone.
        this.listValidatorsZone.add((FieldZone fieldZone) -> {
            return fieldZone.getZoneLocation() == GameConst.CardLocation.ENER;
        });
        this.hintListLocations.clear();
        this.hintListLocations.add(GameConst.CardLocation.ENER);
        return this;
    }

    public TargetFilter fromCheckZone() {
        this.listValidatorsCard.add((Card3D card3D) -> {
            return card3D.getCardIndex().getLocation() == GameConst.CardLocation.CHECK_ZONE;
        });
        this.listValidatorsZone.add((FieldZone fieldZone) -> {
            return fieldZone.getZoneLocation() == GameConst.CardLocation.CHECK_ZONE;
        });
        // Like the other from-methods it resets the scanned locations; it additionally forces ZONE
        // scope.
        this.hintListLocations.clear();
        this.hintListLocations.add(GameConst.CardLocation.CHECK_ZONE);
        this.targetScope = TargetScope.ZONE;
        return this;
    }

    public TargetFilter fromTrash() {
        return this.fromTrash(Deck.DeckType.MAIN);
    }

    public TargetFilter fromTrash(Deck.DeckType deckType) {
        // Any deck type other than MAIN selects the LRIG trash.
        final CardLocation location = deckType == Deck.DeckType.MAIN ? GameConst.CardLocation.TRASH
                : GameConst.CardLocation.TRASH_LRIG;

        this.listValidatorsCard.add((Card3D card3D) -> {
            return card3D.getCardIndex().getLocation() == location;
        });
        this.listValidatorsZone.add((FieldZone fieldZone) -> {
            return fieldZone.getZoneLocation() == location;
        });
        this.hintListLocations.clear();
        this.hintListLocations.add(location);
        return this;
    }

    public TargetFilter fromHand() {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // Uses the effective location instead of the raw one, unlike fromEner and fromTrash,
            // so a card counted as in hand by that rule passes even when its stored location
            // differs.
            return card3D.getCardIndex().isEffectivelyAtLocation(GameConst.CardLocation.HAND);
        });

        this.listValidatorsZone.add((FieldZone fieldZone) -> {
            return fieldZone.getZoneLocation() == GameConst.CardLocation.HAND;
        });
        this.hintListLocations.clear();
        this.hintListLocations.add(GameConst.CardLocation.HAND);
        return this;
    }

    public TargetFilter fromLocation(GameConst.CardLocation... locations) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // A card passes if it is effectively at any listed location; an empty argument list
            // rejects every card and zone.
            return Arrays.stream(locations).anyMatch(card3D.getCardIndex()::isEffectivelyAtLocation);
        });
        this.listValidatorsZone.add((FieldZone fieldZone) -> {
            return Arrays.stream(locations).anyMatch(location -> fieldZone.getZoneLocation() == location);
        });
        this.hintListLocations.clear();
        this.hintListLocations.addAll(List.of(locations));
        // REVEALED and LOOKED are scanned too, but their cards still must be effectively at one of
        // the requested locations to pass.
        this.hintListLocations.add(GameConst.CardLocation.REVEALED);
        this.hintListLocations.add(GameConst.CardLocation.LOOKED);
        return this;
    }

    /**
     * Use for exported lists.
     */
    public TargetFilter fromSafeLocation(GameConst.CardLocation... locations) {
        // Compares the raw stored location and, unlike fromLocation, adds no zone predicate and no
        // REVEALED or LOOKED scanning.
        this.listValidatorsCard.add((Card3D card3D) -> {
            return Arrays.stream(locations).anyMatch(location -> card3D.getCardIndex().getLocation() == location);
        });
        this.hintListLocations.clear();
        this.hintListLocations.addAll(List.of(locations));
        this.targetScope = TargetScope.ZONE;
        // Setting the instance-safe bit lets cards without an indexed instance reach the
        // validators, so later predicates that dereference the instance must not be chained on
        // such a filter.
        this.hintFlagsFilter |= FilterFlags.IS_CARD_INSTANCE_SAFE;
        return this;
    }

    public TargetFilter SIGNI() {
        this.listValidatorsCard.add((Card3D card3D) -> {
            final CardIndex cardIndex = card3D.getCardIndex();
            // In SIGNI locations the outcome depends on the scope at pick time: ZONE accepts any
            // card whose under-category is not 4, CARD accepts only the zone's top card.
            if (CardLocation.isSIGNI(cardIndex.getLocation())) {
                return (targetScope == TargetScope.ZONE && cardIndex.getUnderType().getFlagsUnderCategory() != 4)
                        || (targetScope == TargetScope.CARD && cardIndex.getZoneByLocation().getTopCard().getCardIndex() == cardIndex);
            } else {
                // Outside SIGNI locations a card must be in a scanned location and match SIGNI or
                // RESONA relative to the source ability; the location set is read at pick time, so
                // a later fromHand restricts this branch to the hand.
                return this.hintListLocations.contains(cardIndex.getLocation())
                       && cardIndex.getIndexedInstance().matchesTypeByRef(this.sourceAbility, CardType.SIGNI, CardType.RESONA);
            }
        });
        // CHEER is scanned for cards but rejected as a zone pick.
        this.listValidatorsZone.add((FieldZone fieldZone) -> {
            return CardLocation.isSIGNI(fieldZone.getZoneLocation()) && fieldZone.getZoneLocation() != GameConst.CardLocation.CHEER;
        });
        this.hintListLocations.add(GameConst.CardLocation.SIGNI_LEFT);
        this.hintListLocations.add(GameConst.CardLocation.SIGNI_CENTER);
        this.hintListLocations.add(GameConst.CardLocation.SIGNI_RIGHT);
        this.hintListLocations.add(GameConst.CardLocation.CHEER);
        return this;
    }

    public TargetFilter Resona() {
        this.listValidatorsCard.add((Card3D card3D) -> {
            final CardIndex cardIndex = card3D.getCardIndex();
            // Unlike SIGNI, the field branch applies only to cards that match RESONA; non-Resona
            // cards on the field fall to the second branch and need a scanned location plus the
            // RESONA type.
            if (CardLocation.isSIGNI(cardIndex.getLocation())
                   && cardIndex.getIndexedInstance().matchesTypeByRef(this.sourceAbility, CardType.RESONA)) {
                return (targetScope == TargetScope.ZONE && cardIndex.getUnderType().getFlagsUnderCategory() != 4)
                        || (targetScope == TargetScope.CARD && cardIndex.getZoneByLocation().getTopCard().getCardIndex() == cardIndex);
            } else {
                return this.hintListLocations.contains(cardIndex.getLocation())
                       && cardIndex.getIndexedInstance().matchesTypeByRef(this.sourceAbility, CardType.RESONA);
            }
        });
        this.listValidatorsZone.add((FieldZone fieldZone) -> {
            return CardLocation.isSIGNI(fieldZone.getZoneLocation());
        });
        this.hintListLocations.add(GameConst.CardLocation.SIGNI_LEFT);
        this.hintListLocations.add(GameConst.CardLocation.SIGNI_CENTER);
        this.hintListLocations.add(GameConst.CardLocation.SIGNI_RIGHT);
        return this;
    }

    public TargetFilter anyLRIG() {
        this.listValidatorsCard.add((Card3D card3D) -> {
            final CardIndex cardIndex = card3D.getCardIndex();
            // In ZONE scope a card in an LRIG location skips the top-card rule and must instead
            // pass the location and LRIG or LRIG_ASSIST type checks.
            if (CardLocation.isLRIG(cardIndex.getLocation()) && targetScope != TargetScope.ZONE) {
                return cardIndex.getZoneByLocation().getTopCard().getCardIndex() == cardIndex;
            } else {
                return this.hintListLocations.contains(cardIndex.getLocation())
                       && cardIndex.getIndexedInstance().matchesTypeByRef(this.sourceAbility, CardType.LRIG, CardType.LRIG_ASSIST);
            }
        });
        this.listValidatorsZone.add((FieldZone fieldZone) -> {
            return CardLocation.isLRIG(fieldZone.getZoneLocation());
        });
        this.hintListLocations.add(GameConst.CardLocation.LRIG);
        this.hintListLocations.add(GameConst.CardLocation.LRIG_ASSIST_LEFT);
        this.hintListLocations.add(GameConst.CardLocation.LRIG_ASSIST_RIGHT);
        return this;
    }

    public TargetFilter LRIG() {
        this.listValidatorsCard.add((Card3D card3D) -> {
            final CardIndex cardIndex = card3D.getCardIndex();
            // Only the main LRIG location uses the top-card rule; assist zones are neither scanned
            // nor accepted as zones here.
            if (cardIndex.getLocation() == GameConst.CardLocation.LRIG) {
                return cardIndex.getZoneByLocation().getTopCard().getCardIndex() == cardIndex;
            } else {
                return this.hintListLocations.contains(cardIndex.getLocation())
                        && cardIndex.getIndexedInstance().matchesTypeByRef(this.sourceAbility, CardType.LRIG);
            }
        });
        this.listValidatorsZone.add((FieldZone fieldZone) -> {
            return fieldZone.getZoneLocation() == GameConst.CardLocation.LRIG;
        });
        this.hintListLocations.add(GameConst.CardLocation.LRIG);
        return this;
    }

    public TargetFilter spell() {
        this.listValidatorsCard.add((Card3D card3D) -> {
            return card3D.getCardIndex().getIndexedInstance().matchesTypeByRef(this.sourceAbility, CardType.SPELL);
        });
        // Adds only the check zone to the scan, so spells elsewhere need another location call.
        this.hintListLocations.add(GameConst.CardLocation.CHECK_ZONE);
        return this;
    }

    public TargetFilter key() {
        this.listValidatorsCard.add((Card3D card3D) -> {
            return card3D.getCardIndex().getIndexedInstance().matchesTypeByRef(this.sourceAbility, CardType.KEY);
        });
        // Adds the LRIG key location to the scan and requires the KEY type relative to the source
        // ability.
        this.hintListLocations.add(GameConst.CardLocation.LRIG_KEY);
        return this;
    }

    public TargetFilter ARTS() {
        this.listValidatorsCard.add((Card3D card3D) -> {
            return card3D.getCardIndex().getIndexedInstance().matchesTypeByRef(this.sourceAbility, CardType.ARTS);
        });
        // ARTS and piece both scan the check zone and the LRIG deck in addition to any locations
        // already set.
        this.hintListLocations.add(GameConst.CardLocation.CHECK_ZONE);
        this.hintListLocations.add(GameConst.CardLocation.DECK_LRIG);
        return this;
    }

    public TargetFilter piece() {
        this.listValidatorsCard.add((Card3D card3D) -> {
            return card3D.getCardIndex().getIndexedInstance().matchesTypeByRef(this.sourceAbility, CardType.PIECE);
        });
        this.hintListLocations.add(GameConst.CardLocation.CHECK_ZONE);
        this.hintListLocations.add(GameConst.CardLocation.DECK_LRIG);
        return this;
    }

    public TargetFilter left() {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // The neighbouring location is derived from the source card's location at pick time,
            // so a source card index must be set before picks are tested; right and opposite work
            // the same way.
            return card3D.getCardIndex().getLocation() == CardLocation.getLeftSIGNILocation(this.sourceCardIndex.getLocation());
        });
        return this;
    }

    public TargetFilter right() {
        this.listValidatorsCard.add((Card3D card3D) -> {
            return card3D.getCardIndex().getLocation() == CardLocation.getRightSIGNILocation(this.sourceCardIndex.getLocation());
        });
        return this;
    }

    public TargetFilter opposite() {
        this.listValidatorsCard.add((Card3D card3D) -> {
            return card3D.getCardIndex().getLocation() == CardLocation.getOppositeSIGNILocation(this.sourceCardIndex.getLocation());
        });
        return this;
    }

    public TargetFilter anyLocation() {
        // Every location except BEAT and EXCLUDED is scanned; no validator is added, so other
        // calls decide which cards there pass.
        this.hintListLocations.addAll(List.of(GameConst.CardLocation.values()));
        this.hintListLocations.remove(GameConst.CardLocation.BEAT);
        this.hintListLocations.remove(GameConst.CardLocation.EXCLUDED);
        return this;
    }

    public TargetFilter anyZone() {
        this.targetScope = TargetScope.ZONE;
        return this.anyLocation();
    }

    public TargetFilter publicLocation() {
        // Every location except the decks, hand, life cloth, looked cards, BEAT and EXCLUDED is
        // scanned.
        this.hintListLocations.addAll(List.of(GameConst.CardLocation.values()));
        this.hintListLocations.remove(GameConst.CardLocation.DECK_MAIN);
        this.hintListLocations.remove(GameConst.CardLocation.DECK_LRIG);
        this.hintListLocations.remove(GameConst.CardLocation.HAND);
        this.hintListLocations.remove(GameConst.CardLocation.LIFE_CLOTH);
        this.hintListLocations.remove(GameConst.CardLocation.LOOKED);
        this.hintListLocations.remove(GameConst.CardLocation.BEAT);
        this.hintListLocations.remove(GameConst.CardLocation.EXCLUDED);
        return this;
    }

    public TargetFilter fromField() {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // Accepts a card only when it is the top card of its zone, and adds all field
            // locations to the scan.
            return card3D.getCardIndex().getZoneByLocation().getTopCard().getCardIndex() == card3D.getCardIndex();
        });
        this.hintListLocations.add(GameConst.CardLocation.LRIG);
        this.hintListLocations.add(GameConst.CardLocation.LRIG_ASSIST_LEFT);
        this.hintListLocations.add(GameConst.CardLocation.LRIG_ASSIST_RIGHT);
        this.hintListLocations.add(GameConst.CardLocation.SIGNI_LEFT);
        this.hintListLocations.add(GameConst.CardLocation.SIGNI_CENTER);
        this.hintListLocations.add(GameConst.CardLocation.SIGNI_RIGHT);
        this.hintListLocations.add(GameConst.CardLocation.CHEER);
        return this;
    }

    public TargetFilter fromOutsideField() {
        // Starts from all locations and removes the field ones plus BEAT and EXCLUDED; it adds no
        // validator.
        this.hintListLocations.addAll(List.of(GameConst.CardLocation.values()));
        this.hintListLocations.remove(GameConst.CardLocation.LRIG);
        this.hintListLocations.remove(GameConst.CardLocation.LRIG_ASSIST_LEFT);
        this.hintListLocations.remove(GameConst.CardLocation.LRIG_ASSIST_RIGHT);
        this.hintListLocations.remove(GameConst.CardLocation.SIGNI_LEFT);
        this.hintListLocations.remove(GameConst.CardLocation.SIGNI_CENTER);
        this.hintListLocations.remove(GameConst.CardLocation.SIGNI_RIGHT);
        this.hintListLocations.remove(GameConst.CardLocation.CHEER);
        this.hintListLocations.remove(GameConst.CardLocation.BEAT);
        this.hintListLocations.remove(GameConst.CardLocation.EXCLUDED);
        return this;
    }

    public TargetFilter playable() {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // The instance check runs only while the IS_PLAYABLE bit is set in hintFlagsFilter;
            // not and or overwrite a child's flags with the parent's, so a child's bit is lost
            // when the parent lacks it.
            return (hintFlagsFilter & FilterFlags.IS_PLAYABLE) == 0 || card3D.getCardIndex().getIndexedInstance().isPlayable(this.getSourceTargetRole());
        });

        this.listValidatorsZone.add((FieldZone fieldZone) -> {
            // A zone passes when it has no SIGNI, the owner's CAN_PLACE_SIGNI_ON_ZONE rule check
            // accepts the position, and the cost from COST_TO_PLACE_SIGNI_ON_ZONE can be paid; the
            // position comes from the zone's location.
            return !ZoneSIGNI.isOccupied(fieldZone)
                    && SIGNIZoneRuleCheck.matchesResult((SIGNIZoneRuleCheck) Game.getCurrentGame().getGameRules().getPlayerRuleChecks(
                            Zone.getZoneOwner(fieldZone)).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_PLACE_SIGNI_ON_ZONE), Zone.getZoneOwner(fieldZone), SIGNIZonePosition.getSIGNIPositionByCardLocation(fieldZone.getZoneLocation()))
                    && AbilityCostList.canPayDataCostLists(
                            ((AbilityCost) Game.getCurrentGame().getGameRules().getPlayerRuleChecks(
                            Zone.getZoneOwner(fieldZone)).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.COST_TO_PLACE_SIGNI_ON_ZONE)
                            .check(new PlayerRuleCheckData(
                                            this.getSourceTargetRole(), this.getSourceCardIndex(), this.sourceAbility,
                                            this.getSourceCardIndex(), SIGNIZonePosition.getSIGNIPositionByCardLocation(fieldZone.getZoneLocation()))))
                            .getSourceCostList()
                            .getSourceDataCostLists());
        });
        // The bit is set after the predicates are added, but the card predicate reads it at pick
        // time, so the check is active.
        this.hintFlagsFilter |= FilterFlags.IS_PLAYABLE;
        return this;
    }

    public TargetFilter playableAs(CardIndex cardIndexReplace) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // Delegates to the instance, checking whether it may be played in place of
            // cardIndexReplace under the source ability.
            return card3D.getCardIndex().getIndexedInstance().isPlayableAs(cardIndexReplace, this.sourceAbility);
        });

        return this;
    }

    public TargetFilter withoutAbilities() {
        this.listValidatorsCard.add((Card3D card3D) -> {
            return card3D.getCardIndex().getIndexedInstance().hasNoAbilities();
        });
        return this;
    }

    public TargetFilter withPower(double power) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // Exact double comparison against the current power; no tolerance is applied.
            return card3D.getCardIndex().getIndexedInstance().getPower().getValue().doubleValue() == power;
        });
        return this;
    }

    /**
     * Pass 0 as a parameter to ignore it.
     */
    public TargetFilter withPower(double minValue, double maxValue) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // A bound of 0 is skipped. Example: withPower(0, 5000) keeps cards with power up to
            // 5000, and withPower(3000, 0) keeps cards with power 3000 or more.
            return (minValue == 0 || card3D.getCardIndex().getIndexedInstance().getPower().getValue() >= minValue)
                   && (maxValue == 0 || card3D.getCardIndex().getIndexedInstance().getPower().getValue() <= maxValue);
        });
        return this;
    }

    public TargetFilter withPrintedPower(int... diffs) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // The printed power is compared with the current power, and the comparison result must
            // equal one of the given values. Example: passing 0 keeps cards whose printed and
            // current power compare equal.
            return Arrays.stream(diffs).anyMatch(diff ->
                    card3D.getCardIndex().getCardReference().getPower().compareTo(card3D.getCardIndex().getIndexedInstance().getPower().getValue()) == diff);
        });
        return this;
    }

    public TargetFilter withLevel(int level) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // Uses the range check with equal bounds, so the level must be exactly this value
            // relative to the source ability.
            return card3D.getCardIndex().getIndexedInstance().matchesLevelByRef(this.sourceAbility, level, level);
        });
        return this;
    }

    public TargetFilter withLevel(int minValue, int maxValue) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            return card3D.getCardIndex().getIndexedInstance().matchesLevelByRef(this.sourceAbility, minValue, maxValue);
        });
        return this;
    }

    public TargetFilter withColor() {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // Rejects a card only when its color value equals the colorless flag exactly.
            return card3D.getCardIndex().getIndexedInstance().getColor().getValue().intValue() != CardConst.CardColor.COLORLESS.getFlag();
        });
        return this;
    }

    public TargetFilter withColor(CardConst.CardColor... listColors) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            return card3D.getCardIndex().getIndexedInstance().getColor().matches(listColors);
        });
        return this;
    }

    public TargetFilter withColor(CardDataColor... listDataColors) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // Passes when any of the given data colors matches the card's color.
            return Arrays.stream(listDataColors).anyMatch(dataColor ->
                    card3D.getCardIndex().getIndexedInstance().getColor().matches(dataColor)
            );
        });
        return this;
    }

    public TargetFilter withClass(CardConst.CardSIGNIClass cardSIGNIClass) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            return card3D.getCardIndex().getIndexedInstance().getSIGNIClass().matches(cardSIGNIClass);
        });
        return this;
    }

    public TargetFilter withClass(CardConst.CardSIGNIClass... cardSIGNIClasses) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            return card3D.getCardIndex().getIndexedInstance().getSIGNIClass().matches(cardSIGNIClasses);
        });
        return this;
    }

    public TargetFilter withClass(CardDataSIGNIClass dataSIGNIClass) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            return card3D.getCardIndex().getIndexedInstance().getSIGNIClass().matches(dataSIGNIClass);
        });
        return this;
    }

    public TargetFilter withLRIGType(CardConst.CardLRIGType cardLRIGType) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            return card3D.getCardIndex().getIndexedInstance().getLRIGType().matches(cardLRIGType);
        });
        return this;
    }

    public TargetFilter withLRIGType(CardConst.CardLRIGType... cardLRIGTypes) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            return card3D.getCardIndex().getIndexedInstance().getLRIGType().matches(cardLRIGTypes);
        });
        return this;
    }

    public TargetFilter withLRIGType(CardDataLRIGType dataLRIGType) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            return card3D.getCardIndex().getIndexedInstance().getLRIGType().matches(dataLRIGType);
        });
        return this;
    }

    public TargetFilter withLRIGTeam(CardConst.CardLRIGTeam cardLRIGTeam) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // Both LRIG team checks use the card reference, so the printed team decides, not any
            // modified state of the instance.
            return card3D.getCardIndex().getCardReference().getLRIGTeam() == cardLRIGTeam;
        });
        return this;
    }

    public TargetFilter withLRIGTeam() {
        this.listValidatorsCard.add((Card3D card3D) -> {
            return card3D.getCardIndex().getCardReference().getLRIGTeam() != null;
        });
        return this;
    }

    public TargetFilter withName(String... listNames) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // Substring match on the reference's original name; any listed name suffices, and an
            // empty list rejects every card.
            return Arrays.stream(listNames).anyMatch(name ->
                    card3D.getCardIndex().getCardReference().getOriginalName().contains(name));
        });
        return this;
    }

    public TargetFilter withDescription(String... listDescriptions) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // With no arguments, the check only requires a non-empty description; otherwise any
            // listed substring suffices.
            if (listDescriptions.length > 0) {
                return Arrays.stream(listDescriptions).anyMatch(description ->
                        card3D.getCardIndex().getCardReference().getDescription().contains(description));
            } else {
                return !card3D.getCardIndex().getCardReference().getDescription().isEmpty();
            }
        });
        return this;
    }

    public TargetFilter startsWithDescription(String... listDescriptions) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // Prefix match on the reference description; an empty list rejects every card.
            return Arrays.stream(listDescriptions).anyMatch(description ->
                    card3D.getCardIndex().getCardReference().getDescription().startsWith(description));
        });
        return this;
    }

    public TargetFilter withCost(int cost) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // Uses the original cost from the card reference, so cost changes on the instance are
            // ignored.
            return Cost.getOriginalCostAsNumber(card3D.getCardIndex().getCardReference()) == cost;
        });
        return this;
    }

    public TargetFilter withCost(int rangeMin, int rangeMax) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // A bound of 0 is skipped, as in the power range. Example: withCost(2, 0) keeps cards
            // whose original cost is 2 or more.
            return (rangeMin == 0 || Cost.getOriginalCostAsNumber(card3D.getCardIndex().getCardReference()) >= rangeMin)
                    && (rangeMax == 0 || Cost.getOriginalCostAsNumber(card3D.getCardIndex().getCardReference()) <= rangeMax);
        });
        return this;
    }

    public TargetFilter withState(int flagCardState) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // Keeps cards whose instance reports the given state flag.
            return card3D.getCardIndex().getIndexedInstance().isState(flagCardState);
        });
        return this;
    }

    public TargetFilter withCost() {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // Keeps cards with an original cost above 0.
            return Cost.getOriginalCostAsNumber(card3D.getCardIndex().getCardReference()) > 0;
        });
        return this;
    }

    public TargetFilter withUseCondition(GameConst.UseCondition useCondition) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // Compares the instance's use condition by identity.
            return card3D.getCardIndex().getIndexedInstance().getUseCondition() == useCondition;
        });
        return this;
    }

    public TargetFilter withUseTiming(int flagsUseTiming) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // Passes if the instance's use-timing flags share at least one bit with the given
            // mask.
            return (card3D.getCardIndex().getIndexedInstance().getUseTimingFlags().getValue().intValue() & flagsUseTiming) != 0;
        });
        return this;
    }

    @SafeVarargs
    public final TargetFilter withStockAbility(Class<? extends StockAbility>... stockAbilityClasses) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // Only enabled, unmuted abilities created from a stock ability count, and the stock
            // ability's class must equal one of the given classes exactly, so subclasses do not
            // match.
            return card3D.getCardIndex().getIndexedInstance().getAbilityList().stream().anyMatch(ability ->
                    ability.getSourceStockAbility() != null && !ability.isDisabled() && !ability.isMuted()
                    && Arrays.asList(stockAbilityClasses).contains(ability.getSourceStockAbility().getClass()));
        });
        return this;
    }

    public TargetFilter not(TargetFilter filter) {
        // The child receives this filter's settings now, so later changes to this filter are not
        // copied. The owner flags and scanned locations are not copied, so the child keeps its
        // default of both owners.
        filter.setAsTargeted(this.isTargeted);
        filter.setHintFilterFlags(this.hintFlagsFilter);
        filter.setSourceAbility(this.sourceAbility);
        filter.setSourceCardIndex(this.sourceCardIndex);
        filter.setTargetContext(this.targetContext);
        filter.setTargetHint(this.hintTargetType);
        filter.setTargetRole(this.sourceTargetRole);
        // The child's full isPickValid is negated, including its own ownership and targeting
        // steps.
        this.listValidatorsCard.add((Card3D card3D) -> {
            return !filter.isPickValid(card3D);
        });
        this.listValidatorsZone.add((FieldZone fieldZone) -> {
            return !filter.isPickValid(fieldZone);
        });
        return this;
    }

    public TargetFilter or(TargetFilter... listFilters) {
        // Each child gets this filter's settings now, and its scanned locations are merged into
        // this filter's, so locations the children scan are visited here too.
        for (TargetFilter filter : listFilters) {
            filter.setAsTargeted(this.isTargeted);
            filter.setHintFilterFlags(this.hintFlagsFilter);
            filter.setSourceAbility(this.sourceAbility);
            filter.setSourceCardIndex(this.sourceCardIndex);
            filter.setTargetContext(this.targetContext);
            filter.setTargetHint(this.hintTargetType);
            filter.setTargetRole(this.sourceTargetRole);
            // The locations a child holds at this moment are copied; locations it gains later are
            // not merged.
            this.hintListLocations.addAll(filter.getHintLocationsData());
        }
        // Passes when any child accepts the card or zone; with no children, every card and zone is
        // rejected.
        this.listValidatorsCard.add((Card3D card3D) -> {
            return Arrays.stream(listFilters).anyMatch(filter -> filter.isPickValid(card3D));
        });
        this.listValidatorsZone.add((FieldZone fieldZone) -> {
            return Arrays.stream(listFilters).anyMatch(filter -> filter.isPickValid(fieldZone));
        });
        return this;
    }

    public TargetFilter custom(CardFunctionalConditionalHandler handler) {
        this.listValidatorsCard.add((Card3D card3D) -> {
            // Runs the given handler on the card index; its result decides the pick.
            return handler.handle(card3D.getCardIndex());
        });
        return this;
    }

    public int getHintOwnerFlags() {
        return this.hintFlagsOwner;
    }

    /**
     * Returns the live set, so callers such as or can read it and any changes they make affect
     * this filter's scan.
     */
    public Set<GameConst.CardLocation> getHintLocationsData() {
        return this.hintListLocations;
    }

    public TargetHint getHintTargetType() {
        return this.hintTargetType;
    }

    public int getHintFilterFlags() {
        return this.hintFlagsFilter;
    }

    public void setHintFilterFlags(int hintFlagsFilter) {
        this.hintFlagsFilter = hintFlagsFilter;
    }

    public TargetContext getTargetContext() {
        return this.targetContext;
    }

    public TargetScope getTargetScope() {
        return this.targetScope;
    }

    private boolean isCardInstanceSafe() {
        // Tests the IS_CARD_INSTANCE_SAFE bit, which only fromSafeLocation or setHintFilterFlags
        // can set.
        return (hintFlagsFilter & FilterFlags.IS_CARD_INSTANCE_SAFE) != 0;
    }

    public <T extends Targetable> DataTable<T> getExportedData() {
        // Recomputes the table through a non-silent count before returning it, so each call logs
        // the count and drops earlier results; the element type is an unchecked cast chosen by the
        // caller.
        this.getValidTargetsCount();
        return (DataTable<T>) this.dataExported;
    }

    public int getValidTargetsCount() {
        return this.getValidTargetsCount(false);
    }

    public int getValidTargetsCount(boolean isSilent) {
        // Cleared first so entries from an earlier run never mix with this one.
        this.dataExported.clear();

        int count = 0;

        // Each owner bit adds one pass. Example: flags 3 count the source role's locations and
        // then the opponent's, and both passes add to the same exported table.
        if ((this.hintFlagsOwner & HINT_OWNER_OWN) != 0) {
            count += this.getValidTargetsCount(this.getSourceTargetRole());
        }

        if ((this.hintFlagsOwner & HINT_OWNER_OP) != 0) {
            count += this.getValidTargetsCount(GamePlayerRole.getOpponentRole(this.getSourceTargetRole()));
        }

        // Only the non-silent path writes the count to the log.
        if (!isSilent) {
            Log.printMessage(">>> VALID TARGETS: " + count);
        }

        return count;
    }

    private int getValidTargetsCount(GamePlayerRole rolePlayer) {
        int count = 0;

        // Visits each scanned location for the given player; locations without a zone for that
        // player are skipped below.
        for (CardLocation location : this.hintListLocations) {
            Zone zone = FieldData.getZoneByLocation(rolePlayer, location);
            // Hidden zones are skipped, and in card context an empty zone is skipped before any
            // validator runs.
            if (zone == null || !zone.getNode().isVisible() || (this.targetContext == TargetContext.CARD && zone.getZoneCardList().isEmpty())) {
                continue;
            }

            // In card scope a SIGNI location yields at most one entry. Example: three cards
            // stacked on the left SIGNI zone give at most one count, for the top card.
            if (CardLocation.isSIGNI(location) && this.targetScope == TargetScope.CARD) {
                FieldZone fieldZone = (FieldZone) zone;

                // In card context the zone must be occupied and its top card must pass; in zone
                // context the zone itself must pass.
                if ((this.targetContext == TargetContext.CARD && (!FieldZone.isOccupied(fieldZone) || !this.isPickValid(fieldZone.getTopCard())))
                           || (this.targetContext == TargetContext.ZONE && !this.isPickValid(fieldZone))) {
                    continue;
                }

                // What gets exported follows the context, not the scope.
                this.dataExported.add(this.targetContext == TargetContext.CARD
                        ? fieldZone.getTopCard().getCardIndex() : fieldZone);
                ++count;

            } else if (GameConst.CardLocation.isPlayerPrivate(location)
                    && (rolePlayer != Game.getCurrentGame().getPlayerRole()
                    || Game.getCurrentGame().isNeutralPerspectiveGame())) {
                // Hidden zones are only counted, their cards are not exported
                count += zone.getTotalCards();
            } else {
                // In card context every card in the zone is tested and each accepted one is
                // exported and counted.
                if (this.targetContext == TargetContext.CARD) {
                    for (Card3D card3D : zone.getZoneCardList()) {
                        // The instance test repeats the one inside isPickValid, so a card without
                        // an instance is skipped before any validator runs.
                        if (card3D.getCardIndex().getIndexedInstance() == null && !this.isCardInstanceSafe() || !this.isPickValid(card3D)) {
                            continue;
                        }

                        this.dataExported.add(card3D.getCardIndex());
                        ++count;
                    }
                } else if (this.targetContext == TargetContext.ZONE && zone instanceof FieldZone fieldZone && this.isPickValid(fieldZone)) {
                    this.dataExported.add(fieldZone);
                    ++count;
                }
            }
        }

        return count;
    }

    /**
     * Counts every card in the scanned locations for each selected owner, without running any
     * validator, and writes the total to standard output.
     */
    public int getTotalTargetsCount() {
        int count = 0;

        for (GameConst.CardLocation location : this.hintListLocations) {
            if ((this.hintFlagsOwner & HINT_OWNER_OWN) != 0) {
                count += FieldData.getZoneByLocation(this.getSourceTargetRole(), location).getTotalCards();
            }

            if ((this.hintFlagsOwner & HINT_OWNER_OP) != 0) {
                count += FieldData.getZoneByLocation(GamePlayerRole.getOpponentRole(this.getSourceTargetRole()), location).getTotalCards();
            }
        }

        System.out.println(">>> TOTAL TARGETS: " + count);
        return count;
    }
}
