/*
 * Defines a level 2 red LRIG with an auto ability: on each ATTACK event registered for this
 * instance, the player picks an opponent SIGNI that gets -2000 power until turn end.
 */
package open.batoru.data.cards;

import open.batoru.core.gameplay.ChronoDuration;
import open.batoru.core.gameplay.GameConst.GameEventId;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.Card;
import open.batoru.data.CardConst.*;
import open.batoru.data.Cost;

public final class TST01_003 extends Card {
    public TST01_003() {
        setImageSets("TST01-003");
        setOriginalName("Kindle, Blaze");
        setName("en", "Kindle, Blaze");
        setDescription("en", "@U: When this LRIG attacks, target SIGNI on your opponent's field gets --2000 power until end of turn.");
        setType(CardType.LRIG);
        setLRIGType(CardLRIGType.HANAYO);
        setColor(CardColor.RED);
        setLevel(2);
        setLimit(5);
        setCost(Cost.color(CardColor.RED, 2));
        setPlayFormat(PlayFormat.values());
    }

    @Override public IndexedInstance newIndexedInstance(int cardId) { return new IndexedInstance(cardId); }

    public class IndexedInstance extends Card.IndexedInstance {
        public IndexedInstance(int cardId) {
            super(cardId);
            registerAutoAbility(GameEventId.ATTACK, this::onAutoEff);
        }

        private void onAutoEff() {
            // turnEnd() builds a new duration that expires at the end of the END phase, so the
            // penalty lasts for the rest of the current turn; the MINUS hint marks the pick as a
            // power reduction.
            gainPower(playerTargetCard(new TargetFilter(TargetFilter.TargetHint.MINUS).OP().SIGNI()), -2000, ChronoDuration.turnEnd());
        }
    }
}
