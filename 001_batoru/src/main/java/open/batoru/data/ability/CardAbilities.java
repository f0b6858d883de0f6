/*
 * Registers one card's abilities, rule checks and play condition, and turns effect steps into game
 * actions queued on the current game. Subclasses call the register methods, which all pass through
 * addAbility to stamp this card's id and the next ability id; initCardAbilities must then run once
 * to record the base ability count, initialise every ability and assign descriptions. While an
 * effect resolves, its code calls the action helpers, which build a GameAction and push it through
 * addAction; that tags the action with the ability returned by getAbility() and the static
 * callback action shared by every instance. Input helpers queue a manual UI action when
 * PlayerControl reports that this client chooses for the given role, and a plain choice action
 * otherwise, then read the result from the action's data table. Timed changes schedule a
 * ChronoRecord whose expiry callback undoes them.
 */
package open.batoru.data.ability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javafx.application.Platform;

import open.batoru.Log;
import open.batoru.catalog.SearchFilter.LockedFiltersAction;
import open.batoru.catalog.UtilCardDataFormatter;
import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.Deck.DeckPosition;
import open.batoru.core.Deck.DeckType;
import open.batoru.core.Game;
import open.batoru.core.Game.GamePlayerRole;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.CardIndexSnapshot;
import open.batoru.core.gameplay.ChronoDuration;
import open.batoru.core.gameplay.ChronoRecordScheduler.ChronoRecord;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.GameConst.CardLocation;
import open.batoru.core.gameplay.GameConst.CardUnderType;
import open.batoru.core.gameplay.GameConst.GameEventId;
import open.batoru.core.gameplay.GameConst.GamePhase;
import open.batoru.core.gameplay.GameConst.SIGNIZonePosition;
import open.batoru.core.gameplay.GameConst.UseCondition;
import open.batoru.core.gameplay.GameLog;
import open.batoru.core.gameplay.actions.ActionAddToHand;
import open.batoru.core.gameplay.actions.ActionAddToLifeCloth;
import open.batoru.core.gameplay.actions.ActionAttach;
import open.batoru.core.gameplay.actions.ActionBanish;
import open.batoru.core.gameplay.actions.ActionCallDelayedEffect;
import open.batoru.core.gameplay.actions.ActionCancel;
import open.batoru.core.gameplay.actions.ActionCraft;
import open.batoru.core.gameplay.actions.ActionCrush;
import open.batoru.core.gameplay.actions.ActionDamage;
import open.batoru.core.gameplay.actions.ActionDiscard;
import open.batoru.core.gameplay.actions.ActionDown;
import open.batoru.core.gameplay.actions.ActionDraw;
import open.batoru.core.gameplay.actions.ActionEffectActivateResolve;
import open.batoru.core.gameplay.actions.ActionEmpty;
import open.batoru.core.gameplay.actions.ActionEnerCharge;
import open.batoru.core.gameplay.actions.ActionExchange;
import open.batoru.core.gameplay.actions.ActionExclude;
import open.batoru.core.gameplay.actions.ActionFlip;
import open.batoru.core.gameplay.actions.ActionForceTurnEnd;
import open.batoru.core.gameplay.actions.ActionFreeze;
import open.batoru.core.gameplay.actions.ActionGainBond;
import open.batoru.core.gameplay.actions.ActionGainCoins;
import open.batoru.core.gameplay.actions.ActionGainPower;
import open.batoru.core.gameplay.actions.ActionGainValue;
import open.batoru.core.gameplay.actions.ActionGrow;
import open.batoru.core.gameplay.actions.ActionInviteCollaboLivers;
import open.batoru.core.gameplay.actions.ActionLook;
import open.batoru.core.gameplay.actions.ActionManualChoice;
import open.batoru.core.gameplay.actions.ActionManualChoiceAbility;
import open.batoru.core.gameplay.actions.ActionManualChoiceByRef;
import open.batoru.core.gameplay.actions.ActionManualChoiceCatalog;
import open.batoru.core.gameplay.actions.ActionManualChoiceCatalogBond;
import open.batoru.core.gameplay.actions.ActionManualChoiceCost;
import open.batoru.core.gameplay.actions.ActionManualChoiceDistribute;
import open.batoru.core.gameplay.actions.ActionManualChoiceHand;
import open.batoru.core.gameplay.actions.ActionManualChoiceMode;
import open.batoru.core.gameplay.actions.ActionManualDiscard;
import open.batoru.core.gameplay.actions.ActionManualSearchDeck;
import open.batoru.core.gameplay.actions.ActionManualTargetCard;
import open.batoru.core.gameplay.actions.ActionManualTargetZone;
import open.batoru.core.gameplay.actions.ActionMillDeck;
import open.batoru.core.gameplay.actions.ActionMoveToSIGNIZone;
import open.batoru.core.gameplay.actions.ActionPayCost;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceCard;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceInteger;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceString;
import open.batoru.core.gameplay.actions.ActionPlayerChoiceZone;
import open.batoru.core.gameplay.actions.ActionPutInCheckZone;
import open.batoru.core.gameplay.actions.ActionPutInEner;
import open.batoru.core.gameplay.actions.ActionPutOnFieldSIGNI;
import open.batoru.core.gameplay.actions.ActionPutOnFieldSpell;
import open.batoru.core.gameplay.actions.ActionPutOnZone;
import open.batoru.core.gameplay.actions.ActionRequestInfoDeck;
import open.batoru.core.gameplay.actions.ActionRequestInfoPrivateCard;
import open.batoru.core.gameplay.actions.ActionReturnToDeck;
import open.batoru.core.gameplay.actions.ActionReveal;
import open.batoru.core.gameplay.actions.ActionSetBasePower;
import open.batoru.core.gameplay.actions.ActionSetBaseValue;
import open.batoru.core.gameplay.actions.ActionShuffleDeck;
import open.batoru.core.gameplay.actions.ActionTransform;
import open.batoru.core.gameplay.actions.ActionTrash;
import open.batoru.core.gameplay.actions.ActionUp;
import open.batoru.core.gameplay.actions.ActionZoneAttachObject;
import open.batoru.core.gameplay.actions.ActionZoneDelete;
import open.batoru.core.gameplay.actions.ActionZoneRemoveObject;
import open.batoru.core.gameplay.actions.override.OverrideAction;
import open.batoru.core.gameplay.control.PlayerControl;
import open.batoru.core.gameplay.control.UtilCardPlayableControl;
import open.batoru.core.gameplay.control.UtilCardPlayableControl.PlayableResult;
import open.batoru.core.gameplay.pickers.ConditionHandler;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.pickers.TargetFilter.TargetHint;
import open.batoru.core.gameplay.rulechecks.CardRuleCheckData;
import open.batoru.core.gameplay.rulechecks.PlayerRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.RuleCheck.RuleCheckHandler;
import open.batoru.core.gameplay.rulechecks.RuleCheck.RuleCheckState;
import open.batoru.core.gameplay.rulechecks.SIGNIZoneRuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry.CardRuleCheckType;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry.PlayerRuleCheckType;
import open.batoru.data.Card;
import open.batoru.data.Card.IndexedInstance;
import open.batoru.data.CardConst.CardColor;
import open.batoru.data.CardConst.CardFace;
import open.batoru.data.CardConst.CardLRIGTeam;
import open.batoru.data.CardConst.CardLRIGType;
import open.batoru.data.CardConst.CardSIGNIClass;
import open.batoru.data.CardConst.CardType;
import open.batoru.data.CardDataSIGNIClass.CardSIGNIClassValue;
import open.batoru.data.CardDataType;
import open.batoru.data.CardLoader;
import open.batoru.data.DataTable;
import open.batoru.data.ModifiableInteger;
import open.batoru.data.ModifiableVariable;
import open.batoru.data.ModifiableVariable.GetValueByReferenceHandler;
import open.batoru.data.ability.AbilityCondition.ConditionState;
import open.batoru.data.ability.AbilityConst.AbilityGain;
import open.batoru.data.ability.AbilityConst.ActionHint;
import open.batoru.data.ability.AbilityConst.ChoiceLogic;
import open.batoru.data.ability.AbilityConst.LifeBurst;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.data.ability.cost.EnerCost;
import open.batoru.data.ability.events.EventAbilityGain;
import open.batoru.data.ability.events.EventMove;
import open.batoru.data.ability.events.EventPlace;
import open.batoru.data.ability.events.EventReveal;
import open.batoru.data.ability.events.EventTarget;
import open.batoru.data.ability.events.GameEvent;
import open.batoru.data.ability.events.GameEventTrigger;
import open.batoru.data.ability.modifiers.AbilityGainModifier;
import open.batoru.data.ability.modifiers.ConstantModifier;
import open.batoru.data.ability.modifiers.CostModifier;
import open.batoru.data.ability.modifiers.PlayerAbilityGainModifier;
import open.batoru.data.ability.stock.StockAbility;
import open.batoru.data.ability.stock.StockPlayerAbilityHastalyk;
import open.batoru.game.FieldData;
import open.batoru.game.FieldStackZone;
import open.batoru.game.FieldZone;
import open.batoru.game.GameField;
import open.batoru.game.PlayerField;
import open.batoru.game.Zone;
import open.batoru.game.ZoneLRIG;
import open.batoru.game.ZoneLRIGKey;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game._3d.Card3D;
import open.batoru.game._3d.UtilTextureLayer;
import open.batoru.game._3d.UtilTextureLayer.TextureType;
import open.batoru.game.animations.AnimationMagicBox;
import open.batoru.game.overlay.log.LogEntryAbility;
import open.batoru.game.overlay.log.LogEntryAbility.AbilityState;
import open.batoru.game.overlay.log.LogEntryTarget;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;

/**
 * Base of a card's abilities. Every implementation of this class corresponds to one card and
 * registers the card's abilities, rulechecks and other functionality.
 * <p>
 * This class also contains methods for resolving various tasks into actions such as
 * banishing, choosing, moving a card, etc.
 */
public abstract class CardAbilities 
{
	/**
	 * Id of the card this ability set belongs to. getCardIndex resolves it through the current
	 * game's index registry, and addAbility stamps it onto every registered ability.
	 */
	private final int cardId;
	/**
	 * Abilities currently held by the card: base ones registered before initCardAbilities, then
	 * any attached later. Every add and removal path adjusts totalAbilities together with this
	 * list.
	 */
	private final List<Ability> listAbilities;
	/**
	 * Created on first use by removeAbilitySafe. It holds abilities that are already disabled but
	 * still in listAbilities, until clearAbilitySafe or clearAllAbilitiesSafe takes them out of
	 * both lists.
	 */
	private List<Ability> listAbilitiesToRemove;
	/**
	 * Returned as-is by getAbilityDescriptionsList, so callers read and fill this same list.
	 */
	private final List<String> listAbilityDescriptions;
	/**
	 * totalAbilities is the next id addAbility hands out and is lowered on each removal.
	 * totalBaseAbilities is fixed once, in initCardAbilities.
	 */
	private int totalAbilities, totalBaseAbilities;
	/**
	 * Per-card rule checks. Other code consults this registry, for example attachAbility asking
	 * CAN_ABILITY_BE_ATTACHED before adding anything.
	 */
	private final CardRuleCheckRegistry ruleCheckRegistry;
	
	/**
	 * Special play requirement, pick count and adapted filter. All three are written together by
	 * setUseCondition.
	 */
	private UseCondition useCond;
	private int useCondNumPicks;
	private TargetFilter useCondFilter;
	
	/**
	 * Static, so one callback action serves every card. Every action queued through addAction is
	 * tagged with whatever value was last set here.
	 */
	private static ActionEffectActivateResolve callbackAction;
	
	public CardAbilities(int cardId)
	{
		// The constructor only allocates containers. The subclass registers abilities afterwards,
		// and initCardAbilities finishes the setup.
		listAbilities = new ArrayList<>();
		listAbilityDescriptions = new ArrayList<>();
		ruleCheckRegistry = new CardRuleCheckRegistry();
		this.cardId = cardId;
	}
	
	public final int getCardId()
	{
		return cardId;
	}
	
	public final CardIndex getCardIndex()
	{
		// Resolved on every call through the current game, so the result always reflects the game
		// active at call time, and a current game must exist.
		return Game.getCurrentGame().getIndexRegistry().getIndex(cardId);
	}
	
	public final CardRuleCheckRegistry getRCRegistry()
	{
		return ruleCheckRegistry;
	}
	
	/*
	 * Sets a special requirement for playing the card, such as RISE or RESONA,
	 * and adapts the given filter to it.
	 */
	public final void setUseCondition(UseCondition useCondition, int numPicks, TargetFilter filter)
	{
		useCond = useCondition;
		useCondNumPicks = numPicks;
		// The filter is adapted only when both the condition and the filter are non-null.
		// Otherwise it is stored unchanged, null included. Arrow cases do not fall through, so
		// RISE never runs the RESONA branch.
		if (useCondition != null && filter != null)
			switch (useCondition)
			{
				case RISE->
				{
					// The hint is set on the caller's filter object before the chained calls below
					// reassign the local variable.
					filter.setTargetHint(TargetHint.RISE);
					// RISE candidates are narrowed to own SIGNI, minus those matching the given
					// state filter, and minus this card itself.
					filter = filter.own().SIGNI().not(new TargetFilter().withState(1024))
							.except(cardId);
					// With exactly one pick, the candidate is checked against the SIGNI limit as
					// if it were replaced by this card. Example: a field sum of 7, a candidate
					// using 2 and this card using 3 gives 7 - 2 + 3 = 8; that passes with an LRIG
					// limit of 8 and fails with a limit of 7.
					if (numPicks == 1)
						filter = filter.custom((cardIndex) ->
						{	
							// The field is looked up when the filter is evaluated, not when it is
							// built. It uses this card's current owner, and the limit comes from
							// the top card of that player's LRIG zone.
							PlayerField field = UI.getTabGame().getFieldScene().getGameField()
									.getPlayerFieldByRole(getCardIndex().getIndexedInstance().getCurrentOwner());					
							double sumFieldSIGNILimit = field.getSIGNILimitSum();
							double maxLimit = field.getLRIGZone().getTopCard().getCardIndex().
									getIndexedInstance().getLimit().getValue();
							return sumFieldSIGNILimit - cardIndex.getSIGNILimitConsumption() +
									getCardIndex().getSIGNILimitConsumption() <= maxLimit;
						});
				}
				case RESONA -> 
				{				
					// RESONA only sets the hint and narrows the candidates to own SIGNI; it adds
					// no limit check.
					filter.setTargetHint(TargetFilter.TargetHint.RESONA);
					filter = filter.own().SIGNI();
				}
			}
		// The adapted filter is what gets stored. initCardAbilities later binds it to this card's
		// index.
		useCondFilter = filter;
	}
	
	public final UseCondition getUseCondition()
	{
		return useCond;
	}
	
	public final int getUseConditionNumPicks()
	{
		return useCondNumPicks;
	}
	
	public final TargetFilter getUseConditionTargetFilter()
	{
		return useCondFilter;
	}
	
	public final ConstantAbility registerConstantAbility(ConstantModifier... listModifiers)
	{
		// Every register overload builds its ability, sends it through addAbility so it gets this
		// card's id and the next ability id, and returns it so the caller can configure it
		// further.
		ConstantAbility ability = new ConstantAbility(listModifiers);
		addAbility(ability);
		return ability;
	}
	
	public final ConstantAbility registerConstantAbility(AbilityConditionWithSource condition, ConstantModifier... listModifiers)
	{
		ConstantAbility ability = new ConstantAbility(listModifiers);
		ability.setCondition(condition);
		addAbility(ability);
		return ability;
	}
	
	public final ConstantAbility registerConstantAbility(AbilityConditionNoSource condition, ConstantModifier... listModifiers)
	{
		ConstantAbility ability = new ConstantAbility(listModifiers);
		ability.setCondition(condition);
		addAbility(ability);
		return ability;
	}
	
	public final ConstantAbility registerConstantAbility(TargetFilter filter, ConstantModifier... listModifiers)
	{
		// The shared variant applies its modifiers to the cards the filter selects. The filter is
		// linked back to the ability that owns it.
		ConstantAbility ability = new ConstantAbilityShared(filter, listModifiers);		
		filter.setSourceAbility(ability);
		addAbility(ability);
		return ability;
	}
	
	public final ConstantAbility registerConstantAbility(AbilityConditionWithSource condition, TargetFilter filter, ConstantModifier... listModifiers)
	{
		ConstantAbility ability = new ConstantAbilityShared(filter, listModifiers);
		ability.setCondition(condition);
		filter.setSourceAbility(ability);
		addAbility(ability);
		return ability;
	}
	
	public final ConstantAbility registerConstantAbility(AbilityConditionNoSource condition, TargetFilter filter, ConstantModifier... listModifiers)
	{
		ConstantAbility ability = new ConstantAbilityShared(filter, listModifiers);
		ability.setCondition(condition);
		filter.setSourceAbility(ability);
		addAbility(ability);
		return ability;
	}
	
	public final EnterAbility registerEnterAbility(AbilityEffectNoSource effect)
	{
		EnterAbility ability = new EnterAbility(effect);
		addAbility(ability);
		return ability;
	}
	
	public final EnterAbility registerEnterAbility(AbilityCost cost, AbilityEffectNoSource effect)
	{
		EnterAbility ability = new EnterAbility(cost, effect);
		addAbility(ability);
		return ability;
	}

	public final EnterAbility registerEnterAbility(AbilityCostList costList, AbilityEffectNoSource effect)
	{
		EnterAbility ability = new EnterAbility(costList, effect);
		addAbility(ability);
		return ability;
	}
	
	public final AutoAbility registerAutoAbility(GameEventId id, AbilityEffectWithSource effect)
	{
		AutoAbility ability = new AutoAbility(id, effect);
		addAbility(ability);
		return ability;
	}
	
	public final AutoAbility registerAutoAbility(GameEventId id, AbilityEffectNoSource effect)
	{
		AutoAbility ability = new AutoAbility(id, effect);
		addAbility(ability);
		return ability;
	}
	
	public final ActionAbility registerActionAbility(AbilityCost cost, AbilityEffectNoSource effect)
	{
		ActionAbility ability = new ActionAbility(cost, effect);
		addAbility(ability);
		return ability;
	}
	
	public final ActionAbility registerActionAbility(AbilityCostList costList, AbilityEffectNoSource effect)
	{
		ActionAbility ability = new ActionAbility(costList, effect);
		addAbility(ability);
		return ability;
	}
	
	protected final SpellAbility registerSpellAbility(AbilityEffectNoSource effect)
	{
		// A null pre-target handler means the spell runs its effect without a check-zone
		// pre-targeting step.
		return registerSpellAbility(null, effect);
	}
	
	protected final SpellAbility registerSpellAbility(CheckZoneAbility.CheckZoneFunctionalHandler handlerPreTarget, AbilityEffectNoSource effect)
	{
		SpellAbility ability = new SpellAbility(handlerPreTarget, effect);
		addAbility(ability);
		return ability;
	}
	
	protected final ARTSAbility registerARTSAbility(AbilityEffectNoSource effect)
	{
		ARTSAbility ability = new ARTSAbility(effect);
		addAbility(ability);
		return ability;
	}
	
	protected final PieceAbility registerPieceAbility(AbilityEffectNoSource effect)
	{
		return registerPieceAbility(null, effect);
	}
	
	protected final PieceAbility registerPieceAbility(CheckZoneAbility.CheckZoneFunctionalHandler handlerPreTarget, AbilityEffectNoSource effect)
	{
		PieceAbility ability = new PieceAbility(handlerPreTarget, effect);
		addAbility(ability);
		return ability;
	}
	
	public final LifeBurstAbility registerLifeBurstAbility(AbilityEffectNoSource effect)
	{
		LifeBurstAbility ability = new LifeBurstAbility(effect);
		addAbility(ability);
		return ability;
	}
	
	public final Ability registerStockAbility(StockAbility stockAbility)
	{
		// Only the concrete Ability built by the stock definition is registered; the StockAbility
		// wrapper itself is not kept here.
		Ability ability = stockAbility.getAbility(); 
		addAbility(ability);
		return ability;
	}
	
	/**
	 * Attaches a custom defined ability to a card for the specified duration.
	 * 
	 * @param target the target to attach the ability to.
	 * @param ability the ability to attach.
	 * @param chronoDuration the duration for the attached ability.
	 * 
	 * @return true if successful in attaching the ability.
	 */
	public final boolean attachAbility(CardIndex target, Ability ability, ChronoDuration chronoDuration)
	{
		// The ability currently resolving, not this card's own ability, is recorded as the source,
		// and the duration record is bound to the target card.
		return attachAbility(target, getAbility(), ability, new ChronoRecord(target, chronoDuration));
	}
	
	public final boolean attachAbility(CardIndex target, Ability sourceAttachAbility, Ability ability, ChronoDuration chronoDuration)
	{
		return attachAbility(target, sourceAttachAbility, ability, new ChronoRecord(target, chronoDuration));
	}
	
	public final boolean attachAbility(CardIndex target, Ability ability, ChronoRecord record)
	{
		return attachAbility(target, getAbility(), ability, record);
	}
	
	public final boolean attachAbility(CardIndex target, Ability sourceAttachAbility, Ability ability, ChronoRecord record)
	{
		// Rejects a null target or ability, and an ability instance the target already holds, so
		// attaching the same object twice is a no-op that returns false.
		if (target == null || ability == null ||
				target.getIndexedInstance().getAbilityList().contains(ability))
			return false;
		// The source card id is changed to the target's. Any later lookup of the ability's source
		// card, such as up() or down() called inside it, therefore acts on the card it is attached
		// to.
		ability.setSourceCardId(target.getId());
		ability.setSourceAttachAbility(sourceAttachAbility);
		// The ability is initialised before the rule checks are consulted.
		ability.onAbilityInit();
		// Both CAN_ABILITY_BE_ATTACHED and CAN_BE_AFFECTED must return something other than BLOCK;
		// any other state allows the attach.
		if (target.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckType.CAN_ABILITY_BE_ATTACHED).check(target, ability) != RuleCheckState.BLOCK &&
				target.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckType.CAN_BE_AFFECTED).check(target, ability) != RuleCheckState.BLOCK)
		{
			target.getIndexedInstance().addAbility(ability);
			// A constant ability starts affecting the game only after the effect processor
			// recomputes constant abilities, so that happens at once.
			if (ability instanceof ConstantAbility)
				Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilitiesUnsafe();
			EventAbilityGain event = new EventAbilityGain(target, ability, sourceAttachAbility);
			// An identity comparison: only the shared permanent() instance skips scheduling an
			// expiry.
			if (record.getChronoDuration() != ChronoDuration.permanent())
			{
				// On expiry the ability leaves the target, and a LOST entry is logged on the
				// JavaFX application thread.
				record.setOnChronoRecordExpired(() -> {
					target.getIndexedInstance().removeAbility(ability);
					Platform.runLater(() -> {
						UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(LogEntryAbility.
								newAttachedAbilityLogEntry(event, AbilityState.LOST));
					});
				});
				Game.getCurrentGame().getChronoScheduler().addChronoRecord(record);
			}
			// The gain event goes through the effect processor so abilities that react to gaining
			// an ability can trigger.
			Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(event);
			// The card preview and the log are UI objects, so both updates are posted to the
			// JavaFX application thread.
			Platform.runLater(() -> {
				UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(target);
				UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(LogEntryAbility.
						newAttachedAbilityLogEntry(event, AbilityState.GAINED));
			});
			return true;
		}
		return false;
	}
	
	/**
	 * Attaches a stock ability to a card for the specified duration.
	 * 
	 * @param target the target to attach the ability to.
	 * @param stockAbility the stock ability to attach.
	 * @param chronoDuration the duration of the attached ability.
	 * 
	 * @return true if successful in attaching the ability.
	 */
	public final boolean attachAbility(CardIndex target, StockAbility stockAbility, ChronoDuration chronoDuration)
	{
		// The same flow as attaching a custom ability, except that the duplicate check uses the
		// stock's concrete ability and the source is always the resolving ability.
		if (target == null || stockAbility == null ||
				target.getIndexedInstance().getAbilityList().contains(stockAbility.getAbility()))
			return false;
		Ability ability = stockAbility.getAbility();
		ability.setSourceCardId(target.getId());
		ability.setSourceAttachAbility(getAbility());
		ability.onAbilityInit();
		if (target.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckType.CAN_ABILITY_BE_ATTACHED).check(target, ability) != RuleCheckState.BLOCK &&
				target.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckType.CAN_BE_AFFECTED).check(target, ability) != RuleCheckState.BLOCK)
		{ 
			// Added through the target's stock registration path instead of being placed directly
			// in its ability list.
			target.getIndexedInstance().registerStockAbility(stockAbility);
			// Unlike the custom-ability path, a non-constant stock ability gets its enabled
			// handler called explicitly here, with the target card.
			if (ability instanceof ConstantAbility)
				Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilitiesUnsafe();
			else
				ability.callOnAbilityEnabledHandler(target);
			EventAbilityGain event = new EventAbilityGain(target, ability, ability.getSourceAttachAbility());
			// The expiry record is built here only for timed durations; a permanent duration
			// schedules nothing.
			if (chronoDuration != ChronoDuration.permanent())
			{
				var record = new ChronoRecord(target, chronoDuration);
				record.setOnChronoRecordExpired(() -> {
					target.getIndexedInstance().removeAbility(ability);
					Platform.runLater(() -> {
						UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(LogEntryAbility.
								newAttachedAbilityLogEntry(event, AbilityState.LOST));
					});
				});
				Game.getCurrentGame().getChronoScheduler().addChronoRecord(record);
			}
			Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilities(event);
			Platform.runLater(() -> {
				UI.getTabGame().getFieldSceneOverlay().getCardPreview().update(target);
				UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(LogEntryAbility.
						newAttachedAbilityLogEntry(event, AbilityState.GAINED));
			});
			return true;
		}
		return false;
	}
	
	/**
	 * Attaches a copy of a card's ability to a target for the specified duration.
	 * 
	 * @param target the target to attach the ability to.
	 * @param dataAbility a table containing the source card id and source ability id of the ability to copy.
	 * @param chronoDuration the duration of the attached ability.
	 * 
	 * @return true if successful in copying the ability and false if unsuccessful for any reason.
	 */
	@Deprecated
	public final boolean copyAbility(CardIndex target, DataTable<Integer> dataAbility, ChronoDuration chronoDuration)
	{
		// The table must hold exactly two entries, the source card id followed by the ability
		// index; any other size returns false without touching the target.
		if (dataAbility.size() != 2)
			return false;
		return copyAbility(target, dataAbility.get(0), dataAbility.get(1), chronoDuration);
	}
	
	/**
	 * Attaches a copy of a card's ability to a target for the specified duration.
	 * 
	 * @param target the target to attach the ability to.
	 * @param sourceCardId the card id of the ability's source card.
	 * @param sourceAbilityId the ability id on the source card.
	 * @param chronoDuration the duration of the attached ability.
	 * 
	 * @return true if successful in copying the ability and false if unsuccessful for any reason.
	 */
	@Deprecated
	public final boolean copyAbility(CardIndex target, int sourceCardId, int sourceAbilityId, ChronoDuration chronoDuration)
	{
		if (target == null)
			return false;
		// The ability is taken by list index from the source card's current instance, and that
		// same object is what gets attached.
		CardIndex cardIndexCopy = Game.getCurrentGame().getIndexRegistry().getIndex(sourceCardId);
		Ability abilityCopy = cardIndexCopy.getIndexedInstance().getAbilityList().get(sourceAbilityId);
		if (attachAbility(target, abilityCopy, chronoDuration))
		{
			// After a successful attach, which set the source card id to the target, the id is
			// pointed back at the source card. The ability also becomes its own source attach
			// ability and has its id reset to sourceAbilityId.
			abilityCopy.setSourceCardId(cardIndexCopy.getId());
			abilityCopy.setSourceAttachAbility(abilityCopy);
			abilityCopy.setAbilityId(sourceAbilityId);
			return true;
		}
		return false;
	}
	
	/**
	 * Attaches to this card a copy of the ability taken from a fresh instance of its source card.
	 * 
	 * @param ability the ability to copy.
	 * 
	 * @return the copied ability or null
	 */
	public final Ability copyAbility(Ability ability)
	{
		// Only a card's own base abilities qualify; abilities that are attached or built from a
		// stock ability return null.
		if (ability == null || ability.getSourceAttachAbility() != null ||
				ability.getSourceStockAbility() != null)
			return null;
		// A new free index is created for the owner in the REVEALED location. Given the source
		// card's image set, it supplies an ability at the same ability id, and that object, not
		// the argument, is what gets attached.
		CardIndex cardIndexCopy = Game.getCurrentGame().getIndexRegistry().
				createFreeIndex(getOwner(), CardLocation.REVEALED);
		cardIndexCopy.setImageSet(cardIndexCopy.getId(), ability.getSourceCardIndex().getImageSet());
		// The new index shares this card's 3D card as its visual source.
		cardIndexCopy.setSourceCard3D(getCardIndex().getSourceCard3D());
		Ability abilityCopy = cardIndexCopy.getIndexedInstance().getAbilityList().get(ability.getAbilityId());
		abilityCopy.setSourceAttachAbility(ability);
		// The copy is attached permanently to this card, with the original ability as its source
		// attach ability. It returns null when the target's rule checks block it.
		return attachAbility(getCardIndex(), ability, abilityCopy, ChronoDuration.permanent()) ? abilityCopy : null;
	}
	
	public final void attachPlayerAbility(GamePlayerRole rolePlayer, StockAbility ability, ChronoDuration chronoDuration)
	{
		// Overloads without a record build a ChronoRecord from the duration alone, with no card
		// bound to it.
		attachPlayerAbility(rolePlayer, ability.getAbility(), new ChronoRecord(chronoDuration));
	}
	
	public final void attachPlayerAbility(GamePlayerRole rolePlayer, Ability ability, ChronoDuration chronoDuration)
	{
		attachPlayerAbility(rolePlayer, ability, new ChronoRecord(chronoDuration));
	}
	
	public final void attachPlayerAbility(GamePlayerRole rolePlayer, StockAbility ability, ChronoRecord record)
	{
		attachPlayerAbility(rolePlayer, ability.getAbility(), record);
	}
	
	public final void attachPlayerAbility(GamePlayerRole rolePlayer, Ability ability, ChronoRecord record)
	{
		// The player ability takes the resolving ability's card id and records that ability as its
		// source. The role recorded here is what removePlayerAbility uses to find the right field.
		ability.setSourceCardId(getAbility().getSourceCardId());
		ability.setSourceAttachAbility(getAbility());
		ability.setSourceAttachPlayerRole(rolePlayer);
		ability.getFlags().addValue(12);
		if (ability instanceof ActionAbility)
			ability.getFlags().addValue(-1);
		ability.onAbilityInit();
		// Player abilities are stored on the PlayerField of the given role, not on any card.
		UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(
				rolePlayer).addPlayerAbility(ability);
		// show the ability on the LRIG zone's attached abilities indicator when it has a displayable description
		if ((ability.getSourceAttachAbility().getTotalNestedAbilityDescriptions() > 0 &&
				(ability.getSourceAttachPlayerRole() == null ||
					ability instanceof ActionAbility ||
					ability instanceof AutoAbility ||
					(ability instanceof ConstantAbilityShared cont && !(cont.getListModifiers()[0] instanceof AbilityGainModifier)))
				&& !ability.getSourceAttachAbility().getNestedAbilityDescription(0).contains("~#")) ||
				(ability.getSourceStockAbility() != null && !ability.getSourceStockAbility().getAbilityDescription().isEmpty()))
		{
			UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(
					rolePlayer).getLRIGZone().getZoneAttachedAbilitiesIndicator().addAbility(ability);
			// For a timed ability the indicator entry is taken off on expiry. For a permanent
			// ability other than a shared constant, the entry follows the ability's enable and
			// disable handlers.
			if (record.getChronoDuration() != ChronoDuration.permanent())
				record.setOnChronoRecordExpired(() -> {
					Platform.runLater(() -> {
						UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(
								rolePlayer).getLRIGZone().getZoneAttachedAbilitiesIndicator().removeAbility(ability);
					});
				});
			else if (!(ability instanceof ConstantAbilityShared))
			{
				ability.setOnAbilityEnabled((cardIndex) -> {
					UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(
							rolePlayer).getLRIGZone().getZoneAttachedAbilitiesIndicator().addAbility(ability);
				});
				ability.setOnAbilityDisabled((cardIndex) -> {
					UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(
							rolePlayer).getLRIGZone().getZoneAttachedAbilitiesIndicator().removeAbility(ability);
				});
			}
		}
		// A constant ability takes effect through a recomputation. Any other kind gets its enabled
		// handler called with the top card of that player's LRIG zone.
		if (ability instanceof ConstantAbility)
			Game.getCurrentGame().getGameRules().getEffectProcessor().updateConstantAbilitiesUnsafe();
		else
			ability.callOnAbilityEnabledHandler(UI.getTabGame().getFieldScene().getGameField().
					getPlayerFieldByRole(rolePlayer).getLRIGZone().getTopCard().getCardIndex());
		// A timed ability is removed from the player field through removePlayerAbility when its
		// record expires.
		if (record.getChronoDuration() != ChronoDuration.permanent())
		{
			record.setOnChronoRecordExpired(() -> removePlayerAbility(ability));
			Game.getCurrentGame().getChronoScheduler().addChronoRecord(record);
		}
	}
	
	public static void removePlayerAbility(Ability ability)
	{		
		// No-op for abilities without a player role, that is, any ability not attached through
		// attachPlayerAbility.
		if (ability.getSourceAttachPlayerRole() == null)
			return;
		UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(
				ability.getSourceAttachPlayerRole()).removePlayerAbility(ability);
	}
	
	public static List<Ability> getPlayerAbilities(GamePlayerRole rolePlayer)
	{
		// Returns a new ArrayList, so callers can change the result without touching the field's
		// own list.
		return new ArrayList<>(UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(
				rolePlayer).getPlayerAbilities());
	}
	
	protected void addAbility(Ability ability)
	{
		// Ids follow registration order: the first ability registered gets 0, the next 1, and so
		// on. The counter is lowered on removal.
		if (ability == null)
			return;
		ability.setSourceCardId(cardId);
		ability.setAbilityId(totalAbilities++);
		listAbilities.add(ability);
	}
	
	/**
	 * Used to remove attached abilities and temporary properties.
	 */
	public void removeAbility(Ability ability)
	{
		// Skips anything isAbilityNotRemovable rejects. Otherwise the ability is disabled and
		// taken out of the list at once.
		if (isAbilityNotRemovable(ability))
			return;
		ability.disable();
		listAbilities.remove(ability);
		totalAbilities--;
	}
	
	public void removeAbilitySafe(Ability ability)
	{
		// Same checks as removeAbility, but the ability is only disabled now and queued in
		// listAbilitiesToRemove; it stays in listAbilities until one of the clear methods runs.
		if (isAbilityNotRemovable(ability))
			return;
		ability.disable();
		if (listAbilitiesToRemove == null)
			listAbilitiesToRemove = new ArrayList<>();
		listAbilitiesToRemove.add(ability);
	}
	
	private boolean isAbilityNotRemovable(Ability ability)
	{
		// Not removable: null; a base ability, meaning no source attach ability and not temporary;
		// a stock-built ability whose stock ability is no longer on this card; and any ability not
		// in the list. For example, an ability registered by the subclass itself is never removed.
		return ability == null || 
				(ability.getSourceAttachAbility() == null && !ability.isTemporary()) ||
				(ability.getSourceStockAbility() != null && !listAbilities.contains(ability.getSourceStockAbility().getAbility())) ||
				!listAbilities.contains(ability);		
	}
	
	public void clearAbilitySafe(Ability ability)
	{
		// Only finalises an ability that was earlier passed to removeAbilitySafe; for anything
		// else this does nothing.
		if (listAbilitiesToRemove == null || !listAbilitiesToRemove.contains(ability))
			return;
		listAbilities.remove(ability);
		totalAbilities--;
		listAbilitiesToRemove.remove(ability);
	}
	
	public void clearAllAbilitiesSafe()
	{
		if (listAbilitiesToRemove == null || listAbilitiesToRemove.isEmpty())
			return;
		// Every pending ability leaves the list, and the counter drops by the number pending. For
		// example, three pending abilities lower totalAbilities by 3.
		listAbilities.removeAll(listAbilitiesToRemove);
		totalAbilities -= listAbilitiesToRemove.size();
		listAbilitiesToRemove.clear();
	}
	
	public final List<Ability> getAbilityList()
	{
		return listAbilities;
	}
	
	/**
	 * This value saves the count of abilities that was initially registered to the source card prior to
	 * any additional abilities added later.
	 * 
	 * @return the number of base abilities a card originally had.
	 */
	public final int getTotalBaseAbilities()
	{
		return totalBaseAbilities;
	}
	
	public final List<String> getAbilityDescriptionsList()
	{
		return listAbilityDescriptions;
	}
	
	public final void initCardAbilities()
	{
		// Must run after every register call. It binds the use-condition filter and each cost list
		// to this card's index, then freezes the base ability count before initialising each
		// ability.
		if (useCondFilter != null)
			useCondFilter.setSourceCardIndex(getCardIndex());
		for (AbilityCostList costList : getCardIndex().getIndexedInstance().getCost())
			costList.setSourceCardIndex(getCardIndex());
		totalBaseAbilities = listAbilities.size();
		for (Ability ability : listAbilities)
			ability.onAbilityInit();
		// Descriptions are assigned last, after every ability has been initialised.
		DescriptionParser.assignCardAbilityDescriptions(getCardIndex());
	}
	
	public static void setEffectCallbackAction(ActionEffectActivateResolve action)
	{
		// Static, so the callback set here applies to actions queued by every card until it is set
		// again. Each set is also written to the log.
		callbackAction = action;
		Log.printMessage(">>>CB: SET!!! " + callbackAction);
	}
	
	public static ActionEffectActivateResolve getEffectCallbackAction()
	{
		return callbackAction;
	}
	
	//
	// UTILITY AND HANDLERS AREA
	//
	
	private <T> void addAction(GameAction<T> action)
	{
		// Every queued action is tagged with the currently resolving ability and the shared
		// callback. Callers read the action's data table right after this returns, so they depend
		// on the queue having processed the action by then.
		action.setSourceAbility(getAbility());
		action.setCallbackAction(callbackAction);
		Game.getCurrentGame().getActionQueue().addAction(action);
		// When the queue marks the action as blocked and an override result is attached, that
		// override runs with the shared callback.
		if (action.isBlocked() && action.getSourceOverrideResult() != null)
			action.getSourceOverrideResult().execThreadedActionOverride(callbackAction);
		// The field highlight set by the input helpers is cleared after every action.
		GameField.highlightPlayerField(null);
	}
	
	private boolean addSingleCardAction(CardIndex cardIndex, Function<CardIndex, GameAction<?>> handlerAction)
	{
		// A null card or builder queues nothing and returns false.
		if (cardIndex == null || handlerAction == null)
			return false;
		// The builder receives the card, which lets callers pass a constructor reference such as
		// ActionBanish::new.
		GameAction<?> action = handlerAction.apply(cardIndex);
		addAction(action);
		return action.isSuccessful();
	}
	
	private <T> int addMultiCardAction(DataTable<T> data, Function<T, GameAction<T>> handlerAction)
	{
		// A null table, an empty table or a table whose first entry is null counts as nothing to
		// do and returns 0. A single null entry is the convention several helpers here use for an
		// empty result.
		if (data == null || data.isEmpty() || data.get() == null || handlerAction == null)
			return 0;
		GameAction<T> prevAction = null;
		for (int i = 0; i < data.size(); i++)
		{
			GameAction<T> action = handlerAction.apply(data.get(i));
			// Each action is chained to the previous one, with its position and the total size, so
			// the batch is treated as one set. For cards [A, B, C], A gets position 0 with no
			// previous action, and C gets position 2 with B as previous.
			action.setAtOnce(prevAction, i, data.size());
			prevAction = action;
			addAction(action);
		}
		// The batch count reported by the last action is the result.
		return prevAction != null ? prevAction.getNumAtOnce() : 0;
	}
	
	//
	// GAME ACTIONS AROUND PLAYER INPUT
	//
	
	public final boolean playerChoiceActivate()
	{
		return playerChoiceActivate(getOwner());
	}
	
	public final boolean playerChoiceActivate(GamePlayerRole rolePlayer)
	{
		return playerChoiceActivate(rolePlayer, getAbility());
	}
	
	public final boolean playerChoiceActivate(GamePlayerRole rolePlayer, Ability ability)
	{
		// The choosing player's field is highlighted while the question is open; addAction clears
		// it afterwards.
		GameField.highlightPlayerField(rolePlayer);
		GameAction<Integer> action;
		if (PlayerControl.isChoosingPlayer(rolePlayer))
			action = new ActionManualChoice(ability);
		else
			action = new ActionPlayerChoiceInteger();
		addAction(action);
		// A data value of 1 means the player chose to activate; any other value means no.
		return action.getDataTable().get() == 1;
	}
	
	public final int playerChoiceAction(ActionHint... hintActions)
	{
		return playerChoiceAction(getOwner(), hintActions);
	}
	
	public final int playerChoiceAction(GamePlayerRole rolePlayer, ActionHint... hintActions)
	{
		// Each hint is turned into its description text, and playerChoiceOption does the rest.
		return playerChoiceOption(rolePlayer, Arrays.stream(hintActions).
				map(ActionHint::getActionDescription).toArray(String[]::new));
	}
	
	public final int playerChoiceColor(CardColor... colors)
	{
		return playerChoiceColor(getOwner(), colors);
	}
	
	public final int playerChoiceColor(GamePlayerRole rolePlayer, CardColor... colors)
	{
		return playerChoiceOption(rolePlayer, Arrays.stream(colors).map(CardColor::getLabel).toArray(String[]::new));
	}
	
	public final int playerChoiceSIGNIClass(CardSIGNIClass... cardSIGNIClasses)
	{
		return playerChoiceOption(getOwner(), Arrays.stream(cardSIGNIClasses).
				map(UtilCardDataFormatter::formatSIGNIClassMaskedSingle).toArray(String[]::new));
	}
	
	public final int playerChoiceNumber(int... numbers)
	{
		return playerChoiceNumber(getOwner(), numbers);
	}
	
	public final int playerChoiceNumber(GamePlayerRole rolePlayer, int... numbers)
	{
		return playerChoiceOption(rolePlayer, Arrays.stream(numbers).
				mapToObj(Integer::toString).toArray(String[]::new));
	}
		
	private int playerChoiceOption(GamePlayerRole rolePlayer, String... options)
	{
		// Shared by the colour, number, class and action choosers. The options are shown as text,
		// and the returned value is 1-based.
		GameField.highlightPlayerField(rolePlayer);
		GameAction<Integer> action;
		if (PlayerControl.isChoosingPlayer(rolePlayer))
			action = new ActionManualChoice(getAbility(), options);
		else
			action = new ActionPlayerChoiceInteger();
		addAction(action);
		// The chosen text is looked up 1-based for the effects sidebar. Choosing the second of the
		// options "Red" and "Blue" returns 2, and options[2 - 1] is "Blue".
		Platform.runLater(() -> 
			UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectChosenOption(
					getAbility(), options[action.getDataTable().get() - 1])
		);
		return action.getDataTable().get();
	}
	
	private int playerChoiceOptionByRef(String titleRefType, ModifiableVariable<?> sourceMod,
			Ability[] listSourceAbilityRef, String... options)
	{
		GameField.highlightPlayerField(getOwner());
		GameAction<Integer> action;
		// The title and the card shown come from the modifiable variable. When the modifiable has
		// no source card, this card is used instead.
		if (PlayerControl.isChoosingPlayer(getOwner()))
			action = new ActionManualChoiceByRef(titleRefType, sourceMod.getSourceCardIndex() == null ? 
					getCardIndex() : sourceMod.getSourceCardIndex(),
					getAbility(), listSourceAbilityRef, options);
		else
			action = new ActionPlayerChoiceInteger();
		addAction(action);
		// Same 1-based option lookup as playerChoiceOption.
		Platform.runLater(() -> 
			UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectChosenOption(
					getAbility(), options[action.getDataTable().get() - 1])
		);
		return action.getDataTable().get();
		
	}
	
	public void playerChoiceFessoneMagic()
	{
		// The owner picks cards from the catalog with a minimum of two picks, restricted by the
		// set filter. Each pick is crafted as a new card and returned to the top of the deck in
		// pick order.
		DataTable<String> data = playerChoiceCatalog(2, (filter) -> filter.filterSets("WXDi-P14-TK"));
		for (int i = 0; i < data.size(); i++)
			returnToDeck(craft(data.get(i)), DeckPosition.TOP);
	}
	
	public void playerChoiceBond()
	{
		GameAction<String> action;
		if (PlayerControl.isChoosingPlayer(getOwner()))
			action = new ActionManualChoiceCatalogBond();
		else
			action = new ActionPlayerChoiceString();
		// The chosen image set goes straight to gainBond, which ignores image sets the loader does
		// not know.
		addAction(action);
		gainBond(action.getDataTable().get());
	}
	
	public Card playerChoiceCatalog(LockedFiltersAction handlerFilters)
	{
		// A single pick; get() reads the first entry of the returned table.
		String imageSet = playerChoiceCatalog(1, handlerFilters).get();
		return CardLoader.getCardByImageSet(imageSet);
	}
	
	public DataTable<String> playerChoiceCatalog(int minPicks, LockedFiltersAction handlerFilters)
	{
		GameAction<String> action;
		// In the manual action, minPicks is passed together with the locked filter settings.
		if (PlayerControl.isChoosingPlayer(getOwner()))
			action = new ActionManualChoiceCatalog(minPicks, handlerFilters);
		else
			action = new ActionPlayerChoiceString();
		addAction(action);
		// recreate the effect display from the card names chosen on the catalog
		if (action.isSuccessful())
			Platform.runLater(() -> {
				for (int i = 0; i < action.getDataTable().size(); i++)
				{
					Card cardObject = CardLoader.getCardByImageSet(action.getDataTable().get(i));
					if (cardObject != null)
						UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectChosenOption(
								getAbility(), cardObject.getName());
				}
			});
		return action.getDataTable();
	}
	
	public final int playerChoiceMode()
	{
		// Overloads without explicit values use one pick, the resolving ability and no disabled
		// modes.
		return playerChoiceMode(1, 1, getAbility());
	}
	
	public final int playerChoiceMode(GamePlayerRole rolePlayer)
	{
		return playerChoiceMode(rolePlayer, 1, 1, getAbility());
	}
	
	public final int playerChoiceMode(GamePlayerRole rolePlayer, int bitsDisabled)
	{
		return playerChoiceMode(rolePlayer, 1, 1, getAbility(), bitsDisabled);
	}
	
	public final int playerChoiceMode(int maxPicks)
	{
		return playerChoiceMode(1, maxPicks, getAbility());
	}
	
	public final int playerChoiceMode(int minPicks, int maxPicks)
	{
		return playerChoiceMode(minPicks, maxPicks, getAbility());
	}
	
	public final int playerChoiceMode(Ability sourceAbility)
	{
		return playerChoiceMode(1, 1, sourceAbility);
	}
	
	public final int playerChoiceMode(int minPicks, int maxPicks, Ability sourceAbility)
	{
		return playerChoiceMode(getOwner(), minPicks, maxPicks, sourceAbility);
	}
	
	public final int playerChoiceMode(GamePlayerRole rolePlayer, int minPicks, int maxPicks, Ability sourceAbility)
	{
		return playerChoiceMode(rolePlayer, minPicks, maxPicks, sourceAbility, 0);
	}
	
	public final int playerChoiceMode(GamePlayerRole rolePlayer, int minPicks, int maxPicks, Ability sourceAbility, int bitsDisabled)
	{
		// bitsDisabled is passed to the manual chooser unchanged. The chosen value is shown in the
		// sidebar and returned as is.
		GameField.highlightPlayerField(rolePlayer);
		GameAction<Integer> action;
		if (PlayerControl.isChoosingPlayer(rolePlayer))
			action = new ActionManualChoiceMode(minPicks, maxPicks, sourceAbility, bitsDisabled, null);
		else
			action = new ActionPlayerChoiceInteger();
		addAction(action);
		Platform.runLater(() -> UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectChosenModes(
				sourceAbility, action.getDataTable().get(), null));
		return action.getDataTable().get();
	}
	
	@Deprecated
	public final DataTable<Integer> playerChoiceAbility(ArrayList<Ability> listAbilities)
	{
		GameField.highlightPlayerField(getOwner());
		// removeIf changes the caller's list: attached abilities are removed from the argument
		// before the choice.
		listAbilities.removeIf((ability) -> ability.getSourceAttachAbility() != null);
		GameAction<Integer> action;
		if (PlayerControl.isChoosingPlayer(getOwner()))
			action = new ActionManualChoiceAbility(listAbilities, false);
		else
			action = new ActionPlayerChoiceInteger();
		addAction(action);
		return action.getDataTable();
	}
	
	public final DataTable<CardIndex> playerChoiceHand()
	{
		return playerChoiceHand(1);
	}
	
	public final DataTable<CardIndex> playerChoiceHand(int minPicks)
	{
		// Giving only minPicks makes it the maximum too, so exactly that many cards are chosen.
		return playerChoiceHand(minPicks, minPicks);
	}
	
	public final DataTable<CardIndex> playerChoiceHand(int minPicks, int maxPicks)
	{
		return playerChoiceHand(getOwner(), minPicks, maxPicks);
	}	
	
	public final DataTable<CardIndex> playerChoiceHand(GamePlayerRole rolePlayer, int minPicks)
	{
		return playerChoiceHand(rolePlayer, minPicks, minPicks);
	}
	
	public final DataTable<CardIndex> playerChoiceHand(GamePlayerRole rolePlayer, int minPicks, int maxPicks)
	{
		GameField.highlightPlayerField(rolePlayer);
		GameAction<CardIndex> action;
		if (PlayerControl.isChoosingPlayer(rolePlayer))
			action = new ActionManualChoiceHand(minPicks, maxPicks);
		else
			action = new ActionPlayerChoiceCard();
		addAction(action);
		return action.getDataTable(); 
	}
	
	/**
	 * Lets the owner distribute the total power among targeted SIGNI until end of turn.
	 * 
	 * @param total the total power to distribute.
	 */
	public final void distributePower(int total) 
	{
		// A zero total does nothing.
		if (total == 0)
			return;
		
		// The sign of the total picks the hint: a negative total marks the choice as a minus
		// effect, and the filter covers opponent SIGNI.
		TargetFilter filter = new TargetFilter(total < 0 ? 
				TargetFilter.TargetHint.MINUS : TargetFilter.TargetHint.PLUS).OP().SIGNI();
		filter.setAsTargeted(true);	
		filter.setSourceAbility(getAbility());
		filter.setTargetRole(getOwner());

		// When no opponent SIGNI can be chosen, nothing happens and no choice is queued.
		if (filter.getValidTargetsCount() == 0)
			return;
		
		// performs the targeting separately from each of the actions taken
		DataTable<CardIndex> data = playerTargetCard(getOwner(), 0, 100,
				ChoiceLogic.DEFAULT, filter, null, filter.getValidTargetsCount() == 1);
		
		// With only one valid target the whole total goes to the chosen card. For example, a total
		// of -3000 with a single opponent SIGNI gives it -3000 until end of turn, and the choice
		// above was treated as targeting.
		if (filter.getValidTargetsCount() == 1)
		{
			gainPower(data, total, ChronoDuration.turnEnd());
			return;
		}
		// With several targets, chosen cards that can no longer be targeted, or whose power is
		// infinite, are dropped before the split.
		if (data.get() != null)
			data.andRemoveIf((cardIndex) -> !filter.canBeTargeted(cardIndex) ||
					cardIndex.getIndexedInstance().getPower().getValue() == Double.POSITIVE_INFINITY);
		if (data.isEmpty() || data.get() == null)
			return;
		
		GameAction<Integer> action;
		if (PlayerControl.isChoosingPlayer(getOwner()))
			action = new ActionManualChoiceDistribute(data, total, 1000);
		else
			action = new ActionPlayerChoiceInteger();
		addAction(action);
		// The split returns one value per remaining card, in the same order as data. Zero shares
		// are skipped, so data [A, B, C] with [-2000, 0, -1000] leaves targets [A, C] with [-2000,
		// -1000].
		DataTable<Integer> diffValues = action.getDataTable();
		DataTable<CardIndex> dataTargets = new DataTable<>();
		DataTable<Integer> dataDiffs = new DataTable<>();
		for (int i = 0; i < diffValues.size(); i++)
		{
			int diff = diffValues.get(i);
			if (diff == 0)
				continue;
			dataTargets.add(data.get(i));
			dataDiffs.add(diff);
		}
		if (!dataTargets.isEmpty())
		{
			for (int i = 0; i < dataTargets.size(); i++)
			{
				CardIndex cardIndex = dataTargets.get(i);
				int diff = dataDiffs.get(i);
				// A target event is raised by hand for each card, marked as one set. Abilities
				// triggered by it wait until every power change is applied.
				EventTarget event = new EventTarget(cardIndex, getCardIndex(), getAbility(), null, getOwner());
				event.setAtOnce(i, dataTargets.size());
				Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(event);
				Platform.runLater(() -> {
					UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectChosenTarget(
							getAbility(), getOwner(), cardIndex);
					UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(new LogEntryTarget(
							cardIndex, getCardIndex(), getAbility(), null, getOwner()));
					UI.getTabGame().getFieldSceneOverlay().getEffectsSidebar().setEffectChosenOption(
							getAbility(), String.valueOf(diff)); 
				});
				gainPower(cardIndex, diff, ChronoDuration.turnEnd());
			}
			// Effects collected while processing the target events resolve only after all power
			// changes.
			Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
		}
	}
	
	/**
	 * Lets the owner choose one card matching the target filter.
	 *
	 * @param filter the filter used to choose the card(s).
	 * 
	 * @return a DataTable containing all of the chosen cards.
	 */
	public final DataTable<CardIndex> playerTargetCard(TargetFilter filter)
	{
		// One card, exactly one pick, default order, targeting on.
		return playerTargetCard(1, 1, ChoiceLogic.DEFAULT, filter);
	}
	
	/**
	 * Lets the owner choose one card matching the target filter.
	 *
	 * @param filter the filter used to choose the card(s).
	 * @param isTargeted true if the choice should be treated as targeting.
	 * 
	 * @return a DataTable containing all of the chosen cards.
	 */
	public final DataTable<CardIndex> playerTargetCard(TargetFilter filter, boolean isTargeted)
	{
		return playerTargetCard(getOwner(), 1, 1, ChoiceLogic.DEFAULT, filter, null, isTargeted);
	}
	
	public final DataTable<CardIndex> playerTargetCard(int minPicks, TargetFilter filter)
	{
		return playerTargetCard(getOwner(), minPicks, minPicks, ChoiceLogic.DEFAULT, filter, null);
	}
	
	public final DataTable<CardIndex> playerTargetCard(int minPicks, TargetFilter filter, ConditionHandler<CardIndex> condition)
	{
		return playerTargetCard(minPicks, minPicks, filter, condition);
	}
	
	public final DataTable<CardIndex> playerTargetCard(int minPicks, int maxPicks, TargetFilter filter)
	{
		return playerTargetCard(getOwner(), minPicks, maxPicks, ChoiceLogic.DEFAULT, filter, null);
	}
	
	/**
	 * Lets the owner choose cards matching the target filter.
	 *
	 * @param minPicks minimum amount of cards to pick.
	 * @param maxPicks maximum amount of cards to pick.
	 * @param choiceLogic the logic of what order the cards in the data are expected to be selected.
	 * @param filter the filter used to choose the card(s).
	 * 
	 * @return a DataTable containing all of the chosen cards.
	 */
	public final DataTable<CardIndex> playerTargetCard(int minPicks, int maxPicks, ChoiceLogic choiceLogic, TargetFilter filter)
	{
		return playerTargetCard(getOwner(), minPicks, maxPicks, choiceLogic, filter, null);
	}
	
	public final DataTable<CardIndex> playerTargetCard(int minPicks, int maxPicks, ChoiceLogic choiceLogic, TargetFilter filter, ConditionHandler<CardIndex> condition)
	{
		return playerTargetCard(getOwner(), minPicks, maxPicks, choiceLogic, filter, condition);
	}
	
	public final DataTable<CardIndex> playerTargetCard(int minPicks, int maxPicks, TargetFilter filter, ConditionHandler<CardIndex> condition)
	{
		return playerTargetCard(getOwner(), minPicks, maxPicks, ChoiceLogic.DEFAULT, filter, condition);
	}
	
	/**
	 * Lets the given player choose one card matching the target filter.
	 *
	 * @param rolePlayer the player choosing the cards.
	 * @param filter the filter used to choose the card(s).
	 * 
	 * @return a DataTable containing all of the chosen cards.
	 */
	public final DataTable<CardIndex> playerTargetCard(GamePlayerRole rolePlayer, TargetFilter filter)
	{
		return playerTargetCard(rolePlayer, 1, 1, ChoiceLogic.DEFAULT, filter, null);
	}
	
	/**
	 * Lets the given player choose cards matching the target filter.
	 *
	 * @param rolePlayer the player choosing the cards.
	 * @param minPicks amount of cards to pick.
	 * @param filter the filter used to choose the card(s).
	 * 
	 * @return a DataTable containing all of the chosen cards.
	 */
	public final DataTable<CardIndex> playerTargetCard(GamePlayerRole rolePlayer, int minPicks, TargetFilter filter)
	{
		return playerTargetCard(rolePlayer, minPicks, minPicks, ChoiceLogic.DEFAULT, filter, null);
	}
	
	/**
	 * Lets the given player choose cards matching the target filter.
	 *
	 * @param rolePlayer the player choosing the cards.
	 * @param minPicks minimum amount of cards to pick.
	 * @param maxPicks maximum amount of cards to pick.
	 * @param filter the filter used to choose the card(s).
	 * 
	 * @return a DataTable containing all of the chosen cards.
	 */
	public final DataTable<CardIndex> playerTargetCard(GamePlayerRole rolePlayer, int minPicks, int maxPicks, TargetFilter filter)
	{
		return playerTargetCard(rolePlayer, minPicks, maxPicks, ChoiceLogic.DEFAULT, filter, null);
	}
	
	/**
	 * Lets the given player choose cards matching the target filter.
	 *
	 * @param rolePlayer the player choosing the cards.
	 * @param minPicks minimum amount of cards to pick.
	 * @param maxPicks maximum amount of cards to pick.
	 * @param choiceLogic the logic of what order the cards in the data are expected to be selected.
	 * @param filter the filter used to choose the card(s).
	 * 
	 * @return a DataTable containing all of the chosen cards.
	 */
	public final DataTable<CardIndex> playerTargetCard(GamePlayerRole rolePlayer, int minPicks, int maxPicks, ChoiceLogic choiceLogic, TargetFilter filter)
	{
		return playerTargetCard(rolePlayer, minPicks, maxPicks, choiceLogic, filter, null);
	}
	
	/**
	 * Lets the given player choose cards matching the target filter.
	 *
	 * @param rolePlayer the player choosing the cards.
	 * @param minPicks minimum amount of cards to pick.
	 * @param maxPicks maximum amount of cards to pick.
	 * @param choiceLogic the logic of what order the cards in the data are expected to be selected.
	 * @param filter the filter used to choose the card(s).
	 * @param condition optional predicate to test against chosen values.
	 * 
	 * @return a DataTable containing all of the chosen cards.
	 */
	public final DataTable<CardIndex> playerTargetCard(GamePlayerRole rolePlayer, int minPicks, int maxPicks, ChoiceLogic choiceLogic, TargetFilter filter, ConditionHandler<CardIndex> condition)
	{
		return playerTargetCard(rolePlayer, minPicks, maxPicks, choiceLogic, filter, condition, true);
	}
	
	/**
	 * Lets the given player choose cards matching the target filter.
	 * Filters hinting at the trash or the LRIG deck are chosen through a deck search.
	 *
	 * @param rolePlayer the player choosing the cards.
	 * @param minPicks minimum amount of cards to pick.
	 * @param maxPicks maximum amount of cards to pick.
	 * @param choiceLogic the logic of what order the cards in the data are expected to be selected.
	 * @param filter the filter used to choose the card(s).
	 * @param condition optional predicate to test against chosen values.
	 * @param isTargeted true if the choice should be treated as targeting.
	 * 
	 * @return a DataTable containing all of the chosen cards.
	 */
	public final DataTable<CardIndex> playerTargetCard(GamePlayerRole rolePlayer, int minPicks, int maxPicks, ChoiceLogic choiceLogic, TargetFilter filter, ConditionHandler<CardIndex> condition, boolean isTargeted)
	{
		// These three setters change the caller's filter object, so a filter reused after this
		// call keeps the targeting flag, source ability and role set here.
		filter.setAsTargeted(isTargeted);
		filter.setSourceAbility(getAbility());
		filter.setTargetRole(rolePlayer);
		
		GameField.highlightPlayerField(rolePlayer);
		GameAction<CardIndex> action;
		// For the choosing player, filters that hint at the trash, the LRIG trash or the LRIG deck
		// open a deck search instead of on-field targeting. When several hints are present, TRASH
		// wins over TRASH_LRIG, which wins over DECK_LRIG.
		if (PlayerControl.isChoosingPlayer(rolePlayer))
			if (filter.getHintLocationsData().contains(CardLocation.TRASH) || 
					filter.getHintLocationsData().contains(CardLocation.TRASH_LRIG) ||
					filter.getHintLocationsData().contains(CardLocation.DECK_LRIG))
			{
				CardLocation location;
				if (filter.getHintLocationsData().contains(CardLocation.TRASH))
					location = CardLocation.TRASH;
				else if (filter.getHintLocationsData().contains(CardLocation.TRASH_LRIG))
					location = CardLocation.TRASH_LRIG;
				else if (filter.getHintLocationsData().contains(CardLocation.DECK_LRIG))
					location = CardLocation.DECK_LRIG;
				else
					throw new IllegalArgumentException();
				action = new ActionManualSearchDeck(minPicks, maxPicks, filter, 
						condition, rolePlayer, location);
			}
			else
				action = new ActionManualTargetCard(minPicks, maxPicks, filter, condition, choiceLogic);
		else
			action = new ActionPlayerChoiceCard(filter);
		
		addAction(action);
		return action.getDataTable();
	}
		
	public final DataTable<FieldZone> playerTargetZone(TargetFilter filter)
	{
		return playerTargetZone(1, 1, filter, null);
	}
	
	public final DataTable<FieldZone> playerTargetZone(int minPicks, TargetFilter filter)
	{
		return playerTargetZone(minPicks, minPicks, filter, null);
	}
	
	public final DataTable<FieldZone> playerTargetZone(int minPicks, TargetFilter filter, ConditionHandler<FieldZone> condition)
	{
		return playerTargetZone(minPicks, minPicks, filter, condition);
	}
	
	public final DataTable<FieldZone> playerTargetZone(int minPicks, int maxPicks, TargetFilter filter)
	{
		return playerTargetZone(minPicks, maxPicks, filter, null);
	}
	
	public final DataTable<FieldZone> playerTargetZone(int minPicks, int maxPicks, TargetFilter filter, ConditionHandler<FieldZone> condition)
	{
		return playerTargetZone(getOwner(), minPicks, maxPicks, filter, condition);
	}
	
	public final DataTable<FieldZone> playerTargetZone(GamePlayerRole rolePlayer, TargetFilter filter)
	{
		return playerTargetZone(rolePlayer, 1, 1, filter, null);
	}
	
	public final DataTable<FieldZone> playerTargetZone(GamePlayerRole rolePlayer, int minPicks, TargetFilter filter)
	{
		return playerTargetZone(rolePlayer, minPicks, minPicks, filter, null);
	}
	
	public final DataTable<FieldZone> playerTargetZone(GamePlayerRole rolePlayer, int minPicks, int maxPicks, TargetFilter filter)
	{
		return playerTargetZone(rolePlayer, minPicks, maxPicks, filter, null);
	}
	
	public final DataTable<FieldZone> playerTargetZone(GamePlayerRole rolePlayer, int minPicks, int maxPicks, TargetFilter filter, ConditionHandler<FieldZone> condition)
	{
		// A GENERIC hint is upgraded to ZONE. Unlike the card picker, this never marks the filter
		// as targeted.
		if (filter.getHintTargetType() == TargetHint.GENERIC)
			filter.setTargetHint(TargetHint.ZONE);
		filter.setSourceAbility(getAbility());
		filter.setTargetRole(rolePlayer);
		
		GameField.highlightPlayerField(rolePlayer);
		GameAction<FieldZone> action;
		if (PlayerControl.isChoosingPlayer(rolePlayer))
			action = new ActionManualTargetZone(minPicks, maxPicks, filter, condition);
		else
			action = new ActionPlayerChoiceZone(filter);
		
		addAction(action);
		return action.getDataTable();
	}
	
	//
	// GAME ACTIONS AROUND PAYMENT
	//
	
	public final boolean pay(AbilityCost... costs)
	{
		return pay(getOwner(), costs);
	}
	
	/**
	 * Always registers the option to skip the payment.
	 */
	public final boolean pay(GamePlayerRole rolePlayer, AbilityCost... costs)
	{
		// Skipping is allowed, so a false result can simply mean the player declined.
		return pay(rolePlayer, false, costs);
	}
	
	/**
	 * Disables skipping the payment.
	 */
	public final boolean payMandatory(GamePlayerRole rolePlayer, AbilityCost... costs)
	{
		return pay(rolePlayer, true, costs);
	}
	
	private boolean pay(GamePlayerRole rolePlayer, boolean isMandatory, AbilityCost... costs)
	{
		// Each cost becomes its own list, so the player pays one of them: pay(a, b) offers "a" or
		// "b". payAll, by contrast, puts every cost in one list.
		AbilityCostList[] costLists = new AbilityCostList[costs.length];
		for (int i = 0; i < costs.length; i++)
			costLists[i] = new AbilityCostList(costs[i]);
		return pay(rolePlayer, isMandatory, costLists);
	}
	
	public final boolean pay(AbilityCostList... costLists)
	{
		return pay(getOwner(), costLists);
	}
	
	public final boolean pay(GamePlayerRole rolePlayer, AbilityCostList... costLists)
	{
		return pay(rolePlayer, false, costLists);
	}
	
	public final boolean payMandatory(GamePlayerRole rolePlayer, AbilityCostList... costLists)
	{
		return pay(rolePlayer, true, costLists);
	}
	
	private boolean pay(GamePlayerRole rolePlayer, boolean isMandatory, AbilityCostList... costLists)
	{
		// Passing no costs returns false without asking anything.
		if (costLists.length == 0)
			return false;
		GameField.highlightPlayerField(rolePlayer);
		for (AbilityCostList costList : costLists)
		{
			// Each list is marked as paid by an effect, and tagged with the resolving ability and
			// the payer before it is offered.
			costList.treatAsEffect();
			costList.setSourceAbility(getAbility());
			costList.setPayerRole(rolePlayer);
		}
		GameAction<Integer> action;
		if (PlayerControl.isChoosingPlayer(rolePlayer))
			action = new ActionManualChoiceCost(Arrays.asList(costLists), isMandatory).forceDisableSkip(isMandatory);
		else
			action = new ActionPlayerChoiceInteger();
		addAction(action);
		
		GameField.highlightPlayerField(rolePlayer);
		if (ActionPayCost.isCostActionSuccessful(action))
		{
			// Here the data value is a 0-based index straight into costLists, unlike the 1-based
			// option choosers.
			AbilityCostList costList = costLists[action.getDataTable().get()];
			addAction(new ActionPayCost(costList));
			// The result is the list's own paid flag after ActionPayCost has run.
			return costList.isPaid();
		}
		return false;
	}

	public final boolean payAll(AbilityCost... costs)
	{
		return payAll(getOwner(), costs);
	}
	
	public final boolean payAll(GamePlayerRole rolePlayer, AbilityCost... costs)
	{
		GameField.highlightPlayerField(rolePlayer);
		// All costs go into one list marked as forced mandatory, so they are paid together or not
		// at all.
		AbilityCostList costList = new AbilityCostList(costs);
		costList.treatAsEffect();
		costList.setForcedMandatoryState(true);
		costList.setSourceAbility(getAbility());
		costList.setPayerRole(rolePlayer);
		GameAction<Integer> action;
		if (PlayerControl.isChoosingPlayer(rolePlayer))
			action = new ActionManualChoiceCost(List.of(costList), true);
		else
			action = new ActionPlayerChoiceInteger();
		addAction(action);
		GameField.highlightPlayerField(rolePlayer);
		if (ActionPayCost.isCostActionSuccessful(action))
		{
			addAction(new ActionPayCost(costList));
			return costList.isPaid();
		}
		return false;
	}
	
	public final boolean payEner(String costString)
	{
		return payEner(getOwner(), costString);
	}
	
	public final boolean payEner(GamePlayerRole rolePlayer, String costString)
	{
		GameField.highlightPlayerField(rolePlayer);
		AbilityCostList costList = new AbilityCostList(new EnerCost(costString));
		costList.treatAsEffect();
		costList.setSourceAbility(getAbility());
		costList.setPayerRole(rolePlayer);
		// No player choice is made. The payment is queued only when the cost can be paid, and
		// success means some paid-cost data was recorded.
		if (costList.canBePaid())
			addAction(new ActionPayCost(costList));
		return !costList.getPaidCostData().isEmpty();
	}
	
	//
	// UTILITY AND GAME ACTION HANDLERS
	//
	
	/**
	 * Lets the owner discard a number of cards from hand.
	 * 
	 * @param minPicks the amount of cards to discard.
	 */
	public final DataTable<CardIndex> discard(int minPicks)
	{
		// Every discard overload ends in the six-argument version, with the owner and default
		// order unless they are given.
		return discard(getOwner(), minPicks, minPicks, ChoiceLogic.DEFAULT, null, null);
	}
	
	public final DataTable<CardIndex> discard(int minPicks, int maxPicks)
	{
		return discard(getOwner(), minPicks, maxPicks, ChoiceLogic.DEFAULT, null, null);
	}
	
	public final DataTable<CardIndex> discard(int minPicks, int maxPicks, ChoiceLogic choiceLogic)
	{
		return discard(getOwner(), minPicks, maxPicks, choiceLogic, null, null);
	}
	
	public final DataTable<CardIndex> discard(GamePlayerRole rolePlayer, int minPicks)
	{
		return discard(rolePlayer, minPicks, minPicks, ChoiceLogic.DEFAULT, null, null);
	}
	
	public final DataTable<CardIndex> discard(GamePlayerRole rolePlayer, int minPicks, int maxPicks)
	{
		return discard(rolePlayer, minPicks, maxPicks, ChoiceLogic.DEFAULT, null, null);
	}
	
	public final DataTable<CardIndex> discard(GamePlayerRole rolePlayer, int minPicks, int maxPicks, ChoiceLogic choiceLogic)
	{
		return discard(rolePlayer, minPicks, maxPicks, choiceLogic, null, null);
	}
	
	public final DataTable<CardIndex> discard(GamePlayerRole rolePlayer, int minPicks, int maxPicks, TargetFilter filter)
	{
		return discard(rolePlayer, minPicks, maxPicks, ChoiceLogic.DEFAULT, filter, null);
	}
	
	public final DataTable<CardIndex> discard(int minPicks, TargetFilter filter)
	{
		return discard(getOwner(), minPicks, minPicks, ChoiceLogic.DEFAULT, filter, null);
	}
	
	public final DataTable<CardIndex> discard(int minPicks, int maxPicks, TargetFilter filter)
	{
		return discard(getOwner(), minPicks, maxPicks, ChoiceLogic.DEFAULT, filter, null);
	}
	
	public final DataTable<CardIndex> discard(int minPicks, int maxPicks, ChoiceLogic choiceLogic, TargetFilter filter)
	{
		return discard(getOwner(), minPicks, maxPicks, choiceLogic, filter, null);
	}
	
	public final DataTable<CardIndex> discard(int minPicks, int maxPicks, TargetFilter filter, ConditionHandler<CardIndex> condition)
	{
		return discard(getOwner(), minPicks, maxPicks, ChoiceLogic.DEFAULT, filter, condition);
	}
	
	public final DataTable<CardIndex> discard(GamePlayerRole rolePlayer, int minPicks, int maxPicks, ChoiceLogic choiceLogic, TargetFilter filter, ConditionHandler<CardIndex> condition)
	{
		// A filter is narrowed to the hand and marked as a discard; a null filter is passed on as
		// null.
		if (filter != null)
		{
			filter.setSourceAbility(getAbility());
			filter = filter.fromHand();
			filter.setTargetHint(TargetHint.DISCARD);
		}
		
		GameField.highlightPlayerField(rolePlayer);
		GameAction<CardIndex> action;
		if (PlayerControl.isChoosingPlayer(rolePlayer))
			action = new ActionManualDiscard(minPicks, maxPicks, choiceLogic, filter, condition);
		else
			action = new ActionDiscard();
		addAction(action);
		return action.getDataTable();
	}
	
	/**
	 * Discards the given card without a player choice.
	 * 
	 * @param cardIndex the card to discard.
	 */
	public final DataTable<CardIndex> discard(CardIndex cardIndex)
	{
		if (cardIndex == null)
			return new DataTable<>(null);
		ActionDiscard action = new ActionDiscard(cardIndex);
		addAction(action);
		return action.getDataTable();
	}
	
	public final DataTable<CardIndex> discard(DataTable<CardIndex> data)
	{
		// The same empty checks as the multi-card helpers apply, with the single-null table
		// returned.
		if (data == null || data.isEmpty() || data.get() == null)
			return new DataTable<>(null);
		ActionDiscard action = new ActionDiscard(data);
		addAction(action);
		return action.getDataTable();
	}
	
	/**
	 * Draws cards for the owning player.
	 * 
	 * @param count the amount of cards to draw.
	 */
	public final DataTable<CardIndex> draw(int count)
	{
		return draw(getOwner(), count);
	}
	
	/**
	 * Draws cards for the specified player.
	 * 
	 * @param count the amount of cards to draw.
	 */
	public final DataTable<CardIndex> draw(GamePlayerRole rolePlayer, int count)
	{
		// A non-positive count returns the single-null table without queuing anything.
		if (count <= 0)
			return new DataTable<>(null);
		ActionDraw action = new ActionDraw();
		addAction(action);
		return action.getDataTable();
	}
	
	/**
	 * Banishes a single card from the field or from a zone.
	 * 
	 * @return true if banished.
	 */
	public final boolean banish(CardIndex cardIndex) 
	{
		// Returns the action's own success flag. A null card returns false without queuing.
		return addSingleCardAction(cardIndex, ActionBanish::new);
	}
	
	public final int banish(DataTable<CardIndex> data)
	{
		return addMultiCardAction(data, ActionBanish::new);
	}
	
	/**
	 * Trashes a single card from the field or from a zone.
	 * 
	 * @return true if trashed.
	 */
	public final boolean trash(CardIndex cardIndex) 
	{
		return addSingleCardAction(cardIndex, ActionTrash::new);
	}
	
	/**
	 * Trashes a card from the given location.
	 * 
	 * @param location the location to trash from.
	 * 
	 * @return a DataTable containing the trashed card.
	 */ 
	public final DataTable<CardIndex> trash(CardLocation location)
	{
		return trash(getOwner(), location);
	}
	
	public final DataTable<CardIndex> trash(GamePlayerRole rolePlayer, CardLocation location)
	{
		ActionTrash action = new ActionTrash();
		addAction(action);
		return action.getDataTable();
	}
	
	public final int trash(DataTable<CardIndex> data)
	{
		return addMultiCardAction(data, ActionTrash::new);
	}
	
	/**
	 * Trashes a number of cards from the given location, limited to the cards in that zone.
	 * 
	 * @param location the location to trash from.
	 * @param numToTrash the number of cards to trash.
	 * 
	 * @return a DataTable containing the trashed cards.
	 */ 
	public final DataTable<CardIndex> trash(CardLocation location, int numToTrash)
	{
		// The count is capped at the zone's size: asking for 5 from a zone of 3 queues 3 chained
		// actions.
		if (numToTrash <= 0 || location == null)
			return new DataTable<>(null);
		int numInZone = FieldData.getZoneByLocation(getOwner(), location).getTotalCards();
		if (numToTrash > numInZone)
			numToTrash = numInZone;
		DataTable<CardIndex> data = new DataTable<>();
		ActionTrash prevAction = null;
		for (int i = 0; i < numToTrash; i++)
		{
			ActionTrash action = new ActionTrash();
			action.setAtOnce(prevAction, i, numToTrash);
			prevAction = action;
			addAction(action);
			// Only successful actions add their card. When none succeed, the result is the
			// single-null table.
			if (action.isSuccessful())
				data.add(action.getDataTable().get());
		}
		if (data.isEmpty())
			data.add(null);
		return data;
	}
	
	/**
	 * Excludes a single card from the field or from a zone.
	 * 
	 * @return true if excluded.
	 */
	public final boolean exclude(CardIndex cardIndex) 
	{
		return addSingleCardAction(cardIndex, ActionExclude::new);
	}
	
	public final int exclude(DataTable<CardIndex> data)
	{
		return addMultiCardAction(data, ActionExclude::new);
	}
	
	/**
	 * Attaches a single card to the target.
	 * 
	 * @return true if attached.
	 */
	public final boolean attach(CardIndex target, CardIndex source, CardUnderType underType) 
	{
		// The source and under type are checked here, and the target's null check is left to
		// addSingleCardAction. The builder ignores its parameter and uses target directly.
		return source != null && underType != null &&
				addSingleCardAction(target, (cardIndex) -> new ActionAttach(target, source, underType));
	}
	
	/**
	 * Attaches a card from the given location to the target.
	 * 
	 * @param location the location to take the card from.
	 * 
	 * @return true if attached
	 */
	public final boolean attach(CardIndex target, CardLocation location, CardUnderType underType)
	{
		return attach(target, location, underType, 1) != 0;
	}
	
	public final int attach(CardIndex target, CardLocation location, CardUnderType underType, int numToAttach)
	{
		if (target == null || location == null || numToAttach <= 0)
			return 0;
		// The number is capped at the owner's zone size at that location, and the returned batch
		// count comes from the last action.
		int numInZone = FieldData.getZoneByLocation(getOwner(), location).getTotalCards();
		if (numToAttach > numInZone)
			numToAttach = numInZone;
		ActionAttach prevAction = null;
		for (int i = 0; i < numToAttach; i++)
		{
			ActionAttach action = new ActionAttach(target, location, underType);
			action.setAtOnce(prevAction, i, numToAttach);
			prevAction = action;
			addAction(action);
		}
		return prevAction != null ? prevAction.getNumAtOnce() : 0;
	}
	
	public final int attach(CardIndex target, DataTable<CardIndex> dataSources, CardUnderType underType)
	{
		if (target == null || dataSources == null || dataSources.isEmpty() || dataSources.get() == null)
			return 0;
		ActionAttach prevAction = null;
		for (int i = 0; i < dataSources.size(); i++)
		{
			ActionAttach action = new ActionAttach(target, dataSources.get(i), underType);
			action.setAtOnce(prevAction, i, dataSources.size());
			prevAction = action;
			addAction(action);
		}
		return prevAction.getNumAtOnce();
	}
	
	public final int attach(DataTable<CardIndex> dataTargets, DataTable<CardIndex> dataSources, CardUnderType underType)
	{
		if (dataTargets == null || dataSources == null || dataTargets.isEmpty() || dataSources.isEmpty() || 
				dataTargets.get() == null || dataSources.get() == null)
			return 0;
		ActionAttach prevAction = null;
		for (int i = 0; i < dataSources.size(); i++)
		{
			// Sources are paired with targets by index, and extra sources reuse the last target.
			// Targets [T1, T2] with sources [S1, S2, S3] give S1 to T1, S2 to T2 and S3 to T2.
			ActionAttach action = new ActionAttach(dataTargets.get(Math.min(i, dataTargets.size() - 1)),
					dataSources.get(i), underType);
			action.setAtOnce(prevAction, i, dataSources.size());
			prevAction = action;
			addAction(action);
		}
		return prevAction.getNumAtOnce();
	}
	
	/**
	 * Puts the card on the zone at the target location.
	 * 
	 * @return true if successful.
	 */
	public final boolean putOnZone(CardIndex cardIndex, CardLocation targetLocation, CardUnderType underType)
	{
		return targetLocation != null && underType != null &&
				addSingleCardAction(cardIndex, (c) -> new ActionPutOnZone(cardIndex, targetLocation, underType));
	}
	
	public final boolean attachZoneObject(FieldZone fieldZone, CardUnderType underType)
	{
		// Only stack zones take zone objects, and only under types with that flag bit set;
		// anything else returns false without queuing.
		if (!(fieldZone instanceof FieldStackZone) || underType == null || (underType.getFlags() & 4) == 0)
			return false;
		ActionZoneAttachObject action = new ActionZoneAttachObject((FieldStackZone) fieldZone, underType);
		addAction(action);
		if (action.isSuccessful() && underType == CardUnderType.ZONE_HASTALYK)
		{
			// The role is captured once, as the opponent of this card's owner. That player
			// receives the granted ability through a constant ability attached permanently.
			GamePlayerRole rolePlayerZone = getOpponent();
			FieldStackZone fieldStackZone = (FieldStackZone) fieldZone;
			PlayerAbilityGainModifier modifier = new PlayerAbilityGainModifier(
					getOwner(), fieldStackZone, () -> 
							new StockPlayerAbilityHastalyk(rolePlayerZone, fieldZone).getAbility());			
			ConstantAbility attachedConst = new ConstantAbility(modifier);
			// The condition removes the constant ability from that player once the zone object is
			// gone, and reports BAD so the modifier stops applying.
			attachedConst.setCondition(() -> {
				if (!fieldStackZone.hasZoneObject(CardUnderType.ZONE_HASTALYK))
				{					
					UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(
							rolePlayerZone).removePlayerAbility(attachedConst);
					return ConditionState.BAD;
				}
				return ConditionState.OK;				
			});
			// The modifier is linked to its constant ability before attachPlayerAbility
			// initialises it.
			modifier.setSourceAbility(attachedConst);
			attachPlayerAbility(rolePlayerZone, attachedConst, ChronoDuration.permanent());
		}
		return action.isSuccessful();
	}
	
	public final boolean removeZoneObject(FieldZone fieldZone, CardUnderType underType)
	{
		if (!(fieldZone instanceof FieldStackZone) ||
				(underType.getFlags() & 4) == 0)
			return false;
		ActionZoneRemoveObject action = new ActionZoneRemoveObject((FieldStackZone) fieldZone, underType);
		addAction(action);
		return action.isSuccessful();		
	}
	
	public final boolean hasZoneObject(CardUnderType underType)
	{
		// Returns false whenever this card's zone is not a stack zone.
		if (!(getCardIndex().getZoneByLocation() instanceof FieldStackZone))
			return false;
		return ((FieldStackZone) getCardIndex().getZoneByLocation()).hasZoneObject(underType);
	}
	
	/**
	 * Puts the card as a MagicBox on a chosen own SIGNI zone, trashing a MagicBox already there.
	 * 
	 * @param cardIndex the card to put as a MagicBox.
	 */
	public final void putAsMagicBox(CardIndex cardIndex)
	{
		if (cardIndex == null)
			return;
		// The owner picks one of their own SIGNI zones; declining ends the method without changes.
		FieldZone fieldZone = playerTargetZone(new TargetFilter().own().SIGNI()).get();
		if (fieldZone == null)
			return;		
		// Scans the zone list from the bottom while the cards share the under category checked
		// here. It stops at the first card outside it, or at an existing MagicBox.
		for (int i = 0; i < fieldZone.getTotalCards(); i++)
		{
			CardIndex cardIndexZone = fieldZone.getZoneCardList().get(i).getCardIndex();
			if (cardIndexZone.getUnderType().getFlagsUnderCategory() != 4)
				break;
			else if (cardIndexZone.getUnderType() == CardUnderType.ZONE_MAGIC_BOX)
			{
				// trash the previously used MagicBox
				ActionTrash action = new ActionTrash(cardIndexZone);
				action.setCallbackAction(callbackAction);
				// This trash is queued directly on the queue, so unlike addAction it gets no
				// source ability, no override handling and no highlight reset.
				Game.getCurrentGame().getActionQueue().addAction(action);
				break;
			}
		}
		// put the card onto the zone as the MagicBox and play its animation
		ActionPutOnZone action = new ActionPutOnZone(cardIndex, fieldZone.getZoneLocation(), CardUnderType.ZONE_MAGIC_BOX);
		// The animation is hooked to dispatch, so it plays when the put action actually runs.
		action.setOnActionDispatched(() -> AnimationMagicBox.playAnimations(cardIndex, fieldZone, true));
		addAction(action);
	}
	
	/**
	 * Looks at the last card of the main deck.
	 * 
	 * @return the card looked at.
	 */
	public final CardIndex look()
	{
		 return look(CardLocation.DECK_MAIN);
	}
	
	/**
	 * Looks at the last card of the specified location.
	 * 
	 * @param location the location to look at.
	 * 
	 * @return the card looked at or null if unsuccessful.
	 */
	public final CardIndex look(CardLocation location)
	{
		// Defaults to the last index of the zone, totalCards - 1; an empty zone gives -1.
		return look(location, FieldData.getZoneByLocation(getOwner(), location).getTotalCards() - 1);
	}
	
	/**
	 * Looks at a card of the specified location.
	 * 
	 * @param location the location to look at.
	 * @param arrayId the specific card in the given location.
	 * 
	 * @return the card looked at or null if unsuccessful.
	 */
	public final CardIndex look(CardLocation location, int arrayId)
	{
		return look(getOwner(), location, arrayId);
	}
	
	public final CardIndex look(GamePlayerRole rolePlayer, CardLocation location)
	{
		return look(rolePlayer, location, FieldData.getZoneByLocation(rolePlayer, 
				location).getTotalCards() - 1);
	}
	
	public final CardIndex look(GamePlayerRole rolePlayer, CardLocation location, int arrayId)
	{
		ActionLook action = new ActionLook();
		addAction(action);
		return action.getDataTable().get();
	}
	
	public final boolean look(CardIndex cardIndex)
	{
		return addSingleCardAction(cardIndex, ActionLook::new);
	}
	
	public final void look(int numToLook)
	{
		look(numToLook, CardLocation.DECK_MAIN);
	}
	
	/**
	 * Looks at a number of cards from the specified location.
	 * 
	 * @param numToLook the number of cards to look at.
	 * @param location the location to look at.
	 */
	public final void look(int numToLook, CardLocation location)
	{
		look(numToLook, getOwner(), location);
	}
	
	public final void look(int numToLook, GamePlayerRole rolePlayer)
	{
		look(numToLook, rolePlayer, CardLocation.DECK_MAIN);
	}
	
	public final void look(int numToLook, GamePlayerRole rolePlayer, CardLocation location)
	{
		if (location == null)
			return;
		// The count is capped at the zone size, and the look actions are chained as one set.
		int numInZone = FieldData.getZoneByLocation(rolePlayer, location).getTotalCards();
		if (numToLook > numInZone)
			numToLook = numInZone;
		ActionLook prevAction = null;
		for (int i = 0; i < numToLook; i++)
		{
			ActionLook action = new ActionLook();
			action.setAtOnce(prevAction, i, numToLook);
			prevAction = action;
			addAction(action);
		}
	}
	
	public final CardIndex reveal()
	{
		return reveal(CardLocation.DECK_MAIN);
	}
	
	/**
	 * Reveals the last card of the specified location.
	 * To reveal multiple cards, it is recommended to use {@link CardAbilities#reveal(int)}.
	 * 
	 * @param location the location to reveal from.
	 * 
	 * @return the revealed card or null if unsuccessful.
	 */
	public final CardIndex reveal(CardLocation location)
	{
		return reveal(location, FieldData.getZoneByLocation(getOwner(), location).getTotalCards() - 1);
	}
	
	/**
	 * Reveals a card of the specified location.
	 * To reveal multiple cards, it is recommended to use {@link CardAbilities#reveal(int)}.
	 * 
	 * @param location the location to reveal from.
	 * @param arrayId the specific card in the given location to be revealed.
	 * 
	 * @return the revealed card or null if unsuccessful.
	 */
	public final CardIndex reveal(CardLocation location, int arrayId)
	{		
		return reveal(getOwner(), location, arrayId, false);
	}
	
	public final CardIndex reveal(GamePlayerRole rolePlayer)
	{
		return reveal(rolePlayer, CardLocation.DECK_MAIN);
	}
	
	/**
	 * Reveals the last card in the specified location.
	 * 
	 * @param location the location to reveal from.
	 * 
	 * @return the card revealed.
	 */
	public final CardIndex reveal(GamePlayerRole rolePlayer, CardLocation location)
	{
		return reveal(rolePlayer, location, false);
	}
	
	public final CardIndex reveal(GamePlayerRole rolePlayer, CardLocation location, boolean isSilent)
	{
		return reveal(rolePlayer, location, FieldData.getZoneByLocation(rolePlayer, 
				location).getTotalCards() - 1, isSilent);	
	}
	
	public final CardIndex reveal(GamePlayerRole rolePlayer, CardLocation location, int arrayId, boolean isSilent)
	{
		// An empty zone returns null before anything is queued.
		if (FieldData.getZoneByLocation(rolePlayer, location).getZoneCardList().isEmpty())
			return null;
		ActionReveal action = new ActionReveal(isSilent);
		addAction(action);
		return action.getDataTable().get();
	}
	
	public final boolean reveal(CardIndex cardIndex)
	{
		return addSingleCardAction(cardIndex, (c) -> new ActionReveal(cardIndex, false));
	}
	
	public final int reveal(int numToReveal)
	{
		return reveal(numToReveal, CardLocation.DECK_MAIN);
	}
	
	/**
	 * Reveals a number of cards from the specified location.
	 * To reveal single cards, it is recommended to use {@link CardAbilities#reveal()}.
	 * 
	 * @param numToReveal the number of cards to reveal.
	 * @param location the location to reveal from.
	 */
	public final int reveal(int numToReveal, CardLocation location)
	{
		return reveal(numToReveal, getOwner(), location);
	}
	
	public final int reveal(int numToReveal, GamePlayerRole rolePlayer, CardLocation location)
	{
		return reveal(numToReveal, rolePlayer, location, false);
	}
	
	/**
	 * Reveals a number of cards from the specified location.
	 * To reveal single cards, it is recommended to use {@link CardAbilities#reveal()}.
	 * 
	 * @param numToReveal the number of cards to reveal.
	 * @param location the location to reveal from.
	 */
	public final int reveal(int numToReveal, GamePlayerRole rolePlayer, CardLocation location, boolean isSilent)
	{
		// A non-positive count or a null location returns 0. Otherwise the count is capped at the
		// zone size, and the actions are chained as one set.
		if (numToReveal <= 0 || location == null)
			return 0;
		int numInZone = FieldData.getZoneByLocation(rolePlayer, location).getTotalCards();
		if (numToReveal > numInZone)
			numToReveal = numInZone;
		ActionReveal prevAction = null;
		for (int i = 0; i < numToReveal; i++)
		{
			ActionReveal action = new ActionReveal(isSilent);
			action.setAtOnce(prevAction, i, numToReveal);
			prevAction = action;
			addAction(action);
		}
		return prevAction != null ? prevAction.getNumAtOnce() : 0;
	}
	
	public final int reveal(DataTable<CardIndex> data)
	{
		return reveal(data, false);
	}
	
	public final int reveal(DataTable<CardIndex> data, boolean isSilent)
	{
		return addMultiCardAction(data, (cardIndex) -> new ActionReveal(cardIndex, isSilent));
	}
	
	/**
	 * Silently reveals cards from the main deck until the stop condition is met,
	 * then processes the reveal events for all of them at once.
	 * 
	 * @return the last revealed card or null if the deck ran out.
	 */
	public final CardIndex revealUntil(GamePlayerRole rolePlayer, CardFunctionalConditionalHandler handlerStopCondition)
	{
		DataTable<CardIndex> data = new DataTable<>();
		CardIndex cardIndex;
		// Reveals silently one card at a time, until the handler accepts a card. If the deck runs
		// out first, it returns null straight away, and no reveal events are raised for the cards
		// already revealed.
		do
		{
			cardIndex = reveal(rolePlayer, CardLocation.DECK_MAIN, true);
			if (cardIndex == null)
				return null;
			data.add(cardIndex);
		}
		while (!handlerStopCondition.handle(cardIndex));		
		// Reveal events are raised afterwards, one per card and marked as one set. For revealed X
		// (rejected) then Y (accepted), events are raised for both and Y is returned.
		for (int i = 0; i < data.size(); i++)
		{
			EventReveal eventReveal = new EventReveal(data.get(i),
					getAbility().getSourceCardIndex(), getAbility());
			eventReveal.setAtOnce(i, data.size());
			Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(eventReveal);
		}
		// Triggered effects wait until every reveal event has been processed.
		Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
		return cardIndex;
	}
	
	public final boolean addToHand(CardIndex cardIndex)
	{
		return addSingleCardAction(cardIndex, ActionAddToHand::new);
	}
	
	/**
	 * Adds the given cards into the hand.
	 * 
	 * @return the number of cards added.
	 */
	public final int addToHand(DataTable<CardIndex> data)
	{
		return addMultiCardAction(data, ActionAddToHand::new);
	}
	
	/**
	 * Adds a card from the specified location into the hand.
	 * 
	 * @param location the location to take the card from.
	 * 
	 * @return true if successfully added the card.
	 */
	public final boolean addToHand(CardLocation location)
	{
		return addToHand(getOwner(), location);
	}
	
	/**
	 * Adds a card from the specified location into the hand.
	 * 
	 * @param location the location to take the card from.
	 * 
	 * @return true if successfully added the card.
	 */
	public final boolean addToHand(GamePlayerRole rolePlayer, CardLocation location)
	{
		ActionAddToHand action = new ActionAddToHand();
		addAction(action);
		return action.isSuccessful();
	}
	
	public final boolean returnToDeck(CardIndex cardIndex, DeckPosition position)
	{
		return addSingleCardAction(cardIndex, (c) -> new ActionReturnToDeck(cardIndex, position));
	}
	
	public final int returnToDeck(DataTable<CardIndex> data, DeckPosition position)
	{
		return addMultiCardAction(data, (cardIndex) -> new ActionReturnToDeck(cardIndex, position));
	}
	
	public final boolean putOnField(CardIndex cardIndex, CardLocation location)
	{
		return putOnField(cardIndex, location, 0);
	}
	
	public final boolean putOnField(CardIndex cardIndex, CardLocation location, int flagsEnter)
	{
		if (cardIndex == null || location == null)
			return false;
		// When the card's current location is not public, an info request for its 3D card is
		// queued before the put.
		if (!CardLocation.isPublic(cardIndex.getLocation()))
			addAction(new ActionRequestInfoPrivateCard(cardIndex.getSourceCard3D()));
		ActionPutOnFieldSIGNI action;
		// Only a RISE card whose filter hints at the trash needs its picks chosen here, before a
		// put to the given location.
		if (cardIndex.getIndexedInstance().getUseCondition() == UseCondition.RISE && 
				(cardIndex.getIndexedInstance().getUseConditionTargetFilter().getHintLocationsData().contains(CardLocation.TRASH)))
		{
			DataTable<CardIndex> dataPicks = playerTargetCard(cardIndex.getIndexedInstance().getUseConditionNumPicks(),
					cardIndex.getIndexedInstance().getUseConditionTargetFilter());
			action = new ActionPutOnFieldSIGNI(cardIndex, dataPicks, location, flagsEnter);
		}
		else
			action = new ActionPutOnFieldSIGNI(cardIndex, location, flagsEnter);
		addAction(action);
		return action.isSuccessful();
	}
	
	/**
	 * Puts each card on the field on its matching zone.
	 * 
	 * @param dataZones the same size and order as data
	 */
	public final int putOnField(DataTable<CardIndex> data, DataTable<FieldZone> dataZones)
	{
		return putOnField(data, dataZones, 0);
	}
	
	public final int putOnField(DataTable<CardIndex> data, DataTable<FieldZone> dataZones, int flagsEnter)
	{
		// Both tables must be non-empty, equal in size and non-null at the front; dataZones[i] is
		// the zone for data[i].
		if (data == null || dataZones == null || data.isEmpty() || dataZones.isEmpty() || 
				data.size() != dataZones.size() || data.get() == null || dataZones.get() == null)
			return 0;
		GameAction<CardIndex> prevAction = null;
		for (int i = 0; i < data.size(); i++)
		{
			if (!CardLocation.isPublic(data.get(i).getLocation()))
				addAction(new ActionRequestInfoPrivateCard(data.get(i).getSourceCard3D()));
			ActionPutOnFieldSIGNI action;
			if (data.get(i).getIndexedInstance().getUseCondition() == UseCondition.RISE && 
					(data.get(i).getIndexedInstance().getUseConditionTargetFilter().getHintLocationsData().contains(CardLocation.TRASH)))
			{
				DataTable<CardIndex> dataPicks = playerTargetCard(data.get(i).getIndexedInstance().getUseConditionNumPicks(), 
						data.get(i).getIndexedInstance().getUseConditionTargetFilter());
				action = new ActionPutOnFieldSIGNI(data.get(i),
						dataPicks, dataZones.get(i).getZoneLocation(), flagsEnter);
			}
			else
				action = new ActionPutOnFieldSIGNI(data.get(i), dataZones.get(i).getZoneLocation(), flagsEnter);
			action.setAtOnce(prevAction, i, data.size());
			// Every action except the last is marked as mid-effect, and all are chained as one
			// set.
			if (i != data.size() - 1)
				action.treatAsMidEffAction();
			prevAction = action;
			addAction(action);
		}
		return prevAction.getNumAtOnce();
	}
	
	public final boolean putOnField(CardIndex cardIndex)
	{
		return putOnField(cardIndex, 0);
	}
	
	public final boolean putOnField(CardIndex cardIndex, int flagsEnter)
	{
		if (cardIndex == null)
			return false;
		if (!CardLocation.isPublic(cardIndex.getLocation()))
			addAction(new ActionRequestInfoPrivateCard(cardIndex.getSourceCard3D()));
		ActionPutOnFieldSIGNI action;
		// A RISE card whose filter does not hint at the trash has its picks chosen, and is put
		// with no explicit zone.
		if (cardIndex.getIndexedInstance().getUseCondition() == UseCondition.RISE &&
				!(cardIndex.getIndexedInstance().getUseConditionTargetFilter().getHintLocationsData().contains(CardLocation.TRASH)))
		{
			DataTable<CardIndex> dataPicks = playerTargetCard(cardIndex.getIndexedInstance().getUseConditionNumPicks(),
					cardIndex.getIndexedInstance().getUseConditionTargetFilter());
			action = new ActionPutOnFieldSIGNI(cardIndex, dataPicks, flagsEnter);
		}
		else
		{
			// Otherwise the card's current owner picks a playable SIGNI zone of their own. If none
			// is picked, the location is null, and a RISE card then picks its trash targets.
			FieldZone fieldZone = playerTargetZone(cardIndex.getCurrentOwnerSafe(),
					new TargetFilter(TargetHint.FIELD).own().SIGNI().playable()).get();
			CardLocation location = fieldZone != null ? fieldZone.getZoneLocation() : null;
			if (cardIndex.getIndexedInstance().getUseCondition() != UseCondition.RISE)
				action = new ActionPutOnFieldSIGNI(cardIndex, location, flagsEnter);
			else
			{
				DataTable<CardIndex> dataPicks = playerTargetCard(cardIndex.getIndexedInstance().getUseConditionNumPicks(),
						cardIndex.getIndexedInstance().getUseConditionTargetFilter());
				action = new ActionPutOnFieldSIGNI(cardIndex, dataPicks, location, flagsEnter);
			}
		}
		addAction(action);
		return action.isSuccessful();
	}
		
	public final int putOnField(DataTable<CardIndex> data)
	{
		return putOnField(data, 0);
	}
	
	public final int putOnField(DataTable<CardIndex> data, int flagsEnter)
	{
		if (data == null || data.isEmpty() || data.get() == null)
			return 0;
		GameAction<CardIndex> prevAction = null;
		for (int i = 0; i < data.size(); i++)
		{
			if (!CardLocation.isPublic(data.get(i).getLocation()))
				addAction(new ActionRequestInfoPrivateCard(data.get(i).getSourceCard3D()));
			ActionPutOnFieldSIGNI action;
			// The same per-card branching as the single-card put without a zone, applied to each
			// card and chained as one set.
			if (data.get(i).getIndexedInstance().getUseCondition() == UseCondition.RISE &&
					!(data.get(i).getIndexedInstance().getUseConditionTargetFilter().getHintLocationsData().contains(CardLocation.TRASH)))
			{
				DataTable<CardIndex> dataPicks = playerTargetCard(data.get(i).getIndexedInstance().getUseConditionNumPicks(),
						data.get(i).getIndexedInstance().getUseConditionTargetFilter());
				action = new ActionPutOnFieldSIGNI(data.get(i), dataPicks, flagsEnter);
			}
			else
			{
				FieldZone fieldZone = playerTargetZone(data.get(i).getCurrentOwnerSafe(),
						new TargetFilter(TargetHint.FIELD).own().SIGNI().playable()).get();
				CardLocation location = fieldZone != null ? fieldZone.getZoneLocation() : null;
				if (data.get(i).getIndexedInstance().getUseCondition() != UseCondition.RISE)
					action = new ActionPutOnFieldSIGNI(data.get(i), location, flagsEnter);
				else
				{
					DataTable<CardIndex> dataPicks = playerTargetCard(data.get(i).getIndexedInstance().getUseConditionNumPicks(),
							data.get(i).getIndexedInstance().getUseConditionTargetFilter());
					action = new ActionPutOnFieldSIGNI(data.get(i), dataPicks, location, flagsEnter);
				}
			}
			action.setAtOnce(prevAction, i, data.size());
			if (i != data.size() - 1)
				action.treatAsMidEffAction();
			prevAction = action;
			addAction(action);
		}
		return prevAction != null ? prevAction.getNumAtOnce() : 0;
	}
	
	public final boolean moveToZone(CardIndex cardIndex, CardLocation location)
	{
		return moveToZone(cardIndex, location, false);
	}
	
	private boolean moveToZone(CardIndex cardIndex, CardLocation location, boolean isSilent)
	{
		// Moving to the location the card already has returns false without queuing.
		return cardIndex.getLocation() != location &&
				addSingleCardAction(cardIndex, (c) -> new ActionMoveToSIGNIZone(cardIndex, location, isSilent));
	}
	
	public final boolean exchange(CardIndex cardIndex1, CardIndex cardIndex2)
	{
		return exchange(cardIndex1, cardIndex2, false);
	}
	
	private boolean exchange(CardIndex cardIndex1, CardIndex cardIndex2, boolean isSilent)
	{
		// Both cards must be non-null, different and in different locations.
		return cardIndex1 != null && cardIndex2 != null && cardIndex1 != cardIndex2 &&
				cardIndex1.getLocation() != cardIndex2.getLocation() &&
				addSingleCardAction(cardIndex1, (c) -> new ActionExchange(cardIndex1, cardIndex2, isSilent));
	}
	
	public final void deleteZone(FieldZone fieldZone, ChronoDuration chronoDuration)
	{
		// Only SIGNI zones can be deleted; the action is given the opponent of this card's owner.
		if (!(fieldZone instanceof ZoneSIGNI))
			return;
		ActionZoneDelete action = new ActionZoneDelete(getOpponent(), fieldZone, chronoDuration);
		addAction(action);
	}
	
	/**
	 * Lets the owner freely rearrange the player's SIGNI, then processes the move and place
	 * events for every SIGNI that ended up in a different zone.
	 * 
	 * @param rolePlayer the player whose SIGNI are rearranged.
	 */
	public final void rearrangeAll(GamePlayerRole rolePlayer)
	{
		Map<CardIndex, CardLocation> oldLocations = new HashMap<>();
		Map<CardIndex, CardLocation> newLocations = new HashMap<>();		
		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
		// The starting location of every occupied SIGNI is recorded first, so the net change can
		// be worked out at the end.
		for (SIGNIZonePosition zonePosition : SIGNIZonePosition.values())
			if (FieldZone.isOccupied(field.getSIGNIZone(zonePosition)))
			{
				CardIndex cardIndexSIGNI = field.getSIGNIZone(zonePosition).getTopCard().getCardIndex();
				oldLocations.put(cardIndexSIGNI, cardIndexSIGNI.getLocation());
			}
		CardIndex target;
		// The loop runs until the owner picks no card. Each round picks one of that player's
		// SIGNI, then a destination zone other than its own, without targeting.
		while ((target = playerTargetCard(getOwner(), 0, 1, ChoiceLogic.DEFAULT, new 
				TargetFilter(TargetHint.MOVE).ownedBy(rolePlayer).SIGNI(), null, false).get()) != null)
		{
			FieldZone fieldZone = playerTargetZone(0, 1, new 
					TargetFilter(TargetHint.MOVE).ownedBy(rolePlayer).SIGNI().except(target)).get();
			if (fieldZone != null)
			{
				// An occupied zone swaps the two cards, and an empty one takes a move; both are
				// silent, so no per-step events are raised.
				if (FieldZone.isOccupied(fieldZone))
				{
					CardIndex target2 = fieldZone.getTopCard().getCardIndex();
					if (exchange(target, target2, true))
					{
						updateRearrangedCardLocation(target, oldLocations, newLocations);
						updateRearrangedCardLocation(target2, oldLocations, newLocations);
					}
				}
				else if (moveToZone(target, fieldZone.getZoneLocation(), true))
					updateRearrangedCardLocation(target, oldLocations, newLocations);
			}
		}
		// The empty action only holds the moved cards, so the events can be marked as one set.
		ActionEmpty<CardIndex> actionDataHolder = new ActionEmpty<>();
		for (CardIndex cardIndexSIGNI : newLocations.keySet())
		{
			// The old location is set to where the card began the rearrangement, not where its
			// last step started.
			cardIndexSIGNI.setOldLocation(oldLocations.get(cardIndexSIGNI));
			actionDataHolder.getDataTable().add(cardIndexSIGNI);
		}
		for (int i = 0; i < actionDataHolder.getDataTable().size(); i++)
		{
			// A move event and a place event are raised per changed card, and effects resolve
			// after all of them.
			EventMove eventMove = new EventMove(actionDataHolder.getDataTable().get(i),
					getAbility().getSourceCardIndex(), getAbility(), null,
					newLocations.get(actionDataHolder.getDataTable().get(i)));
			eventMove.setAtOnce(actionDataHolder, i, newLocations.size());
			EventPlace eventPlace = new EventPlace(actionDataHolder.getDataTable().get(i),
					getAbility().getSourceCardIndex(), getAbility());
			eventPlace.setAtOnce(actionDataHolder, i, newLocations.size());
			Game.getCurrentGame().getGameRules().getEffectProcessor().
					processAbilitiesAndWait(eventMove, eventPlace);
		}
		if (actionDataHolder.isSuccessful())
			Game.getCurrentGame().getGameRules().getEffectProcessor().resolveWaitingEffects();
	}
	
	private void updateRearrangedCardLocation(CardIndex cardIndex,
			Map<CardIndex, CardLocation> oldLocations, Map<CardIndex, CardLocation> newLocations)
	{
		// A card that ends back where it began is dropped. Moving left to centre and back to left
		// raises no events.
		if (cardIndex.getLocation() == oldLocations.get(cardIndex))
			newLocations.remove(cardIndex);
		else
			newLocations.put(cardIndex, cardIndex.getLocation());
	}
	
	public final DataTable<CardIndex> enerCharge(int count)
	{
		return enerCharge(getOwner(), count);
	}
	
	public final DataTable<CardIndex> enerCharge(GamePlayerRole rolePlayer, int count)
	{
		return enerCharge(rolePlayer, count, false);
	}
	
	private DataTable<CardIndex> enerCharge(GamePlayerRole rolePlayer, int count, boolean isSilent)
	{
		DataTable<CardIndex> data = new DataTable<>();
		// Each charge is its own action and is not chained; results are gathered and fall back to
		// the single-null table.
		for (int i = 0; i < count; i++)
		{
			ActionEnerCharge action = new ActionEnerCharge(isSilent);
			addAction(action);
			data.addAll(action.getDataTable());
		}
		if (data.isEmpty())
			data.add(null);
		return data;
	}
	
	public final DataTable<CardIndex> putInEner(int count)
	{
		// putInEner by count is a silent ener charge of the owner's cards.
		return enerCharge(getOwner(), count, true);
	}
	
	public final boolean putInEner(CardIndex cardIndex)
	{
		return addSingleCardAction(cardIndex, ActionPutInEner::new);
	}
	
	public boolean putInEner(CardLocation location)
	{
		return putInEner(getOwner(), location);
	}
	
	public boolean putInEner(GamePlayerRole rolePlayer, CardLocation location)
	{
		ActionPutInEner action = new ActionPutInEner();
		addAction(action);
		return action.isSuccessful();
	}
	
	public final int putInEner(DataTable<CardIndex> data)
	{
		return addMultiCardAction(data, ActionPutInEner::new);
	}
	
	public final boolean putInCheckZone(CardIndex cardIndex)
	{
		return addSingleCardAction(cardIndex, ActionPutInCheckZone::new);
	}
	
	public final int putInCheckZone(DataTable<CardIndex> data)
	{
		return addMultiCardAction(data, ActionPutInCheckZone::new);
	}
	
	public final CardIndex putInCheckZone(CardLocation location)
	{
		return putInCheckZone(getOwner(), location);
	}
	
	public final CardIndex putInCheckZone(GamePlayerRole rolePlayer, CardLocation location)
	{
		ActionPutInCheckZone action = new ActionPutInCheckZone();
		addAction(action);
		return action.getDataTable().get();
	}
	
	public final DataTable<CardIndex> addToLifeCloth(int count)
	{
		return addToLifeCloth(getOwner(), count);
	}
	
	public final DataTable<CardIndex> addToLifeCloth(GamePlayerRole rolePlayer, int count)
	{
		// A single action carries the whole count.
		ActionAddToLifeCloth action = new ActionAddToLifeCloth(rolePlayer, count);
		addAction(action);
		return action.getDataTable();
	}
	
	public final boolean addToLifeCloth(CardIndex cardIndex)
	{
		return addSingleCardAction(cardIndex, ActionAddToLifeCloth::new);
	}
	
	public final DataTable<CardIndex> millDeck(int numToMill)
	{
		return millDeck(getOwner(), numToMill, DeckPosition.TOP);
	}
	
	public final DataTable<CardIndex> millDeck(int numToMill, DeckPosition position)
	{
		return millDeck(getOwner(), numToMill, position);
	}
	
	public final DataTable<CardIndex> millDeck(GamePlayerRole rolePlayer, int numToMill)
	{
		return millDeck(rolePlayer, numToMill, DeckPosition.TOP);
	}
	
	public final DataTable<CardIndex> millDeck(GamePlayerRole rolePlayer, int numToMill, DeckPosition position)
	{
		// A non-positive count, or an empty main deck for that player, returns the single-null
		// table.
		if (numToMill <= 0 || getDeckCount(rolePlayer) == 0)
			return new DataTable<>(null);
		// The deck info request runs first, and the mill action is then built on that request's
		// data table, so the order of the two is required.
		ActionRequestInfoDeck actionDeckInfo = new ActionRequestInfoDeck(rolePlayer, numToMill, position);
		addAction(actionDeckInfo);
		ActionMillDeck action = new ActionMillDeck(rolePlayer, actionDeckInfo.getDataTable(), position);
		addAction(action);
		return action.getDataTable();
	}
	
	public final DataTable<CardIndex> crush(GamePlayerRole rolePlayer)
	{
		// By default the crushed card's life burst activates.
		return crush(rolePlayer, LifeBurst.ACTIVATE);
	}
	
	public final DataTable<CardIndex> crush(GamePlayerRole rolePlayer, LifeBurst lifeBurst)
	{
		ActionCrush action = new ActionCrush(rolePlayer, lifeBurst);
		addAction(action);
		return action.getDataTable();
	}
	
	public final boolean damage(GamePlayerRole rolePlayer)
	{
		ActionDamage action = new ActionDamage(rolePlayer);
		addAction(action);
		return action.isSuccessful();
	}
	
	public final boolean up() 
	{
		// Uses the resolving ability's source card, which for an attached ability is the card it
		// is attached to, not necessarily this card.
		return up(getAbility().getSourceCardIndex());
	}
	
	public final boolean up(CardIndex cardIndex) 
	{
		return addSingleCardAction(cardIndex, ActionUp::new);
	}
	
	public final int up(DataTable<CardIndex> data)
	{
		return addMultiCardAction(data, ActionUp::new);
	}
	
	public final boolean down() 
	{
		// Same source card rule as up().
		return down(getAbility().getSourceCardIndex());
	}
	
	public final boolean down(CardIndex cardIndex) 
	{
		return addSingleCardAction(cardIndex, ActionDown::new);
	}
	
	public final int down(DataTable<CardIndex> data)
	{
		return addMultiCardAction(data, ActionDown::new);
	}
	
	public final boolean freeze(CardIndex cardIndex) 
	{
		return addSingleCardAction(cardIndex, ActionFreeze::new);
	}
	
	public final int freeze(DataTable<CardIndex> data)
	{
		return addMultiCardAction(data, ActionFreeze::new);
	}
	
	public final boolean flip(CardIndex cardIndex, CardFace cardFace)
	{
		return flip(cardIndex, cardFace, false);
	}
	
	public final boolean flip(CardIndex cardIndex, CardFace cardFace, boolean allowOccupied)
	{
		return addSingleCardAction(cardIndex, (c) -> new ActionFlip(cardIndex, cardFace, allowOccupied));
	}
	
	public final int flip(DataTable<CardIndex> data, CardFace cardFace)
	{
		return addMultiCardAction(data, (cardIndex) -> new ActionFlip(cardIndex, cardFace));
	}
	
	public final void gainPower(CardIndex cardIndex, double addValue, ChronoDuration chronoDuration)
	{
		addSingleCardAction(cardIndex, (c) -> new ActionGainPower(cardIndex, addValue, chronoDuration));
	}
	
	public final void gainPower(DataTable<CardIndex> data, double addValue, ChronoDuration chronoDuration)
	{
		addMultiCardAction(data, (cardIndex) -> new ActionGainPower(cardIndex, addValue, chronoDuration));
	}
	
	public final void setBasePower(CardIndex cardIndex, double newValue, ChronoDuration chronoDuration)
	{
		addSingleCardAction(cardIndex, (c) -> new ActionSetBasePower(cardIndex, newValue, chronoDuration));
	}
	
	public final void setBasePower(DataTable<CardIndex> data, double newValue, ChronoDuration chronoDuration)
	{
		addMultiCardAction(data, (cardIndex) -> new ActionSetBasePower(cardIndex, newValue, chronoDuration));
	}
	
	public final <T> void gainValue(CardIndex cardIndex, ModifiableVariable<T> mod,
			T addValue, ChronoDuration chronoDuration)
	{
		// A null card, modifiable or value queues nothing.
		if (cardIndex == null || mod == null || addValue == null)
			return;
		ActionGainValue<T> action = new ActionGainValue<T>(cardIndex, mod, addValue, chronoDuration);
		addAction(action);
	}
	
	public final <T> void setBaseValue(CardIndex cardIndex, ModifiableVariable<T> mod,
			T newValue, ChronoDuration chronoDuration)
	{
		if (cardIndex == null || mod == null || newValue == null)
			return;
		ActionSetBaseValue<T> action = new ActionSetBaseValue<T>(cardIndex, mod, newValue, chronoDuration);
		addAction(action);
	}
	
	/**
	 * Searches the owner's main deck for up to one card matching the filter.
	 * 
	 * @param filter the specific search filter data to apply to this search.
	 * 
	 * @return a DataTable containing the chosen cards.
	 */
	public final DataTable<CardIndex> searchDeck(TargetFilter filter)
	{
		// Defaults to the owner's main deck with zero to one pick.
		return searchDeck(getOwner(), 0, 1, filter, null, DeckType.MAIN);
	}
	
	public final DataTable<CardIndex> searchDeck(TargetFilter filter, DeckType deckType)
	{
		return searchDeck(getOwner(), 0, 1, filter, null, deckType);
	}
	
	/**
	 * Searches the owner's main deck for cards matching the filter.
	 * 
	 * @param minPicks the amount of cards to pick.
	 * @param filter the specific search filter data to apply to this search.
	 * 
	 * @return a DataTable containing the chosen cards.
	 */
	public final DataTable<CardIndex> searchDeck(int minPicks, TargetFilter filter)
	{
		return searchDeck(getOwner(), minPicks, minPicks, filter, null, DeckType.MAIN);
	}
	
	public final DataTable<CardIndex> searchDeck(int minPicks, int maxPicks, TargetFilter filter)
	{
		return searchDeck(getOwner(), minPicks, maxPicks, filter, null, DeckType.MAIN);
	}
	
	public final DataTable<CardIndex> searchDeck(int minPicks, int maxPicks, TargetFilter filter, ConditionHandler<CardIndex> condition)
	{
		return searchDeck(getOwner(), minPicks, maxPicks, filter, condition, DeckType.MAIN);
	}
	
	/**
	 * Searches the owner's deck for cards matching the filter.
	 * 
	 * @param rolePlayer the player choosing the card during the search.
	 * @param filter the specific search filter data to apply to this search.
	 * 
	 * @return a DataTable containing the chosen cards.
	 */
	public final DataTable<CardIndex> searchDeck(GamePlayerRole rolePlayer, int minPicks, int maxPicks, TargetFilter filter, DeckType deckType)
	{
		return searchDeck(rolePlayer, minPicks, maxPicks, filter, null, deckType);
	}
	
	/**
	 * Searches the owner's deck for cards matching the filter.
	 * 
	 * @param rolePlayer the player choosing the card during the search.
	 * @param filter the specific search filter data to apply to this search.
	 * 
	 * @return a DataTable containing the chosen cards.
	 */
	public final DataTable<CardIndex> searchDeck(GamePlayerRole rolePlayer, int minPicks, int maxPicks, TargetFilter filter, ConditionHandler<CardIndex> condition, DeckType deckType)
	{
		// The deck type picks the location, and a given filter is narrowed to own cards in it.
		CardLocation location = deckType == DeckType.LRIG ? CardLocation.DECK_LRIG : CardLocation.DECK_MAIN;
		if (filter != null)
		{
			filter = filter.own().fromLocation(location);
			filter.setSourceAbility(getAbility());
		}
		GameField.highlightPlayerField(rolePlayer);
		GameAction<CardIndex> actionSearch;
		// The choosing side requests deck info, then searches by hand. The other side queues an
		// empty action and then the choice action, so both paths queue two actions.
		if (PlayerControl.isChoosingPlayer(rolePlayer))
		{
			ActionRequestInfoDeck actionDeckInfo = new ActionRequestInfoDeck();
			addAction(actionDeckInfo);
			actionSearch = new ActionManualSearchDeck(minPicks, maxPicks,
					filter, condition, getOwner(), location);			
		}
		else
		{
			ActionEmpty<CardIndex> actionDeckInfo = new ActionEmpty<>();
			addAction(actionDeckInfo);
			actionSearch = new ActionPlayerChoiceCard();
		}
		addAction(actionSearch);
		return actionSearch.getDataTable(); 
	}
	
	/**
	 * Shuffles the owner's deck.
	 * 
	 * @return true if deck is shuffled
	 */
	public final boolean shuffleDeck()
	{
		// The owner's deck, with the default offset range of -1 and a TOP position passed
		// unchanged.
		return shuffleDeck(-1, DeckPosition.TOP);
	}
	
	/**
	 * @return true if deck is shuffled
	 */
	public final boolean shuffleDeck(GamePlayerRole rolePlayer)
	{
		return shuffleDeck(rolePlayer, -1, DeckPosition.TOP);
	}
	
	public final boolean shuffleDeck(int offsetRange, DeckPosition position)
	{
		return shuffleDeck(getOwner(), offsetRange, position);
	}
	
	/**
	 * @param position where to begin cutting from
	 * 
	 * @return true if deck is shuffled
	 */
	public final boolean shuffleDeck(GamePlayerRole rolePlayer,
			int offsetRange, DeckPosition position)
	{
		ActionShuffleDeck action = new ActionShuffleDeck(rolePlayer, offsetRange, position);
		addAction(action);
		return action.isSuccessful();
	}
	
	public final boolean cancel(CardIndex cardIndex)
	{
		return addSingleCardAction(cardIndex, ActionCancel::new);
	}
	
	/**
	 * Transforms the target into the card of the given image set for the specified duration.
	 * 
	 * @return the new indexed instance of the target.
	 */
	public final IndexedInstance transform(CardIndex target, String imageSetSource, ChronoDuration chronoDuration)
	{
		ActionTransform action = new ActionTransform(target, imageSetSource, chronoDuration);
		addAction(action);
		// Returns the target's new indexed instance, taken from the action's data.
		return action.getDataTable().get();
	}
	
	/**
	 * Creates a new card of the given image set for the owner.
	 * 
	 * @return the crafted card.
	 */
	public final CardIndex craft(String imageSet)
	{
		ActionCraft action = new ActionCraft(getOwner(), imageSet);
		addAction(action);
		// The new card belongs to this card's owner and is returned from the action's data.
		return action.getDataTable().get();
	}
	
	public final void gainCoins(int count)
	{
		ActionGainCoins action = new ActionGainCoins(getOwner(), count);
		addAction(action);
	}
	
	public final void inviteCollaboLivers(int count)
	{
		ActionInviteCollaboLivers action = new ActionInviteCollaboLivers(getOwner(), count);
		addAction(action);
	}
	
	public final void becomeCheer() {}
	
	public final boolean use(CardIndex cardIndex)
	{
		if (cardIndex == null)
			return false;
		// Without a given user, the card's current owner uses it.
		return use(cardIndex.getCurrentOwnerSafe(), cardIndex);
	}
	
	public final boolean use(CardIndex cardIndex, CostModifier costModifier)
	{
		if (cardIndex == null)
			return false;
		return use(cardIndex.getCurrentOwnerSafe(), cardIndex, costModifier);
	}
	
	public final boolean use(GamePlayerRole rolePlayerUser, CardIndex cardIndex)
	{
		return use(rolePlayerUser, cardIndex, null);
	}
	
	public final boolean use(GamePlayerRole rolePlayerUser, CardIndex cardIndex, CostModifier costModifier)
	{
		// Using a card queues it as a spell put onto the field for the given user, with an
		// optional cost modifier.
		return addSingleCardAction(cardIndex, (c) -> new ActionPutOnFieldSpell(cardIndex, rolePlayerUser, costModifier));
	}
	
	public final int use(DataTable<CardIndex> data, CostModifier costModifier)
	{
		return addMultiCardAction(data, (cardIndex) -> new ActionPutOnFieldSpell(
				cardIndex, cardIndex.getCurrentOwnerSafe(), costModifier));
	}
	
	public final void callDelayedEffect(ChronoDuration chronoDuration, AbilityEffectNoSource effect)
	{
		callDelayedEffect(getAbility(), chronoDuration, effect);
	}
	
	public final void callDelayedEffect(Ability sourceCallerAbility, ChronoDuration chronoDuration, AbilityEffectNoSource effect) 
	{
		// The delayed effect is tied to this card and the given caller ability, and fires after
		// the duration.
		ActionCallDelayedEffect action = new ActionCallDelayedEffect(getCardIndex(), 
				sourceCallerAbility, chronoDuration, effect);
		addAction(action);
	}
	
	public final void callDelayedEffect(GameEventTrigger eventTrigger, AbilityEffectNoSource effect) 
	{
		// This overload fires on a game event trigger instead of after a duration.
		ActionCallDelayedEffect action = new ActionCallDelayedEffect(getCardIndex(), getAbility(), eventTrigger, effect);
		addAction(action);
	}
	
	public final boolean grow(CardIndex cardIndex)
	{
		ActionGrow action = new ActionGrow(cardIndex, null);
		addAction(action);
		return action.isSuccessful();
	}
	
	public final void forceTurnEnd()
	{
		ActionForceTurnEnd action = new ActionForceTurnEnd();
		addAction(action);
	}
	
	public final void gainBond(String imageSet)
	{		
		Card cardObject = CardLoader.getCardByImageSet(imageSet);
		// An image set the loader does not know is ignored silently.
		if (cardObject == null)
			return;
		ActionGainBond action = new ActionGainBond(getOwner(), cardObject);
		addAction(action);
	}
	
	public final boolean hasActiveBond()
	{
		// True when this card's primary image set is among the owner's student bonds.
		return UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(
				getOwner()).getData().hasStudentBond(getCardIndex().getCardReference().
						getImageSets().getPrimaryImageSet());
	}
	
	//
	// UTILITY FOR RETRIEVING HELPFUL FUNCTIONAL DATA
	//
	
	protected final DataTable<CardIndex> getCardsInEner(GamePlayerRole rolePlayer)
	{
		// The ener zone list can hold entries whose location is no longer ENER; those are dropped.
		return getCardsInLocation(rolePlayer, CardLocation.ENER, false).
				andRemoveIf((cardIndex) -> cardIndex.getLocation() != CardLocation.ENER);
	}
	
	protected final DataTable<CardIndex> getCardsInTrash(GamePlayerRole rolePlayer)
	{
		return getCardsInLocation(rolePlayer, CardLocation.TRASH, false);
	}
	
	protected final DataTable<CardIndex> getCardsInRevealed(GamePlayerRole rolePlayer)
	{
		return getCardsInLocation(rolePlayer, CardLocation.REVEALED, true);
	}
	
	protected final DataTable<CardIndex> getCardsInLooked(GamePlayerRole rolePlayer)
	{
		return getCardsInLocation(rolePlayer, CardLocation.LOOKED, true);
	}
	
	protected final DataTable<CardIndex> getCardsInHand(GamePlayerRole rolePlayer)
	{
		return getCardsInLocation(rolePlayer, CardLocation.HAND, false);
	}
	
	protected final DataTable<CardIndex> getCardsInCheckZone(GamePlayerRole rolePlayer)
	{
		return getCardsInLocation(rolePlayer, CardLocation.CHECK_ZONE, false);
	}
	
	protected final DataTable<CardIndex> getCardsInLRIGDeck(GamePlayerRole rolePlayer)
	{
		return getCardsInLocation(rolePlayer, CardLocation.DECK_LRIG, false);
	}
	
	/**
	 * isForward keeps list order. Otherwise the list is read backwards, so a zone list [a, b, c]
	 * gives [c, b, a]. Revealed and looked cards go forward; the other locations go backwards.
	 */
	private DataTable<CardIndex> getCardsInLocation(GamePlayerRole rolePlayer,
			CardLocation location, boolean isForward)
	{
		DataTable<CardIndex> data = new DataTable<>();
		List<Card3D> list = FieldData.getZoneByLocation(rolePlayer, location).getZoneCardList();
		if (isForward)
		{
			for (Card3D card3D : list)
				data.add(card3D.getCardIndex());
		}
		else
			for (int i = list.size() - 1; i >= 0; i--)
				data.add(list.get(i).getCardIndex());
		return data;
	}
	
	protected final DataTable<CardIndex> getSIGNIOnField(GamePlayerRole rolePlayer)
	{
		DataTable<CardIndex> data = new DataTable<>();
		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
		// Walks positions in enum order and collects only the top card of each occupied SIGNI
		// zone.
		for (SIGNIZonePosition zonePosition : SIGNIZonePosition.values())
			if (FieldZone.isOccupied(field.getSIGNIZone(zonePosition)))
				data.add(field.getSIGNIZone(zonePosition).getTopCard().getCardIndex());
		return data;
	}
	
	//
	// PLAYER ACTION AND EFFECT ZONE HANDLERS
	//
	
	protected final void forEachCardInLooked(CardFunctionalHandler handler)
	{
		forEachCardInLooked(getOwner(), handler);
	}
	
	protected final void forEachCardInLooked(GamePlayerRole rolePlayer, CardFunctionalHandler handler)
	{
		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
		// Both the looked and the revealed helpers visit cards from the last list entry to the
		// first.
		for (int i = field.getLookZone().getTotalCards() - 1; i >= 0; i--)
			handler.handle(field.getLookZone().getZoneCardList().get(i).getCardIndex());
	}
	
	protected final void forEachCardInRevealed(CardFunctionalHandler handler)
	{
		forEachCardInRevealed(getOwner(), handler);
	}
	
	protected final void forEachCardInRevealed(GamePlayerRole rolePlayer, CardFunctionalHandler handler)
	{
		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
		for (int i = field.getRevealZone().getTotalCards() - 1; i >= 0; i--)
			handler.handle(field.getRevealZone().getZoneCardList().get(i).getCardIndex());
	}
	
	protected final void forEachSIGNIOnField(GamePlayerRole rolePlayer, CardFunctionalHandler handler)
	{
		forEachSIGNIOnField(rolePlayer, handler, false);
	}
	
	protected final void forEachSIGNIOnField(GamePlayerRole rolePlayer, CardFunctionalHandler handler, 
			boolean includeUnoccupiedZones)
	{
		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
		// When includeUnoccupiedZones is set, empty zones are still examined, but the handler only
		// ever receives non-null top cards. The cheer zone is visited after the SIGNI zones.
		for (SIGNIZonePosition zonePosition : SIGNIZonePosition.values())
			if (FieldZone.isOccupied(field.getSIGNIZone(zonePosition)) || includeUnoccupiedZones)
			{			
				Card3D card3D = field.getSIGNIZone(zonePosition).getTopCard();
				if (card3D != null)
					handler.handle(card3D.getCardIndex());
			}
		if (FieldZone.isOccupied(field.getCheerZone()) || includeUnoccupiedZones)
		{
			Card3D card3D = field.getCheerZone().getTopCard();
			if (card3D != null)
				handler.handle(card3D.getCardIndex());
		}
	}
	
	protected final void forEachCardUnder(CardIndex cardIndex, CardFunctionalHandler handler)
	{
		if (cardIndex == null)
			return;
		// Uses the card's current owner and location to find its zone.
		forEachCardUnder(cardIndex.getCurrentOwnerSafe(), cardIndex.getLocation(), handler);
	}
	
	//
	// PLAYER ACTION AND EFFECT ZONE HANDLERS FOR UNIVERSAL USE
	//
	
	protected final void forEachCardUnder(GamePlayerRole rolePlayer,
			CardLocation location, CardFunctionalHandler handler)
	{
		Zone zone = FieldData.getZoneByLocation(rolePlayer, location);
		if (zone != null)
			for (int i = zone.getTotalCards() - 2; i >= 0; i--)
				handler.handle(zone.getZoneCardList().get(i).getCardIndex());
	}
	
	protected final void forEachCardInTrash(GamePlayerRole rolePlayer, CardFunctionalHandler handler)
	{
		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
		for (int i = field.getTrashZone(DeckType.MAIN).getTotalCards() - 1; i >= 0; i--)
			handler.handle(field.getTrashZone(DeckType.MAIN).getZoneCardList().get(i).getCardIndex());
	}
	
	protected final void forEachCardInEnerZone(GamePlayerRole rolePlayer, CardFunctionalHandler handler)
	{
		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
		for (int i = field.getEnerZone().getTotalCards() - 1; i >= 0; i--)
		{
			CardIndex cardIndex = field.getEnerZone().getZoneCardList().get(i).getCardIndex();
			// Entries of the ener zone list whose location is not ENER are skipped, as in
			// getCardsInEner.
			if (cardIndex.getLocation() == CardLocation.ENER)
				handler.handle(cardIndex);
		}
	}
	
	protected final void forEachLRIGOnField(GamePlayerRole rolePlayer, CardFunctionalHandler handler)
	{
		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
		// The main LRIG is always visited; assists only when their zones are occupied.
		handler.handle(field.getLRIGZone().getTopCard().getCardIndex());
		if (FieldZone.isOccupied(field.getLRIGAssistZoneLeft()))
			handler.handle(field.getLRIGAssistZoneLeft().getTopCard().getCardIndex());
		if (FieldZone.isOccupied(field.getLRIGAssistZoneRight()))
			handler.handle(field.getLRIGAssistZoneRight().getTopCard().getCardIndex());
	}
	
	/**
	 * Performs an action on each ability of a specified card.
	 * 
	 * @param cardIndex the card whose abilities are visited.
	 * @param handler the handler called for each ability.
	 */
	public void forEachAbility(CardIndex cardIndex, AbilityFunctionalHandler handler)
	{		
		if (cardIndex == null || handler == null)
			return;
		// The list is re-read by index on each step, so the handler sees abilities in list order.
		for (int i = 0; i < cardIndex.getIndexedInstance().getAbilityList().size(); i++)
			handler.handle(cardIndex.getIndexedInstance().getAbilityList().get(i));
	}
	
	public void forEachSIGNIZone(GamePlayerRole rolePlayer, FieldZoneFunctionalHandler handler)
	{
		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);
		// Visits every SIGNI zone, occupied or not.
		for (SIGNIZonePosition zonePosition : SIGNIZonePosition.values())
			handler.handle(field.getSIGNIZone(zonePosition));
	}
	
	//
	// RULECHECK MANAGEMENT
	//
	
	public final <T, V extends CardRuleCheckData> void addCardRuleCheck(
			CardRuleCheckType ruleCheckType, CardIndex cardIndex,
			ChronoDuration chronoDuration, RuleCheckHandler<T, V> handler)
	{
		addCardRuleCheck(ruleCheckType, cardIndex,
				new ChronoRecord(cardIndex, chronoDuration), handler);
	}
	
	public final <T, V extends CardRuleCheckData> void addCardRuleCheck(CardRuleCheckType ruleCheckType,
			CardIndex cardIndex, ChronoRecord record, RuleCheckHandler<T, V> handler)
	{
		// The handler is added to the card's current rule check, tagged with the resolving
		// ability.
		RuleCheck<T, V> ruleCheck = (RuleCheck<T, V>) cardIndex.getIndexedInstance(
				).getRCRegistry().getRuleCheck(ruleCheckType);
		ruleCheck.addRuleCheck(handler, getAbility());
		// A null or permanent record means the handler stays until something else removes it.
		if (record != null && record.getChronoDuration() != ChronoDuration.permanent())
		{
			record.setOnChronoRecordExpired(() -> {
				// At expiry the rule check is fetched again from the card's instance at that
				// moment, and the same handler is removed from it.
				RuleCheck<T, V> ruleCheckToRemove = (RuleCheck<T, V>) cardIndex.getIndexedInstance(
						).getRCRegistry().getRuleCheck(ruleCheckType);
				ruleCheckToRemove.removeRuleCheck(handler);
			});
			Game.getCurrentGame().getChronoScheduler().addChronoRecord(record);
		}
	}
	
	public final <T, V extends PlayerRuleCheckData> void addPlayerRuleCheck(
			PlayerRuleCheckType ruleCheckType, GamePlayerRole rolePlayer,
			ChronoDuration chronoDuration, RuleCheckHandler<T, V> handler)
	{
		addPlayerRuleCheck(ruleCheckType, rolePlayer,
				new ChronoRecord(chronoDuration), handler);
	}
	
	public final <T, V extends PlayerRuleCheckData> void addPlayerRuleCheck(PlayerRuleCheckType ruleCheckType,
			GamePlayerRole rolePlayer, ChronoRecord record, RuleCheckHandler<T, V> handler)
	{
		// Player rule checks live in the game rules per role, and are added and removed like the
		// card version.
		RuleCheck<T, V> ruleCheck = (RuleCheck<T, V>) Game.getCurrentGame(
				).getGameRules().getPlayerRuleChecks(rolePlayer).getRuleCheck(ruleCheckType);
		ruleCheck.addRuleCheck(handler, getAbility());
		if (record != null && record.getChronoDuration() != ChronoDuration.permanent())
		{
			record.setOnChronoRecordExpired(() -> {
				RuleCheck<T, V> ruleCheckToRemove = (RuleCheck<T, V>) Game.getCurrentGame(
						).getGameRules().getPlayerRuleChecks(rolePlayer).getRuleCheck(ruleCheckType);
				ruleCheckToRemove.removeRuleCheck(handler);
			});
			Game.getCurrentGame().getChronoScheduler().addChronoRecord(record);
		}
	}
	
	//
	// GAME DATA FOR VARIABLE RETRIEVAL
	//
	
	/**
	 * Returns the card's level, letting the owner choose among the levels referenced by other abilities.
	 * 
	 * @return the chosen level.
	 */
	public final int getLevelByRef()
	{
		// The current level is offered first, followed by any other values that reference handlers
		// supply.
		return getLevelByRef(getCardIndex().getIndexedInstance().getLevel());
	}
	
	public final int getLevelByRef(CardIndexSnapshot cardIndexSnapshot)
	{
		return getLevelByRef(cardIndexSnapshot.getLevel());
	}
	
	private int getLevelByRef(ModifiableInteger modLevel) 
	{
		int level = modLevel.getValue();
		List<GetValueByReferenceHandler<Integer>> listValueByRefHandlers = modLevel.getDataValByRefHandlers();
		// With no reference handlers, the level is returned without asking.
		if (listValueByRefHandlers.isEmpty()) 
			return level; 
		List<Integer> cacheValues = new ArrayList<>();
		Ability[] listSourceAbilityRef = new Ability[listValueByRefHandlers.size()];
		for (int i = 0; i < listValueByRefHandlers.size(); i++)
		{
			// Handlers that return null are ignored. Values are collected without duplicates, and
			// the source ability of each contributing handler is recorded for the chooser.
			Integer[] listValues = listValueByRefHandlers.get(i).getValues(getCardIndex(), getAbility());
			if (listValues != null)
			{
				listSourceAbilityRef[i] = modLevel.getValueByReferenceSourceAbilityRef(i);
				for (int value : listValues)
					if (!cacheValues.contains(value))					
						cacheValues.add(value);					
			}
		}
		// No choice is offered when there are no alternatives, or when the only alternative equals
		// the current level.
		if (cacheValues.isEmpty() || (cacheValues.size() == 1 && cacheValues.getFirst() == level))
			return level;
		String[] cacheStrings = new String[cacheValues.size() + 1];
		cacheStrings[0] = LanguageParser.getString("CARD_INFO_LEVEL") + " " + String.valueOf(level);
		for (int i = 1; i < cacheStrings.length; i++)
			cacheStrings[i] = LanguageParser.getString("CARD_INFO_LEVEL") +
					" " + String.valueOf(cacheValues.get(i - 1));
		int choice = playerChoiceOptionByRef(LanguageParser.getString(
				"CARD_INFO_LEVEL"), modLevel, listSourceAbilityRef, cacheStrings);
		// Choice 1 keeps the current level, and choice k > 1 maps to cacheValues[k - 2]. For level
		// 2 with alternatives [3, 1], the options read 2, 3, 1, and choice 3 returns 1.
		return choice > 1 ? cacheValues.get(choice - 2) : level;
	}
	
	public final boolean matchesLevelByRef(Ability sourceAbility, int minValue, int maxValue)
	{
		// Any referenced value in the range is enough. Without a source ability, or with no match,
		// the card's actual level is tested.
		int level = getCardIndex().getIndexedInstance().getLevel().getValue();
		if (sourceAbility != null)
			for (GetValueByReferenceHandler<Integer> handler : 
						getCardIndex().getIndexedInstance().getLevel().getDataValByRefHandlers())
			{
				Integer[] listValues = handler.getValues(getCardIndex(), sourceAbility);
				if (listValues != null)
					for (int value : listValues)
						if (matchesLevelRange(value, minValue, maxValue))
							return true;
			}
		return matchesLevelRange(level, minValue, maxValue);
	}
	
	private boolean matchesLevelRange(int level, int minValue, int maxValue)
	{
		// A bound of 0 means no limit on that side, except that 0 and 0 together mean exactly
		// level 0. So (2, 0) means at least 2, (0, 3) means at most 3, and (1, 3) means 1 to 3.
		return minValue == 0 && maxValue == 0 ? level == 0 : (minValue == 0 || level >= minValue) && (maxValue == 0 || level <= maxValue);
	}
	
	public final CardDataType getTypeByRef()
	{
		return getTypeByRef(getCardIndex().getCardReference().getType());
	}
	
	public final CardDataType getTypeByRef(CardIndexSnapshot cardIndexSnapshot)
	{
		return getTypeByRef(cardIndexSnapshot.getCardType());
	}
	
	private CardDataType getTypeByRef(CardDataType dataCardType)
	{
		List<GetValueByReferenceHandler<List<CardType>>> listValueByRefHandlers = dataCardType.getDataValByRefHandlers();
		if (listValueByRefHandlers.isEmpty()) 
			return dataCardType; 
		List<CardType> cacheValues = new ArrayList<>();
		Ability[] listSourceAbilityRef = new Ability[listValueByRefHandlers.size()];
		for (int i = 0; i < listValueByRefHandlers.size(); i++)
		{	
			// Only referenced types the card's type data already matches become options; repeats
			// are not removed.
			List<CardType>[] listValues = listValueByRefHandlers.get(i).getValues(getCardIndex(), getAbility());
			if (listValues != null)
			{
				listSourceAbilityRef[i] = dataCardType.getValueByReferenceSourceAbilityRef(i);
				for (List<CardType> value : listValues)
					for (CardType cardType : value)
						if (dataCardType.matches(cardType))
							cacheValues.add(cardType);
			}
		}
		if (cacheValues.isEmpty())
			return dataCardType;
		String[] cacheStrings = new String[cacheValues.size() + 1];
		// The first option is the current primary type's label.
		cacheStrings[0] = dataCardType.getPrimaryValue().getLabel();
		for (int i = 1; i < cacheStrings.length; i++)
			cacheStrings[i] = String.valueOf(cacheValues.get(i - 1));
		int choice = playerChoiceOptionByRef(LanguageParser.getString(
				"CARD_INFO_TYPE"), dataCardType, listSourceAbilityRef, cacheStrings);
		// Choice 1 keeps the original type data. A later choice returns new type data holding only
		// the chosen type, at index choice - 2.
		if (choice <= 1)
			return dataCardType;
		CardType valueChoice = cacheValues.get(choice - 2);
		CardDataType dataCardTypeChosen = new CardDataType();
		dataCardTypeChosen.set(valueChoice);
		return dataCardTypeChosen;
	}
	
	// only the first referencing handler is checked
	public final boolean matchesTypeByRef(Ability sourceAbility, CardType... cardTypes)
	{
		CardDataType dataCardType = getCardIndex().getCardReference().getType();
		if (sourceAbility != null)
			for (GetValueByReferenceHandler<List<CardType>> handler :
					getCardIndex().getCardReference().getType().getDataValByRefHandlers())
			{
				List<CardType>[] listValues = handler.getValues(getCardIndex(), sourceAbility);
				// The first handler's arrays are flattened, and the method returns there whether
				// or not they match.
				return listValues != null && Arrays.stream(listValues).flatMap(List<CardType>::stream).
						anyMatch((cardType) -> Arrays.asList(cardTypes).contains(cardType));
			}
		return dataCardType.matches(cardTypes);
	}
	
	/**
	 * @return true if playable.
	 */
	public final boolean isPlayable()
	{
		return isPlayable(getOwner());
	}
	
	public final boolean isPlayable(GamePlayerRole rolePlayerUser)
	{
		// Only the OK result counts as playable.
		return UtilCardPlayableControl.
				isPlayable(rolePlayerUser, getCardIndex(), getAbility()) 
					== PlayableResult.OK;
	}
	
	public final boolean isPlayableAs(CardIndex cardIndexReplace, Ability sourceAbility)
	{
		// Only SIGNI can be played as a replacement, and a RISE card whose filter does not hint at
		// the trash is refused.
		if (cardIndexReplace == null || 
				getCardIndex().getCardReference().getType().getPrimaryValue() != CardType.SIGNI ||
				(getCardIndex().getIndexedInstance().getUseCondition() == UseCondition.RISE && 
				!(getCardIndex().getIndexedInstance().getUseConditionTargetFilter().
						getHintLocationsData().contains(CardLocation.TRASH))))
			return false;
		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getOwner());
		CardIndex cardIndexLRIG = field.getLRIGZone().getTopCard().getCardIndex();
		// The zone checked is this card's, if it is already on a SIGNI zone, and otherwise the
		// replaced card's.
		SIGNIZonePosition zonePosition = SIGNIZonePosition.getSIGNIPositionByCardLocation(CardLocation.isSIGNI(
				getCardIndex().getLocation()) ? getCardIndex().getLocation() : cardIndexReplace.getLocation());
		// Every check must pass: the card and player rule checks must return OK, not merely
		// something other than BLOCK, and the zone placement rule and its cost must be satisfied.
		return getCardIndex().getIndexedInstance().getRCRegistry().
				getRuleCheck(CardRuleCheckType.CAN_BE_NEWLY_PUT_ON_FIELD).
				check(getCardIndex(), sourceAbility) == RuleCheckState.OK			
				&& 
				Game.getCurrentGame().getGameRules().getPlayerRuleChecks(getOwner()).
				getRuleCheck(PlayerRuleCheckType.CAN_NEWLY_PUT_SIGNI_ON_FIELD).
				check(getOwner(), cardIndexReplace, sourceAbility, zonePosition) == RuleCheckState.OK
				&& 
				SIGNIZoneRuleCheck.matchesResult((SIGNIZoneRuleCheck) Game.getCurrentGame().
						getGameRules().getPlayerRuleChecks(getOwner()).getRuleCheck(
								PlayerRuleCheckType.CAN_PLACE_SIGNI_ON_ZONE),
						getOwner(), zonePosition)
				&& 
				AbilityCostList.canPayDataCostLists(((AbilityCost) Game.getCurrentGame().getGameRules().getPlayerRuleChecks(
						getOwner()).getRuleCheck(PlayerRuleCheckType.COST_TO_PLACE_SIGNI_ON_ZONE).
						check(getOwner(), cardIndexReplace, sourceAbility, getCardIndex(), zonePosition)).
						getSourceCostList().getSourceDataCostLists())
				&&
				(getCardIndex().getIndexedInstance().getLRIGType().getPrimaryValue() == CardLRIGType.NO_LRIG_LIMIT || 
					getCardIndex().getIndexedInstance().getLRIGType().matches(cardIndexLRIG.getIndexedInstance().getLRIGType()))
				&&
				getCardIndex().getIndexedInstance().getLevel().getValue() <= 
					cardIndexLRIG.getIndexedInstance().getLevel().getValue()
				&&
				field.getSIGNILimitSum() - cardIndexReplace.getSIGNILimitConsumption() + 
					getCardIndex().getSIGNILimitConsumption() <= 
						cardIndexLRIG.getIndexedInstance().getLimit().getValue()
				&&
				(getCardIndex().getIndexedInstance().getUseConditionTargetFilter() == null ||
					getCardIndex().getIndexedInstance().getUseConditionTargetFilter().getExportedData().size() >=
						getCardIndex().getIndexedInstance().getUseConditionNumPicks());
	}
	
	public final Optional<LifeBurstAbility> findLifeBurstAbility()
	{
		// The first life burst ability in list order that is not disabled.
		return getCardIndex().getIndexedInstance().getAbilityList().stream().
				filter((ability) -> ability instanceof LifeBurstAbility && !ability.isDisabled()).
				map(LifeBurstAbility.class::cast).findFirst();
	}
	
	public final boolean hasNoAbilities()
	{
		// True for an empty list, and also when every ability is disabled.
		return getCardIndex().getIndexedInstance().getAbilityList().isEmpty() || 
				getCardIndex().getIndexedInstance().getAbilityList().stream().allMatch(Ability::isDisabled);
	}
	
	public final void disableAllAbilities(CardIndex cardIndex, 
			AbilityGain abilityGain, ChronoDuration chronoDuration)
	{
		disableAllAbilities(cardIndex, null, abilityGain, chronoDuration);
	}
	
	public final void disableAllAbilities(CardIndex cardIndex,
			AbilityFunctionalConditionalHandler handlerAbility, ChronoDuration chronoDuration)
	{
		// When a per-ability handler is given, gaining abilities stays allowed.
		disableAllAbilities(cardIndex, handlerAbility, AbilityGain.ALLOW, chronoDuration);
	}
	
	private void disableAllAbilities(CardIndex cardIndex, AbilityFunctionalConditionalHandler handlerAbility,
			AbilityGain abilityGain, ChronoDuration chronoDuration)
	{
		if (cardIndex == null || cardIndex.getIndexedInstance() == null)
			return;
		int countDisabled = 0;
		for (Ability ability : cardIndex.getIndexedInstance().getAbilityList())
		{
			// The rule check is asked before each ability. A BLOCK ends the method at once, before
			// the texture, the expiry record and the attach handler are set up.
			if (cardIndex.getIndexedInstance().getRCRegistry().
					getRuleCheck(CardRuleCheckType.CAN_ABILITY_BE_DISABLED).
					check(cardIndex, getAbility()) == RuleCheckState.BLOCK)
				return;
			if (handlerAbility == null || handlerAbility.handle(ability))
			{
				// Each timed disable gets its own copy of the duration; permanent shares the
				// single permanent instance.
				ability.disable(chronoDuration != ChronoDuration.permanent() ? 
						new ChronoDuration(chronoDuration) : ChronoDuration.permanent());
				countDisabled++;
			}
		}
		final Card3D card3D = cardIndex.getSourceCard3D();
		// The disabled texture is added only when every ability was targeted, with no handler, and
		// at least one was disabled.
		if (handlerAbility == null && countDisabled > 0)
			card3D.getCardMeshFace().addTextureLayer(UtilTextureLayer.
					getTexture(TextureType.DISABLED, card3D));
		// BLOCK registers a handler that refuses attaching new abilities. With ALLOW the handler
		// is null.
		RuleCheckHandler<RuleCheckState, CardRuleCheckData> handler = abilityGain == AbilityGain.BLOCK ? 
				(data) -> RuleCheckState.BLOCK : null;
		if (chronoDuration != ChronoDuration.permanent())
		{
			final int refCountDisabled = countDisabled;
			ChronoRecord record = new ChronoRecord(cardIndex, chronoDuration);
			// Expiry removes the texture under the same condition that added it, and takes the
			// handler off the attach rule check.
			record.setOnChronoRecordExpired(() -> {
				if (handlerAbility == null && refCountDisabled > 0)
					card3D.getCardMeshFace().removeTextureLayer(TextureType.DISABLED.getAlias());
				RuleCheck<RuleCheckState, CardRuleCheckData> ruleCheckToRemove = (RuleCheck<RuleCheckState, 
						CardRuleCheckData>) cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(
								CardRuleCheckType.CAN_ABILITY_BE_ATTACHED);
				ruleCheckToRemove.removeRuleCheck(handler);
			});
			Game.getCurrentGame().getChronoScheduler().addChronoRecord(record);
		}
		// registers the handler on the attach rule check of the card
		RuleCheck<RuleCheckState, CardRuleCheckData> ruleCheck = (RuleCheck<RuleCheckState, 
				CardRuleCheckData>) cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(
						CardRuleCheckType.CAN_ABILITY_BE_ATTACHED);
		ruleCheck.addRuleCheck(handler, getAbility());
	}
	
	public void blockNextDamage()
	{
		// Overloads without a duration block damage until end of turn. Without an expire
		// condition, the first blocked damage ends the block.
		blockNextDamage(null, null, null);
	}
	
	public void blockNextDamage(CardSnapshotFunctionalConditionalHandler sourceCardCondition)
	{
		blockNextDamage(null, sourceCardCondition, null);
	}
	
	public void blockNextDamage(Runnable handlerOnDamageBlocked)
	{
		blockNextDamage(null, null, handlerOnDamageBlocked);
	}
	
	public void blockNextDamage(int instances)
	{
		blockNextDamage(instances, null);
	}
	
	public void blockNextDamage(int instances, Runnable handlerOnDamageBlocked)
	{
		// An anonymous Runnable holds a counter shared with the expire condition. With instances
		// 2, the first block raises it to 1 and keeps the block, and the second raises it to 2 and
		// expires it.
		new Runnable() {
			private int count;
			@Override
			public void run() {
				blockNextDamage(() -> ++count == instances, null, handlerOnDamageBlocked);
			} 
		}.run();
	}
	
	public void blockNextDamage(ChronoDuration chronoDuration,
			CardSnapshotFunctionalConditionalHandler sourceCardCondition)
	{
		blockNextDamage(new ChronoRecord(chronoDuration), sourceCardCondition);
	}
	
	public void blockNextDamage(ChronoRecord record, CardSnapshotFunctionalConditionalHandler sourceCardCondition)
	{
		// A null expire condition means the record expires after the first blocked damage.
		blockNextDamage(record, null, sourceCardCondition, null);
	}
	
	/**
	 * @param expireCondition (optional) condition for the block to expire after a blocked damage
	 * @param sourceCardCondition (optional) condition to test the source snapshot against
	 * @param handlerOnDamageBlocked (optional)
	 */
	public void blockNextDamage(BooleanSupplier expireCondition,
			CardSnapshotFunctionalConditionalHandler sourceCardCondition, Runnable handlerOnDamageBlocked)
	{
		blockNextDamage(ChronoDuration.turnEnd(), expireCondition, sourceCardCondition, handlerOnDamageBlocked);
	}
	
	public void blockNextDamage(ChronoDuration chronoDuration, BooleanSupplier expireCondition,
			CardSnapshotFunctionalConditionalHandler sourceCardCondition, Runnable handlerOnDamageBlocked)
	{
		blockNextDamage(new ChronoRecord(chronoDuration), expireCondition, sourceCardCondition, handlerOnDamageBlocked);		
	}
	
	public void blockNextDamage(ChronoRecord record, BooleanSupplier expireCondition,
			CardSnapshotFunctionalConditionalHandler sourceCardCondition, Runnable handlerOnDamageBlocked)
	{
		// Registered as an action override for the owner. The override replaces damage events
		// whose source snapshot passes the optional condition.
		addPlayerRuleCheck(PlayerRuleCheckType.ACTION_OVERRIDE, getOwner(), record, (data) ->
				new OverrideAction(GameEventId.DAMAGE,
						OverrideAction.OverrideScope.GLOBAL, 0,
						(cardIndex, event, sourceAbilityRC) ->
						sourceCardCondition == null || sourceCardCondition.handle(event.getSource()),
						(list, sourceAbilityRC) ->
						{
							// On each blocked damage the record is force-expired when the
							// condition allows it, and then the optional handler runs.
							if (expireCondition == null || expireCondition.getAsBoolean())
								record.forceExpire();
							if (handlerOnDamageBlocked != null)
								handlerOnDamageBlocked.run();
						}
				)
		);
	}
	
	/**
	 * Prevents the next attack of the card from landing this turn.
	 * 
	 * @param cardIndex the attacking card.
	 */
	public void disableNextAttack(CardIndex cardIndex)
	{
		if (cardIndex == null)
			return;
		// The attack to stop is the number of attacks counted this turn, plus 1 unless the card is
		// in the given state. A card that attacked once, not in that state, has its second attack
		// blocked.
		final int nextAttack = getAttacksCount(cardIndex) + 
				(cardIndex.getIndexedInstance().isState(32768) ? 0 : 1);
		ChronoRecord record = new ChronoRecord(ChronoDuration.turnEnd());
		addCardRuleCheck(CardRuleCheckType.CAN_LAND_ATTACK, cardIndex, record, (dataRC) -> {
			// The record is force-expired on the check's first evaluation, whatever the result.
			record.forceExpire();
			return getAttacksCount(cardIndex) == nextAttack ? RuleCheckState.BLOCK : RuleCheckState.IGNORE;
		});
	}
	
	private static int getAttacksCount(CardIndex cardIndex)
	{
		// Counts this turn's ATTACK events whose caller has the card's current instance id.
		return GameLog.getTurnRecordsCount((event) -> event.getId() == 
				GameEventId.ATTACK && event.getCaller().getInstanceId() == cardIndex.getIndexedInstance().getInstanceId());
	}
	
	public static int getColorsCount(DataTable<CardIndex> data)
	{
		int cacheColors = 0;
		// Colour masks are combined with OR and their set bits counted. Masks 0b01 and 0b11
		// combine to 0b11, giving 2.
		if (data != null && !data.isEmpty() && data.get() != null)
			for (int i = 0; i < data.size(); i++)
				cacheColors |= data.get(i).getIndexedInstance().getColor().getValue();
		return Integer.bitCount(cacheColors);
	}
	
	public static List<CardSIGNIClassValue> getSIGNIClasses(DataTable<CardIndex> data)
	{
		return internalGetSIGNIClasses(data, false);
	}
	
	public static List<CardSIGNIClassValue> getUniqueSIGNIClasses(DataTable<CardIndex> data)
	{
		return internalGetSIGNIClasses(data, true);
	}
	
	private static List<CardSIGNIClassValue> internalGetSIGNIClasses(
			DataTable<CardIndex> data, boolean countUniqueOnly)
	{
		List<CardSIGNIClassValue> cacheClasses = new ArrayList<>();
		// A null or single-null table gives an empty list. With countUniqueOnly, classes seen
		// before are skipped: cards with [A] and [A, B] give [A, A, B], or [A, B] when unique.
		if (data != null && !data.isEmpty() && data.get() != null)
			for (int i = 0; i < data.size(); i++)
				for (CardSIGNIClassValue cardSIGNIClassValue : data.get(i).getIndexedInstance().getSIGNIClass().getValue())
				{
					if (countUniqueOnly && cacheClasses.contains(cardSIGNIClassValue))
						continue;
					cacheClasses.add(cardSIGNIClassValue);
				}
		return cacheClasses;
	}
	
	/**
	 * The retrieval order is LRIG, Left Assist, and then Right Assist.
	 */
	public static DataTable<CardIndex> getLRIGs(GamePlayerRole rolePlayer)
	{		
		// Always three entries; an empty assist zone gives null in its slot.
		DataTable<CardIndex> data = new DataTable<>();
		data.add(getLRIG(rolePlayer));
		data.add(getLRIGAssistLeft(rolePlayer));
		data.add(getLRIGAssistRight(rolePlayer));
		return data;
	}
	
	public static CardIndex getLRIG(GamePlayerRole rolePlayer)
	{	
		return UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(
				rolePlayer).getLRIGZone().getTopCard().getCardIndex();
	}
	
	public static CardIndex getLRIGAssistLeft(GamePlayerRole rolePlayer)
	{
		ZoneLRIG zoneLRIG = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(
				rolePlayer).getLRIGAssistZoneLeft();
		// Null when the assist zone has no top card.
		return zoneLRIG.getTopCard() != null ? zoneLRIG.getTopCard().getCardIndex() : null;
	}
	
	public static CardIndex getLRIGAssistRight(GamePlayerRole rolePlayer)
	{
		ZoneLRIG zoneLRIG = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(
				rolePlayer).getLRIGAssistZoneRight();
		return zoneLRIG.getTopCard() != null ? zoneLRIG.getTopCard().getCardIndex() : null;
	}
	
	@Deprecated
	public static List<CardIndex> getKeys(GamePlayerRole rolePlayer)
	{
		List<CardIndex> listCardIndexes = new ArrayList<>();		
	 	ZoneLRIGKey zoneKey = UI.getTabGame().getFieldScene().getGameField().
	 			getPlayerFieldByRole(rolePlayer).getLRIGKeyZone();
		for (int i = 0; i < zoneKey.getTotalCards(); i++)
		{
			CardIndex cardIndexZoneKey = zoneKey.getZoneCardList().get(i).getCardIndex();
			// Only cards of type KEY in the key zone are returned.
			if (cardIndexZoneKey.getCardReference().getType().matches(CardType.KEY))
				listCardIndexes.add(cardIndexZoneKey);
		}
		return listCardIndexes;
	}
	
	protected final int getLookedCount()
	{
		return UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getOwner()).
				getLookZone().getTotalCards();
	}
	
	protected final int getRevealedCount()
	{
		return UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getOwner()).
				getRevealZone().getTotalCards();
	}
	
	protected final int getCoins(GamePlayerRole rolePlayer)
	{
		return UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getData().getCoins();
	}
	
	public static int getHandCount(GamePlayerRole rolePlayer)
	{
		return UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getHand().getTotalCards();
	}
	
	public static int getEnerCount(GamePlayerRole rolePlayer)
	{
		return UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getEnerZone().getTotalCards();
	}
	
	public static int getTrashCount(GamePlayerRole rolePlayer)
	{
		return getTrashCount(rolePlayer, DeckType.MAIN);
	}
	
	public static int getTrashCount(GamePlayerRole rolePlayer, DeckType deckType)
	{
		return UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getTrashZone(deckType).getTotalCards();
	}
	
	public static int getDeckCount(GamePlayerRole rolePlayer)
	{
		return getDeckCount(rolePlayer, DeckType.MAIN);
	}
	
	public static int getDeckCount(GamePlayerRole rolePlayer, DeckType deckType)
	{
		return UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getDeckZone(deckType).getTotalCards();
	}
	
	public static int getSIGNICount(GamePlayerRole rolePlayer)
	{
		return UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getSIGNICount(true);
	}
	
	public static int getLifeClothCount(GamePlayerRole rolePlayer)
	{
		return UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getLifeClothZone().getTotalCards();
	}
	
	public static int getCheckZoneCount(GamePlayerRole rolePlayer)
	{
		return UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer).getCheckZone().getTotalCards();
	}
	
	public final boolean isLRIGTeam(CardLRIGTeam cardLRIGTeam)
	{
		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(getOwner());
		// True only when the LRIG and both assists are present and all belong to the team; an
		// empty assist zone gives false.
		return field.getLRIGZone().getTopCard().getCardIndex().getCardReference().getLRIGTeam() == cardLRIGTeam &&
				FieldZone.isOccupied(field.getLRIGAssistZoneLeft()) && 
				field.getLRIGAssistZoneLeft().getTopCard().getCardIndex().getCardReference().getLRIGTeam() == 
					cardLRIGTeam &&
				FieldZone.isOccupied(field.getLRIGAssistZoneRight()) && 
				field.getLRIGAssistZoneRight().getTopCard().getCardIndex().getCardReference().getLRIGTeam() == 
					cardLRIGTeam;
	}
	
	public final int getCardsUnderCount(CardUnderType underType)
	{
		return getCardsUnderCount(underType.getFlags());
	}
	
	public final int getCardsUnderCount(int flagsUnderType)
	{
		// Cards away from SIGNI and LRIG locations always count 0.
		if (!GameConst.CardLocation.isSIGNI(getCardIndex().getLocation())
				&& !GameConst.CardLocation.isLRIG(getCardIndex().getLocation()))
			return 0;
		int count = 0;
		Zone zone = getCardIndex().getZoneByLocation();
		// Cards below the top are counted when their under-type flags share any bit with the mask:
		// mask 0b0110 matches a card with flags 0b0010.
		for (int i = zone.getTotalCards() - 2; i >= 0; i--)
			if ((zone.getZoneCardList().get(i).getCardIndex().getUnderType().
					getFlags() & flagsUnderType) != 0)
				count++;
		return count;
	}

	public final boolean isOwnCard(CardIndex cardIndex) 
	{
		// Compares against this card's owner as computed by getOwner, which can differ from its
		// printed owner.
		return cardIndex != null && cardIndex.getCurrentOwnerSafe() == getOwner();
	}
	
	public final boolean isOwnCard(CardIndexSnapshot cardIndexSnapshot) 
	{
		return cardIndexSnapshot != null && cardIndexSnapshot.getOwner() == getOwner();
	}
	
	public final boolean isOwnTurn()
	{
		return Game.getCurrentGame().getGameRules().getTurnPlayer() == getOwner();
	}
	
	public static boolean isGuardStep()
	{
		return Game.getCurrentGame().getGameRules().isGuardStep();
	}
	
	public static int getTurnCount()
	{
		return Game.getCurrentGame().getGameRules().getTurnCount();
	}
	
	protected final GamePlayerRole getOwner()
	{
		// a card targeted while stolen acts for its current owner
		if (getAbility() != null && getAbility().getSourceAttachAbility() instanceof CheckZoneAbility)
		{
			CheckZoneAbility checkZoneAbility = (CheckZoneAbility) getAbility().getSourceAttachAbility();
			CardIndex cardIndexSource = getAbility().getSourceCardIndex();
			if (cardIndexSource.getIndexedInstance() != null && 
					checkZoneAbility.wasTargetedWhileStolen(cardIndexSource.getIndexedInstance().getInstanceId()))
				return cardIndexSource.getIndexedInstance().getCurrentOwner();
		}
		// Otherwise the card's current owner is used.
		return getCardIndex().getCurrentOwnerSafe();
	}
	
	public final GamePlayerRole getOpponent()
	{
		return GamePlayerRole.getOpponentRole(getOwner());
	}
	
	public static GamePlayerRole getTurnPlayer()
	{
		return Game.getCurrentGame().getGameRules().getTurnPlayer();
	}
	
	public static boolean isSIGNINextToSIGNI(CardIndex cardIndex1, CardIndex cardIndex2)
	{
		// Adjacency always goes through the centre: left and right count as next to the centre,
		// and left and right are not next to each other. The result is the same either way round.
		return (cardIndex1.getLocation() == CardLocation.SIGNI_LEFT && cardIndex2.getLocation() == CardLocation.SIGNI_CENTER) ||
				(cardIndex1.getLocation() == CardLocation.SIGNI_RIGHT && cardIndex2.getLocation() == CardLocation.SIGNI_CENTER) ||
				(cardIndex1.getLocation() == CardLocation.SIGNI_CENTER && (cardIndex2.getLocation() == CardLocation.SIGNI_LEFT ||
				cardIndex2.getLocation() == CardLocation.SIGNI_RIGHT));
	}
	
	public final CardIndex getOppositeSIGNI() 
	{
		return getOppositeSIGNI(SIGNIZonePosition.getSIGNIPositionByCardLocation(getCardIndex().getLocation())); 
	}
		
	public final CardIndex getOppositeSIGNI(SIGNIZonePosition zonePosition) 
	{
		// A null position, such as when this card is not on a SIGNI zone, gives null.
		if (zonePosition == null)
			return null;
		ZoneSIGNI zoneSIGNI = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(
				getOpponent()).getSIGNIZone(SIGNIZonePosition.getOppositeSIGNIPosition(zonePosition));
		// Null when the opponent's opposite zone is missing or empty.
		return (zoneSIGNI != null && ZoneSIGNI.isOccupied(zoneSIGNI)) ? zoneSIGNI.getTopCard().getCardIndex() : null;
	}
	
	public final CardIndex getTopOverSIGNI() 
	{
		// Returns the top card of this card's zone, which can be this card itself; null when it is
		// off the SIGNI zones.
		return GameConst.CardLocation.isSIGNI(getCardIndex().getLocation()) ?
				getCardIndex().getZoneByLocation().getTopCard().getCardIndex() : null;
	}
	
	public static GamePhase getCurrentPhase() 
	{
		return Game.getCurrentGame().getGameRules().getPhaseList().getCurrentPhase().getId();
	}
	
	public static Ability getAbility() 
	{
		// Static and global: every helper acts for whatever ability is resolving, or the last one
		// handled, not necessarily an ability of this card.
		return EffectBucket.getCurrentResolvingAbility() != null ? EffectBucket.getCurrentResolvingAbility() : 
			EffectBucket.getLastAbility();			
	}
	
	public static GameEvent getEvent()
	{
		// Same fallback as getAbility, applied to the current event.
		return EffectBucket.getCurrentResolvingEvent() != null ? EffectBucket.getCurrentResolvingEvent() :
				EffectBucket.getLastEvent();
	}
}
