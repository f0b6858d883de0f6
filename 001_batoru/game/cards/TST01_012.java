/*
 * Defines a level 2 red EARTH_BEAST SIGNI with 7000 power whose action ability pays one red from
 * the ener zone to add 3000 power to itself until turn end.
 */
package open.batoru.data.cards;

import open.batoru.core.gameplay.ChronoDuration;
import open.batoru.data.Card;
import open.batoru.data.CardConst.*;
import open.batoru.data.Cost;
import open.batoru.data.ability.cost.EnerCost;

public final class TST01_012 extends Card {
    public TST01_012() {
        setImageSets("TST01-012");
        setOriginalName("Blaze Hound");
        setName("en", "Blaze Hound");
        setDescription("en", "@A %R: This SIGNI gets +3000 power until end of turn.");
        setType(CardType.SIGNI);
        setColor(CardColor.RED);
        setLevel(2);
        setPower(7000);
        setSIGNIClass(CardSIGNIClass.EARTH_BEAST);
        setPlayFormat(PlayFormat.values());
    }

    @Override public IndexedInstance newIndexedInstance(int cardId) { return new IndexedInstance(cardId); }

    public class IndexedInstance extends Card.IndexedInstance {
        public IndexedInstance(int cardId) {
            super(cardId);
            // No setUseLimit follows here, unlike in TST01_002, so no per-turn cap is set; one
            // activation takes it from 7000 to 10000.
            registerActionAbility(new EnerCost(Cost.color(CardColor.RED, 1)), this::onActionEff);
        }

        private void onActionEff() {
            gainPower(getCardIndex(), 3000, ChronoDuration.turnEnd());
        }
    }
}
