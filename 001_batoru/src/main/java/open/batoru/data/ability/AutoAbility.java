package open.batoru.data.ability;

import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.events.GameEvent;

/**
 * <b>NOTE:</b> this is intended for generic, non-visual ability gains <b>only</b> (unless the active event is {@link GameConst.GameEventId#ABILITY_ACTION}).
 */
public class AutoAbility extends Ability {

  /**
   * Off by default; when on, it replaces the base event check entirely.
   */
  private boolean areUnifiedMoveEventsEnabled;

  /**
   * Direct constructor for passing both event IDs and effect types.
   */
  public AutoAbility(GameConst.GameEventId event, AbilityEffectWithSource effect) {
    if (event == null || effect == null) {
      throw new IllegalArgumentException();
    }

    setEffect(effect);
    setActiveEvent(event);
    // Only the constructor taking an effect with source adds this flag.
    getFlags().addValue(2);
  }

  /**
   * Direct constructor for passing both event IDs and effect types.
   */
  public AutoAbility(GameConst.GameEventId event, AbilityEffectNoSource effect) {
    if (event == null || effect == null) {
      throw new IllegalArgumentException();
    }

    setEffect(effect);
    setActiveEvent(event);
  }

  /**
   * Package-private; no null checks, so callers must set the event and effect themselves.
   */
  AutoAbility() {
    // default constructor to allow chaining
  }

  public void enableUnifiedMoveEvents() {
    areUnifiedMoveEventsEnabled = true;
  }

  @Override
  public boolean isActiveDuringEvent(GameEvent evt) {
    if (!areUnifiedMoveEventsEnabled) {
      return super.isActiveDuringEvent(evt);
    }

    // An ability on MOVE or MOVE_UNDER fires for either event; abilities on any other event never
    // fire, and no base checks run.
    return (getActiveEvent() == GameConst.GameEventId.MOVE || getActiveEvent() == GameConst.GameEventId.MOVE_UNDER)
        && (evt.getId() == GameConst.GameEventId.MOVE || evt.getId() == GameConst.GameEventId.MOVE_UNDER);
  }
}
