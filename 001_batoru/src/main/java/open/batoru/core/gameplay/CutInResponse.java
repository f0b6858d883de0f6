/*
 * Holds one pending cut-in response: the callback thread and ability it came from, plus two flags
 * for waiting on the opponent and for having been answered. Card index, card type and effect
 * bucket are derived on each call from the ability.
 */
package open.batoru.core.gameplay;

import open.batoru.core.Game;
import open.batoru.core.gameplay.callback.EffectCallbackThread;
import open.batoru.data.CardConst;
import open.batoru.data.ability.Ability;

/**
 * Used to hold temporary-data on a cut-in ability response.
 */
public class CutInResponse {

    private final EffectCallbackThread sourceEffectCallback;
    private final Ability sourceAbility;

    private boolean hasBeenResponded;
    private boolean isWaitingForOpponentResponse;


    public CutInResponse(EffectCallbackThread sourceEffectCallback, Ability sourceAbility) {
        this.sourceEffectCallback = sourceEffectCallback;
        this.sourceAbility = sourceAbility;
    }

    public EffectCallbackThread getSourceCallbackThread() {
        return sourceEffectCallback;
    }

    public EffectBucket getSourceEffectBucket() {
        // Looked up on each call through the current game's effect processor, not stored.
        return Game.getCurrentGame().getGameRules().getEffectProcessor().getSourceBucket(this.sourceAbility);
    }

    public CardConst.CardType getCutInCardType() {
        // Needs the ability's source card to be resolved, since its card reference is
        // dereferenced.
        return this.getSourceCardIndex().getCardReference().getType().getPrimaryValue();
    }

    public CardIndex getSourceCardIndex() {
        return this.sourceAbility.getSourceCardIndex();
    }

    public Ability getSourceAbility() {
        return sourceAbility;
    }

    public void setIsWaitingForOpponentResponse(boolean set) {
        this.isWaitingForOpponentResponse = set;
    }

    public boolean isWaitingForOpponentResponse() {
        return this.isWaitingForOpponentResponse;
    }

    public void setHasBeenResponded() {
        // One-way: nothing here resets the flag.
        this.hasBeenResponded = true;
    }

    public boolean hasBeenResponded() {
        return this.hasBeenResponded;
    }

}
