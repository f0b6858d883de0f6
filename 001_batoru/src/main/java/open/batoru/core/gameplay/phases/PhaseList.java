/*
 * Holds the ten turn phases in a fixed order, from UP through the attack steps to END, with a
 * cursor on the current one. Moving the cursor past the last phase wraps it back to the first, so
 * a turn cycles through the list.
 */
package open.batoru.core.gameplay.phases;

import java.util.ArrayList;
import java.util.List;

import open.batoru.core.gameplay.GameConst;

public class PhaseList
{
    /**
     * The order of insertion is the turn order, and the cursor values index into it.
     */
    private final List<Phase> listPhases = new ArrayList<>();

    private int currentPhase;

    public PhaseList()
    {
        this.listPhases.add(new UpPhase(GameConst.GamePhase.UP));
        this.listPhases.add(new DrawPhase(GameConst.GamePhase.DRAW));
        this.listPhases.add(new EnerPhase(GameConst.GamePhase.ENER));
        this.listPhases.add(new GrowPhase(GameConst.GamePhase.GROW));
        this.listPhases.add(new MainPhase(GameConst.GamePhase.MAIN));
        this.listPhases.add(new AttackPhasePreDef(GameConst.GamePhase.ATTACK_PRE, true));
        this.listPhases.add(new AttackPhasePreDef(GameConst.GamePhase.ATTACK_DEF, false));
        this.listPhases.add(new AttackPhaseSIGNI(GameConst.GamePhase.ATTACK_SIGNI));
        this.listPhases.add(new AttackPhaseLRIG(GameConst.GamePhase.ATTACK_LRIG));
        this.listPhases.add(new EndPhase(GameConst.GamePhase.END));
    }

    public int getLastPhaseIndex()
    {
        return this.listPhases.size() - 1;
    }

    public void advancePhaseId()
    {
        // The increment writes the field first, and setPhaseId then wraps it; with ten phases,
        // advancing from 9 (END) gives 10, which becomes 0 (UP).
        this.setPhaseId(++this.currentPhase);
    }

    public void setPhaseId(int id)
    {
        // Any id at or above the size resets the cursor to 0 rather than throwing.
        this.currentPhase = id < this.listPhases.size() ? id : 0;
    }

    public Phase getCurrentPhase()
    {
        return this.listPhases.get(this.currentPhase);
    }

    public Phase getNextPhase()
    {
        // This uses the same wrap as advancing but leaves the cursor where it is, so on END it
        // returns the UP phase.
        return this.listPhases.get(this.currentPhase + 1 < this.listPhases.size() ? this.currentPhase + 1 : 0);
    }
}
