/*
 * Defines a level 2 red ELECTRIC_MACHINE SIGNI with 5000 power that charges one ener when it
 * enters, and whose life burst banishes a chosen opponent SIGNI with power from 0 to 5000.
 */
package open.batoru.data.cards;

import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.Card;
import open.batoru.data.CardConst.*;

public final class TST01_013 extends Card {
    public TST01_013() {
        setImageSets("TST01-013");
        setOriginalName("Kiln Keeper");
        setName("en", "Kiln Keeper");
        setDescription("en", "@E: Put the top card of your deck into your Ener Zone.~#Banish target SIGNI on your opponent's field with power 5000 or less.");
        setType(CardType.SIGNI);
        setColor(CardColor.RED);
        setLevel(2);
        setPower(5000);
        setSIGNIClass(CardSIGNIClass.ELECTRIC_MACHINE);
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
            enerCharge(1);
        }

        private void onLifeBurstEff() {
            // The power bounds match the life burst text of 5000 or less; the BANISH hint tags the
            // pick, and the chosen card goes straight to banish().
            banish(playerTargetCard(new TargetFilter(TargetFilter.TargetHint.BANISH).OP().SIGNI().withPower(0, 5000)));
        }
    }
}
