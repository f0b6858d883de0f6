package open.batoru.core.gameplay.pickers;

/**
 * Decides whether a single object may be picked.
 */
@FunctionalInterface
public interface PickValidator<T>
{
    boolean isPickValid(T picked);
}
