/*
 * Tracks the turn number, the turn player and per-turn flags, and drives phase changes through the
 * shared PhaseList. advancePhase ends the current phase, or on the first turn jumps past the
 * attack phase, while advanceNextPhaseStart is a separate public step that moves to the next phase
 * and rolls the turn over after END. Turn changes are copied to the room properties when a server
 * port is set, and to the game controls and game log. setStartingPlayer and initFirstTurn only act
 * while turnCount is still 0.
 */
package open.batoru.core.gameplay;

import open.batoru.core.Game;
import open.batoru.core.gameplay.phases.PhaseList;
import open.batoru.core.gameplay.rulechecks.PlayerRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.game.GameField;
import open.batoru.game.overlay.log.LogEntryAdvancePhase;
import open.batoru.game.overlay.log.LogEntryAdvanceTurn;
import open.batoru.ui.UI;

public class GameRules 
{
	/**
	 * Stays 0 until initFirstTurn sets it to 1; advanceTurn then adds one per turn.
	 */
	private int turnCount;					
	private Game.GamePlayerRole roleTurnPlayer; 	
	private boolean wasRetireUsed; 			
	private boolean isGuardStep; 			
	/**
	 * Reset to 0 by advanceTurn at each turn change.
	 */
	private int countTurnPlayerRefreshes; 	
	/**
	 * Set by forceEndTurn and cleared by advanceNextPhaseStart just after the next phase's start
	 * hook, so it covers one phase start.
	 */
	private boolean isTurnTerminated; 		

	
	private final PhaseList phaseList = new PhaseList();
	
	private final EffectProcessing processEffects = new EffectProcessing();
	
	private final RuleProcessing processRules = new RuleProcessing();
	
	
	/**
	 * One registry per player; getPlayerRuleChecks maps HOST here and GUEST to ruleChecksOP.
	 */
	private final PlayerRuleCheckRegistry ruleChecksHost = new PlayerRuleCheckRegistry();
	
	private final PlayerRuleCheckRegistry ruleChecksOP = new PlayerRuleCheckRegistry();

	

	
	/**
	 * Any other role, including null, throws IllegalArgumentException.
	 */
	public final PlayerRuleCheckRegistry getPlayerRuleChecks(Game.GamePlayerRole rolePlayer)
	{
		if(rolePlayer == Game.GamePlayerRole.HOST) 
			return ruleChecksHost;
		else if(rolePlayer == Game.GamePlayerRole.GUEST) 
			return ruleChecksOP;
		else 
			throw new IllegalArgumentException();
	}
	
	
	
	
	public void advancePhase()
	{
		
		// On turn 0 or 1, leaving MAIN goes to skipFirstTurnAttackPhase instead; that method only
		// acts on turn 1, so on turn 0 nothing happens.
		if(this.turnCount <= 1 && this.phaseList.getCurrentPhase().getId() == GameConst.GamePhase.MAIN)
		{
			this.skipFirstTurnAttackPhase();
			return;
		}
		
		advanceNextPhaseEnd();
	}
	
	private void advanceNextPhaseEnd()
	{
		// Phases the turn player must skip are started and passed over immediately
		if(getPlayerRuleChecks(roleTurnPlayer).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.MUST_SKIP_PHASE).check( new PlayerRuleCheckData(roleTurnPlayer, null, null, this.phaseList.getNextPhase().getId()) ) == RuleCheck.RuleCheckState.OK)
		{
			// The recursion repeats until the following phase need not be skipped, and only then
			// is internalOnEnd called on whichever phase is current.
			this.advanceNextPhaseStart();
			this.advanceNextPhaseEnd();
			return;
		}

		
		this.phaseList.getCurrentPhase().internalOnEnd();
	}
	
	public void advanceNextPhaseStart() 
	{
		// The turn rolls over before the phase id moves, so the new turn's first phase starts with
		// the updated turn player and count.
		if(this.phaseList.getCurrentPhase().getId() == GameConst.GamePhase.END)
			this.advanceTurn();
		
		this.phaseList.advancePhaseId();
		
		// After a forced end, the new phase gets forceCallNextEffects(false) before its start hook
		// runs.
		if(isTurnTerminated)
			this.phaseList.getCurrentPhase().forceCallNextEffects(false);
		
		this.phaseList.getCurrentPhase().internalOnStart();
		
		
		if (isTurnTerminated)
		{
			isTurnTerminated = false;
		}
		
		
		UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(new LogEntryAdvancePhase(this.phaseList.getCurrentPhase().getId()));
	}
	
	private void advanceTurn() 
	{
		this.turnCount++; 

		// A port of 0 means there is no server room to update.
		if(Game.getCurrentGame().getGameServerPort()!=0) 
			Game.getCurrentGame().getRoom().getTurnCountProperty().set(this.turnCount); 
		
		
		// The turn player only changes when the MUST_PASS_TURN_PLAYER check is OK; otherwise the
		// same player takes the next turn.
		if(getPlayerRuleChecks(roleTurnPlayer).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.MUST_PASS_TURN_PLAYER).check(roleTurnPlayer) == RuleCheck.RuleCheckState.OK)
		{
			this.roleTurnPlayer = this.getTurnPlayerOpponent(); 
			
			if(Game.getCurrentGame().getGameServerPort()!=0) 
				Game.getCurrentGame().getRoom().getTurnPlayerRoleIdProperty().set(this.roleTurnPlayer.getId()); 
		}
		
		
		// Per-turn state is reset and the retire button, disabled by setRetireAsUsed, is enabled
		// again.
		this.wasRetireUsed = false;
		this.countTurnPlayerRefreshes = 0;
		UI.getTabGame().getFieldSceneOverlay().getGameControls().getButtonRetire().setDisable(false);

		
		UI.getTabGame().getFieldSceneOverlay().getGameControls().setTurnCountNum(this.turnCount);
		UI.getTabGame().getFieldSceneOverlay().getGameControls().setActiveTurnPlayerArrow(this.roleTurnPlayer); 

		
		GameField.highlightPlayerField(null);

		
		UI.getTabGame().getFieldSceneOverlay().getGameLog().addEntry(new LogEntryAdvanceTurn(this.roleTurnPlayer, this.turnCount));
	}
	
	
	public void setStartingPlayer(Game.GamePlayerRole rolePlayerFirst) 
	{
		
		// Ignored once the first turn has begun.
		if(this.turnCount != 0) 
			return;
		
		this.roleTurnPlayer = rolePlayerFirst; 
		if(Game.getCurrentGame().getGameServerPort()!=0) 
			Game.getCurrentGame().getRoom().getTurnPlayerRoleIdProperty().set(this.roleTurnPlayer.getId()); 
		
		UI.getTabGame().getFieldSceneOverlay().getGameControls().setActiveTurnPlayerArrow(rolePlayerFirst); 
	}
	
	
	public void initFirstTurn() 
	{
		
		if(this.turnCount != 0) 
			return;
		
		this.turnCount = 1; 
		if(Game.getCurrentGame().getGameServerPort()!=0) 
			Game.getCurrentGame().getRoom().getTurnCountProperty().set(this.turnCount); 
		UI.getTabGame().getFieldSceneOverlay().getGameControls().setTurnCountNum(1);
		
		
		GameField.highlightPlayerField(null);
		
		this.phaseList.setPhaseId(1); 
		this.phaseList.getCurrentPhase().internalOnStart();
	}

	
	public void skipFirstTurnAttackPhase() 
	{
		
		if(this.turnCount != 1) 
			return;
		
		this.phaseList.getCurrentPhase().internalOnEnd();
		// Jumps to the index one before the last; for a last index of 5 this lands on 4.
		this.phaseList.setPhaseId(this.phaseList.getLastPhaseIndex()-1); 
	}
	
	public void forceEndTurn() 
	{
		
		// Lands on the same index as skipFirstTurnAttackPhase, then sets the flag before
		// advancePhase so advanceNextPhaseStart can see it.
		this.phaseList.setPhaseId(this.phaseList.getLastPhaseIndex()-1); 
		this.phaseList.getCurrentPhase().forceCallNextEffects(false);
		this.isTurnTerminated = true;
	
		this.advancePhase();
		this.phaseList.getCurrentPhase().forceCallNextEffects(false);
	}
	
	
	public boolean isTurnTerminated()
	{
		return this.isTurnTerminated;
	}
	
	
	public PhaseList getPhaseList()
	{
		return this.phaseList;
	}
	
	
	public EffectProcessing getEffectProcessor()
	{
		return this.processEffects;
	}
	
	
	public RuleProcessing getRuleProcessor()
	{
		return this.processRules;
	}

	public void setRetireAsUsed() 
	{
		this.wasRetireUsed = true;
		UI.getTabGame().getFieldSceneOverlay().getGameControls().getButtonRetire().setDisable(true);
	}
	public boolean wasRetireUsed()
	{
		return this.wasRetireUsed;
	}
	
	
	public void setIsGuardStep(boolean set)
	{
		this.isGuardStep = set;
	}
	public boolean isGuardStep()
	{
		return this.isGuardStep;
	}
	
	public void incrementTurnPlayerRefreshesCount() 
	{
		this.countTurnPlayerRefreshes++;
	}
	public int getTurnPlayerRefreshesCount() 
	{
		return this.countTurnPlayerRefreshes;
	}
	
	
	
	public int getTurnCount()
	{
		return this.turnCount;
	}
	
	
	public Game.GamePlayerRole getTurnPlayer()
	{
		return roleTurnPlayer;
	}
	
	
	public Game.GamePlayerRole getTurnPlayerOpponent()
	{
		return Game.GamePlayerRole.getOpponentRole(this.roleTurnPlayer);
	}
	
	
	/**
	 * True when the turn player is the local player's role.
	 */
	public boolean isOwnTurn()
	{
		return this.roleTurnPlayer == Game.getCurrentGame().getPlayerRole();
	}
}
