/*
 * Defines a level 3 red DRAGON_BEAST SIGNI with 12000 power whose only ability, triggered by
 * ATTACK, banishes a chosen opponent SIGNI in the power range 0 to 5000.
 */
package open.batoru.data.cards;

import open.batoru.core.gameplay.GameConst.GameEventId;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.Card;
import open.batoru.data.CardConst.*;

public final class TST01_014 extends Card {
    public TST01_014() {
        setImageSets("TST01-014");
        setOriginalName("Inferno Drake");
        setName("en", "Inferno Drake");
        setDescription("en", "@U: When this SIGNI attacks, banish target SIGNI on your opponent's field with power 5000 or less.");
        setType(CardType.SIGNI);
        setColor(CardColor.RED);
        setLevel(3);
        setPower(12000);
        setSIGNIClass(CardSIGNIClass.DRAGON_BEAST);
        setPlayFormat(PlayFormat.values());
    }

    @Override public IndexedInstance newIndexedInstance(int cardId) { return new IndexedInstance(cardId); }

    public class IndexedInstance extends Card.IndexedInstance {
        public IndexedInstance(int cardId) {
            super(cardId);
            // Registered without setCondition, unlike in TST01_011, so the handler does not check
            // which card attacked and takes no caller argument.
            registerAutoAbility(GameEventId.ATTACK, this::onAutoEff);
        }

        private void onAutoEff() {
            banish(playerTargetCard(new TargetFilter(TargetFilter.TargetHint.BANISH).OP().SIGNI().withPower(0, 5000)));
        }
    }
}
