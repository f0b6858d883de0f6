package open.batoru.core.gameplay.actions;

import open.batoru.data.ability.ModalAbility;
import open.batoru.data.ability.ModalChoiceRepeatTracker;
import open.batoru.networking.PacketParser;

/**
 * Receives the other player's mode choice: the picked modes value, then "modeId|repeatCount" pairs
 * (as sent by ActionManualChoiceMode), which are added to the ability's repeat tracker.
 */
public class ActionPlayerChoiceMode extends ActionPlayerChoice<Integer>
{
    private final ModalAbility sourceAbility;

    public ActionPlayerChoiceMode(final ModalAbility sourceAbility)
    {
        super(null);
        this.sourceAbility = sourceAbility;
    }

    @Override
    protected void dispatchOnSuccess()
    {
        setAsCompleted();
    }

    @Override
    protected void processReceivedData(final PacketParser pp)
    {
        if (pp.getDataArgument(1).startsWith("!"))
        {
            return;
        }
        getDataTable().add(Integer.parseInt(pp.getDataArgument(1)));

        final ModalChoiceRepeatTracker tracker = sourceAbility.getModalChoiceRepeatTracker();
        for (int i = 2; tracker != null && i + 1 < pp.getDataArgsNum(); i += 2)
        {
            tracker.incrementChoiceRepeats(Integer.parseInt(pp.getDataArgument(i)), Integer.parseInt(pp.getDataArgument(i + 1)));
        }
    }
}
