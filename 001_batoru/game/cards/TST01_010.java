/*
 * Defines a level 1 red WEAPON SIGNI with 2000 power that powers itself up when it attacks and
 * charges ener as a life burst.
 */
package open.batoru.data.cards;

import open.batoru.core.gameplay.ChronoDuration;
import open.batoru.core.gameplay.GameConst.GameEventId;
import open.batoru.data.Card;
import open.batoru.data.CardConst.*;

public final class TST01_010 extends Card {
    public TST01_010() {
        setImageSets("TST01-010");
        setOriginalName("Ember Lance");
        setName("en", "Ember Lance");
        setDescription("en", "@U: When this SIGNI attacks, this SIGNI gets +3000 power until end of turn.~#Put the top card of your deck into your Ener Zone.");
        setType(CardType.SIGNI);
        setColor(CardColor.RED);
        setLevel(1);
        setPower(2000);
        setSIGNIClass(CardSIGNIClass.WEAPON);
        setCardFlags(CardFlag.LIFEBURST);
        setPlayFormat(PlayFormat.values());
    }

    @Override public IndexedInstance newIndexedInstance(int cardId) { return new IndexedInstance(cardId); }

    public class IndexedInstance extends Card.IndexedInstance {
        public IndexedInstance(int cardId) {
            super(cardId);
            registerAutoAbility(GameEventId.ATTACK, this::onAutoEff);
            registerLifeBurstAbility(this::onLifeBurstEff);
        }

        private void onAutoEff() {
            // getCardIndex() targets this card itself, so no player pick is needed; after one
            // attack it has 2000 + 3000 = 5000 power until the END phase ends.
            gainPower(getCardIndex(), 3000, ChronoDuration.turnEnd());
        }

        private void onLifeBurstEff() {
            // Moves one card from the top of the deck to the ener zone, as the life burst text
            // describes.
            enerCharge(1);
        }
    }
}
