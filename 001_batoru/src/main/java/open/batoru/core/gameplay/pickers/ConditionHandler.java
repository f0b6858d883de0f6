package open.batoru.core.gameplay.pickers;

import java.util.List;

/**
 * The rule a whole selection must meet before it can be confirmed.
 */
@FunctionalInterface
public interface ConditionHandler<T>
{
    boolean isValid(List<T> picked);
}
