/*
 * Discards cards to the main deck trash, firing move, discard and trash events for each card and
 * animating it through the reveal zone. Cards come from a constructor or, when the list is empty
 * or holds a card with no indexed instance, from a data request. onDataReceived refills listCards
 * from the reply, and dispatch then runs again with them. Cards whose move to the trash is blocked
 * are skipped, and the action completes when every planned animation has finished.
 */
package open.batoru.core.gameplay.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import open.batoru.core.Deck;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.DataTable;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.events.EventDiscard;
import open.batoru.data.ability.events.EventMove;
import open.batoru.data.ability.events.EventTrash;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.game.GameField;
import open.batoru.game.PlayerHand;
import open.batoru.game._3d.Card3D;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.animations.tracker.TrackableSequentialTransition;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionDiscard extends GameAction<CardIndex>
{
	/**
	 * Cards to discard; cleared before a data request and refilled in onDataReceived.
	 */
	private final List<CardIndex> listCards = new ArrayList<>();

	public ActionDiscard(final DataTable<CardIndex> data)
	{
		super();
		for (int i = 0; i < data.size(); i++)
			listCards.add(data.get(i));
	}

	public ActionDiscard(final CardIndex cardIndex)
	{
		super();
		listCards.add(cardIndex);
	}

	public ActionDiscard()
	{
		super();
	}

	@Override
	protected void dispatch()
	{
		// A child action empties its data table first, so it holds only the cards this dispatch
		// discards.
		if (isChildAction())
			getDataTable().clear();

		// Proceeds with known cards when data has arrived or every card is indexed. Otherwise it
		// requests data once, and an empty list after the reply ends with a null entry.
		if (!listCards.isEmpty() && (isDataReceived() ||
				!listCards.stream().anyMatch(cardIndex -> cardIndex.getIndexedInstance() == null)))
		{
			// Two animations per card, reveal then trash. Example: 3 cards with one blocked and
			// one already revealed give 6, then 4, then 3.
			AnimationTracker tracker = new AnimationTracker(listCards.size() * 2);
			tracker.setOnTrackerAllFinished(() -> {
				// If isSuccessful reports false, a null entry is added, so the table is not left
				// with only successes.
				if (isSuccessful())
					Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
				else
					getDataTable().add(null);

				setAsCompleted();
			});

			GameField field = UI.getTabGame().getFieldScene().getGameField();
			TrackableSequentialTransition seqAni = new TrackableSequentialTransition(tracker);

			for (CardIndex cardIndex : listCards)
			{
				if (cardIndex.getIndexedInstance() != null &&
						cardIndex.getIndexedInstance().getRCRegistry()
						.getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_MOVED)
						.check(cardIndex, this, GameConst.CardLocation.TRASH) != RuleCheck.RuleCheckState.BLOCK)
				{
					// Cards that pass the check are recorded, and also counted as paid when the
					// discard pays a cost.
					getDataTable().add(cardIndex);

					if (getSourceCost() != null)
						getSourceCost().addPaidCardIndexData(cardIndex);
				}
				else
				{
					if (cardIndex.getLocation() == GameConst.CardLocation.HAND)
					{
						// A blocked card stays in hand, so its hover animation is unlocked.
						PlayerHand.Card3DHoverAnimation hoverAnimation = field.getPlayerFieldByRole(cardIndex.getCurrentOwnerSafe())
								.getHand().getHandHoverAnimation(cardIndex.getSourceCard3D());
						if (hoverAnimation != null)
							hoverAnimation.setLock(false);
					}

					tracker.setMaxCount(tracker.getMaxCount() - 2);
				}
			}

			// Constant abilities update before any event is processed, and only when at least one
			// card is actually discarded.
			if (!getDataTable().isEmpty())
				Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();

			for (int i = 0; i < getDataTable().size(); i++)
			{
				CardIndex cardIndex = getDataTable().get(i);

				GameEvent[] listEvents = new GameEvent[] {new EventMove(cardIndex, getSourceCardIndex(), getSourceAbility(),
						getSourceCost(), GameConst.CardLocation.TRASH), new EventDiscard(cardIndex, getSourceCardIndex(), getSourceAbility(),
								getSourceCost()), new EventTrash(cardIndex, getSourceCardIndex(), getSourceAbility(),
										getSourceCost())};

				// Each event is marked with the card's position i among all discarded cards.
				for (GameEvent event : listEvents)
					event.setAtOnce(i, getDataTable().size());

				setLogEntry(LogEntryCard.newMoveLogEntry(listEvents[1], GameConst.CardLocation.TRASH, AbilityConst.ActionHint.DISCARD));

				Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(listEvents);

				// A card already in the reveal zone skips the reveal step, so the tracker expects
				// one animation fewer.
				if (cardIndex.getLocation() != GameConst.CardLocation.REVEALED)
				{
					AnimationCardMove aniReveal = new AnimationCardMove(cardIndex.getSourceCard3D(),
							field.getPlayerFieldByRole(cardIndex.getCurrentOwnerSafe()).getRevealZone());
					aniReveal.setAnimationTracker(tracker);
					seqAni.getAnimationList().add(aniReveal);
				}
				else
					tracker.setMaxCount(tracker.getMaxCount() - 1);

				AnimationCardMove aniMove = new AnimationCardMove(cardIndex.getSourceCard3D(),
						field.getPlayerFieldByRole(Card3D.getCurrentOwner(cardIndex.getSourceCard3D())).getTrashZone(
						Deck.DeckType.MAIN));

				// The delay applies only when a reveal animation plays before the move to the
				// trash.
				if (cardIndex.getLocation() != GameConst.CardLocation.REVEALED)
					aniMove.setDelay(300d);

				aniMove.setOnAnimationStarted(() -> UI.getTabGame().getFieldSceneOverlay().
						getCardPreview().
						update(cardIndex));

				aniMove.setAnimationTracker(tracker);
				seqAni.getAnimationList().add(aniMove);
			}

			seqAni.play();
		}
		else if (!isDataReceived())
		{
			listCards.clear();
			requestData();
		}
		else
		{
			getDataTable().add(null);
			setAsCompleted();
		}
	}

	@Override
	protected void onDataReceived(final PacketParser pp)
	{
		// Argument 0 is skipped; any argument that does not resolve to a card is ignored.
		for (int i = 1; i < pp.getDataArgsNum(); i++)
		{
			Optional<Card3D> receivedCard3D = CardIndex.getCardFromPacketData(pp.getDataArgument(i));
			receivedCard3D.ifPresent(card3D -> listCards.add(card3D.getCardIndex()));
		}
	}
}
