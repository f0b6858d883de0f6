/*
 * Lancer reacts to BANISH events and crushes the source card's opponent. Its condition checks, in
 * order: the last event came from this card and not from an ability; no active StockAbilitySLancer
 * is on the card; no Lancer of the same card is still pending in the effect bucket; and the
 * optional extra condition holds for the event's caller card. With an extra condition, init
 * rebuilds the description from the source ability's text. Enable and disable add and remove a
 * LANCER texture layer on the card's 3D face.
 */
package open.batoru.data.ability.stock;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.Game;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.EffectBucket;
import open.batoru.core.gameplay.GameConst;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.AbilityConditionNoSource;
import open.batoru.data.ability.AbilityConditionWithSource;
import open.batoru.data.ability.AbilityEffectWithSource;
import open.batoru.game._3d.UtilTextureLayer;
import open.batoru.parsers.LanguageParser;

/**
 * Lancer StockAbility: when this card banishes a SIGNI without an ability, it crushes the opponent.
 */
public final class StockAbilityLancer extends StockAbility {
    
    private final AbilityConditionWithSource addCondition;
    /**
     * Compiled on first use and then reused by every instance, since it quotes the same localized
     * text.
     */
    private static Pattern PATTERN_LANCER_TEXT;
    

    public StockAbilityLancer() {
        this(null);
    }
    
    /**
     * Creates Lancer StockAbility.
     * @param addCondition additional condition the banished card must meet for this ability to activate.
     */
    public StockAbilityLancer(AbilityConditionWithSource addCondition) {
        this.addCondition = addCondition;
        
        final LancerAbility ability = new LancerAbility(
                this::onLancerEffCond, this::onLancerEff
        );
        setAbility(ability);
        
        String textLancer = LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_LANCER");
        if (addCondition == null) {
            setAbilityDescription(textLancer);
        }
        else {
            ability.setOnAbilityInit(() -> {
                // reuse the condition text from the source ability's description:
                String sourceDescription = DescriptionParser.getAbilityDescription(
                        (ability.getSourceAttachAbility() != null ? ability.getSourceAttachAbility() : ability)
                );

                // The localized text must contain '['. The header is the text before the first
                // '[', and the token runs from there to two characters before the end; for
                // example, length 30 with '[' at 8 gives header 0–7 and token 8–27.
                int tokenStart = textLancer.indexOf('[');
                String textConstHeader = textLancer.substring(0, tokenStart);
                String textLancerStart = textLancer.substring(tokenStart, textLancer.length() - 2);
                if (PATTERN_LANCER_TEXT == null) {
                    PATTERN_LANCER_TEXT = Pattern.compile(Pattern.quote(textLancerStart) + "(.*?)]]");
                }
                Matcher matcher = PATTERN_LANCER_TEXT.matcher(sourceDescription);
                // The whole match, the token plus the source's wording up to the first "]]", is
                // appended to the header; with no match the default text stays.
                setAbilityDescription(matcher.find() ? (textConstHeader + matcher.group()) : textLancer);
            });
        }

        // add visual graphics layer:
        ability.setOnAbilityEnabled((CardIndex cardIndex) -> {
            cardIndex.getSourceCard3D().getCardMeshFace().addTextureLayer( UtilTextureLayer.getTexture( UtilTextureLayer.TextureType.LANCER ));
        });

        // remove visual graphics layer:
        ability.setOnAbilityDisabled((CardIndex cardIndex) -> {
            cardIndex.getSourceCard3D().getCardMeshFace().removeTextureLayer( UtilTextureLayer.TextureType.LANCER.getAlias() );
        });
    }
    

    private AbilityCondition.ConditionState onLancerEffCond() {
        
        // the last event must come from the card with this ability, and not from an ability:
        if (EffectBucket.getLastEvent().getSourceCardIndex() != this.getAbility().getSourceCardIndex() || EffectBucket.getLastEvent().getSourceAbility() != null) {
            // Reached when the banish came from another card or was caused by an ability.
            return AbilityCondition.ConditionState.BAD;
        }

        for (Ability ability : getAbility().getSourceCardIndex().getIndexedInstance().getAbilityList()) {
            if (ability.getSourceStockAbility() instanceof StockAbilitySLancer){
                // A muted or disabled StockAbilitySLancer does not block this ability, but the
                // first active one makes the condition BAD.
                if (ability.isMuted() || ability.isDisabled()){
                    continue;
                }
                return AbilityCondition.ConditionState.BAD;
            }
        }

        // skip if a Lancer of this card is still pending in the source bucket
        final EffectBucket bucket = Game.getCurrentGame().getGameRules().getEffectProcessor().getSourceBucket(getAbility());
        // Only entries from the completed count up to the total are still pending; for example, 2
        // completed of 5 checks indices 2, 3 and 4.
        for (int i = bucket.getCompletedEffectsNum(); i < bucket.getAbilitiesNum(); i++) {
            final Ability _ability = bucket.getAbilityList().get(i);
            if (_ability.getSourceStockAbility() instanceof StockAbilityLancer && _ability.getSourceCardIndex() == this.getAbility().getSourceCardIndex()) {
                return AbilityCondition.ConditionState.BAD;
            }
        }

        // The extra condition is tested on the last event's caller card, and any state other than
        // OK fails.
        if (addCondition != null && addCondition.getState(EffectBucket.getLastEvent().getCallerCardIndex()) != AbilityCondition.ConditionState.OK) {
            return AbilityCondition.ConditionState.BAD;
        }
        
        // all checks passed
        return AbilityCondition.ConditionState.OK;
    }

    private void onLancerEff(CardIndex caller) {
        
        getAbility().getSourceCardIndex().getIndexedInstance().crush(getAbility().getSourceCardIndex().getIndexedInstance().getOpponent());
    }
    
    static class LancerAbility extends Ability {
        public LancerAbility(AbilityConditionNoSource condition, AbilityEffectWithSource effect) {
            this.setEffect(effect);
            this.setCondition(condition);
            this.setActiveEvent(GameConst.GameEventId.BANISH);
        }
    }
    
}
