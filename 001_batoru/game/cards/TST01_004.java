/*
 * Defines a level 3 red LRIG with two abilities: an enter effect offering a choice between
 * banishing a weak opponent SIGNI and drawing a card, and a constant +1000 power for its owner's
 * SIGNI.
 */
package open.batoru.data.cards;

import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.Card;
import open.batoru.data.CardConst.*;
import open.batoru.data.Cost;
import open.batoru.data.ability.modifiers.PowerModifier;

public final class TST01_004 extends Card {
    public TST01_004() {
        setImageSets("TST01-004");
        setOriginalName("Kindle, Wildfire");
        setName("en", "Kindle, Wildfire");
        setDescription("en", "@E: Choose one.\n$$1 Banish target SIGNI on your opponent's field with power 7000 or less.\n$$2 Draw a card.\n@C: All of your SIGNI get +1000 power.");
        setType(CardType.LRIG);
        setLRIGType(CardLRIGType.HANAYO);
        setColor(CardColor.RED);
        setLevel(3);
        setLimit(7);
        setCost(Cost.color(CardColor.RED, 3));
        setPlayFormat(PlayFormat.values());
    }

    @Override public IndexedInstance newIndexedInstance(int cardId) { return new IndexedInstance(cardId); }

    public class IndexedInstance extends Card.IndexedInstance {
        public IndexedInstance(int cardId) {
            super(cardId);
            registerEnterAbility(this::onEnterEff);
            // The filter has no except() call, so every own SIGNI it matches gets +1000; for
            // example, a 5000 SIGNI shows 6000.
            registerConstantAbility(new TargetFilter().own().SIGNI(), new PowerModifier(1000));
        }

        private void onEnterEff() {
            // Only a result of 2 draws and returns early; any other result falls through to the
            // banish.
            if (playerChoiceMode(1) == 2) { draw(1); return; }
            banish(playerTargetCard(new TargetFilter(TargetFilter.TargetHint.BANISH).OP().SIGNI().withPower(0, 7000)));
        }
    }
}
