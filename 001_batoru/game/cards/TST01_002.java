/*
 * Defines a level 1 red LRIG whose action ability pays one red from the ener zone to give a chosen
 * SIGNI of its owner +2000 power until the end of turn. The card class holds the static data,
 * while newIndexedInstance builds the inner instance that registers the ability for one card id.
 */
package open.batoru.data.cards;

import open.batoru.core.gameplay.ChronoDuration;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.Card;
import open.batoru.data.CardConst.*;
import open.batoru.data.Cost;
import open.batoru.data.ability.AbilityConst.UseLimit;
import open.batoru.data.ability.cost.EnerCost;

public final class TST01_002 extends Card {
    public TST01_002() {
        setImageSets("TST01-002");
        setOriginalName("Kindle, Flicker");
        setName("en", "Kindle, Flicker");
        setDescription("en", "@A $T1 %R: Target SIGNI on your field gets +2000 power until end of turn.");
        setType(CardType.LRIG);
        setLRIGType(CardLRIGType.HANAYO);
        setColor(CardColor.RED);
        setLevel(1);
        setLimit(2);
        setCost(Cost.color(CardColor.RED, 1));
        setPlayFormat(PlayFormat.values());
    }

    @Override public IndexedInstance newIndexedInstance(int cardId) { return new IndexedInstance(cardId); }

    public class IndexedInstance extends Card.IndexedInstance {
        public IndexedInstance(int cardId) {
            super(cardId);
            // The use limit of TURN and 1 allows the ability once per turn, matching the $T1 mark
            // in the description.
            registerActionAbility(new EnerCost(Cost.color(CardColor.RED, 1)), this::onActionEff).setUseLimit(UseLimit.TURN, 1);
        }

        private void onActionEff() {
            gainPower(playerTargetCard(new TargetFilter(TargetFilter.TargetHint.PLUS).own().SIGNI()), 2000, ChronoDuration.turnEnd());
        }
    }
}
