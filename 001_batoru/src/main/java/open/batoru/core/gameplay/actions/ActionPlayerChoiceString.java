package open.batoru.core.gameplay.actions;

import open.batoru.networking.PacketParser;

/**
 * Receives the other player's catalog choice: one image set string per pick.
 */
public class ActionPlayerChoiceString extends ActionPlayerChoice<String>
{
    public ActionPlayerChoiceString()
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
                getDataTable().add(pp.getDataArgument(i));
            }
        }
    }
}
