/*
 * Cancels the first not-yet-cancelled CheckZoneAbility of a card in the check zone. It also
 * overlays the card face with a disabled texture and records the card in the data table. After
 * rule processing finishes, it queues ActionEffectEndCutInResponse. A null card, a card outside
 * the check zone, or one with no uncancelled check-zone ability leaves the data table empty.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.CheckZoneAbility;
import open.batoru.game._3d.UtilTextureLayer;

public class ActionCancel extends GameAction<CardIndex> {
    private final CardIndex cardIndex;
    
    public ActionCancel(CardIndex cardIndex) {
        this.cardIndex = cardIndex;
    }

    @Override
    protected void dispatch() {
        if(this.cardIndex == null || this.cardIndex.getLocation() != GameConst.CardLocation.CHECK_ZONE) {
            this.setAsCompleted();
            return;
        }
        
        // Only the first matching ability is cancelled, even if several qualify.
        this.cardIndex.getIndexedInstance().getAbilityList().stream()
                                                            .filter(ability -> ability instanceof CheckZoneAbility && !ability.isCancelled())
                                                            .findFirst().ifPresent(ability -> {
                        ability.cancel();
                        this.getDataTable().add(this.cardIndex);
                        
                        this.cardIndex.getSourceCard3D().getCardMeshFace().addTextureLayer(UtilTextureLayer.getTexture(UtilTextureLayer.TextureType.DISABLED, this.cardIndex.getSourceCard3D()));
                        
                        Game.getCurrentGame().getGameRules().getRuleProcessor()
                                             .setOnRuleProcessingFinished(() -> Game.getCurrentGame().getActionQueue().addAction(new ActionEffectEndCutInResponse()));
                     });
        
        // Completes in every case; callers can tell whether a cancel happened from whether the
        // data table holds the card.
        this.setAsCompleted();
    }
}
