package open.batoru.core.gameplay.actions;

import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.networking.PacketParser;

/**
 * The other client's counterpart of a manual choice window: the choice is requested from the
 * server (RQ/RQX). With no data received the action just completes; otherwise the subclass applies
 * it and completes.
 */
public abstract class ActionPlayerChoice<T> extends GameAction<T>
{
    private final TargetFilter filter;

    public ActionPlayerChoice(final TargetFilter filter)
    {
        this.filter = filter;
    }

    public TargetFilter getFilter()
    {
        return filter;
    }

    @Override
    protected void dispatch()
    {
        if (!isDataReceived() && filter != null && filter.getValidTargetsCount(true) == 0
                && !filter.getHintLocationsData().contains(GameConst.CardLocation.HAND)
                && !filter.getHintLocationsData().contains(GameConst.CardLocation.LOOKED))
        {
            // The choosing side completes a choice among no field targets without sending it
            // (ActionManualTargetCard), so there is nothing to ask for.
            setAsCompleted();
        }
        else if (!isDataReceived())
        {
            requestData();
        }
        else if (getDataTable().isEmpty())
        {
            setAsCompleted();
        }
        else
        {
            dispatchOnSuccess();
        }
    }

    @Override
    protected void onDataReceived(final PacketParser pp)
    {
        // Argument 0 is the order id.
        processReceivedData(pp);
    }

    /**
     * Called with a non-empty data table. Must end in setAsCompleted().
     */
    protected abstract void dispatchOnSuccess();

    /**
     * Fills the data table from the received arguments (from index 1).
     */
    protected abstract void processReceivedData(PacketParser pp);
}
