/*
 * Holds the catalog's card filters and reapplies them after every change. Each setter stores its
 * value and calls applyFilter, which restores the catalog's list, keeps the cards that pass every
 * check and hands the result and its count back to the Catalog. Null fields and ANY_NUMBER mean a
 * filter is off. applyFiltersInLockedState lets a caller set several filters while isLocked
 * suppresses applyFilter, then applies them once. The search text also picks a mode (name,
 * description or image set), and together with filterSets it decides the image set bias passed to
 * the catalog.
 */
package open.batoru.catalog;

import java.util.ArrayList;
import java.util.List;

import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.parsers.RestrictedCardsParser;

public class SearchFilter
{
    private final Catalog catalog;
    private enum SearchMode {
        NAME,
        DESCRIPTION,
        IMAGESET
    }
    /**
     * A card passes when its description contains keywordText or, if one is given,
     * alternativeCardFilter accepts it. As a record it compares by both fields, which
     * filterToggleKeyword relies on.
     */
    public record AdvancedKeywordFilter(String keywordText, AlternativeCardFilter alternativeCardFilter) {}
    /**
     * Marks the level and power filters as off; filterPower keeps this value unscaled.
     */
    public static final int ANY_NUMBER = -1;

    private String filterSearchText = "";
    private int filterLevel = ANY_NUMBER;
    private int filterPower = ANY_NUMBER;
    private CardConst.CardType filterType;
    /**
     * Two color slots, set by filterColor and filterColor2; a null slot is open.
     */
    private final CardConst.CardColor[] filterColor = new CardConst.CardColor[2];
    private CardConst.CardLRIGType filterLRIGType;
    private CardConst.CardSIGNIClass filterClass;
    private String filterSets = "";
    private RestrictedCardsParser.RestrictType filterRestrict = RestrictedCardsParser.RestrictType.NONE;
    /**
     * filterLifeBurst and filterGuard are tri-state: null accepts any card, while true or false
     * requires the card's value to equal it.
     */
    private Boolean filterLifeBurst = null;
    private Boolean filterGuard = null;
    private CardConst.PlayFormat filterFormat = null;
    private final ArrayList<AdvancedKeywordFilter> listAdvancedKeywordFilters = new ArrayList<>();
    private boolean invertKeywordFilters;

    /**
     * When set, it takes the place of filterRestrict; see checkFilterRestrict.
     */
    private RestrictedCardsParser.SpecialRestrictType filterRestrictSpecial;
    private SearchMode filterSearchMode = SearchMode.NAME;
    /**
     * While true, applyFilter returns at once, so batched setter calls cost a single filtering
     * pass.
     */
    private boolean isLocked;

    @FunctionalInterface
    public interface LockedFiltersAction
    {
        void exec(SearchFilter searchFilterManager);
    }

    @FunctionalInterface
    public interface AlternativeCardFilter
    {
        boolean check(Card cardObject);
    }

    public SearchFilter(Catalog catalog)
    {
        this.catalog = catalog;
    }

    /**
     * Sets isLocked around the handler so its setter calls only store values, then clears it and
     * filters once with all of them.
     */
    public void applyFiltersInLockedState(LockedFiltersAction handlerFilters)
    {
        this.isLocked = true;
        handlerFilters.exec(this);
        this.isLocked = false;
        this.applyFilter();
    }

    /**
     * Modes by prefix: "!!draw" searches descriptions for "draw"; "??" followed by text searches
     * image sets with case kept; any other text is lowercased and matched against names.
     */
    public void search(String newValue)
    {
        this.filterSearchText = newValue;
        // Search in description box.
        if (newValue.startsWith("!!"))
        {
            this.filterSearchText = this.filterSearchText.substring(2).toLowerCase();
            this.filterSearchMode = SearchMode.DESCRIPTION;
            this.catalog.setImageSetBias(this.filterSets);
        }
        // Search in image set.
        else if (newValue.startsWith("??"))
        {
            this.filterSearchText = this.filterSearchText.substring(2);
            this.filterSearchMode = SearchMode.IMAGESET;
            // In image set mode the search text itself becomes the bias; the other modes restore
            // the set filter as the bias.
            this.catalog.setImageSetBias(this.filterSearchText);
        }
        // Search in card name.
        else
        {
            this.filterSearchText = this.filterSearchText.toLowerCase();
            this.filterSearchMode = SearchMode.NAME;
            this.catalog.setImageSetBias(this.filterSets);
        }

        this.applyFilter();
    }

    public void filterToggleKeyword(AdvancedKeywordFilter advancedFilter)
    {
        // contains and remove use record equality, so calling again with an equal record removes
        // it.
        if (!this.listAdvancedKeywordFilters.contains(advancedFilter)) {
            this.listAdvancedKeywordFilters.add(advancedFilter);
        }
        else
        {
            this.listAdvancedKeywordFilters.remove(advancedFilter);
        }

        this.applyFilter();
    }

    public void filterToggleInvertKeywords()
    {
        this.invertKeywordFilters = !this.invertKeywordFilters;
        this.applyFilter();
    }

    public void clearKeywordFilter() 
    {
        this.listAdvancedKeywordFilters.clear();
        this.invertKeywordFilters = false;
        this.applyFilter();
    }

    public void filterLevel(int level)
    {
        this.filterLevel = level;
        this.applyFilter();
    }

    public void filterPower(int power)
    {
        // Scaled to a power floor: 5 becomes 5000, matching powers 5000 to 5999; -1 stays
        // ANY_NUMBER.
        this.filterPower = (power == -1) ? -1 : power * 1000;
        this.applyFilter();
    }

    public void filterType(CardConst.CardType cardType)
    {
        this.filterType = cardType;
        this.applyFilter();
    }

    public void filterColor(CardConst.CardColor color)
    {
        this.filterColor[0] = color;
        this.applyFilter();
    }

    public void filterColor2(CardConst.CardColor color)
    {
        this.filterColor[1] = color;
        this.applyFilter();
    }

    public void filterLRIGType(CardConst.CardLRIGType cardLRIGType)
    {
        this.filterLRIGType = cardLRIGType;
        this.applyFilter();
    }

    public void filterClass(CardConst.CardSIGNIClass cardSIGNIClass)
    {
        this.filterClass = cardSIGNIClass;
        this.applyFilter();
    }

    public void filterSets(String imageSetPrefix)
    {
        this.filterSets = imageSetPrefix;
        this.catalog.setImageSetBias(this.filterSets);
        this.applyFilter();
    }

    public void filterRestrict(RestrictedCardsParser.RestrictType restrictType,
                               RestrictedCardsParser.SpecialRestrictType specialRestrictType)
    {
        this.filterRestrict = restrictType;
        this.filterRestrictSpecial = specialRestrictType;
        this.applyFilter();
    }

    /**
     * indeterminate with set clears the filter to null; indeterminate without set changes nothing
     * and skips filtering; otherwise the filter requires exactly set.
     */
    public void filterLifeBurst(boolean indeterminate, boolean set)
    {
        if (indeterminate)
        {
            if (set)
                this.filterLifeBurst = null;
            else
                return;
        }
        else
        {
            this.filterLifeBurst = set;
        }
        this.applyFilter();
    }

    /**
     * Same three-way handling as filterLifeBurst, applied to the guard filter.
     */
    public void filterGuard(boolean indeterminate, boolean set)
    {
        if (indeterminate)
        {
            if (set)
                this.filterGuard = null;
            else
                return;
        }
        else
        {
            this.filterGuard = set;
        }
        this.applyFilter();
    }

    public void filterFormat(CardConst.PlayFormat playFormat)
    {
        this.filterFormat = playFormat;
        this.applyFilter();
    }

    private void applyFilter()
    {
        if (this.isLocked)
            return;

        // Filtering starts from the list resetSortingList restores, not from the previous result,
        // so loosening a filter brings cards back.
        this.catalog.resetSortingList();
        this.catalog.resetCatalogScroll();
        List<Card> listFiltered = new ArrayList<>();
        // Check cards with given filters.
        for (Card c : this.catalog.getSortingList())
        {
            // Every check must pass; && stops at the first failure, so later checks are skipped
            // for rejected cards.
            if (this.checkFilterSearchText(c) &&
                this.checkFilterAdvancedKeywords(c) &&
                this.checkFilterLevel(c) &&
                this.checkFilterPower(c) &&
                this.checkFilterType(c) &&
                this.checkFilterColor(c) &&
                this.checkFilterLRIGType(c) &&
                this.checkFilterClass(c) &&
                this.checkFilterImageSets(c) &&
                this.checkFilterRestrict(c) &&
                this.checkFilterLifeBurst(c) &&
                this.checkFilterGuard(c) &&
                this.checkFilterFormat(c))
                listFiltered.add(c);
        }

        // The list is replaced only when a card was dropped; when every card passes, the reset
        // list stays as it is. The count is updated either way.
        if (listFiltered.size() != this.catalog.getSortingList().size())
            this.catalog.updateSortingList(listFiltered);

        this.catalog.updateCardsCountMessage(listFiltered.size());
    }

    private boolean checkFilterSearchText(Card c)
    {
        // filterSearchMode selects exactly one branch. Name mode checks the original, displayed
        // and alternative names in lowercase, description mode lowercases the description, and
        // image set mode is case-sensitive against every image set of the card. An empty search
        // text passes every card in name and description mode.
        return (this.filterSearchMode == SearchMode.NAME &&
               (c.getOriginalName().toLowerCase().contains(this.filterSearchText) ||
                c.getName().toLowerCase().contains(this.filterSearchText) ||
                c.getAltNames().toLowerCase().contains(this.filterSearchText))) ||
               (this.filterSearchMode == SearchMode.DESCRIPTION &&
                c.getDescription().toLowerCase().contains(this.filterSearchText)) ||
               (this.filterSearchMode == SearchMode.IMAGESET &&
                c.getImageSets().getDataArray().stream().anyMatch(imageSet -> imageSet.contains(this.filterSearchText)));
    }

    private boolean checkFilterAdvancedKeywords(Card c)
    {
        // Every filter must hold, and != flips each result when inverted, so an inverted list
        // passes only cards matching none of the filters. Example: keywords A and B, with a
        // description containing neither, fails normally and passes inverted. The keyword match is
        // case-sensitive, and an empty list passes every card even when inverted.
        return this.listAdvancedKeywordFilters.isEmpty() || this.listAdvancedKeywordFilters.stream()
                .allMatch(advancedFilter -> this.invertKeywordFilters != (c.getDescription()
                        .contains(advancedFilter.keywordText()) || (
                        advancedFilter.alternativeCardFilter() != null && advancedFilter.alternativeCardFilter().check(c)
                )));
    }

    private boolean checkFilterLevel(Card c)
    {
        // Arts, spell, key and piece cards never match a set level filter.
        return (this.filterLevel == ANY_NUMBER) ||
               (c.getLevel() == this.filterLevel &&
                !c.getType().matches(CardConst.CardType.ARTS, CardConst.CardType.SPELL,
                        CardConst.CardType.KEY, CardConst.CardType.PIECE));
    }

    /*
     * filterPower holds the lower bound of a power range 1000 wide.
     */
    private boolean checkFilterPower(Card c)
    {
        // && binds tighter than ||, so when a floor is set only SIGNI and RESONA cards in [floor,
        // floor + 1000) pass. Example: a floor of 5000 passes power 5500 but not 6000.
        return (this.filterPower == ANY_NUMBER) ||
               (c.getPower() >= this.filterPower && c.getPower() < this.filterPower + 1000) &&
               c.getType().matches(CardConst.CardType.SIGNI, CardConst.CardType.RESONA);
    }

    private boolean checkFilterType(Card c)
    {
        return (this.filterType == null) || c.getType().matches(this.filterType);
    }

    /*
     * Choosing two colors matches cards having both colors; colorless matches cards whose primary color
     * is colorless.
     */
    private boolean checkFilterColor(Card c)
    {
        // Example: a color in slot 0 and null in slot 1 passes cards matching that color, while
        // both slots set requires both colors. The last clause lets colorless in slot 0 pass
        // primary-colorless cards even when slot 1 is set.
        return (this.filterColor[0] == null && this.filterColor[1] == null) ||
               (this.filterColor[1] == null && c.getColor().matches(this.filterColor[0])) ||
               (this.filterColor[0] == null && c.getColor().matches(this.filterColor[1])) ||
               (this.filterColor[0] != null && this.filterColor[1] != null &&
                c.getColor().matches(this.filterColor[0]) && c.getColor().matches(this.filterColor[1])) ||
               (this.filterColor[0] == CardConst.CardColor.COLORLESS &&
                c.getColor().getPrimaryValue() == CardConst.CardColor.COLORLESS);
    }

    /*
     * NO_LRIG_LIMIT also matches cards whose primary LRIG type is NO_LRIG_LIMIT.
     */
    private boolean checkFilterLRIGType(Card c)
    {
        return (this.filterLRIGType == null) ||
               c.getLRIGType().matches(this.filterLRIGType) ||
               (this.filterLRIGType == CardConst.CardLRIGType.NO_LRIG_LIMIT &&
                c.getLRIGType().getPrimaryValue() == CardConst.CardLRIGType.NO_LRIG_LIMIT);
    }

    private boolean checkFilterClass(Card c)
    {
        return (this.filterClass == null) || c.getCardClass().matches(this.filterClass);
    }

    private boolean checkFilterImageSets(Card c)
    {
        // startsWith is required since this.filterSets is a prefix of the card's image set.
        // Other image sets of the card are checked if the primary one does not match.
        if (!this.filterSets.isEmpty() &&
            !c.getImageSets().getPrimaryImageSet().startsWith(this.filterSets))
        {
            if (c.getImageSets().getImageSetsNum() > 1)
            {
                for (String imageSet : c.getImageSets().getDataArray())
                {
                    if (imageSet.startsWith(this.filterSets))
                        return true;
                }
            }
            return false;
        }
        return true;
    }

    private boolean checkFilterRestrict(Card c)
    {
        // && binds before ||. With no special type, NONE passes every card, and any other type
        // needs the card's banlist restriction to equal it. SIMULTANEOUS passes cards with a
        // positive simultaneous count, and UNRELEASED passes cards with a release date; both
        // ignore filterRestrict.
        return this.filterRestrictSpecial == null &&
               ((this.filterRestrict == RestrictedCardsParser.RestrictType.NONE || c.getBanlistRestriction() == this.filterRestrict)) ||
        this.filterRestrictSpecial == RestrictedCardsParser.SpecialRestrictType.SIMULTANEOUS &&
                c.getBanlistSimultaneousNum() > 0 ||
        this.filterRestrictSpecial == RestrictedCardsParser.SpecialRestrictType.UNRELEASED &&
                c.getReleaseDate() != null;
    }

    private boolean checkFilterLifeBurst(Card c)
    {
        return this.filterLifeBurst == null || c.hasLifeBurst() == this.filterLifeBurst;
    }

    private boolean checkFilterGuard(Card c)
    {
        return this.filterGuard == null || c.canGuard() == this.filterGuard;
    }

    private boolean checkFilterFormat(Card c)
    {
        return (this.filterFormat == null) ||
               c.isAllowedInPlayFormat(this.filterFormat);
    }
}
