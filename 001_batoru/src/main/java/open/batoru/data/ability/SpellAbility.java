/*
 * Moves a spell's source card out of the check zone when the ability ends and handles card state
 * 512. The card is trashed, or excluded instead when the card has state 8. State 512 is cleared
 * after the trash action completes, or at once when the card is outside the check zone. On init,
 * only craft cards copy their use timing flags into the ability before base initialisation.
 * findSpellAbility looks up a card's spell ability.
 */
package open.batoru.data.ability;

import java.util.Optional;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionExclude;
import open.batoru.core.gameplay.actions.ActionTrash;

/**
 * A "spell"-type ability.
 */
public class SpellAbility extends CheckZoneAbility{

    public SpellAbility(AbilityEffectNoSource effect){
        super(effect);
    }

    public SpellAbility(CheckZoneAbility.CheckZoneFunctionalHandler handlerPreTarget, AbilityEffectNoSource effect){
        super(handlerPreTarget, effect);
    }

    @Override
    public void onAbilityEnd(boolean wasResolved){
        // This check ignores wasResolved, so the card leaves the check zone whether or not the
        // ability resolved.
        if (getSourceCardIndex().getLocation() == GameConst.CardLocation.CHECK_ZONE){
            if (!getSourceCardIndex().getIndexedInstance().isState(8)){
                final ActionTrash action = new ActionTrash(getSourceCardIndex());
                //Clear state 512 once the card has been trashed
                if (getSourceCardIndex().getIndexedInstance().isState(512)){
                    // addValue(-512) subtracts rather than masking a bit, so it is only queued
                    // when the isState check above found 512 set.
                    action.setOnActionCompleted(() -> getSourceCardIndex().getIndexedInstance().getCardStateFlags().addValue(
                            -512));
                }
                Game.getCurrentGame().getActionQueue().addAction(action);
            }else Game.getCurrentGame().getActionQueue().addAction(new ActionExclude(getSourceCardIndex()));
        }else{
            //Not in the check zone: clear state 512 right away if it was set
            if (getSourceCardIndex().getIndexedInstance().isState(512))
                getSourceCardIndex().getIndexedInstance().getCardStateFlags().addValue(-512);
        }
        // The base end handling runs only after the trash or exclude action has been queued.
        super.onAbilityEnd(wasResolved);
    }

    @Override
    public void onAbilityInit(){
        //Only craft spells take the use timming flags from the source card
        if (getSourceCardIndex().getCardReference().isCraft())
            setActiveUseTiming(getSourceCardIndex().getIndexedInstance().getUseTimingFlags().getValue());
        super.onAbilityInit();
    }

    /**
     * Only the first SpellAbility in the card's ability list is returned; a card without one gives
     * an empty Optional.
     */
    public static Optional<SpellAbility> findSpellAbility(CardIndex cardIndex){
        return cardIndex.getIndexedInstance().getAbilityList().stream()
                .filter(ability -> ability instanceof SpellAbility).findFirst()
                    .map(ability -> (SpellAbility)ability);
    }

}
