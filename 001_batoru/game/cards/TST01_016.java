/*
 * Defines a level 3 red EARTH_BEAST SIGNI with 10000 power whose action ability takes the discard
 * of one card as its cost and gives itself +5000 power until turn end.
 */
package open.batoru.data.cards;

import open.batoru.core.gameplay.ChronoDuration;
import open.batoru.data.Card;
import open.batoru.data.CardConst.*;
import open.batoru.data.ability.cost.DiscardCost;

public final class TST01_016 extends Card {
    public TST01_016() {
        setImageSets("TST01-016");
        setOriginalName("Pyre Warden");
        setName("en", "Pyre Warden");
        setDescription("en", "@A Discard a card: This SIGNI gets +5000 power until end of turn.");
        setType(CardType.SIGNI);
        setColor(CardColor.RED);
        setLevel(3);
        setPower(10000);
        setSIGNIClass(CardSIGNIClass.EARTH_BEAST);
        setPlayFormat(PlayFormat.values());
    }

    @Override public IndexedInstance newIndexedInstance(int cardId) { return new IndexedInstance(cardId); }

    public class IndexedInstance extends Card.IndexedInstance {
        public IndexedInstance(int cardId) {
            super(cardId);
            // DiscardCost(1) takes the place of the ener cost used by similar cards; one
            // activation raises its power from 10000 to 15000 until the END phase ends.
            registerActionAbility(new DiscardCost(1), this::onActionEff);
        }

        private void onActionEff() {
            gainPower(getCardIndex(), 5000, ChronoDuration.turnEnd());
        }
    }
}
