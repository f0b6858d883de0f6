/*
 * Defines a red ARTS card costing one red plus one colorless that, when used, banishes an opponent
 * SIGNI the player picks within the power range 0 to 10000.
 */
package open.batoru.data.cards;

import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.Card;
import open.batoru.data.CardConst.*;
import open.batoru.data.Cost;

public final class TST01_005 extends Card {
    public TST01_005() {
        setImageSets("TST01-005");
        setOriginalName("Flare Burst");
        setName("en", "Flare Burst");
        setDescription("en", "Banish target SIGNI on your opponent's field with power 10000 or less.");
        setType(CardType.ARTS);
        setLRIGType(CardLRIGType.HANAYO);
        setColor(CardColor.RED);
        setCost(Cost.color(CardColor.RED, 1) + Cost.colorless(1));
        // The timings are bit flags joined with OR, so the card can be used in any of the three
        // timings MAIN, ATTACK and SPELLCUTIN.
        setUseTiming(UseTiming.MAIN | UseTiming.ATTACK | UseTiming.SPELLCUTIN);
        setPlayFormat(PlayFormat.values());
    }

    @Override public IndexedInstance newIndexedInstance(int cardId) { return new IndexedInstance(cardId); }

    public class IndexedInstance extends Card.IndexedInstance {
        public IndexedInstance(int cardId) {
            super(cardId);
            registerARTSAbility(this::onARTSEff);
        }

        private void onARTSEff() {
            banish(playerTargetCard(new TargetFilter(TargetFilter.TargetHint.BANISH).OP().SIGNI().withPower(0, 10000)));
        }
    }
}
