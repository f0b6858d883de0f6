/*
 * Applies the restrictions listed in restricted.list to card objects obtained from CardLoader, so
 * it must run after the cards are loaded. An entry either sets a per-card RestrictType or links
 * two cards as a simultaneous pair, and both are stored on the Card itself. The other static
 * methods turn those restrictions into numeric limits and localized tooltip text through
 * LanguageParser.
 */
package open.batoru.parsers;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import open.batoru.core.Deck;
import open.batoru.data.Card;
import open.batoru.data.CardLoader;

/**
 * The class responsible of loading and parsing restrictions from
 * the restricted.list file.
 */
public final class RestrictedCardsParser {
    
    /**
     * Card appearance restrictions that can be defined for each
     * individual card in the file.
     */
    public static enum RestrictType {
        NONE, TWO, ONE, DISABLED, TOKEN;
    }
    
    /**
     * Special restrictions besides the per-card restriction types.
     */
    public static enum SpecialRestrictType {
        SIMULTANEOUS, UNRELEASED;
    }
    
    /**
     * Localization tokens in the same order as the RestrictType constants, so index n labels the
     * constant with ordinal n.
     */
    public static final String[] CARD_RESTRICT_TEXT_TOKENS = {
        "CATALOG_FILTER_ANY",
        "CATALOG_FILTER_RESTRICT_TWO",
        "CATALOG_FILTER_RESTRICT_ONE",
        "CATALOG_FILTER_RESTRICT_DISABLED",
        "CATALOG_FILTER_RESTRICT_TOKEN"
    };
    
    public static void load() {
        try (BufferedReader file = Files.newBufferedReader(Path.of("restricted.list"))) {
            String line;
            while ((line = file.readLine()) != null) {
                if (line.isEmpty() || line.charAt(0) == '#') {
                    continue;
                }
                int token = line.indexOf("=");
                if (token == -1) {
                    continue;
                }
                String imageSet = line.substring(0, token);
                // An entry naming an image set that CardLoader does not know is skipped.
                Card cardObject = CardLoader.getCardByImageSet(imageSet);
                if (cardObject == null) {
                    continue;
                }
                
                int tokenComment = line.indexOf(" ");
                // Anything after the first space is ignored, so ABC-001=1 note gives the value 1.
                // The values 0, 1, 2 and T set a restriction, and any other value is read as the
                // image set of a second card.
                String value = line.substring(token + 1, (tokenComment != -1) ? tokenComment : line.length());
                switch (value) {
                    case "0" -> cardObject.setBanlistRestriction(RestrictType.DISABLED);
                    case "1" -> cardObject.setBanlistRestriction(RestrictType.ONE);
                    case "2" -> cardObject.setBanlistRestriction(RestrictType.TWO);
                    case "T" -> cardObject.setBanlistRestriction(RestrictType.TOKEN);
                    default -> {
                        Card cardObjectOther = CardLoader.getCardByImageSet(value);
                        if (cardObjectOther != null) {
                            // The link is added on both cards so each can list the other. An
                            // unknown second image set is ignored.
                            cardObject.addBanlistSimultaneousCard(cardObjectOther);
                            cardObjectOther.addBanlistSimultaneousCard(cardObject);
                        }
                    }
                }
            }
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
        }
    }
    
    public static int getRestrictMaxNum(RestrictType restrictType) {
        // NONE falls through to the default of 4, while DISABLED and TOKEN both give 0, which
        // formatRestrictTooltipText uses to choose the disabled text.
        return switch (restrictType) {
            case TWO      -> 2;
            case ONE      -> 1;
            case DISABLED -> 0;
            case TOKEN    -> 0;
            default       -> 4;
        };
    }
    
    public static String formatLRIGLimitMismatchWarningText() {
        return LanguageParser.getString("RESTRICT_INFO_LRIG");
    }
    
    public static String formatRestrictTooltipText(RestrictType restrictType) {
        int restrictNum = getRestrictMaxNum(restrictType);
        String tooltipText;
        // TWO gets the count text with 2 in place of $1. DISABLED and TOKEN get the disabled text,
        // and TOKEN is also prefixed by its filter label and a period.
        if (restrictNum > 0) {
            tooltipText = LanguageParser.getFormattedString("RESTRICT_INFO_COUNT", restrictNum);
        } else {
            tooltipText = LanguageParser.getString("RESTRICT_INFO_DISABLED");
            if (restrictType == RestrictType.TOKEN) {
                tooltipText = LanguageParser.getString("CATALOG_FILTER_RESTRICT_TOKEN") + ". " + tooltipText;
            }
        }
        return tooltipText;
    }
    
    public static String formatSimultaneousRestrictTooltipText(Card cardObject) {
        var tooltipText = new StringBuilder(LanguageParser.getString("RESTRICT_INFO_SIMULTANEOUS") + "\n");
        // Builds the header followed by one line per linked card in the form - name, each line
        // ending with a newline.
        for (Card cardObjectOther : cardObject.getBanlistSimultaneousList()) {
            tooltipText.append("- ").append(cardObjectOther.getName()).append("\n");
        }
        return tooltipText.toString();
    }
    
    public static String formatSpecialRestrictTooltipText(Deck deck, String imageSet) {
        // The detail text comes from the Deck for the given image set and is placed below a
        // localized header.
        return LanguageParser.getString("RESTRICT_INFO_SPECIAL") + "\n" + deck.getSpecialRestrictText(imageSet);
    }
    
    
    private RestrictedCardsParser() {}
    
}
