/*
 * Keeps a set of constant modifiers applied to the ability's source card while the ability is
 * active, and withdraws them when it stops. Each update works out one master state from the
 * disabled, muted, face-up, bond, location and condition checks. It then turns each modifier on or
 * off for the source card, restarting any modifier that asks for a forced update. On a change of
 * master state it queues an optional forced-update handler with the game data and, on the JavaFX
 * thread, adds the ability to or removes it from the LRIG zone's attached-abilities indicator.
 * Subclasses reuse this bookkeeping through superDisable and the protected getters.
 */
package open.batoru.data.ability;

import java.time.Instant;
import java.util.Arrays;

import javafx.application.Platform;

import open.batoru.core.Game;
import open.batoru.data.ability.modifiers.AbilityGainModifier;
import open.batoru.data.ability.modifiers.ConstantModifier;
import open.batoru.game.FieldZoneAttachedAbilitiesIndicator;
import open.batoru.ui.UI;

public class ConstantAbility extends Ability {
    @FunctionalInterface
    public static interface ForcedModifierUpdateHandler {
        /**
         * Receives a modifier and answers whether it must be updated; the handler is queued with
         * the game data whenever this ability switches between active and inactive.
         */
        public boolean mustUpdate(ConstantModifier mod);
    }


    private final ConstantModifier[] listModifiers;
    private ForcedModifierUpdateHandler handlerForcedUpdate;

    /**
     * Master state from the previous pass; update, updatePlayerAttachedState and superDisable
     * compare against it to detect on/off transitions.
     */
    private boolean lastMasterState;

    private int priority;
    private long lastEnabledTimestamp;


    public ConstantAbility(ConstantModifier... listModifiers) {
        // At least one modifier is required.
        if (listModifiers.length == 0) throw new IllegalArgumentException();

        this.listModifiers = listModifiers;

        // priority starts at zero and each modifier's priority is subtracted, so modifiers with
        // priorities 2 and 3 give -5.
        for (ConstantModifier mod : listModifiers) {
            priority -= mod.getPriority();
        }
    }

    public int getPriority() {
        return priority;
    }


    @Override
    public void onAbilityInit() {
        setModifiersSourceAbility();
        super.onAbilityInit();
    }

    public void setModifiersSourceAbility() {
        int count = 0;

        for (ConstantModifier mod : listModifiers) {
            mod.setSourceAbility(this);

            if (mod instanceof AbilityGainModifier) {
                AbilityGainModifier modGain = (AbilityGainModifier) mod;
                // count numbers the gain modifiers in array order, and each one's nested offset is
                // raised to at least its own number: two gain modifiers both at offset 0 end up
                // with offsets 0 and 1, while an offset already above its number is kept.
                int lastCount = count++;

                if (modGain.getNestedOffset() < lastCount) modGain.setNestedOffset(lastCount);
            }
        }
    }


    public void update() {
        final boolean masterState = getState();

        // The handler is queued only on a transition, not on every update.
        if (handlerForcedUpdate != null && lastMasterState != masterState) {
            Game.getCurrentGame().getGameData().addForcedUpdateModifierHandler(handlerForcedUpdate);
        }

        // The timestamp records only the off-to-on transition.
        if (!lastMasterState && masterState) updateLastEnabledTimestamp();

        for (ConstantModifier mod : listModifiers) {
            boolean state = masterState && mod.getCondition().getState(getSourceCardIndex()) != AbilityCondition.ConditionState.BAD;
            boolean lastState = mod.getLastState(getSourceCardIndex());

            // A modifier that is on and stays on but reports it needs a forced update is disabled
            // here, so the state comparison below enables it again.
            if (state && lastState && mod.shouldForceUpdate(getSourceCardIndex())) {
                mod.disable(getSourceCardIndex());
                lastState = false;
            }

            if (state != lastState) {
                if (state) mod.enable(getSourceCardIndex());
                else mod.disable(getSourceCardIndex());
            }
        }


        // Must run before lastMasterState is overwritten, because it compares the new state with
        // the stored one.
        updatePlayerAttachedState(masterState);

        lastMasterState = masterState;
    }

    private void updatePlayerAttachedState(boolean masterState) {
        // The indicator changes only on a transition, and only for an ability attached to a player
        // role whose attached ability has nested descriptions; the UI work is posted to the JavaFX
        // thread.
        if (masterState != lastMasterState &&
            getSourceAttachPlayerRole() != null &&
            getSourceAttachAbility().getTotalNestedAbilityDescriptions() > 0) {
            Platform.runLater(() -> {
                FieldZoneAttachedAbilitiesIndicator indicator = UI.getTabGame().getFieldScene().getGameField()
                                  .getPlayerFieldByRole(getSourceAttachPlayerRole())
                                  .getLRIGZone().getZoneAttachedAbilitiesIndicator();

                if (masterState) indicator.addAbility(this);
                else indicator.removeAbility(this);
            });
        }
    }

    @Override
    public void enable() {
        super.enable();
        // Applies the modifiers right away instead of waiting for the next update.
        update();
    }

    @Override
    public void disable() {
        // Only modifiers currently on for the source card are disabled.
        Arrays.stream(listModifiers).filter(mod -> mod.getLastState(getSourceCardIndex())).forEach(mod -> mod.disable(getSourceCardIndex()));
        superDisable();
    }

    @Deprecated
    final void superDisable() {
        if (handlerForcedUpdate != null && lastMasterState) Game.getCurrentGame().getGameData().addForcedUpdateModifierHandler(handlerForcedUpdate);

        updatePlayerAttachedState(false);
        lastMasterState = false;

        super.disable();
    }


    private boolean getState() {
        // Every check must pass; an overall BAD condition state turns the ability off even when
        // the individual modifiers' conditions hold.
        return !isDisabled() && !isMuted() &&
               getSourceCardIndex().isFaceUp() &&
               (!isBonded() || getSourceCardIndex().getIndexedInstance().hasActiveBond()) &&
               isInActiveLocation() &&
               getConditionState(getSourceCardIndex()) != AbilityCondition.ConditionState.BAD;
    }


    public void forceUpdate(ConstantModifier mod) {
        // Restarts the modifier only when it is on and should stay on; a modifier that is off, or
        // should turn off, is left for the next update.
        boolean state = getState() && mod.getCondition().getState(getSourceCardIndex()) != AbilityCondition.ConditionState.BAD;
        boolean lastState = mod.getLastState(getSourceCardIndex());

        if (state && lastState) {
            mod.disable(getSourceCardIndex());
            mod.enable(getSourceCardIndex());
        }
    }


    protected final void updateLastEnabledTimestamp() {
        // Milliseconds since the Unix epoch.
        lastEnabledTimestamp = Instant.now().toEpochMilli();
    }

    public final long getLastEnabledTimestamp() {
        return lastEnabledTimestamp;
    }

    protected final ConstantModifier[] getListModifiers() {
        return listModifiers;
    }

    public void setForcedModifierUpdate(ForcedModifierUpdateHandler handlerForcedUpdate) {
        this.handlerForcedUpdate = handlerForcedUpdate;
    }

    protected ForcedModifierUpdateHandler getForcedModifierUpdateHandler() {
        return handlerForcedUpdate;
    }
}
