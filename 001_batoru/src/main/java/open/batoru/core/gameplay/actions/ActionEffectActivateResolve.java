/*
 * Begins resolving an ability's effect. It may first make the card's current owner the default
 * highlighted player, then plays a flash unless the ability is a life burst. The flash uses the
 * recollect variant when recollect is fulfilled. After that it registers itself as the effect
 * callback, starts an EffectCallbackThread and completes. The source event and highlight flag
 * remain readable through getters.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.callback.CallbackGameAction;
import open.batoru.core.gameplay.callback.EffectCallbackThread;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.LifeBurstAbility;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.GameField;
import open.batoru.game.animations.AnimationFlashEffect;
import open.batoru.game.animations.AnimationFlashEffectRecollect;

/**
 * Action which triggers CallbackThread performing resolving of card ability.
 */
public class ActionEffectActivateResolve extends CallbackGameAction {

    /**
     * Event that triggered the ability, read back through getSourceEvent.
     */
    private final GameEvent sourceEvent;

    /**
     * True only when dispatch switched the default highlight player.
     */
    private boolean hasChangedHighlightOwner;

    public ActionEffectActivateResolve(Ability ability, GameEvent event) {
        setSourceAbility(ability);
        this.sourceEvent = event;
    }

    @Override
    protected void dispatch() {
        // The highlight switches only when the owner differs and no cut-in response is open.
        if (GameField.getHighlightDefaultPlayer() != getSourceCardIndex().getCurrentOwnerSafe()
                && Game.getCurrentGame().getGameRules().getEffectProcessor().getCutInResponse() == null) {
            GameField.setHighlightDefaultPlayer(getSourceCardIndex().getCurrentOwnerSafe());
            hasChangedHighlightOwner = true;
        }

        // Life burst abilities skip the flash and go straight to the callback thread.
        if (!(getSourceAbility() instanceof LifeBurstAbility)) {
            AnimationFlashEffect aniFlash;

            if (getSourceAbility().hasRecollect() && getSourceAbility().isRecollectFulfilled()) {
                aniFlash = new AnimationFlashEffectRecollect(getSourceCardIndex());
            } else {
                aniFlash = new AnimationFlashEffect(getSourceCardIndex());
            }

            aniFlash.setOnAnimationFinished(this::dispatchEffectCallback);
            aniFlash.play();
        } else {
            dispatchEffectCallback();
        }
    }

    private void dispatchEffectCallback() {
        // The static effect callback is set before the thread starts. The action completes right
        // after starting the thread, without waiting for it.
        CardAbilities.setEffectCallbackAction(this);
        startCallbackThread(new EffectCallbackThread(this));
        setAsCompleted();
    }

    public GameEvent getSourceEvent() {
        return sourceEvent;
    }

    public boolean hasChangedHighlightOwner() {
        return hasChangedHighlightOwner;
    }
}
