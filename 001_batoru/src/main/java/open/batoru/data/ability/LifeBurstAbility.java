/*
 * Runs a card's life burst effect when the card is crushed into the check zone. The registered
 * effect is onLifeBurstEff: it shows a border icon on the check zone, then either ignores the
 * burst or, once the player's choice and any cancel and use costs are settled, flashes the card
 * and resolves the wrapped effect while the effect callback thread is locked. Card state flags
 * carry the outcome across resolutions. onAbilityEnd marks the card once the last pending life
 * burst from it in the same effect bucket has ended.
 */
package open.batoru.data.ability;

import java.util.List;

import javafx.application.Platform;

import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.PlayerRuleCheckData;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.data.ability.cost.AbilityCost;
import open.batoru.game.animations.AnimationBorderIcon;
import open.batoru.game.animations.AnimationFlashEffect;
import open.batoru.game.animations.tracker.AnimationTracker;
import open.batoru.game.overlay.log.OverlayGameLogLifeClothTracker;
import open.batoru.ui.UI;

public class LifeBurstAbility extends Ability {
    private final AbilityEffectNoSource effect;

    private AnimationBorderIcon aniBorder;
    /**
     * Null means the player has not chosen yet; true or false reuses that choice on later
     * resolutions until resetFlags clears it.
     */
    private Boolean cacheChoiceActivate;

    /**
     * Optional; when set, its life burst icon is disabled if the burst is ignored.
     */
    private OverlayGameLogLifeClothTracker.LifeClothTrackerBox sourceLifeClothTrackerBox;


    public LifeBurstAbility(AbilityEffectNoSource effect) {
        this.effect = effect;

        // The wrapped effect is stored separately and is run only by onLifeBurstEff after its
        // checks.
        setEffect(this::onLifeBurstEff);
        setActiveEvent(GameConst.GameEventId.CRUSH);
        setActiveLocation(GameConst.CardLocation.CHECK_ZONE);
    }


    @Override
    public void resetFlags() {
        super.resetFlags();
        cacheChoiceActivate = null;
    }

    private void onLifeBurstEff() {
        if (effect != null) {
            CardIndex cardIndex = EffectBucket.getCurrentResolvingAbility().getSourceCardIndex();

            Platform.runLater(() -> {
                aniBorder = new AnimationBorderIcon(UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(cardIndex.getIndexedInstance().getCurrentOwner()).getCheckZone(), TargetFilter.TargetHint.ACTIVATE);
                aniBorder.play();
            });


            // State flag 64 is set below whenever the burst is cancelled or its use cost goes
            // unpaid, so a card carrying it goes straight to ignoring the burst.
            if (cardIndex.getIndexedInstance().isState(64)) {
                ignoreLifeBurst();
                return;
            }


            //LB ability
            if ((cacheChoiceActivate == null && cardIndex.getIndexedInstance().playerChoiceActivate()) ||
                (cacheChoiceActivate != null && cacheChoiceActivate)) {
                Game.GamePlayerRole rolePlayerOP = cardIndex.getIndexedInstance().getOpponent();

                // Flag 128, set once the cost stages have run, lets a repeat resolution skip both
                // of them.
                boolean costsSettled = cardIndex.getIndexedInstance().isState(128);

                //COST to disable LB
                if (!costsSettled) {
                    // The opponent's COST_TO_DISABLE_LB rule check yields the cost the opponent
                    // may pay to cancel the burst, and the opponent is set as the payer.
                    AbilityCostList wrappedCostListDisableLB = ((AbilityCost) Game.getCurrentGame().getGameRules().getPlayerRuleChecks(rolePlayerOP).getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.COST_TO_DISABLE_LB).check(new PlayerRuleCheckData(rolePlayerOP, null, null, cardIndex))).getSourceCostList();
                    wrappedCostListDisableLB.setPayerRole(rolePlayerOP);

                    List<AbilityCostList> dataCostListsDisableLB = wrappedCostListDisableLB.getSourceDataCostLists();

                    if (!dataCostListsDisableLB.isEmpty()) {
                        // Cancelling needs both a payable cost list and a successful payment by
                        // the opponent.
                        if (AbilityCostList.canPayDataCostLists(dataCostListsDisableLB) && cardIndex.getIndexedInstance().pay(rolePlayerOP, dataCostListsDisableLB.toArray(AbilityCostList[]::new))) {
                            cardIndex.getIndexedInstance().getCardStateFlags().addValue(64);
                            ignoreLifeBurst();
                            return;
                        }

                        // If the cancel cost is not paid, flag 128 is set, so the cancel cost is
                        // not asked again.
                        cardIndex.getIndexedInstance().getCardStateFlags().addValue(128);
                    }
                }

                //COST to use LB
                if (!costsSettled) {
                    // The card's own COST_TO_USE_LB rule check yields the cost of using the burst;
                    // an empty list means no payment and no flag 128 from this stage.
                    List<AbilityCostList> dataCostListsUseLB = ((AbilityCost) cardIndex.getIndexedInstance().getRCRegistry().getRuleCheck(CardRuleCheckRegistry.CardRuleCheckType.COST_TO_USE_LB).check(cardIndex)).getSourceCostList().getSourceDataCostLists();

                    if (!dataCostListsUseLB.isEmpty()) {
                        // An unpayable cost or a failed payment counts as declining the burst.
                        if (!AbilityCostList.canPayDataCostLists(dataCostListsUseLB) ||
                            !cardIndex.getIndexedInstance().pay(dataCostListsUseLB.toArray(AbilityCostList[]::new))) {
                            cardIndex.getIndexedInstance().getCardStateFlags().addValue(64);
                            ignoreLifeBurst();
                            return;
                        }

                        cardIndex.getIndexedInstance().getCardStateFlags().addValue(128);
                    }
                }


                // Caching true makes a repeat resolution activate without asking again.
                cacheChoiceActivate = true;
                activateLifeBurst(cardIndex);
            }
            else {
                ignoreLifeBurst();
            }
        }
        else {
            // With no wrapped effect there is nothing to resolve, so the resolving ability
            // disables itself.
            EffectBucket.getCurrentResolvingAbility().disable();
        }
    }

    private void activateLifeBurst(CardIndex cardIndex) {
        Platform.runLater(() -> {
            // aniBorder was created in an earlier runLater; JavaFX runs posted runnables in order,
            // so it already exists when this stops it.
            aniBorder.stop();

            // The tracker waits for one animation and releases the callback thread lock when the
            // flash ends.
            AnimationTracker tracker = new AnimationTracker(1);
            tracker.setOnTrackerAllFinished(CardAbilities.getEffectCallbackAction().getCallbackThread()::releaseThreadLock);

            AnimationFlashEffect aniFlash = new AnimationFlashEffect(cardIndex);
            aniFlash.setAnimationTracker(tracker);

            aniFlash.play();
        });

        // The lock is set on the calling thread before the effect resolves, and releasing it is
        // left to the animation tracker.
        CardAbilities.getEffectCallbackAction().getCallbackThread().setThreadLock();

        effect.resolve(cardIndex);
    }

    private void ignoreLifeBurst() {
        // Caching false makes later resolutions ignore the burst without asking.
        cacheChoiceActivate = false;

        Platform.runLater(() -> {
            aniBorder.stop();

            if (sourceLifeClothTrackerBox != null) {
                sourceLifeClothTrackerBox.disableLBIcon();
            }
        });
    }


    @Deprecated
    public boolean isEmptyLifeBurst() {
        return (effect == null);
    }


    @Override
    public void onAbilityEnd(boolean wasResolved) {
        // Only a card still in the check zone is finalised.
        if (getSourceCardIndex().getLocation() == GameConst.CardLocation.CHECK_ZONE) {
            EffectBucket sourceBucket = Game.getCurrentGame().getGameRules().getEffectProcessor().getSourceBucket(this);

            // Scans bucket abilities from the completed count plus one onward; with 1 completed
            // and 4 abilities, indices 2 and 3 are checked. If another life burst from the same
            // card is pending there, that later ability finalises instead.
            for (int i = sourceBucket.getCompletedEffectsNum() + 1; i < sourceBucket.getAbilitiesNum(); i++) {
                Ability ability = sourceBucket.getAbilityList().get(i);

                if (ability instanceof LifeBurstAbility && ability.getSourceCardIndex() == getSourceCardIndex()) {
                    return;
                }
            }

            // Flag 256 is added only once no pending life burst from this card remains; a
            // temporary ability then removes itself from the card.
            getSourceCardIndex().getIndexedInstance().getCardStateFlags().addValue(256);

            if (isTemporary()) {
                getSourceCardIndex().getIndexedInstance().removeAbility(this);
            }
        }
    }


    public void setSourceLifeClothTrackerBox(OverlayGameLogLifeClothTracker.LifeClothTrackerBox lifeClothTrackerBox) {
        sourceLifeClothTrackerBox = lifeClothTrackerBox;
    }
}
