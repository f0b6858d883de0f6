/*
 * Shows a narrow vertical strip of warning and restriction icons for one card in a deck, each icon
 * with an optional tooltip. The card is looked up once from its image set in the constructor,
 * while update() clears the strip and re-runs every check against the deck's current state, so it
 * must be called again after the deck changes. The strip's maximum height starts at zero and grows
 * by 24 for each icon added.
 */
package open.batoru.ui.deck;

import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import open.batoru.Main;
import open.batoru.core.Deck;
import open.batoru.data.Card;
import open.batoru.data.CardConst.CardType;
import open.batoru.data.CardLoader;
import open.batoru.parsers.RestrictedCardsParser;
import open.batoru.parsers.UnreleasedCardsParser;

import static open.batoru.core.Deck.DeckType.LRIG;
import static open.batoru.parsers.LanguageParser.getString;
import static open.batoru.parsers.RestrictedCardsParser.RestrictType.NONE;

public class RestrictIconsContainer extends VBox {
    private final String imageSet;
    private final Card cardObject;
    private final Deck currentDeck;

    public RestrictIconsContainer(String imageSet, Deck currentDeck) {
        this.imageSet = imageSet;
        this.cardObject = CardLoader.getCardByImageSet(imageSet);
        this.currentDeck = currentDeck;

        setSpacing(2);
        setMaxWidth(24);
    }

    public void update() {
        getChildren().clear();
        // A strip with no icons takes no vertical space. Each added icon raises the limit by 24,
        // so two icons allow 48.
        setMaxHeight(0);

        // Warns for an LRIG above level 0 when the LRIG deck holds no LRIG exactly one level lower
        // with a matching LRIG type. For example, a level 3 LRIG needs some level 2 LRIG of a
        // matching type.
        if (cardObject.getLevel() != 0 && CardType.isLRIG(cardObject.getType())
                && currentDeck.getCachedArray(LRIG).stream().map(CardLoader::getCardByImageSet)
                    .noneMatch(c -> c.getLevel() == cardObject.getLevel() - 1
                        && CardType.isLRIG(c.getType())
                        && c.getLRIGType().matches(cardObject.getLRIGType())))
            addRestrictIcon(Main.getImageCache().getWarnIcon(), getString("UI_DECK_INFO_WARN_LRIG"));

        if (currentDeck.isLRIGLimitMismatch(cardObject))
            addRestrictIcon(Main.getImageCache().getWarnIcon(), RestrictedCardsParser.formatLRIGLimitMismatchWarningText());

        // Any non-null release date is treated as the card being unreleased.
        if (cardObject.getReleaseDate() != null)
            addRestrictIcon(Main.getImageCache().getUnreleasedRestrictIcon(), UnreleasedCardsParser.formatUnreleasedTooltipText(cardObject));

        if (currentDeck.isCardMarkedAsSpecialRestricted(imageSet))
            addRestrictIcon(Main.getImageCache().getSpecialRestrictIcon(), RestrictedCardsParser.formatSpecialRestrictTooltipText(currentDeck, imageSet));

        if (cardObject.getBanlistRestriction() != NONE)
            addRestrictIcon(Main.getImageCache().getBanlistRestrictIcon(cardObject.getBanlistRestriction()), RestrictedCardsParser.formatRestrictTooltipText(cardObject.getBanlistRestriction()));

        // Conflicts are checked only for cards that have a non-zero simultaneous-restriction
        // number.
        if (cardObject.getBanlistSimultaneousNum() != 0 && currentDeck.checkSimultaneousConflicts(cardObject))
            addRestrictIcon(Main.getImageCache().getBanlistRestrictSimultaneousIcon(), RestrictedCardsParser.formatSimultaneousRestrictTooltipText(cardObject));

        // A piece card is flagged when the deck does not hold exactly three level 0 LRIGs, or when
        // its team limit count is above 1. This icon is shown without a tooltip.
        if (cardObject.getType().getPrimaryValue() == CardType.PIECE
                && (currentDeck.getZeroLevelLRIGCount() != 3 || currentDeck.getPieceTeamLimitCount() > 1))
            addRestrictIcon(Main.getImageCache().getDivaRestrictIcon(), null);

        // Flags the card when its primary LRIG type is in the set of types whose colors fail the
        // deck's diva matching check.
        if (currentDeck.checkDivaMatchingLRIGColors().contains(cardObject.getLRIGType().getPrimaryValue()))
            addRestrictIcon(Main.getImageCache().getDivaRestrictIcon(), getString("UI_DECK_INFO_WARN_LRIG_COLORS"));
    }

    private void addRestrictIcon(Image icon, String tooltip) {
        ImageView restrictIcon = new ImageView(icon);
        // A null tooltip leaves the icon without hover text.
        if (tooltip != null) {
            Tooltip toolTip = new Tooltip(tooltip);
            Tooltip.install(restrictIcon, toolTip);
        }
        getChildren().add(restrictIcon);
        setMaxHeight(getMaxHeight() + 24);
    }
}
