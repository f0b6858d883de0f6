/*
 * Defines a level 0 red LRIG card with no cost and no abilities; the constructor only sets its
 * catalog data and allows every play format.
 */
package open.batoru.data.cards;

import open.batoru.data.Card;
import open.batoru.data.CardConst.*;

public final class TST01_001 extends Card {
    public TST01_001() {
        setImageSets("TST01-001");
        setOriginalName("Kindle, Spark");
        setName("en", "Kindle, Spark");
        setType(CardType.LRIG);
        setLRIGType(CardLRIGType.HANAYO);
        setColor(CardColor.RED);
        setLevel(0);
        setLimit(0);
        setPlayFormat(PlayFormat.values());
    }
}
