/*
 * Builds Assassin as a constant ability that wraps an AttackModifier. With no extra condition it
 * keeps the fixed localized description. With a condition, the description is rebuilt on ability
 * init from the source ability's text, and the ability applies only while the card's opposing
 * SIGNI passes that condition.
 */
package open.batoru.data.ability.stock;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.AbilityConditionWithSource;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.modifiers.AttackModifier;
import open.batoru.parsers.LanguageParser;

/**
 * Assassin StockAbility, optionally limited by a condition on the opposing SIGNI.
 */
public final class StockAbilityAssassin extends StockAbility {
    
    private final AbilityConditionWithSource addCondition;
    /**
     * Compiled on the first init and then reused by every instance, since it quotes the same
     * localized text each time.
     */
    private static Pattern PATTERN_ASSASSIN_TEXT;

    public StockAbilityAssassin() {
        this(null);
    }
    /**
     * Creates Assassin StockAbility.
     * @param addCondition additional condition the opposing SIGNI must meet for this ability to apply.
     */
    public StockAbilityAssassin(AbilityConditionWithSource addCondition) {
        this.addCondition = addCondition;
        
        final ConstantAbility ability = new ConstantAbility( 
                new AttackModifier(2)
        );
        setAbility(ability);
        
        String textAssassin = LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_ASSASSIN");
        if (addCondition == null) {
            setAbilityDescription(textAssassin);
        }
        else {
            ability.setOnAbilityInit(() -> {
                // reuse the condition text from the source ability's description:
                String sourceDescription = DescriptionParser.getAbilityDescription(
                        (ability.getSourceAttachAbility() != null ? ability.getSourceAttachAbility() : ability)
                );

                // The localized text must contain '['. The header is the text before the first
                // '[', and the token runs from there to two characters before the end; for
                // example, length 20 with '[' at 5 gives header 0–4 and token 5–17.
                int tokenStart = textAssassin.indexOf('[');
                String textConstHeader = textAssassin.substring(0, tokenStart);
                String textLancerStart = textAssassin.substring(tokenStart, textAssassin.length() - 2);
                if (PATTERN_ASSASSIN_TEXT == null) {
                    PATTERN_ASSASSIN_TEXT = Pattern.compile(Pattern.quote(textLancerStart) + "(.*?)]]");
                }
                Matcher matcher = PATTERN_ASSASSIN_TEXT.matcher(sourceDescription);
                // group() is the whole match: the quoted token plus the source's wording up to the
                // first "]]". With no match the default text stays.
                setAbilityDescription(matcher.find() ? (textConstHeader + matcher.group()) : textAssassin);
            });
            
            ability.setCondition(this::onConstEffCond);
        }
    }
    
    private AbilityCondition.ConditionState onConstEffCond() {
        
        CardIndex source = getAbility().getSourceCardIndex();
        // With no opposing SIGNI the result is BAD, and any condition state other than OK is also
        // turned into BAD.
        if (source.getIndexedInstance().getOppositeSIGNI() != null) {
            return (addCondition.getState(source.getIndexedInstance().getOppositeSIGNI()) == AbilityCondition.ConditionState.OK ? AbilityCondition.ConditionState.OK : AbilityCondition.ConditionState.BAD);
        }
        return AbilityCondition.ConditionState.BAD;
    }
    
}
