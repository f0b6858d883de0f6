package open.batoru.data.ability;

import open.batoru.core.gameplay.CardIndexSnapshot;

/**
 * A lambda taking the snapshot can serve as the condition; the snapshot may be null.
 */
@FunctionalInterface
public interface CardSnapshotFunctionalConditionalHandler {
  /**
   * This override allows using a regular functional interface with a nullable parameter, using its assigned card index snapshot as its
   * parameter.
   *
   * @param cardSnapshot Card Snapshot of the card to store and use for conditional resolution
   * @return True if conditions were met, false otherwise.
   */
  boolean handle(CardIndexSnapshot cardSnapshot);
}
