package welterel.update.operations;

/**
 * Represents a special hardcoded update operation ("! COMMAND"); only the most recent one of each kind is kept.
 */
public abstract class SpecialUpdateOperation extends UpdateOperation
{
	
}
