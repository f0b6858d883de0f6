/*
 * Defines a red spell with a life burst: when cast, it gives a chosen opponent SIGNI -5000 power
 * until turn end, and as a life burst it draws one card. The two handlers are independent, and
 * each instance registers each of them once.
 */
package open.batoru.data.cards;

import open.batoru.core.gameplay.ChronoDuration;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.Card;
import open.batoru.data.CardConst.*;
import open.batoru.data.Cost;

public final class TST01_006 extends Card {
    public TST01_006() {
        setImageSets("TST01-006", "TST01-006P");
        setOriginalName("Quick Kindling");
        setName("en", "Quick Kindling");
        setDescription("en", "Target SIGNI on your opponent's field gets --5000 power until end of turn.~#Draw a card.");
        setType(CardType.SPELL);
        setColor(CardColor.RED);
        setCost(Cost.color(CardColor.RED, 1));
        // The LIFEBURST flag is set together with the registerLifeBurstAbility call below, and the
        // description text after ~# is that burst's effect.
        setCardFlags(CardFlag.LIFEBURST);
        setPlayFormat(PlayFormat.values());
    }

    @Override public IndexedInstance newIndexedInstance(int cardId) { return new IndexedInstance(cardId); }

    public class IndexedInstance extends Card.IndexedInstance {
        public IndexedInstance(int cardId) {
            super(cardId);
            registerSpellAbility(this::onSpellEff);
            registerLifeBurstAbility(this::onLifeBurstEff);
        }

        private void onSpellEff() {
            gainPower(playerTargetCard(new TargetFilter(TargetFilter.TargetHint.MINUS).OP().SIGNI()), -5000, ChronoDuration.turnEnd());
        }

        private void onLifeBurstEff() {
            draw(1);
        }
    }
}
