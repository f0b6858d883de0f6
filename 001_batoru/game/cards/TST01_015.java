/*
 * Defines a level 3 red ELECTRIC_MACHINE SIGNI with 10000 power: a constant +1000 for its owner's
 * other SIGNI, and a life burst that banishes an opponent SIGNI with power from 0 to 7000.
 */
package open.batoru.data.cards;

import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.Card;
import open.batoru.data.CardConst.*;
import open.batoru.data.ability.modifiers.PowerModifier;

public final class TST01_015 extends Card {
    public TST01_015() {
        setImageSets("TST01-015");
        setOriginalName("Molten Colossus");
        setName("en", "Molten Colossus");
        setDescription("en", "@C: Your other SIGNI get +1000 power.~#Banish target SIGNI on your opponent's field with power 7000 or less.");
        setType(CardType.SIGNI);
        setColor(CardColor.RED);
        setLevel(3);
        setPower(10000);
        setSIGNIClass(CardSIGNIClass.ELECTRIC_MACHINE);
        setCardFlags(CardFlag.LIFEBURST);
        setPlayFormat(PlayFormat.values());
    }

    @Override public IndexedInstance newIndexedInstance(int cardId) { return new IndexedInstance(cardId); }

    public class IndexedInstance extends Card.IndexedInstance {
        public IndexedInstance(int cardId) {
            super(cardId);
            // except(cardId) removes this card from the filter, so only the others get the boost
            // and it keeps its own 10000; with three own SIGNI, the other two gain 1000 each.
            registerConstantAbility(new TargetFilter().own().SIGNI().except(cardId), new PowerModifier(1000));
            registerLifeBurstAbility(this::onLifeBurstEff);
        }

        private void onLifeBurstEff() {
            banish(playerTargetCard(new TargetFilter(TargetFilter.TargetHint.BANISH).OP().SIGNI().withPower(0, 7000)));
        }
    }
}
