/*
 * Turns card text written in a compact markup of mostly two-character codes into styled HTML, and
 * splits the same text into per-ability descriptions. For a card in play,
 * parseDescription(CardIndex) builds one markup string in a fixed order: optional header, Resona
 * paragraph, craft and copied-name boxes, accessory abilities, gained abilities, then the card's
 * own text after description modifiers run on it. Gained Life Burst abilities go into a separate
 * block appended at the end. parseDescription(String) then prefixes the instance's body header and
 * expands each code into HTML fragments built by the private parse helpers. Gained and nested
 * ability text is read from the description and nested lists that assignCardAbilityDescriptions
 * fills on each indexed instance. DEFAULT and GAME differ only in the colors and opacity passed to
 * the constructor, and getThemedDescriptionParser picks one of them from the theme setting.
 */
package open.batoru.catalog.description;

import java.util.List;

import open.batoru.Main;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardLoader;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.LifeBurstAbility;
import open.batoru.game.Zone;
import open.batoru.game._3d.Card3D;
import open.batoru.parsers.LanguageParser;

public class DescriptionParser
{
    /**
     * Arguments follow the constructor order: page background, nested-block background, text
     * color, nested text color, then a two-hex-digit alpha suffix. "ff" gives fully opaque tinted
     * blocks.
     */
    public static final DescriptionParser DEFAULT = new DescriptionParser("#c6c6c6", "#eee", "#000", "#221816", "ff");
    /**
     * GAME passes "80" as the alpha suffix, so the trap block color "#c9e5f8" becomes "#c9e5f880"
     * and the bond block is tinted the same way. The page background here is "#000" and the body
     * text is "#fff".
     */
    public static final DescriptionParser GAME = new DescriptionParser("#000", "#44444480", "#fff", "#eee", "80");

    /**
     * One shared instance serves every call. It is applied only when the text contains a bond
     * block ("~{") and the instance has no active bond.
     */
    private static final UnbondedDescriptionModifier DESCRIPTION_MODIFIER_UNBONDED = new UnbondedDescriptionModifier();
    /**
     * Shared instance applied both to whole card text and to single ability descriptions. It runs
     * only when the text holds an "&E" marker and some recollect condition is unfulfilled.
     */
    private static final UnfulfilledRecollectDescriptionModifier DESCRIPTION_MODIFIER_UNFULFILLED_RECOLLECT = new UnfulfilledRecollectDescriptionModifier();

    /**
     * Opening body tag, built once in the constructor and placed at the start of every
     * parseDescription(String) result. No matching closing tag is ever appended.
     */
    private final String header;
    private final String colorBackground;
    /**
     * Color for "@#" spans and for the guard line produced by "~@".
     */
    private final String colorTextNested;
    /**
     * Background of "@>" nested ability blocks. When it is null, the block gets only its border,
     * padding and margin.
     */
    private final String colorBackgroundNested;
    /**
     * Appended directly after six-digit hex colors to form eight-digit RGBA colors for the trap
     * and bond blocks.
     */
    private final String genericOpacity;

    /**
     * colorText is not kept as a field; it only ends up inside the header. Font name and size come
     * from LanguageParser at construction time. The static DEFAULT and GAME instances therefore
     * keep whatever those strings were when the class was first loaded. A null colorBackground
     * leaves out the background property entirely.
     */
    public DescriptionParser(String colorBackground, String colorBackgroundNested, String colorText, String colorTextNested, String genericTransparency)
    {
        this.header = "<body style=\"" +
                        (colorBackground != null ? "background: " + colorBackground + "; " : "") +
                        "font-family: " + LanguageParser.getString("UI_FONT") + "; font-size: " + LanguageParser.getString("UI_CARD_TEXT_SIZE") + "pt; color: " + colorText + "; " +
                        "padding: 0; margin: 0;" +
                      "\">";

        this.colorBackground = colorBackground;
        this.colorTextNested = colorTextNested;
        this.colorBackgroundNested = colorBackgroundNested;
        this.genericOpacity = genericTransparency;
    }

    /**
     * Returns the raw value given to the constructor, which is null for instances built without a
     * background.
     */
    public String getBackgroundColor()
    {
        return this.colorBackground;
    }

    /**
     * Static rendering of a card's printed text with an optional craft/relay and timing header. No
     * instance state, gained abilities or description modifiers are involved.
     */
    public String parseDescription(Card cardObject, boolean showHeader)
    {
        StringBuilder description = new StringBuilder();

        if (showHeader) appendCardHeader(description, cardObject);

        description.append(cardObject.getDescription());

        return this.parseDescription(description.toString());
    }

    /**
     * Sections are appended in this order: header, Resona first paragraph, craft marker,
     * copied-name box, accessory abilities of cards underneath, gained non-Life-Burst abilities,
     * then the modified card text. Gained Life Burst abilities are kept apart in descriptionEnd
     * and appended only after the whole text, at the top nesting level.
     */
    public String parseDescription(CardIndex cardIndex, boolean showHeader)
    {
        StringBuilder description = new StringBuilder();

        Card cardObject = cardIndex.getCardReference();

        if (showHeader)
            appendCardHeader(description, cardObject);

        // For Resona cards, the first paragraph up to and including the first "\n\n" is copied
        // here. That places it right after the timing header, ahead of every added box. The same
        // paragraph is cut from the card text further down so it is not shown twice.
        if (cardObject.getType().matches(CardConst.CardType.RESONA))
            description.append(cardObject.getDescription(), 0, cardObject.getDescription().indexOf("\n\n") + 2);

        // An instance in state 8 gets the craft marker even when the card itself is not flagged as
        // craft. That marker renders as bold bracketed text through "[[" and "]]".
        if (cardIndex.getIndexedInstance().isState(8) && !cardObject.isCraft())
            description.append("[[CRAFT]]\n\n");

        // Display card name copied from
        if (cardIndex.getIndexedInstance().getOriginalImageSet() != null)
            description.append("@=|=`").append(CardLoader.getCardByImageSet(cardIndex.getIndexedInstance().getOriginalImageSet()).getName()).append("`]@@@@@");

        // Accessory abilities are shown only for a SIGNI on the field, because only then is there
        // a zone stack to walk.
        if (cardIndex.isSIGNIOnField())
        {
            Zone zone = cardIndex.getZoneByLocation();

            // Iterate cards under this SIGNI card
            for (int i = zone.getTotalCards() - 2; i >= 0; i--)
            {
                // The loop starts at getTotalCards() - 2, which skips the last entry of the zone
                // list, and walks down to index 0. Cards under this one are therefore visited from
                // the nearest to the bottom.
                CardIndex cardIndexUnder = zone.getZoneCardList().get(i).getCardIndex();

                // Only cards attached as accessories contribute. Cards under this one with any
                // other under-type are skipped.
                if (cardIndexUnder.getUnderType() == GameConst.CardUnderType.ATTACHED_ACCESSORY)
                {
                    for (int j = 0; j < cardIndexUnder.getIndexedInstance().getAbilityList().size(); j++)
                    {
                        Ability ability = cardIndexUnder.getIndexedInstance().getAbilityList().get(j);

                        // An ability must be enabled, and its active-under flags must include the
                        // attached-accessory bit. Other abilities of the accessory card stay
                        // hidden here.
                        if (!ability.isDisabled() && (ability.getActiveUnderFlags() & GameConst.CardUnderType.ATTACHED_ACCESSORY.getFlags()) != 0)
                        {
                            // Check if ability should be muted
                            if (ability.isMuted())
                                description.append("@!");

                            // "@*" opens the outer box and "|*" opens its bold name tab. The
                            // backtick-quoted name is emitted raw, "]@" ends the bold, and "@@"
                            // closes the tab. After the full description, the final "@@" closes
                            // the outer box. A muted ability wraps this whole box in "@!" ...
                            // "@@".
                            description.append("@*|*").append(LanguageParser.getString("CARD_TEXT_ABILITY_ACCESSORY")).append(" ").append("`").
                                        append(ability.getSourceCardIndex().getCardReference().getName()).append("`]@@@").
                                        append(getFullAbilityDescription(ability)).
                                        append("@@");

                            // End muted
                            if (ability.isMuted())
                                description.append("@@");
                        }
                   }
                }
            }
        }

        // Collects gained Life Burst abilities so they render after the card text instead of
        // between the gained abilities.
        StringBuilder descriptionEnd = new StringBuilder();

        for (int i = 0; i < cardIndex.getIndexedInstance().getAbilityList().size(); i++)
        {
            Ability ability = cardIndex.getIndexedInstance().getAbilityList().get(i);

            Ability sourceAttachAbility = ability.getSourceAttachAbility();

            // Only abilities that were attached from some source ability (gained abilities) and
            // are not disabled are listed here. The card's own abilities appear through its
            // printed text.
            if (sourceAttachAbility != null && !ability.isDisabled())
            {
                // Use descriptionEnd for Life Burst abilities
                StringBuilder desc = !(ability instanceof LifeBurstAbility) ? description : descriptionEnd;

                // Each Life Burst entry in the end buffer starts with one extra "@@" closing tag.
                if (ability instanceof LifeBurstAbility)
                    desc.append("@@");

                // Check if ability should be muted
                if (ability.isMuted())
                    desc.append("@!");

                // Resolves the text through the attach source, a stock ability, or the nested
                // description of the nearest ancestor that has one.
                String abilityDescription = getAbilityDescription(ability);

                // With an empty description, the header and body are skipped. A muted ability
                // still gets its "@!" and "@@" pair, which renders as an empty muted div.
                if (!abilityDescription.isEmpty())
                {
                    // The header leaves the outer "@+" or "@-" box open, and the "@@" appended
                    // after the description closes it.
                    appendCardAttachedAbilityHeader(desc, cardIndex, sourceAttachAbility);
                    desc.append(abilityDescription);
                    desc.append("@@");
                }

                // End muted
                if (ability.isMuted())
                    desc.append("@@");
            }
        }

        String cardDescription = cardObject.getDescription();

        // Drops the paragraph already copied into the header part. For "A\n\nB", indexOf returns
        // 1, so the substring starts at 3 and leaves "B".
        if (cardObject.getType().matches(CardConst.CardType.RESONA))
            // Trim initial line for Resona cards since it's already appended as a header
            cardDescription = cardDescription.substring(cardDescription.indexOf("\n\n") + 2);

        // Modifiers run in list order, and each receives the previous one's output. A null list
        // skips this step.
        List<DescriptionModifier> listModifiers = cardIndex.getIndexedInstance().getCardDescriptionModifiers();

        if (listModifiers != null)
            for (DescriptionModifier descriptionModifier : listModifiers)
                cardDescription = descriptionModifier.processModifier(cardIndex, cardDescription);

        // Runs only when the text has a bond block and the instance currently lacks an active
        // bond.
        if (cardDescription.contains("~{") && !cardIndex.getIndexedInstance().hasActiveBond())
            cardDescription = DESCRIPTION_MODIFIER_UNBONDED.processModifier(cardIndex, cardDescription);

        // Any single ability with an unfulfilled recollect condition is enough to trigger the
        // modifier on the whole card text.
        if (cardDescription.contains("&E") && cardIndex.getIndexedInstance().getAbilityList().stream().anyMatch((s) -> s.hasRecollect() && !s.isRecollectFulfilled()))
            cardDescription = DESCRIPTION_MODIFIER_UNFULFILLED_RECOLLECT.processModifier(cardIndex, cardDescription);

        description.append(cardDescription);

        // This first parse is the result when there is no Life Burst text. Otherwise it is used
        // only to count open and closed divs, and the final markup is parsed again.
        String descriptionFinal = this.parseDescription(description.toString());
        // StringBuilder.isEmpty() is a Java 15+ method, so this code needs that level or newer.
        if (descriptionEnd.isEmpty())
            return descriptionFinal;

        // Every "@@" or "@0" in the markup becomes one "</div>". This subtracts those closings
        // from the "<div" openings.
        int unclosedTags = Math.max(0, countOccurrences(descriptionFinal, "<div") - countOccurrences(descriptionFinal, "</div>"));

        // The Life Burst block is appended after the whole card text, preceded by one extra "@@"
        // per unclosed opening tag, and everything is parsed again.
        return this.parseDescription(description + "@@".repeat(unclosedTags) + descriptionEnd);
    }

    /**
     * Counts non-overlapping matches by jumping past each hit. For example, "@@@" contains "@@"
     * once, and "@@@@" contains it twice.
     */
    public static int countOccurrences(String str, String sub)
    {
        int count = 0, idx = 0;
        while ((idx = str.indexOf(sub, idx)) != -1)
        {
            count++;
            idx += sub.length();
        }
        return count;
    }

    /**
     * Three routes decide the text. An ability without an attach source gets its full description.
     * A gained ability without a stock ability gets the nested text of its attach chain. Otherwise
     * the stock ability supplies the text.
     */
    public static String getAbilityDescription(Ability ability)
    {
        if (ability.getSourceAttachAbility() == null)
        {
            return getFullAbilityDescription(ability);
        }
        else
        {
            if (ability.getSourceStockAbility() == null)
                return getNestedAbilityDescription(ability);
            else
                return ability.getSourceStockAbility().getAbilityDescription();
        }
    }

    /**
     * Looks up the source card instance's description list, which assignCardAbilityDescriptions
     * fills. When the source instance is null, a localized private placeholder wrapped in escaped
     * angle brackets is returned. An empty list yields "".
     */
    private static String getFullAbilityDescription(Ability ability)
    {
        if (ability.getSourceStockAbility() == null)
        {
            if (ability.getSourceCardIndex().getIndexedInstance() == null)
            {
                // Original card source is unknown
                return "&lt;" + LanguageParser.getString("CARD_TEXT_ABILITY_GAINED_PRIVATE") + "&gt;";
            }
            else
            {
                List<String> listAbilityDescriptions = ability.getSourceCardIndex().getIndexedInstance().getAbilityDescriptionsList();

                if (listAbilityDescriptions.isEmpty())
                    return "";

                // The ability id is clamped to the last list entry. Id 5 with three stored
                // descriptions reads index 2, and id 1 reads index 1.
                String description = listAbilityDescriptions.get(Math.min(ability.getAbilityId(), listAbilityDescriptions.size() - 1));

                // Descriptions attached through a player role are returned unmodified
                if (ability.getSourceAttachPlayerRole() != null)
                    return description;

                // Applies only the EnerCost modifiers of the source card and the recollect marker
                // rule, not the full modifier chain used for card text.
                return getModifiedAbilityDescription(ability, description);
            }
        }

        // Stock abilities supply their own description and skip every modifier.
        return ability.getSourceStockAbility().getAbilityDescription();
    }

    /**
     * Resolves the text of an ability gained through another gained ability. It uses the nearest
     * ancestor in the attach chain that actually stores nested descriptions.
     */
    private static String getNestedAbilityDescription(Ability ability)
    {
        Ability sourceAttachAbility = ability.getSourceAttachAbility();

        // Walks up getSourceAttachAbility links past ancestors with zero nested descriptions. It
        // stops at the first one that has any, or at null.
        while (sourceAttachAbility != null && sourceAttachAbility.getTotalNestedAbilityDescriptions() == 0)
            sourceAttachAbility = sourceAttachAbility.getSourceAttachAbility();

        // When no ancestor has nested text, the full description of the immediate attach source is
        // used instead, without dynamic values.
        if (sourceAttachAbility == null)
            return getFullAbilityDescription(ability.getSourceAttachAbility());
        else
        {
            // The ability's nested offset picks which nested entry of that ancestor applies.
            String description = sourceAttachAbility.getNestedAbilityDescription(ability.getNestedDescriptionOffset());
            description = getDynamicAbilityDescription(ability, description);

            return getModifiedAbilityDescription(ability, description);
        }
    }

    /**
     * Fills the first "{{default$format}}" holder with a computed value. Example: with "Gets
     * {{3$%1 cards}}" and a handler result of "5", the output is "Gets {{5 cards}}". Without a
     * handler, the text is returned unchanged.
     */
    public static String getDynamicAbilityDescription(Ability ability, String originalDescription)
    {
        if (ability.getDynamicAbilityDescriptionHandler() == null)
            return originalDescription;
        else
        {
            // Set default TargetFilter sources before computing the dynamic value
            TargetFilter.setDefaultSources(ability.getSourceCardIndex(), ability);

            String dynamicDescription;

            // Don't let non-implemented descriptions cause a fatal crash
            try
            {
                dynamicDescription = ability.getDynamicAbilityDescriptionHandler().getDescription();
            }
            catch (NullPointerException ex)
            {
                // A handler that throws NullPointerException leaves the holder as written. The
                // parser then shows its default part and hides the part after "$".
                return originalDescription;
            }

            // Only the first "{{" and the first "}}" are used. Further holders in the same text
            // are left as written.
            int tokenStart = originalDescription.indexOf("{{");
            int tokenEnd = originalDescription.indexOf("}}");
            if (tokenStart != -1 && tokenEnd != -1)
            {
                String dynamicString = originalDescription.substring(tokenStart + 2, tokenEnd);
                int tokenFormat = dynamicString.indexOf("$");

                // A holder without "$" has no format and stays as written.
                if (tokenFormat != -1)
                {
                    String formattedString = dynamicString.substring(tokenFormat + 1).replace("%1", dynamicDescription);
                    // The rebuilt holder keeps "{{" and "}}" but drops the default and the "$".
                    // parseDescription therefore prints the formatted value instead of skipping
                    // it.
                    return originalDescription.substring(0, tokenStart + 2) + formattedString + originalDescription.substring(tokenEnd);
                }
            }

            return originalDescription;
        }
    }

    /**
     * Uses the source card's modifier list but runs only EnerCost modifiers, in list order, and
     * then the recollect rule if this specific ability is unfulfilled.
     */
    private static String getModifiedAbilityDescription(Ability ability, String description)
    {
        List<DescriptionModifier> listModifiers = ability.getSourceCardIndex().getIndexedInstance().getCardDescriptionModifiers();

        if (listModifiers != null)
            for (DescriptionModifier descriptionModifier : listModifiers)
                // Only EnerCost modifiers apply to ability descriptions
                if (descriptionModifier instanceof EnerCostDescriptionModifier)
                    description = descriptionModifier.processModifier(ability.getSourceCardIndex(), description);

        if (description.contains("&E") && ability.hasRecollect() && !ability.isRecollectFulfilled())
            description = DESCRIPTION_MODIFIER_UNFULFILLED_RECOLLECT.processModifier(ability.getSourceCardIndex(), description);

        return description;
    }

    /**
     * Splits the card's printed text into one stored description per ability index, using
     * ability-start markers as boundaries. Nested blocks "@>" ... "@@" stay with their parent
     * index and also go into that ability's nested list. Entries are appended in ascending index
     * order as the scan advances.
     */
    public static void assignCardAbilityDescriptions(CardIndex cardIndex)
    {
        CardConst.CardType cardType = cardIndex.getCardReference().getType().getPrimaryValue();
        String description = cardIndex.getCardReference().getDescription();
        StringBuilder abilityDescription = new StringBuilder();
        // Spell, arts and piece cards start at index 0, so text before the first marker becomes
        // ability 0. Other types start at -1, so leading text is discarded until the first ability
        // marker raises the index to 0.
        int currentAbilityIndex = (cardType == CardConst.CardType.SPELL || cardType == CardConst.CardType.ARTS || cardType == CardConst.CardType.PIECE ? 0 : -1);
        // True between "@>" and the next "@@". While it is set, markers do not advance the ability
        // index.
        boolean isNested = false;

        for (int i = 0; i < description.length(); i++)
        {
            // '\0' stands in for the neighbor of the first and last character, so edge characters
            // never match a two-character marker.
            char prevChar = (i == 0 ? '\0' : description.charAt(i - 1));
            char currentChar = description.charAt(i);
            char nextChar = (i == description.length() - 1 ? '\0' : description.charAt(i + 1));

            if (currentChar == '@')
            {
                // "@>" begins a nested block. The text gathered so far is stored as a plain entry
                // first, unless a nested block is already running, in which case consecutive
                // nested blocks share the buffer.
                if (nextChar == '>')
                {
                    // Only add entire ability description if not nesting already, otherwise concatenate nested abilities under common description
                    if (!isNested)
                    {
                        addAbilityDescription(cardIndex, currentAbilityIndex, abilityDescription.toString(), false);
                        abilityDescription = new StringBuilder();
                    }

                    isNested = true;
                    // Skips the '>' so neither marker character is stored in the description.
                    i++;

                    continue;
                }
                else if (nextChar == '@' && prevChar != '~')
                {
                    // "@@" closes a block, but not when preceded by '~'. That keeps the "~@" guard
                    // marker followed by "@" from being read as a block end. Both characters are
                    // skipped, so the stored text never contains this closing pair.
                    addAbilityDescription(cardIndex, currentAbilityIndex, abilityDescription.toString(), isNested);
                    abilityDescription = new StringBuilder();
                    isNested = false;
                    i++;

                    continue;
                }
            }

            // A marker starts a new ability when '@', '+', '^' or '|' is followed by E, A, U, C or
            // L and is not preceded by a space or one of three listed characters. A '|' right
            // after '@' is the underline opener and does not count. The guard, "=H", Life Burst,
            // trap and bond markers start one unconditionally.
            boolean isSpecialSequence =
                    (prevChar != ' ' && prevChar != '\u306e' && prevChar != '\u7684' && prevChar != '\u4e48' && (currentChar == '@' || currentChar == '+' || (prevChar != '@' && currentChar == '|' || currentChar == '^')) && (nextChar == 'E' || nextChar == 'A' || nextChar == 'U' || nextChar == 'C' || nextChar == 'L')) ||
                    (currentChar == '~' && nextChar == '@') || (currentChar == '=' && nextChar == 'H') ||
                    (currentChar == '~' && (nextChar == '#' || nextChar == '!' || nextChar == '{'));

            if (isSpecialSequence)
            {
                // The marker character itself is appended after this flush, so it becomes the
                // first character of the new entry.
                addAbilityDescription(cardIndex, currentAbilityIndex, abilityDescription.toString(), isNested);
                abilityDescription = new StringBuilder();

                // Inside a nested block, the index stays put, so nested abilities attach to the
                // parent ability.
                if (!isNested)
                    currentAbilityIndex++;
            }

            // While the index is still -1, characters are dropped instead of buffered.
            if (currentAbilityIndex != -1)
                abilityDescription.append(currentChar);
        }
        // Flushes whatever follows the last marker. Empty text is ignored by
        // addAbilityDescription.
        addAbilityDescription(cardIndex, currentAbilityIndex, abilityDescription.toString(), isNested);
    }

    /**
     * Stores one piece of text for an ability index on the instance. Negative indexes and empty
     * text are ignored. A nested piece requires that an entry already exist at abilityIndex.
     */
    private static void addAbilityDescription(CardIndex cardIndex, int abilityIndex, String description, boolean isNested)
    {
        if (abilityIndex < 0 || description.isEmpty())
            return;

        if (!isNested)
        {
            // An index beyond the ability list yields null, which takes the append path.
            Ability ability = cardIndex.getIndexedInstance().getAbilityList().size() > abilityIndex ? cardIndex.getIndexedInstance().getAbilityList().get(abilityIndex) : null;

            // add() appends at the end, so the list position matches abilityIndex only because
            // calls arrive in ascending index order.
            if (ability == null || ability.getTotalNestedAbilityDescriptions() == 0)
                // Add index-driven ability description
                cardIndex.getIndexedInstance().getAbilityDescriptionsList().add(description);
            else
            {
                // Match with nested index-driven ability description
                String oldDescription = cardIndex.getIndexedInstance().getAbilityDescriptionsList().get(abilityIndex);
                // Text that follows a nested block is joined to the existing entry for the same
                // ability. A "@@" separator is inserted unless the new text contains "@#".
                cardIndex.getIndexedInstance().getAbilityDescriptionsList().set(abilityIndex, oldDescription + (description.contains("@#") ? "" : "@@") + description);
            }

            // Writes each stored entry to standard output.
            System.out.println("* ABILITY(" + abilityIndex + "): " + description);
        }
        else
        {
            // Add nested ability description to current parent ability description
            String oldDescription = cardIndex.getIndexedInstance().getAbilityDescriptionsList().get(abilityIndex);
            // The parent entry receives the nested text wrapped in "@>" ... "@@", so rendering the
            // full entry shows it as an indented block.
            cardIndex.getIndexedInstance().getAbilityDescriptionsList().set(abilityIndex, oldDescription + "@>" + description + "@@");
            // "@#" is removed only from the copy stored as a nested description. The parent entry
            // keeps it.
            description = description.replace("@#", "");

            // Add description to parent ability
            Ability ability = cardIndex.getIndexedInstance().getAbilityList().get(abilityIndex);
            // The nested count added here is what getNestedAbilityDescription later checks when
            // walking attach chains.
            ability.addNestedAbilityDescription(description);

            System.out.println("* NESTED(" + abilityIndex + ":" + ability.getTotalNestedAbilityDescriptions() + "): " + description);
        }
    }

    /**
     * Opens a gained-ability box. It is green ("@+|+") when this card's current owner equals the
     * source card's owner, and red ("@-|-") otherwise, including when the source is null. The tab
     * names the source card, or shows a localized self or private placeholder. After "`]@@@", the
     * outer box remains open for the caller to close.
     */
    public static void appendCardAttachedAbilityHeader(StringBuilder description, CardIndex cardIndex, Ability sourceAttachAbility)
    {
        description.append(sourceAttachAbility.getSourceCardIndex() != null && cardIndex.getCurrentOwnerSafe() == sourceAttachAbility.getSourceCardIndex().getCurrentOwnerSafe() ? "@+|+" : "@-|-").
                    append(LanguageParser.getString("CARD_TEXT_ABILITY_GAINED_BY")).append(" ").append("`").
                    append(cardIndex != sourceAttachAbility.getSourceCardIndex() ? (sourceAttachAbility.getSourceCardIndex() == null || sourceAttachAbility.getSourceCardIndex().getCardReference() == null ? "&lt;" + LanguageParser.getString("CARD_TEXT_ABILITY_GAINED_PRIVATE") + "&gt;" : sourceAttachAbility.getSourceCardIndex().getCardReference().getName()) : "&lt;" + LanguageParser.getString("CARD_TEXT_ABILITY_GAINED_SELF") + "&gt;").append("`]@@@");
    }

    /**
     * Craft takes precedence over relay when both flag bits are set. Each timing bit set in the
     * use timing adds one "=M", "=A" or "=S" line, and a value of 0 adds no timing lines at all.
     */
    private void appendCardHeader(StringBuilder description, Card cardObject)
    {
        // Display card craft/relay status
        if ((cardObject.getCardFlags() & 8) != 0)
            description.append("[[CRAFT]]\n\n");
        else
        if ((cardObject.getCardFlags() & 0x10) != 0)
            description.append("[[RELAY]]\n\n");

        // Display card timings
        int useTiming = cardObject.getUseTiming();
        // For Resona cards, "=P" comes first so the play condition oval heads the timing lines and
        // the Resona paragraph appended next.
        if (useTiming != 0)
        {
            // Append initial marker for Resona header concatenation
            if (cardObject.getType().matches(CardConst.CardType.RESONA))
                description.append("=P\n");

            // Append card timings
            if ((useTiming & 1) != 0)
                description.append("=M\n"); // Main timing
            if ((useTiming & 2) != 0)
                description.append("=A\n"); // Attack timing
            if ((useTiming & 4) != 0)
                description.append("=S\n"); // Spell Cut-In timing

            // These types get one extra blank line between the timing block and the card text.
            if (cardObject.getType().matches(CardConst.CardType.ARTS, CardConst.CardType.KEY, CardConst.CardType.LRIG_ASSIST, CardConst.CardType.PIECE))
                description.append("\n");
        }
    }

    /**
     * Single-pass scanner. A single-character switch handles newlines, quotes, backticks and
     * dynamic-holder state. Unless that switch continued the loop, a two-character switch then
     * expands markup codes. Null input returns just the header.
     */
    public String parseDescription(String description)
    {
        StringBuilder parsedDescription = new StringBuilder(this.header);

        if (description == null)
            return parsedDescription.toString();

        int i;
        char c1, c2;

        // inQuotes is backtick raw mode. inDoubleQuotes tracks double quotes, which stay visible and
        // wrap their content in italics.
        boolean inQuotes = false;
        // Each '"' flips this flag and emits an opening or closing italic tag next to a visible
        // quote.
        boolean inDoubleQuotes = false;
        // Set by "{{" and cleared by "}}". Only inside it does a '$' start the hidden format part.
        boolean inDynamicText = false;
        // While set, characters are dropped until the next '}'. The "$format" tail of a holder is
        // therefore never shown.
        boolean inDynamicTextFormat = false;

        int len = description.length();
        for (i = 0; i < len; i++)
        {
            c1 = description.charAt(i);

            // This switch runs before the backtick check. Newlines and double quotes are
            // converted, and holder state changes, even inside backtick-quoted names.
            switch (c1)
            {
                // New line
                case '\n':
                    parsedDescription.append("<br>");
                    continue;
                // Quotation mark
                case '\"':
                    inDoubleQuotes = !inDoubleQuotes;
                    parsedDescription.append(inDoubleQuotes ? "\"<i>" : "</i>\"");
                    continue;
                // Dynamic text holder
                case '$':
                        // Outside a dynamic holder, '$' just falls through to the pair switch,
                        // where "$$", "$T", "$G" and "$W" are handled.
                        if (inDynamicText)
                            inDynamicTextFormat = true;
                        break;
                // Card text quote
                case '`':
                    // The backtick itself is never output. Between a pair of backticks, characters
                    // are copied raw, so markup-like characters in card names stay literal.
                    inQuotes = !inQuotes;
                    continue;
                // Dynamic text format holder
                case '}':
                    // The flag is cleared but the '}' is still processed. The "}}" that ends the
                    // holder therefore reaches the pair switch and closes it.
                    if (inDynamicTextFormat)
                        inDynamicTextFormat = false;
                    break;
            }

            // Ignore formatting inside quotations
            if (inQuotes)
            {
                parsedDescription.append(c1);
                continue;
            }

            // Hidden format characters are skipped here, after the quote check.
            if (inDynamicTextFormat)
                continue;

            // The last character has no partner and is appended as is.
            if (i + 1 != len)
            {
                c2 = description.charAt(i + 1);

                // A matched code consumes both characters through i++. The default branch appends
                // only c1, so c2 is examined again as the start of the next pair. For example,
                // "x@@" emits 'x', then treats "@@" as a closing tag.
                switch (String.valueOf(c1).concat(String.valueOf(c2)))
                {
                    // Bold start marker
                    case "[[":
                        // Bracket characters come from language strings, so the glyphs depend on
                        // the active language.
                        parsedDescription.append("<b>" + LanguageParser.getString("CARD_INFO_BRACKET_1L"));
                        i++;
                        break;
                    // Bold end marker
                    case "]]":
                        parsedDescription.append(LanguageParser.getString("CARD_INFO_BRACKET_1R") + "</b>");
                        i++;
                        break;
                    // "<<" and ">>" become escaped angle brackets in bold. Card text cannot carry
                    // raw HTML angle brackets through these codes.
                    case "<<":
                        parsedDescription.append("<b>&lt;");
                        i++;
                        break;
                    case ">>":
                        parsedDescription.append("&gt;</b>");
                        i++;
                        break;
                    // Dynamic text holder start
                    case "{{":
                        // Marks the holder start and prints nothing. The default text that follows
                        // is shown until a '$' switches to hidden format mode.
                        inDynamicText = true;
                        i++;
                        break;
                    // Dynamic text holder close
                    case "}}":
                        inDynamicText = false;
                        i++;
                        break;
                    // Parentheses start
                    case "((":
                        parsedDescription.append("<i>(");
                        i++;
                        break;
                    // Parentheses end
                    case "))":
                        parsedDescription.append(")</i>");
                        i++;
                        break;
                    // Underline start
                    case "@|":
                        parsedDescription.append("<u>");
                        i++;
                        break;
                    // Underline end
                    case "|@":
                        parsedDescription.append("</u>");
                        i++;
                        break;
                    // Bold start
                    case "@[":
                        parsedDescription.append("<b>");
                        i++;
                        break;
                    // Bold end
                    case "]@":
                        parsedDescription.append("</b>");
                        i++;
                        break;
                    // Italics/reminder start
                    case "@(":
                        parsedDescription.append("<i>");
                        i++;
                        break;
                    // Italics/reminder end
                    case ")@":
                        parsedDescription.append("</i>");
                        i++;
                        break;
                    // Clear text formatting
                    case "@@":
                    // Both codes close exactly one div. They pair with every div-opening code,
                    // such as "@!", "@?", "@R", "@G", "@>", "@#", "@+", "@*", "@-", "@=", the "|"
                    // name tabs and the "~#", "~!" and "~{" blocks.
                    case "@0":
                        parsedDescription.append("</div>");
                        i++;
                        break;
                    // Muted text start
                    case "@!":
                        // Opens a gray, faded block used for muted abilities. A later "@@" must
                        // close it.
                        parsedDescription.append("<div style=\"filter: grayscale(75%) opacity(30%);\">");
                        i++;
                        break;
                    // Semi-disabled text start
                    case "@?":
                        // Same kind of faded block as "@!", with lighter filters.
                        parsedDescription.append("<div style=\"filter: grayscale(25%) opacity(50%);\">");
                        i++;
                        break;
                    // Colored texts
                    case "@R":
                        parsedDescription.append("<div style=\"display: inline-block; background: red;\">");
                        i++;
                        break;
                    case "@G":
                        parsedDescription.append("<div style=\"display: inline-block; background: lightgreen;\">");
                        i++;
                        break;
                    // Nested ability descriptions
                    case "@>":
                        // Opens an indented block with a grey left border. It uses the nested
                        // background only when one was given to the constructor.
                        parsedDescription.append("<div style=\"");

                        if (this.colorBackgroundNested != null)
                            parsedDescription.append("background: ").append(this.colorBackgroundNested).append("; ");

                        parsedDescription.append("border-left: 4px grey solid; padding: 3px 0 3px 5px; margin: 5px 0 5px 0;\">");

                        i++;
                        break;
                    // Opens an inline span in the nested text color. Its closing "@@" comes from
                    // the surrounding markup.
                    case "@#":
                        parsedDescription.append("<div style=\"display: inline-block; color: ").append(this.colorTextNested).append("\">");
                        i++;
                        break;
                    // Player attached abilities
                    case "@+":
                        // "@+" marks an own-side gained ability, "@-" an opponent one, "@*" an
                        // accessory ability with a dashed border, and "@=" the copied-name box.
                        // Each opens an outer box that stays open until a later "@@".
                        parsedDescription.append(parseAttachedAbility("c9f2d1", "24983c"));
                        i++;
                        break;
                    case "@*":
                        parsedDescription.append(parseAttachedAbility("234e35", "d0eedd", "dashed", "d0eedd"));
                        i++;
                        break;
                    case "|+":
                        // Name tabs open a div and a bold tag. The following "]@" closes the bold,
                        // and "@@" closes the tab.
                        parsedDescription.append(parseAttachedAbilityName("c9f2d1", "24983c"));
                        i++;
                        break;
                    case "|*":
                        parsedDescription.append(parseAttachedAbilityName("234e35", "d0eedd"));
                        i++;
                        break;
                    // Opponent attached abilities
                    case "@-":
                        parsedDescription.append(parseAttachedAbility("fdf2f2", "cf2221"));
                        i++;
                        break;
                    case "|-":
                        parsedDescription.append(parseAttachedAbilityName("fdf2f2", "cf2221"));
                        i++;
                        break;
                    case "@=":
                        parsedDescription.append(parseAttachedAbility("e2e2e2", "6b6b6b"));
                        i++;
                        break;
                    case "|=":
                        parsedDescription.append(parseAttachedAbilityName("e2e2e2", "6b6b6b"));
                        i++;
                        break;
                    // Minus sign
                    case "--":
                        // Writes a true minus sign. formatNumber relies on this by turning "-"
                        // into "--".
                        parsedDescription.append("\u2212");
                        i++;
                        break;
                    // Dissona
                    case "#S":
                        parsedDescription.append(parseIcon("dissona", 20));
                        i++;
                        break;
                    // Heaven icon
                    case "#H":
                        parsedDescription.append(parseIcon("heaven", 20));
                        i++;
                        break;
                    // Coin icon
                    case "#C":
                        // An optional '0' right after "#C" picks the "coin0" icon and consumes
                        // three characters in total.
                        i++;

                        // Check for icon modifiers
                        boolean isZeroIcon = ((i + 1 != len) && description.charAt(i + 1) == '0');
                        parsedDescription.append(parseIcon("coin" + (isZeroIcon ? "0" : "")));

                        if (isZeroIcon) i++;
                        break;
                    // Down icon
                    case "#D":
                        parsedDescription.append(parseIcon("down"));
                        i++;
                        break;
                    // Trap icon
                    case "#!":
                        parsedDescription.append(parseIcon("trap"));
                        i++;
                        break;
                    // Layer/Lifeburst icons
                    case "#L":
                        parsedDescription.append(parseIcon("layer"));
                        i++;
                        break;
                    case "##":
                        parsedDescription.append(parseIcon("lifeburst"));
                        i++;
                        break;
                    // Guard icon
                    case "#G":
                        parsedDescription.append(parseIcon("guard", 20));
                        i++;
                        break;
                    // Usage timing markers
                    case "-A":
                        // "-A", "-M" and "-S" draw small inline timing labels. "=A", "=M" and "=S"
                        // draw the wide arrow-shaped header form.
                        parsedDescription.append(parseUseTiming(false, LanguageParser.getString("CARD_TEXT_TIMING_ATTACK")));
                        i++;
                        break;
                    case "-M":
                        parsedDescription.append(parseUseTiming(false, LanguageParser.getString("CARD_TEXT_TIMING_MAIN")));
                        i++;
                        break;
                    case "-S":
                        parsedDescription.append(parseUseTiming(false, LanguageParser.getString("CARD_TEXT_TIMING_SPELLCUTIN")));
                        i++;
                        break;
                    // Ability type markers
                    case "@C":
                        // Each ability type has a fixed color. The "+", "|", "^" and "{" variants
                        // reuse those colors and add a cross icon, a fixed character, a team icon
                        // or a bond icon before the label.
                        parsedDescription.append(parseLeadArrow("cf2221", LanguageParser.getString("CARD_TEXT_CONST"), "fff"));
                        i++;
                        break;
                    case "@U":
                        parsedDescription.append(parseLeadArrow("e1b622", LanguageParser.getString("CARD_TEXT_AUTO"), "fff"));
                        i++;
                        break;
                    case "@E":
                        parsedDescription.append(parseLeadArrow("2254a2", LanguageParser.getString("CARD_TEXT_ENTER"), "fff"));
                        i++;
                        break;
                    case "@A":
                        parsedDescription.append(parseLeadArrow("24983c", LanguageParser.getString("CARD_TEXT_ACTION"), "fff"));
                        i++;
                        break;
                    // Ability type markers with prefix icons
                    case "+C":
                        parsedDescription.append(parseLeadArrow("cf2221", LanguageParser.getString("CARD_TEXT_CONST"), "fff", parseSVGIcon(getSVGIconCross())));
                        i++;
                        break;
                    case "+U":
                        parsedDescription.append(parseLeadArrow("e1b622", LanguageParser.getString("CARD_TEXT_AUTO"), "fff", parseSVGIcon(getSVGIconCross())));
                        i++;
                        break;
                    case "+E":
                        parsedDescription.append(parseLeadArrow("2254a2", LanguageParser.getString("CARD_TEXT_ENTER"), "fff", parseSVGIcon(getSVGIconCross())));
                        i++;
                        break;
                    case "+A":
                        parsedDescription.append(parseLeadArrow("24983c", LanguageParser.getString("CARD_TEXT_ACTION"), "fff", parseSVGIcon(getSVGIconCross())));
                        i++;
                        break;
                    case "|C":
                        parsedDescription.append(parseLeadArrow("cf2221", LanguageParser.getString("CARD_TEXT_CONST"), "fff", "\u2707"));
                        i++;
                        break;
                    case "|U":
                        parsedDescription.append(parseLeadArrow("e1b622", LanguageParser.getString("CARD_TEXT_AUTO"), "fff", "\u2707"));
                        i++;
                        break;
                    case "|E":
                        parsedDescription.append(parseLeadArrow("2254a2", LanguageParser.getString("CARD_TEXT_ENTER"), "fff", "\u2707"));
                        i++;
                        break;
                    case "|A":
                        parsedDescription.append(parseLeadArrow("24983c", LanguageParser.getString("CARD_TEXT_ACTION"), "fff", "\u2707"));
                        i++;
                        break;
                    case "^C":
                        parsedDescription.append(parseLeadArrow("cf2221", LanguageParser.getString("CARD_TEXT_CONST"), "fff", parseSVGIcon(getSVGIconTeam())));
                        i++;
                        break;
                    case "^U":
                        parsedDescription.append(parseLeadArrow("e1b622", LanguageParser.getString("CARD_TEXT_AUTO"), "fff", parseSVGIcon(getSVGIconTeam())));
                        i++;
                        break;
                    case "^E":
                        parsedDescription.append(parseLeadArrow("2254a2", LanguageParser.getString("CARD_TEXT_ENTER"), "fff", parseSVGIcon(getSVGIconTeam())));
                        i++;
                        break;
                    case "^A":
                        parsedDescription.append(parseLeadArrow("24983c", LanguageParser.getString("CARD_TEXT_ACTION"), "fff", parseSVGIcon(getSVGIconTeam())));
                        i++;
                        break;
                    case "{C":
                        // The bond icon is drawn at 15 by 13 pixels, unlike the square sizes used
                        // by the other icons.
                        parsedDescription.append(parseLeadArrow("cf2221", LanguageParser.getString("CARD_TEXT_CONST"), "fff", parseIcon("bond", 15, 13)));
                        i++;
                        break;
                    case "{U":
                        parsedDescription.append(parseLeadArrow("e1b622", LanguageParser.getString("CARD_TEXT_AUTO"), "fff", parseIcon("bond", 15, 13)));
                        i++;
                        break;
                    case "{E":
                        parsedDescription.append(parseLeadArrow("2254a2", LanguageParser.getString("CARD_TEXT_ENTER"), "fff", parseIcon("bond", 15, 13)));
                        i++;
                        break;
                    case "{A":
                        parsedDescription.append(parseLeadArrow("24983c", LanguageParser.getString("CARD_TEXT_ACTION"), "fff", parseIcon("bond", 15, 13)));
                        i++;
                        break;
                    // Spell timing markers
                    case "=A":
                        parsedDescription.append(parseUseTiming(true, LanguageParser.getString("CARD_TEXT_TIMING_ATTACK")));
                        i++;
                        break;
                    case "=M":
                        parsedDescription.append(parseUseTiming(true, LanguageParser.getString("CARD_TEXT_TIMING_MAIN")));
                        i++;
                        break;
                    case "=S":
                        parsedDescription.append(parseUseTiming(true, LanguageParser.getString("CARD_TEXT_TIMING_SPELLCUTIN")));
                        i++;
                        break;
                    // LRIG ability descriptors/triggers
                    case "=C":
                        // The chain label uses a light background with black text, so it passes
                        // "000" as the text color.
                        parsedDescription.append(parseLeadArrow("fff37b", LanguageParser.getString("CARD_TEXT_CHAIN"), "000"));
                        i++;
                        break;
                    case "=X":
                        // "=X" and "~X" draw the same cross label with background and text colors
                        // swapped. "=L" and "~L" do the same for the layer label.
                        parsedDescription.append(parseCross("221816", "fff"));
                        i++;
                        break;
                    case "~X":
                        parsedDescription.append(parseCross("fff", "221816"));
                        i++;
                        break;
                    // "&R", "&A", "&B" and "&E" draw fixed composite labels with no parameters.
                    case "&R":
                        parsedDescription.append(parseRise());
                        i++;
                        break;
                    case "&A":
                        parsedDescription.append(parseAccessory());
                        i++;
                        break;
                    case "&B":
                        parsedDescription.append(parseBeat());
                        i++;
                        break;
                    case "&E":
                        parsedDescription.append(parseRecollect());
                        i++;
                        break;
                    case "=P":
                        // Condition codes all share parseLeadOval's dark oval and differ only in
                        // the localized label.
                        parsedDescription.append(parseLeadOval(LanguageParser.getString("CARD_TEXT_COND_PLAY")));
                        i++;
                        break;
                    case "=U":
                        parsedDescription.append(parseLeadOval(LanguageParser.getString("CARD_TEXT_COND_USE")));
                        i++;
                        break;
                    case "=G":
                        parsedDescription.append(parseLeadOval(LanguageParser.getString("CARD_TEXT_COND_GROW")));
                        i++;
                        break;
                    case "=R":
                        parsedDescription.append(parseLeadOval(LanguageParser.getString("CARD_TEXT_RISE")));
                        i++;
                        break;
                    case "=H":
                        parsedDescription.append(parseLeadOval(LanguageParser.getString("CARD_TEXT_HARMONY")));
                        i++;
                        break;
                    case "==":
                        // Draws an oval with a fixed run of four filler characters instead of a
                        // localized label.
                        parsedDescription.append(parseLeadOval("\u3000\u3000\u3000\u3000"));
                        i++;
                        break;
                    case "=I":
                        parsedDescription.append(parseRide());
                        i++;
                        break;
                    case "=L":
                        parsedDescription.append(parseLayer("221816", "fff"));
                        i++;
                        break;
                    case "~L":
                        parsedDescription.append(parseLayer("fff", "221816"));
                        i++;
                        break;
                    case "=D":
                        // The decorate label is set in italics inside the oval, followed by a
                        // fixed character.
                        parsedDescription.append(parseLeadOval("<i>" + LanguageParser.getString("CARD_TEXT_DECORATE") + " \u2726</i>"));
                        i++;
                        break;
                    case "=T":
                        // "=T" and "=E" share the gradient team badge and differ only in their
                        // label.
                        parsedDescription.append(parseTeam(LanguageParser.getString("CARD_TEXT_TEAM")));
                        i++;
                        break;
                    case "=E":
                        parsedDescription.append(parseTeam(LanguageParser.getString("CARD_TEXT_TEAM_DREAM")));
                        i++;
                        break;
                    // Token colors
                    case "%X":
                        i++;
                        // i now points at the color letter. parseColorToken returns 1 when it also
                        // used a trailing '0' or 'i', so "%R0" consumes three characters and "%R"
                        // consumes two.
                        i += parseColorToken("colorless", i, parsedDescription, description, len);
                        break;
                    case "%W":
                        i++;
                        i += parseColorToken("white", i, parsedDescription, description, len);
                        break;
                    case "%R":
                        i++;
                        i += parseColorToken("red", i, parsedDescription, description, len);
                        break;
                    case "%G":
                        i++;
                        i += parseColorToken("green", i, parsedDescription, description, len);
                        break;
                    case "%B":
                        i++;
                        i += parseColorToken("blue", i, parsedDescription, description, len);
                        break;
                    case "%K":
                        i++;
                        i += parseColorToken("black", i, parsedDescription, description, len);
                        break;
                    // Guard ability
                    case "~@":
                        // Emits a complete, already closed line with the guard icon and label in
                        // the nested text color.
                        parsedDescription.append("<div style=\"margin: 0 0 5px 0; color: ").append(this.colorTextNested).append(";\">").
                                          append(parseIcon("guard", 20)).append(" <b>").append(LanguageParser.getString("CARD_TEXT_GUARD")).append("</b></div>");
                        i++;
                        break;
                    // Lifeburst ability start
                    case "~#":
                        // Opens the dark Life Burst block with icon and label. The block stays
                        // open for the ability text, and a later "@@" has to close it.
                        parsedDescription.append("<div style=\"background: #221816; color: white; padding: 5px; margin: 5px 0 0 0;\">").append(parseIcon("lifeburst")).append(" <b>").
                                          append(LanguageParser.getString("CARD_TEXT_LIFEBURST")).append("</b> ");
                        i++;
                        break;
                    // Trap ability start
                    case "~!":
                        // Opens the trap block with icon and label, tinted by genericOpacity. It
                        // stays open like the Life Burst block.
                        parsedDescription.append("<div style=\"background: #c9e5f8" + this.genericOpacity + "; padding: 5px; margin: 5px 0 0 0;\">").append(parseIcon("trap")).
                                          append(" <b>").append(LanguageParser.getString("CARD_TEXT_TRAP")).append("</b> ");
                        i++;
                        break;
                    // Bond ability block start
                    case "~{":
                        // Opens the pink bond block without a label. The caller's text and a later
                        // "@@" fill and close it.
                        parsedDescription.append("<div style=\"" +
                                "background: #f7c6da" + this.genericOpacity + "; border: 1px solid #c31052; padding: 5px; margin: 5px 0 0 0;" +
                        "\">");
                        i++;
                        break;
                    // Dynamic descriptions
                    case "$$":
                        // Both '$' characters are consumed. If no digit follows, nothing is
                        // written for this code.
                        i++;
                        c2 = description.charAt(i + 1);
                        // The digit is raised by one before joining the entity. Example: "$$1"
                        // writes "&#10122;", and "$$8" writes "&#10129;". Other chars after "$$"
                        // are left for the next iteration.
                        if (c2 >= '1' && c2 <= '8')
                        {
                            c2++;
                            i++;
                            parsedDescription.append("&#1012").append(c2).append(";");
                        }
                        break;
                    // After "$T", a digit from 1 to 9 draws a numbered turn oval, 'O' an own-turn
                    // label and 'P' an opponent-turn label. Any other character leaves only "$T"
                    // consumed and writes nothing.
                    case "$T":
                        i++;
                        c2 = description.charAt(i + 1);
                        if (c2 >= '1' && c2 <= '9')
                        {
                            // Turn number
                            i++;
                            parsedDescription.append(parseNumberedOval(LanguageParser.getString("CARD_TEXT_TURN"), String.valueOf(c2), "000"));
                        }
                        else if (c2 == 'O')
                        {
                            // Own turn
                            i++;
                            parsedDescription.append(parsePlayerTurn(true, "0f65b3"));
                        }
                        else if (c2 == 'P')
                        {
                            // Opponent turn
                            i++;
                            parsedDescription.append(parsePlayerTurn(false, "cf2221"));
                        }
                        break;
                    // Only a digit from 1 to 9 after "$G" draws the numbered game oval. Otherwise,
                    // "$G" is consumed silently.
                    case "$G":
                        i++;
                        c2 = description.charAt(i + 1);
                        if (c2 >= '1' && c2 <= '9')
                        {
                            i++;
                            parsedDescription.append(parseNumberedOval(LanguageParser.getString("CARD_TEXT_GAME"), String.valueOf(c2), "cf2221"));
                        }
                        break;
                    case "$W":
                        // Wisdom counters
                        i++;
                        c2 = description.charAt(i + 1);
                        // Reads one digit from 1 to 9 and at most one more digit. "$W12" shows
                        // "=12", while "$W123" shows "=12" followed by a literal "3".
                        if (c2 >= '1' && c2 <= '9')
                        {
                            i++;
                            String sc = String.valueOf(c2);

                            if (i + 1 != len)
                            {
                                c2 = description.charAt(i + 1);

                                if (c2 >= '0' && c2 <= '9')
                                {
                                    i++;
                                    sc += c2;
                                }
                            }

                            parsedDescription.append(parseWisdom(true, sc));
                        }
                        else if (c2 == '0')
                        {
                            // Wisdom without a value
                            i++;
                            parsedDescription.append(parseWisdom(false, ""));
                        }
                        break;
                    // Unmatched pairs output only their first character. See the note on the pair
                    // switch.
                    default:
                        parsedDescription.append(c1);
                }
            }
            else
            {
                parsedDescription.append(c1);
            }
        }

        // The header's body tag is left unclosed.
        return parsedDescription.toString();
    }

    /**
     * Appends the color icon for a "%" code and reports how many extra characters it used. A
     * following '0' or 'i' becomes part of the icon name: "%G" with 'i' maps to "colors/greeni",
     * and 'i' with anything else maps to "colors/green". The return value is 1 when a suffix was
     * used and 0 otherwise.
     */
    private int parseColorToken(String colorName, int i, StringBuilder parsedDescription, String description, int len)
    {
        char iconMod = ((i + 1 != len) ? description.charAt(i + 1) : '\0');
        // Any character other than '0' or 'i' is treated as no modifier and is left for the next
        // iteration.
        iconMod = ((iconMod == '0' || iconMod == 'i') ? iconMod : '\0');

        parsedDescription.append(parseColorIcon(colorName, iconMod));
        return iconMod != '\0' ? 1 : 0;
    }

    /**
     * Builds an image tag from the path the shared image cache returns for the icon name,
     * vertically centered and at its natural size.
     */
    private static String parseIcon(String iconName)
    {
        return "<img style=\"vertical-align: middle;\" src=\"" + Main.getImageCache().getIconPath(iconName) + "\">";
    }

    private static String parseColorIcon(String colorName, char iconMod)
    {
        // Modifiers are appended to the icon name, for example "white" plus '0' becomes "white0".
        if (iconMod != '\0') colorName = colorName + iconMod;
        return parseIcon("colors/" + colorName);
    }

    /**
     * Square shortcut: parseIcon("guard", 20) draws a 20 by 20 pixel image.
     */
    private static String parseIcon(String iconName, int size)
    {
        return parseIcon(iconName, size, size);
    }

    private static String parseIcon(String iconName, int width, int height)
    {
        return "<img style=\"vertical-align: middle; width: " + width + "px; height: " + height + "px;\" src=\"" + Main.getImageCache().getIconPath(iconName) + "\">";
    }

    /**
     * Wraps raw SVG shapes in a 10-pixel inline box whose view box spans 4.2 units. Both shape
     * helpers below draw in that coordinate space.
     */
    private static String parseSVGIcon(String svgXML)
    {
        return "<svg style=\"display: inline-block; vertical-align: middle; width: 10px; height: 10px;\" viewBox=\"0 0 4.2 4.2\">" + svgXML + "</svg>";
    }

    /**
     * SVG shapes for the team icon, drawn in white so they show on the colored ability-type
     * arrows.
     */
    private static String getSVGIconTeam()
    {
        return "<circle cx=\"2.1167\" cy=\"2.1167\" r=\"1.9567\" stroke=\"#fff\" stroke-width=\"0.32\" fill=\"none\"/>" +
                   "<path d=\"M2.1167,0.7938a1.3229,1.3229 0 0 0 -1.3229,1.3229 1.3229,1.3229 0 0 0 1.3229,1.3229 1.3229,1.3229 0 0 0 1.3229,-1.3229 1.3229,1.3229 0 0 0 -1.3229,-1.3229z m0,0.2033l0.9207,1.7701h-1.8419z\" fill=\"#fff\"/>";
    }

    /**
     * SVG path for the cross icon, filled white for the same colored arrows.
     */
    private static String getSVGIconCross()
    {
        return "<path d=\"M4.23335,4.23334 2.11666,3.08725 0,4.23337 1.14612,2.1167 0,3e-5 2.11669,1.14612 4.23336,0 3.08723,2.11667 z\" fill=\"#fff\" />";
    }

    /**
     * The header form draws a fixed-width dark label between two border triangles pointing
     * outward. The inline form is a small bordered label with no triangles.
     */
    private static String parseUseTiming(boolean isHeader, String text)
    {
        return (
                isHeader ?
                    "<div style=\"display: inline-block; vertical-align: middle; width: 0; height 0; border-top: 8px solid transparent; border-bottom: 8px solid transparent; border-right: 8px solid #221816;\"></div>" +
                    "<div style=\"display: inline-block; vertical-align: middle; background: #221816; color: #fff; width: 120px; text-align: center; padding: 0 2px 0 2px;\"><b>" + text + "</b></div>" +
                    "<div style=\"display: inline-block; vertical-align: middle; width: 0; height 0; border-top: 8px solid transparent; border-bottom: 8px solid transparent; border-left: 8px solid #221816;\"></div> "
                    :
                    "<div style=\"display: inline-block; vertical-align: middle; background: #221816; color: #fff; text-align: center; padding: 0 4px 0 4px; border: 1px solid #fff;\"><b>" + text + "</b></div>"
        );
    }

    private static String parseLeadArrow(String colorBackground, String text, String colorText)
    {
        return parseLeadArrow(colorBackground, text, colorText, "");
    }

    /**
     * The colored label is followed by a right-pointing triangle made from transparent top and
     * bottom borders and a colored left border. A trailing space separates it from the ability
     * text.
     */
    private static String parseLeadArrow(String colorBackground, String text, String colorText, String textPrefix)
    {
        // A non-blank prefix gets one trailing space. An empty prefix adds nothing before the
        // label.
        if (textPrefix != null && !textPrefix.isBlank())
            textPrefix = textPrefix + " ";

        return "<div style=\"display: inline-block; vertical-align: middle; background: #" + colorBackground + "; color: #" + colorText + "; padding: 0 2px 0 2px;\"><b>" + textPrefix + text + "</b></div>" +
               "<div style=\"display: inline-block; vertical-align: middle; width: 0; height 0; border-top: 8px solid transparent; border-bottom: 8px solid transparent; border-left: 8px solid #" + colorBackground + ";\"></div> ";
    }

    /**
     * The label sits between two notched ends, made from solid top and bottom borders with one
     * transparent side.
     */
    private static String parseCross(String colorBackground, String colorText)
    {
        return "<div style=\"display: inline-block; vertical-align: middle; width: 0; height 0;border-top: 8px solid #" + colorBackground + "; border-bottom: 8px solid #" + colorBackground + "; border-left: 8px solid transparent;\"></div>" +
               "<div style=\"display: inline-block; vertical-align: middle; background: #" + colorBackground + "; color: #" + colorText + "; padding: 0 2px 0 2px;\"><b>" + LanguageParser.getString("CARD_TEXT_CROSS") + "</b></div>" +
               "<div style=\"display: inline-block; vertical-align: middle; width: 0; height 0;border-top: 8px solid #" + colorBackground + "; border-bottom: 8px solid #" + colorBackground + "; border-right: 8px solid transparent;\"></div> ";
    }

    /**
     * Rounded dark label used for the play, use, grow, rise, harmony, decorate and blank ovals.
     */
    private static String parseLeadOval(String text)
    {
        return "<div style=\"display: inline-block; vertical-align: middle; background: #221816; color: #fff; padding: 0 10px 0 10px; border-radius: 8px;\"><b>" + text + "</b></div> ";
    }

    /**
     * A pink-to-blue gradient oval with a small format icon before the bold label.
     */
    private static String parseTeam(String text)
    {
        return "<div style=\"display: inline-block; vertical-align: middle; background: linear-gradient(to right, #eb6fa6 25%, #1eB9ee 75%); " +
                                "color: #fff; padding: 0 10px 0 10px; border-radius: 8px;\">" + parseIcon("formats/diva_small") + " <b>" + text + "</b></div> ";
    }

    /**
     * Two small circles are pulled under the label's ends by -7px margins to round it into a
     * capsule.
     */
    private static String parseLayer(String colorBackground, String colorText)
    {
        return "<div style=\"display: inline-block; vertical-align: middle; background: #" + colorBackground + "; width: 11px; height: 11px; border-radius: 11px;\"></div>" +
               "<div style=\"display: inline-block; vertical-align: middle; background: #" + colorBackground + "; color: #" + colorText + "; margin: 0 0 0 -7px; padding: 0 10px 0 10px; border-radius: 8px;\"><b>" + LanguageParser.getString("CARD_TEXT_LAYER") + "</b></div>" +
               "<div style=\"display: inline-block; vertical-align: middle; background: #" + colorBackground + "; margin: 0 0 0 -7px; width: 11px; height: 11px; border-radius: 11px;\"></div> ";
    }

    /**
     * Two rising squares, a label and a notched end, all in one light color.
     */
    private static String parseRise()
    {
        return "<div style=\"display: inline-block; vertical-align: middle; background: #f5e1bc; margin: 10px 0 0 0;" +
               "width: 6px; height: 6px;\"></div>" +
               "<div style=\"display: inline-block; vertical-align: middle; " +
               " background: #f5e1bc; margin: 5px 0 0 0;" +
               "width: 6px; height: 11px;\"></div>" +
               "<div style=\"display: inline-block; vertical-align: middle; " +
               " background: #f5e1bc; color: #000; padding: 0 2px 0 2px;\"><b>" + LanguageParser.getString("CARD_TEXT_RISE") + "</b></div>" +
               "<div style=\"display: inline-block; vertical-align: middle; " +
               " width: 0; height 0;border-top: 8px solid #f5e1bc; border-bottom: 8px solid #f5e1bc; border-right: 8px solid transparent;\"></div> ";
    }

    /**
     * A horizontal bar and a vertical bar overlap through a -11px margin to form a cross shape
     * before the label.
     */
    private static String parseAccessory()
    {
        return "<div style=\"display: inline-block; vertical-align: middle; background: #234e35; width: 16px; height: 6px;\"></div>" +
               "<div style=\"display: inline-block; vertical-align: middle; background: #234e35; margin: 0 0 0 -11px;" +
               "width: 6px; height: 16px;\"></div>" +
               "<div style=\"display: inline-block; vertical-align: middle; background: #234e35; color: #fff; margin: 0 0 0 5px; padding: 0 2px 0 2px;\"><b>" + LanguageParser.getString("CARD_TEXT_ACCESSORY") + "</b></div>" +
               "<div style=\"display: inline-block; vertical-align: middle; " +
               "width: 0; height 0;border-top: 8px solid #234e35; border-bottom: 8px solid #234e35; border-right: 8px solid transparent;\"></div> ";
    }

    /**
     * The label is followed by a white square that six small dark squares overlay through negative
     * margins.
     */
    private static String parseRide()
    {
        return "<div style=\"display: inline-block; vertical-align: middle; " +
                           " background: #221816; color: #fff; padding: 0 2px 0 2px;\"><b><i>" + LanguageParser.getString("CARD_TEXT_RIDE") + "</i></b></div>" +
               "<div style=\"display: inline-block; vertical-align: middle; background: #fff; " +
                           "width: 15px; height: 16px;\"></div>" +
               "<div style=\"display: inline-block; vertical-align: middle; background: #221816; margin: 10px 0 5px -15px;" +
                           "width: 5px; height: 5px;\"></div>" +
               "<div style=\"display: inline-block; vertical-align: middle; background: #221816; margin: 0 0 11px -5px;" +
                           "width: 5px; height: 5px;\"></div>" +
               "<div style=\"display: inline-block; vertical-align: middle; background: #221816; margin: 10px 0 0 0;" +
                           "width: 5px; height: 5px;\"></div>" +
               "<div style=\"display: inline-block; vertical-align: middle; background: #221816; margin: 0 0 5px -5px;" +
                           "width: 5px; height: 5px;\"></div>" +
               "<div style=\"display: inline-block; vertical-align: middle; background: #221816; margin: 10px 0 5px 0;" +
                           "width: 5px; height: 5px;\"></div>" +
               "<div style=\"display: inline-block; vertical-align: middle; background: #221816; margin: 0 0 11px -5px;" +
                           "width: 5px; height: 5px;\"></div> ";
    }

    /**
     * showSign adds "=" between the label and the value, so parseWisdom(true, "3") shows the label
     * followed by "=3".
     */
    private static String parseWisdom(boolean showSign, String number)
    {
        return "<div style=\"display: inline-block; vertical-align: middle; background: #003d25; color: #fff;" +
                            " margin: 0 0 0 4px; padding: 0 2px 0 2px; border-top: 2px solid #92610d; border-bottom: 2px solid #92610d;\">" +
               "<b>" + LanguageParser.getString("CARD_TEXT_WISDOM") + (showSign ? "=" : "") + number + "</b></div>";
    }

    /**
     * Own turn and opponent turn differ in label key and in the background color passed by the
     * caller.
     */
    private static String parsePlayerTurn(boolean isOwnTurn, String colorBackground)
    {
        return "<div style=\"display: inline-block; vertical-align: middle; background: #" + colorBackground + "; color: #fff;" +
                            " padding: 0 2px 0 2px; border: 2px ridge #fff;\"><b>" + LanguageParser.getString(isOwnTurn ? "CARD_TEXT_OWN_TURN" : "CARD_TEXT_OP_TURN") + "</b></div>";
    }

    /**
     * The number is drawn in a second div pulled 24px left into the oval's 20px right padding, so
     * it appears inside the oval's right end.
     */
    private static String parseNumberedOval(String text, String number, String colorText)
    {
        return "<div style=\"display: inline-block; vertical-align: middle; background: #fff; color: #" + colorText + ";" +
                            " margin: 0 8px 0 0; padding: 0 20px 0 10px; border: 1px solid black; border-radius: 8px;\"><b>" + text + "</b></div>" +
               "<div style=\"display: inline-block; vertical-align: middle; font-family: Monospaced; color: #" + colorText + "; font-size: 12pt;" +
                            " margin: 0 6px 0 -24px;\"><b>" + number + "</b></div> ";
    }

    /**
     * A framed beat label with a large fixed symbol inside double-line borders.
     */
    private static String parseBeat()
    {
        return "<div style=\"display: inline-block; vertical-align: middle; margin: 1px 4px 0 0; padding: 0 4px 0 0; border-bottom: 1px solid; border-right: 5px double;\">" +
               "<div style=\"display: inline-block; vertical-align: middle; background: white; color: black;" +
                            " margin: 0 4px 0 0; padding: 0 4px 0 0;border-left: 5px double; border-right: 5px double; border-top: 1px solid;\">" +
               "<div style=\"display: inline-block; vertical-align: middle; font-family: Impact; font-size: 12pt;" +
                            " margin: 0 4px 2px 4px;\"><b>\u266a</b></div><b>" + LanguageParser.getString("CARD_TEXT_BEAT") + "</b></div>";
    }

    /**
     * A recollect label with an absolutely positioned symbol and a small white triangle on its
     * right.
     */
    private static String parseRecollect()
    {
        return "<div style=\"display: inline-block; vertical-align: middle; position: relative; margin: 1px 9px 0 0; padding: 0 4px 0 0; border-bottom: 1px solid;\">" +
               "<div style=\"display: inline-block; vertical-align: middle; background: white; color: black;" +
                            " margin: 0 4px 0 0; padding: 0 4px 0 0;border-left: 1px solid; border-right: 1px solid; border-top: 1px solid;\">" +
               "<div style=\"display: inline-block; vertical-align: middle; font-family: Impact; font-size: 12pt;" +
                            " margin: 0 15px 2px 0;\"><div style=\"display: inline-block; font-size: 18pt; position: absolute; top: -4px;\"><b>\u231b</b></div></div><b>" + LanguageParser.getString("CARD_TEXT_RECOLLECT") + "</b></div>" +
               "<div style=\"display: inline-block; vertical-align: middle; width: 0; height 0; position: absolute; right: -8px;" +
                            " border-top: 8px solid transparent; border-bottom: 8px solid transparent; border-left: 8px solid white;\"></div>";
    }

    /**
     * Shortcut with a solid border and black text, used by the own, opponent and copied-name
     * boxes.
     */
    private static String parseAttachedAbility(String colorBackground, String colorBorder)
    {
        return parseAttachedAbility(colorBackground, colorBorder, "solid", "000");
    }

    /**
     * Returns only the opening tag of an outer ability box. Its closing "@@" comes from the markup
     * that follows.
     */
    private static String parseAttachedAbility(String colorBackground, String colorBorder, String styleBorder, String colorText)
    {
        return "<div style=\"" +
                            "background-color: #" + colorBackground + "; " +
                            "border: 1px #" + colorBorder + " " + styleBorder + "; " +
                            "color: #" + colorText + "; " +
                            "padding: 7px 3px 3px 3px; " +
                            "margin: 6px 0 5px 0;" +
               "\">";
    }

    /**
     * The -12px top margin lifts the name tab onto the box's top edge. The tab's div and bold tags
     * are left open for "]@" and "@@".
     */
    private static String parseAttachedAbilityName(String colorBackground, String colorText)
    {
        return "<div style=\"" +
                            "background-color: #" + colorBackground + "; " +
                            "border: 1px #" + colorText + " solid; " +
                            "color: #" + colorText + "; " +
                            "margin: -12px 0 0 0; " +
                            "font-size: 8pt;" +
               "\"><b>";
    }

    /**
     * Picks GAME under the dark theme and DEFAULT otherwise, so its dark page and light text
     * colors follow the theme.
     */
    public static DescriptionParser getThemedDescriptionParser()
    {
        // Use game descriptions with the dark theme and default descriptions otherwise
        return Main.getSettings().isUsingDarkTheme() ? GAME : DEFAULT;
    }

    /**
     * Produces text for dynamic holders using localized digits. Integer.MAX_VALUE is shown as an
     * infinity sign. Negative numbers get "--" so that parseDescription later renders a minus
     * sign.
     */
    public static String formatNumber(int number)
    {
        // Infinity symbol
        if (number == Integer.MAX_VALUE)
            return "\u221e";

        // The limit -1 keeps trailing empty entries. The list is indexed directly by digit value 0
        // through 9.
        String[] digits = LanguageParser.getString("CARD_TEXT_DYNAMIC_DIGIT_FORMAT").split(",", -1);

        // Single digit numbers
        if (number >= 0 && number <= 9)
            return digits[number];

        // Only numbers outside 0 to 9 get here. Single digits were returned above even when their
        // localized form has several characters.
        String numberString = String.valueOf(number);

        // Handle negative signs
        if (number < 0)
            numberString = numberString.replace("-", "--");

        // Return raw number if digit translation uses multiple characters
        if (digits[0].length() > 1)
            return numberString;

        // Translate remaining numbers that aren't special cases
        StringBuilder result = new StringBuilder();

        // Maps each ASCII digit to its localized digit and keeps other characters. For example,
        // -12 becomes "--" followed by the forms for 1 and 2.
        for (char c : numberString.toCharArray())
            if (c >= '0' && c <= '9')
                result.append(digits[c - '0']);
            else
                result.append(c);

        return result.toString();
    }

    /**
     * Localized separator for dynamic values, read fresh from LanguageParser on each call.
     */
    public static String formatSeparator()
    {
        return LanguageParser.getString("CARD_TEXT_DYNAMIC_SEPARATOR");
    }
}
