/*
 * Catalog choice that needs one pick and whose search filter is locked to toggling an advanced
 * keyword filter. It swaps in the bond catalog window and reuses the parent's confirm handling.
 */
package open.batoru.core.gameplay.actions;

import open.batoru.catalog.SearchFilter;
import open.batoru.game.overlay.window.OverlayWindowCardCatalogBond;

public class ActionManualChoiceCatalogBond extends ActionManualChoiceCatalog
{
    /**
     * The same static handler goes to the parent constructor and is applied again in dispatch.
     */
    private static final SearchFilter.LockedFiltersAction FILTERS_BONDS = filter -> filter.filterToggleKeyword(new SearchFilter.AdvancedKeywordFilter("~{{", null));
    public ActionManualChoiceCatalogBond() {
        super(1, FILTERS_BONDS);
    }

    @Override
    protected void dispatch()
    {
        OverlayWindowCardCatalogBond window = new OverlayWindowCardCatalogBond();
        window.setSearchFilter(new SearchFilter(window));
        window.getSearchFilter().applyFiltersInLockedState(FILTERS_BONDS);
        addWindowActions(window);
    }
}
