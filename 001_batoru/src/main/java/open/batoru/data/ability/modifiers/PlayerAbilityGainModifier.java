/*
 * Grants an ability to a player rather than a card while the modifier is enabled. The ability
 * comes from a handler, is tied to the source ability and the player role, and is registered on
 * that player's field. An indicator in a field zone displays it and is updated on the JavaFX
 * application thread. Disable removes the ability and its indicator, then clears the single stored
 * ability.
 */
package open.batoru.data.ability.modifiers;

import javafx.application.Platform;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.CardAbilities;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.game.FieldStackZone;
import open.batoru.ui.UI;

/**
 * Modifier attaching an ability to a player.
 * (Uses a field zone for the ability indicator, by default the opponent's LRIG zone)
 */
@Deprecated
public class PlayerAbilityGainModifier extends ConstantModifier {
    
    private final Game.GamePlayerRole rolePlayer;
    private final FieldStackZone      fieldZone;
    private final SampleAbilityHandler handlerSample;
    /**
     * Holds the ability from the last enable; disable removes it and sets this back to null.
     */
    private       Ability             ability;
    
    public PlayerAbilityGainModifier(Game.GamePlayerRole rolePlayer, FieldStackZone fieldZone, SampleAbilityHandler handlerSample) {
        this.rolePlayer    = rolePlayer;
        this.fieldZone     = (fieldZone != null)?fieldZone              
                                                  : (UI.getTabGame().getFieldScene().getGameField()
                                                                          .getPlayerFieldByRole(Game.GamePlayerRole.getOpponentRole(rolePlayer))
                                                                          .getLRIGZone() );
        this.handlerSample = handlerSample;
    }
    
    @Override
    void internalEnable(CardIndex cardIndex) {
        //Setup ability
        ability = handlerSample.getAbility();
        ability.setSourceCardId(this.getSourceAbility().getSourceCardId());
        ability.setSourceAttachAbility(this.getSourceAbility());
        ability.setSourceAttachPlayerRole(rolePlayer);
        ability.getFlags().addValue(4);
        ability.onAbilityInit();
        // Registration follows onAbilityInit. After that, a constant ability is updated at once,
        // and any other kind has its enabled handler called with this card.
        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).addPlayerAbility(ability);
        
        //Force immediate update
        if (ability instanceof ConstantAbility)
             ((ConstantAbility)ability).update();
        else ability.callOnAbilityEnabledHandler(cardIndex);
        
        //Add ability indicator to field (if any)
        final Ability addedAbility = ability;
        // The runnable uses a local copy because disable may set the ability field to null before
        // runLater executes it. Scene changes go through Platform.runLater to reach the JavaFX
        // application thread.
        if (fieldZone != null)
            Platform.runLater(()-> {
                fieldZone.installZoneAttachedAbilitiesIndicator(
                        UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(Game.GamePlayerRole.getOpponentRole(rolePlayer))
                );
                fieldZone.getZoneAttachedAbilitiesIndicator().addAbility(addedAbility);
            });
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        //Remove ability
        CardAbilities.removePlayerAbility(ability);
        
        //Remove ability indicator from field (if any)
        final Ability removedAbility = ability;
        if (fieldZone != null)
            Platform.runLater(()-> {
                // The indicator may be null, since only the enable runnable installs it.
                if (fieldZone.getZoneAttachedAbilitiesIndicator() != null)
                    fieldZone.getZoneAttachedAbilitiesIndicator().removeAbility(removedAbility);
            });
        ability = null;
    }
    
    @FunctionalInterface
    public interface SampleAbilityHandler {
        Ability getAbility();
    }
}
