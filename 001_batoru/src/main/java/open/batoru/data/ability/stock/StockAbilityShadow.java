/*
 * Gives a card a constant ability that answers the can-be-targeted rule check with BLOCK when the
 * check comes from an ability and its generic data differs from this card's owner, optionally
 * narrowed by an extra condition on the targeting card. Without that condition the description is
 * the fixed shadow text. With it, the description is cut at init time from the source description
 * by matching the selected bracketed shadow segment. The compiled pattern is static and shared by
 * every instance, and is built on first use. Enabling and disabling adds and removes the SHADOW
 * texture layer.
 */
package open.batoru.data.ability.stock;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import open.batoru.catalog.description.DescriptionParser;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.core.gameplay.rulechecks.CardRuleCheckData;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.card.CardRuleCheckRegistry;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.AbilityCondition;
import open.batoru.data.ability.AbilityConditionWithSource;
import open.batoru.data.ability.ConstantAbility;
import open.batoru.data.ability.modifiers.RuleCheckModifier;
import open.batoru.game._3d.UtilTextureLayer;
import open.batoru.parsers.LanguageParser;

public final class StockAbilityShadow extends StockAbility
{
    /**
     * Null means every qualifying ability targeting is blocked. Otherwise blocking also needs this
     * condition to report OK for the targeting card.
     */
    private final AbilityConditionWithSource addCondition;
    /**
     * Built from the first shadow text seen and then reused by every instance, in every later
     * init.
     */
    private static Pattern PATTERN_SHADOW_TEXT;

    public StockAbilityShadow()
    {
        this(null);
    }

    public StockAbilityShadow(AbilityConditionWithSource addCondition)
    {
        this(addCondition, 0);
    }

    /**
     * offsetAbilityId selects which shadow segment of the source description this instance takes,
     * counting from 0.
     */
    public StockAbilityShadow(AbilityConditionWithSource addCondition, int offsetAbilityId)
    {
        this(addCondition, null, offsetAbilityId);
    }

    public StockAbilityShadow(AbilityConditionWithSource addCondition,
                              Ability.DynamicAbilityDescriptionHandler handlerDynamicDescription)
    {
        this(addCondition, handlerDynamicDescription, 0);
    }

    public StockAbilityShadow(AbilityConditionWithSource addCondition,
                              Ability.DynamicAbilityDescriptionHandler handlerDynamicDescription,
                              int offsetAbilityId)
    {
        this.addCondition = addCondition;


        ConstantAbility ability = new ConstantAbility(new RuleCheckModifier<>(CardRuleCheckRegistry.CardRuleCheckType.CAN_BE_TARGETED,
                this::onConstEffModRuleCheck));
        ability.setDynamicAbilityDescription(handlerDynamicDescription);
        setAbility(ability);
        String textShadow = LanguageParser.getString("CARD_TEXT_STOCK_ABILITY_SHADOW");
        if (addCondition == null)
            setAbilityDescription(textShadow);
        else
            ability.setOnAbilityInit(() ->
            {
                // Reads the description of the ability that attached this one when there is one,
                // and otherwise the description of this ability itself.
                String sourceDescription = DescriptionParser.getAbilityDescription(
                        ability.getSourceAttachAbility() != null ?
                        ability.getSourceAttachAbility() :
                                ability);
                // The header is everything before the first '['. The start segment runs from there
                // up to, but not including, the last two characters. For example, a 10-character
                // text with '[' at index 4 gives a header of 0..3 and a start of 4..7.
                int tokenStart = textShadow.indexOf('['); // get location of syntax token -- "[["
                // create individual text components
                String textConstHeader = textShadow.substring(0, tokenStart),
                        textShadowStart = textShadow.substring(tokenStart, textShadow.length() - 2);
                // build regex from the text component "[[<text>"
                if (PATTERN_SHADOW_TEXT == null)
                    PATTERN_SHADOW_TEXT = Pattern.compile(Pattern.quote(textShadowStart) + "(.*?)]]");
                // The loop calls find at most offsetAbilityId+1 times and stops early once find
                // fails, so offset 0 rests on the first match and offset 1 on the second. If the
                // search reached the end of the input, hitEnd is true and the plain shadow text is
                // kept. Otherwise the header plus the whole match, including its closing ]],
                // becomes the description.
                Matcher matcher = PATTERN_SHADOW_TEXT.matcher(sourceDescription);
                // iterate through all shadow ability texts until offsetAbilityId matches ability index
                for (int i = 0; i <= offsetAbilityId && matcher.find(); i++) ;
                // if there are no more texts, no more matches available
                setAbilityDescription(matcher.hitEnd() ? textShadow :
                        textConstHeader + matcher.group());
            });
        ability.setOnAbilityEnabled(cardIndex -> cardIndex.getSourceCard3D().getCardMeshFace().addTextureLayer(UtilTextureLayer.getTexture(
                UtilTextureLayer.TextureType.SHADOW)));
        ability.setOnAbilityDisabled(cardIndex -> cardIndex.getSourceCard3D().getCardMeshFace().removeTextureLayer(UtilTextureLayer.TextureType.SHADOW.
                getAlias()));
    }

    /**
     * Sets the target filter's default sources to this card and ability before the extra condition
     * is evaluated. Returns BLOCK only when all of these hold: the check comes from an ability,
     * generic data 0 differs from this card's current owner, and either no extra condition is set
     * or the targeting card is known and the condition is OK for it. Every other case returns
     * IGNORE.
     */
    private RuleCheck.RuleCheckState onConstEffModRuleCheck(CardRuleCheckData data)
    {
        TargetFilter.setDefaultSources(getAbility().getSourceCardIndex(), getAbility());
        return data.getSourceAbility() != null &&
                data.getGenericData(0) !=
                        getAbility().getSourceCardIndex().getIndexedInstance().getCurrentOwner() &&
                (addCondition == null || (data.getSourceCardIndex() != null &&
                        addCondition.getState(data.getSourceCardIndex()) == AbilityCondition.ConditionState.OK)) ?
                RuleCheck.RuleCheckState.BLOCK :
                RuleCheck.RuleCheckState.IGNORE;
    }
}
