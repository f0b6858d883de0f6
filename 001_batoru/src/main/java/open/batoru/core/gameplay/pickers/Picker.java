/*
 * Base for the pickers, holding the picked items in order, the fixed minimum and maximum counts, a
 * coarse status and a lock flag. Subclasses implement pick to toggle items in the shared list and
 * then call updatePickerStatus, and they implement forceFakePick to replay remote picks.
 */
package open.batoru.core.gameplay.pickers;

import java.util.ArrayList;
import java.util.List;

import open.batoru.networking.PacketParser;

public abstract class Picker<T >
{
    public enum PickerStatus {NO, FEW, MIN, MAX}

    private final List<T > listPicks;
    private final int minPicks;
    private final int maxPicks;
    /**
     * This stays null until updatePickerStatus first runs.
     */
    private PickerStatus status;
    /**
     * Subclasses check this at the start of pick.
     */
    private boolean isLocked;

    public Picker(int minPicks, int maxPicks)
    {
        this.listPicks = new ArrayList<>();
        this.minPicks = minPicks;
        this.maxPicks = maxPicks;
    }

    public abstract void pick(Object pickedObject);

    /**
     * With a minimum of 2 and a maximum of 3, counts 0, 1, 2 and 3 give NO, FEW, MIN and MAX.
     */
    public void updatePickerStatus()
    {
        if (this.listPicks.isEmpty())
        {
            this.status = PickerStatus.NO;
        }
        else
        {
            if (this.listPicks.size() < this.minPicks)
            {
                this.status = PickerStatus.FEW;
            }
            else
            {
                if (this.listPicks.size() < this.maxPicks)
                {
                    this.status = PickerStatus.MIN;
                }
                else
                {
                    this.status = PickerStatus.MAX;
                }
            }
        }
    }

    public PickerStatus getStatus()
    {
        return this.status;
    }

    public int getMinPicks()
    {
        return this.minPicks;
    }

    public int getMaxPicks()
    {
        return this.maxPicks;
    }

    public int getPickedCount()
    {
        return this.listPicks.size();
    }

    public void setLock(boolean lock)
    {
        this.isLocked = lock;
    }

    public boolean isLocked()
    {
        return this.isLocked;
    }

    public List<T> getPickedList()
    {
        // This returns the live list, which subclasses mutate directly.
        return this.listPicks;
    }

    public abstract void forceFakePick(PacketParser pp);
}
