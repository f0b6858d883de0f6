/*
 * Base for modifiers that rewrite regex matches in a description: each match that shouldModify
 * accepts is replaced by a fixed replacement string, and then stacked "@@" markers are merged. A
 * null CardIndex applies the rewrite to every card; otherwise it applies only to that instance.
 */
package open.batoru.catalog.description;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import open.batoru.core.gameplay.CardIndex;

public abstract class PatternDescriptionModifier implements DescriptionModifier {
    private final CardIndex cardIndex;
    private final Pattern pattern;
    private final String replaceWith;

    public PatternDescriptionModifier(String regex, String replaceWith) {
        this(null, regex, replaceWith);
    }

    public PatternDescriptionModifier(CardIndex cardIndex, String regex, String replaceWith) {
        this.cardIndex = cardIndex;
        this.pattern = Pattern.compile(regex, Pattern.DOTALL);
        this.replaceWith = replaceWith;
    }

    public boolean shouldModify(CardIndex cardIndex, String currentString) {
        return true;
    }

    @Override
    public String processModifier(CardIndex cardIndex, String description) {
        if (this.cardIndex != null && this.cardIndex != cardIndex) {return description;}

        Matcher matcher = pattern.matcher(description);
        var result = new StringBuilder();
        // Rejected matches are not dropped, because appendReplacement and appendTail copy the text
        // before each later match, so those matches stay as they were.
        while (matcher.find()) {
            if (shouldModify(cardIndex, matcher.group())) {
                matcher.appendReplacement(result, replaceWith);
            }
        }
        
        //避免没有修改
        if (result.isEmpty()) {return description;}

        matcher.appendTail(result);

        //整理相邻或跨行的 @@ 标记
        String resultString = result.toString()
                .replaceAll("@>(?!@C@#)(.*?)@@@@(.*?)(\\n|$|[@+|^~])", "@>$1@@$2@@$3")
                .replaceAll("@>(.*?)@@\n(.*?)@@", "@>$1\n$2@@")
                .replaceAll("@@@@@@(.*?)$", "@@@@$1@@")
                .replace("@>@@~#", "@>~#")
                .replace("@@\n@?", "@@@?")
                .replace("@@\n", "@@");

        return resultString;
    }
}
