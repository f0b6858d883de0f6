package open.batoru.core.gameplay.pickers;

/**
 * Called after each pick toggle, with whether the object is now picked.
 */
@FunctionalInterface
public interface PickHandler<T>
{
    void onPicked(T picked, Boolean wasAdded);
}
