package open.batoru.data.ability.stock;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.DataTable;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.AbilityEffectNoSource;

/**
 * This class is a special StockAbility that allows for simple =H abilities.
 */

public final class StockAbilityHarmony extends StockAbility {
    
    private final int numPicks;
    private final TargetFilter filter;
    
    
    /**
     * Triggers on the ENTER event.
     */
    private static class HarmonyAbility extends Ability {
        public HarmonyAbility (AbilityEffectNoSource effect){
            this.setEffect(effect);
            setActiveEvent(GameConst.GameEventId.ENTER);
        }
    };
    
    /**
     * 
     * @param numPicks - how many cards can be chosen to be downed
     * @param filter - filter for the cards that can be chosen
     */
    public StockAbilityHarmony(int numPicks, TargetFilter filter) {
        this.numPicks = numPicks;
        // The given filter is further restricted with own(), anyLRIG() and upped().
        this.filter = filter.own().anyLRIG().upped();
        HarmonyAbility ability = new HarmonyAbility(this::onHarmonyEff);
        setAbility(ability);
        
        ability.setOnAbilityInit(() -> {
            // tries to retrieve the existing =H line (which is stored in this card description lines)
            String sourceDescription = ability.getSourceCardIndex().getCardReference().getDescription();

            // Keeps from the first "=H" up to the line end. For example, "A\n=H x\nB" gives "=H
            // x".
            int tokenHarmony = sourceDescription.indexOf("=H");
            if (tokenHarmony != -1) {
                String descriptionCut = sourceDescription.substring(tokenHarmony);
                int lineEnd = descriptionCut.indexOf("\n");
                setAbilityDescription( lineEnd != -1 ? descriptionCut.substring(0, lineEnd) : descriptionCut );
            }
            else {
                // if all fails, just set this ability description to "=H".
                setAbilityDescription("=H");
            }
        });
    }
    
    private void onHarmonyEff() {
        
        CardIndex cardIndex = getAbility().getSourceCardIndex();
        // Nothing happens while state 16384 is set.
        if (!cardIndex.getIndexedInstance().isState(16384)) {
            // From 0 to numPicks cards may be chosen. If none are chosen, the source card itself
            // is downed.
            DataTable<CardIndex> data = cardIndex.getIndexedInstance().playerTargetCard(0, numPicks, AbilityConst.ChoiceLogic.BOOLEAN, filter);
            if (data.get() != null) {
                cardIndex.getIndexedInstance().down(data);
            }
            else {
                cardIndex.getIndexedInstance().down(cardIndex);
            }
        }
    }
    
}
