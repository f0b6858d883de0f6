package open.batoru.core.gameplay.actions;

import open.batoru.networking.PacketParser;

/**
 * Receives the other player's number choice(s): an option, a cost index or distributed values.
 */
public class ActionPlayerChoiceInteger extends ActionPlayerChoice<Integer>
{
    public ActionPlayerChoiceInteger()
    {
        super(null);
    }

    @Override
    protected void dispatchOnSuccess()
    {
        setAsCompleted();
    }

    @Override
    protected void processReceivedData(final PacketParser pp)
    {
        // Status tokens ("!n") carry no choice.
        for (int i = 1; i < pp.getDataArgsNum(); i++)
        {
            if (!pp.getDataArgument(i).startsWith("!"))
            {
                getDataTable().add(Integer.parseInt(pp.getDataArgument(i)));
            }
        }
    }
}
