package open.batoru.data.ability.modifiers;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ModifiableFlag;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ability.events.EventFreeze;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of a simple CardStateFlag change effect (like Guard etc.)
 */
public class StateFlagModifier extends ConstantModifier {
    
    /**
     * Bits added to the card state flags while enabled.
     */
    private final int flagsState;
    
    /**
     * Holds the reference added to each card. Disable removes exactly that card's reference.
     */
    private final Map<CardIndex, ModifiableVariable.ModifiableValueReference<Integer>> valueReferences = new HashMap<>();
    
    /**
     * Creates CardStateFlag change effects, like Guard or Frozen.
     */
    public StateFlagModifier(int flagsState) {
        this.flagsState = flagsState;
    }
    
    @Override
    public boolean shouldForceUpdate(CardIndex cardIndex) {
        boolean addedOnly = getLastState(cardIndex);
        if (addedOnly) {
            // the card's stored reference must still be present in the card's state flags
            return !cardIndex.getIndexedInstance().getCardStateFlags().containsAddedValue(valueReferences.get(cardIndex));
        }
        // When the last state is false, no forced update is done.
        return false;
    }
    
    @Override
    void internalEnable(CardIndex cardIndex) {
        // Must be checked before addValue below. After the add, the card's flags would already
        // carry the bit and the event would never fire.
        ModifiableFlag flagsCardState = cardIndex.getIndexedInstance().getCardStateFlags();
        // test if the card was previously frozen:
        if (((flagsCardState.getValue() & 0x10000) == 0) && ((flagsState & 0x10000) != 0)) {
            // card was not frozen, but after this modifier it will, so call ConstantModifierEvent for this:
            Game.getCurrentGame().getGameRules().getEffectProcessor().callConstantModifierEvent(
                    getSourceAbility(), new EventFreeze(cardIndex, getSourceAbility())
            );
        }
        // STATE FLAG CHANGE ACTION
        valueReferences.put(cardIndex, flagsCardState.addValue(flagsState));
    }
    
    @Override
    void internalDisable(CardIndex cardIndex) {
        // Removes only this modifier's contribution. Bits added by other modifiers stay set.
        ModifiableFlag flagsCardState = cardIndex.getIndexedInstance().getCardStateFlags();
        // STATE FLAG CHANGE ACTION
        flagsCardState.removeValue(valueReferences.remove(cardIndex));
    }
}
