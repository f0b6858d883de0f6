package open.batoru.data.ability;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import open.batoru.catalog.description.DisabledDescriptionModifier;
import open.batoru.catalog.description.UseLimitedDescriptionModifier;
import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.ChronoDuration;
import open.batoru.core.gameplay.ChronoRecordScheduler;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.CardConst;
import open.batoru.data.DataTable;
import open.batoru.data.ModifiableFlag;
import open.batoru.data.ModifiableInteger;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.data.ability.stock.StockAbility;
import open.batoru.game._3d.Card3D;
import open.batoru.ui.UI;

/**
 * Base for card abilities: holds the source card, condition, cost lists, effect, activation rules
 * and a ModifiableFlag word of AbilityFlag bits, and drives use limits, muting and disabling
 * through chrono records.
 */
public abstract class Ability {

    /**
     * A class used for setting the ability flags.
     */
    public static class AbilityFlag {
        /** No flags are set. */
        public static final int NONE = 0;
        /** Indicates that the ability is only active for its own source card. */
        public static final int SELF_SOURCE_ONLY = 0x1;
        /** Indicates that the ability can be repeated. */
        public static final int REPEATABLE = 0x2;
        /** Indicates that the ability source doesn't have to be in an active location. */
        public static final int IGNORE_LOCATION = 0x4;
        /** Indicates that the ability ignores under flags. */
        public static final int IGNORE_UNDER_FLAGS = 0x8;
        /** Indicates that the ability has reached its use limit. */
        public static final int USE_LIMITED = 0x10;
        /** Indicates that the ability is muted. */
        public static final int MUTED = 0x20;
        /** Indicates that the ability is disabled. */
        public static final int DISABLED = 0x40;
        /** Indicates that the ability has been cancelled. */
        public static final int CANCELLED = 0x80;
        /** Indicates that the ability has been responded to by a cut-in. */
        public static final int CUTIN_RESPONDED = 0x100;
        /** Indicates that the ability will resolve a second time. */
        public static final int RESOLVE_TWICE = 0x200;
        /** Indicates that the ability has been registered temporarily and gets no description modifiers. */
        public static final int TEMPORARY = 0x400;
        /** Indicates that the ability is bonded. */
        public static final int BONDED = 0x800;
        /** Indicates that the ability is a recollect ability. */
        public static final int RECOLLECT = 0x1000;
        /** Indicates if the ability was activated while its source card was transient. */
        public static final int ACTIVATED_WHILE_TRANSIENT = 0x2000;
        /** Indicates if the ability was disabled or muted while its source card was transient. */
        public static final int RETAIN_DISABLED_WHILE_TRANSIENT = 0x4000;
        /** Indicates if the ability needs to be enabled after its source card stops being transient. */
        public static final int FORCE_ENABLE_AFTER_TRANSIENT = 0x8000;
    }

    /**
     * An interface used by abilities that need to apply a dynamic description.
     */
    @FunctionalInterface
    public interface DynamicAbilityDescriptionHandler {
        String getDescription();
    }

    /**
     * An interface used by abilities that do need to be initialized when added to a card instance.
     */
    @FunctionalInterface
    public interface OnAbilityInitHandler {
        void handle();
    }

    /**
     * An interface used for handling events (i.e. when an ability is enabled or disabled).
     */
    @FunctionalInterface
    public interface AbilityHandler {
        void handle(CardIndex cardIndex);
    }

    /** The ID of the ability. */
    private int abilityId;
    /** The ability name. */
    private String abilityName;

    /** The list of nested ability descriptions (if any). */
    private final List<String> listNestedAbilityDescriptions = new ArrayList<>();
    /** The offset that is used when displaying the nested descriptions (if any). */
    private int abilityNestedDescriptionOffset;
    /** The handlers that are called when the ability is enabled. */
    private final List<AbilityHandler> listHandlersOnAbilityEnabled = new ArrayList<>();
    /** The handlers that are called when the ability is disabled. */
    private final List<AbilityHandler> listHandlersOnAbilityDisabled = new ArrayList<>();
    /** A dynamic description handler (possibly null). */
    private DynamicAbilityDescriptionHandler handlerDynamicDescription;
    /** An optional handler that is invoked when the ability is initialized. */
    private OnAbilityInitHandler handlerOnAbilityInit;
    /** The source card of this ability. */
    private int sourceCardId;
    /** The source card index. */
    private CardIndex sourceCardIndex;
    /** A reference to the source stock ability of this ability (optional). */
    private StockAbility sourceStockAbility;
    /** A reference to the source ability that has attached this ability (optional). */
    private Ability sourceAttachAbility;
    /** A reference to the source player-role that has attached this ability (optional). */
    private Game.GamePlayerRole sourceAttachPlayerRole;

    /** The ability condition (may be the default always-true condition). */
    private AbilityCondition condition = AbilityConditionWithSource.ALWAYS_TRUE;
    /** The list of costs paid for this ability to function. */
    private final List<AbilityCostList> costs = new ArrayList<>();
    /** The ability effect. */
    private AbilityEffect effect;

    /** The game event that must be triggered so that this ability becomes activated. */
    private GameConst.GameEventId activeEvent;
    /** The locations from which this ability can be activated. */
    private final List<GameConst.CardLocation> listActiveLocations = new ArrayList<>();
    /** The use timing flags of the ability. */
    private ModifiableFlag flagsUseTiming = new ModifiableFlag(0);
    /** The card type expected during a cut-in ability (e.g. for spell cut-ins only). */
    private CardConst.CardType cutInExpectedCardType;
    /** The under type expected by this ability. */
    private int flagsUnderType;

    /** The recollect count (if any) that is required for this ability to be resolvable. */
    private int recollectCount;

    /** The use limit associated with this ability. */
    private AbilityConst.UseLimit useLimitType;
    /** The number of times that this ability can still be used. */
    private ModifiableInteger useLimit;

    /** A list of records that indicate when the ability can be reset. */
    private List<ChronoRecordScheduler.ChronoRecord> useLimitChronoRecords;
    /** The ability flags (muted, repeatable, disabled, bonded, temporary, etc.). */
    private final ModifiableFlag flags = new ModifiableFlag(AbilityFlag.NONE);
    private int flagsDefault;

    private UseLimitedDescriptionModifier descriptionModifierUseLimit;
    private DisabledDescriptionModifier descriptionModifierDisabled;

    public final void setSourceCardId(int sourceCardId) {
        this.sourceCardId = sourceCardId;

        // invalidate source index
        if (sourceCardIndex != null) sourceCardIndex = null;
    }

    public final int getSourceCardId() {
        return sourceCardId;
    }

    public final CardIndex getSourceCardIndex() {
        if (sourceCardIndex == null)  {
            // The index is looked up lazily in the current game's registry and cached until
            // setSourceCardId changes the ID.
            sourceCardIndex = Game.getCurrentGame().getIndexRegistry().getIndex(sourceCardId);
        }

        return sourceCardIndex;
    }

    public final void setAbilityId(int abilityId) {
        this.abilityId = abilityId;
    }

    public final int getAbilityId() {
        return abilityId;
    }

    public final void setSourceStockAbility(StockAbility sourceStockAbility) {
        this.sourceStockAbility = sourceStockAbility;
    }

    public final StockAbility getSourceStockAbility() {
        return sourceStockAbility;
    }

    public final void setSourceAttachAbility(Ability sourceAttachAbility) {
        this.sourceAttachAbility = sourceAttachAbility;
    }

    public final Ability getSourceAttachAbility() {
        return sourceAttachAbility;
    }

    public final void setSourceAttachPlayerRole(Game.GamePlayerRole rolePlayer) {
        sourceAttachPlayerRole = rolePlayer;
    }

    public final Game.GamePlayerRole getSourceAttachPlayerRole() {
        return sourceAttachPlayerRole;
    }

    public final Game.GamePlayerRole getAbilityOwner() {
        // An attaching player role takes precedence over the source card's current owner.
        return sourceAttachPlayerRole == null ? getSourceCardIndex().getCurrentOwnerSafe() : sourceAttachPlayerRole;
    }

    /**
     * Reset the ability flags to their default state (should be invoked by the event bucket).
     */
    public void resetFlags() {
        int flagsToRetain = 0;

        if (getSourceCardIndex().getIndexedInstance() != null && getSourceCardIndex().getIndexedInstance().isState(2048)) {
            final int value = flags.getValue();

            // The three cases only apply while the source instance reports state 2048, and at most
            // one runs, in this order. The first returns early, so every other flag survives this
            // reset. In the third, enable() is called while FORCE_ENABLE_AFTER_TRANSIENT is still
            // set, which is what keeps enable() from deferring again.
            if ((value & AbilityFlag.ACTIVATED_WHILE_TRANSIENT) != 0) {
                // this ability was activated while the card was transient: only clear that flag
                flags.addValue(-AbilityFlag.ACTIVATED_WHILE_TRANSIENT);
                return; // skip flags reset
            } else if ((value & AbilityFlag.RETAIN_DISABLED_WHILE_TRANSIENT) != 0) {
                // clear the RETAIN_DISABLED_WHILE_TRANSIENT flag and retain the disabled and muted flags
                flags.addValue(-AbilityFlag.RETAIN_DISABLED_WHILE_TRANSIENT);
                // Example: a value of 0x4060 (RETAIN_DISABLED_WHILE_TRANSIENT, DISABLED, MUTED)
                // retains 0x60, which is added back after the base value is restored below.
                flagsToRetain |= (value & AbilityFlag.DISABLED) | (value & AbilityFlag.MUTED);
            } else if ((value & AbilityFlag.FORCE_ENABLE_AFTER_TRANSIENT) != 0) {
                // this ability was enabled while the card was transient, so enable it now
                enable();

                // remove the force enable flag
                flags.addValue(-AbilityFlag.FORCE_ENABLE_AFTER_TRANSIENT);
            }
        }

        // reset every flag
        flags.resetValue();
        // The base is the snapshot taken in onAbilityInit, so flags added after init are dropped
        // here unless they were retained above.
        flags.setBaseValue(flagsDefault);
        if (flagsToRetain > 0) flags.addValue(flagsToRetain); // restore the retained flags

        // remove use limit chrono records (if any)
        removeUseLimitChronoRecords();
    }

    public final String getNestedAbilityDescription(int nestedOffset) {
        return listNestedAbilityDescriptions.get(nestedOffset);
    }

    public final void addNestedAbilityDescription(String description) {
        // Inserting at size() is the same as appending, so offsets given to
        // getNestedAbilityDescription follow the order of addition.
        listNestedAbilityDescriptions.add(listNestedAbilityDescriptions.size(), description); // ensure the description is at the correct place
    }

    public final int getTotalNestedAbilityDescriptions() {
        return listNestedAbilityDescriptions.size();
    }

    public final void setNestedDescriptionOffset(int offset) {
        abilityNestedDescriptionOffset = offset;
    }

    public final int getNestedDescriptionOffset() {
        return abilityNestedDescriptionOffset;
    }

    public final void setDynamicAbilityDescription(DynamicAbilityDescriptionHandler handlerDynamicDescription) {
        this.handlerDynamicDescription = handlerDynamicDescription;
    }

    public final DynamicAbilityDescriptionHandler getDynamicAbilityDescriptionHandler() {
        return handlerDynamicDescription;
    }

    public final void setName(String abilityName) {
        this.abilityName = abilityName;
    }

    public final void setCondition(AbilityConditionWithSource condition) {
        this.condition = condition;
    }

    public final void setCondition(AbilityConditionNoSource condition) {
        this.condition = condition;
    }

    public final void setCost(List<AbilityCostList> dataCostLists) {
        costs.clear();
        for (AbilityCostList costList : dataCostLists) {
            costList.setSourceAbility(this);
            costs.add(costList);
        }
    }

    public final void setCost(AbilityCostList costList) {
        // null is rejected here, and the existing lists are cleared only after the new list is
        // linked to this ability.
        if (costList == null) throw new IllegalArgumentException();

        costList.setSourceAbility(this);

        costs.clear();
        costs.add(costList);
    }

    public final void setCost(AbilityCost... costs) {
        // Unlike the other overloads, this appends a list instead of replacing the existing ones.
        // An empty argument changes nothing.
        if (costs.length == 0) return;

        final AbilityCostList costList = new AbilityCostList(costs);
        costList.setSourceAbility(this);

        this.costs.add(costList);
    }

    public final void setEffect(AbilityEffectNoSource effect) {
        this.effect = effect;

        // setActiveEvent reads this flag, so call setEffect first if the DISCARD event should give
        // the default HAND location.
        this.flags.addValue(AbilityFlag.SELF_SOURCE_ONLY); // auto-set the flag
    }

    public final void setEffect(AbilityEffectWithSource effect) {
        this.effect = effect;
    }

    /**
     * Only EXCEED and DISCARD get defaults, and these add to the current settings rather than
     * replacing them.
     */
    public final void setActiveEvent(GameConst.GameEventId event) {
        activeEvent = event;
        // set the default flags for each event
        if (event == GameConst.GameEventId.EXCEED) {
            setActiveUnderFlags(GameConst.CardUnderType.UNDER_GENERIC);
        } else if (isActiveBySelfSourceOnly() && event == GameConst.GameEventId.DISCARD) {
            setActiveLocation(GameConst.CardLocation.HAND);
        }
    }

    public final void setActiveLocation(GameConst.CardLocation... locations) {
        // Locations accumulate over calls, and duplicates are kept.
        listActiveLocations.addAll(List.of(locations));
    }

    public final void setActiveUseTiming(int flagsUseTiming) {
        // This replaces the flag object, so a reference obtained earlier from getActiveUseTiming
        // no longer reflects the ability.
        this.flagsUseTiming = new ModifiableFlag(flagsUseTiming);
    }

    public final void setActiveUnderFlags(GameConst.CardUnderType underType) {
        setActiveUnderFlags(underType.getFlags());
    }

    public final void setActiveUnderFlags(int flagsUnderType) {
        this.flagsUnderType = flagsUnderType;
    }

    public final void setUseLimit(AbilityConst.UseLimit useLimitType, int useLimit) {
        this.useLimitType = useLimitType;
        this.useLimit = new ModifiableInteger(useLimit);
    }

    public final String getName() {
        return abilityName;
    }

    private AbilityCondition getCondition() {
        return condition;
    }

    public final AbilityCondition.ConditionState getConditionState(CardIndex cardIndex) {
        // The default filter sources are set before the condition is evaluated, because the
        // condition may rely on them.
        TargetFilter.setDefaultSources(getSourceCardIndex(), this);
        return getCondition().getState(cardIndex);
    }

    public final List<AbilityCostList> getCostLists() {
        return costs;
    }

    public final AbilityCost getCost() {
        return getCost(0);
    }

    public final AbilityCost getCost(int costId) {
        return getCost(costId, 0);
    }

    public final AbilityCost getCost(int costId, int costListId) {
        // costId picks the cost list and costListId picks the cost inside it. This returns null
        // only when there are no lists, and an index out of range throws.
        return !costs.isEmpty() ? costs.get(costId).getDataArray().get(costListId) : null;
    }

    public final DataTable<AbilityCost.Payable> getCostPaidData() {
        return getCostPaidData(0);
    }

    public final DataTable<AbilityCost.Payable> getCostPaidData(int costId) {
        return getCostPaidData(costId, 0);
    }

    public final DataTable<AbilityCost.Payable> getCostPaidData(int costId, int costListId) {
        // The null check looks at entry 0 of the list, not at costListId.
        return getCost(costId) != null ? getCost(costId, costListId).getPaidCostData() : null;
    }

    public final void setOnAbilityInit(OnAbilityInitHandler handlerOnAbilityInit) {
        this.handlerOnAbilityInit = handlerOnAbilityInit;
    }

    /**
     * This method is invoked when the ability is added to the card instance.
     */
    public void onAbilityInit() {
        // Snapshot of the flags set during setup, such as SELF_SOURCE_ONLY from setEffect or
        // RECOLLECT from setRecollect, which resetFlags restores. Anything set after this call is
        // not part of the default.
        flagsDefault = flags.getValue();

        if (handlerOnAbilityInit != null) handlerOnAbilityInit.handle();
    }

    /**
     * This should be invoked by the event bucket when the ability has been added to the bucket.
     */
    public final void onAbilityAddedToBucket() {
        // check if this ability is use-limited
        if (useLimitType == null || useLimit.getValue() <= 0) {
            return; // this ability is not use-limited
        }

        // check if the ability was recorded while its source card was transient
        if (getSourceCardIndex().getIndexedInstance() != null && getSourceCardIndex().getIndexedInstance().isState(2048)) {
            // mark this ability as having been activated while the card was transient
            flags.addValue(AbilityFlag.ACTIVATED_WHILE_TRANSIENT);
        }

        // the ability has been used
        ModifiableVariable.ModifiableValueReference<Integer> valueLimit = useLimit.addValue(-1);

        if (useLimitType == AbilityConst.UseLimit.TURN) {
            // process a turn-limited ability
            if (useLimit.getValue() == 0) {
                // apply a description modifier
                if (getSourceAttachAbility() == null && getSourceAttachPlayerRole() == null) {
                    // Attached abilities get no description modifier, and the expiry callback
                    // below skips removal when the field is still null.
                    descriptionModifierUseLimit = new UseLimitedDescriptionModifier(getSourceCardIndex(), getAbilityId()); // only set the modifier if this ability was not added by another ability or player-role
                    getSourceCardIndex().getIndexedInstance().addCardDescriptionModifier(descriptionModifierUseLimit);
                }

                // The flag reference is kept so that turn end removes exactly this contribution.
                ModifiableVariable.ModifiableValueReference<Integer> valueFlag = flags.addValue(AbilityFlag.USE_LIMITED);

                ChronoRecordScheduler.ChronoRecord recordFlag = new ChronoRecordScheduler.ChronoRecord(ChronoDuration.turnEnd());
                recordFlag.setOnChronoRecordExpired(() -> {
                    // remove the description modifier
                    if (descriptionModifierUseLimit != null) {
                        if (getSourceCardIndex().getIndexedInstance() != null) getSourceCardIndex().getIndexedInstance().removeCardDescriptionModifier(descriptionModifierUseLimit);
                        descriptionModifierUseLimit = null;
                    }

                    flags.removeValue(valueFlag);
                });
                addUseLimitChronoRecord(recordFlag);
            }

            // reset the use limit at the end of turn
            ChronoRecordScheduler.ChronoRecord recordUseLimit = new ChronoRecordScheduler.ChronoRecord(ChronoDuration.turnEnd());
            // Removing this use's -1 restores the count at turn end, so each use has its own reset
            // record.
            recordUseLimit.setOnChronoRecordExpired(() -> useLimit.removeValue(valueLimit));
            addUseLimitChronoRecord(recordUseLimit);
        } else if (useLimitType == AbilityConst.UseLimit.GAME && useLimit.getValue() == 0){
            // apply a description modifier
            getSourceCardIndex().getIndexedInstance().addCardDescriptionModifier(new UseLimitedDescriptionModifier(getSourceCardIndex(), getAbilityId()));

            flags.addValue(AbilityFlag.USE_LIMITED);
        }
    }

    public void onAbilityEnd(boolean wasResolved) {
        // default implementation does nothing
    }

    private void addUseLimitChronoRecord(ChronoRecordScheduler.ChronoRecord record) {
        // create the list if it doesn't exist
        if (useLimitChronoRecords == null) useLimitChronoRecords = new ArrayList<>();

        // add the record
        useLimitChronoRecords.add(record);
        // The record is kept in this ability's own list as well as the game's scheduler, so
        // resetFlags can force all of them to expire.
        Game.getCurrentGame().getChronoScheduler().addChronoRecord(record);
    }

    private void removeUseLimitChronoRecords() {
        // exit if no record exists
        if (useLimitChronoRecords == null) return;

        // forcefully expire all records
        useLimitChronoRecords.forEach(ChronoRecordScheduler.ChronoRecord::forceExpire);

        // clear the list and set this variable to null (to de-reference the list object)
        useLimitChronoRecords.clear();
        // Setting the list to null lets addUseLimitChronoRecord create a fresh list on the next
        // use.
        useLimitChronoRecords = null;
    }

    public final void resolveEffect(CardIndex cardIndex) {
        // This throws if no effect was set.
        effect.resolve(cardIndex);
    }

    public final GameConst.GameEventId getActiveEvent() {
        return activeEvent;
    }

    public final List<GameConst.CardLocation> getActiveLocations() {
        return listActiveLocations;
    }

    public final ModifiableFlag getActiveUseTiming() {
        return flagsUseTiming;
    }

    public final int getActiveUnderFlags() {
        return flagsUnderType;
    }

    public final void setCutInExpectedCardType(CardConst.CardType cardType) {
        cutInExpectedCardType = cardType;
    }

    public final CardConst.CardType getCutInExpectedCardType() {
        // Defaults to SPELL when no type was set.
        return cutInExpectedCardType == null ? CardConst.CardType.SPELL : cutInExpectedCardType;
    }

    public final void setRecollect(int count) {
        flags.addValue(AbilityFlag.RECOLLECT);
        recollectCount = count;
    }

    public final boolean hasRecollect() {
        return (flags.getValue() & AbilityFlag.RECOLLECT) != 0;
    }

    public final boolean isRecollectFulfilled() {
        // make sure this ability has a valid recollect value
        if (recollectCount == 0) return false;

        // get the owner of this ability (this is used to check the right player's trash zone)
        final Game.GamePlayerRole roleAbilityOwner = getAbilityOwner();

        // get all cards in the lrig trash
        final List<Card3D> list = new ArrayList<>(UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(roleAbilityOwner).getTrashZone(Deck.DeckType.LRIG).getZoneCardList());
        // count the arts among them
        final long count = list
                .stream()
                .filter(card3D -> card3D.getCardIndex().getCardReference().getType().matches(CardConst.CardType.ARTS))
                .count();

        // Example: with a recollect count of 3 and 2 arts in the trash, this returns false.
        return count >= recollectCount;
    }

    public final ModifiableFlag getFlags() {
        return flags;
    }

    public final boolean isUseLimited() {
        return (flags.getValue() & AbilityFlag.USE_LIMITED) != 0;
    }

    public final boolean isActiveLocationIgnored() {
        return (flags.getValue() & AbilityFlag.IGNORE_LOCATION) != 0;
    }

    public final boolean areActiveUnderFlagsIgnored() {
        return (flags.getValue() & AbilityFlag.IGNORE_UNDER_FLAGS) != 0;
    }

    public void mute() {
        mute(ChronoDuration.permanent());
    }

    public final void mute(ChronoDuration chronoDuration) {
        flags.addValue(AbilityFlag.MUTED);

        // Only a duration other than permanent() schedules an unmute when it expires.
        if (chronoDuration != ChronoDuration.permanent()) {
            // the ability will only be temporarily muted
            ChronoRecordScheduler.ChronoRecord recordFlag = new ChronoRecordScheduler.ChronoRecord(getSourceCardIndex(), chronoDuration);
            recordFlag.setOnChronoRecordExpired(this::unmute);
            Game.getCurrentGame().getChronoScheduler().addChronoRecord(recordFlag);
        }
    }

    public void transientMute() {
        // RETAIN_DISABLED_WHILE_TRANSIENT is set before muting, so resetFlags keeps MUTED while
        // the source instance reports state 2048.
        flags.addValue(AbilityFlag.RETAIN_DISABLED_WHILE_TRANSIENT);
        mute();
    }

    public void unmute() {
        flags.addValue(-AbilityFlag.MUTED);
    }

    public final boolean isMuted() {
        return (flags.getValue() & AbilityFlag.MUTED) != 0;
    }

    public void disable() {
        disable(ChronoDuration.permanent());
    }

    public final void disable(ChronoDuration chronoDuration) {
        // The description modifier and the disabled handlers only run when the ability goes from
        // enabled to disabled while registered. The DISABLED flag below is added on every call.
        if (!isDisabled() && isRegistered()) {
            if (!isTemporary() && getSourceAttachAbility() == null && getSourceAttachPlayerRole() == null) {
                // apply a description modifier
                if (getSourceCardIndex().getIndexedInstance() != null) {
                    descriptionModifierDisabled = new DisabledDescriptionModifier(getSourceCardIndex(), getAbilityId());
                    getSourceCardIndex().getIndexedInstance().addCardDescriptionModifier(descriptionModifierDisabled);
                }
            }

            // notify the disabled handlers unless this is a constant ability
            if (!(this instanceof ConstantAbility)) callOnAbilityDisabledHandler(getSourceCardIndex());
        }

        flags.addValue(AbilityFlag.DISABLED); // apply the disabled flag regardless of other processing

        // The re-enable record is also scheduled for a permanent disable once a description
        // modifier has been applied.
        if (chronoDuration != ChronoDuration.permanent() || descriptionModifierDisabled != null) {
            // schedule the ability to be enabled again when the duration expires
            ChronoRecordScheduler.ChronoRecord recordFlag = new ChronoRecordScheduler.ChronoRecord(getSourceCardIndex(), chronoDuration);
            recordFlag.setOnChronoRecordExpired(this::enable);
            Game.getCurrentGame().getChronoScheduler().addChronoRecord(recordFlag);
        }
    }

    public void transientDisable() {
        // The flag comes before disable(), for the same retention in resetFlags as transientMute.
        flags.addValue(AbilityFlag.RETAIN_DISABLED_WHILE_TRANSIENT);
        disable();
    }

    public void enable() {
        // An ability that is not registered is never enabled, and no deferral flag is set for it.
        if (!isRegistered()) return;

        // while the source card is transient, defer the enable until it stops being transient
        if (getSourceCardIndex().getIndexedInstance().isState(2048) && (flags.getValue() & AbilityFlag.FORCE_ENABLE_AFTER_TRANSIENT) == 0) {
            flags.addValue(AbilityFlag.FORCE_ENABLE_AFTER_TRANSIENT);
            return;
        }

        final boolean wasDisabled = isDisabled();

        flags.addValue(-AbilityFlag.DISABLED); // remove the disabled flag regardless of other processing

        // The modifier is removed and the handlers run only when DISABLED actually went from set
        // to clear.
        if (wasDisabled && !isDisabled()) {
            if (descriptionModifierDisabled != null) {
                if (getSourceCardIndex().getIndexedInstance() != null) getSourceCardIndex().getIndexedInstance().removeCardDescriptionModifier(descriptionModifierDisabled);
                descriptionModifierDisabled = null;
            }

            if (!(this instanceof ConstantAbility)) callOnAbilityEnabledHandler(getSourceCardIndex());
        }
    }

    public final boolean isDisabled() {
        return (flags.getValue() & AbilityFlag.DISABLED) != 0;
    }

    public final void cancel() {
        flags.addValue(AbilityFlag.CANCELLED);
    }

    public final boolean isCancelled() {
        return (flags.getValue() & AbilityFlag.CANCELLED) != 0;
    }


    public final boolean isRepeatable() {
        return (flags.getValue() & AbilityFlag.REPEATABLE) != 0;
    }

    public final boolean isCutInResponded() {
        return (flags.getValue() & AbilityFlag.CUTIN_RESPONDED) != 0;
    }

    public final boolean isTemporary() {
        return (flags.getValue() & AbilityFlag.TEMPORARY) != 0;
    }

    public final boolean isBonded() {
        return (flags.getValue() & AbilityFlag.BONDED) != 0;
    }

    public final boolean isActiveBySelfSourceOnly() {
        return (flags.getValue() & AbilityFlag.SELF_SOURCE_ONLY) != 0;
    }

    /**
     * Check if this ability should be added to the event bucket when the specified event is processed.
     * @param event an incoming event that is being processed.
     * @return {@code true} should be added to the event bucket, {@code false} otherwise.
     */
    public boolean isActiveDuringEvent(GameEvent event) {
        // Only the event ID is compared; location and condition checks happen elsewhere.
        return activeEvent == event.getId();
    }

    /**
     * Add a handler which will be invoked when the ability is enabled.
     * @param handleAbilityEnabled the ability enable handler.
     */
    public void setOnAbilityEnabled(AbilityHandler handleAbilityEnabled) {
        listHandlersOnAbilityEnabled.add(handleAbilityEnabled);
    }

    /**
     * Invoke the handlers registered for when this ability is enabled.
     * @param cardIndex the ability source card index.
     */
    public void callOnAbilityEnabledHandler(CardIndex cardIndex) {
        // The handlers run later on the JavaFX application thread, so they see the list and game
        // state as they are then, not at the time of the call.
        if (!listHandlersOnAbilityEnabled.isEmpty()) Platform.runLater(() -> listHandlersOnAbilityEnabled.forEach(handler -> handler.handle(cardIndex)));
    }

    /**
     * Add a handler which will be invoked when the ability is disabled.
     * @param handleAbilityDisabled the ability disabled handler.
     */
    public void setOnAbilityDisabled(AbilityHandler handleAbilityDisabled) {
        listHandlersOnAbilityDisabled.add(handleAbilityDisabled);
    }

    /**
     * Invoke the handlers registered for when this ability is disabled.
     * @param cardIndex the ability source card index.
     */
    public void callOnAbilityDisabledHandler(CardIndex cardIndex) {
        if (!listHandlersOnAbilityDisabled.isEmpty()) Platform.runLater(() -> listHandlersOnAbilityDisabled.forEach(handler -> handler.handle(cardIndex)));
    }

    /**
     * Check if this ability is currently registered by its source card.
     * @return {@code true} if the ability is registered by its source card, {@code false} otherwise.
     */
    public boolean isRegistered() {
        // An ability attached by a player role counts as registered without checking the card's
        // ability list.
        return getSourceAttachPlayerRole() != null || getSourceCardIndex().getIndexedInstance().getAbilityList().contains(this);
    }

    /**
     * Check if the card is in an active location to activate this ability.
     * @return {@code true} if the source card is in an active location with matching under flags, {@code false} otherwise.
     */
    public boolean isInActiveLocation() {
        // An empty location list means the card's default expected location. For under flags, NONE
        // matches only a card with no under type, and otherwise any shared bit matches. Example:
        // flags 0x3 match an under type whose flags are 0x2.
        return (isActiveLocationIgnored() || ((getActiveLocations().isEmpty() && checkIsInDefaultExpectedLocation()) || checkIsInSpecifiedActiveLocation())) // the source card must be in an expected location
                &&
                (areActiveUnderFlagsIgnored() || (getActiveUnderFlags() == GameConst.CardUnderType.NONE.getFlags() && getSourceCardIndex().getUnderType() == GameConst.CardUnderType.NONE) || (getActiveUnderFlags() & getSourceCardIndex().getUnderType().getFlags()) != 0); // the source card must have the right under flags (if any)
    }

    private boolean checkIsInDefaultExpectedLocation() {
        // If the current location fails, the location held before state 2048 is checked instead.
        if (getSourceCardIndex().isInDefaultExpectedLocation(getSourceCardIndex().getLocation())) return true;

        if (getSourceCardIndex().getIndexedInstance() != null && getSourceCardIndex().getIndexedInstance().isState(2048)) {
            return getSourceCardIndex().isInDefaultExpectedLocation(getSourceCardIndex().getPreTransientLocation());
        }

        return false;
    }

    private boolean checkIsInSpecifiedActiveLocation() {
        final GameConst.CardLocation location = getSourceCardIndex().getLocation();

        if (getActiveLocations().contains(location)) return true;

        // also check the *old* location for looked or revealed cards
        if ((location == GameConst.CardLocation.LOOKED || location == GameConst.CardLocation.REVEALED)
                && getActiveLocations().contains(getSourceCardIndex().getOldLocation())) return true;

        if (getSourceCardIndex().getIndexedInstance() != null && getSourceCardIndex().getIndexedInstance().isState(2048)) {
            return getActiveLocations().contains(getSourceCardIndex().getPreTransientLocation());
        }


        return false;
    }
}
