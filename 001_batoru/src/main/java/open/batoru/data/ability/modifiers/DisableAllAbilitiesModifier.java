/*
 * Switches off a card's abilities while the modifier is enabled, and marks the card with a
 * DISABLED texture layer. An ability qualifies when it belongs to the base card, or was attached
 * by a constant ability enabled earlier than this modifier's source ability. The abilities
 * switched off are kept per card, so disable turns back on only those and removes the texture.
 */
package open.batoru.data.ability.modifiers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.game._3d.UtilTextureLayer;

public class DisableAllAbilitiesModifier extends ConstantModifier {
    
    private final Map<CardIndex,List<Ability>> mapDisabledAbilities = new HashMap<>();
    
    public DisableAllAbilitiesModifier() {
        this.decreasePriority();
    }
    
    /**
     * Reports true while any ability on the card still qualifies, for example one attached after
     * the last enable, so it gets disabled as well.
     */
    @Override
    public boolean shouldForceUpdate(CardIndex cardIndex) {
        return cardIndex.getIndexedInstance().getAbilityList().stream().anyMatch(ab -> this.shouldDisableAbility(cardIndex, ab));
    }
    
    @Override
    void internalEnable(CardIndex cardIndex) {
        //Prepare abilities
        for (Ability ability : cardIndex.getIndexedInstance().getAbilityList())
            //Check restriction eligibility
            if (cardIndex.getIndexedInstance().getRCRegistry()
                .getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_ABILITY_BE_DISABLED)
                .check(cardIndex, this.getSourceAbility()) != RuleCheck.RuleCheckState.BLOCK) {
                //Check for change eligibility
                if (this.shouldDisableAbility(cardIndex, ability)) {
                    //Add to list to disable
                    mapDisabledAbilities.computeIfAbsent(cardIndex, c -> new ArrayList<>()).add(ability);
                }
            } else {
                //If any element can't be restricted
                //don't disable effect
                return;
            }
        
        //Disable abilities and display texture
        final List<Ability> listDisabledAbilities = mapDisabledAbilities.get(cardIndex);
        // A BLOCK result from the CAN_ABILITY_BE_DISABLED rule check returns before this point, so
        // nothing is disabled or textured. That check is made with this modifier's source ability,
        // not with the ability in the loop.
        if (listDisabledAbilities != null) {
            for (Ability ability : listDisabledAbilities)
                ability.disable();
            cardIndex.getSourceCard3D().getCardMeshFace()
                     .addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.DISABLED, cardIndex.getSourceCard3D()));
        }
    }
    
    /**
     * Example: an ability attached by a constant ability enabled at timestamp 5 is disabled when
     * this source ability was enabled at 7, but not at 3. Base abilities are those with an id
     * below getTotalBaseAbilities.
     */
    private boolean shouldDisableAbility(CardIndex cardIndex, Ability ability) {
        return !ability.isDisabled() &&
               //Disable any abilities that are part of the base card
               (ability.getAbilityId() < cardIndex.getIndexedInstance().getTotalBaseAbilities() ||
               //Or disable the ability if it's attached by a constant ability enabled before this one
               (ability.getSourceAttachAbility() instanceof ConstantAbility &&
               //Compare enable timestamps
               (((ConstantAbility)ability.getSourceAttachAbility()).getLastEnabledTimestamp()
               < this.getSourceAbility().getLastEnabledTimestamp()) ));
    }
    
    @Override
    void internalDisable(CardIndex cardIndex) {
        // Returning null removes the card's entry, so a second disable finds nothing to do.
        mapDisabledAbilities.computeIfPresent(cardIndex, (c, listDisabledAbilities) -> {
            //Enable abilities and restore texture
            for (Ability ability : listDisabledAbilities)
                ability.enable();
            cardIndex.getSourceCard3D().getCardMeshFace()
                     .removeTextureLayer(UtilTextureLayer.TextureType.DISABLED.getAlias());
            return null;
        });
    }
}
