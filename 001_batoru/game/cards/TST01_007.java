/*
 * Defines a level 1 red WEAPON SIGNI with 1000 power whose only ability is the shared guard stock
 * ability; it has no cost and no effect handlers of its own.
 */
package open.batoru.data.cards;

import open.batoru.data.Card;
import open.batoru.data.CardConst.*;
import open.batoru.data.ability.stock.StockAbilityGuard;

public final class TST01_007 extends Card {
    public TST01_007() {
        setImageSets("TST01-007");
        setOriginalName("Cinder Guard");
        setName("en", "Cinder Guard");
        setDescription("en", "~@");
        setType(CardType.SIGNI);
        setColor(CardColor.RED);
        setLevel(1);
        setPower(1000);
        setSIGNIClass(CardSIGNIClass.WEAPON);
        // The GUARD flag is set together with the StockAbilityGuard registered in the instance, as
        // the ~@ in the description marks.
        setCardFlags(CardFlag.GUARD);
        setPlayFormat(PlayFormat.values());
    }

    @Override public IndexedInstance newIndexedInstance(int cardId) { return new IndexedInstance(cardId); }

    public class IndexedInstance extends Card.IndexedInstance {
        public IndexedInstance(int cardId) {
            super(cardId);
            registerStockAbility(new StockAbilityGuard());
        }
    }
}
