/*
 * Applies a reorder to the not-yet-completed abilities of a bucket and their paired events. The
 * data table holds one offset per reordered ability followed by a reorder-at-once flag. It is
 * filled from packet arguments by onDataReceived, or is already present before dispatch. dispatch
 * validates the offsets, maps each new position to its ability and event, and updates the sidebar.
 * It then writes the new order back into the bucket lists starting at the first uncompleted slot.
 */
package open.batoru.core.gameplay.actions;

import java.util.HashMap;
import java.util.Map;

import open.batoru.core.Game;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.GameAction;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.GameField;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

/**
 * Action handling reordering of abilities.
 */
public class ActionEffectWaitReorder extends GameAction<Integer> {

    private final EffectBucket sourceBucket;

    public ActionEffectWaitReorder(EffectBucket sourceBucket) {
        this.sourceBucket = sourceBucket;
    }

    @Override
    protected void dispatch() {
        treatAsMidEffAction();
        GameField.highlightPlayerField(sourceBucket.getOwner());

        Map<Integer, Ability> mapOrderedAbilities;
        Map<Integer, GameEvent> mapOrderedEvents;
        // Two entries is the minimum, one offset plus the flag; with fewer and no packet, data is
        // requested.
        if (!isDataReceived() && getDataTable().size() < 2) {
            requestData();
            return;
        }

        // Still fewer than two entries after receipt means nothing to reorder.
        if (getDataTable().size() < 2) {
            setAsCompleted();
            return;
        }

        int completed = sourceBucket.getCompletedEffectsNum();
        // An invalid reorder completes without touching the bucket or sidebar.
        if (!isValidReorder(completed, getDataTable().size() - 1)) {
            setAsCompleted();
            return;
        }

        mapOrderedAbilities = new HashMap<>();
        mapOrderedEvents = new HashMap<>();
        // With two completed and offsets [1, -1], index 2 maps to key 1 (slot 3) and index 3 to
        // key 0 (slot 2).
        for (int i = 0; i < getDataTable().size() - 1; i++) {
            int oldIndex = completed + i;
            int newIndex = oldIndex + getDataTable().get(i);
            mapOrderedAbilities.put(newIndex - completed, sourceBucket.getAbilityList().get(oldIndex));
            mapOrderedEvents.put(newIndex - completed, sourceBucket.getEventList().get(oldIndex));
        }

        // Only a top-level action stores the flag for the owner; a child launched by
        // ActionEffectManualWaitReorder skips it.
        if (!isChildAction()) {
            boolean shouldReorderAtOnce = getDataTable().get(getDataTable().size() - 1) == 1;
            Game.getCurrentGame().getPlayerGameData(sourceBucket.getOwner()).setShouldReorderAtOnce(shouldReorderAtOnce);
        }

        GameField.highlightPlayerField(null);
        UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().reorderEffects(sourceBucket, getDataTable());
        for (int i = 0; i < getDataTable().size() - 1; i++) {
            sourceBucket.getAbilityList().set(completed + i, mapOrderedAbilities.get(i));
            sourceBucket.getEventList().set(completed + i, mapOrderedEvents.get(i));
        }

        setAsCompleted();
    }

    /**
     * Valid only if completed is non-negative, the reordered count fits in both lists after
     * completed, and every offset is non-null and sends i to a distinct target in [0,
     * reorderedNum). Distinct targets over that range form a permutation, so every map key read
     * during write-back exists. Long arithmetic keeps a huge offset from overflowing into range.
     */
    private boolean isValidReorder(int completed, int reorderedNum) {
        if (completed < 0
                || reorderedNum > sourceBucket.getAbilityList().size() - completed
                || reorderedNum > sourceBucket.getEventList().size() - completed) {
            return false;
        }

        boolean[] taken = new boolean[reorderedNum];
        for (int i = 0; i < reorderedNum; i++) {
            Integer diff = getDataTable().get(i);
            if (diff == null) {
                return false;
            }
            long target = (long) i + diff;
            if (target < 0 || target >= reorderedNum || taken[(int) target]) {
                return false;
            }
            taken[(int) target] = true;
        }
        return true;
    }

    @Override
    protected void onDataReceived(PacketParser pp) {
        // Arguments from index 1 on are parsed in order; a non-numeric argument throws
        // NumberFormatException.
        for (int i = 1; i < pp.getDataArgsNum(); i++) {
            getDataTable().add(Integer.parseInt(pp.getDataArgument(i)));
        }
    }
}
