package open.batoru.data.ability;

import java.util.Optional;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.actions.ActionExclude;
import open.batoru.data.ability.events.EventUsePiece;

/**
 * A "piece"-type ability.
 */
public class PieceAbility extends CheckZoneAbility{

    /**State that allows this ability to be used even if the player doesn't have a 'zone assist' card in the check zone.*/
    private boolean canUseWithoutAssists;

    public PieceAbility(AbilityEffectNoSource effect){
        super(effect);
    }

    public PieceAbility(CheckZoneAbility.CheckZoneFunctionalHandler handlerPreTarget, AbilityEffectNoSource effect){
        super(handlerPreTarget, effect);
    }

    /**
     * Sets if this ability can be used without needing a 'zone assist' card in the Check Zone.
     * @param set The state.*/
    public void setCanUseWithoutAssists(boolean set){
        canUseWithoutAssists = set;
    }

    /**@return The state that allows this ability to be used even if the player
     * doesn't have a zone assist card in the check zone.*/
    public boolean canUseWithoutAssists(){
        return canUseWithoutAssists;
    }

    @Override
    public void onAbilityInit(){
        //Take the use timming flags from the source card
        setActiveUseTiming(getSourceCardIndex().getIndexedInstance().getUseTimingFlags().getValue());
        super.onAbilityInit();
    }

    @Override
    public void onAbilityEnd(boolean wasResolved){
        // The use-piece event is raised only when the ability resolved.
        if (wasResolved)
            Game.getCurrentGame().getGameRules().getEffectProcessor()
                    .processAbilities(new EventUsePiece(getSourceCardIndex()));
        // Exclusion is queued whether or not the ability resolved, but only while the card is
        // still in the check zone.
        if (getSourceCardIndex().getLocation() == GameConst.CardLocation.CHECK_ZONE)
            Game.getCurrentGame().getActionQueue().addAction(new ActionExclude(getSourceCardIndex()));
        super.onAbilityEnd(wasResolved);
    }

    /**
     * Returns the first piece ability on the card, or empty if it has none.
     */
    public static Optional<PieceAbility> findPieceAbility(CardIndex cardIndex){
        return cardIndex.getIndexedInstance().getAbilityList().stream()
                .filter(ability -> ability instanceof PieceAbility).findFirst()
                    .map(ability -> (PieceAbility)ability);
    }

}
