package open.batoru.data.cards;

import open.batoru.data.Card;
import open.batoru.data.CardConst.*;
import open.batoru.data.ability.AbilityCondition.ConditionState;
import open.batoru.data.ability.modifiers.PowerModifier;

public final class TST01_011 extends Card {
    public TST01_011() {
        setImageSets("TST01-011");
        setOriginalName("Flame Buckler");
        setName("en", "Flame Buckler");
        setDescription("en", "@C: During your turn, this SIGNI gets +3000 power.");
        setType(CardType.SIGNI);
        setColor(CardColor.RED);
        setLevel(2);
        setPower(5000);
        setSIGNIClass(CardSIGNIClass.WEAPON);
        setPlayFormat(PlayFormat.values());
    }

    @Override public IndexedInstance newIndexedInstance(int cardId) { return new IndexedInstance(cardId); }

    public class IndexedInstance extends Card.IndexedInstance {
        public IndexedInstance(int cardId) {
            super(cardId);
            registerConstantAbility(this::onConstEffCond, new PowerModifier(3000));
        }

        private ConditionState onConstEffCond() {
            return isOwnTurn() ? ConditionState.OK : ConditionState.BAD;
        }
    }
}
