/*
 * Deals damage to one player and completes at once, leaving the crushing to queued ActionCrush
 * actions. Damage stops if the source card may not deal damage, an override action takes over, or
 * the player may not be damaged. Otherwise it records true and queues one to three linked crushes.
 * If the player has no life cloth, it queues the end of the game for the opponent.
 */
package open.batoru.core.gameplay.actions;

import javafx.scene.paint.Color;

import open.batoru.core.Game;
import open.batoru.core.gameplay.GameAction;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ability.AbilityConst;
import open.batoru.data.ability.events.EventDamage;
import open.batoru.game.PlayerField;
import open.batoru.game.ZoneSIGNI;
import open.batoru.game.overlay.log.LogEntryDamage;
import open.batoru.ui.UI;

public class ActionDamage extends GameAction<Boolean>
{
	/**
	 * Player who takes the damage.
	 */
	private final Game.GamePlayerRole rolePlayer;

	public ActionDamage(final Game.GamePlayerRole rolePlayer)
	{
		super();
		this.rolePlayer = rolePlayer;
	}

	@Override
	protected void dispatch()
	{
		EventDamage eventDamage = new EventDamage(rolePlayer, getSourceCardIndex(), getSourceAbility());

		setLogEntry(new LogEntryDamage(eventDamage));

		if (getSourceCardIndex().getIndexedInstance().
				getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.CAN_DEAL_DAMAGE).
				check(getSourceCardIndex(), this) == RuleCheck.RuleCheckState.BLOCK)
		{
			getLogEntry().disable();

			// Only a SIGNI source has a zone arrow to flash; the cast to ZoneSIGNI relies on this
			// location check.
			if (GameConst.CardLocation.isSIGNI(getSourceCardIndex().getLocation()))
				((ZoneSIGNI) getSourceCardIndex().getZoneByLocation()).getZoneArrow().flash(Color.RED);

			setAsCompleted();
			return;
		}

		if (applyActiveOverrideActions(rolePlayer, eventDamage))
			return;

		PlayerField field = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(rolePlayer);

		if (Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayer)
				.getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_BE_DAMAGED)
				.check(rolePlayer, this) == RuleCheck.RuleCheckState.OK)
		{
			// True is recorded only when damage goes through; a blocked or overridden damage adds
			// nothing here.
			getDataTable().add(true);

			int numLC = field.getLifeClothZone().getTotalCards();
			int numToCrush;

			if (numLC > 0)
			{
				numToCrush = 1;

				//Attack modifiers only raise the crush count for attacks, not for abilities
				if (getSourceAbility() == null)
				{
					// Example: with 2 life cloth cards and attack modifier 8, numToCrush is 3,
					// then capped at 2. Modifier 8 is checked first, so a card with both modifiers
					// crushes 3.
					if (getSourceCardIndex().getIndexedInstance().hasAttackModifier(8))
						numToCrush = 3;
					else if (getSourceCardIndex().getIndexedInstance().hasAttackModifier(4))
						numToCrush = 2;

					if (numToCrush > numLC)
						numToCrush = numLC;
				}

				// Damage abilities are processed before any crush action is queued.
				Game.getCurrentGame().getGameRules().getEffectProcessor().processAbilitiesAndWait(eventDamage);

				ActionCrush prevAction = null;
				for (int i = 0; i < numToCrush; i++)
				{
					ActionCrush actionCrush = new ActionCrush(rolePlayer, AbilityConst.LifeBurst.ACTIVATE);
					if (getSourceAbility() == null)
						actionCrush.setSourceCardIndex(getSourceCardIndex());
					else
						actionCrush.setSourceAbility(getSourceAbility());
					// Each crush is chained to the one before it with index i of numToCrush. For 2
					// crushes, i=0 gets no predecessor and i=1 gets the first; only the last is
					// not marked as a mid effect action, so it alone sets up the post attack
					// triggers.
					actionCrush.setAtOnce(prevAction, i, numToCrush);
					prevAction = actionCrush;
					if (i != numToCrush - 1)
						actionCrush.treatAsMidEffAction();
					Game.getCurrentGame().getActionQueue().addAction(actionCrush);
				}
			}
			else
				Game.getCurrentGame().getActionQueue().addAction(new ActionGameEnd(Game.GamePlayerRole.getOpponentRole(rolePlayer)));
		}
		else
		{
			getLogEntry().disable();
			// When the player cannot be damaged, the log entry is dropped and the life cloth
			// flashes green instead.
			field.getLifeClothZone().flashZoneMesh(Color.GREEN);
		}

		setAsCompleted();
	}
}
