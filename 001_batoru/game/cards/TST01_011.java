/*
 * Defines a level 2 red WEAPON SIGNI with 5000 power and two conditional boosts: a constant +3000
 * gated on its owner's turn, and an auto ability on ATTACK that adds 2000 until turn end. Each
 * ability pairs its effect with a condition method that returns OK or BAD.
 */
package open.batoru.data.cards;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.ChronoDuration;
import open.batoru.core.gameplay.GameConst.GameEventId;
import open.batoru.data.Card;
import open.batoru.data.CardConst.*;
import open.batoru.data.ability.AbilityCondition.ConditionState;
import open.batoru.data.ability.modifiers.PowerModifier;

public final class TST01_011 extends Card {
    public TST01_011() {
        setImageSets("TST01-011");
        setOriginalName("Flame Buckler");
        setName("en", "Flame Buckler");
        setDescription("en", "@C: During your turn, this SIGNI gets +3000 power.\n@U: When your LRIG attacks, this SIGNI gets +2000 power until end of turn.");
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
            // The condition receives the attacking card as caller and is checked against it, so
            // only an attack by the owner's LRIG boosts this SIGNI.
            registerAutoAbility(GameEventId.ATTACK, this::onAutoEff).setCondition(this::onAutoEffCond);
        }

        private ConditionState onConstEffCond() {
            return isOwnTurn() ? ConditionState.OK : ConditionState.BAD;
        }

        private ConditionState onAutoEffCond(CardIndex caller) {
            // Compares card indexes by identity; on its owner's turn after the LRIG attacks, the
            // power is 5000 + 3000 + 2000 = 10000.
            return caller == getLRIG(getOwner()) ? ConditionState.OK : ConditionState.BAD;
        }

        private void onAutoEff(CardIndex caller) {
            gainPower(getCardIndex(), 2000, ChronoDuration.turnEnd());
        }
    }
}
