package open.batoru.core.gameplay;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;

import open.batoru.Log;
import open.batoru.UtilRandom;
import open.batoru.core.Deck.DeckType;
import open.batoru.core.Game;
import open.batoru.core.Game.GamePlayerRole;
import open.batoru.core.gameplay.GameConst.SIGNIZonePosition;
import open.batoru.core.gameplay.actions.ActionEffectProcessComplete;
import open.batoru.core.gameplay.actions.ActionEffectProcessResolveNext;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.RuleCheck.RuleCheckState;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry.CardRuleCheckType;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry.PlayerRuleCheckType;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCostList;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.data.ability.modifiers.ConstantModifier;
import open.batoru.game.FieldZone;
import open.batoru.game.PlayerField;
import open.batoru.game.PlayerHand;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.Group3D;
import open.batoru.ui.UI;

public class EffectProcessing
{
	private final List<OnEffectProcessingFinishedHandler> listHandlers = new ArrayList<OnEffectProcessingFinishedHandler>();
	
	/**
	 * Buckets of abilities capable of being used by each player.
	 */
	private final Map<GamePlayerRole, EffectBucket> mapPlayerEffectBuckets = new EnumMap<GamePlayerRole, EffectBucket>(GamePlayerRole.class);
	
	/**
	 * Contains list of events that called for constant modifiers for when constants have to be handled again.
	 */
	private final Map<Ability, List<List<GameEvent>>> mapConstantModCalledEvents = new ConcurrentHashMap<Ability, List<List<GameEvent>>>();
	
	/**
	 * A list of post-processing jobs that should occur right after updating constant abilities is finished.
	 */
	private final ArrayList<PostProcessingJobHandler> constantUpdatePostProcessingJobs = new ArrayList<PostProcessingJobHandler>();
	
	private CutInResponse currentCutInResponse; // response to effect that's currently being interrupted.
	private boolean isIdle = true;
	
	public EffectProcessing()
	{
		// Both roles get a bucket at construction, so lookups for HOST and GUEST always find one.
		mapPlayerEffectBuckets.put(GamePlayerRole.HOST, new EffectBucket(GamePlayerRole.HOST));
		mapPlayerEffectBuckets.put(GamePlayerRole.GUEST, new EffectBucket(GamePlayerRole.GUEST));
	}
	
	public void setCutInResponse(CutInResponse cutInResponse)
	{
		currentCutInResponse = cutInResponse;
	}
	
	public CutInResponse getCutInResponse()
	{
		return currentCutInResponse;
	}
	
	/**
	 * Processes the abilities found in the array of given game events and resolves the waiting effects.
	 * @param events Events to process the abilities for.
	 */
	public void processAbilities(GameEvent... events)
	{
		internalProcessAbilities(events);
		resolveWaitingEffects();
	}
	/**
	 * Processes the abilities found in the array of given game events without resolving the waiting effects.
	 * @param events Events to process the abilities for.
	 */
	public void processAbilitiesAndWait(GameEvent... events)
	{
		internalProcessAbilities(events);
	}
	/**
	 * Processes the abilities found in the array of given game events.
	 * @param events Events to process the abilities for.
	 */
	private void internalProcessAbilities(GameEvent... events)
	{		
		// An empty call returns before anything is logged or prepared.
		if (events.length == 0)
			return;
		
		// grab abilities for turn player and opponent 
		EffectBucket bucketTurnPlayer = mapPlayerEffectBuckets.get(Game.getCurrentGame().getGameRules().getTurnPlayer());
		EffectBucket bucketTurnPlayerOpponent = mapPlayerEffectBuckets.get(Game.getCurrentGame().getGameRules().getTurnPlayerOpponent());
		
		// add game events to the current game's log
		for (final GameEvent event : events)
			Game.getCurrentGame().getGameLog().addRecord(event);
		
		// prepare usable abilities
		for (final GameEvent event : events)
		{
			if (event != null)
				Log.printMessage("@CALL: " + event.getId());
			
			// For each event the turn player's bucket prepares before the opponent's.
			bucketTurnPlayer.prepareAbilities(event);
			bucketTurnPlayerOpponent.prepareAbilities(event);
		}
	}
	/**
	 * Queues the resolution of the next waiting effect, or finishes processing if none are left.
	 */
	public void resolveWaitingEffects()
	{
		// Re-entry guard. While a resolution is already queued this does nothing, and the chain
		// continues through setEffectAsCompleted.
		if (!isIdle())
			return;
		
		// we're in a cut-in (late) response.
		if (currentCutInResponse != null && currentCutInResponse.isWaitingForOpponentResponse())
		{
			EffectBucket bucketCutInOpponent = mapPlayerEffectBuckets.get(GamePlayerRole.getOpponentRole(currentCutInResponse.getSourceEffectBucket().getOwner()));
			
			Ability nextAbility = bucketCutInOpponent.getNextAbility();
			
			// Only an ability whose active use timing has the 4 bit set may answer during a
			// cut-in. Otherwise nothing is queued and the idle flag stays set. The method returns
			// either way, so the turn-player buckets are never touched while a cut-in waits for
			// the opponent.
			if (nextAbility != null && (nextAbility.getActiveUseTiming().getValue() & 4) != 0)
			{
				setAsIdle(false);
				Game.getCurrentGame().getActionQueue().addAction(new ActionEffectProcessResolveNext(bucketCutInOpponent));				
			}
			return;
		}
		// The busy state, and with it the player lock, is set before the action is queued. The
		// turn player's bucket always resolves first, and the opponent's only once the turn
		// player's is empty.
		setAsIdle(false);
		
		// grab abilities for turn player and opponent 
		EffectBucket bucketTurnPlayer = mapPlayerEffectBuckets.get(Game.getCurrentGame().getGameRules().getTurnPlayer());
		EffectBucket bucketTurnPlayerOpponent = mapPlayerEffectBuckets.get(Game.getCurrentGame().getGameRules().getTurnPlayerOpponent());
		
		if (bucketTurnPlayer.getAbilitiesNum() > 0)
		{			
			Game.getCurrentGame().getActionQueue().addAction(new ActionEffectProcessResolveNext(bucketTurnPlayer));
		}
		else if (bucketTurnPlayerOpponent.getAbilitiesNum() > 0)
		{
			Game.getCurrentGame().getActionQueue().addAction(new ActionEffectProcessResolveNext(bucketTurnPlayerOpponent));
		}
		else
			handleFinished();
	}
	/**
	 * Advances the chain after one effect finishes: the turn player's remaining abilities first,
	 * then the opponent's, then ActionEffectProcessComplete is queued. Unlike
	 * resolveWaitingEffects, this uses hasNextAbility and leaves the idle flag unchanged.
	 */
	public void setEffectAsCompleted(EffectBucket sourceBucket)
	{
		sourceBucket.setEffectAsCompleted();
		
		// While a cut-in waits for the opponent, completing an effect queues nothing. The cut-in
		// branch of resolveWaitingEffects picks up from here.
		if (currentCutInResponse != null && currentCutInResponse.isWaitingForOpponentResponse())
		{
			return;
		}
		
		// grab abilities for turn player and opponent 
		EffectBucket bucketTurnPlayer = mapPlayerEffectBuckets.get(Game.getCurrentGame().getGameRules().getTurnPlayer());
		EffectBucket bucketTurnPlayerOpponent = mapPlayerEffectBuckets.get(Game.getCurrentGame().getGameRules().getTurnPlayerOpponent());
			
		if (bucketTurnPlayer.hasNextAbility())
		{
			Game.getCurrentGame().getActionQueue().addAction(new ActionEffectProcessResolveNext(bucketTurnPlayer));
		}
		else if (bucketTurnPlayerOpponent.hasNextAbility())
		{
			Game.getCurrentGame().getActionQueue().addAction(new ActionEffectProcessResolveNext(bucketTurnPlayerOpponent));
		}
		else
			Game.getCurrentGame().getActionQueue().addAction(new ActionEffectProcessComplete());
	}
	public EffectBucket getSourceBucket(Ability ability)
	{
		return getPlayerBucket(ability.getAbilityOwner());
	}
	public EffectBucket getTurnPlayerBucket()
	{
		return getPlayerBucket(Game.getCurrentGame().getGameRules().getTurnPlayer());
	}
	public EffectBucket getTurnPlayerOpponentBucket()
	{
		return getPlayerBucket(Game.getCurrentGame().getGameRules().getTurnPlayerOpponent());
	}
	public EffectBucket getPlayerBucket(GamePlayerRole rolePlayer)
	{
		return mapPlayerEffectBuckets.get(rolePlayer);
	}
	/**
	 * The idle flag is set before the handlers run, so a handler that starts new processing passes
	 * the idle check. Handlers are one-shot: each runs once and is then dropped.
	 */
	public void handleFinished()
	{
		setAsIdle(true);
		
		List<OnEffectProcessingFinishedHandler> handlers = new ArrayList<OnEffectProcessingFinishedHandler>(listHandlers);
		listHandlers.clear();
		handlers.forEach(OnEffectProcessingFinishedHandler::handle);
	}
	
	/**
	 * Sets an event handler to run once effect processing is completed.
	 * @param handler handler to run; ignored if null
	 */
	public void setOnEffectProcessingFinished(OnEffectProcessingFinishedHandler handler)
	{
		if (handler != null)
			listHandlers.add(handler);
	}
	/**
	 * Player input is locked exactly while processing is busy, and the idle coordinator is kept in
	 * step with the flag.
	 */
	public void setAsIdle(boolean set)
	{
		isIdle = set;
		Game.getCurrentGame().getPlayerControl().setPlayerLock(!set);
		
		if (!set)
			Game.getCurrentGame().getIdleStateCoordinator().markAsBusy(this);
		else
			Game.getCurrentGame().getIdleStateCoordinator().markAsIdle(this);
	}
	public boolean isIdle()
	{
		return isIdle;
	}
	public boolean isComplete()
	{
		// Complete when idle, and either a cut-in response is set or neither player's bucket has
		// an ability left.
		return isIdle() && (
			currentCutInResponse != null || // some cut-in response to a previous effect exists
			!mapPlayerEffectBuckets.get(GamePlayerRole.HOST).hasNextAbility() && // no abilities left to process for the host player
			!mapPlayerEffectBuckets.get(GamePlayerRole.GUEST).hasNextAbility() // no abilities left to process for the guest player
		);
	}
	/**
	 * Stores all available abilities for the specified player in the cache list.
	 * 
	 * @param cacheAbilities cache list for storing the abilities of a player
	 * @param rolePlayer role of player to get available abilities for
	 */
	public void cacheAvailableAbilities(List<Ability> cacheAbilities, GamePlayerRole rolePlayer)
	{
		// Appends to cacheAbilities without clearing it, so one list can collect both players'
		// abilities.
		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
		
		// Cards in SIGNI zones give all abilities when face up, only constant abilities when face down
		for (final SIGNIZonePosition zonePosition : SIGNIZonePosition.values())
			for (int ii = field.getSIGNIZone(zonePosition).getTotalCards()-1; ii >= 0; ii--)
			{
				Card3D card3D = field.getSIGNIZone(zonePosition).getZoneCardList().get(ii);
				
				if (card3D.getCardIndex().getIndexedInstance() != null)
				{
					for (int iii = 0; iii < card3D.getCardIndex().getIndexedInstance().getAbilityList().size(); iii++)
					{
						Ability ability = card3D.getCardIndex().getIndexedInstance().getAbilityList().get(iii);
						
						// A face-down SIGNI contributes only its constant abilities.
						if (card3D.getCardIndex().isFaceUp() ||
								ability instanceof ConstantAbility)
							cacheAbilities.add(ability);
					}
				}
			}
		for (int i = field.getLRIGZone().getTotalCards()-1; i >= 0; i--)
		{
			final Card3D card3D = field.getLRIGZone().getZoneCardList().get(i);
			
			if (card3D.getCardIndex().getIndexedInstance() != null)
				cacheAbilities.addAll(card3D.getCardIndex().getIndexedInstance().getAbilityList());			
		}
		if (FieldZone.isOccupied(field.getLRIGAssistZoneLeft()))
			for (int i = field.getLRIGAssistZoneLeft().getTotalCards()-1; i >= 0; i--)
			{
				final Card3D card3D = field.getLRIGAssistZoneLeft().getZoneCardList().get(i);
				
				if (card3D.getCardIndex().getIndexedInstance() != null)
					cacheAbilities.addAll(card3D.getCardIndex().getIndexedInstance().getAbilityList());			
			}
		if (FieldZone.isOccupied(field.getLRIGAssistZoneRight()))
			for (int i = field.getLRIGAssistZoneRight().getTotalCards()-1; i >= 0; i--)
			{
				final Card3D card3D = field.getLRIGAssistZoneRight().getZoneCardList().get(i);
				
				if (card3D.getCardIndex().getIndexedInstance() != null)
					cacheAbilities.addAll(card3D.getCardIndex().getIndexedInstance().getAbilityList());			
			}
		for (final Card3D card3D : field.getLRIGKeyZone().getZoneCardList())
		{
			if (card3D.getCardIndex().getIndexedInstance() == null)
				continue;
			
			cacheAbilities.addAll(card3D.getCardIndex().getIndexedInstance().getAbilityList());			
		}
		for (int i = field.getCheckZone().getTotalCards()-1; i >= 0; i--)
		{
			final Card3D card3D = field.getCheckZone().getZoneCardList().get(i);
			
			if (card3D.getCardIndex().getIndexedInstance() != null)
				cacheAbilities.addAll(card3D.getCardIndex().getIndexedInstance().getAbilityList());
		}
		for (final Card3D card3D : field.getEnerZone().getZoneCardList())
		{
			if (card3D.getCardIndex().getIndexedInstance() == null)
				continue;
			
			cacheAbilities.addAll(card3D.getCardIndex().getIndexedInstance().getAbilityList());			
		}
		for (int i = 0; i < field.getTrashZone(DeckType.MAIN).getTotalCards(); i++)
		{
			final Card3D card3D = field.getTrashZone(DeckType.MAIN).getZoneCardList().get(i);
			
			if (card3D.getCardIndex().getIndexedInstance() != null)
				cacheAbilities.addAll(card3D.getCardIndex().getIndexedInstance().getAbilityList());
		}
		for (final Card3D card3D : field.getTrashZone(DeckType.LRIG).getZoneCardList())
		{
			if (card3D.getCardIndex().getIndexedInstance() == null)
				continue;
			
			cacheAbilities.addAll(card3D.getCardIndex().getIndexedInstance().getAbilityList());			
		}
		for (final Card3D card3D : field.getRevealZone().getZoneCardList())
		{
			if (card3D.getCardIndex().getIndexedInstance() == null)
				continue;
			
			cacheAbilities.addAll(card3D.getCardIndex().getIndexedInstance().getAbilityList());			
		}
		for (int i = 0; i < field.getDeckZone(DeckType.MAIN).getTotalCards(); i++)
		{
			final Card3D card3D = field.getDeckZone(DeckType.MAIN).getZoneCardList().get(i);
			
			if (card3D.getCardIndex().getIndexedInstance() != null)
				cacheAbilities.addAll(card3D.getCardIndex().getIndexedInstance().getAbilityList());
		}
		for (final Card3D card3D : field.getHand().getZoneCardList())
		{
			if (card3D.getCardIndex().getIndexedInstance() == null)
				continue;
			
			cacheAbilities.addAll(card3D.getCardIndex().getIndexedInstance().getAbilityList());			
		}
		for (final Card3D card3D : field.getLookZone().getZoneCardList())
		{
			if (card3D.getCardIndex().getIndexedInstance() == null)
				continue;
			
			cacheAbilities.addAll(card3D.getCardIndex().getIndexedInstance().getAbilityList());			
		}
		// Only constant abilities from the local player's LRIG deck
		if (rolePlayer == Game.getCurrentGame().getPlayerRole())
			for (int i = 0; i < field.getDeckZone(DeckType.LRIG).getTotalCards(); i++)
			{
				final Card3D card3D = field.getDeckZone(DeckType.LRIG).getZoneCardList().get(i);
				
				if (card3D.getCardIndex().getIndexedInstance() != null)
					cacheAbilities.addAll(card3D.getCardIndex().getIndexedInstance().getAbilityList().stream().filter(ability -> ability instanceof ConstantAbility).toList());
			}
		// Player-level abilities are always appended last.
		cacheAbilities.addAll(field.getPlayerAbilities());
	}
	/**
	 * Updates all available constant abilities of both players and resolves for any triggered events.
	 */
	public synchronized void updateConstantAbilities()
	{
		List<Ability> cacheAbilities = new ArrayList<Ability>();
		GamePlayerRole turnPlayer = Game.getCurrentGame().getGameRules().getTurnPlayer();
		GamePlayerRole turnPlayerOpponent = GamePlayerRole.getOpponentRole(turnPlayer);
		
		// Both players' abilities go into one list so the priority sort covers both. The turn
		// player's abilities are added first, and the sort keeps that order among equal
		// priorities.
		cacheAvailableAbilities(cacheAbilities, turnPlayer);
		cacheAvailableAbilities(cacheAbilities, turnPlayerOpponent);
		
		// Update all the available constant abilities in ascending order of priority.
		cacheAbilities.stream().filter(ability -> ability instanceof ConstantAbility).map(ConstantAbility.class::cast).sorted(Comparator.comparingInt(ConstantAbility::getPriority)).forEach(ConstantAbility::update);
		
		// Force update the active modifiers matching the registered forced update handlers.
		if (Game.getCurrentGame().getGameData().getForcedUpdateModifierHandlersCount() > 0)
		{
			List<ConstantModifier> cacheActiveModifiers = Game.getCurrentGame().getGameData().getCachedActiveModifiersList();
			
			for (int i = cacheActiveModifiers.size()-1; i >= 0; i--)
			{
				ConstantModifier modifier = cacheActiveModifiers.get(i);
				
				if (Game.getCurrentGame().getGameData().matchesForcedUpdateModifierHandlers(modifier))
					modifier.getSourceAbility().forceUpdate(modifier);				
			}
			// The forced-update handlers apply to this update only.
			Game.getCurrentGame().getGameData().clearForcedUpdateModifierHandlers();
		}
		
		// The UI refresh is only queued here. It runs after this method returns, against whatever
		// state exists at that point.
		Platform.runLater(() -> // must run later on JavaFX thread
		{
			updateSIGNIZonesCanAttackZoneArrowStatus(turnPlayer);
			updateSIGNIZonesCanAttackZoneArrowStatus(turnPlayerOpponent);
			updateHandCanGuardStatus(turnPlayer);
			updateHandCanGuardStatus(turnPlayerOpponent);
		});
		
		// Process the events called by constant modifiers, grouped by source ability and event type.
		for (Ability sourceAbility : mapConstantModCalledEvents.keySet())
			for (List<GameEvent> listEvent : mapConstantModCalledEvents.get(sourceAbility))
			{				
				// allows events to be processed one by one
				for (int i = 0; i < listEvent.size(); i++)
				{
					GameEvent event = listEvent.get(i);
					// Each event learns its position within its group. Three same-class events
					// from one ability get (0,3), (1,3) and (2,3). processAbilitiesAndWait is used
					// so nothing resolves until every group is prepared.
					event.setAtOnce(i, listEvent.size());
					processAbilitiesAndWait(event);
				}
			}
		if (!mapConstantModCalledEvents.isEmpty())
		{
			// Resolution starts once, after all the called events are prepared, not once per
			// event. The map is then emptied so the next update does not replay them. Neither step
			// runs when no events were called.
			resolveWaitingEffects();
			mapConstantModCalledEvents.clear();
		}
		
		// Run the post-processing jobs once the constants are updated.
		constantUpdatePostProcessingJobs.forEach(PostProcessingJobHandler::handle);
		// Post-processing jobs are one-shot and run after the called events are queued.
		constantUpdatePostProcessingJobs.clear();
	}
	/**
	 * Enables unsafe target filter mode while updating constant abilities.
	 */
	public synchronized void updateConstantAbilitiesUnsafe()
	{
		// Unsafe target filter mode stays on for the whole update and is switched off afterwards.
		TargetFilter.setIsUnsafeMode(true);
		updateConstantAbilities();
		TargetFilter.setIsUnsafeMode(false);
	}
	/**
	 * Adds a job to perform after the constant abilities of the game have been updated.
	 * @param job job to run after the next constant abilities update
	 */
	public void addConstantUpdatePostProcessingJob(PostProcessingJobHandler job)
	{
		constantUpdatePostProcessingJobs.add(job);
	}
	/**
	 * Groups events first by source ability, then by exact event class, and the first event of a
	 * group fixes its class. For example, if ability A calls E1 (class X), then E2 (class Y), then
	 * E3 (class X), the result is [[E1, E3], [E2]]. An arrayId of -1 means A already has groups
	 * but none of this class, and -2 means A has no entry yet.
	 */
	public void callConstantModifierEvent(ConstantAbility sourceAbility, GameEvent event)
	{
		int arrayId = -1;
		
		if (mapConstantModCalledEvents.get(sourceAbility) != null)
		{
			for (int i = 0; i < mapConstantModCalledEvents.get(sourceAbility).size(); i++)
				if (mapConstantModCalledEvents.get(sourceAbility).get(i).getFirst().getClass().equals(event.getClass()))
				{
					arrayId = i;
					break;
				}
		}
		else
			arrayId = -2;
		
		if (arrayId < 0)
		{
			List<GameEvent> listEvent = new ArrayList<GameEvent>();
			
			listEvent.add(event);
			if (arrayId == -2)
				mapConstantModCalledEvents.put(sourceAbility, new ArrayList<List<GameEvent>>());
			
			mapConstantModCalledEvents.get(sourceAbility).add(listEvent);
		}
		else
			mapConstantModCalledEvents.get(sourceAbility).get(arrayId).add(event);
	}
	private void updateSIGNIZonesCanAttackZoneArrowStatus(GamePlayerRole rolePlayer)
	{
		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
		
		for (final SIGNIZonePosition zonePosition : SIGNIZonePosition.values())
		{
			ZoneSIGNI zoneSIGNI = field.getSIGNIZone(zonePosition);
			
			// Hidden zones are skipped, so their arrow is left as it was.
			if (!zoneSIGNI.getNode().isVisible())
				continue;
			
			if (!FieldZone.isOccupied(zoneSIGNI))
			{
				// An empty zone still shows its arrow, with its attack rule checks cleared.
				zoneSIGNI.getZoneArrow().updateAttackRuleChecks(null);
				zoneSIGNI.getZoneArrow().setVisible(true);
				continue;
			}
			
			final CardIndex cardIndex = zoneSIGNI.getTopCard().getCardIndex();
			
			zoneSIGNI.getZoneArrow().updateAttackRuleChecks(cardIndex);
			// The arrow shows only when all three hold: the attack cost is payable; the card's own
			// attack check is OK or the card is in state 16384; and the player's attack check is
			// OK.
			zoneSIGNI.getZoneArrow().setVisible(
				AbilityCostList.canPayDataCostLists(((AbilityCost)cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckType.COST_TO_ATTACK).check(cardIndex)).getSourceCostList().getSourceDataCostLists()) &&				
				(cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckType.CAN_ATTACK).check(cardIndex) == RuleCheckState.OK || cardIndex.getIndexedInstance().isState(16384)) &&
				Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer).getRuleCheck(PlayerRuleCheckType.CAN_ATTACK).check(rolePlayer,cardIndex) == RuleCheckState.OK
			);
		}
	}
	private void updateHandCanGuardStatus(GamePlayerRole rolePlayer)
	{
		// only care about client player if setting not enabled
		if (!Game.getCurrentGame().isNeutralPerspectiveGame() &&
				rolePlayer != Game.getCurrentGame().getPlayerRole())
			return;
		
		PlayerHand hand = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getHand();
		
		for (Card3D card3D : hand.getZoneCardList())
			if (card3D.getCardIndex().getIndexedInstance() != null)
			{
				if (!card3D.getCardIndex().getCardReference().canGuard())
					continue;
				
				// A guard-capable card in state 2 is shown whole only while at most one player
				// CAN_GUARD check is registered. Otherwise it is shown shattered.
				if (card3D.getCardIndex().getIndexedInstance().isState(2) && Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer).getRuleCheck(PlayerRuleCheckType.CAN_GUARD).getRuleChecksNum() <= 1)
					card3D.removeShatter(); // unshatter
				else
				{
					// A card is shattered only once. Each fragment gets a random tilt between -2
					// and 2 on every axis.
					if (card3D.getShatter() == null)
					{					
						card3D.shatter();
						
						card3D.getShatter().getChildren().forEach(child ->
						{
							Group3D fragment = (Group3D)child;
							fragment.setRotateX(UtilRandom.get(-2, 2));
							fragment.setRotateY(UtilRandom.get(-2, 2));
							fragment.setRotateZ(UtilRandom.get(-2, 2));
						});
					}
				}

			}
	}
	
	/**
	 * Handler run once effect processing has finished.
	 */
	@FunctionalInterface
	public static interface OnEffectProcessingFinishedHandler
	{
		void handle();
	}
	
	/**
	 * Job run after the constant abilities have been updated.
	 */
	@FunctionalInterface
	public static interface PostProcessingJobHandler {
		void handle();
	}
}
