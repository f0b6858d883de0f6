/*
 * Crushes the top card of one player's life cloth by moving it to the check zone, recording it in
 * the data table and handling its life burst. dispatch stops early with a null entry when the life
 * cloth is empty. Otherwise it offers the event to override actions and requests data.
 * onDataReceived writes the received identity onto the top card, which dispatch reads on the next
 * pass. Everything after the move animation runs in the tracker callback: ability updates, life
 * burst handling, event processing and, for the last crush in a batch, post attack triggers.
 */
package open.batoru.core.gameplay.actions;

import java.util.Optional;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.LifeBurstAbility;
import open.batoru.data.ability.events.EventCrush;
import open.batoru.data.ability.events.EventMove;
import open.batoru.data.ability.stock.StockAbilityEmptyLifeBurst;
import open.batoru.game.animations.AnimationCardMove;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.overlay.log.LogEntryCard;
import open.batoru.game.overlay.log.OverlayGameLogLifeClothTracker;
import open.batoru.networking.PacketParser;
import open.batoru.ui.UI;

public class ActionCrush extends GameAction<CardIndex>
{
	/**
	 * Player whose life cloth loses its top card; also picks the check zone, the tracker box and
	 * the override actions.
	 */
	private final Game.GamePlayerRole		rolePlayer;
	/**
	 * ACTIVATE leaves the life burst able to fire; any other value disables the icon and mutes the
	 * card's life burst abilities.
	 */
	private final AbilityConst.LifeBurst	lifeBurst;

	private EventCrush eventCrush;
	private CardIndex cardIndex;

	public ActionCrush(final Game.GamePlayerRole rolePlayer, final AbilityConst.LifeBurst lifeBurst)
	{
		super();
		this.rolePlayer = rolePlayer;
		this.lifeBurst = lifeBurst;
	}

	@Override
	protected void dispatch()
	{
		// With no life cloth left there is nothing to crush, so a null entry is recorded and the
		// action completes with no event or animation.
		if (UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).
				getLifeClothZone().getTotalCards() == 0)
		{
			getDataTable().add(null);
			setAsCompleted();
			return;
		}

		this.eventCrush = new EventCrush(cardIndex, getSourceCardIndex(), getSourceAbility(), getSourceCost());
		this.eventCrush.setAtOnce(this);

		// When this returns true, dispatch stops here and does not complete the action itself.
		if (applyActiveOverrideActions(rolePlayer, eventCrush))
			return;

		// Until data arrives it is requested and dispatch returns; past this point the top card
		// already carries the identity set in onDataReceived.
		if (!isDataReceived())
		{
			requestData();
			return;
		}

		this.cardIndex = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).
				getLifeClothZone().getTopCard().getCardIndex();

		// Rebuilt with the top card index just read, unless the event already has a caller.
		if (eventCrush.getCaller() == null)
		{
			this.eventCrush = new EventCrush(cardIndex, getSourceCardIndex(), getSourceAbility(), getSourceCost());
			this.eventCrush.setAtOnce(this);
		}

		EventMove eventMove = new EventMove(cardIndex, getSourceCardIndex(), getSourceAbility(), getSourceCost(),
				GameConst.CardLocation.CHECK_ZONE);
		eventMove.setAtOnce(this);

		setLogEntry(LogEntryCard.newMoveLogEntry(eventMove, AbilityConst.ActionHint.CRUSH));

		// The returned box is kept so a life burst ability can be linked to it, or its icon
		// disabled, once the move ends.
		OverlayGameLogLifeClothTracker.LifeClothTrackerBox lifeClothTrackerBox = UI.getTabGame().getFieldSceneOverlay().
				getGameLog().getLifeClothTracker(rolePlayer).moveNext(cardIndex.getImageSet(), true, getLogEntry());

		getDataTable().add(cardIndex);

		// Counts one animation, the move to the check zone, so the callback runs once that move
		// finishes.
		AnimationTracker tracker = new AnimationTracker(1);
		tracker.setOnTrackerAllFinished(() -> {
			Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilities();

			if (lifeBurst == AbilityConst.LifeBurst.ACTIVATE)
			{
				Optional<LifeBurstAbility> abilityLB = cardIndex.getIndexedInstance().findLifeBurstAbility();
				if (!abilityLB.isPresent())
				{
					// Within a batch (numAtOnce above 1), a card with no life burst gets an empty
					// life burst stock ability tied to the currently resolving ability; a single
					// crush only sets state flag 256.
					if (getNumAtOnce() > 1)
					{
						StockAbilityEmptyLifeBurst stockAbility = new StockAbilityEmptyLifeBurst();
						stockAbility.getAbility().setSourceCardId(cardIndex.getId());
						stockAbility.getAbility().setSourceAttachAbility(EffectBucket.getCurrentResolvingAbility());
						cardIndex.getIndexedInstance().registerStockAbility(stockAbility);
					}
					else
						cardIndex.getIndexedInstance().getCardStateFlags().addValue(256);
				}
				else
				{
					abilityLB.get().setSourceLifeClothTrackerBox(lifeClothTrackerBox);
				}
			}
			else
			{
				lifeClothTrackerBox.disableLBIcon();

				cardIndex.getIndexedInstance().getAbilityList().stream().filter(ability -> ability instanceof LifeBurstAbility &&
						!ability.isDisabled() && !ability.isMuted()).forEach(Ability::mute);
				cardIndex.getIndexedInstance().getCardStateFlags().addValue(256);
			}

			// The move and crush events are processed together, so abilities see both for the same
			// card.
			Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(eventMove, eventCrush);

			//Check post attack triggers if this is the last move during the crush process
			if (isLastAtOnce())
			{
				// When rule processing finishes, an effect finished callback is installed and
				// waiting effects resolve; once they finish, any post attack triggers are called
				// and waiting effects resolve again.
				Game.getCurrentGame().getGameRules().getRuleProcessor().setOnRuleProcessingFinished(() -> {
					Game.getCurrentGame().getGameRules().getEffectProcessor().setOnEffectProcessingFinished(() -> {
						if (eventCrush.hasPostAttackTriggers())
						{
							eventCrush.callPostAttackTriggers(true);
							Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
						}
					});
					Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
				});
			}

			// Completion happens only here, so the action stays open until the animation ends and
			// the steps above have run.
			setAsCompleted();
		});

		AnimationCardMove aniMove = new AnimationCardMove(cardIndex.getSourceCard3D(),
				UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getCheckZone());
		aniMove.setAnimationTracker(tracker);
		aniMove.play();
	}

	@Override
	protected void onDataReceived(final PacketParser pp)
	{
		// Argument 1 holds the short card data for the top card, which dispatch then reads as
		// cardIndex.
		CardIndex.assignCardFromShortPacketData(pp.getDataArgument(1),
				UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).
						getLifeClothZone().getTopCard());
	}
}
