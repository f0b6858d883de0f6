/*
 * Moves a card from its current zone to another SIGNI zone of its current owner, or completes with
 * nothing recorded when any check fails. One condition rejects null input, a location that is not
 * a SIGNI location or is the card's current one, and any BLOCK from the card's or owner's rule
 * checks. If the target is a free FieldZone, the card is recorded, a move event is processed and a
 * zone-exchange animation plays. When the animation ends, a place event is processed and the
 * action completes; isSilent suppresses both events.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.SIGNIZoneRuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ability.events.EventMove;
import open.batoru.data.ability.events.EventPlace;
import open.batoru.game.FieldData;
import open.batoru.game.FieldZone;
import open.batoru.game.Zone;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game.animations.AnimationZoneExchange;
import open.batoru.game.animations.tracker.AnimationTracker;

public class ActionMoveToSIGNIZone extends GameAction<CardIndex>
{
    private final CardIndex cardIndex;
    private final GameConst.CardLocation location;
    /**
     * When true, the move still happens and is recorded, but neither the move nor the place event
     * is processed.
     */
    private final boolean isSilent;

    public ActionMoveToSIGNIZone(CardIndex cardIndex, GameConst.CardLocation location, Boolean isSilent)
    {
        this.cardIndex = cardIndex;
        this.location = location;
        this.isSilent = isSilent;
    }

    @Override
    protected void dispatch()
    {
        // The checks short-circuit in order; CAN_BE_AFFECTED is consulted only when an ability
        // caused the move, and the final SIGNIZoneRuleCheck rejects the move when matchesResult
        // returns false for the target position.
        if (cardIndex == null || location == null || !GameConst.CardLocation.isSIGNI(location) ||
            cardIndex.getLocation() == location ||
            (getSourceAbility() != null && cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED).check(cardIndex, this) == RuleCheck.RuleCheckState.BLOCK) ||
            cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED).check(cardIndex, this, location) == RuleCheck.RuleCheckState.BLOCK ||
            Game.getCurrentGame().getGameRules().getPlayerRuleChecks(cardIndex.getIndexedInstance().getCurrentOwner())
                .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_NEWLY_PUT_SIGNI_ON_FIELD).check(
                    cardIndex.getIndexedInstance().getCurrentOwner(), cardIndex,
                    getSourceAbility(), GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(location)) == RuleCheck.RuleCheckState.BLOCK ||
            !SIGNIZoneRuleCheck.matchesResult((SIGNIZoneRuleCheck) Game.getCurrentGame().getGameRules()
                .getPlayerRuleChecks(cardIndex.getIndexedInstance().getCurrentOwner())
                .getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_PLACE_SIGNI_ON_ZONE),
                cardIndex.getIndexedInstance().getCurrentOwner(), GameConst.SIGNIZonePosition.getSIGNIPositionByCardLocation(location)))
        {
            // A rejected move leaves the data table empty, with no null entry.
            setAsCompleted();
            return;
        }

        final Zone zone = FieldData.getZoneByLocation(cardIndex.getIndexedInstance().getCurrentOwner(), location);
        // An occupied target, or a zone that is not a FieldZone, also ends the action without
        // moving the card.
        if (zone instanceof FieldZone && !FieldZone.isOccupied((FieldZone) zone))
        {
            getDataTable().add(cardIndex);

            if (!isSilent)
            {
                // The move event is processed before the animation starts, and the place event
                // only after it ends.
                Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(
                    new EventMove(cardIndex, getSourceCardIndex(), getSourceAbility(), getSourceCost(), location));
            }

            AnimationTracker tracker = new AnimationTracker(1);
            tracker.setOnTrackerAllFinished(() -> {
                if (!isSilent)
                {
                    Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(
                        new EventPlace(cardIndex, getSourceCardIndex(), getSourceAbility()));
                }

                setAsCompleted();
            });

            // Both the card's current zone and the target are cast to ZoneSIGNI, so the card is
            // expected to sit in a SIGNI zone already.
            AnimationZoneExchange aniExchange = new AnimationZoneExchange(
                (ZoneSIGNI) cardIndex.getZoneByLocation(),
                (ZoneSIGNI) zone
            );

            aniExchange.setAnimationTracker(tracker);
            aniExchange.play();
        }
        else
            setAsCompleted();
    }
}
