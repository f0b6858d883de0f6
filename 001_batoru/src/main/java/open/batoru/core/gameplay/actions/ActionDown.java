/*
 * Turns a SIGNI or LRIG card down and completes when the down animation ends. It skips silently,
 * with an empty data table, for a null or unindexed card or one elsewhere. It also skips a card
 * already flagged as downed, or, for an ability, one whose rule checks block being downed or
 * affected. Otherwise it records the card, adds it to any cost as paid and logs ability or cost
 * downs.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.game.animations.AnimationCardDown;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.ui.UI;

public class ActionDown extends GameAction<CardIndex>
{
	private final CardIndex cardIndex;

	public ActionDown(final CardIndex cardIndex)
	{
		super();
		this.cardIndex = cardIndex;
	}

	@Override
	protected void dispatch()
	{
		//State flag 16384 marks the card as downed; rule checks only apply to downs caused by an ability
		if (cardIndex == null || cardIndex.getIndexedInstance() == null ||
				!(GameConst.CardLocation.isSIGNI(cardIndex.getLocation()) || GameConst.CardLocation.isLRIG(cardIndex.getLocation())) ||
				cardIndex.getIndexedInstance().isState(16384) ||
				(getSourceAbility() != null &&
				(cardIndex.getIndexedInstance().getRCRegistry().
						getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_DOWNED).
						check(cardIndex, this) == RuleCheck.RuleCheckState.BLOCK ||
				cardIndex.getIndexedInstance().getRCRegistry().
						getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_AFFECTED).
						check(cardIndex, this) == RuleCheck.RuleCheckState.BLOCK)))
		{
			setAsCompleted();
			return;
		}

		getDataTable().add(cardIndex);

		if (getSourceCost() != null)
			getSourceCost().addPaidCardIndexData(cardIndex);

		// Downs with neither a source ability nor a cost get no log entry.
		if (getSourceAbility() != null || getSourceCost() != null)
			UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(LogEntryCard.newDownedLogEntry(cardIndex,
					getSourceCardIndex(), getSourceAbility(), getSourceCost()));

		// The flag is set before the animation, so another down of this card during the animation
		// is skipped by the state check above.
		cardIndex.getIndexedInstance().getCardStateFlags().addValue(16384);

		AnimationTracker tracker = new AnimationTracker(1);
		tracker.setOnTrackerAllFinished(this::setAsCompleted);

		AnimationCardDown aniDown = new AnimationCardDown(cardIndex.getSourceCard3D(), false);
		aniDown.setAnimationTracker(tracker);
		aniDown.play();
	}
}
