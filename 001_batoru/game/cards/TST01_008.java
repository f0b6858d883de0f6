/*
 * Defines a level 1 red WEAPON SIGNI with guard and with an enter ability that draws one card,
 * registered with a one-red ener cost.
 */
package open.batoru.data.cards;

import open.batoru.data.Card;
import open.batoru.data.CardConst.*;
import open.batoru.data.Cost;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.data.ability.stock.StockAbilityGuard;

public final class TST01_008 extends Card {
    public TST01_008() {
        setImageSets("TST01-008");
        setOriginalName("Ash Shield");
        setName("en", "Ash Shield");
        setDescription("en", "~@@E %R: Draw a card.");
        setType(CardType.SIGNI);
        setColor(CardColor.RED);
        setLevel(1);
        setPower(1000);
        setSIGNIClass(CardSIGNIClass.WEAPON);
        setCardFlags(CardFlag.GUARD);
        setPlayFormat(PlayFormat.values());
    }

    @Override public IndexedInstance newIndexedInstance(int cardId) { return new IndexedInstance(cardId); }

    public class IndexedInstance extends Card.IndexedInstance {
        public IndexedInstance(int cardId) {
            super(cardId);
            registerStockAbility(new StockAbilityGuard());
            // Unlike the cost-free registerEnterAbility(handler) form used by other cards, this
            // overload takes the EnerCost first; the description marks it as @E %R.
            registerEnterAbility(new EnerCost(Cost.color(CardColor.RED, 1)), this::onEnterEff);
        }

        private void onEnterEff() {
            draw(1);
        }
    }
}
