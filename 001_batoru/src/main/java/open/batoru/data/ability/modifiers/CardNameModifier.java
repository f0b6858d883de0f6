/*
 * Adds a name value to each enabled card: the original name of the card from a target filter's
 * table, fetched on the first enable and reused. shouldForceUpdate requests a refresh once that
 * filter first yields data, and disable removes the added name by its stored reference.
 */
package open.batoru.data.ability.modifiers;

import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.DataTable;
import open.batoru.data.ModifiableVariable;

import java.util.HashMap;
import java.util.Map;

public class CardNameModifier extends ConstantModifier {

    private final TargetFilter filter;

    private DataTable<CardIndex> cachedData;
    private int lastSize;

    private final Map<CardIndex, ModifiableVariable.ModifiableValueReference<String>> valueReferences = new HashMap<>();

    public CardNameModifier(TargetFilter filter) {
        this.filter = filter;
    }

    @Override
    public boolean shouldForceUpdate(CardIndex cardIndex) {
        // While lastSize is 0 each call re-reads the filter size and returns true when it turns
        // non-zero; afterwards it returns false.
        if (lastSize == 0) {
            lastSize = filter.getExportedData().size();
            return lastSize != 0;
        } return false;
    }

    @Override
    void internalEnable(CardIndex cardIndex) {
        if (cachedData == null) cachedData = filter.getExportedData();

        // An empty table stores no reference, which the null check in internalDisable relies on.
        if (cachedData.isEmpty()) return;

        lastSize = cachedData.size();

        valueReferences.put(cardIndex, cardIndex.getIndexedInstance().getName().addValue(
                cachedData.get().getCardReference().getOriginalName()));
    }

    @Override
    void internalDisable(CardIndex cardIndex) {
        ModifiableVariable.ModifiableValueReference<String> reference = valueReferences.remove(cardIndex);
        if (reference != null) cardIndex.getIndexedInstance().getName().removeValue(reference);
    }

}
