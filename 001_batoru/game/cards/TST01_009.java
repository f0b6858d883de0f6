/*
 * Defines a level 1 red WEAPON SIGNI with 3000 power: when it enters the field, a chosen opponent
 * SIGNI gets -2000 power until turn end, and its life burst draws one card.
 */
package open.batoru.data.cards;

import open.batoru.core.gameplay.ChronoDuration;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.Card;
import open.batoru.data.CardConst.*;

public final class TST01_009 extends Card {
    public TST01_009() {
        setImageSets("TST01-009");
        setOriginalName("Spark Blade");
        setName("en", "Spark Blade");
        setDescription("en", "@E: Target SIGNI on your opponent's field gets --2000 power until end of turn.~#Draw a card.");
        setType(CardType.SIGNI);
        setColor(CardColor.RED);
        setLevel(1);
        setPower(3000);
        setSIGNIClass(CardSIGNIClass.WEAPON);
        setCardFlags(CardFlag.LIFEBURST);
        setPlayFormat(PlayFormat.values());
    }

    @Override public IndexedInstance newIndexedInstance(int cardId) { return new IndexedInstance(cardId); }

    public class IndexedInstance extends Card.IndexedInstance {
        public IndexedInstance(int cardId) {
            super(cardId);
            registerEnterAbility(this::onEnterEff);
            registerLifeBurstAbility(this::onLifeBurstEff);
        }

        private void onEnterEff() {
            // The same effect as TST01_003's attack trigger, but fired on entering; turnEnd() is
            // created anew on each call because duration objects carry state. For example, a 5000
            // opponent SIGNI drops to 3000 for the rest of the turn.
            gainPower(playerTargetCard(new TargetFilter(TargetFilter.TargetHint.MINUS).OP().SIGNI()), -2000, ChronoDuration.turnEnd());
        }

        private void onLifeBurstEff() {
            draw(1);
        }
    }
}
