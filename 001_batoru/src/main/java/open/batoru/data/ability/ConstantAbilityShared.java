/*
 * Applies the same constant modifiers to every card a target filter matches, rather than to the
 * source card alone. Each update rebuilds the target list from the filter's owner and location
 * hints and withdraws modifiers from cards that left it. It then enables or disables each modifier
 * per target, using a master state worked out for that target. TrackedCardData remembers each
 * target's last state, location and indexed instance, so a card that moved or changed instance
 * gets its modifiers reapplied. Disabling withdraws all active modifiers and then runs the base
 * class's shared tail through superDisable.
 */
package open.batoru.data.ability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.Card;
import open.batoru.data.ability.modifiers.ConstantModifier;
import open.batoru.game.FieldData;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;

public class ConstantAbilityShared extends ConstantAbility {
    private final TargetFilter filter;

    /**
     * Targets found by the latest updateTargets call; the list is cleared and refilled each time.
     */
    private final List<CardIndex> listFilterTargets = Collections.synchronizedList(new ArrayList<>());
    /**
     * Cards seen by update, keyed by card index; entries for cards no longer targeted are dropped
     * at the end of updateTargets.
     */
    private final Map<CardIndex, TrackedCardData> mapTrackedFilterTargets = new ConcurrentHashMap<>();

    /**
     * Set when any modifier changes on any target, and cleared once the forced-update handler has
     * been queued.
     */
    private boolean lastStateHasChanged;
    /**
     * Starts true so the first update stamps the enable time.
     */
    private boolean mustUpdateLastEnabledTimestamp = true;


    public ConstantAbilityShared(TargetFilter filter, ConstantModifier... listModifiers) {
        super(listModifiers);
        this.filter = filter;
    }


    @Override
    public void setModifiersSourceAbility() {
        super.setModifiersSourceAbility();

        // The filter also receives this ability as its source.
        filter.setSourceAbility(this);
    }

    @Override
    public void update() {
        updateTargets();

        // The timestamp is taken once per enable rather than on a transition, since there is no
        // single master state across targets.
        if (mustUpdateLastEnabledTimestamp) {
            updateLastEnabledTimestamp();
            mustUpdateLastEnabledTimestamp = false;
        }


        for (CardIndex cardIndex : listFilterTargets) {
            boolean masterState = getState(cardIndex);

            // A newly seen card starts with a tracked last state of false, so its first pass can
            // only enable modifiers.
            TrackedCardData data = mapTrackedFilterTargets.computeIfAbsent(cardIndex, k -> {
                return new TrackedCardData(false, cardIndex.getLocation(), cardIndex.getIndexedInstance());
            });

            for (int i = 0; i < getListModifiers().length; ++i) {
                boolean state = masterState && getListModifiers()[i].getCondition().getState(cardIndex) != AbilityCondition.ConditionState.BAD;
                // This state combines the tracked card state with the modifier's own last state.
                boolean lastState = data.lastState && getListModifiers()[i].getLastState(cardIndex);

                // Besides a forced update, a modifier that is still on is restarted when the card
                // changed location or indexed instance since the last pass, so it is applied again
                // to the card as it is now.
                if (state && lastState && (getListModifiers()[i].shouldForceUpdate(cardIndex) ||
                    cardIndex.getLocation() != data.lastLocation ||
                    cardIndex.getIndexedInstance() != data.lastIndexedInstance)) {
                    getListModifiers()[i].disable(cardIndex);
                    lastState = false;
                }

                if (state != lastState) {
                    if (state) getListModifiers()[i].enable(cardIndex);
                    else getListModifiers()[i].disable(cardIndex);
                    lastStateHasChanged = true;
                }
            }

            // The stored state is the per-card master state, not any single modifier's state.
            data.lastState = masterState;
            data.lastLocation = cardIndex.getLocation();
            data.lastIndexedInstance = cardIndex.getIndexedInstance();
        }


        // The handler is queued once per update after all targets are processed, however many
        // modifiers changed.
        if (getForcedModifierUpdateHandler() != null && lastStateHasChanged) {
            Game.getCurrentGame().getGameData().addForcedUpdateModifierHandler(getForcedModifierUpdateHandler());
            lastStateHasChanged = false;
        }
    }

    private void updateTargets() {
        listFilterTargets.clear();

        // Bit 0x1 of the owner hint gathers cards of the filter's source role and bit 0x2 those of
        // the opposing role; with both bits set, both sides are scanned.
        if ((filter.getHintOwnerFlags() & 0x1) != 0) gatherTargetsByRole(filter.getSourceTargetRole());
        if ((filter.getHintOwnerFlags() & 0x2) != 0) gatherTargetsByRole(Game.GamePlayerRole.getOpponentRole(filter.getSourceTargetRole()));


        // Tracked cards that dropped out of the list, or whose 3D card reports its image set
        // should be cleared, lose every modifier currently on for them.
        for (CardIndex cardIndex : mapTrackedFilterTargets.keySet()) {
            if (!listFilterTargets.contains(cardIndex) || cardIndex.getSourceCard3D().shouldClearImageSet()) {
                for (int i = 0; i < getListModifiers().length; ++i) {
                    if (getListModifiers()[i].getLastState(cardIndex)) {
                        getListModifiers()[i].disable(cardIndex);
                        lastStateHasChanged = true;
                    }
                }
            }
        }

        // Keeps tracked data only for cards still targeted, so a card that returns later starts
        // again with a false last state.
        mapTrackedFilterTargets.keySet().retainAll(listFilterTargets);
    }

    private void gatherTargetsByRole(Game.GamePlayerRole rolePlayer) {
        // For SIGNI locations only the top card of the field zone is considered; in other
        // locations every card in the zone is checked.
        for (GameConst.CardLocation location : filter.getHintLocationsData()) {
            Zone zone = FieldData.getZoneByLocation(rolePlayer, location);

            if (zone != null && !zone.getZoneCardList().isEmpty()) {
                if (GameConst.CardLocation.isSIGNI(location)) {
                    FieldZone zoneField = (FieldZone) zone;

                    // In CARD context the zone must be occupied and its top card must pass the
                    // filter; in ZONE context the zone itself must pass.
                    if ((filter.getTargetContext() == TargetFilter.TargetContext.CARD && (!FieldZone.isOccupied(zoneField) || !filter.isPickValid(zoneField.getTopCard()))) ||
                        (filter.getTargetContext() == TargetFilter.TargetContext.ZONE && !filter.isPickValid(zoneField))) {
                        continue;
                    }

                    listFilterTargets.add(zoneField.getTopCard().getCardIndex());
                }
                else {
                    for (int i = 0; i < zone.getTotalCards(); ++i) {
                        Card3D card3D = zone.getZoneCardList().get(i);

                        // In CARD context, cards without an indexed instance are skipped; in ZONE
                        // context the zone is checked once per card, and only a field zone can
                        // fail that check.
                        if ((filter.getTargetContext() == TargetFilter.TargetContext.CARD && (card3D.getCardIndex().getIndexedInstance() == null || !filter.isPickValid(card3D))) ||
                            (filter.getTargetContext() == TargetFilter.TargetContext.ZONE && zone instanceof FieldZone && !filter.isPickValid((FieldZone) zone))) {
                            continue;
                        }

                        listFilterTargets.add(card3D.getCardIndex());
                    }
                }
            }
        }
    }


    @Override
    public void enable() {
        // super.enable already calls update, which dispatches to this class; the flag is set
        // afterwards, so this second update call is the one that stamps the time.
        super.enable();
        mustUpdateLastEnabledTimestamp = true;
        update();
    }

    @Override
    public void disable() {
        // Refreshing targets first withdraws modifiers from cards that already left, so the loop
        // below only handles current targets.
        updateTargets();

        for (Map.Entry<CardIndex, TrackedCardData> entry : mapTrackedFilterTargets.entrySet()) {
            CardIndex cardIndex = entry.getKey();
            TrackedCardData data = entry.getValue();

            // Only targets whose tracked master state was on are touched, and their tracked state
            // is then set to off.
            if (data.lastState) {
                for (int i = 0; i < getListModifiers().length; ++i) {
                    if (getListModifiers()[i].getLastState(cardIndex)) {
                        getListModifiers()[i].disable(cardIndex);
                        lastStateHasChanged = true;
                    }
                }

                data.lastState = false;
            }
        }


        if (getForcedModifierUpdateHandler() != null && lastStateHasChanged) {
            Game.getCurrentGame().getGameData().addForcedUpdateModifierHandler(getForcedModifierUpdateHandler());
            lastStateHasChanged = false;
        }

        // Skips ConstantAbility.disable's source-card loop, since the modifiers here were applied
        // to targets.
        super.superDisable();
    }


    private boolean getState(CardIndex cardIndex) {
        // Adds to the base checks that the target is face up, that the condition holds for the
        // target, and that the target's CAN_BE_AFFECTED rule check does not block this ability.
        return !isDisabled() && !isMuted() &&
               getSourceCardIndex().isFaceUp() &&
               (!isBonded() || getSourceCardIndex().getIndexedInstance().hasActiveBond()) &&
               cardIndex.isFaceUp() &&
               isInActiveLocation() &&
               getConditionState(cardIndex) != AbilityCondition.ConditionState.BAD &&
               cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED).check(cardIndex, this) != RuleCheck.RuleCheckState.BLOCK;
    }


    public List<CardIndex> getCachedTargetsList() {
        // Returns a snapshot of the last gathered targets, so later updates do not change the
        // returned list.
        return List.copyOf(listFilterTargets);
    }

    @Override
    public void forceUpdate(ConstantModifier mod) {
        // Restarts the modifier on each tracked target where it is on and should stay on; other
        // targets are left to the next update.
        for (Map.Entry<CardIndex, TrackedCardData> entry : mapTrackedFilterTargets.entrySet()) {
            CardIndex cardIndex = entry.getKey();
            TrackedCardData data = entry.getValue();

            boolean state = getState(cardIndex) && mod.getCondition().getState(cardIndex) != AbilityCondition.ConditionState.BAD;
            boolean lastState = data.lastState && mod.getLastState(cardIndex);

            if (state && lastState) {
                mod.disable(cardIndex);
                mod.enable(cardIndex);
            }
        }
    }


    /**
     * Per-target memory kept between update passes and compared on the next pass to detect moves
     * and state changes.
     */
    private static class TrackedCardData {
        private boolean lastState;

        private GameConst.CardLocation lastLocation;
        private Card.IndexedInstance lastIndexedInstance;


        public TrackedCardData(boolean state, GameConst.CardLocation location, Card.IndexedInstance indexedInstance) {
            lastState = state;

            lastLocation = location;
            lastIndexedInstance = indexedInstance;
        }
    }
}
